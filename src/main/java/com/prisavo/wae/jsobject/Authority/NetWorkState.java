/*
 * Reports network status to page script in two ways. getNetworkState and getZipPath read column 0
 * of the first row from paths under a network content provider. getNetState asks the system
 * ConnectivityManager instead, mapping Wi-Fi to WirelessNetworks and anything else, including no
 * active network, to NiredNetwork.
 */
package com.prisavo.wae.jsobject.Authority;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.util.Log;

import com.prisavo.wae.WaePersistentJsObject;

public class NetWorkState extends WaePersistentJsObject {
	public int WirelessNetworks=1;
	public int NiredNetwork=0;
	@Override
	protected void init() {
	}

	/**
	 * function:拉取网络状态
	 */
	public String getNetworkState() {
		// "-1" is returned for a null or empty cursor; otherwise the first row's column 0 is
		// returned.
		String netState = "-1";
		Cursor cursor = view.activity.getContentResolver().query(
				Uri.parse("content://com.talmefen.db.network.providers/netstate"),
				null, null, null, null);
		if (cursor == null)
			return netState;
		while (cursor.moveToNext()) {
			netState = cursor.getString(0);
			return netState;
		}
		return netState;
	}

	/**
	 * function:获取网络类型
	 * @return: WIFI时为WirelessNetworks，否则为NiredNetwork
	 */
	
	public int getNetState() {
		ConnectivityManager connectivity = (ConnectivityManager) view.activity.getSystemService("connectivity");
		if (connectivity.getActiveNetworkInfo() != null && connectivity.getActiveNetworkInfo().getType() == ConnectivityManager
				.TYPE_WIFI) {
			return WirelessNetworks;
		}
		return NiredNetwork;
	}
	/**
	 * function:拉取zippath文件夹
	 */
	public String getZipPath(){
		String zippath = "";
		final String[] projection = new String[] { "name", "value" };
		final String[] selectionArgs = new String[] { "HOST_KEY" };
		ContentResolver cr = view.activity.getContentResolver();
		try {
			Cursor cursor=cr.query(Uri.parse("content://com.talmefen.db.network.providers/zippath"),
					projection, null, null,null);
			// Only the first row is read; a null or empty cursor is logged and leaves zippath
			// empty, and any exception is printed with the same result.
			if (cursor != null && cursor.moveToNext()) {
				zippath= cursor.getString(0);
				cursor.close();
			} else {
				Log.v("TAG", "cursor == null");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return zippath;
	}
}
