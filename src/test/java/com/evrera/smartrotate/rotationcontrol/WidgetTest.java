/*
 * Places one LargeWidgetProvider widget with the large layout through Robolectric's app-widget
 * shadow, then presses its buttons as a launcher would. The lock is checked through
 * ServicesTest.overlayOrientation and the icons through their drawable resource ids. The routing
 * shadow is installed for the whole class so that the provider's updates reach the placed widget
 * and the icons can be checked after each press. setUp clears the cached helper and grants overlay
 * permission, so every test starts from a new helper.
 */
package com.evrera.smartrotate.rotationcontrol;

import android.app.AppOpsManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.assertEquals;
import static com.evrera.smartrotate.rotationcontrol.ServicesTest.overlayOrientation;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home-screen widget, pressed on a placed widget as a launcher does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.ShadowRoutingAppWidgetManager.class)
public class WidgetTest {

    /**
     * Robolectric applies updateAppWidget(int[], RemoteViews) to placed widgets but not the
     * ComponentName form that the provider calls: route the latter to the former.
     */
    @Implements(AppWidgetManager.class)
    public static class ShadowRoutingAppWidgetManager extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // getAppWidgetIds lists every placed widget of the provider, so all of them receive
            // the new views; if none are placed, nothing is updated.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    Application app;
    ShadowAppWidgetManager widgets;
    int widgetId;

    @Before
    public void setUp() {
        RotationHelper.instance = null;
        app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // widgetId addresses this single placed widget in every press.
        widgetId = widgets.createWidget(LargeWidgetProvider.class, R.layout.widget_large);
    }

    private View press(int button) {
        // Each update replaces the widget's views, so they are fetched again after idling; views
        // held from before would still show the old icons.
        widgets.getViewFor(widgetId).findViewById(button).performClick();
        shadowOf(app.getMainLooper()).idle();
        return widgets.getViewFor(widgetId);
    }

    private static int icon(View widget, int id) {
        return shadowOf(((ImageView) widget.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void buttonsRotateOrToggleTheLockAndTheIconsFollow() {
        View widget = press(R.id.widget_landscape);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, (int) overlayOrientation());
        assertEquals(R.drawable.landscape_focused, icon(widget, R.id.widget_landscape));
        // Rotating also locks, as the lock icon shows.
        assertEquals(R.drawable.lock, icon(widget, R.id.widget_lock));

        // The lock button unlocks a plain rotation.
        widget = press(R.id.widget_lock);
        assertNull(overlayOrientation());
        assertEquals(R.drawable.unlock, icon(widget, R.id.widget_lock));

        // A sensor button locks again, and then the lock button cannot unlock.
        widget = press(R.id.widget_psensor);
        // The sensor button highlights its own icon and removes the highlight from landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, (int) overlayOrientation());
        assertEquals(R.drawable.portrait_senoor_focused, icon(widget, R.id.widget_psensor));
        assertEquals(R.drawable.landscape, icon(widget, R.id.widget_landscape));
        // While a sensor mode holds, the lock press leaves both the overlay and the lock icon
        // unchanged.
        widget = press(R.id.widget_lock);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, (int) overlayOrientation());
        assertEquals(R.drawable.lock, icon(widget, R.id.widget_lock));
    }

    @Test
    public void missingPermissionsOpenTheirScreensAndNothingRotates() {
        ShadowSettings.setCanDrawOverlays(false);
        // The system's own update broadcast opens no screen; only a button press asks.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, LargeWidgetProvider.class));
        shadowOf(app.getMainLooper()).idle();
        // The update alone started no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        press(R.id.widget_landscape);
        // The press opens the overlay-permission screen instead of rotating.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        assertNull(overlayOrientation());

        ShadowSettings.setCanDrawOverlays(true);
        ShadowAppOpsManager appOps = shadowOf(app.getSystemService(AppOpsManager.class));
        // With overlay permission granted and write-settings denied, the press reaches the second
        // permission check.
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        press(R.id.widget_landscape);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertNull(overlayOrientation());
        // A refused press leaves the rotation at 0 and the icon showing unlocked, so no state
        // changed.
        assertEquals(0, RotationHelper.instance.currentRotation);
        assertEquals(R.drawable.unlock, icon(widgets.getViewFor(widgetId), R.id.widget_lock));
    }
}
