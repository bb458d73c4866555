/*
 * Exposes values from a local content provider to page script. Each getter queries one path under
 * the same provider authority through the hosting activity's ContentResolver and returns column 0
 * of the first row, falling back to a fixed string when nothing comes back. getLocalBossPermisson
 * sends its two keys as URL-encoded JSON in the selection string. getLocalIpAddress reads the
 * device's network interfaces directly rather than the provider.
 */
package com.prisavo.wae.jsobject.Authority;

import android.database.Cursor;
import android.net.Uri;

import com.prisavo.wae.WaePersistentJsObject;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Enumeration;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalBoss extends WaePersistentJsObject {
	
	@Override
	protected void init() {
	}
	
	/**
	 * function:拉取localboss列表
	 */
	public String getLocalBossLists() {
		String bossLists = "";
		// A null projection, selection and sort order asks for all columns, so the provider's own
		// column order decides what index 0 is.
		Cursor cursor = view.activity.getContentResolver().query(
				Uri.parse("content://com.talmefen.db.localboss.providers/"), null,
				null, null, null);
		if (cursor == null)
			return bossLists;
		try {
			// The loop body returns on its first pass, so only the first row's column 0 is ever
			// read; an empty cursor falls through to the empty default.
			while (cursor.moveToNext()) {
				bossLists = cursor.getString(0);
				return bossLists;
			}

		} finally {
			// The finally block closes the cursor on both the early return and the fall-through
			// path.
			cursor.close();
		}
		return bossLists;
	}
	
	/**
	 * function:拉取locaboss 服务器地址列表
	 */
	public String getLocalBossServerLists() {
		String serverLists = "";
		Cursor cursor = view.activity.getContentResolver().query(
				Uri.parse("content://com.talmefen.db.localboss.providers/serverlist"), null,
				null, null, null);
		if (cursor == null)
			return "null";
		try {
			while (cursor.moveToNext()) {
				serverLists = cursor.getString(0);
				return serverLists;
			}
			
		} finally {
			cursor.close();
		}
		return serverLists;
	}
	
	/**
	 * function:拉取设备识别码
	 */
	public String getLocalBossDeviceId() {
		String deviceId = "";
		Cursor cursor = view.activity.getContentResolver().query(
				Uri.parse("content://com.talmefen.db.localboss.providers/deviceid"), null,
				null, null, null);
		if (cursor == null)
			return deviceId;
		try {
			while (cursor.moveToNext()) {
				deviceId = cursor.getString(0);
				return deviceId;
			}
			
		} finally {
			cursor.close();
		}
		return deviceId;
	}
	
	/**
	 * function:拉取硬件mac地址码
	 */
	public String getLocalBossMacId() {
		String macId = "";
		Cursor cursor = view.activity.getContentResolver().query(
				Uri.parse("content://com.talmefen.db.localboss.providers/macid"), null,
				null, null, null);
		if (cursor == null)
			return macId;
		try {
			while (cursor.moveToNext()) {
				macId = cursor.getString(0);
				return macId;
			}
			
		} finally {
			cursor.close();
		}
		return macId;
	}
	
	/**
	 * function:获取本地ip地址
	 */
	public String getLocalIpAddress(){
		StringBuilder sb = new StringBuilder();  
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()&& !inetAddress.isLinkLocalAddress() && inetAddress.isSiteLocalAddress()) {
						sb.append(inetAddress.getHostAddress().toString()+"\n");
					}
				}
			}
		} catch (SocketException ex) {
		}
		// A SocketException stops the scan and returns whatever was collected so far, which may be
		// an empty string.
		return sb.toString();
	} 
	
	/**
	 * function:拉取localboss权限
	 */
	public String getLocalBossPermisson(String permissonKey,String serverKey) {
		String permissons = "";
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("PERMISSON_KEY", permissonKey);
			jsonObject.put("SERVER_KEY", serverKey);
			// The JSON {"PERMISSON_KEY":…,"SERVER_KEY":…} is URL-encoded as UTF-8 and sent in the
			// selection slot, not in selectionArgs.
			String getpermissons = URLEncoder.encode(jsonObject.toString(),"UTF-8");
			
			Cursor cursor = view.activity.getContentResolver().query(
					Uri.parse("content://com.talmefen.db.localboss.providers/permission"), null,
					getpermissons, null, null);
			
			// Trace of results: a null cursor gives "", a row gives its column 0, and an empty
			// cursor or a JSON or encoding exception falls through to "-3".
			if (cursor == null)
				return permissons;
			try {
				while (cursor.moveToNext()) {
					permissons = cursor.getString(0);
					return permissons;
				}
			} finally {
				cursor.close();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "-3";
	}
	
}
