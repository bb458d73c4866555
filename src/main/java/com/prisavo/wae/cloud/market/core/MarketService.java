/*
 * Android service that owns the market's cache directories and its three managers, and keeps the
 * app table in step with package install and remove broadcasts. onCreate reads the asset config
 * first, so the force arguments and the hidden list are set before the managers are built and
 * used. It then runs the database reconcile followed by the force-install service on a worker
 * thread, registers the package receiver, and publishes itself through MarketPluginAdapter.
 * Clients in the same process reach the managers through the binder or the adapter. onDestroy
 * stops the managers and undoes the registration and the adapter.
 */
package com.prisavo.wae.cloud.market.core;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import com.prisavo.market.utils.ApkInstallerTools;
import com.prisavo.wae.utils.Market.AppInfo;
import com.prisavo.wae.utils.Market.HiddedAppsList;
import com.prisavo.wae.utils.Market.IAppDbManager;
import com.prisavo.wae.utils.Market.IAppDownloadManager;
import com.prisavo.wae.utils.Market.ITerminalManager;
import com.prisavo.wae.utils.Market.MarketPluginAdapter;

import java.io.File;
import java.io.InputStream;
import java.util.HashSet;

import org.xmlpull.v1.XmlPullParser;

public class MarketService extends Service {
	private static final String TAG ="TalmefenMarketPlugin";
	AppDownloadManager download = null;
	MarketDbManager dbMgr = null;
	ForceInstallManager forceMgr = null;
	private File iconCache,apkCache;
	
	/**
	 * For data "package:com.example.app", getSchemeSpecificPart gives "com.example.app".
	 * EXTRA_REPLACING is not checked, so during an app update the row is deleted by the remove
	 * event and then written again by the add event.
	 */
	private BroadcastReceiver installRecv = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("android.intent.action.PACKAGE_ADDED")){
				String pkname_added = intent.getData().getSchemeSpecificPart();
				Log.v(TAG, "update database when app installed not by market---->"+pkname_added);
				if(dbMgr!=null){
					dbMgr.addInstallRecord(pkname_added);
				}
			}else if(action.equals("android.intent.action.PACKAGE_REMOVED")){
				String pkname_removed = intent.getData().getSchemeSpecificPart();
				Log.v(TAG, "update database when app removed not by market---->"+pkname_removed);
				if(dbMgr!=null){
					dbMgr.removeInstallRecord(pkname_removed);
				}
			}
		}
	};
	
	//force model args
	private String force_host="";
	/**
	 * These defaults apply only when the config has no force_args tag; a tag that lacks an
	 * attribute sets that field to null.
	 */
	private String force_model_id = "7";
	private String force_model_name = "mico3020";
	/**
	 * This value is in minutes, e.g. 10 becomes 10*60*1000 = 600000 ms when it is passed to
	 * beginService.
	 */
	private int force_check_period = 10;
	/**
	 * Filled by parseMarketCfg and then copied into the shared HiddedAppsList.
	 */
	private HashSet<String> hiddedApps = new HashSet<String>(20);
	
	private boolean isRecvReg = false;
	@Override
	public void onCreate() {
		super.onCreate();
		parseMarketCfg();
		File cacheDir = this.getDir("OTT_MARKET",MODE_PRIVATE);
		//if dir doesn't exist,create.
		if(!cacheDir.exists()) cacheDir.mkdirs();
		
		{
	    	Log.v(TAG, "Cache root dir ---> "+cacheDir.getAbsolutePath());
	    	iconCache = new File(cacheDir,"icon_cache");
	    	if(!iconCache.exists()) iconCache.mkdirs();
	    	apkCache = new File(cacheDir,"apk_cache");
			if(!apkCache.exists()){
				apkCache.mkdirs();
				Log.v(TAG, "Dir Fail>>>"+apkCache.getAbsolutePath());
			}else{
				// Each service start empties the top level of apk_cache; File.delete fails on
				// subdirectories that are not empty, so those remain.
				File[] files = apkCache.listFiles();
				if(files!=null)
				for(File f:files){
					f.delete();
				}
				Log.v(TAG, "Dir OK>>>"+apkCache.getAbsolutePath());
			}
		}
		// The download manager gets the application context, while the other two managers get the
		// service itself.
		download = new AppDownloadManager(getApplicationContext(),apkCache);
		dbMgr = new MarketDbManager(this,iconCache);
		forceMgr = new ForceInstallManager(this,apkCache);
		// Forced installs and updates pass their category and icon address through
		// addInstallRecord(AppInfo), where ico is used as a web address by fetchAppIcon.
		forceMgr.setInstallEventListener(new ForceInstallManager.InstallEventListener() {
			@Override
			public void onApkUpdated(String pkname,String cate_id,String ico,int orevision,int revision) {
				Log.v(TAG, pkname+"--->updated: old Ver="+orevision+" , new Ver="+revision);
				if(dbMgr!=null){
					AppInfo appInfo = dbMgr.appInfoFromPkname(pkname);
					appInfo.cate_id = cate_id;
					appInfo.ico = ico;
					dbMgr.addInstallRecord(appInfo);
				}
			}
			@Override
			public void onApkUninstalled(String pkname) {
				if(dbMgr!=null)
				dbMgr.removeInstallRecord(pkname);
			}
			@Override
			public void onApkInstalled(String pkname,String cate_id,String ico) {
				Log.v(TAG, "Force installation complished >>> pkname="+pkname+" , cate="+cate_id+" ,ico="+ico);
				if(dbMgr!=null){
					AppInfo appInfo = dbMgr.appInfoFromPkname(pkname);
					appInfo.cate_id = cate_id;
					appInfo.ico = ico;
					dbMgr.addInstallRecord(appInfo);
				}
			}
			@Override
			public void onApkInstalled(String pkname) {
				if(dbMgr!=null)
					dbMgr.addInstallRecord(pkname);;
			}
		});
		final String usage = cacheDir.getAbsolutePath();
		
		new Thread(new Runnable(){
			public void run(){
				ApkInstallerTools inst = ApkInstallerTools.getInstance();
				// init completes before beginService, so force checks start only after the table
				// has been reconciled.
				dbMgr.init();
				forceMgr.beginService(force_host,force_model_id, "", force_check_period*60*1000);
				Log.v(TAG,"ForceService satrted>>>>"+force_model_id);
			
			}
		}).start();
		// The receiver is registered while init may still be running, so package events can be
		// handled at the same time as the reconcile.
		if(!isRecvReg){
			IntentFilter filter = new IntentFilter();
	    	filter.addAction("android.intent.action.PACKAGE_REMOVED");
	    	filter.addAction("android.intent.action.PACKAGE_ADDED");
	    	filter.addDataScheme("package");
	    	registerReceiver(installRecv,filter);
			isRecvReg = true;
		}
		MarketPluginAdapter.setInstance(this);
	}
	
	public IAppDbManager getAppDbManager(){
		return dbMgr;
	}
	public IAppDownloadManager getAppDownloadManager(){
		return download;
	}
	public ITerminalManager getTerminalManager() {return forceMgr;};
	
	
	public String getModelId(){
		Log.v(TAG, "getModelId--->"+force_model_id);
		return force_model_id;
	}
	public String getModeName(){
		return this.force_model_name;
	}
	
	/**
	 * Toasts must be shown on the main thread, so calls made from other threads are posted to the
	 * main looper.
	 */
	private void trace(final String msg){
		if(Thread.currentThread().equals(Looper.getMainLooper().getThread()))
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		else 
			new Handler(Looper.getMainLooper()).post(new Runnable(){
				public void run(){
					Toast.makeText(MarketService.this, msg, Toast.LENGTH_SHORT).show();
				}
			});
	}
	private void parseMarketCfg() {
		try{
			String fileName = "market_service_cfg.xml";
			AssetManager assets = getApplicationContext().getResources().getAssets();
			// AssetManager.open throws when the file is missing, and the outer catch handles that
			// case.
			InputStream stream = assets.open(fileName);
			if(stream==null){
				Log.v(TAG, "ERROR:Cannt find "+fileName);
				return;
			}
			XmlPullParser parser = Xml.newPullParser();
	        parser.setInput(stream,"utf-8");
	        int etype = 0;
	        boolean isScanHidde = false;
	        while((etype=parser.next())!=XmlPullParser.END_DOCUMENT){
	        	// The end tag is checked before the START_TAG filter so that item tags after
	        	// hidde_apps are no longer collected.
	        	if(etype==XmlPullParser.END_TAG&&"hidde_apps".equals(parser.getName()))
	        		isScanHidde = false;
	        	if(etype!=XmlPullParser.START_TAG) continue;
	        	String tag = parser.getName();
	        	if("force_args".equals(tag)){
	        		force_host = parser.getAttributeValue("", "force_host");
	        		force_model_id = parser.getAttributeValue("", "force_model_id");
	        		force_model_name = parser.getAttributeValue("", "force_model_name");
	        		String timeS = parser.getAttributeValue("", "force_check_period");
	        		// A missing or non-numeric period keeps the previous value.
	        		try{force_check_period = Integer.parseInt(timeS);}catch(Exception e){}
	        	}else if("hidde_apps".equals(tag)){
	        		isScanHidde = true;
	        	}else if("item".equals(tag)){
	        		if(isScanHidde){
	        			hiddedApps.add(parser.nextText());
	        			
	        		}
	        	}
	        }
	        // Must run before dbMgr.init so that the hidden packages are skipped during the first
	        // reconcile.
	        for(String app:hiddedApps) HiddedAppsList.addHiddedApp(app);
			Log.v(TAG, "force_host="+force_host+",force_model_id="+force_model_id
					+",force_usr_id="+force_model_name+",force_check_period="+force_check_period );
			Log.v(TAG, "HiddedApps="+HiddedAppsList.hiddedPackages().toString());
		}catch(Exception e){
			Log.v(TAG, "ERROR:"+e.getMessage());
			e.printStackTrace();
		}
	}
	@Override
	public void onDestroy() {
		Log.v(TAG, "onDestroy");
		if(download!=null)
		download.endAllTasks();
		if(forceMgr!=null)
		forceMgr.stopService();
		if(isRecvReg)
			unregisterReceiver(installRecv);
		MarketPluginAdapter.releaseInstance();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.v(TAG, "onStartCommand");
		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// onCreate again.
		return Service.START_STICKY;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.v(TAG, "onStart");
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
	
	
	/**
	 * The binder only hands back the service object, so it works for clients in the same process.
	 */
	private final IBinder binder = new ObjectBinder();
	@Override
	public IBinder onBind(Intent intent) {
	    Log.d(TAG,"DownloadService onBind");
	    return binder;
	}
	
	public class ObjectBinder extends Binder {
		public MarketService getService() {
			return MarketService.this;
		}
	}
}
