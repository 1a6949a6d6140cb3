/*
 * Builds the preference screen from R.xml.preferences and listens for changes only while the
 * fragment is resumed. A change to one of three switch keys starts or stops the service paired
 * with it, according to the switch's new value. Every other key is saved by the preference
 * framework and ignored here.
 */
package com.evrera.smartrotate.rotationcontrol;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Settings screen. Turning showNotif, setOnPlugged or setOnPluggedHeadset on starts the service
 * that BootReceiver starts for the same flag, and turning it off stops it.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering in onResume and removing the listener in onPause means changes made while
        // the screen is hidden start and stop nothing.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        Class<?> service;
        switch (key) {
            case "showNotif":
                service = RotationControlService.class;
                break;
            case "setOnPlugged":
                service = MyService.class;
                break;
            case "setOnPluggedHeadset":
                service = HeadsetService.class;
                break;
            default:
                return;
        }
        Intent intent = new Intent(getActivity(), service);
        // With a default of false, a removed key counts as off and stops the service.
        if (prefs.getBoolean(key, false)) {
            // Starting a service that is already running delivers another start command without
            // creating it again, so MyService registers its receiver only once.
            getActivity().startService(intent);
        } else {
            getActivity().stopService(intent);
        }
    }
}
