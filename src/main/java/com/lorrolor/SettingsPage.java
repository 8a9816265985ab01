package com.lorrolor;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits the notification settings that AlarmService reads: the refresh interval in hours
 * (PREF_REFRESH_CONTENT, "0" turns polling off), PREF_VIBRATE and PREF_VISUAL_NOTIFY ("1"/"0").
 * All three are stored as strings, since AlarmService reads them with getString.
 */
public class SettingsPage extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
