package com.ag.TilePhoneLauncher;

import android.os.Bundle;

/**
 * The flags "showDialer" and "showSms" are saved by the preferences themselves, where MainActivity
 * loads them on return.
 */
public class SettingsActivity extends DelegatePreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The tests click item 0 for showDialer, item 1 for showSms and item 2 to open the help.
		addPreferencesFromResource(R.xml.preferences);
	}
}
