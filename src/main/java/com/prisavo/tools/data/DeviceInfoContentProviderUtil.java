/*
 * Keeps one shared instance that wraps a device-info DAO and stores detail strings by name. The
 * constructor only logs a warning when the table is empty or holds more than 200 rows. getString
 * returns the stored detail, a single put returns the saved row's URI as text, and the list put,
 * remove and clear return the DAO's count.
 */
package com.prisavo.tools.data;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.prisavo.db.dao.GlobalDeviceInfoDAO;
import com.prisavo.db.domain.DeviceInfo;

import java.util.List;

public class DeviceInfoContentProviderUtil {

	/**
	 * Shared instance, created on first request.
	 */
	private static DeviceInfoContentProviderUtil mDeviceInfoContentProviderUtil;
	private GlobalDeviceInfoDAO globalDeviceInfoDAO = null;

	private DeviceInfoContentProviderUtil(Context context) {
		globalDeviceInfoDAO = GlobalDeviceInfoDAO.getGlobalDeviceInfoDAO(context);
		// The row count is used only for warnings: 0 rows logs the empty-table warning, 201 logs
		// the too-many warning, and 1 to 200 log nothing.
		long cnt = globalDeviceInfoDAO.getCount();
		if (cnt <= 0) {
			Log.w("wae", "in PropertyContentProviderUtil constructor find the data table is empty ");
		} else {
			if (cnt > 200) {
				Log.w("wae", "in PropertyContentProviderUtil constructor find the data too much,exceed 200 lines");
			}
		}
	}

	public static DeviceInfoContentProviderUtil getDeviceInfoContentProviderUtil(Context context) {
		// The context of the first call creates the DAO; contexts passed in later are ignored
		// until close() resets the instance.
		if (mDeviceInfoContentProviderUtil == null) {
			mDeviceInfoContentProviderUtil = new DeviceInfoContentProviderUtil(context);
		}
		return mDeviceInfoContentProviderUtil;
	}

	/**
	 * This setter and the next two store under fixed names, which getString reads back when given
	 * the same name.
	 */
	public String setTalmefenNetStatus(String value) {
		return putString("TALMEFEN_NET_STATUS_NAME", value);
	}

	public String setDeviceID(String value) {
		return putString("TALMEFEN_DEVICE_ID_NAME", value);
	}

	public String setRemoteControlStatus(String value) {
		return putString("TALMEFEN_REMOTE_CONTROL_STATUS_NAME", value);
	}

	public String getString(String name) {
		if (globalDeviceInfoDAO == null) {
			Log.e("wae", "PropertyContentProviderUtil globalDeviceInfoDAO is null ");
			return null;
		}
		// Returns the statusDetailInfo of the record found by name, or null with a warning when
		// the DAO finds none.
		DeviceInfo __dr = globalDeviceInfoDAO.find(name);
		if (__dr == null) {
			Log.w("wae", "PropertyContentProviderUtil getString() return DataParams is null! ");
			return null;
		} else {
			return __dr.statusDetailInfo;
		}
	}

	public synchronized String putString(String name, String value) {
		if (globalDeviceInfoDAO == null) {
			Log.e("wae", "PropertyContentProviderUtil globalDeviceInfoDAO is null ");
			return null;
		}
		// Wraps the pair in a DeviceInfo; a null URI from the DAO becomes null.
		Uri _uri = globalDeviceInfoDAO.save(new DeviceInfo(name, value));
		if (_uri != null)
			return _uri.toString();
		else
			return null;
	}

	public synchronized int putString(List<DeviceInfo> data) {
		if (globalDeviceInfoDAO == null) {
			Log.e("wae", "PropertyContentProviderUtil globalDeviceInfoDAO is null ");
			return 0;
		}
		// Returns the DAO's count for the list, while a closed instance returns 0.
		return globalDeviceInfoDAO.save(data);
	}

	public synchronized int remove(String name) {
		if (globalDeviceInfoDAO == null) {
			Log.e("wae", "PropertyContentProviderUtil globalDeviceInfoDAO is null ");
			return 0;
		}
		return globalDeviceInfoDAO.delete(name);
	}

	public synchronized int clear() {
		if (globalDeviceInfoDAO == null) {
			Log.e("wae", "PropertyContentProviderUtil globalDeviceInfoDAO is null ");
			return 0;
		}
		return globalDeviceInfoDAO.deleteAll();
	}

	/**
	 * After this, the instance logs an error and returns null or 0 from every data method, and the
	 * next static getter call builds a new instance with a new DAO.
	 */
	public void close() {
		globalDeviceInfoDAO = null;
		mDeviceInfoContentProviderUtil = null;
	}

}
