/*
 * Reads and writes name/value rows of the entries table through the content resolver, using the
 * data_params URI that EntriesContentProvider maps to that table. A single lazily created instance
 * keeps the context it was first built with. Each write method turns a DataParams into
 * ContentValues and converts an IllegalArgumentException from the provider into null or 0. The
 * read methods walk the returned cursor and close it in a finally block.
 */
package com.prisavo.db.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.prisavo.db.domain.DataParams;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据存取 Entries表的功能
 * 
 */
public class GlobalDataParamsDAO {
	/**
	 * The instance is created without synchronization on the first call, and contexts passed to
	 * later calls are ignored.
	 */
	private static GlobalDataParamsDAO mGlobalDataParamsDAO = null;
	private Context mContext = null;
	private static final String entriesContentProviderUrl = "content://com.talmefen.db.providers/data_params";

	private GlobalDataParamsDAO(Context context) {
		mContext = context;
	}

	public static GlobalDataParamsDAO getGlobalDataParamsDAO(Context context) {
		if (null == mGlobalDataParamsDAO) {
			mGlobalDataParamsDAO = new GlobalDataParamsDAO(context);
		}
		return mGlobalDataParamsDAO;
	}

	public Uri save(DataParams dataParams) {
		// 插入内容
		Uri uri = Uri.parse(entriesContentProviderUrl);
		ContentResolver resolver = mContext.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("name", dataParams.name);
		values.put("value", dataParams.value);
		try {
			return resolver.insert(uri, values);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * EntriesContentProvider has no bulkInsert override, so the ContentProvider default calls
	 * insert once per element and returns that count. An empty list inserts nothing and returns 0.
	 */
	public int save(List<DataParams> lists) {
		// 批量插入内容
		Uri uri = Uri.parse(entriesContentProviderUrl);
		ContentResolver resolver = mContext.getContentResolver();
		ContentValues[] values = new ContentValues[lists.size()];
		int index = 0;
		for (DataParams dataParams : lists) {
			ContentValues value = new ContentValues();
			value.put("name", dataParams.name);
			value.put("value", dataParams.value);
			values[index++] = value;
		}
		try {
			return resolver.bulkInsert(uri, values);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return 0;
		}
	}

	public int delete(String name) {
		// 根据name删除数据
		Uri uri = Uri.parse(entriesContentProviderUrl);
		try {
			// String.valueOf turns a null name into the text "null", so delete(null) matches only
			// rows whose name is that literal string.
			return mContext.getContentResolver().delete(uri,
					"name=?", new String[] { String.valueOf(name) });
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return 0;
		}
	}

	public int deleteAll() {
		// 删除全部数据
		Uri uri = Uri.parse(entriesContentProviderUrl);
		try {
			// With a null selection the provider deletes every row and returns how many were
			// removed.
			return mContext.getContentResolver().delete(uri, null, null);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return 0;
		}
	}

	public int update(DataParams dataParams) {
		// 根据name更新参数
		Uri uri = Uri.parse(entriesContentProviderUrl);
		ContentValues values = new ContentValues();
		// Only the value column is written. Rows are matched by name, and every row sharing that
		// name is updated.
		values.put("value", dataParams.value);
		ContentResolver resolver = mContext.getContentResolver();
		try {
			return resolver.update(uri, values, "name=?",
					new String[] { String.valueOf(dataParams.name) });
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return 0;
		}
	}

	public DataParams find(String name) {
		// 根据name查找
		Uri uri = Uri.parse(entriesContentProviderUrl);
		ContentResolver resolver = mContext.getContentResolver();
		Cursor cursor = resolver.query(uri, null, "name=?",
				new String[] { String.valueOf(name) }, null);
		if (cursor == null) {
			return null;
		}
		try {
			// Returns the first matching row only, even if several share the name. A read error is
			// logged and null is returned, and the cursor is closed either way.
			while (cursor.moveToNext()) {
				String dname = cursor.getString(cursor
						.getColumnIndex("name"));
				String dvalue = cursor.getString(cursor
						.getColumnIndex("value"));
				return new DataParams(dname, dvalue);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}
		return null;
	}

	public List<DataParams> getScrollData(int startResult, int maxResult) {

		List<DataParams> datas = new ArrayList<DataParams>();
		Uri uri = Uri.parse(entriesContentProviderUrl);
		ContentResolver resolver = mContext.getContentResolver();
		Cursor cursor = resolver.query(uri,
				new String[] { "name", "value" },
				null, null, null);
		Log.d("wae", "--" + cursor + " craeted");
		if (cursor == null) {
			// A null cursor yields null rather than an empty list, so callers must check for both.
			return null;
		}

		try {
			// startResult is a zero-based offset: moving to startResult - 1 places the cursor just
			// before it. For example, startResult 2 and maxResult 3 over ten rows reads positions
			// 2, 3 and 4. The count is checked after each read, so a maxResult of 0 still reads
			// one row.
			cursor.moveToPosition(startResult - 1);
			int len = 0;
			do {
				if (!cursor.moveToNext()) {
					break;
				}
				String dname = cursor.getString(cursor
						.getColumnIndex("name"));
				String dvalue = cursor.getString(cursor
						.getColumnIndex("value"));
				DataParams dp = new DataParams(dname, dvalue);
				datas.add(dp);
			} while (++len < maxResult);
		} finally {
			cursor.close();
			Log.d("wae", "++" + cursor + " closed");
		}

		return datas;
	}

	public long getCount() {

		Uri uri = Uri.parse(entriesContentProviderUrl);
		ContentResolver resolver = mContext.getContentResolver();
		// SQLite evaluates the count(*) projection and returns one row with one column. -1 means
		// the provider returned no cursor.
		Cursor cursor = resolver.query(uri,
				new String[] { "count(*)" }, null,
				null, null);

		if (cursor == null) {
			return -1;
		}
		try {
			cursor.moveToFirst();
			return cursor.getLong(0);
		} finally {
			cursor.close();
		}
	}

}
