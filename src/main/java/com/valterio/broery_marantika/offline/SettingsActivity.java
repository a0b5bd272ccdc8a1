/*
 * Shows the preference screen inflated from R.xml.settings.
 */
package com.valterio.broery_marantika.offline;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen, opened from the player's menu.
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
