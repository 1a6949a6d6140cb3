/*
 * Runs a foreground service whose ongoing notification, id 1538, carries orientation and lock
 * buttons that drive the shared RotationHelper. onCreate builds the notification and restores the
 * orientation code saved under "mode", or guesses portrait or landscape from the display size. It
 * applies that code only once drawing over other apps is allowed. A button press comes back to
 * onStartCommand as an intent with action 2 and the pressed view id, and onClickButton rotates,
 * saves the mode or lock state to the default preferences and calls updateButtons. updateButtons
 * edits the one shared RemoteViews and re-posts it, so createNotification must have run first, and
 * changing the "noicon" or "advancedNotif" preference rebuilds those views.
 */
package com.evrera.smartrotate.rotationcontrol;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

public class RotationControlService extends Service {


    /**
     * Values read from the INTENT_ACTION extra: ACTION_NONE when the extra is absent, and
     * ACTION_RESTART when the system restarts the sticky service with a null intent. Neither value
     * triggers any work in onStartCommand.
     */
    public static final int ACTION_NONE = -1;
    public static final int ACTION_RESTART = -2;


    public static final int ORIENTATION_AUTO = 1;
    public static final int ORIENTATION_NONE = 0;
    public static final int ORIENTATION_PORTRAIT = 2;


    /**
     * Extra keys for the button intents built in createNotification: INTENT_ACTION carries 2 for a
     * button press, and INTENT_CLICKED_BUTTON_ID carries the id of the view that was pressed.
     */
    public static final String INTENT_ACTION = "ACTION";
    public static final String INTENT_CLICKED_BUTTON_ID = "BUTTON_ID";

    /**
     * Static copy of the last intent given to onStartCommand, returned by getIntent. It is null
     * until the first start and after a sticky restart.
     */
    private static Intent intent;
    /**
     * Posts to the main looper, so runOnUI always runs its Runnable later on the UI thread, even
     * when it is called from the UI thread itself.
     */
    public static Handler UIHandler = new Handler(Looper.getMainLooper());

    public static void runOnUI(Runnable runnable) {
        UIHandler.post(runnable);
    }

    public static Intent getIntent() {
        return intent;
    }

    /**
     * Process-wide singleton from RotationHelper.getInstance. onClickButton and updateButtons read
     * its locked and currentRotation fields directly.
     */
    RotationHelper rotationHelper;
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    /**
     * The one set of notification views. createNotification replaces it, while updateButtons keeps
     * adding image changes to it and re-posts it, so the click intents set at build time stay
     * attached.
     */
    RemoteViews remoteViews;

    boolean unusedFlag = false;

    boolean notificationCreated = false;
    private final String TAG = "RotationControlService";

    private RemoteViews notificationContent;
    Notification notification;

    private int priority;
    private final int[] PRIORITIES = new int[]{Notification.PRIORITY_MAX, Notification.PRIORITY_HIGH, Notification.PRIORITY_DEFAULT};

    /**
     * View ids that get a click PendingIntent in createNotification. The advanced list adds the
     * two sensor buttons and is chosen when the "advancedNotif" preference is true.
     */
    private int[] IDS_BUTTON = new int[]{R.id.imageView, R.id.btn_lock, R.id.btn_portrait, R.id.btn_portrait_reverse, R.id.btn_landscape, R.id.btn_landscape_reverse, R.id.btn_auto};
    private int[] IDS_BUTTON_ADVANCED = new int[]{R.id.imageView, R.id.btn_lock, R.id.btn_portrait, R.id.btn_portrait_reverse, R.id.btn_landscape, R.id.btn_landscape_reverse, R.id.btn_portrait_sensor, R.id.btn_landscape_sensor, R.id.btn_auto};

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: binding returns no interface.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        rotationHelper = RotationHelper.getInstance(getApplicationContext());
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        preferencesEditor = preferences.edit();

        // Rebuilds the notification when either layout preference changes. notification and
        // notificationContent are nulled first, because createNotification returns at once while a
        // notification exists. The rebuilt views show the layout's own images until the next
        // updateButtons call.
        preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if (key.equals("noicon") || key.equals("advancedNotif")) {
                    notification = null;
                    notificationContent = null;
                    createNotification();
                }
            }
        };

        // Registered here and unregistered in onDestroy. SharedPreferences holds listeners only
        // weakly, so the field is what keeps this listener alive.
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener);


        // Cleared so that createNotification builds the views and calls startForeground during
        // creation.
        notification = null;
        notificationContent = null;

        createNotification();

        // Orientation code last saved by onClickButton: 0 portrait, 1 landscape, 2 reverse
        // portrait, 3 reverse landscape, 4 sensor portrait, 5 sensor landscape, 6 full sensor. -1
        // means nothing was saved.
        int previousOrientation = preferences.getInt("mode", -1);
        // With no saved mode, a display narrower than it is tall gives 0 and anything else gives
        // 1. For example, 1080 by 1920 gives 0, and a square display gives 1.
        if (previousOrientation == -1) {

            WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(getApplicationContext().WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;
            if (width < height) {
                previousOrientation = 0;
            } else {
                previousOrientation = 1;
            }
        }

        // From API 23 on, overlay windows need the draw-over-apps permission. Without it, the
        // settings screen for this package opens instead and no rotation is applied on this start.
        // lock runs before rotate so the overlay is attached before rotate updates its layout.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 || Settings.canDrawOverlays(getApplicationContext())) {
            rotationHelper.lock();
            rotationHelper.rotate(previousOrientation);
        } else {

            Intent myIntent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getApplicationContext().getPackageName()));
            // Needed because the activity is started from a non-activity context, which has no
            // task of its own.
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(myIntent);
        }


        String statusID;

        // Maps the code to the status string updateButtons expects, so the notification highlights
        // the restored mode. A code outside 0 to 6 returns here and leaves the icons as built.
        switch (previousOrientation) {
            case 0:
                statusID = "p";
                break;
            case 1:
                statusID = "l";
                break;
            case 2:
                statusID = "rp";
                break;
            case 3:
                statusID = "rl";
                break;
            case 4:
                statusID = "ps";
                break;
            case 5:
                statusID = "ls";
                break;
            case 6:
                statusID = "a";
                break;
            default:
                return;
        }
        updateButtons(statusID);
    }

    /**
     * Cancels by the same id, 1538, that startForeground and updateButtons post under.
     */
    public void clearNotification() {
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1538);
    }


    /**
     * When notification is null, builds the RemoteViews from the "advancedNotif" and "noicon"
     * preferences, wires their click intents and calls startForeground. Otherwise it does nothing,
     * so the posted views keep their click intents.
     */
    public void createNotification() {
        if (notification != null) {
            return;
        }

        if (preferences.getBoolean("advancedNotif", false)) {
            remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notificationview_advanced);
        } else {
            remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notificationview);
        }

        if (preferences.getBoolean("noicon",false)){
            remoteViews.setInt(R.id.imageView, "setVisibility", View.GONE);

        }else{
            remoteViews.setInt(R.id.imageView, "setVisibility", View.VISIBLE);
        }

        if (notification == null) {
            Context context = getApplicationContext();

            Intent onClick = new Intent(this, MainActivity.class);
            // Tapping the notification body outside the buttons opens MainActivity.
            PendingIntent onClickIntent = PendingIntent.getActivity(this, 0, onClick, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent buttonIntent = new Intent(context, RotationControlService.class);
            buttonIntent.putExtra(INTENT_ACTION, 2);

            int[] buttonIDS;
            if (preferences.getBoolean("advancedNotif", false)) {
                buttonIDS = IDS_BUTTON_ADVANCED;
            } else {
                buttonIDS = IDS_BUTTON;
            }

            // One Intent object is reused, so each PendingIntent gets a copy of it, and each uses
            // the button id as its request code. With a shared request code the PendingIntents
            // would be the same one, and FLAG_UPDATE_CURRENT would leave every button reporting
            // the last id.
            for (int id : buttonIDS) {
                buttonIntent.putExtra(INTENT_CLICKED_BUTTON_ID, id);

                remoteViews.setOnClickPendingIntent(id, PendingIntent.getService(context, id, new Intent(buttonIntent), PendingIntent.FLAG_UPDATE_CURRENT));
            }

            notificationContent = remoteViews;
            // Built at PRIORITY_MAX and marked ongoing, so the notification stays while the
            // service runs.
            notification = new NotificationCompat.Builder(getApplicationContext())
                    .setContent(remoteViews)
                    .setContentIntent(onClickIntent)
                    .setSmallIcon(R.drawable.mini_icon)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setOngoing(true)
                    .build();

            // Posting through startForeground keeps the service in the foreground. updateButtons
            // reuses id 1538 to replace this notification.
            startForeground(1538, notification);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Teardown order: stop listening, then detach the overlay and hand rotation back to the
        // system settings through unlock, then rotate to the orientation matching the display
        // size, then drop the notification.
        preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
        rotationHelper.unlock();
        Context context = getApplicationContext();
        WindowManager windowManager = (WindowManager) context.getSystemService(getApplicationContext().WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        int preferredOrientation = -1;
        if (width < height) {
            preferredOrientation = 0;
        } else {
            preferredOrientation = 1;
        }
        // Once the helper is unlocked and has rotated before, rotate writes the system settings
        // instead of the overlay. Auto-rotate ends up off, with the display's current portrait or
        // landscape as the user rotation.
        rotationHelper.rotate(preferredOrientation);
        // Passing true also removes the notification.
        stopForeground(true);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.i(TAG, "onStart");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Assigns the static field, so getIntent sees the latest start intent.
        this.intent = intent;

        // onCreate has built the notification already, so this leaves it as it is. Later changes
        // go through updateButtons or the preference listener.
        if (!notificationCreated) {
            createNotification();
            notificationCreated = true;
        }
        int action = -1;
        // A null intent means the system recreated the service after START_STICKY. It maps to
        // ACTION_RESTART, which does nothing below.
        if (intent == null) {
            action = ACTION_RESTART;
        } else {
            action = intent.getIntExtra(INTENT_ACTION, ACTION_NONE);
        }
        // Notification buttons are sent with action 2
        if (action == 2) {
            // The -1 default reaches onClickButton's default case and is ignored.
            int buttonId = intent.getIntExtra(INTENT_CLICKED_BUTTON_ID, -1);
            onClickButton(buttonId);
        }
        // Asks the system to recreate the service, with a null intent, if it is killed.
        return START_STICKY;
    }

    /**
     * Each orientation button rotates, drops pending rotations, highlights its own icon and stores
     * its code under "mode". The image and lock buttons return early, so "mode" stays unchanged
     * for them.
     */
    private void onClickButton(int id) {
        Log.i("id", id + "");
        int currentOrientation = 0;
        switch (id) {
            case R.id.btn_landscape:
                rotationHelper.rotate(1);
                rotationHelper.clearPendingRotations();
                updateButtons("l");
                currentOrientation = 1;
                break;
            case R.id.btn_portrait:
                rotationHelper.rotate(0);
                rotationHelper.clearPendingRotations();
                updateButtons("p");
                currentOrientation = 0;
                break;
            case R.id.btn_auto:
                rotationHelper.rotate(6);
                rotationHelper.clearPendingRotations();
                updateButtons("a");
                currentOrientation = 6;
                break;
            case R.id.btn_landscape_reverse:
                rotationHelper.rotate(3);
                rotationHelper.clearPendingRotations();
                updateButtons("rl");
                currentOrientation = 3;
                break;
            case R.id.btn_portrait_reverse:
                rotationHelper.rotate(2);
                rotationHelper.clearPendingRotations();
                updateButtons("rp");
                currentOrientation = 2;
                break;
            case R.id.btn_portrait_sensor:
                // Sensor modes act only through the overlay, so the lock is taken first and the
                // lock icon is refreshed afterwards. rotate also locks for codes 4 and 5.
                if (!rotationHelper.locked) {
                    rotationHelper.lock();
                }
                rotationHelper.rotate(4);
                rotationHelper.clearPendingRotations();
                updateButtons("ps");
                updateButtons("lock");
                currentOrientation = 4;
                break;
            case R.id.btn_landscape_sensor:
                if (!rotationHelper.locked) {
                    rotationHelper.lock();
                }
                rotationHelper.rotate(5);
                rotationHelper.clearPendingRotations();
                updateButtons("ls");
                updateButtons("lock");
                currentOrientation = 5;
                break;
            case R.id.imageView:

                // Broadcasting ACTION_CLOSE_SYSTEM_DIALOGS collapses the notification shade before
                // MainActivity opens.
                Intent i = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                getApplicationContext().sendBroadcast(i);
                Intent intent = new Intent(RotationControlService.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return;
            case R.id.btn_lock:

                // While a sensor mode (4 or 5) is active, this button cannot unlock: lock is
                // called, and it returns false without any change if already locked. Otherwise the
                // button toggles the lock.
                if (rotationHelper.currentRotation == 4 || rotationHelper.currentRotation == 5) {
                    rotationHelper.lock();
                } else if (rotationHelper.locked) {
                    rotationHelper.unlock();

                } else {
                    rotationHelper.lock();
                }
                rotationHelper.clearPendingRotations();
                updateButtons("lock");
                // The lock state is saved asynchronously with apply, while "mode" below uses
                // commit, which writes before returning.
                preferencesEditor.putBoolean("islocked", rotationHelper.locked);
                preferencesEditor.apply();
                return;
            default:
                return;
        }
        preferencesEditor.putInt("mode", currentOrientation);
        preferencesEditor.commit();
    }

    /**
     * Each orientation status gives its own button the focused image and every other orientation
     * button the plain one. "lock" only swaps the lock icon according to rotationHelper.locked. An
     * unknown status changes no image but still re-posts.
     */
    public void updateButtons(String status) {
        switch (status) {
            case "l":
                remoteViews.setImageViewResource(R.id.btn_portrait, R.drawable.portrait);
                remoteViews.setImageViewResource(R.id.btn_landscape_reverse, R.drawable.r_landscape);
                remoteViews.setImageViewResource(R.id.btn_portrait_reverse, R.drawable.r_portrait);
                remoteViews.setImageViewResource(R.id.btn_auto, R.drawable.auto);
                remoteViews.setImageViewResource(R.id.btn_landscape, R.drawable.landscape_focused);
                remoteViews.setImageViewResource(R.id.btn_portrait_sensor, R.drawable.portrait_senoor);
                remoteViews.setImageViewResource(R.id.btn_landscape_sensor, R.drawable.landccape_sensor);

                break;
            case "p":
                remoteViews.setImageViewResource(R.id.btn_landscape, R.drawable.landscape);
                remoteViews.setImageViewResource(R.id.btn_landscape_reverse, R.drawable.r_landscape);
                remoteViews.setImageViewResource(R.id.btn_portrait_reverse, R.drawable.r_portrait);
                remoteViews.setImageViewResource(R.id.btn_auto, R.drawable.auto);
                remoteViews.setImageViewResource(R.id.btn_portrait, R.drawable.portrait_focused);
                remoteViews.setImageViewResource(R.id.btn_portrait_sensor, R.drawable.portrait_senoor);
                remoteViews.setImageViewResource(R.id.btn_landscape_sensor, R.drawable.landccape_sensor);

                break;
            case "rl":
                remoteViews.setImageViewResource(R.id.btn_portrait, R.drawable.portrait);
                remoteViews.setImageViewResource(R.id.btn_landscape, R.drawable.landscape);
                remoteViews.setImageViewResource(R.id.btn_landscape_reverse, R.drawable.r_landscape_focused);
                remoteViews.setImageViewResource(R.id.btn_portrait_reverse, R.drawable.r_portrait);
                remoteViews.setImageViewResource(R.id.btn_portrait_sensor, R.drawable.portrait_senoor);
                remoteViews.setImageViewResource(R.id.btn_landscape_sensor, R.drawable.landccape_sensor);
                remoteViews.setImageViewResource(R.id.btn_auto, R.drawable.auto);
                break;
            case "rp":
                remoteViews.setImageViewResource(R.id.btn_portrait, R.drawable.portrait);
                remoteViews.setImageViewResource(R.id.btn_landscape, R.drawable.landscape);
                remoteViews.setImageViewResource(R.id.btn_landscape_reverse, R.drawable.r_landscape);
                remoteViews.setImageViewResource(R.id.btn_portrait_reverse, R.drawable.r_portrait_focused);
                remoteViews.setImageViewResource(R.id.btn_portrait_sensor, R.drawable.portrait_senoor);
                remoteViews.setImageViewResource(R.id.btn_landscape_sensor, R.drawable.landccape_sensor);
                remoteViews.setImageViewResource(R.id.btn_auto, R.drawable.auto);
                break;
            case "a":
                remoteViews.setImageViewResource(R.id.btn_portrait, R.drawable.portrait);
                remoteViews.setImageViewResource(R.id.btn_landscape, R.drawable.landscape);
                remoteViews.setImageViewResource(R.id.btn_landscape_reverse, R.drawable.r_landscape);
                remoteViews.setImageViewResource(R.id.btn_portrait_reverse, R.drawable.r_portrait);
                remoteViews.setImageViewResource(R.id.btn_portrait_sensor, R.drawable.portrait_senoor);
                remoteViews.setImageViewResource(R.id.btn_landscape_sensor, R.drawable.landccape_sensor);
                remoteViews.setImageViewResource(R.id.btn_auto, R.drawable.auto_focused);

                break;
            case "lock":
                if (rotationHelper.locked) {
                    remoteViews.setImageViewResource(R.id.btn_lock, R.drawable.lock);
                } else {
                    remoteViews.setImageViewResource(R.id.btn_lock, R.drawable.unlock);
                }

                break;
            case "ps":
                remoteViews.setImageViewResource(R.id.btn_portrait, R.drawable.portrait);
                remoteViews.setImageViewResource(R.id.btn_landscape, R.drawable.landscape);
                remoteViews.setImageViewResource(R.id.btn_landscape_reverse, R.drawable.r_landscape);
                remoteViews.setImageViewResource(R.id.btn_portrait_reverse, R.drawable.r_portrait);
                remoteViews.setImageViewResource(R.id.btn_portrait_sensor, R.drawable.portrait_senoor_focused);
                remoteViews.setImageViewResource(R.id.btn_landscape_sensor, R.drawable.landccape_sensor);
                remoteViews.setImageViewResource(R.id.btn_auto, R.drawable.auto);
                break;
            case "ls":
                remoteViews.setImageViewResource(R.id.btn_portrait, R.drawable.portrait);
                remoteViews.setImageViewResource(R.id.btn_portrait_sensor, R.drawable.portrait_senoor);
                remoteViews.setImageViewResource(R.id.btn_landscape, R.drawable.landscape);
                remoteViews.setImageViewResource(R.id.btn_landscape_reverse, R.drawable.r_landscape);
                remoteViews.setImageViewResource(R.id.btn_portrait_reverse, R.drawable.r_portrait);
                remoteViews.setImageViewResource(R.id.btn_landscape_sensor, R.drawable.landccape_sensor_focused);
                remoteViews.setImageViewResource(R.id.btn_auto, R.drawable.auto);
                break;
        }

        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent as the content
        // intent in createNotification.
        PendingIntent onClickIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);


        notificationContent = remoteViews;
        // Wraps the same RemoteViews in a new Notification, so the button click intents from
        // createNotification carry over. Unlike createNotification, it takes its priority from the
        // priority field.
        notification = new NotificationCompat.Builder(getApplicationContext())
                .setContent(remoteViews)
                .setContentIntent(onClickIntent)
                .setSmallIcon(R.drawable.mini_icon)
                .setPriority(priority)
                .setOngoing(true)
                .setAutoCancel(false)
                .build();

        // Reposting under id 1538 replaces the visible notification instead of adding a second
        // one.
        startForeground(1538, notification);
    }

}
