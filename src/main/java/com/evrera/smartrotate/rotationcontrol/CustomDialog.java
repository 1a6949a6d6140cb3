/*
 * Shows a title-less radio-button dialog for choosing one package's orientation, with the button
 * whose id was passed in already selected. When the user picks a button, its view id is first
 * turned into an intermediate number from 1 to 7, or 0 for any other id. That number is then
 * turned into the code stored under the package name in the default shared preferences, or the key
 * is removed. The write is committed and the dialog closes after any selection change.
 */
package com.evrera.smartrotate.rotationcontrol;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.PreferenceManager;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioGroup;

import java.util.ArrayList;

public class CustomDialog extends Dialog {

    public Activity activity;
    public Dialog dialog;

    public Button cb_portrait, cb_landscape, cb_rportrait, cb_rlandscape;
    int checkedOrientation;
    String packageName;

    /**
     * check is a radio button view id inside radio_group_perapp, not an orientation code, because
     * it is passed straight to RadioGroup.check. A value of -1 leaves no button selected.
     */
    public CustomDialog(Activity a, int check, String pkgName) {
        super(a);

        this.activity = a;
        this.checkedOrientation = check;
        this.packageName = pkgName;
    }

    static ArrayList<String> packageNames = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, or the request
        // throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.perappdialog);
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radio_group_perapp);
        radioGroup.check(this.checkedOrientation);

        // The listener is attached after the pre-selection, so opening the dialog writes nothing.
        // Only a change the user makes triggers a write.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkId) {
                int orientation;
                switch (checkId) {
                    case R.id.radio_portrait: {
                        orientation = 1;
                        break;
                    }
                    case R.id.radio_landscape: {
                        orientation = 3;
                        break;
                    }
                    case R.id.radio_auto: {
                        orientation = 7;
                        break;
                    }
                    case R.id.radio_rportrait: {
                        orientation = 2;
                        break;
                    }
                    case R.id.radio_rlandscape: {
                        orientation = 4;
                        break;
                    }
                    case R.id.radio_portrait_sensor: {
                        orientation = 5;
                        break;
                    }
                    case R.id.radio_landscape_sensor: {
                        orientation = 6;
                        break;
                    }
                    default: {
                        orientation = 0;
                        break;
                    }
                }
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor editor = prefs.edit();
                // Each intermediate number is stored as one less than itself. For example,
                // radio_landscape gives 3 and is stored as 1, and radio_auto gives 7 and is stored
                // as 6. An unknown id gives 0, which removes the key, so CustomAdapter falls back
                // to its none icon.
                switch (orientation) {
                    case 1: {
                        editor.putInt(packageName, 0);
                        break;
                    }
                    case 3: {
                        editor.putInt(packageName, 1);
                        break;
                    }
                    case 2: {
                        editor.putInt(packageName, 2);
                        break;
                    }
                    case 4: {
                        editor.putInt(packageName, 3);
                        break;
                    }
                    case 5: {
                        editor.putInt(packageName, 4);
                        break;
                    }
                    case 6: {
                        editor.putInt(packageName, 5);
                        break;
                    }
                    case 7: {
                        editor.putInt(packageName, 6);
                        break;
                    }

                    case 0: {
                        editor.remove(packageName);
                        break;
                    }
                }
                // commit writes to disk synchronously on the UI thread, so the new value is
                // persisted before the dialog goes away.
                editor.commit();
                dismiss();
            }
        });
    }
}
