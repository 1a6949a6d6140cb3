/*
 * Hosts every screen as a fragment in the window's content area. onCreate places the settings
 * there, and the options menu swaps in the per-app list, Help or FAQ, each pushed on the back
 * stack so that back pops to the screen before it. FAQ clicks arrive here through the layout's
 * onClick and are passed to whatever fragment fills the content area, so that fragment must be the
 * FAQ when they fire.
 */
package com.evrera.smartrotate.rotationcontrol;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * Launcher activity. It opens on the settings screen, and its menu leads to the per-app list, Help
 * and FAQ; back returns to the settings.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the shown fragment and the back stack
        // itself, and adding a new SettingsFragment then would place a second copy over the
        // restored one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true lets the inflated menu be shown.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Fragment fragment;
        switch (item.getItemId()) {
            case R.id.menu_per_app:
                fragment = new PerAppFragment();
                break;
            case R.id.menu_help:
                fragment = new HelpFragment();
                break;
            case R.id.menu_faq:
                fragment = new FAQFragment();
                break;
            default:
                // Unknown ids change no fragment and go to the default handling.
                return super.onOptionsItemSelected(item);
        }
        // addToBackStack records the replace so back undoes it. For example, opening Help and then
        // FAQ leaves two entries, and pressing back twice returns to the settings.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment)
                .addToBackStack(null)
                .commit();
        return true;
    }

    /**
     * The FAQ layout's questions and images name this in android:onClick; the FAQ on screen
     * handles the click.
     */
    public void onClickQuestion(View v) {
        ((FAQFragment) getSupportFragmentManager().findFragmentById(android.R.id.content)).onClickQuestion(v);
    }
}
