/*
 * Reads and writes name/value pairs in a content provider, through the params path, using the
 * resolver of the context given when the shared instance is first created. Lookups and deletions
 * pass the name as the provider's selection string, so how rows are matched depends on that
 * provider. Exceptions from the resolver are printed and not rethrown.
 */
package com.prisavo.tools.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class ExtraContentProviderUtil {

	private static ExtraContentProviderUtil mPropertyContentProviderUtil;
	private String authorities = "com.talmefen.db.extra.providers";
	private Context mContext;

	private ExtraContentProviderUtil(Context context) {
		mContext = context;
	}

	public static ExtraContentProviderUtil getExtraContentProviderUtil(Context context) {
		if (mPropertyContentProviderUtil == null) {
			mPropertyContentProviderUtil = new ExtraContentProviderUtil(context);
		}
		return mPropertyContentProviderUtil;
	}

	public String getString(String name) {
		// The name goes in as the selection with no projection, and the first column of a row is
		// the result.
		Cursor cursor = mContext.getContentResolver().query(Uri.parse("content://" + authorities + "/params"), null, name, null, null);
		if(cursor == null){
			return null;
		}
		try {
			// The loop returns at the first row, so at most one row is read and an empty cursor
			// gives null; the finally block closes the cursor even on that early return.
			while (cursor.moveToNext()) {
				return cursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}
		return null;
	}

	public synchronized String putString(String name, String value) {
		ContentResolver resolver = mContext.getContentResolver();
		ContentValues values = new ContentValues();
		// The insert sends the columns "key" and "value".
		values.put("key", name);
		values.put("value", value);
		try {
			Uri uri = Uri.parse("content://" + authorities + "/params");
			resolver.insert(uri, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public synchronized int remove(String name) {
		ContentResolver resolver = mContext.getContentResolver();
		try {
			Uri uri = Uri.parse("content://" + authorities + "/params");
			// The name is used as the selection string, just as in getString.
			resolver.delete(uri, name, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 1;
	}

	public synchronized int clear() {
		ContentResolver resolver = mContext.getContentResolver();
		try {
			Uri uri = Uri.parse("content://" + authorities + "/params");
			// "*" is passed as the selection string; which rows it removes is up to the provider.
			resolver.delete(uri, "*", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 1;
	}

}
