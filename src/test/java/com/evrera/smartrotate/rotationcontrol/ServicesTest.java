/*
 * Starts the boot broadcast handling and the three services the way a device would, then reads the
 * results from three places. The first is the overlay view that RotationHelper attaches to the
 * window manager, whose screenOrientation is the locked orientation; a null from
 * overlayOrientation means the overlay is detached, which the tests read as unlocked. The second
 * is the saved preferences, and the third is the views of the last notification the service
 * posted. setUp clears the cached helper and grants overlay permission, which individual tests can
 * withdraw.
 */
package com.evrera.smartrotate.rotationcontrol;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The boot receiver and the three services, each run from what starts it on a device.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    Application app;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        // Clearing the static instance means no test sees a helper left behind by an earlier test.
        RotationHelper.instance = null;
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** The overlay's forced screenOrientation, or null when nothing is locked. */
    static Integer overlayOrientation() {
        WindowManager windowManager = RuntimeEnvironment.getApplication().getSystemService(WindowManager.class);
        // The shadow lists every view that was added and not yet removed, so membership tells
        // whether the overlay is attached.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
        View overlay = RotationHelper.instance.overlayView;
        // An attached overlay reports the orientation from its layout params; a detached one gives
        // null.
        return views.contains(overlay) ? ((WindowManager.LayoutParams) overlay.getLayoutParams()).screenOrientation : null;
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Broadcast receivers run on the main looper, so idling delivers the broadcast before any
        // assertion.
        shadowOf(app.getMainLooper()).idle();
    }

    @Test
    public void bootStartsOnlyTheServicesWhoseFlagIsSaved() {
        // setOnPlugged is saved as false, so an existing false flag must start nothing.
        prefs.edit().putBoolean("showNotif", true).putBoolean("setOnPlugged", false).putBoolean("setOnPluggedHeadset", true).commit();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Starts are recorded in the order they were issued and consumed one at a time, so the
        // expected order matters.
        assertEquals(RotationControlService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(HeadsetService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // No third start, so MyService was not started.
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** Views of the notification that the service has posted last. */
    private View posted(RotationControlService service) {
        // The service's controls are its foreground notification. Applying contentView into a
        // throwaway parent turns those RemoteViews into real views.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    /** Presses a button of the posted notification and delivers the start it sends. */
    private View press(ServiceController<RotationControlService> controller, int button) {
        // Clicking only records the service start that the button's pending intent sends; nothing
        // runs until it is delivered below.
        posted(controller.get()).findViewById(button).performClick();
        Intent sent = shadowOf(app).getNextStartedService();
        // The recorded intent is handed to the same service instance as a second start command,
        // with start id 2 after the initial 1.
        controller.withIntent(sent).startCommand(0, 2);
        return posted(controller.get());
    }

    private static int icon(View views, int id) {
        // The icon is compared by the drawable resource it was created from.
        return shadowOf(((ImageView) views.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void notificationButtonsRotateHighlightAndSaveTheMode() {
        ServiceController<RotationControlService> controller = Robolectric.buildService(RotationControlService.class).create().startCommand(0, 1);
        // A first start with no saved mode locks to portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, (int) overlayOrientation());

        View views = press(controller, R.id.btn_landscape);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, (int) overlayOrientation());
        assertEquals(R.drawable.landscape_focused, icon(views, R.id.btn_landscape));

        views = press(controller, R.id.btn_portrait_reverse);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, (int) overlayOrientation());
        assertEquals(R.drawable.r_portrait_focused, icon(views, R.id.btn_portrait_reverse));
        assertEquals(R.drawable.landscape, icon(views, R.id.btn_landscape));
        // The reverse-portrait button stores mode 2, and the restart below reads it back.
        assertEquals(2, prefs.getInt("mode", -1));

        // Stopping unlocks; the next start restores the saved mode.
        controller.destroy();
        // Destroying the service detaches the overlay.
        assertNull(overlayOrientation());
        // A new service instance reads the same preferences, so the stored mode 2 locks reverse
        // portrait again and its button is highlighted.
        RotationControlService restarted = Robolectric.buildService(RotationControlService.class).create().startCommand(0, 1).get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, (int) overlayOrientation());
        assertEquals(R.drawable.r_portrait_focused, icon(posted(restarted), R.id.btn_portrait_reverse));
    }

    @Test
    public void lockAndAppIconButtonsAndLayoutSwitches() {
        ServiceController<RotationControlService> controller = Robolectric.buildService(RotationControlService.class).create().startCommand(0, 1);

        // The service started locked, so the first lock press unlocks and saves islocked as false.
        View views = press(controller, R.id.btn_lock);
        assertNull(overlayOrientation());
        assertEquals(R.drawable.unlock, icon(views, R.id.btn_lock));
        assertFalse(prefs.getBoolean("islocked", true));
        // The second press locks again and saves true.
        views = press(controller, R.id.btn_lock);
        assertEquals(R.drawable.lock, icon(views, R.id.btn_lock));
        assertTrue(prefs.getBoolean("islocked", false));

        // The app-icon button opens MainActivity.
        press(controller, R.id.imageView);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The advanced layout comes with working sensor buttons; noicon hides the app icon.
        prefs.edit().putBoolean("advancedNotif", true).putBoolean("noicon", true).commit();
        // Idling first ensures the repost caused by these two preference changes has happened
        // before the notification is read.
        shadowOf(app.getMainLooper()).idle();
        assertEquals(View.GONE, posted(controller.get()).findViewById(R.id.imageView).getVisibility());
        views = press(controller, R.id.btn_landscape_sensor);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, (int) overlayOrientation());
        assertEquals(R.drawable.landccape_sensor_focused, icon(views, R.id.btn_landscape_sensor));
        // The landscape-sensor button stores mode 5.
        assertEquals(5, prefs.getInt("mode", -1));
    }

    @Test
    public void withoutOverlayPermissionStartOpensThePermissionScreen() {
        ShadowSettings.setCanDrawOverlays(false);
        Robolectric.buildService(RotationControlService.class).create().startCommand(0, 1);
        // Without overlay permission, the start opens the system's overlay-permission screen and
        // locks nothing.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        assertNull(overlayOrientation());
    }

    private Intent headset(int state) {
        // The state extra is 1 for plugged in and 0 for unplugged.
        return new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state);
    }

    @Test
    public void headsetPlugRotatesAndUnplugRestores() {
        // In the assertions below, a saved "3" ends with a landscape overlay.
        prefs.edit().putString("onPluggedOrientation", "3").commit();
        Robolectric.buildService(HeadsetService.class).create().startCommand(0, 1);

        // A headset already in at the start, pulled out: nothing was applied, so nothing changes.
        broadcast(headset(0));
        // An unplug with no earlier plug leaves nothing attached.
        assertNull(overlayOrientation());
        broadcast(headset(1));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, (int) overlayOrientation());
        broadcast(headset(0));
        assertNull(overlayOrientation());
        // The restore returns to rotation 0, both in the helper and in the system USER_ROTATION
        // setting.
        assertEquals(0, RotationHelper.instance.currentRotation);
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.USER_ROTATION, -1));
    }

    @Test
    public void unlockedRotationToASensorModeTakesTheOverlay() {
        prefs.edit().putString("onPluggedOrientation", "0").putBoolean("headset_lock", false).commit();
        RotationHelper helper = RotationHelper.getInstance(app);
        // Rotating and then unlocking leaves the helper with no overlay before the plug arrives.
        helper.rotate(0);
        helper.unlock();
        Robolectric.buildService(HeadsetService.class).create().startCommand(0, 1);

        broadcast(headset(1));
        // Even with the helper unlocked beforehand, a saved "0" ends with a sensor-portrait
        // overlay.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, (int) overlayOrientation());
    }

    private void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling lets the button's click handler run before the assertions.
        shadowOf(app.getMainLooper()).idle();
    }

    @Test
    public void headsetDialogAsksFirst() {
        // With ask_plugged on, a plug first shows a dialog instead of rotating.
        prefs.edit().putString("onPluggedOrientation", "4").putBoolean("ask_plugged", true).commit();
        Robolectric.buildService(HeadsetService.class).create().startCommand(0, 1);

        broadcast(headset(1));
        // Declining locks nothing.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertNull(overlayOrientation());

        // A later plug asks again; declining does not suppress the next prompt.
        broadcast(headset(1));
        answer(AlertDialog.BUTTON_POSITIVE);
        // Accepting applies the saved "4", which ends as reverse landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, (int) overlayOrientation());
    }

    @Test
    public void chargerConnectRotatesAndDisconnectRestores() {
        // MyService maps this saved "2" through HeadsetService.mapPluggedOrientation.
        prefs.edit().putString("onPluggedOrientation", "2").commit();
        Robolectric.buildService(MyService.class).create().startCommand(0, 1);

        broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, (int) overlayOrientation());
        // Connect took the lock, so disconnect unlocks and rotates back to 0.
        broadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertNull(overlayOrientation());
        assertEquals(0, RotationHelper.instance.currentRotation);
    }
}
