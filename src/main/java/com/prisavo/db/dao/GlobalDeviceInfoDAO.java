/*
 * Reads and writes the device_info table through the content resolver, following the same pattern
 * as the entries access. Each DeviceInfo's name goes in the name column and its statusDetailInfo
 * in the value column. One lazily created instance holds the first context given. Write methods
 * return null or 0 when the provider throws IllegalArgumentException. Read methods close their
 * cursor in a finally block, and find and getScrollData return null when the resolver gives no
 * cursor.
 */
package com.prisavo.db.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.prisavo.db.domain.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据存取 DeviceInfo表的功能
 * 
 */
public class GlobalDeviceInfoDAO {
	/**
	 * Not synchronized; the first caller's context is kept in this static field.
	 */
	private static GlobalDeviceInfoDAO mGlobalDeviceInfoDAO = null;
	private Context mContext = null;
	private static final String deviceInfosContentProviderUrl = "content://com.talmefen.db.providers/device_info";

	private GlobalDeviceInfoDAO(Context context) {
		mContext = context;
	}

	public static GlobalDeviceInfoDAO getGlobalDeviceInfoDAO(Context context) {
		if (null == mGlobalDeviceInfoDAO) {
			mGlobalDeviceInfoDAO = new GlobalDeviceInfoDAO(context);
		}
		return mGlobalDeviceInfoDAO;
	}

	public Uri save(DeviceInfo deviceInfo) {
		// 插入内容
		Uri uri = Uri.parse(deviceInfosContentProviderUrl);
		ContentResolver resolver = mContext.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("name", deviceInfo.name);
		// The value column holds statusDetailInfo, and find reads it back as the second DeviceInfo
		// constructor argument.
		values.put("value", deviceInfo.statusDetailInfo);
		try {
			return resolver.insert(uri, values);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Through the default bulkInsert, each element becomes one provider insert, and each insert
	 * sends its own change notification. The result is the number of elements inserted.
	 */
	public int save(List<DeviceInfo> deviceInfos) {
		// 批量插入内容
		Uri uri = Uri.parse(deviceInfosContentProviderUrl);
		ContentResolver resolver = mContext.getContentResolver();
		ContentValues[] values = new ContentValues[deviceInfos.size()];
		int index = 0;
		for (DeviceInfo deviceInfo : deviceInfos) {
			ContentValues value = new ContentValues();
			value.put("name", deviceInfo.name);
			value.put("value", deviceInfo.statusDetailInfo);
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
		Uri uri = Uri.parse(deviceInfosContentProviderUrl);
		try {
			// A null name becomes the literal "null" through String.valueOf, so it matches only a
			// row stored under that text.
			return mContext.getContentResolver().delete(uri,
					"name=?", new String[] { String.valueOf(name) });
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return 0;
		}
	}

	public int deleteAll() {
		// 删除全部数据
		Uri uri = Uri.parse(deviceInfosContentProviderUrl);
		try {
			// No selection means every device_info row is removed.
			return mContext.getContentResolver().delete(uri, null, null);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return 0;
		}
	}

	public int update(DeviceInfo deviceInfo) {
		// 根据name更新参数
		Uri uri = Uri.parse(deviceInfosContentProviderUrl);
		ContentValues values = new ContentValues();
		// Sets only value, for rows whose name matches. Returns the count of updated rows, or 0
		// when none match or the provider rejects the URI.
		values.put("value", deviceInfo.statusDetailInfo);
		ContentResolver resolver = mContext.getContentResolver();
		try {
			return resolver.update(uri, values, "name=?",
					new String[] { String.valueOf(deviceInfo.name) });
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return 0;
		}
	}

	public DeviceInfo find(String name) {
		// 根据name查找
		Uri uri = Uri.parse(deviceInfosContentProviderUrl);
		ContentResolver resolver = mContext.getContentResolver();
		Cursor cursor = resolver.query(uri, null, "name=?",
				new String[] { String.valueOf(name) }, null);
		Log.d("wae", "--" + cursor + " craeted");
		if (cursor == null) {
			return null;
		}
		try {
			// The loop returns on the first row, so further rows with the same name are never
			// read. With no match the method falls through to null.
			while (cursor.moveToNext()) {
				String dname = cursor.getString(cursor
						.getColumnIndex("name"));
				String dvalue = cursor.getString(cursor
						.getColumnIndex("value"));
				return new DeviceInfo(dname, dvalue);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
			Log.d("wae", "++" + cursor + " closed");
		}
		return null;
	}

	public List<DeviceInfo> getScrollData(int startResult, int maxResult) {

		List<DeviceInfo> datas = new ArrayList<DeviceInfo>();
		Uri uri = Uri.parse(deviceInfosContentProviderUrl);
		ContentResolver resolver = mContext.getContentResolver();
		Cursor cursor = resolver.query(uri, new String[] {
				"name", "value" }, null,
				null, null);

		if (cursor == null) {
			return null;
		}

		try {
			// Same offset rule as the entries scroll read: startResult 0 begins at the first row,
			// and reading stops after maxResult rows or at the end of the cursor.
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
				DeviceInfo df = new DeviceInfo(dname, dvalue);
				datas.add(df);
			} while (++len < maxResult);
		} finally {
			cursor.close();
		}

		return datas;
	}

	public long getCount() {

		Uri uri = Uri.parse(deviceInfosContentProviderUrl);
		ContentResolver resolver = mContext.getContentResolver();
		// Relies on the provider passing count(*) through as a projected column; the single result
		// row is read as a long.
		Cursor cursor = resolver.query(uri, new String[] { "count(*)" }, null,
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
