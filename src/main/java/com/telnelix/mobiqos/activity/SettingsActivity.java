/*
 * Hosts a preference screen under an action bar with an up arrow. SettingsFragment inflates the
 * preferences from R.xml.settings. In onCreateView it copies the site count and the local-log flag
 * from QosPrefs into the two widgets, and writes any change the user makes back to QosPrefs.
 */
package com.telnelix.mobiqos.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.telnelix.mobiqos.R;
import com.telnelix.mobiqos.application.AppMobiQoS;

import c.g.a.prefs.QosPrefs;

public class SettingsActivity extends androidx.appcompat.app.AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Using replace rather than add keeps a single SettingsFragment in the container.
            transaction.replace(R.id.settings, new SettingsFragment());
        transaction.commit();

        androidx.appcompat.app.ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setTitle("Cấu hình");
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow closes the screen.
        if (item.getItemId() == android.R.id.home)
            finish();

        return false;
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            //initData
            final QosPrefs prefs = AppMobiQoS.getInstance().getPrefs();
            // onCreatePreferences runs during the fragment's onCreate, before this method, so the
            // preferences looked up here already exist; the site count defaults to 300 when
            // nothing is stored.
            int numSite =  prefs.getInt("KEY_SETTINGS_NUM_SITE", 300);
            ListPreference lstSiteNum = (ListPreference) getPreferenceManager().findPreference("list_num_site");
            // The list holds its values as strings, so the stored int is converted before
            // selecting it.
            lstSiteNum.setValue(String.valueOf(numSite));
            lstSiteNum.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                                                   @Override
                                                   public boolean onPreferenceChange(Preference preference, Object newValue) {
                                                       // The new list value arrives as a string, so "500"
                                                       // becomes 500; returning true lets the widget keep
                                                       // the choice.
                                                       prefs.putInt("KEY_SETTINGS_NUM_SITE", Integer.parseInt(newValue.toString()));
                                                       return true;
                                                   }
                                               });

            // Defaults to false, so local logging is off until the user checks the box.
            boolean saveLog = prefs.getBoolean("KEY_SETTINGS_SAVE_LOG_LOCAL", false);
            CheckBoxPreference chkSaveLog = (CheckBoxPreference) getPreferenceManager().findPreference("checkbox_save_log_local");
            chkSaveLog.setChecked(saveLog);
            chkSaveLog.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                                              @Override
                                              public boolean onPreferenceChange(Preference preference, Object newValue) {
                                                  // newValue is the new checked state; it is turned
                                                  // into a string and parsed back to a boolean before
                                                  // storing.
                                                  prefs.putBoolean("KEY_SETTINGS_SAVE_LOG_LOCAL", Boolean.parseBoolean(newValue.toString()));
                                                  return true;
                                              }
                                          });

            // The base view is built last; the setup above only touches preference objects, not
            // views.
            return super.onCreateView(inflater, container, savedInstanceState);

        }

        @Override
        public void onCreatePreferences(Bundle bundle, String rootKey) {
            setPreferencesFromResource(R.xml.settings, rootKey);
        }
    }

}
