/*
 * Exposes two SQLite tables through a content provider: the device_info path maps to the
 * device_info table and the data_params path maps to the entries table, both under one authority.
 * onCreate opens one writable database through DBOpenHelper and keeps it in a field that query,
 * insert, update and delete all use, so those calls rely on onCreate having run first. Each
 * operation resolves the URI with the shared static matcher and passes the caller's selection,
 * arguments and values straight to SQLiteDatabase. Any other URI throws IllegalArgumentException.
 */
package com.prisavo.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.prisavo.db.server.DBOpenHelper;

public class EntriesContentProvider extends ContentProvider {

	private static final int DEVICE_INFOS = 2;
	private static final int DATA_PARAMS = 4;
	private static final UriMatcher MATCHER = new UriMatcher(
			UriMatcher.NO_MATCH);
	static {
		Log.d("@@@", "provider start");
		// The paths are registered exactly, with no wildcard, so a URI with a row id appended,
		// such as .../device_info/5, does not match and every operation rejects it.
		MATCHER.addURI("com.talmefen.db.providers", "device_info", DEVICE_INFOS);
		MATCHER.addURI("com.talmefen.db.providers", "data_params", DATA_PARAMS);
	}

	private DBOpenHelper dbOpenHelper;
	private SQLiteDatabase db = null;
	private static final String DEVICEINFO_TABLE_NAME = "device_info";
	private static final String ENTIES_TABLE_NAME = "entries";

	@Override
	public int delete(Uri arg0, String arg1, String[] arg2) {
		int value = 0;
		switch (MATCHER.match(arg0)) {
		case DEVICE_INFOS:
			// The selection and its arguments pass through unchanged; a null selection removes
			// every row of the table, and the number of removed rows is returned.
			value = this.db.delete(DEVICEINFO_TABLE_NAME, arg1, arg2);

			this.getContext().getContentResolver().notifyChange(arg0, null);
			break;
		case DATA_PARAMS:
			value = this.db.delete(ENTIES_TABLE_NAME, arg1, arg2);

			this.getContext().getContentResolver().notifyChange(arg0, null);
			break;
		default:
			throw new IllegalArgumentException("Unknow URI:" + arg0);
		}

		return value;
	}

	@Override
	public String getType(Uri arg0) {
		String type;
		switch (MATCHER.match(arg0)) {
		case DEVICE_INFOS:
			type = "vnd.android.cursor.dir/device_infos";
			break;
		case DATA_PARAMS:
			type = "vnd.android.cursor.item/data_params";
			break;
		default:
			throw new IllegalArgumentException("Unknow URI:" + arg0);
		}
		return type;
	}

	@Override
	public Uri insert(Uri arg0, ContentValues arg1) {
		Log.d("@@@","provider insert");
		long rowId;
		switch (MATCHER.match(arg0)) {
		case DEVICE_INFOS:
			// "name" is the null-column hack, so an empty ContentValues still inserts a row with
			// name set to NULL. On failure SQLiteDatabase.insert returns -1 instead of throwing,
			// and that id is appended as it is.
			rowId = this.db.insert(DEVICEINFO_TABLE_NAME, "name", arg1);

			this.getContext().getContentResolver().notifyChange(arg0, null);
			break;
		case DATA_PARAMS:
			rowId = this.db.insert(ENTIES_TABLE_NAME, "name", arg1);

			this.getContext().getContentResolver().notifyChange(arg0, null);
			break;
		default:
			throw new IllegalArgumentException("Unknow URI:" + arg0);
		}
		// Builds the row URI from the request URI: inserting into .../data_params as row 7 returns
		// .../data_params/7.
		return ContentUris.withAppendedId(arg0, rowId);
	}

	@Override
	public boolean onCreate() {
		this.dbOpenHelper = new DBOpenHelper(this.getContext());
		this.db = this.dbOpenHelper.getWritableDatabase();
		return true;
	}

	public void onTrimMemory(int level) {
		Log.d("@@@","provider onTrimMemory");
		super.onTrimMemory(level);
	}
	
	public void onLowMemory() {
		Log.w("db","EntriesContentProvider onLowMemory,will release memory ");
		super.onLowMemory();
		db.releaseMemory();
	}

	@Override
	public Cursor query(Uri arg0, String[] arg1, String arg2, String[] arg3,
			String arg4) {
		Cursor cursor;
		switch (MATCHER.match(arg0)) {
		case DEVICE_INFOS:
			// Group-by and having are always null, and the last argument is the sort order. The
			// projection may name expressions such as count(*), which getCount in both DAOs relies
			// on.
			cursor = this.db.query(DEVICEINFO_TABLE_NAME, arg1, arg2, arg3,
					null, null, arg4);
			break;
		case DATA_PARAMS:
			cursor = this.db.query(ENTIES_TABLE_NAME, arg1, arg2, arg3, null,
					null, arg4);
			break;
		default:
			throw new IllegalArgumentException("Unknow URI:" + arg0);
		}
		return cursor;
	}

	@Override
	public int update(Uri arg0, ContentValues arg1, String arg2, String[] arg3) {
		int value = 0;
		switch (MATCHER.match(arg0)) {
		case DEVICE_INFOS:
			// Insert and delete notify observers, but update sends no change notification.
			value = this.db
					.update(DEVICEINFO_TABLE_NAME, arg1, arg2, arg3);
			break;
		case DATA_PARAMS:
			value = this.db.update(ENTIES_TABLE_NAME, arg1, arg2, arg3);
			break;
		default:
			throw new IllegalArgumentException("Unknow URI:" + arg0);
		}

		return value;
	}

}
