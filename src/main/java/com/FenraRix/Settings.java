/*
 * Shows the app's preferences, loaded from the settings XML resource, in a preference fragment
 * that fills the activity's whole content area.
 */
package com.FenraRix;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Settings screen, opened from the player screens' options menu.
 */
public class Settings extends AppCompatActivity
{
    public static class SettingsFragment extends PreferenceFragmentCompat
    {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
        {
            setPreferencesFromResource(R.xml.settings, rootKey);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings);

        // A restored activity already gets its fragment back from the saved state, so adding one
        // only on a first start keeps a second copy from being stacked over it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }
}
