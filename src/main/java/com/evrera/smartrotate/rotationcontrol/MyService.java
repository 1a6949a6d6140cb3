/*
 * Listens for charger connect and disconnect broadcasts for as long as the service exists. The
 * receiver is registered in onCreate and unregistered in onDestroy. On connect it locks through
 * the shared RotationHelper, rotates to the saved onPluggedOrientation value after
 * HeadsetService.mapPluggedOrientation, and sets the helper's pending mark. On disconnect it acts
 * only if that mark is set: it unlocks if its own lock call succeeded, rotates to the helper's
 * previous rotation and clears the mark. The mark lives in the helper rather than in this service.
 */
package com.evrera.smartrotate.rotationcontrol;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v7.preference.PreferenceManager;

/**
 * While it runs, rotates to the orientation chosen in onPluggedOrientation when the charger is
 * connected, and back to the previous orientation when it is disconnected.
 */
public class MyService extends Service {
    RotationHelper rotationHelper;
    PowerReceiver powerReceiver;
    // Whether this service took the lock, so disconnecting only unlocks what was locked here.
    boolean locked;

    /**
     * An inner class, so onReceive reads and writes the enclosing service's helper and locked
     * fields.
     */
    public class PowerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Preferences are read on every broadcast, so a changed onPluggedOrientation applies
            // at the next connect without a restart.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())) {
                locked = rotationHelper.lock();
                // The preference is stored as a string and parsed to an int, so it must hold
                // digits. In the tests, a saved "2" ends with a reverse-portrait overlay.
                rotationHelper.rotate(HeadsetService.mapPluggedOrientation(Integer.parseInt(prefs.getString("onPluggedOrientation", "0"))));
                rotationHelper.setPortraitPending(true);
            } else if (rotationHelper.isPortraitPending()) {
                if (locked)
                    rotationHelper.unlock();
                rotationHelper.rotate(rotationHelper.getPreviousRotation());
                rotationHelper.setPortraitPending(false);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        rotationHelper = RotationHelper.getInstance(getApplicationContext());
        powerReceiver = new PowerReceiver();
        IntentFilter powerFilter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
        powerFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        // Registered in onCreate, which runs once per service instance, so repeated start commands
        // do not register the receiver twice.
        registerReceiver(powerReceiver, powerFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(powerReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then registers the receiver again.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service is only started and stopped.
        return null;
    }
}
