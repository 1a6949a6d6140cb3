/*
 * Lists every installed application in a list shown through CustomAdapter. A tap looks up the int
 * saved under that app's package name and turns it into the matching radio id, so CustomDialog
 * opens with that choice checked. When the dialog is dismissed, the adapter is asked to redraw so
 * the row reflects the stored choice. The apps list is the same object handed to the adapter, so
 * list positions index it directly.
 */
package com.evrera.smartrotate.rotationcontrol;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import java.util.List;

/**
 * Lists the installed apps with their saved orientation. Tapping a row opens CustomDialog for that
 * app, and the list shows the new choice when the dialog closes.
 */
public class PerAppFragment extends ListFragment {

    /**
     * The radio button of each stored value 0-6, in the numbering that CustomDialog writes.
     */
    private static final int[] RADIO_IDS = new int[]{R.id.radio_portrait, R.id.radio_landscape, R.id.radio_rportrait, R.id.radio_rlandscape, R.id.radio_portrait_sensor, R.id.radio_landscape_sensor, R.id.radio_auto};

    List<ApplicationInfo> apps;
    CustomAdapter adapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The list is fetched once per view creation, so apps installed while the screen is open
        // appear only after it is rebuilt.
        apps = getActivity().getPackageManager().getInstalledApplications(0);
        adapter = new CustomAdapter(getActivity(), apps);
        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // position is also the index into apps, because the adapter was built on this same list.
        String packageName = apps.get(position).packageName;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // -1 checks no radio button when nothing is saved for the app.
        int check = prefs.contains(packageName) ? RADIO_IDS[prefs.getInt(packageName, 0)] : -1;
        // The saved value indexes RADIO_IDS, so it must lie in 0 to 6. For example, a stored 3
        // preselects radio_rlandscape.
        CustomDialog dialog = new CustomDialog(getActivity(), check, packageName);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // The app list is not fetched again; only the rows are redrawn, so the tapped
                // app's icon follows the value the dialog saved.
                adapter.notifyDataSetChanged();
            }
        });
        dialog.show();
    }
}
