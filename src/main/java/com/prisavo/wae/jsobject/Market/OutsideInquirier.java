/*
 * Answers script queries about applications recorded by a market content provider, returning them
 * as XML, or as an empty string when none match. Each public query builds a selection on the
 * category column. getSelectedApps then reads and sorts the rows into AppInfo objects with icon
 * path and installed size, and some callers keep only the first few. init registers a receiver for
 * the market's database-changed broadcast, which forwards it as a DatabaseChanged message; destory
 * unregisters it.
 */
package com.prisavo.wae.jsobject.Market;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.prisavo.market.utils.AppInfoXmlUtil;
import com.prisavo.wae.cloud.market.core.MarketDbManager;
import com.prisavo.wae.WaePersistentJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;
import com.prisavo.wae.utils.Market.AppInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;

public class OutsideInquirier extends WaePersistentJsObject {
	private static final String TAG = "TalmefenMarketPlugin";
	
	public String getAllInstalledApps(String category) {
		
		ArrayList<AppInfo> list = null;
		// A null category means no filter; otherwise rows must have exactly that category.
		if (category == null)
			list = getSelectedApps(null, null);
		else 
			list = getSelectedApps("category = ?", new String[]{category});
		if (list.size() == 0)
			return "";
		else
			return AppInfoXmlUtil.toXml(list);
	}
	
	public String getAllInstalledApps() {
		ArrayList<AppInfo> list = getSelectedApps(null, null);
		
		if (list.size() == 0) {
			return "";
		} else {
			return AppInfoXmlUtil.toXml(list);
		}
	}
	
	public String getAllInstalledAppsWithoutCate(String category) {
		
		ArrayList<AppInfo> list = null;
		// Here a non-null category is excluded rather than matched, so the result holds rows whose
		// category differs from it.
		if (category == null)
			list = getSelectedApps(null, null);
		else 
			list = getSelectedApps("category != ?", new String[]{category});
		if (list.size() == 0)
			return "";
		else
			return AppInfoXmlUtil.toXml(list);
	}
	
	public String getLatestInstalleds(String category) {
		return getLatestInstalleds(category, 4);
	}
	
	public String getLatestInstalleds(String category, int count) {
		ArrayList<AppInfo> list = null;
		if (category == null)
			list = getSelectedApps(null, null);
		else 
			list = getSelectedApps("category = ?", new String[]{category});
		if (list.size() == 0)
			return "";
		else {
			// Copies rows in sorted order until count are taken; a count of zero or less still
			// takes the first row, since the check follows the add.
			ArrayList<AppInfo> templist = new ArrayList<AppInfo>();
			int i = 0;
			for (AppInfo info : list) {
				templist.add(info);
				i++;
				if (i >= count)
					break;
			}
			return AppInfoXmlUtil.toXml(templist);
		}
	}
	
	public String getLatestInstalleds() {
		ArrayList<AppInfo> list = getSelectedApps(null, null);
		
		if (list.size() == 0) {
			return "";
		} else {
			ArrayList<AppInfo> templist = new ArrayList<AppInfo>();
			int i = 0;
			for (AppInfo info : list) {
				templist.add(info);
				i++;
				if (i >= 4)
					break;
			}
			return AppInfoXmlUtil.toXml(templist);
		}
	}

	/**
	 * 从应用市场数据库获取应用
	 * @param selection
	 * @param selectionArgs
	 * @return
	 */
	private ArrayList<AppInfo> getSelectedApps(String selection, String[] selectionArgs) {
		ArrayList<AppInfo> list = new ArrayList<AppInfo>();
		Uri aimUri = Uri.parse("content://com.prisavo.wae.market.provider/appinfo");
		ContentResolver cr = view.activity.getContentResolver();
		// Without a resolver the result is an empty list, which the public methods turn into an
		// empty string.
		if (cr == null) {
			Log.e(TAG, "No ContentResolver com.prisavo.wae.market.provider");
			return list;
		}
		
		PackageManager pm = view.activity.getPackageManager();
		
		// Locking the resolver serialises queries with any other code that also synchronises on
		// it.
		synchronized (cr) {
			Cursor cursor = cr.query(aimUri, null,
					selection, selectionArgs, null);
			if (cursor != null) {
				Log.i(TAG, "data count = "+cursor.getCount());
				boolean haveData = cursor.moveToFirst();
				while (haveData) {
					AppInfo temp = new AppInfo();
					
					// apk name
					temp.apk_name = cursor.getString(cursor
							.getColumnIndex("packagename"));
					// 中文名
					temp.cnName = cursor.getString(cursor
							.getColumnIndex("title"));
					
					// ico
					String icoPath = cursor.getString(cursor.getColumnIndex("imagepath")); // 图标路径
					File icoFile = new File(icoPath);
					if (icoFile.exists() && icoFile.isFile())
						temp.ico = "file://" + icoPath;
					
					// 分类
					temp.cate_id = cursor.getString(cursor.getColumnIndex("category"));
					// versionCode
					temp.ver_code = cursor.getInt(cursor.getColumnIndex("versioncode"));
					// versionName
					temp.version = cursor.getString(cursor.getColumnIndex("versionname"));
					
					// 描述
					temp.description = cursor.getString(cursor
									.getColumnIndex("description"));
					// 安装时间
					temp.installtime = cursor.getLong(cursor
							.getColumnIndex("installtime"));
					
					// Rows without a package name or icon are dropped; the object is added before
					// its size is filled in, and the size still shows because the list holds the
					// same reference.
					if (!temp.apk_name.equals("") && !temp.ico.equals("")) {
						list.add(temp);
					}
					
					// size
					ApplicationInfo appInfo = null;
					// A package no longer installed throws NameNotFoundException, leaving appInfo
					// null, so the size becomes "unkown".
					try {
						appInfo = pm.getApplicationInfo(temp.apk_name, 0);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					if (appInfo != null) {
						Log.v(TAG, "Apk path=" + appInfo.sourceDir);
						File file = new File(appInfo.sourceDir);
						if (file.exists()) {
							temp.apk_size = size2text(file.length());
						}else{
							temp.apk_size = "unkown";
						}
					}else{
						temp.apk_size = "unkown";
					}
					haveData = cursor.moveToNext();
				}
				cursor.close();
			}
		}
		// Order comes from AppInfo's own natural ordering, which the getLatestInstalleds methods
		// rely on when taking the first entries.
		Collections.sort(list);
		return list;
	}
		
	private String size2text(long size) {
		// Truncates at each step instead of rounding: 1500 bytes gives 476, then 1 with nothing
		// left, so "1KB"; 5,000,000 bytes gives "4MB"; 3 GiB plus 200 MiB gives "3G200MB".
		int remainder = (int) (size % 1024);
		
		long temp = size / 1024;
		if (temp == 0)
			return remainder + "B";
		
		remainder = (int) (temp % 1024);
		temp = temp / 1024;
		if (temp == 0)
			return remainder + "KB";
	
		remainder = (int) (temp % 1024);
		temp = temp / 1024;
		if (temp == 0)
			return remainder + "MB";
		
		return temp + "G" + remainder + "MB";
	}
	
	
	private ArrayList<AppInfo> getDefApps() {
		ArrayList<AppInfo> list = new ArrayList<AppInfo>();
		PackageManager pm = view.activity.getPackageManager();
		// Icons are cached under the app's private data directory; if it cannot be created, the
		// empty list is returned.
		File iconPath = new File("/data/data/"+ view.activity.getPackageName() +"/icon_cache");
		if (!iconPath.exists())
			iconPath.mkdirs();
		if (!iconPath.exists())
			return list;
		int i = 0;
		for (PackageInfo packageInfo : pm.getInstalledPackages(0)) {
			// Only non-system apps
			if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
			
				AppInfo info = new AppInfo();
				info.apk_name = packageInfo.packageName;
				info.ver_code = packageInfo.versionCode;
				info.version = packageInfo.versionName;
				info.cnName = packageInfo.applicationInfo.loadLabel(pm).toString();
				info.ico = getIconPath(iconPath, packageInfo, pm);
				
				// The loop ends after the fifth non-system package has been processed.
				i++;
				if (i>4) 
					break;
			}
		}
		
		return list;
	}
	
	private String getIconPath(File iconPath, PackageInfo packageInfo, PackageManager pm) {
	
		String iconname = packageInfo.packageName+".png";
		// A cached "<package>.png" is reused by name; otherwise the icon is rendered and written
		// as PNG, whose quality value of 100 has no effect because PNG is lossless.
		File[] files = iconPath.listFiles();
		if (files!=null) {
			for (File file : files) {
				if (file.getName().equals(iconname) ) {
					return file.getAbsolutePath(); 
				}
			}
		}
		
		File iconfile = new File(iconPath, iconname);
		if (!iconfile.exists()) {
			try {
				iconfile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// save the icon as PNG
        Bitmap btm = MarketDbManager.drawableToBitmap(packageInfo.applicationInfo.loadIcon(pm));
        try {
			// A file that cannot be opened for writing yields an empty path.
			btm.compress(Bitmap.CompressFormat.PNG,100, new FileOutputStream(iconfile));
			return iconfile.getAbsolutePath();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Guards against registering the receiver twice and against unregistering it when it is not
	 * registered.
	 */
	private boolean isrecvReg = false;
	private MyBroadcastReceiver recv = null;
	
	@Override
	public void destory() {
		// Clearing the flag lets a later init register a fresh receiver.
		if (isrecvReg && view!=null && recv!=null) {
			 view.activity.unregisterReceiver(recv);
			 isrecvReg = false;
		}
		super.destory();
	}

	protected void noticeDbChanged() {
		// Forwards the change as E_ON_DB_CHANGED, tagged with this object's objectId.
		MessageManager.sendMessage(view, objectId, E_ON_DB_CHANGED);
	}

	@Override
	protected void init() {
		if (!isrecvReg && view!=null) {
			// The receiver is registered on the activity; destory is what unregisters it.
			recv = new MyBroadcastReceiver(this);
			IntentFilter filter = new IntentFilter(
					"prisavo.market.DataBaseChanged");

			view.activity.registerReceiver(recv, filter);
			isrecvReg = true;
		}
	}
	
	public static final String E_ON_DB_CHANGED = "DatabaseChanged";
	class MyBroadcastReceiver extends BroadcastReceiver {

		/**
		 * A soft reference lets the inquirier be reclaimed under memory pressure while the
		 * receiver stays registered; once the reference is cleared, broadcasts are ignored.
		 */
		SoftReference<OutsideInquirier> ob ;
		public MyBroadcastReceiver(OutsideInquirier o) {
			ob = new SoftReference<OutsideInquirier> (o);
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("prisavo.market.DataBaseChanged")) {
				OutsideInquirier o = ob.get();
				if (o != null) {
					o.noticeDbChanged();
				}
			}
		}

	};

}
