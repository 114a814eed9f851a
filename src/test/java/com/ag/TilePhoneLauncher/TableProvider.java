/*
 * Serves one in-memory SQLite table, t, as a content provider under a given authority. The app's
 * contacts and call log queries therefore run as real SQL against the rows a test adds.
 */
package com.ag.TilePhoneLauncher;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

/** Another app's content provider (contacts, call log), as the host has it: one table that answers queries. */
public class TableProvider extends ContentProvider {

	private final SQLiteDatabase db = SQLiteDatabase.create(null);

	static TableProvider register(String authority, String columns) {
		final TableProvider provider = Robolectric.setupContentProvider(TableProvider.class, authority);
		// The columns arrive as an SQL fragment, so column types may be left out.
		provider.db.execSQL("CREATE TABLE t (" + columns + ")");
		return provider;
	}

	TableProvider add(Object... row) {
		// Builds one placeholder per value, so three values give (?,?,?). With no values, repeat
		// gets -1 and throws.
		db.execSQL("INSERT INTO t VALUES (?" + ",?".repeat(row.length - 1) + ")", row);
		return this;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		// The URI is ignored: every query reads table t with the caller's projection, selection,
		// arguments and order.
		return db.query("t", projection, selection, args, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
