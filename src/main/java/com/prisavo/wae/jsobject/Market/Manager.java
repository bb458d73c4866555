/*
 * Exposes app-market operations to the page as a script object: it downloads and installs APKs,
 * lists installed and recently installed apps, uninstalls, launches and queries packages, and
 * exits the activity. Queued downloads and install records go to managers that initMgr fetches
 * lazily from the MarketPluginAdapter singleton. initMgr also subscribes myObserver, so service
 * events reach the page as script messages. downloadInstallApp is a separate path: it fetches one
 * APK on a worker thread while a MyProcessDialog shows progress, then hands the file to the system
 * installer. init binds the adapter to the application context, and destory detaches the observer.
 */
package com.prisavo.wae.jsobject.Market;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavo.market.utils.ApkInstallerTools;
import com.prisavo.market.utils.AppInfoXmlUtil;
import com.prisavo.tools.MD5Util;
import com.prisavo.tools.net.DownloadeUtil;
import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.WaeDialog;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.jsobject.Internationalization;
import com.prisavo.wae.jsobject.WAE.MessageManager;
import com.prisavo.wae.market.plugin.R;
import com.prisavo.wae.utils.Market.AppInfo;
import com.prisavo.wae.utils.Market.IAppDbManager;
import com.prisavo.wae.utils.Market.IAppDownloadManager;
import com.prisavo.wae.utils.Market.MarketPluginAdapter;
import com.prisavo.wae.utils.Market.ObserverArgs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class Manager extends WaeAbstractJsObject {
	
	
	
	/**
	 * Event names passed to MessageManager.sendMessage; the page matches its handlers on these
	 * exact strings.
	 */
	private static final String E_On_AppDeleted = "AppDeleted";
	private static final String E_On_AppInstalled = "AppInstalled";
	private static final String E_On_AppDownloaded = "AppDownloaded";
	private static final String E_On_ProgressChanged = "ProgressChanged";
	
	/**
	 * Result codes: 200 means success and the negative values are failures; errTable maps each
	 * code to its description.
	 */
	private static final int ERR_C_OK = 200;
	private static final int ERR_C_FAIL = -1;
	private static final int ERR_C_NO_SERVICE = -2;
	private static final int ERR_C_NO_TMP = -4;
	private static final int ERR_C_NO_CACHE = -3;
	private static final int ERR_C_DOWNLOAD_FAIL = -5;
	private static final int ERR_C_NO_TASK = -6;
	
	private static final HashMap<Integer, String> errTable = new HashMap<>();
	static {
		errTable.put(ERR_C_OK, "成功");
		errTable.put(ERR_C_FAIL, "失败");
		errTable.put(ERR_C_NO_SERVICE, "服务未启动");
		errTable.put(ERR_C_NO_CACHE, "创建缓存失败");
		errTable.put(ERR_C_NO_TMP, "创建临时文件失败");
		errTable.put(ERR_C_DOWNLOAD_FAIL, "下载文件失败");
		errTable.put(ERR_C_NO_TASK, "无此下载任务");
	}

	/**
	 * This constructor may run before init has bound the adapter, so this first initMgr call can
	 * find no adapter and leave both managers null; later calls retry.
	 */
	public Manager() {
		initMgr();
	}

	/**
	 * Any code missing from errTable gets the fallback text instead of null, so callers can always
	 * concatenate the result.
	 */
	private static String errDesc(int errNo) {
		String desc = errTable.get(errNo);
		if (desc == null) desc = "未知错误";
		return desc;
	}

	public void clearHistory() {
		view.clearHistory();	
	}
	
	/**
	 * With confirm set and the back action configured as CONFIRM, the activity only finishes once
	 * the user picks the dialog button whose text matches the platform's localized OK label. In
	 * every other case it finishes at once.
	 */
	public void exit(final boolean confirm) {
		
		if ( confirm ) {
			String msgString = Internationalization.get("TAG_EXIT", "EXIT ?" );
			if ( view.activity.backAction == WaeSettings.BackAction.CONFIRM ) {
				WaeDialog.confirm(view.activity, "", msgString, new WaeDialog.OnCloseListener()
				{
					@Override
					public void onClose(Context context, String resultString)
	            	{
						// The listener receives the button text rather than an id, so it is
						// compared case-insensitively with android.R.string.ok.
						String system_confirm = context.getString( android.R.string.ok );
						if ( system_confirm.equalsIgnoreCase( resultString ) ) {
							if (context instanceof Activity){
								((Activity)context).finish();
	            			}
	            		}
	            	}
				});
				// Returns here so the activity is not finished before the user answers the dialog.
				return;
			}
			view.activity.finish();
		} else {
			view.activity.finish();
		}
	}
	
	public void exit() {
		exit(false);
	}
	
	public String getModelId(){
		return MarketPluginAdapter.getfModelId();
	}
	
	public String getModelName(){
		return MarketPluginAdapter.getfModelName();
	}
	
	/**
	 * Returns whatever the download manager reports for this URL; ERR_C_NO_TASK (-6) is returned
	 * when no download service could be obtained.
	 */
	public int inquiryProgress(String url){
		initMgr();
		if (download != null) {
			return download.inquiryProgress(url);
		} else {
			return ERR_C_NO_TASK;
		}
	}
	
	/**
	 * Both managers stay null until MarketPluginAdapter has an instance; each public entry point
	 * calls initMgr first so they are picked up as soon as the service exists.
	 */
	private IAppDownloadManager download = null;
	private IAppDbManager dbSev = null;
	
	private static final String TAG = "TalmefenMarketPlugin";
	private static final int MSG_NO_MEM = 0;
	
	/**
	 * Bound to the looper of the thread that constructs this object; toast posts its work there.
	 */
	private Handler uiHandler = new Handler();

	/**
	 * Only fills the fields that are still null. The observer is added only in the branch that
	 * first assigns download, so it is registered once per object however often this runs.
	 */
	private void initMgr() {

		if (dbSev == null || download == null) {
			MarketPluginAdapter adpt = MarketPluginAdapter.getInstance();
			if (adpt == null) {
				Log.d("TAG", "adpt????????????????????????????????????????");
				Log.v(TAG, "MarketService is not started");
				return;
			}
			if (dbSev == null) dbSev = adpt.getAppDbManager();
			if (download == null) {
				download = adpt.getAppDownloadManager();
				// The download manager is given the db manager so both share the same install
				// records.
				download.setDbManager(dbSev);
				download.getObservable().addObserver(myObserver);
			}
		}
	}

	// Forwards download service events to the page: 2 installed, 5 downloaded, 3 progress, 4 toast
	private Observer  myObserver = new Observer() {
		public void update(Observable observable, Object data) {
			// Events of an unknown type, or with too few args for their type, are dropped without
			// notice.
			if (data != null && data instanceof ObserverArgs) {
				ObserverArgs tdata = (ObserverArgs) data;
				Log.v(TAG, "data=" + tdata.args.toString());
				if (tdata.type == 2 && tdata.args.size() >= 3) {
					MessageManager.sendMessage(view, objectId,
							E_On_AppInstalled, tdata.args.get(0), tdata.args.get(1), tdata.args.get(2));
					Log.v(TAG, "Message sended");
				} else if (tdata.type == 5 && tdata.args.size() >= 4) {
					MessageManager.sendMessage(view, objectId,
								E_On_AppDownloaded, tdata.args.get(0), tdata.args.get(1),  tdata.args.get(2), tdata.args.get(3));
				} else if (tdata.type == 3 && tdata.args.size() >= 4) {
					MessageManager.sendMessage(view, objectId, E_On_ProgressChanged, 
							tdata.args.get(0), tdata.args.get(1), tdata.args.get(2), tdata.args.get(3));
				} else if (tdata.type == 4 && tdata.args.size() >= 2) {
					// For type 4, the toast text is taken from the second argument.
					toast((String) tdata.args.get(1));
				}

			}
		}
	};

	@Override
	protected void finalize() throws Throwable {
		// Detaches the observer here as well, for objects that are collected without destory
		// having been called.
		if (download != null) {
			download.getObservable().deleteObserver(myObserver);
		}
		super.finalize();
	}

	// The download service's observable outlives the page: the observer goes with the object.
	@Override
	public void destory() {
		if (download != null) {
			download.getObservable().deleteObserver(myObserver);
		}
		super.destory();
	}
	
	/**
	 * Does nothing when no download service is available.
	 */
	public void stopDownload(String url) {
		initMgr();
		if (download != null)
			download.stopTask(url);
	}
	
	/**
	 * Builds a JSON-style array of task URLs, e.g. tasks {a, b} give ["a","b"] and an empty set
	 * gives "[]". An empty string means no service, not no tasks. The comma is added only after
	 * the opening bracket, which is why the length is checked against 1.
	 */
	public String getAllDownloadTasks() {
		initMgr();
		if (download != null) {
			Set<String> lst = download.getAllTaskList();
			Iterator<String> it = lst.iterator();
			StringBuilder sb = new StringBuilder("[");
			while (it.hasNext()) {
				String curst = it.next();
				if (sb.length() > 1) sb.append(",");
				sb.append("\"" + curst + "\"");
			}
			sb.append("]");
			return sb.toString();
		}
		else 
			return "";
	}
	
	/**
	 * Queues the URL without app metadata; the four-argument overload attaches category, icon,
	 * package and display name.
	 */
	public void addDownloadInstallApp(final String url) {
		
		initMgr();
		if (download != null)
			download.addTask(url);
		else toast("No download service");
		
	}
	
	
	/**
	 * Fills package name and display name with empty strings.
	 */
	public void addDownloadInstallApp(final String url, final String cate_id, final String icon) {
		addDownloadInstallApp(url, cate_id, icon, "", "");
	}

	/**
	 * The given string becomes the dialog title; the system alert window type lets it show above
	 * other windows.
	 */
	public void showdialog(String json) {
		
		AlertDialog ad = new AlertDialog.Builder(view.activity)
		.setTitle(json)
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();

					}
				}).setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int arg1) {
								dialog.dismiss();
							}
						}).create();
		
		ad.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		
		
		ad.show();
		
	}
	
	/**
	 * Free space on the data partition in whole MiB. For example, 1,000,000 available blocks of
	 * 4096 bytes give 4,096,000,000 bytes; dividing by 1024 twice gives 3906, because the fraction
	 * is dropped.
	 */
	public long getAvailaleSize(){
		  File path = Environment.getDataDirectory();
		  StatFs stat = new StatFs(path.getPath());
		  long blockSize = stat.getBlockSize();
		  long availableBlocks = stat.getAvailableBlocks();
		  return  availableBlocks * blockSize/1024/1024;
		 }
	
	
	/**
	 * Blocking download that returns the saved APK's absolute path on success, or a code: "1" when
	 * a same-named file cannot be deleted, "2" when the download throws IOException, and "3" when
	 * no file exists afterward. From API 24 the target is the app's private files/apk directory,
	 * so FileProvider can serve it; earlier versions use OTT_MARKET on external storage.
	 */
	public String downloadAppToSdcard (String url, DownloadeUtil.DownloadListener listener) {
		
		String installPath = "";
	    installPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/OTT_MARKET";
	    if(Build.VERSION.SDK_INT >= 24){
			installPath = view.activity.getFilesDir().getAbsolutePath()+"/apk";
		}
	    File installDir = new File(installPath);
	    if (!installDir.isDirectory()) {
	    	installDir.mkdir();
	    }
	    
	    //以下是删掉上次的apk
	    File[] apkList= installDir.listFiles();
	    // listFiles returns null when the directory could not be created or read, so the cleanup
	    // is skipped in that case.
	    if(apkList != null){
		    for(int i = 0;i <apkList.length;i++){
		    	File file = apkList[i];
		    	if(file.getName().contains("apk")){
		    		file.delete();
		    	}
		
		    }
	    }
	    
	    
	    // Hashing the URL together with the current millisecond gives a fresh name on every call,
	    // so repeated downloads of one URL don't collide.
	    String fileName =  MD5Util.getMD5Str(url + new Long(System.currentTimeMillis()).toString()) + ".apk" ;
	    File apkFile =new File(installPath + "/" + fileName);
	    if(apkFile.isFile()){
	    	if(!apkFile.delete()){
	    		return "1";
	    	}
	    } 
	    try {
			// A failed download that still left a partial file is removed here, so the isFile
			// check below treats it as failure ("3").
			if (!DownloadeUtil.download(view.activity,url, installPath, fileName , true, listener)) apkFile.delete();
		} catch (IOException e) {
			e.printStackTrace();
			return "2";
		}//耗时
	    if(apkFile.isFile()){
	    	//这文件有 是正常返回
	    	return apkFile.getAbsolutePath();
	    }
	    else{
	    	//下载失败了
			return "3";
	    }
	    
	}
	
	/**
	 * Static, so one drawable set here applies to the download dialogs of every Manager instance.
	 */
	static Drawable backgroundDrawable = null;
	public static void setBackgroundDrawable(Drawable backgroundDrawable) {
		Manager.backgroundDrawable = backgroundDrawable;
	}
	
	MyProcessDialog progressDialog = null;
	/**
	 * Written by the dialog's cancel listener on the UI thread and read by the worker thread once
	 * the download returns.
	 */
	boolean downloadCanceled = false;
	/**
	 * The dialog is built on the UI thread while the download runs on a new thread. Cancelling the
	 * dialog does not stop the transfer; it only makes the worker return without reporting or
	 * installing. On success the page gets a "Success" message with the URL, then the installer is
	 * started on the UI thread.
	 */
	public void downloadInstallApp(final String apkUrl, final String packageName) {
			Log.d("market", "downloadInstallApp "+apkUrl);
			downloadCanceled = false;
			view.activity.runOnUiThread(
					new Runnable(){
						public void run(){
							progressDialog = new MyProcessDialog(view.activity,R.style.downloaddialog);
							progressDialog.setMessage("Downloading...");
							progressDialog.setCancelable(true);
							progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

								public void onCancel(DialogInterface arg0) {
									downloadCanceled  = true;
								}
								
							});
							progressDialog.show();
							if (backgroundDrawable != null) {
								// Padding is cleared so the custom background fills the whole
								// dialog window.
								progressDialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);
								progressDialog.getWindow().setBackgroundDrawable(backgroundDrawable);
							}
						}
					}
				);
			final DownloadeUtil.DownloadListener listener =new DownloadeUtil.DownloadListener(){
				@Override
				public void onDownload(final float rate,long current,long All) {
					view.activity.runOnUiThread(
							new Runnable(){
								public void run(){
									progressDialog.setMessage("Downloading "+rate+"%");
								}
							}
					);
					
				}
			};
			
			final Activity activity = view.activity;
			new Thread(new Runnable(){
				public void run(){
						final String apkFile = downloadAppToSdcard(apkUrl,listener);
						if(downloadCanceled){
							return ;
						}
						// The codes are string literals from downloadAppToSdcard; Java interns
						// equal literals, so == picks them out from a returned path.
						if(apkFile == "1"){
							progressDialog.dismiss();
							activity.runOnUiThread(
									new Runnable(){
										public void run(){
											Toast.makeText(view.activity, "无法删除删除文件，可能之前文件仍然下载中！", Toast.LENGTH_LONG).show();
										}
									}
							);
							return ;
						}
						else if(apkFile == "2"){
							progressDialog.dismiss();
							activity.runOnUiThread(
									new Runnable(){
										public void run(){
											Toast.makeText(view.activity, "下载失败", Toast.LENGTH_LONG).show();
										}
									}
							);
							return ;
						}
						else if(apkFile == "3"){
							progressDialog.dismiss();
				    		activity.runOnUiThread(
									new Runnable(){
										public void run(){
											Toast.makeText(view.activity, "下载失败", Toast.LENGTH_LONG).show();
										}
									}
							);
				    		return ;
						}
						else{
							progressDialog.dismiss();
							Log.d("market", "download over!");
						}
						
						
						final Runnable openApk = new Runnable() {
							public void run() {
								Intent grantPermissionIntent = new Intent(Intent.ACTION_VIEW);
								
								grantPermissionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								File file = new File(apkFile);
								
								if(Build.VERSION.SDK_INT >= 24){
							    	//针对android7.0，需要通过FileProvider封装过的路径，提供给外部调用
									Uri uriForFile = FileProvider.getUriForFile(view.activity, "com.talmefen.ott.market.fileprovider", file);
									//给目标应用一个临时授权
									grantPermissionIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
									grantPermissionIntent.setDataAndType(uriForFile,"application/vnd.android.package-archive");
								}else{
									grantPermissionIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
								}
								activity.startActivity(grantPermissionIntent);
								// The APK is only marked for deletion when the VM exits, so the
								// installer can still read it after startActivity returns.
								file.deleteOnExit();//退出删除apk
							}
						};
						Log.d("market", "download over, start intent!");
						MessageManager.sendMessage(view, objectId,"Success", apkUrl);
						activity.runOnUiThread(openApk);
				}
				
			}).start();;

	};
	
	/**
	 * The AppInfo metadata travels with the task, so the download manager can record category,
	 * icon and names for the app once it is installed.
	 */
	public void addDownloadInstallApp(final String url, final String cate_id, final String icon, final String pkname, final String cnName) {
		initMgr();
		Log.v(TAG, "download--->url="+url+" , cate="+cate_id+" , icon="+icon + " , pkname="+pkname + " , title="+cnName);
		if (download != null) {
			AppInfo info = new AppInfo();
			info.cate_id = cate_id;
			info.ico = icon;
			info.apk_name = pkname;
			info.cnName = cnName;
			download.addTask(url, info);
		}
		else toast("No download service");
	}

	/**
	 * Returns XML for each package in the install records. The label comes from PackageManager, or
	 * is empty if the package is no longer installed, and the icon path comes from the db manager.
	 * Without a db manager the XML describes an empty list.
	 */
	public String getLatestInstalleds() {
		
		initMgr();
		List<AppInfo> res = new ArrayList<>();
		if (dbSev != null) {
			List<String> appNames = dbSev.getAllInstallRecords();
			PackageManager pm = view.activity.getPackageManager();
			Iterator<String> it = appNames.iterator();
			while (it.hasNext()) {
				String curApkName = it.next();
				AppInfo tmpInfo = new AppInfo();
				tmpInfo.apk_name = curApkName;
				String label = null;
				try {
					ApplicationInfo ai = pm.getApplicationInfo(curApkName, 0);
					label = (String)pm.getApplicationLabel(ai);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					label = "";
				}
				tmpInfo.cnName = label;
				tmpInfo.ico = dbSev.getAppIcon(curApkName);;
				res.add(tmpInfo);
			}
		}
		return AppInfoXmlUtil.toXml(res);
	}
		
	/**
	 * true sends uninstalls through the system dialog; false uses silent uninstall on a background
	 * thread.
	 */
	boolean useSystemUninstall = true;

	public void removeApp(String pkg){
		deleteApp(pkg);
	}
	
	public void deleteApp(final String pkg) {
		
		// The system-dialog branch sends no AppDeleted event; only the silent branch reports a
		// result, as 200/"ok" or -1/"fail".
		if (useSystemUninstall) {
			
			Uri packageURI = Uri.parse("package:"+pkg);
			
			Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);

			view.activity.startActivity(uninstallIntent);
			
		} else {
			new Thread(new Runnable() {

				@Override
				public void run() {
					// The thread may run after the page is gone, so it checks for a live view and
					// activity before using them.
					if (view == null || view.activity == null) return ;
					boolean res = ApkInstallerTools.getInstance().UnInstallApkSilence(view.activity, pkg);
					if (res) sendOnAppDeleted(ERR_C_OK, "ok", pkg);
					else sendOnAppDeleted(ERR_C_FAIL, "fail", pkg);
				}
			}).start();

		}
			
	}
	
	/**
	 * Packages without a launchable activity yield a null intent and are ignored.
	 */
	public void openApp(String pkgName) {
		PackageManager packageManager = view.activity.getPackageManager();
		Intent app_intent = packageManager.getLaunchIntentForPackage(pkgName);
		if (app_intent != null) view.activity.startActivity(app_intent);	
	}
	
	public boolean isAppInstalled(String packageName) {

		PackageManager manager = view.activity.getPackageManager();

		try {
			PackageInfo info = manager.getPackageInfo(packageName, 0);
			if (info != null) return true;
			return false;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * Returns -1 when the package is not installed.
	 */
	public int getAppVersionCode(String packageName) {
		
		PackageManager manager = view.activity.getPackageManager();
		
		try {
			PackageInfo info = manager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			return info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return -1;
	}


	public String getLocalApps() {
		
		initMgr();
		PackageManager pm = view.activity.getPackageManager();
		List<PackageInfo> lst = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES);
		Iterator<PackageInfo> it = lst.iterator();
		List<AppInfo> res = new ArrayList<>();
		while (it.hasNext()) {
			PackageInfo curpkg = it.next();
			String position = "";
			AppInfo tmpInfo = new AppInfo();
			tmpInfo.apk_name = curpkg.packageName;
			tmpInfo.cnName = curpkg.applicationInfo.loadLabel(pm).toString();
			if (dbSev != null) {
				String iconfile = dbSev.getAppIcon(tmpInfo.apk_name);
				if (!iconfile.equals("")) {
					position = "file://" + iconfile;
				}
			}
			tmpInfo.ico = position;
			if ((curpkg.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) 
				res.add(tmpInfo);
		}
		String ret = AppInfoXmlUtil.toXml(res);
		Log.v(TAG, ret);
		return ret;
	}
	
	/**
	 * Same record building as getLocalApps, but it keeps only the entry whose package name equals
	 * pkgName and does not filter out system packages.
	 */
	public String getLocalApps(String pkgName) {
		initMgr();
		PackageManager pm = view.activity.getPackageManager();
		List<PackageInfo> lst = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES);
		Iterator<PackageInfo> it = lst.iterator();
		List<AppInfo> res = new ArrayList<>();
		while (it.hasNext()) {
			PackageInfo curpkg = it.next();
			String position = "";
			AppInfo tmpInfo = new AppInfo();
			tmpInfo.apk_name = curpkg.packageName;
			tmpInfo.cnName = curpkg.applicationInfo.loadLabel(pm).toString();
			if (dbSev != null) {
				String iconfile = dbSev.getAppIcon(tmpInfo.apk_name);
				if (!iconfile.equals("")) {
					position = "file://" + iconfile;
				}
			}
			tmpInfo.ico = position;
			if (tmpInfo.apk_name.equals(pkgName)) 
				res.add(tmpInfo);
		}
		String ret = AppInfoXmlUtil.toXml(res);
		Log.v(TAG, ret);
		return ret;

	}

	private void sendOnProgressChanged(final int taskID, final String taskURL, final String status, final String progress) {
		if(view != null){
			MessageManager.sendMessage(view, objectId, E_On_ProgressChanged, 
					taskID, taskURL, status, progress);
		}
	}
	
	/**
	 * The toast is always posted through uiHandler, never shown directly; nothing happens when the
	 * view is gone.
	 */
	private void toast(final String msg) {
		
		if (view != null) {
			if ( !Thread.currentThread().equals( Looper.getMainLooper() ) ) {
				uiHandler.post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(view.activity, msg, Toast.LENGTH_SHORT).show();
					}
				});
			}

		}
	}
	
	private void sendOnAppDownloaded(final int taskID, final String taskUrl,final String saveFileName,final String savePath) {

		if(view != null){
					MessageManager.sendMessage(view, objectId,
							E_On_AppDownloaded, taskID, taskUrl, saveFileName, savePath);
					Log.v(TAG, "Message sended");
		}
	}

	
	private void sendOnAppInstalled(final int errCode, final String errMsg, final String pkgName) {

		if(view != null){
					MessageManager.sendMessage(view, objectId,
							E_On_AppInstalled, errCode, errMsg, pkgName);
					Log.v(TAG, "Message sended");
		}
	}
	
	private void sendOnAppDeleted(final int errCode, final String errMsg, final String pkgName) {

		if(view != null){
					MessageManager.sendMessage(view, objectId,
							E_On_AppDeleted, errCode, errMsg, pkgName);
					Log.v(TAG, "Message sended");
		}
	}

	private void sendMsg(final String msg, final Object[] objs) {

	}

	private void sendOnError(int err_code, String err_msg) {

	}

	/**
	 * Binds the adapter to the application context first, so that the initMgr call after it can
	 * obtain the managers.
	 */
	@Override
	protected void init() {

		appContext = view.activity.getApplication();
		MarketPluginAdapter.bind(appContext);
		initMgr();
		
		
	}
	
	Context appContext;
	
	/**
	 * Runs pm install -r (replace an existing install) as a child process. It returns 1 for an
	 * empty or missing path or an empty file, 0 when stdout contains "Success" or "success", and 2
	 * otherwise, which includes failure to start the process.
	 */
	public int installSlient(String filePath) {
		File file = new File(filePath);
		if (filePath == null || filePath.length() == 0
				|| file == null || file.length() <= 0
				|| !file.exists() || !file.isFile()) {
			return 1;
		}

		String[] args = { "pm", "install", "-r", filePath };
		ProcessBuilder processBuilder = new ProcessBuilder(args);
		Process process = null;
		BufferedReader successResult = null;
		BufferedReader errorResult = null;
		StringBuilder successMsg = new StringBuilder();
		StringBuilder errorMsg = new StringBuilder();
		int result;
		try {
			process = processBuilder.start();
			successResult = new BufferedReader(new InputStreamReader(
					process.getInputStream()));
			errorResult = new BufferedReader(new InputStreamReader(
					process.getErrorStream()));
			String s;

			// Stdout is read to its end before stderr is read.
			while ((s = successResult.readLine()) != null) {
				successMsg.append(s);
			}

			while ((s = errorResult.readLine()) != null) {
				errorMsg.append(s);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (successResult != null) {
					successResult.close();
				}
				if (errorResult != null) {
					errorResult.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The process is destroyed whether or not reading succeeded, so no child process
			// outlives the call.
			if (process != null) {
				process.destroy();
			}
		}

		if (successMsg.toString().contains("Success")
				|| successMsg.toString().contains("success")) {
			result = 0;
		} else {
			result = 2;
		}
		Log.d("installSlient", "successMsg:" + successMsg + ", ErrorMsg:"
				+ errorMsg);
		return result;
	}


	/***
	 * 自定义下载时的dialog
	 */
	public static class MyProcessDialog extends Dialog {
		/**
		 * Kept so init can inflate the layout after the superclass constructor has run.
		 */
		Context con;
		TextView textview = null;
		ImageView imageview = null;

		protected MyProcessDialog(Context context, boolean cancelable,
				OnCancelListener cancelListener) {
			super(context, cancelable, cancelListener);
			con = context;
			init();
		}

		protected MyProcessDialog(Context context) {
			super(context);
			con = context;
			init();
		}

		protected MyProcessDialog(Context context, int theme) {
			super(context, theme);
			con = context;
			init();
		}

		/**
		 * Every constructor calls this, so textview is set before setMessage can be used. The
		 * spinner image's drawable must be an AnimationDrawable; it is made to loop and is started
		 * right away.
		 */
		void init() {
			View view = LayoutInflater.from(con).inflate(
					R.layout.myprocessdialog, null);
			textview = (TextView) view.findViewById(R.id.tipTextView);
			setContentView(view);
			imageview = (ImageView) view.findViewById(R.id.process_aima);
			AnimationDrawable anim = (AnimationDrawable) imageview.getDrawable();
			anim.setOneShot(false);
			anim.start();
		}

		public void setMessage(String msg) {
			textview.setText(msg);
		}
	}
}
