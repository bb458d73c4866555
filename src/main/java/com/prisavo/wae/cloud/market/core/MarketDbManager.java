/*
 * Mirrors the installed packages that are not system apps, not hidden and have a launch intent
 * into the app table behind the market content provider, and keeps one PNG per package, named
 * after it, in the icon cache directory. init reconciles the whole table with the device, while
 * addInstallRecord and removeInstallRecord handle one package at a time. getAppIcon and
 * fetchAppIcon produce the icon paths stored in the imagepath column. HiddedAppsList is shared
 * state: init and installNewApp read it, and both can add to it from package meta-data.
 */
package com.prisavo.wae.cloud.market.core;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import com.prisavo.market.utils.ApkInstallerTools;
import com.prisavo.market.utils.UrlTool;
import com.prisavo.wae.utils.Market.AppInfo;
import com.prisavo.wae.utils.Market.HiddedAppsList;
import com.prisavo.wae.utils.Market.IAppDbManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.CopyUtils;
import org.apache.commons.io.IOUtils;

/**
 * Keeps the market app table and the icon cache directory in step with the packages installed on
 * the device; every database change ends with notifyChange and a "prisavo.market.DataBaseChanged"
 * broadcast.
 */
public class MarketDbManager implements IAppDbManager{
	private static final String TAG ="TalmefenMarketPlugin";
	private File iconCache;
	private Context context;
	/**
	 * Only addAppIcon writes this map and clearIconMap empties it; no other method here reads it.
	 */
	private HashMap<String,String> iconMap = new HashMap<String,String>();
	public MarketDbManager(Context c,File iconCacheDir){
		iconCache = iconCacheDir;
		context = c;
	}
	public void clearIconMap(){iconMap.clear();}
	
	public File getIconCache(){
		return iconCache;
	}
	
	//get icon of an installed app from the package manager, cached as png in iconCache
	public String getAppIcon(final String apkName){
		PackageManager pm = context.getPackageManager();
		try {
			// An unknown package throws NameNotFoundException, which skips all of the steps below
			// and returns "".
			ApplicationInfo ai = pm.getApplicationInfo(apkName, 0);
			// The name is the package name plus ".png", e.g. "com.example.app" gives
			// "com.example.app.png", the same scheme that fetchAppIcon, hasIcon and init use.
			String icon_name = ai.packageName+".png";
			File iconF = null;
			// listFiles returns null when iconCache is not a readable directory, so the scan is
			// skipped and the icon is rebuilt.
			File[] allIcons = iconCache.listFiles();
			if(allIcons!=null)
			for(File f:allIcons){
				// A cached file always wins, so a changed app icon is not refreshed here until
				// init deletes the file.
				if(f.getName().equals(icon_name)){
					return f.getAbsolutePath();
				}
			}
			iconF = new File(iconCache,icon_name);
			if(!iconF.exists()){
				try{
					// A failed create is swallowed; the exists checks below then fall through to
					// return "".
					iconF.createNewFile();
				}catch(IOException ex){
				}
			}
			//copy from app resource
						
			Drawable d = pm.getApplicationIcon(apkName);
			if(d!=null){
				if(iconF.exists()){
					Bitmap bmp = drawableToBitmap(d);
					if(bmp!=null){
						if(iconF.exists())
						try{
							bmp.compress(CompressFormat.PNG, 100, new FileOutputStream(iconF));
							// Mode 666 lets any user read and write the icon file at the path
							// stored in the table.
							ApkInstallerTools.getInstance().chmod("666", iconF.getAbsolutePath());
							return iconF.getAbsolutePath();
						}catch(FileNotFoundException ex){

						}
					}
				}
			}
		} catch (NameNotFoundException e) {
		}
		// "" is returned on every failure, and callers store it as the imagepath.
		return "";
	}
	//download icon from a web address or copy from app resource.
	private String fetchAppIcon(final String pkgName,String webIco) {
		// Tries three sources in order: the web address, an existing cache file, then the icon
		// from the package manager.
		Log.v(TAG, "src web icon="+webIco);
		
		String icon_name = pkgName+".png";
		File iconF = new File(iconCache,icon_name);
		// A successful download overwrites any cached icon; a null or empty webIco goes straight
		// to the cache scan.
		if(webIco!=null&&!webIco.equals("")){
			InputStream stream = UrlTool.getStreamFromUrl(webIco);
			if(stream!=null){
				if(!iconF.exists()){
					try{
						iconF.createNewFile();
					}catch(IOException ex){
					}
				}
				if(iconF.exists())
				try{
					// Any exception during the copy is swallowed, and control falls through to the
					// cache scan, which can then return the file created above.
					CopyUtils.copy(stream, new FileOutputStream(iconF));
					ApkInstallerTools.getInstance().chmod("666", iconF.getAbsolutePath());
					String iconP = iconF.getAbsolutePath();
					Log.v(TAG, "local icon="+iconP);
					return iconP;
				}catch(Exception ex){

				}finally{
					IOUtils.closeQuietly(stream);
				}
			}
		}
		//try to get icon file from cache dir
		{
			
			File[] allIcons = iconCache.listFiles();
			if(allIcons!=null)
			for(File f:allIcons){
				if(f.getName().equals(icon_name)){
					String iconP = f.getAbsolutePath();
					Log.v(TAG, "local icon="+iconP);
					return iconP;
				}
			}
		}
		//try to copy icon from app resource.
		PackageManager pm = context.getPackageManager();
		// Any exception here, including an IOException from createNewFile, leads to the "" return.
		try{
			Drawable d = pm.getApplicationIcon(pkgName);
			if(d!=null){
				if(iconF.exists()||iconF.createNewFile()){
					Bitmap bmp = drawableToBitmap(d);
					if(bmp!=null){
						if(iconF.exists()){
							bmp.compress(CompressFormat.PNG, 100, new FileOutputStream(iconF));
							ApkInstallerTools.getInstance().chmod("666", iconF.getAbsolutePath());
							String iconP = iconF.getAbsolutePath();
							Log.v(TAG, "local icon="+iconP);
							return iconP;
						}
					}
				}
			}
		}catch(Exception e){

		}
		return "";
	}
	//add a pkname into db.it will fetch app ico from resource of the app package.
	public void addInstallRecord(String pkname) {
		// appInfoFromPkname never returns null, so installNewApp always runs and fills name, label
		// and version from the package manager.
		installNewApp(this.appInfoFromPkname(pkname));
	}
	//add an appInfo record into db.
	public void addInstallRecord(AppInfo appInfo){
		// The caller's ico is treated as a web address by fetchAppIcon, and cate_id becomes the
		// row's category.
		installNewApp(appInfo);
	}
	//get installed apklist
	public ArrayList<String> getAllInstallRecords(){
		ArrayList<String> res = new ArrayList<String>();
		for(AppInfo app:getAllApps()){
			res.add(app.apk_name);
		}
		return res;
	}
	
	//remove a the record of a pkname
	public void removeInstallRecord(String pkName){
		final ContentResolver m_contentResolver = context.getContentResolver();
		// installNewApp locks the resolver in the same way, so a delete and its notify do not
		// interleave with that method's query followed by insert or update on the same resolver
		// instance.
		synchronized(m_contentResolver){
			String sele = "packagename=?";
			String sArgs[] = {pkName};
			Uri app_uri = Uri.parse("content://com.prisavo.wae.market.provider/appinfo");
			Log.v(TAG, "delete ---> "+pkName);
			// The cached icon is left in place here; init deletes it on its next run once the
			// package is gone.
			m_contentResolver.delete(app_uri, sele, sArgs);
			m_contentResolver.notifyChange(app_uri, null);
		}
		// The broadcast is sent outside the lock, and it is sent even when no row matched.
		Intent intent = new Intent("prisavo.market.DataBaseChanged");
		context.getApplicationContext().sendBroadcast(intent);
		Log.v(TAG, "sendBroadcast>>>prisavo.market.DataBaseChanged");
	}
	public void init() {
		Log.v(TAG, "Initialing database...");
		Log.v(TAG, "HiddedAppsList="+HiddedAppsList.hiddedPackages().toString());
		Set<String> localApps = new HashSet<String>();
		PackageManager pm = context.getPackageManager();
		//=======================================================
		//get 1st app set from local system
		List<PackageInfo> appList = pm.getInstalledPackages(0);
		for(PackageInfo pInfo:appList){
			String pkname = pInfo.packageName;
			if(HiddedAppsList.hiddedPackages().contains(pkname)) continue;
			//don't add system apk to db
			if((pInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) continue; 
			//not add elf apks to db
			Intent launchIntent = pm.getLaunchIntentForPackage(pkname);
			// Packages without a launchable activity are skipped.
			if(launchIntent==null) continue;
			localApps.add(pkname);
			
		}
		Uri app_uri = Uri.parse("content://com.prisavo.wae.market.provider/appinfo");
		ContentResolver cr = context.getContentResolver();
		// Reads every row so that each one can be classed as either kept or stale.
		Cursor cursor = cr.query(app_uri,null,null,null,null);
		Set<String> existApps = new HashSet<String>();
		Map<String,String> appVers = new HashMap<String,String>();
		//items in DB but not in local app list need to delete from db.
		Set<String> appsInDbNotLocal = new HashSet<String>();
		if(cursor!=null){
			Log.i(TAG, "data count = "+cursor.getCount());
			for(boolean more = cursor.moveToFirst();more;more=cursor.moveToNext()){
				String pkname = cursor.getString(cursor.getColumnIndex("packagename"));
				// Rows for packages that are uninstalled, system, not launchable or hidden all go
				// to the delete set.
				if(localApps.contains(pkname)&&(!HiddedAppsList.hiddedPackages().contains(pkname)))
					existApps.add(pkname);
				else appsInDbNotLocal.add(pkname);
			}
			cursor.close();
		}
		//remove records and icons of apks that are not local or are hidden
		for(String apk : appsInDbNotLocal){
			String icoName = apk+".png";
			File iconF = new File(iconCache,icoName);
			if(iconF.exists()) iconF.delete();
			String sele = "packagename=?";
			String sArgs[] = {apk};
			Log.v(TAG, "delete from db ---> "+apk);
			cr.delete(app_uri, sele, sArgs);
		}
		Log.v(TAG, "Local:"+localApps.toString());
		//insert local apps that are not yet in db
		for(String apk:localApps){
			// Only packages with no row yet are inserted; rows that already exist are not updated
			// here, so version changes are not picked up by init.
			if(!existApps.contains(apk)){
				//try to get meta data about hidden or not
				ApplicationInfo aInfo = null;
				try {
					// On NameNotFoundException aInfo stays null and the package is still inserted.
					aInfo = pm.getApplicationInfo(apk,PackageManager.GET_META_DATA);
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}
				// A TALMEFEN_APP_LIST meta-data value of "HIDE" adds the package to the hidden list
				// for the rest of the process, and no row is inserted.
				if(aInfo!=null&&aInfo.metaData!=null){
					//hide some apps below.
					String flags = "";
					{
						String key ="TALMEFEN_APP_LIST";
						CharSequence csq = null;
						csq = aInfo.metaData.getCharSequence(key);
						if(csq!=null){
							flags = csq.toString();
							if(flags!=null&&flags.equals("HIDE")){
								HiddedAppsList.hiddedPackages().add(apk);
								// The continue skips the insert, and the added entry hides the
								// package from later calls during this process.
								continue;
							}
						}
					}
				}
				AppInfo appinfo = appInfoFromPkname(apk);
				if(appinfo!=null){
					// Unlike installNewApp, this path uses getAppIcon, which reuses a cached PNG
					// and never downloads.
					appinfo.ico = getAppIcon(apk);
					appinfo.installtime = System.currentTimeMillis();
					ContentValues values = getContentValue(appinfo);
					// Rows created by init always get category "0".
					values.put("category","0");
					cr.insert(app_uri, values);
				}
			}
		}
		// A single notify and broadcast cover all the deletes and inserts made above.
		cr.notifyChange(app_uri,null);
		Intent intent = new Intent("prisavo.market.DataBaseChanged");
		context.getApplicationContext().sendBroadcast(intent);
		Log.v(TAG, "sendBroadcast>>>prisavo.market.DataBaseChanged");
	}
	
	
	//=======================================================
	//gather some basic information from the package
	public AppInfo appInfoFromPkname(String pkname){
		// Never returns null; for an unknown package only apk_name is set, and the package fields
		// keep the values of a new AppInfo.
		AppInfo appinfo = new AppInfo();
		PackageManager pm = context.getPackageManager();
		try{
			appinfo.apk_name = pkname;
		}catch(Exception e){
		}
		try{
			PackageInfo pInfo = pm.getPackageInfo(pkname, 0);
			appinfo.cnName = pInfo.applicationInfo.loadLabel(pm).toString();
			appinfo.version = pInfo.versionName;
			appinfo.ver_code = pInfo.versionCode;
		}catch(Exception e){
		}
		return appinfo;
	}
	//fill an AppInfo object into a ContentValues object
	private ContentValues getContentValue(AppInfo appInfo){
		// category is not set here; each caller adds it.
		ContentValues values = new ContentValues();
		values.put("packagename",appInfo.apk_name);
		values.put("title", appInfo.cnName);
		values.put("imagepath", appInfo.ico);
		values.put("versioncode", appInfo.ver_code);
		values.put("versionname", appInfo.version);
		values.put("installtime",appInfo.installtime);
		values.put("description",appInfo.description);
		

		return values;
	}
	//returns false if appinfo is null, otherwise true.
	private boolean installNewApp(AppInfo appinfo){
		if(appinfo==null) return false;
		PackageManager pkManager = context.getPackageManager();
		String apk_name = appinfo.apk_name;
		ApplicationInfo aInfo = null;
		try {
			// This repeats init's meta-data check, so a package marked HIDE is never written by
			// this path either.
			aInfo = pkManager.getApplicationInfo(appinfo.apk_name,PackageManager.GET_META_DATA);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		if(aInfo!=null&&aInfo.metaData!=null){
			//hide some apps below.
			String flags = "";
			{
				String key ="TALMEFEN_APP_LIST";
				CharSequence csq = null;
				csq = aInfo.metaData.getCharSequence(key);
				if(csq!=null){
					flags = csq.toString();
					if(flags!=null&&flags.equals("HIDE")){
						HiddedAppsList.hiddedPackages().add(apk_name);
					}
				}
			}
		}
		// This also catches packages hidden by the config file or by earlier meta-data checks;
		// true is returned without a write or a broadcast.
		if(HiddedAppsList.hiddedPackages().contains(appinfo.apk_name)){
			Log.v(TAG, "This apk needs hided >>>>"+appinfo.apk_name);
			return true;
		}
		try{
			// Label and version are re-read here even when the caller already set them.
			PackageInfo pInfo = pkManager.getPackageInfo(apk_name, 0);
			appinfo.cnName = pInfo.applicationInfo.loadLabel(pkManager).toString();
			appinfo.version = pInfo.versionName;
			appinfo.ver_code = pInfo.versionCode;
		}catch(Exception e){
		}
		// The incoming ico is used as a web address and is replaced by a local path, or by "" on
		// failure.
		appinfo.ico = fetchAppIcon(apk_name,appinfo.ico);
		appinfo.installtime = System.currentTimeMillis();
		ContentValues values = getContentValue(appinfo);
		ContentResolver resolver = context.getContentResolver();
		Uri uri = Uri.parse("content://com.prisavo.wae.market.provider/appinfo");
		String sele = "packagename=?";
		String sArgs[] = {apk_name};
		//if record alread existed,we just update it
		synchronized(resolver){
			Cursor cursor = resolver.query(uri, null, sele, sArgs, null);
			// A row counts as existing when the query returns any row for this package.
			boolean needUpdate = (cursor!=null&&cursor.getCount()>0);
			if(cursor!=null) cursor.close();
			if(needUpdate){
				// On update, the stored category changes only for a cate_id that is not null, not
				// "" and not "0", so a plain package event keeps a category set by an earlier
				// forced install.
				if(appinfo.cate_id!=null&&
						(!appinfo.cate_id.equals("0"))&&(!appinfo.cate_id.equals(""))){
					Log.v(TAG, "set record cate="+appinfo.cate_id+"-->"+apk_name+",ico="+appinfo.ico);
					values.put("category", appinfo.cate_id);
				}
				// installtime is reset to now on every update.
				resolver.update(uri, values, sele, sArgs);
			}else{
				//set category info if caller provided
				String cate = "0";
				// On insert, a missing or empty cate_id gives "0".
				if(appinfo.cate_id!=null&&(!appinfo.cate_id.equals(""))){
					Log.v(TAG, "set record cate="+appinfo.cate_id+"-->"+apk_name+",ico="+appinfo.ico);
					cate = appinfo.cate_id;
				}
				values.put("category",cate);
				resolver.insert(uri, values);
			}
			resolver.notifyChange(uri, null);
		}
		
		Intent intent =new Intent("prisavo.market.DataBaseChanged");
		context.getApplicationContext().sendBroadcast(intent);
		Log.v(TAG, "sendBroadcast>>>prisavo.market.DataBaseChanged");
		return true;
	}
	
	//check if a pkname+.png file exists in iconCache.
	private boolean hasIcon(String pkname){
		boolean res = false;
		String icon_name = pkname+".png";
		File[] attaches = iconCache.listFiles();
		if(attaches!=null)
		for(File f:attaches){
			if(f.getName().equals(icon_name)){
				res = true;
				break;
			}
		}
		return res;
	}
	//get all installed apps in db,sorted
	private ArrayList<AppInfo> getAllApps(){
		ArrayList<AppInfo> res = new ArrayList<AppInfo>();
		Uri app_uri = Uri.parse("content://com.prisavo.wae.market.provider");
		Cursor cursor = context.getContentResolver().query(app_uri, null, null,null,null);
		if(cursor!=null){
			Log.i(TAG, "data count = "+cursor.getCount());
			for(boolean more = cursor.moveToFirst();more;more=cursor.moveToNext()){
				AppInfo info = new AppInfo();
				info.apk_name = cursor.getString(cursor.getColumnIndex("packagename"));
				info.cnName = cursor.getString(cursor.getColumnIndex("title"));
				String imgpath = "file://"+cursor.getString(cursor.getColumnIndex("imagepath"));
				info.ico = imgpath;
				info.installtime = cursor.getLong(cursor.getColumnIndex("installtime"));
				res.add(info);
			}
			cursor.close();
		}
		// The order comes from AppInfo's own comparison.
		Collections.sort(res);
		return res;
	}
	
	public void addAppIcon(String pkName, String icoPath) {
		iconMap.put(pkName, icoPath);
	}

	/** A BitmapDrawable gives its bitmap; any other drawable is drawn onto a new bitmap of its intrinsic size. */
	public static Bitmap drawableToBitmap(Drawable d){
		// A BitmapDrawable's bitmap is returned as is, not copied.
		if(d instanceof BitmapDrawable)
			return ((BitmapDrawable)d).getBitmap();
		// getIntrinsicWidth and getIntrinsicHeight return -1 for drawables with no intrinsic size;
		// clamping to 1 keeps createBitmap from throwing on sizes of 0 or less.
		int w = Math.max(1, d.getIntrinsicWidth());
		int h = Math.max(1, d.getIntrinsicHeight());
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		d.setBounds(0, 0, w, h);
		d.draw(canvas);
		return bmp;
	}
}
