/*
 * Watches headset plug broadcasts while the service runs, turns the screen to a configured
 * orientation on plug, and restores the earlier one on unplug. onCreate gets a RotationHelper and
 * registers the inner HeadsetReceiver. Each broadcast re-reads preferences and maps
 * onPluggedOrientation to a rotation code, then either shows an overlay dialog whose Yes applies
 * the change or applies it at once. A plug may lock, then rotates and sets RotationHelper's
 * landscape-pending flag; an unplug acts only while that flag is set. The static intent and
 * working fields expose the last start request and whether the service is started.
 */
package com.evrera.smartrotate.rotationcontrol;

import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.WindowManager;

public class HeadsetService extends Service {
    /**
     * Returns the Intent from the latest onStartCommand; it is null before the first start, and a
     * sticky restart with no pending start also passes null.
     */
    public static Intent getIntent() {
        return intent;
    }

    private static Intent intent;
    public static final int ORIENTATION_NONE = 0;
    public static final int ORIENTATION_AUTO = 1;
    public static final int ORIENTATION_PORTRAIT = 2;
    public static final int ACTION_RESTART = -2;
    public static final int ACTION_NONE = -1;

    private SensorManager sensorManager;
    private Sensor mSensor;
    boolean waiting;
    RotationHelper rotationHelper;
    /**
     * Holds what this service's own lock() call returned, so an unplug unlocks only when the
     * matching plug locked.
     */
    boolean locked;
    static boolean running;
    static boolean enabled;
    /**
     * Set true by onStartCommand and false by onDestroy; static so other classes can read it
     * without a service reference.
     */
    public static boolean working=false;
    SharedPreferences.Editor prefsEditor;
    SharedPreferences prefs;
    HeadsetReceiver headsetReceiver;
    int savedOrientation;
    public HeadsetService() {
        pluggedOrientation = ORIENTATION_NONE;
        waiting = false;
        locked = false;
        savedOrientation=0;
    }

    /**
     * Passing a null receiver returns the current sticky battery intent without registering
     * anything. A missing EXTRA_PLUGGED reads as -1 and gives false, and since only AC and USB
     * count, any other plug type also gives false.
     */
    public static boolean isConnected(Context context){
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        return plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB;
    }

    /**
     * Binding is not offered; the service works only when started.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Maps an onPluggedOrientation value to a rotation code. MyService maps it the same way for the
     * charger.
     */
    static int mapPluggedOrientation(int pluggedOrientation) {
        // map the preference value to a rotation mode
        switch (pluggedOrientation){
            case 0:
                pluggedOrientation=4;
                break;
            case 1:
                pluggedOrientation=0;
                break;
            case 2:
                pluggedOrientation=2;
                break;
            case 3:
                pluggedOrientation=1;
                break;
            case 4:
                pluggedOrientation=3;
                break;
        }
        // Values outside 0 to 4 match no case and come back unchanged. Example: a stored "3"
        // parses to 3 and leaves as 1, and "0" leaves as 4.
        return pluggedOrientation;
    }

    /**
     * Inner rather than static, so it shares the service's fields, including locked between a plug
     * and the later unplug.
     */
    public class HeadsetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Read on each broadcast so preference changes apply without restarting the service.
            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            prefsEditor = prefs.edit();


            // The preference is stored as a string and parsed here; a non-numeric value makes
            // parseInt throw.
            pluggedOrientation=mapPluggedOrientation(Integer.parseInt(prefs.getString("onPluggedOrientation","0")));
            savedOrientation=prefs.getInt("orient",0);

            // Headset plug is a sticky broadcast, so registering replays the last state at once;
            // isInitialStickyBroadcast filters out that replay, so starting the service does not
            // rotate the screen.
            if(Intent.ACTION_HEADSET_PLUG.equals(intent.getAction()) && !isInitialStickyBroadcast()) {
                // 1 means plugged and 0 unplugged; the -1 default for a missing extra matches
                // neither branch.
                final int plugState = intent.getIntExtra("state", -1);
                if(prefs.getBoolean("ask_plugged",false)) {
                    int dialogType = 0;
                    // A dialog built on the application context has no activity window, so it
                    // needs an explicit window type that an app may use, chosen by API level:
                    // TYPE_APPLICATION_OVERLAY from O, TYPE_SYSTEM_ALERT before.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        dialogType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                    else
                        dialogType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                    // No leaves the rotation, the lock and the pending flag untouched.
                    AlertDialog alert = new AlertDialog.Builder(getApplicationContext()).setTitle(R.string.dialog_title_connected).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A plug rotates only when the screen is not already at the target
                            // code.
                            if(plugState == 1){
                                if (rotationHelper.currentRotation!=pluggedOrientation) {
                                    // headset_lock counts as true when it was never set.
                                    if (prefs.getBoolean("headset_lock", true))
                                        locked = rotationHelper.lock();
                                    rotationHelper.rotate(pluggedOrientation);
                                    rotationHelper.setLandscapePending(true);
                                }
                            }
                            else if(plugState == 0 && rotationHelper.isLandscapePending()){
                                if(locked)
                                    rotationHelper.unlock();
                                rotationHelper.rotate(rotationHelper.previousRotation);
                                rotationHelper.setLandscapePending(false);
                            }
                        }
                    }).setMessage(R.string.dialog_text).create();
                    // Set before show(), because show() is what adds the window.
                    alert.getWindow().setType(dialogType);
                    alert.show();
                }
                else{
                    Log.i("plugged","iswaiting"+rotationHelper.isLandscapePending());
                    // Without the dialog, plug applies the plugged orientation and unplug restores
                    // previousRotation, as the dialog's Yes does; the pending flag keeps them paired.
                    if (plugState == 1 && !rotationHelper.isLandscapePending()){
                        if (prefs.getBoolean("headset_lock", true))
                            locked = rotationHelper.lock();
                        rotationHelper.rotate(pluggedOrientation);
                        rotationHelper.setLandscapePending(true);
                    } else if (plugState == 0 && rotationHelper.isLandscapePending()) {
                        // Unlocks only if the earlier lock() reported success.
                        if(locked)
                            rotationHelper.unlock();
                        rotationHelper.rotate(rotationHelper.previousRotation);
                        rotationHelper.setLandscapePending(false);
                    }
                }
            }


        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("HeadsetService", "OnCreate");

        rotationHelper = RotationHelper.getInstance(getApplicationContext());
        headsetReceiver = new HeadsetReceiver();
        IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        // Registered at run time, so headset events reach this receiver only while the service
        // exists; onDestroy unregisters it.
        registerReceiver(headsetReceiver, headsetFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver(headsetReceiver);
        working=false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("HeadsetService", "OnstartCommand");
        HeadsetService.intent=intent;
        working=true;
        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then registers the receiver again.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Starts at ORIENTATION_NONE and is overwritten with a mapped code on every broadcast, before
     * any dialog or rotation reads it.
     */
    int pluggedOrientation = ORIENTATION_NONE;
}
