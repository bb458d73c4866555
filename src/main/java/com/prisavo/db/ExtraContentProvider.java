/*
 * Serves an in-memory key/value store through a single params URI. Insert and update both put the
 * "key" and "value" entries of the given ContentValues into the map. Query looks a key up using
 * the selection string itself. Delete removes by that same string, or clears everything for "*".
 * Unknown URIs throw IllegalArgumentException.
 */
package com.prisavo.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * 存储key-value参数的ContentProvider 此类存在的意义为：在我们手里很多URI需要使用到key-value参数模型 为了统一使用，我们设定一个通用的key-value 的contentprovider来处理
 * 在这里我们只是简单的在内存里使用Map做为容器来存取。所以此CP是非持久的 非线程安全
 * 
 */
public class ExtraContentProvider extends ContentProvider {

	private static final UriMatcher MATCHER = new UriMatcher(
			UriMatcher.NO_MATCH);
	private static final int PARAMS = 2;
	private Map<String, String> paramsContainer = new HashMap<String, String>();

	static {
		MATCHER.addURI("com.talmefen.db.extra.providers", "params", PARAMS);
	}

	@Override
	public int delete(Uri arg0, String arg1, String[] arg2) {
		switch (MATCHER.match(arg0)) {
		case PARAMS:
			// The selection is the key itself, not an SQL clause, and selection arguments are
			// ignored. The method reports 0 whether or not anything was removed.
			if ("*".equals(arg1)) {
				paramsContainer.clear();
			} else {
				if (paramsContainer.containsKey(arg1)) {
					paramsContainer.remove(arg1);
				}
			}
			break;
		default:
			throw new IllegalArgumentException("Unknow URI:" + arg0);
		}
		return 0;
	}

	@Override
	public String getType(Uri arg0) {
		return null;
	}

	@Override
	public Uri insert(Uri arg0, ContentValues arg1) {
		switch (MATCHER.match(arg0)) {
		case PARAMS:
			// A later put with the same key replaces the earlier value, so insert and update
			// behave the same.
			String key = arg1.getAsString("key");
			String value = arg1.getAsString("value");
			paramsContainer.put(key, value);
			break;
		default:
			throw new IllegalArgumentException("Unknow URI:" + arg0);
		}
		// The returned id is always 1, whatever the key.
		return ContentUris.withAppendedId(arg0, 1);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	private SQLiteDatabase db = null;

	@Override
	public Cursor query(Uri arg0, String[] arg1, String arg2, String[] arg3,
			String arg4) {

		String[] columnNames = { "key" };
		// The single column is named "key" but carries the value. After inserting key "lang" with
		// value "en", a query with selection "lang" returns one row whose "key" column is "en". An
		// absent key gives one row holding null. Projection, arguments and sort order are ignored.
		MatrixCursor cursor = new MatrixCursor(columnNames, 1);
		switch (MATCHER.match(arg0)) {
		case PARAMS:
			String value = paramsContainer.get(arg2);
			String[] vals = { value };
			cursor.addRow(vals);
			break;
		default:
			throw new IllegalArgumentException("Unknow URI:" + arg0);
		}
		return cursor;
	}

	@Override
	public int update(Uri arg0, ContentValues arg1, String arg2, String[] arg3) {
		switch (MATCHER.match(arg0)) {
		case PARAMS:
			String key = arg1.getAsString("key");
			String value = arg1.getAsString("value");
			paramsContainer.put(key, value);
			break;
		default:
			throw new IllegalArgumentException("Unknow URI:" + arg0);
		}
		return 1;
	}

}
