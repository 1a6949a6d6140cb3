/*
 * Drives MainActivity under Robolectric from the app's launch intent and checks each screen
 * through its views and the default preferences that the fragments write. setUp builds a fresh
 * activity for each test. shown() idles the main looper before looking up the content fragment,
 * because fragment commits only run on the looper. The tests cover menu navigation and the back
 * stack, the three service switches, the round trip through the per-app dialog, the Help text and
 * the FAQ toggles.
 */
package com.evrera.smartrotate.rotationcontrol;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.TwoStatePreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher activity and the screens a user reaches from it: settings, per-app list, Help, FAQ.
 */
@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {
    Application app;
    SharedPreferences prefs;
    MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() moves the activity through create, start, resume and visible, so onCreate has
        // committed SettingsFragment and the options menu exists.
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    private Fragment shown() {
        // commit() only schedules the transaction; idling runs it so that the lookup sees the
        // newly shown fragment.
        shadowOf(activity.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private Fragment open(int menuItem) {
        // The menu press must report that it was handled, which fails for any id that falls to the
        // default branch.
        assertTrue(shadowOf(activity).clickMenuItem(menuItem));
        return shown();
    }

    @Test
    public void launcherOpensSettingsAndMenuReachesEachScreen() {
        assertTrue(shown() instanceof SettingsFragment);
        assertTrue(open(R.id.menu_per_app) instanceof PerAppFragment);
        assertTrue(open(R.id.menu_help) instanceof HelpFragment);
        assertTrue(open(R.id.menu_faq) instanceof FAQFragment);
        // Popping inclusively undoes all three replaces at once. What remains is the
        // SettingsFragment that onCreate added without a back-stack entry.
        activity.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        assertTrue(shown() instanceof SettingsFragment);
    }

    @Test
    public void switchesSaveAndStartOrStopTheirService() {
        SettingsFragment settings = (SettingsFragment) shown();
        // keys and services are parallel arrays, so index i pairs a switch with the service that
        // SettingsFragment starts for it.
        String[] keys = {"showNotif", "setOnPlugged", "setOnPluggedHeadset"};
        Class<?>[] services = {RotationControlService.class, MyService.class, HeadsetService.class};
        for (int i = 0; i < keys.length; i++) {
            TwoStatePreference preference = (TwoStatePreference) settings.findPreference(keys[i]);
            // Nothing is saved beforehand, so the first click turns the switch on, and the second
            // click turns it off again.
            preference.performClick();
            shadowOf(activity.getMainLooper()).idle();
            assertTrue(prefs.getBoolean(keys[i], false));
            // getNextStartedService consumes the recorded start, so each check sees only the
            // intent sent by the click just made.
            assertEquals(services[i].getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

            preference.performClick();
            shadowOf(activity.getMainLooper()).idle();
            assertFalse(prefs.getBoolean(keys[i], true));
            assertEquals(services[i].getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        }
        // Other keys only save.
        ((TwoStatePreference) settings.findPreference("noicon")).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("noicon", false));
        // Every earlier start was consumed inside the loop, so null proves that the noicon click
        // started nothing.
        assertNull(shadowOf(app).getNextStartedService());
    }

    private String orientationIcon(ListView list) {
        // The row is built afresh through the adapter instead of being read from the ListView, so
        // it reflects the preferences as they are now.
        View row = list.getAdapter().getView(0, null, list);
        ImageView icon = row.findViewById(R.id.orientationicon);
        // Robolectric's bitmap description names the drawable resource that the bitmap was decoded
        // from, which is how the tests identify the icon.
        return shadowOf(((BitmapDrawable) icon.getDrawable()).getBitmap()).getDescription();
    }

    @Test
    public void perAppPickIsSavedPreselectedAndShown() {
        ListView list = ((PerAppFragment) open(R.id.menu_per_app)).getListView();
        // Nothing is saved yet for the first app, so its row shows the none icon.
        assertTrue(orientationIcon(list).contains("drawable/none "));

        // The later check reads the saved value under this app's own package name, so row 0 must
        // be this app.
        shadowOf(list).performItemClick(0);
        CustomDialog dialog = (CustomDialog) ShadowDialog.getLatestDialog();
        RadioGroup group = dialog.findViewById(R.id.radio_group_perapp);
        // -1 is the id that onListItemClick passes when nothing is saved, so no radio is checked.
        assertEquals(-1, group.getCheckedRadioButtonId());
        // Checking a radio is enough to save the choice and close the dialog; no other button is
        // pressed.
        group.check(R.id.radio_rlandscape);
        shadowOf(activity.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        // 3 is the index of radio_rlandscape in RADIO_IDS, which is the value that gets stored.
        assertEquals(3, prefs.getInt(app.getPackageName(), -1));
        // The dismiss listener redrew the list, so the row now shows the new icon.
        assertTrue(orientationIcon(list).contains("drawable/r_landscape "));

        shadowOf(list).performItemClick(0);
        group = ShadowDialog.getLatestDialog().findViewById(R.id.radio_group_perapp);
        // On the second open the stored 3 is mapped back through RADIO_IDS, so the same radio is
        // preselected.
        assertEquals(R.id.radio_rlandscape, group.getCheckedRadioButtonId());
    }

    @Test
    public void helpShowsItsText() {
        View help = open(R.id.menu_help).getView();
        // Assumes the Help text is the first child of the fragment's root view.
        TextView text = (TextView) ((ViewGroup) help).getChildAt(0);
        assertEquals(app.getString(R.string.help_text), text.getText().toString());
        // isShown also requires every ancestor to be visible, not just the text view.
        assertTrue(text.isShown());
    }

    @Test
    public void faqQuestionsToggleTheirAnswers() {
        View faq = open(R.id.menu_faq).getView();
        int[] answers = {R.id.answer1, R.id.answer2, R.id.answer3, R.id.answer4};

        // A question opens only its own answer.
        faq.findViewById(R.id.question1).performClick();
        assertVisible(faq, answers, R.id.answer1);
        // The image is wired to the same handler: it opens answer three and closes answer one.
        faq.findViewById(R.id.imageView3).performClick();
        assertVisible(faq, answers, R.id.answer3);
        // Clicking question three while answer three is open closes it, and the 0 passed in
        // matches no answer id.
        faq.findViewById(R.id.question3).performClick();
        assertVisible(faq, answers, 0);
    }

    /**
     * open names the single answer expected to be VISIBLE, and every other answer must be GONE
     * rather than INVISIBLE.
     */
    private static void assertVisible(View faq, int[] answers, int open) {
        for (int answer : answers) {
            assertEquals(answer == open ? View.VISIBLE : View.GONE, faq.findViewById(answer).getVisibility());
        }
    }
}
