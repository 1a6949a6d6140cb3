/*
 * Reads three boolean flags from the default shared preferences when a broadcast arrives, and
 * starts up to three services with plain explicit intents, one for each flag that is set. Each
 * flag defaults to false, so with no stored preferences nothing is started.
 */
package com.evrera.smartrotate.rotationcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
    /**
     * These fields are overwritten at the start of every onReceive call, so their false initial
     * values never affect which services start.
     */
    boolean pluggedEnabled =false,notifEnabled =false,headsetEnabled =false;
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        notifEnabled = prefs.getBoolean("showNotif",false);
        pluggedEnabled = prefs.getBoolean("setOnPlugged",false);
        headsetEnabled = prefs.getBoolean("setOnPluggedHeadset",false);

        if (pluggedEnabled){
            Log.i("boot","myservice");
            Intent i = new Intent(context, MyService.class);
            context.startService(i);
        }
        Log.i("showNotif",""+notifEnabled);
        if (notifEnabled){
            Log.i("boot","notif");
            Intent i = new Intent(context, RotationControlService.class);
            context.startService(i);
        }


        if (headsetEnabled){
            Log.i("boot","notif");
            Intent i = new Intent(context, HeadsetService.class);
            context.startService(i);
        }
    }
}
