/*
 * Shows the preferences from R.xml.preferences in a fragment that fills the activity's content
 * area. While the fragment is resumed it listens for preference writes. A change to the keyword
 * notification switch calls ReinstallReceiver directly, so the change takes effect at once rather
 * than on a later broadcast.
 */
package com.solnetor.android.dmsnewevents.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.solnetor.android.dmsnewevents.R;
import com.solnetor.android.dmsnewevents.ReinstallReceiver;

/**
 * Settings screen: the highlight keywords and the keyword notifications switch.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment it already holds, so the
        // fragment is only added on a first start; replacing it again would discard the restored
        // one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragmentCompat
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.preferences);
        }

        @Override
        public void onResume() {
            super.onResume();
            // The listener is registered in onResume and removed in onPause, so changes are heard
            // only while the screen is in front.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // The receiver schedules or cancels the retrieval job as the preference now says.
            if ("search_notify_event_keywords".equals(key)) {
                new ReinstallReceiver().onReceive(getContext(), null);
            }
        }
    }
}
