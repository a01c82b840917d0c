/*
 * Robolectric test of the settings screen opened from the drawer. It checks the defaults, changes
 * the site count and the save-log box through the preference list, reads the stored values back
 * from the app's prefs, and then builds a fresh settings activity to see the new values restored.
 * screen finds the preference fragment; tap clicks a list row by its title and idles the main
 * looper, so any dialog or change the click causes is done before the next step.
 */
package com.telnelix.mobiqos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.telnelix.mobiqos.activity.MainActivity;
import com.telnelix.mobiqos.activity.SettingsActivity;
import com.telnelix.mobiqos.application.AppMobiQoS;

import c.g.a.prefs.QosPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** "Cấu hình", opened from the drawer: the site count list and the save-log checkbox. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void settingsShowAndKeepTheirValues() {
        MainActivity main = AppDriver.loginToMain("kythuat", "kythuat1").get();
        AppDriver.openDrawerItem(main, R.id.nav_settings);
        // The settings activity is built from the intent that MainActivity started, so it gets the
        // same extras the drawer item would pass.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Cấu hình", settings.getSupportActionBar().getTitle());
        PreferenceFragmentCompat screen = screen(settings);
        assertEquals("300", screen.<ListPreference>findPreference("list_num_site").getSummary().toString());
        assertFalse(screen.<CheckBoxPreference>findPreference("checkbox_save_log_local").isChecked());

        tap(screen, "Số trạm hiển thị trên bản đồ");
        // The list preference shows its choices in a dialog fragment under the androidx preference
        // dialog tag; that fragment's AlertDialog holds the choice list.
        ListView choices = ((androidx.appcompat.app.AlertDialog) ((DialogFragment) settings.getSupportFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG")).getDialog()).getListView();
        // Choice position 3, which the asserts below show is stored as 500.
        choices.performItemClick(null, 3, 3);
        tap(screen, "Lưu log trên máy");
        QosPrefs prefs = AppMobiQoS.getInstance().getPrefs();
        // The fallback defaults passed here (300, false) equal what the screen showed before the
        // taps, so only a real write lets these asserts pass.
        assertEquals(500, prefs.getInt("KEY_SETTINGS_NUM_SITE", 300));
        assertTrue(prefs.getBoolean("KEY_SETTINGS_SAVE_LOG_LOCAL", false));

        // A new activity built with no intent reads the stored values again.
        screen = screen(Robolectric.buildActivity(SettingsActivity.class).setup().get());
        assertEquals("500", screen.<ListPreference>findPreference("list_num_site").getSummary().toString());
        assertTrue(screen.<CheckBoxPreference>findPreference("checkbox_save_log_local").isChecked());
    }

    static PreferenceFragmentCompat screen(SettingsActivity settings) {
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    /** Taps the row of the settings list that shows the title. */
    static void tap(PreferenceFragmentCompat screen, String title) {
        RecyclerView list = screen.getListView();
        // Only rows the RecyclerView has laid out are searched; a preference scrolled off screen
        // is not found and the AssertionError below is thrown.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = row.findViewById(android.R.id.title);
            // Rows without a title view are skipped; contentEquals compares the CharSequence
            // without converting it to a String.
            if (text != null && title.contentEquals(text.getText())) {
                row.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }
}
