package com.ag.TilePhoneLauncher;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.provider.CallLog;

/**
 * Hands each missed call newer than the last call time to the activity, which marks the tiles of
 * that number and moves the last call time on.
 */
class CallLogObserver extends ContentObserver {

	/**
	 * Static, so it outlives the observer and the activity; it starts at class load, so missed
	 * calls logged before then are never reported.
	 */
	private static long lastCallTime = System.currentTimeMillis();
	private final Context context;
	private final MainActivity activity;

	CallLogObserver(Context context, MainActivity activity) {
		super(new Handler());
		this.context = context;
		this.activity = activity;
	}

	static void setLastCallTime(long time) {
		lastCallTime = time;
	}

	@Override
	public void onChange(boolean selfChange) {
		// Rows come oldest first, so each onDigitsEntered call gets a later date than the one
		// before it.
		final Cursor c = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
				new String[]{CallLog.Calls.NUMBER, CallLog.Calls.DATE},
				CallLog.Calls.TYPE + "=? AND " + CallLog.Calls.DATE + ">?",
				new String[]{Integer.toString(CallLog.Calls.MISSED_TYPE), Long.toString(lastCallTime)},
				CallLog.Calls.DATE);
		// ContentResolver.query returns null when the provider cannot be reached; then no tile is
		// marked.
		if (c == null)
			return;
		try {
			while (c.moveToNext())
				activity.onDigitsEntered(c.getString(0), c.getLong(1));
		} finally {
			c.close();
		}
	}
}
