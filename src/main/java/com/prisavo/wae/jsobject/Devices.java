/*
 * Answers device, display, network and identity queries for page script as a js object. Most
 * methods read a fresh value from the Android platform or a helper class, and return an empty
 * string when a value is missing. Display and identity queries go through the hosting view's
 * activity. The phone getters share a TelephonyManager that initTM fetches once per instance. The
 * static IP and LAN helpers scan NetworkInterface enumerations directly and need no activity.
 */
package com.prisavo.wae.jsobject;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.TableLayout;

import com.prisavo.db.dao.GlobalDeviceInfoDAO;
import com.prisavo.db.domain.DeviceInfo;
import com.prisavo.tools.DeviceIDUtil;
import com.prisavo.tools.data.DeviceInfoContentProviderUtil;
import com.prisavo.wae.WaeAbstractJsObject;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Devices extends WaeAbstractJsObject {
	public static final String TAG = "Device";

	public static String platform = "Android";

	public static String uuid;

	public static String waeVersion = "1.3.0";
	
	/**
	 * Filled lazily by initTM and reused by every phone-identity getter on this instance.
	 */
	TelephonyManager mTm = null;
	/**
	 * Cached after the first getSystemDisplayInfo call and shared by all instances, so later
	 * rotation or resizing does not change the result.
	 */
	private static String screenInfo = null;
	
	/**
	 * Returns JSON such as {"width":1080,"height":1920}, taken from the default display's metrics.
	 */
	public String getSystemDisplayInfo() {
		if (screenInfo == null) {
			DisplayMetrics dm = new DisplayMetrics();
			this.view.activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			JSONObject obj = new JSONObject();
			try {
				obj.put("width", dm.widthPixels);
				obj.put("height", dm.heightPixels);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			screenInfo = obj.toString();
		}
		return screenInfo;

	}
	
	/**
	 * Reports the root view's current size. Android gives 0 for both values before the first
	 * layout.
	 */
	public String getAppDisplayInfo() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("width", this.view.activity.getRootView().getWidth());
			obj.put("height", this.view.activity.getRootView().getHeight());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj.toString();
	}
	
	/**
	 * Returns the root view's size in the same JSON shape as getAppDisplayInfo.
	 */
	public String getFullScreenViewSizeInfo() {
		JSONObject obj = new JSONObject();
		View view = new View(this.view.activity);
		TableLayout.LayoutParams fl = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);
		view.setLayoutParams(fl);
		view.setVisibility(View.GONE);
		
		try {
			obj.put("width", this.view.activity.getRootView().getWidth());
			obj.put("height", this.view.activity.getRootView().getHeight());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj.toString();
	}
	
	/**
	 * Estimates the status bar as 25 dp. For example, density 1.5 gives 37.5, which rounds up to
	 * 38 pixels.
	 */
	public int getStatusBarHeight() {
		Resources r = this.view.activity.getResources();
		float density = r.getDisplayMetrics().density;
		return  (int) Math.ceil(25 * density);
	}

	
	public String getOSPlatform() {
		return Devices.platform;
	}

	public String getWaeVersion() {
		return Devices.waeVersion;
	}

	/**
	 * Reads ANDROID_ID from secure settings on every call. It does not use the static uuid field.
	 */
	public String getUuid() {
		return Secure.getString(this.view.activity.getContentResolver(),
				Secure.ANDROID_ID);
	}

	public String getModel() {
		String model = android.os.Build.MODEL;
		return model;
	}

	public String getProductName() {
		String productName = android.os.Build.PRODUCT;
		return productName;
	}

	public String getOSVersion() {
		String operatingSystemVersion = android.os.Build.VERSION.RELEASE;
		return operatingSystemVersion;
	}

	public int getSDKVersion() {
		return android.os.Build.VERSION.SDK_INT;
	}

	public String getTimeZoneID() {
		TimeZone tz = TimeZone.getDefault();
		return tz.getID();
	}

	/**
	 * Milliseconds since boot, counting time spent in deep sleep.
	 */
	public Long getElapsedRealtime() {
		long ms = android.os.SystemClock.elapsedRealtime();
		return Long.valueOf(ms);
	}

	/**
	 * Looks up a stored record by a fixed key and returns its detail text, or an empty string with
	 * a warning when no record exists.
	 */
	public String getTalmefenDeviceID() {
		DeviceInfo id = GlobalDeviceInfoDAO.getGlobalDeviceInfoDAO(
				view.activity).find("TALMEFEN_DEVICE_ID_NAME");
		if (null == id) {
			Log.w("wae", "can't find the talmefen devices id");
			return "";
		} else {
			return id.statusDetailInfo;
		}
	}
	
	/**
	 * Each of these DeviceIDUtil calls builds a new helper for the activity, so no state is kept
	 * between calls.
	 */
	public void setDeivceIDType(String type) {
		new DeviceIDUtil(view.activity).setDeivceIDType(type);
	}
	
	public String getDeviceID() {
		return new DeviceIDUtil(view.activity).getDeviceID();
	}
	
	public String getEthernetAddress() {
		return new DeviceIDUtil(view.activity)
				.getNativeLanMac();
	}
	
	public String getWifiAddress() {
		return new DeviceIDUtil(view.activity)
				.getNativWlanMac();
	}

	/**
	 * Reports whether the Wi-Fi radio is enabled, not whether it is connected. isWifiConnected
	 * answers that.
	 */
	public boolean isWifiUp() {
		WifiManager wifiManager = (WifiManager) view.activity.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		return wifiManager.isWifiEnabled();
	}

	public boolean isWifiConnected() {
		final ConnectivityManager connMgr = (ConnectivityManager) view.activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return netInfo != null && netInfo.isConnected();
	}

	private String intToIp(int i) {
		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "."
				+ ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
	}

	/**
	 * Returns an empty string when Wi-Fi is disabled. Otherwise it formats whatever address the
	 * connection info holds.
	 */
	public String getWifiIP() {
		WifiManager wifiManager = (WifiManager) view.activity.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		if (!wifiManager.isWifiEnabled()) {
			return "";
		}
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		return intToIp(wifiInfo.getIpAddress());
	}

	/**
	 * Returns the up state of the first non-loopback interface whose name contains "eth" anywhere,
	 * without checking any later matching interfaces.
	 */
	public static boolean isLanUp() {
		try {
			Enumeration<NetworkInterface> networkInterfaces = NetworkInterface
					.getNetworkInterfaces();
			for (; networkInterfaces.hasMoreElements();) {
				NetworkInterface networkInterface = networkInterfaces
						.nextElement();
				if (!networkInterface.isLoopback() &&  networkInterface.getName().lastIndexOf("eth") >= 0 ) {
					return networkInterface.isUp();
				}
			}
		} catch (SocketException ex) {
			Log.e("WifiPreference", ex.toString());
		}
		return false;
	};

	/**
	 * Only an interface named "eth0" (case ignored) is checked. Its first address that is neither
	 * loopback nor link-local is returned, which may be IPv4 or IPv6 depending on enumeration
	 * order.
	 */
	public static String getLanIP() {
		try {
			Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
			for (; networkInterfaces.hasMoreElements();) {
				NetworkInterface networkInterface = networkInterfaces
						.nextElement();
				if (!networkInterface.isLoopback() && networkInterface.getName().equalsIgnoreCase("eth0")) {
					Enumeration<InetAddress> inetAddresses = networkInterface
							.getInetAddresses();
					for (; inetAddresses.hasMoreElements();) {
						InetAddress inetAddress = inetAddresses.nextElement();
						if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
							return inetAddress.getHostAddress().toString();
						}
					}

				}
			}
		} catch (SocketException ex) {
			Log.e("WifiPreference", ex.toString());
		}
		return "";
	};

	/**
	 * Like getLanIP but over every interface. The first non-loopback, non-link-local address found
	 * wins.
	 */
	public  static String getLocalIp() {
		try {
			Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
			for (; networkInterfaces.hasMoreElements();) {
				NetworkInterface networkInterface = networkInterfaces
						.nextElement();
				{
					Enumeration<InetAddress> inetAddresses = networkInterface
							.getInetAddresses();
					for (; inetAddresses.hasMoreElements();) {
						InetAddress inetAddress = inetAddresses.nextElement();
						if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
							return inetAddress.getHostAddress().toString();
						}
					}

				}
			}
		} catch (SocketException ex) {
			Log.e("WifiPreference", ex.toString());
		}
		return "";
	}

	
	/**
	 * Returns column 0 of the first row from the content provider. Both a null cursor and an empty
	 * result give an empty string.
	 */
	public String getLocalBossDeviceId() {
		Cursor cursor = view.activity.getContentResolver().query(Uri.parse("content://com.talmefen.db.localboss.providers/deviceid"), null, null, null, null);
		if (null == cursor) {
			return "";
		}
		try {
			while(cursor.moveToNext()) {
				// Returns on the first row, so the loop acts as a single check. The finally block
				// still closes the cursor.
				return cursor.getString(0);
			}
		} finally {
			cursor.close();
		}
		return "";
	}

	public String getTalmefenDeviceName() {
		DeviceInfo id = GlobalDeviceInfoDAO.getGlobalDeviceInfoDAO(view.activity).find("TALMEFEN_DEVICE_UNIQUENESS_NAME");
		if (null == id) {
			Log.w("wae", "can't find the talmefen devices name");
			return "";
		} else {
			return id.statusDetailInfo;
		}
	}
	
	/**
	 * Writes under the same key that getTalmefenDeviceName reads, but through the content-provider
	 * helper rather than the DAO.
	 */
	public void saveTalmefenDeviceName(String name) {
		DeviceInfoContentProviderUtil.getDeviceInfoContentProviderUtil(view.activity).putString("TALMEFEN_DEVICE_UNIQUENESS_NAME", name);
	}
	
	public void initTM() {
		if (null != mTm) {
			return;
		}
		mTm = (TelephonyManager) this.view.activity.getSystemService(Context.TELEPHONY_SERVICE);
	}
	
	/**
	 * These TelephonyManager getters need the phone-state permission and throw SecurityException
	 * without it.
	 */
	public String getPhoneDeviceId() {
		initTM();
		return mTm.getDeviceId();
	}
	
	/**
	 * Returns the SIM serial number.
	 */
	public String getIMEI() {
		initTM();
		return mTm.getSimSerialNumber();
	}
	
	public String getIMSI() {
		initTM();
		return mTm.getSubscriberId();
	}
	
	public String getPhoneNumer() {
		initTM();
		return mTm.getLine1Number();
	}
	
	public String getBrand() {
		return android.os.Build.BRAND;
	}
	
	public String getBOARD() {
		return android.os.Build.BOARD;
	}

	public String getFINGERPRINT() {
		return android.os.Build.FINGERPRINT;
	}
	
	public String getMANUFACTURER() {
		return android.os.Build.MANUFACTURER;
	}
	
	/**
	 * Always returns an empty string.
	 */
	public String getTalmefenRemoteControlStatus() {
		return "";
	}

	@Override
	protected void init() {
	}
}
