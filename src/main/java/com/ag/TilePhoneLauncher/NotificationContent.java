package com.ag.TilePhoneLauncher;

/**
 * What Watcher.buildContent puts together for showNotification: the texts, and the extra that the
 * notification's intent carries to MainActivity.
 */
class NotificationContent {

	/**
	 * extraName and extraValue together make one int extra on the intent that opens MainActivity.
	 */
	String extraName;
	int extraValue;
	CharSequence title;
	CharSequence text;
	String state;
}
