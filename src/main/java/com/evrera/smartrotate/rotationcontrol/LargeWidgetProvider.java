/*
 * Drives a home-screen widget of eight buttons that lock, unlock or rotate the screen through
 * RotationHelper. Each button sends a broadcast back to this provider whose action is one of the
 * string constants, so presses and the system's widget broadcasts both arrive in onReceive. For a
 * press on API 23 and up, missing write-settings or overlay permission opens the matching settings
 * screen and skips the action; otherwise it locks, unlocks or rotates with codes 0 to 6. On every
 * broadcast it then redraws the lock icon, highlights the icon for currentRotation, rebinds all
 * buttons and updates every placed widget.
 */
package com.evrera.smartrotate.rotationcontrol;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Arrays;

public class LargeWidgetProvider extends AppWidgetProvider {
    /**
     * Each constant is both a button's intent action and the value onReceive matches against, so
     * the eight must stay distinct.
     */
    private static final String portrait = "portrait";
    private static final String landscape = "landscape";
    private static final String rportrait = "rportrait";
    private static final String rlandscape = "rlandscape";
    private static final String lock = "lock";
    private static final String auto = "auto";
    private static final String portraitsensor = "psensor";
    private static final String landscapesensor = "lsensor";

    /**
     * The explicit intent to getClass() delivers presses back to this provider. Every
     * PendingIntent uses request code 0, so only the action tells them apart; because
     * Intent.filterEquals compares actions, each button still gets its own PendingIntent instead
     * of sharing one.
     */
    protected PendingIntent buildActionIntent(Context context, String actionName){
        Intent intent = new Intent(context, getClass());
        intent.setAction(actionName);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches the standard widget broadcasts, so an update broadcast runs
        // onUpdate first and then the rest of this method.
        super.onReceive(context, intent);
        RotationHelper rotationHelper = RotationHelper.getInstance(context);
        // A new RemoteViews is built on each call because updateAppWidget replaces the widget's
        // whole view set, so every icon and click binding below has to be set again, not just the
        // ones that changed.
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.widget_large);
        // Called on every broadcast, including system updates, before any button is handled.
        rotationHelper.clearPendingRotations();
        // Cleared when a permission screen is opened; that press then does nothing, and the user
        // presses again once the permission is granted.
        boolean enabled=true;
        // Only a button press asks for the permissions. The system's own widget broadcasts
        // (update, placement) match no button and just refresh the icons below.
        boolean clicked = Arrays.asList(lock, portrait, rportrait, landscape, rlandscape, portraitsensor, landscapesensor, auto).contains(intent.getAction());
        if (clicked && Build.VERSION.SDK_INT >= 23) {
            // canWrite reports whether this app may change system settings, which API 23 and up
            // treats as a separate grant.
            boolean settingsCanWrite = Settings.System.canWrite(context);
            if (settingsCanWrite == false) {
                openAndroidPermissionsMenu(context);
                enabled=false;
            }
        }
        // Same rule for the overlay permission. Both screens can open from one press when both
        // permissions are missing.
        if (clicked && Build.VERSION.SDK_INT >= 23) {
            //check permission of draw over app
            if (!Settings.canDrawOverlays(context)) {
                // The package URI opens this app's own entry, and FLAG_ACTIVITY_NEW_TASK is needed
                // because the context here is not an activity.
                Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:"+context.getPackageName()));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
                enabled=false;
            }
        }
        if(enabled) {
            //clicked
            if (intent.getAction().equals(lock)) {
                // The lock button calls lock() at codes 4 and 5 and whenever the state is
                // unlocked; otherwise it unlocks. Example: locked at code 0 unlocks, while locked
                // at code 4 calls lock() again and stays locked.
                if(rotationHelper.currentRotation==4 || rotationHelper.currentRotation==5 || !rotationHelper.locked)
                    rotationHelper.lock();
                else
                    rotationHelper.unlock();
                // setIconStates runs again after the branch, and that later call decides what the
                // widget shows.
                setIconStates(remoteView,rotationHelper);
            } else if (intent.getAction().equals(portrait)) {
                // The portrait button sends code 0. The icons set in each branch are overwritten
                // by setIconStates after the branch, so the highlighted icon ends up being the one
                // currentRotation names.
                rotationHelper.rotate(0);

                remoteView.setImageViewResource(R.id.widget_portrait, R.drawable.portrait_focused);
                remoteView.setImageViewResource(R.id.widget_rportrait, R.drawable.r_portrait);
                remoteView.setImageViewResource(R.id.widget_landscape, R.drawable.landscape);
                remoteView.setImageViewResource(R.id.widget_rlandscape, R.drawable.r_landscape);
                remoteView.setImageViewResource(R.id.widget_psensor, R.drawable.portrait_senoor);
                remoteView.setImageViewResource(R.id.widget_lsensor, R.drawable.landccape_sensor);
                remoteView.setImageViewResource(R.id.widget_auto, R.drawable.auto);
            } else if (intent.getAction().equals(rportrait)){
                // The reverse portrait button sends code 2.
                rotationHelper.rotate(2);

                remoteView.setImageViewResource(R.id.widget_rportrait, R.drawable.r_portrait_focused);
                remoteView.setImageViewResource(R.id.widget_portrait, R.drawable.portrait);
                remoteView.setImageViewResource(R.id.widget_landscape, R.drawable.landscape);
                remoteView.setImageViewResource(R.id.widget_rlandscape, R.drawable.r_landscape);
                remoteView.setImageViewResource(R.id.widget_psensor, R.drawable.portrait_senoor);
                remoteView.setImageViewResource(R.id.widget_lsensor, R.drawable.landccape_sensor);
                remoteView.setImageViewResource(R.id.widget_auto, R.drawable.auto);
            } else if (intent.getAction().equals(landscape)){
                // The landscape button sends code 1.
                rotationHelper.rotate(1);

                remoteView.setImageViewResource(R.id.widget_landscape, R.drawable.landscape_focused);
                remoteView.setImageViewResource(R.id.widget_rportrait, R.drawable.r_portrait);
                remoteView.setImageViewResource(R.id.widget_portrait, R.drawable.portrait);
                remoteView.setImageViewResource(R.id.widget_rlandscape, R.drawable.r_landscape);
                remoteView.setImageViewResource(R.id.widget_psensor, R.drawable.portrait_senoor);
                remoteView.setImageViewResource(R.id.widget_lsensor, R.drawable.landccape_sensor);
                remoteView.setImageViewResource(R.id.widget_auto, R.drawable.auto);
            } else if (intent.getAction().equals(rlandscape)){
                // The reverse landscape button sends code 3.
                rotationHelper.rotate(3);

                remoteView.setImageViewResource(R.id.widget_rlandscape, R.drawable.r_landscape_focused);
                remoteView.setImageViewResource(R.id.widget_rportrait, R.drawable.r_portrait);
                remoteView.setImageViewResource(R.id.widget_landscape, R.drawable.landscape);
                remoteView.setImageViewResource(R.id.widget_portrait, R.drawable.portrait);
                remoteView.setImageViewResource(R.id.widget_psensor, R.drawable.portrait_senoor);
                remoteView.setImageViewResource(R.id.widget_lsensor, R.drawable.landccape_sensor);
                remoteView.setImageViewResource(R.id.widget_auto, R.drawable.auto);
            } else if (intent.getAction().equals(portraitsensor)){
                // The portrait-sensor button locks first if the state is unlocked, then sends code
                // 4; an already locked state stays locked.
                if(!rotationHelper.locked)
                    rotationHelper.lock();
                rotationHelper.rotate(4);

                remoteView.setImageViewResource(R.id.widget_auto, R.drawable.auto);
                remoteView.setImageViewResource(R.id.widget_rportrait, R.drawable.r_portrait);
                remoteView.setImageViewResource(R.id.widget_landscape, R.drawable.landscape);
                remoteView.setImageViewResource(R.id.widget_rlandscape, R.drawable.r_landscape);
                remoteView.setImageViewResource(R.id.widget_portrait, R.drawable.portrait);
                remoteView.setImageViewResource(R.id.widget_psensor, R.drawable.portrait_senoor_focused);
                remoteView.setImageViewResource(R.id.widget_lsensor, R.drawable.landccape_sensor);
            } else if (intent.getAction().equals(landscapesensor)){
                // The landscape-sensor button follows the same order and sends code 5.
                if(!rotationHelper.locked)
                    rotationHelper.lock();
                rotationHelper.rotate(5);

                remoteView.setImageViewResource(R.id.widget_auto, R.drawable.auto);
                remoteView.setImageViewResource(R.id.widget_rportrait, R.drawable.r_portrait);
                remoteView.setImageViewResource(R.id.widget_landscape, R.drawable.landscape);
                remoteView.setImageViewResource(R.id.widget_rlandscape, R.drawable.r_landscape);
                remoteView.setImageViewResource(R.id.widget_portrait, R.drawable.portrait);
                remoteView.setImageViewResource(R.id.widget_psensor, R.drawable.portrait_senoor);
                remoteView.setImageViewResource(R.id.widget_lsensor, R.drawable.landccape_sensor_focused);
            } else if (intent.getAction().equals(auto)){
                // The auto button sends code 6 and leaves the lock state as it is.
                rotationHelper.rotate(6);

                remoteView.setImageViewResource(R.id.widget_auto, R.drawable.auto_focused);
                remoteView.setImageViewResource(R.id.widget_rportrait, R.drawable.r_portrait);
                remoteView.setImageViewResource(R.id.widget_landscape, R.drawable.landscape);
                remoteView.setImageViewResource(R.id.widget_rlandscape, R.drawable.r_landscape);
                remoteView.setImageViewResource(R.id.widget_portrait, R.drawable.portrait);
                remoteView.setImageViewResource(R.id.widget_psensor, R.drawable.portrait_senoor);
                remoteView.setImageViewResource(R.id.widget_lsensor, R.drawable.landccape_sensor);
            }
        }
        // Read after the branch, so a lock or unlock press shows the new state. It is set on every
        // broadcast because the new RemoteViews would otherwise show the layout's default.
        remoteView.setImageViewResource(R.id.widget_lock, rotationHelper.locked ? R.drawable.lock : R.drawable.unlock);

        // Runs last, so the highlight follows currentRotation after the action. A value outside 0
        // to 6 sets nothing here, which leaves the branch's icons or the layout defaults.
        setIconStates(remoteView,rotationHelper);

        // Updating by ComponentName reaches every placed instance of this widget at once rather
        // than one id.
        ComponentName componentName = new ComponentName(context, LargeWidgetProvider.class);
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);

        // The RemoteViews keeps each binding as it is added, so each update carries every binding
        // set so far and the last update carries all eight.
        remoteView.setOnClickPendingIntent(R.id.widget_lock, buildActionIntent(context, lock));
        widgetManager.updateAppWidget(componentName, remoteView);

        remoteView.setOnClickPendingIntent(R.id.widget_portrait, buildActionIntent(context, portrait));
        widgetManager.updateAppWidget(componentName, remoteView);

        remoteView.setOnClickPendingIntent(R.id.widget_rportrait, buildActionIntent(context, rportrait));
        widgetManager.updateAppWidget(componentName, remoteView);

        remoteView.setOnClickPendingIntent(R.id.widget_landscape, buildActionIntent(context, landscape));
        widgetManager.updateAppWidget(componentName, remoteView);

        remoteView.setOnClickPendingIntent(R.id.widget_rlandscape, buildActionIntent(context, rlandscape));
        widgetManager.updateAppWidget(componentName, remoteView);

        remoteView.setOnClickPendingIntent(R.id.widget_psensor, buildActionIntent(context, portraitsensor));
        widgetManager.updateAppWidget(componentName, remoteView);

        remoteView.setOnClickPendingIntent(R.id.widget_lsensor, buildActionIntent(context, landscapesensor));
        widgetManager.updateAppWidget(componentName, remoteView);

        remoteView.setOnClickPendingIntent(R.id.widget_auto, buildActionIntent(context, auto));
        widgetManager.updateAppWidget(componentName, remoteView);
    }

    /**
     * Highlights exactly one of the seven mode icons for codes 0 to 6 and resets the other six,
     * pairing codes with buttons the same way the rotate calls in onReceive do. It does not touch
     * the lock icon, and any other code changes nothing.
     */
    void setIconStates(RemoteViews remoteViews, RotationHelper rotationHelper){
        switch (rotationHelper.currentRotation){
            // Code 0 is the portrait button.
            case 0:
                remoteViews.setImageViewResource(R.id.widget_auto, R.drawable.auto);
                remoteViews.setImageViewResource(R.id.widget_portrait, R.drawable.portrait_focused);
                remoteViews.setImageViewResource(R.id.widget_rportrait, R.drawable.r_portrait);
                remoteViews.setImageViewResource(R.id.widget_landscape, R.drawable.landscape);
                remoteViews.setImageViewResource(R.id.widget_rlandscape, R.drawable.r_landscape);
                remoteViews.setImageViewResource(R.id.widget_psensor, R.drawable.portrait_senoor);
                remoteViews.setImageViewResource(R.id.widget_lsensor, R.drawable.landccape_sensor);
                break;
            // Code 1 is the landscape button; codes 2 and 3 below are reverse portrait and reverse
            // landscape.
            case 1:
                remoteViews.setImageViewResource(R.id.widget_auto, R.drawable.auto);
                remoteViews.setImageViewResource(R.id.widget_portrait, R.drawable.portrait);
                remoteViews.setImageViewResource(R.id.widget_rportrait, R.drawable.r_portrait);
                remoteViews.setImageViewResource(R.id.widget_landscape, R.drawable.landscape_focused);
                remoteViews.setImageViewResource(R.id.widget_rlandscape, R.drawable.r_landscape);
                remoteViews.setImageViewResource(R.id.widget_psensor, R.drawable.portrait_senoor);
                remoteViews.setImageViewResource(R.id.widget_lsensor, R.drawable.landccape_sensor);
                break;
            case 2:
                remoteViews.setImageViewResource(R.id.widget_auto, R.drawable.auto);
                remoteViews.setImageViewResource(R.id.widget_portrait, R.drawable.portrait);
                remoteViews.setImageViewResource(R.id.widget_rportrait, R.drawable.r_portrait_focused);
                remoteViews.setImageViewResource(R.id.widget_landscape, R.drawable.landscape);
                remoteViews.setImageViewResource(R.id.widget_rlandscape, R.drawable.r_landscape);
                remoteViews.setImageViewResource(R.id.widget_psensor, R.drawable.portrait_senoor);
                remoteViews.setImageViewResource(R.id.widget_lsensor, R.drawable.landccape_sensor);
                break;
            case 3:
                remoteViews.setImageViewResource(R.id.widget_auto, R.drawable.auto);
                remoteViews.setImageViewResource(R.id.widget_portrait, R.drawable.portrait);
                remoteViews.setImageViewResource(R.id.widget_rportrait, R.drawable.r_portrait);
                remoteViews.setImageViewResource(R.id.widget_landscape, R.drawable.landscape);
                remoteViews.setImageViewResource(R.id.widget_rlandscape, R.drawable.r_landscape_focused);
                remoteViews.setImageViewResource(R.id.widget_psensor, R.drawable.portrait_senoor);
                remoteViews.setImageViewResource(R.id.widget_lsensor, R.drawable.landccape_sensor);
                break;
            // Codes 4 and 5 are the two sensor buttons, which onReceive pairs with a lock before
            // rotating.
            case 4:
                remoteViews.setImageViewResource(R.id.widget_auto, R.drawable.auto);
                remoteViews.setImageViewResource(R.id.widget_portrait, R.drawable.portrait);
                remoteViews.setImageViewResource(R.id.widget_rportrait, R.drawable.r_portrait);
                remoteViews.setImageViewResource(R.id.widget_landscape, R.drawable.landscape);
                remoteViews.setImageViewResource(R.id.widget_rlandscape, R.drawable.r_landscape);
                remoteViews.setImageViewResource(R.id.widget_psensor, R.drawable.portrait_senoor_focused);
                remoteViews.setImageViewResource(R.id.widget_lsensor, R.drawable.landccape_sensor);
                break;
            case 5:
                remoteViews.setImageViewResource(R.id.widget_auto, R.drawable.auto);
                remoteViews.setImageViewResource(R.id.widget_portrait, R.drawable.portrait);
                remoteViews.setImageViewResource(R.id.widget_rportrait, R.drawable.r_portrait);
                remoteViews.setImageViewResource(R.id.widget_landscape, R.drawable.landscape);
                remoteViews.setImageViewResource(R.id.widget_rlandscape, R.drawable.r_landscape);
                remoteViews.setImageViewResource(R.id.widget_psensor, R.drawable.portrait_senoor);
                remoteViews.setImageViewResource(R.id.widget_lsensor, R.drawable.landccape_sensor_focused);
                break;
            // Code 6 is the auto button.
            case 6:
                remoteViews.setImageViewResource(R.id.widget_auto, R.drawable.auto_focused);
                remoteViews.setImageViewResource(R.id.widget_portrait, R.drawable.portrait);
                remoteViews.setImageViewResource(R.id.widget_rportrait, R.drawable.r_portrait);
                remoteViews.setImageViewResource(R.id.widget_landscape, R.drawable.landscape);
                remoteViews.setImageViewResource(R.id.widget_rlandscape, R.drawable.r_landscape);
                remoteViews.setImageViewResource(R.id.widget_psensor, R.drawable.portrait_senoor);
                remoteViews.setImageViewResource(R.id.widget_lsensor, R.drawable.landccape_sensor);
                break;
        }
    }

    /**
     * Rebinds the eight click intents without setting any icons, so each update here shows the
     * layout's default icons until the rest of onReceive, which runs after this on the same
     * broadcast, sets them. appWidgetIds is not used, because the ComponentName update covers
     * every instance.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        Log.i("widget","onupdate");
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_large);
        ComponentName componentName = new ComponentName(context, LargeWidgetProvider.class);

        // Bindings build up in the same way as in onReceive, so the final update carries all
        // eight.
        remoteViews.setOnClickPendingIntent(R.id.widget_lock, buildActionIntent(context, lock));
        appWidgetManager.updateAppWidget(componentName, remoteViews);

        remoteViews.setOnClickPendingIntent(R.id.widget_portrait, buildActionIntent(context, portrait));
        appWidgetManager.updateAppWidget(componentName, remoteViews);

        remoteViews.setOnClickPendingIntent(R.id.widget_rportrait, buildActionIntent(context, rportrait));
        appWidgetManager.updateAppWidget(componentName, remoteViews);

        remoteViews.setOnClickPendingIntent(R.id.widget_landscape, buildActionIntent(context, landscape));
        appWidgetManager.updateAppWidget(componentName, remoteViews);

        remoteViews.setOnClickPendingIntent(R.id.widget_rlandscape, buildActionIntent(context, rlandscape));
        appWidgetManager.updateAppWidget(componentName, remoteViews);

        remoteViews.setOnClickPendingIntent(R.id.widget_psensor, buildActionIntent(context, portraitsensor));
        appWidgetManager.updateAppWidget(componentName, remoteViews);

        remoteViews.setOnClickPendingIntent(R.id.widget_lsensor, buildActionIntent(context, landscapesensor));
        appWidgetManager.updateAppWidget(componentName, remoteViews);

        remoteViews.setOnClickPendingIntent(R.id.widget_auto, buildActionIntent(context, auto));
        appWidgetManager.updateAppWidget(componentName, remoteViews);
    }

    /**
     * Opens the system screen where the user lets this package write system settings;
     * FLAG_ACTIVITY_NEW_TASK is needed because the context passed in is not an activity.
     */
    private void openAndroidPermissionsMenu(Context c){
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        intent.setData(Uri.parse("package:" + c.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(intent);
    }
}
