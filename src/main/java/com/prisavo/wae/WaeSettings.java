/*
 * Holds process-wide settings for the web app engine as one lazily created instance reached
 * through s(). The first call to s() also runs loadDefaultValues, which fills the preload script
 * and permission maps. Most settings are plain public fields read elsewhere, such as the cache and
 * database quota caps and the view limit that WaeWebChromeClient checks. initTVAHomePath records a
 * storage type, resolves it through getTVAHOME and passes the resulting path to FileOperateUtil as
 * the root path. A static helper percent-encodes URI components.
 */
package com.prisavo.wae;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.prisavo.tools.file.FileOperateUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class WaeSettings implements Parcelable {
    
/**
 * Largest quota in bytes (16 MiB) that WaeWebChromeClient grants when the app cache asks for more
 * room; maxDbSize below is the matching 4 MiB cap for web databases.
 */
int maxCacheSize = 1024*1024*16;	
int maxDbSize = 1024*1024*4;	  

public static enum TVA_BACK_MODE {
    NONE, ESCASBACK, BACKESCFORCEGOBACK
}

public static TVA_BACK_MODE BACK_MODE = TVA_BACK_MODE.NONE;

public static enum LOADMODE {
	SYNC, FAST, AUTO, SKIP, FORCE_SYNC
}

public LOADMODE loadmode = LOADMODE.SYNC;

public static enum FORCE_TV_UI {
	SKIP, AUTO, UI1080, UI720
}

public FORCE_TV_UI uimode = FORCE_TV_UI.UI1080;

public String localImageCacheRoot = null;
/**
 * Static, so the FORCE_SDCARD directory is created at most once per process, however often
 * getTVAHOME runs.
 */
public static boolean tvaHomeSdcardInitialized = false;

public static int defaultBackgroundColor = 0 ;

public static boolean useNewEvalFeature = true; // turned off below API 19 in loadDefaultValues()

 
/*---------------------UI Setting-Begin-----------------------*/
	
public boolean Use_Padding_Compatiable_TVSize = false;

// X and Y padding addition
public int Use_Padding_Compatiable_TVSize_PaddingX = 0;
public int Use_Padding_Compatiable_TVSize_PaddingY = 0;


public boolean loadJsOnLoading = true;

// whether to use the local image cache
public boolean useLocalImageCache = true;
	
public ResReleaseAction resReleaseAction = ResReleaseAction.NONE;


public boolean needPlayKeySound = false;

public static enum ActionForSystemBar{
	FORCE_HIDE, AUTO_HIDE, SKIP
}


public ActionForSystemBar actionForSystemBar = ActionForSystemBar.SKIP;

/*----------------------UI Setting-End-------------------------*/

public int maxObjectsInPage = 200;

// total max number of web views in this process
public int maxViewCount = 5; 


public static enum ResReleaseAction {
	NONE,
	CLEARALL,

}

public static enum BackAction{
	
	DO_NOTHING,
	
	RETAIN_SOLE_WEBVIEW,
	
	SKIP,
	
	EXIT,
	
	EXIT_LAST,
	
	CONFIRM,
	EXIT_DBBACK_LAST
}

//Application's home indicator, where the tva cache data should store under
public static enum TVA_HOME_TYPE{
	// default, /data/data/packagename
	INTERNAL,
	EXTERNAL,
	// cache dir, external when available
	AUTO,
	// force save to /sdcard/tva/packagename; using at your own risk
	FORCE_SDCARD
}

public static enum TVA_LICENSE_TYPE{
	INIT_ONLY,
	
	EACH_TIME_BYDEV,
	EACH_TIME_BYSERVER
}

public TVA_LICENSE_TYPE tvLicenseType = TVA_LICENSE_TYPE.INIT_ONLY;


public boolean forceHandleKeyEvent = false;

public boolean isDialogAllowCancel = false;

// message shown on the first BACK press
public String dbback_msg = "Press BACK again to exit!";

public boolean btnEnterToOK = true;
public boolean btnDelToBack = true;

public String alertTitle = null;
public String confirmTitle = null;
public String promptTitle = null;


private static WaeSettings _s = null;
/**
 * Creates the instance and loads its defaults only on the first call; later calls return the same
 * object without reloading.
 */
public static WaeSettings s(){
	if(null == _s){
		_s = new WaeSettings();
		_s.loadDefaultValues();
	}
	return _s;
}
public String mPlayerUserAgent = "TVA VideoPlayer 1.0";

public int minKeyRepeatMS = 0;

 public boolean force_Reset_Font = true;
  

public boolean isDebugMode = false;

public void setDebugMode(boolean isDebug){ isDebugMode = isDebug; }


public boolean supportVideoElements = true; 


public boolean hideTvaUpdateProgress = false;


public boolean enableExtraMediaTracker = false;

public void load(){
}


public void save(){
}

  
private WaeSettings(){}

public boolean Dialog_Enable_Go = false;

public boolean Dialog_Enable_Search = true;

// default is INTERNAL;
private TVA_HOME_TYPE tvaHomeType = TVA_HOME_TYPE.INTERNAL ;





/**
 * The type is stored before the path is resolved because getTVAHOME reads tvaHomeType; the return
 * value is whatever FileOperateUtil.safeSetRootPath reports for that path.
 */
public boolean initTVAHomePath(Context ctx, TVA_HOME_TYPE type){
	tvaHomeType = type;
	String path = getTVAHOME(ctx);
	boolean result = FileOperateUtil.safeSetRootPath( path);
    WaeApplication.log("FileOperateUtil.safeSetRootPath return " + result + " : " + FileOperateUtil.getFileOperateUtil(ctx).getRootCachePath());
    return result;
}
  



public TVA_HOME_TYPE getHomeType()
{
	return tvaHomeType;
}

/**
 * Falls back to /data/data/<package> for INTERNAL, for EXTERNAL when the external cache dir is
 * null, and for AUTO when neither cache directory is usable.
 */
public String getTVAHOME(Context ctx){
	String hp = null;
	
	if(tvaHomeType == TVA_HOME_TYPE.FORCE_SDCARD){
		 
		// With FORCE_SDCARD the path is fixed, e.g. package com.example.app gives
		// /sdcard/tva/com.example.app, and the directory is made only if it does not exist yet.
		hp = String.format("/sdcard/tva/%1$s",ctx.getPackageName());
		if(!WaeSettings.tvaHomeSdcardInitialized){
			File fv = new File(hp);
			if(!fv.exists()){ fv.mkdirs();}
			WaeSettings.tvaHomeSdcardInitialized = true;
		}
		return hp;
	}else if(tvaHomeType == TVA_HOME_TYPE.EXTERNAL){
		 // getExternalCacheDir() can return null when external storage is unavailable; then the
		 // default path below is used.
		 File ext = ctx.getExternalCacheDir();
		 if(ext != null) return ext.getPath();
	}else if(tvaHomeType == TVA_HOME_TYPE.AUTO){
		hp = null;
		// AUTO uses the internal cache directory only when external storage is both not mounted
		// and removable; otherwise it tries the external cache directory, and if that is null it
		// falls through to the default path below.
		if(!"mounted".equals(Environment.getExternalStorageState())  && Environment.isExternalStorageRemovable())
        {
			hp = ctx.getCacheDir().getPath();
        }else if(ctx.getExternalCacheDir() != null){
        	hp = ctx.getExternalCacheDir().getPath();
        }
		
		if(hp != null) return hp;
		
	}
	 
	hp = String.format("/data/data/%1$s",ctx.getPackageName());
	 
	return hp;
}








Runnable tvaPathErrorRunnable = null;
public void setTvaPathErrorRunnable(Runnable r){
	tvaPathErrorRunnable = r;
}

String tvaPathErrorUrl = null;
public void setTvaPathErrorUrl(String url)
{
	tvaPathErrorUrl = url;
}

 



/**
 * Zero means the parcel carries no file descriptors.
 */
@Override
public int describeContents() {
	return 0;
}


/**
 * Called once from s(): below API 19 it turns off the new eval feature, then it reads wae_init.js
 * into preloadScripts, sets the default permission strings and finally calls load().
 */
private void loadDefaultValues() { 
	if(Build.VERSION.SDK_INT < 19)
	{
		useNewEvalFeature = false;
	}
	// read the bundled wae_init.js
	InputStreamReader isr = null;
	BufferedReader br  = null;
	String line = null;
	String jscontent = "";
	try{
		// Builds the classpath resource name from the package, e.g. com.prisavo.wae becomes
		// /com/prisavo/wae/wae_init.js.
		String DEFAULT_WAE_INIT_JS = ("/" + this.getClass().getPackage().getName()).replace(".", "/") + "/wae_init.js";
		// If the resource is missing, getResourceAsStream returns null, the reader constructor
		// throws, and the catch below leaves jscontent empty.
		isr = new InputStreamReader(getClass().getResourceAsStream(DEFAULT_WAE_INIT_JS));		
	    br = new BufferedReader(isr); 
	    // Each line gets its newline back because readLine strips it, so the stored script keeps
	    // its line breaks.
	    while ((line = br.readLine()) != null) {
	    	jscontent +=(line + "\n");
	    }
	    if(jscontent == null || jscontent.length() <= 0 )
	    {
	    	Log.e("wae","-------read wae_init.js cause Error------->" + jscontent);
	    }
	}catch(Exception ex)
	{
		
	}
	// This runs after the try block, so the key is always set, even when reading failed; it then
	// holds whatever was read, possibly an empty string.
	preloadScripts.put("_js_pageinit", jscontent);	
	permissions.put("default", ":WAE.Permission:WAE.Window:");
	permissions.put("file://", ":WAE.Permission:WAE.Window:");
	load();
}

 
public HashMap<String,String> permissions  = new HashMap<String, String>();

public HashMap<String,String> preloadScripts  = new HashMap<String, String>();

/**
 * Returns null for null input; otherwise it form-encodes and then restores the characters that
 * JavaScript's encodeURIComponent leaves alone, e.g. "a b!(x)" becomes "a+b%21%28x%29" from
 * URLEncoder and then "a%20b!(x)".
 */
public static String encodeURIComponent(String component){
	if(component == null)
	{
		return null;
	}
	String result = null;
	
	try{
		result = URLEncoder.encode(component, "UTF-8")
		.replaceAll("\\+", "%20")
		.replaceAll("\\%21", "!")
		.replaceAll("\\%27", "'")
		.replaceAll("\\%28", "(")
		.replaceAll("\\%29", ")")
		.replaceAll("\\%7E", "~")
		.replaceAll("\"", "\\\"");
		
	} catch (UnsupportedEncodingException e1) {
		// Falls back to the platform-default encode overload and applies the same replacements.
		result = URLEncoder.encode(component)
				.replaceAll("\\+", "%20")
				.replaceAll("\\%21", "!")
				.replaceAll("\\%27", "'")
				.replaceAll("\\%28", "(")
				.replaceAll("\\%29", ")")
				.replaceAll("\\%7E", "~")
				.replaceAll("\"", "\\\"");
	}		
	return result;
} 

 
	
// PUBLIC APIs on config properties
public void setWebViewUserAgent(String userAgent){
	mUserAgent = userAgent;
}
 
/**
 * Default user agent string that getWebViewUserAgent returns until setWebViewUserAgent replaces
 * it.
 */
private String mUserAgent = "Mozilla/5.0 (iPhone; CPU iPhone OS 6_0 like Mac OS X) AppleWebKit/536.26 (KHTML, like Gecko) Version/6.0 Mobile/10A403 Safari/8536.25";

public String getWebViewUserAgent(){
	return mUserAgent;
}
 
@Override
public void writeToParcel(Parcel dest, int flags) {
	
}

 
	
	public static final Parcelable.Creator<WaeSettings> CREATOR = new Parcelable.Creator<WaeSettings>() {

		@Override
		public WaeSettings createFromParcel(Parcel source) {
			return null;
		}

		@Override
		public WaeSettings[] newArray(int size) {
			return null;
		}
		
	};


}
