/*
 * Keeps one shared instance over a data-params DAO that stores string values by name. getString
 * returns the value of the record found, a single put returns the saved row's URI as text, and the
 * list put, remove and clear return the DAO's count. After close() that instance logs an error and
 * answers null or 0, and the static getter builds a new one.
 */
package com.prisavo.tools.data;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.prisavo.db.dao.GlobalDataParamsDAO;
import com.prisavo.db.domain.DataParams;

import java.util.List;

public class PropertyContentProviderUtil {

	/**
	 * Shared instance; the context of the call that creates it is the one the DAO is obtained
	 * with.
	 */
	private static PropertyContentProviderUtil mPropertyContentProviderUtil;
	private GlobalDataParamsDAO globalDataParamsDAO = null;

	private PropertyContentProviderUtil(Context context) {
		globalDataParamsDAO = GlobalDataParamsDAO.getGlobalDataParamsDAO(context);
	}

	public static PropertyContentProviderUtil getPropertyContentProviderUtil(Context context) {
		if (mPropertyContentProviderUtil == null) {
			mPropertyContentProviderUtil = new PropertyContentProviderUtil(context);
		}
		return mPropertyContentProviderUtil;
	}

	public String getString(String name) {
		if (globalDataParamsDAO == null) {
			Log.e("wae", "PropertyContentProviderUtil globalDataParamsDAO is null ");
			return null;
		}
		// A missing record gives null, the same result as a closed instance, but logs a warning
		// instead of an error.
		DataParams __dr = globalDataParamsDAO.find(name);
		if (__dr == null) {
			Log.w("wae", "PropertyContentProviderUtil getString() return DataParams is null! ");
			return null;
		} else {
			return __dr.value;
		}
	}

	public synchronized String putString(String name, String value) {
		if (globalDataParamsDAO == null) {
			Log.e("wae", "PropertyContentProviderUtil globalDataParamsDAO is null ");
			return null;
		}
		// Wraps the pair in a DataParams; a null URI from save becomes null.
		Uri _uri = globalDataParamsDAO.save(new DataParams(name, value));
		if (_uri != null)
			return _uri.toString();
		else
			return null;
	}

	public synchronized int putString(List<DataParams> data) {
		if (globalDataParamsDAO == null) {
			Log.e("wae", "PropertyContentProviderUtil globalDataParamsDAO is null ");
			return 0;
		}
		// Passes the DAO's count for the list through unchanged.
		return globalDataParamsDAO.save(data);
	}

	public synchronized int remove(String name) {
		if (globalDataParamsDAO == null) {
			Log.e("wae", "PropertyContentProviderUtil globalDataParamsDAO is null ");
			return 0;
		}
		// Returns the DAO's delete count for that name.
		return globalDataParamsDAO.delete(name);
	}

	public synchronized int clear() {
		if (globalDataParamsDAO == null) {
			Log.e("wae", "PropertyContentProviderUtil globalDataParamsDAO is null ");
			return 0;
		}
		// Returns the number of rows deleteAll reports.
		return globalDataParamsDAO.deleteAll();
	}

	public void close() {
		globalDataParamsDAO = null;
		mPropertyContentProviderUtil = null;
	}

}
