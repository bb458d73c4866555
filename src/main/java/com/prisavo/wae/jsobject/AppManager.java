/*
 * Lists the device's launchable apps for the web page, with name, version and a cached PNG icon
 * path for each, as JSON one entry at a time or as XML in one call. The index-based getters share
 * a list built once on first use, while getInstalledApps builds a fresh one each time. Icons are
 * written to an "icons" folder under the cache directory, which init creates, and are reused by
 * package name.
 */
package com.prisavo.wae.jsobject;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.prisavo.market.utils.AppInfoXmlUtil;
import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.utils.Market.AppInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppManager extends WaeAbstractJsObject {
	/**
	 * Filled lazily by the count and index getters and not rebuilt afterward, so apps installed
	 * later don't appear in those results.
	 */
	ArrayList<AppInfo> appinfolist = null;
	String ico_cache_path = "";
	@Override
	protected void init() {
		ico_cache_path = view.activity.getCacheDir().getAbsolutePath() + "/icons";
		File dir = new File(ico_cache_path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	void log(String m) {
		Log.d("AppManager", m);
	}

	public int getInstalledAppCount() {
		if (appinfolist == null)
			appinfolist = getInstalledAppsInner();
		return appinfolist.size();
	}

	/**
	 * Returns "{}" for an index outside 0 to size minus 1. "pkg_name" repeats apk_name and "name"
	 * repeats cnName, so the page can read either key.
	 */
	public String getInstalledAppInfo(int index) {
		if (appinfolist == null)
			appinfolist = getInstalledAppsInner();
		if (index >= 0 && index < appinfolist.size()) {
			AppInfo info = appinfolist.get(index);
			JSONObject o = new JSONObject();
			try {
				o.put("apk_name", info.apk_name);
				o.put("pkg_name", info.apk_name);
				o.put("cnName", info.cnName);
				o.put("name", info.cnName);
				o.put("version", info.version);
				o.put("ver_code", info.ver_code);
				o.put("ico", info.ico);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return o.toString();
		}
		return "{}";
	}

	/**
	 * Builds a new list on every call and does not update the cached appinfolist.
	 */
	public String getInstalledApps() {
		return AppInfoXmlUtil.toXml(this.getInstalledAppsInner());
	}

	/**
	 * A null or empty name, or one the package manager doesn't know, gives false.
	 */
	public boolean isInstalled(String packageName) {
		if (packageName == null || packageName.length() == 0)
			return false;
		PackageManager pm = view.activity.getPackageManager();
		try {
			ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
			if (info != null)
				return true;
		} catch (NameNotFoundException e) {
		}
		return false;
	}

	/**
	 * One entry per launcher activity, so a package with two launcher activities appears twice.
	 * When the package info lookup fails, version and ver_code keep their defaults and the entry
	 * is still added.
	 */
	private ArrayList<AppInfo> getInstalledAppsInner() {
		ArrayList<AppInfo> result = new ArrayList<AppInfo>();
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		PackageManager manager = view.activity.getPackageManager();
		List<ResolveInfo> availableActivities = manager.queryIntentActivities(mainIntent, 0);

		for (ResolveInfo ri : availableActivities) {
			AppInfo app = new AppInfo();
			app.apk_name = ri.activityInfo.packageName;
			app.cnName = ri.activityInfo.loadLabel(manager).toString();
			// Every '&' is removed from the label.
			app.cnName = app.cnName.replace("&", "");
			try {
				PackageInfo packageInfo = manager.getPackageInfo(app.apk_name, PackageManager.GET_ACTIVITIES);
				app.version = packageInfo.versionName;
				app.ver_code = packageInfo.versionCode;
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			app.ico = getIconPath(app.apk_name, manager, ri);
			log("Name " + app.apk_name + " icon: " + app.ico);
			result.add(app);
		}
		return result;
	}

	/**
	 * A cached file for the package is returned without reloading, so a package's icon is rendered
	 * only once while it stays in the cache. Drawables that aren't BitmapDrawable fail the cast,
	 * and the exception falls through to drawing onto a new bitmap. If that also fails, for
	 * example because the intrinsic size is -1, the method returns "".
	 */
	private String getIconPath(String packageName, PackageManager pm, ResolveInfo ri) {
		File file = new File(ico_cache_path + "/" + packageName + ".png");
		if (file.exists()) {
			return file.getAbsolutePath();
		}

		Drawable drawable = ri.loadIcon(pm);
		try {
			BitmapDrawable bd = (BitmapDrawable) drawable;
			Bitmap bitmap = bd.getBitmap();
			if (bitmap != null) {
				file.createNewFile();

				bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(file));
				return file.getAbsolutePath();
			}
		} catch (Exception e) {
		}

		// 按drawable固有尺寸创建bitmap
		try {
			Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888
					);
			if (bitmap != null) {
				// 创建bitmap画布
				Canvas canvas = new Canvas(bitmap);
				// 设置drawable绘制范围
				drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
				// 将drawable绘制到bitmap
				drawable.draw(canvas);
				file.createNewFile();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(file));
				return file.getAbsolutePath();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";

	}

}
