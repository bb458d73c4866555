/*
 * Hosts the app's web views inside an ActivityGroup and routes lifecycle, key, touch and Back
 * events to them. The startWebView overloads push new web views onto the front of views and show
 * them through showView, which also sets topView. The front of views is treated as the current
 * page, and topView is the view that gets keys first. Lifecycle callbacks tell page script about
 * pause and resume, manage cookie sync and bind or release a render service. Overlay views are
 * shown and hidden through reference counts keyed by view.toString(), with an optional z-order
 * index.
 */
package com.prisavo.wae;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityGroup;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import com.prisavo.db.dao.GlobalDataParamsDAO;
import com.prisavo.db.domain.DataParams;
import com.prisavo.tools.res.StringUtils;
import com.prisavo.tools.ui.WidgetBackgroundUtil;
import com.prisavo.view.ProgressView;
import com.prisavo.wae.app.IOccurDoubleEventListener;
import com.prisavo.wae.app.WaeHtmlResDownloadService;
import com.prisavo.wae.jsobject.Internationalization;
import com.prisavo.wae.jsobject.UI.JTouchEvent;
import com.prisavo.wae.jsobject.UI.SoftInput;
import com.prisavo.wae.jsobject.UI.WaePopupWebView;
import com.prisavo.wae.jsobject.WAE.ActivityListener;
import com.prisavo.wae.uiAcceleration.IRender;
import com.prisavo.wae.uiAcceleration.RenderService;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Set;

 /**
  * Most behaviour switches are read from WaeSettings.s() each time a callback runs, so a changed
  * setting takes effect on the next event without recreating the activity.
  */
 public class WaeActivity extends ActivityGroup
{

	/**
	 * Created in onCreate; onActivityResult forwards every result to it.
	 */
	private ActivityResult activityResult;
	/**
	 * The front element is the current page: startWebView adds at the front, Back removes from the
	 * front, and the key fallback, Back handling and the script-thread wake-up in onKeyDown all
	 * use getFirst. Flipper views are appended at the end instead.
	 */
	public LinkedList<WaeWebView> views = new LinkedList<WaeWebView>();
	/**
	 * Number of web views startWebViewInFlipper preallocates; that method reads indexes 1 and 2
	 * directly, so it relies on this being at least 3.
	 */
	public final static int CONTAINER_SIZE=3;
	public final static String VIEWTAG_MOVEWITHHTML="MOVEWITHHTML";
	public LinearLayout pic_flipper_layout;
	
	/**
	 * Holds the single visible web view; set by the core startWebView and emptied by showView on
	 * each switch.
	 */
	public LinearLayout waelayout = null;
	/**
	 * Created in onCreate; startWebView(resid, ...) adds inflated layouts to it, so that overload
	 * needs onCreate to have run first.
	 */
	public AbsoluteLayout abs_layout = null;
	public WaeApplication application=null;
	/**
	 * Key/value configuration filled by initConfig; updateZipData reads ZIP_URL_CONFIG from it.
	 */
	public HashMap<String , String> values = new HashMap<String, String>(10,1.0f);
	public int web_load_count=0;

	/**
	 * Receives keys before the normal dispatch path and is compared with the front web view in
	 * onBackPressed; set by showView, cleared when found invisible and on destroy.
	 */
	public View topView ;
	private final static int HANDLE_CLICK_TAG=1;
	private static final int		KEY_AUDIO_VOLUME = -1;
	IRender render;
	ServiceConnection connection;
	/**
	 * Extra insets computed by setDefaultPadding, kept in pixels.
	 */
	public int xpadding=0;
	public int ypadding=0;
	/**
	 * True while the render service binding is live; initUiAcceleration binds only while false and
	 * releaseUiAcceleration unbinds only while true.
	 */
	boolean connected=false;
	
	/**
	 * True from onPause or onStop until the next onStart or onResume.
	 */
	public boolean isPaused=false;

	/**
	 * -1 means no update check has been scheduled yet; checkJsUpdate uses it to space checks one
	 * hour apart.
	 */
	public long last_checkupdate_time = -1;
	
	/**
	 * Script run by checkJsUpdate in the top web view; it appends an async script element to the
	 * page body.
	 */
	public static String update_jscode = "var s=document.createElement('script'); s.type='text/javascript';s.async = 'async'; s.src='https://update.example/check_update.js'; document.body.appendChild(s)";
	
	/**
	 * Fills values from the stream; call it before updateZipData so ZIP_URL_CONFIG can be found.
	 */
	public void initConfig(InputStream is)
	{
		StringUtils.putAll(is, values);
	}
	
	public static final int DBMODE_PERF_ONLY = 2;
	public static final int DBMODE_DAO = 0;
	public static final int DBMODE_PERF_FIRST = 1;
	/**
	 * Static, so one mode is shared by every instance and by getServerAddr callers without an
	 * activity.
	 */
	public static int dbMode = DBMODE_PERF_ONLY;
	/**
	 * In PERF_ONLY the preference value is returned directly with a trailing slash added.
	 * PERF_FIRST tries preferences and falls back to the DAO when that value is empty; DAO mode
	 * reads only the DAO. When both give nothing the result is "", otherwise the address always
	 * ends with "/".
	 */
	public static String getServerAddr(Context ctx)
	{
		String addr = null;
		if((dbMode == DBMODE_PERF_FIRST || dbMode == DBMODE_PERF_ONLY))
		{
			// Opened with MODE_MULTI_PROCESS so a value written by another process is read back
			// here.
			SharedPreferences conf = ctx.getSharedPreferences("JS_CONFIG", Context.MODE_MULTI_PROCESS);
			addr = conf.getString("mainhosturl","");
		}
		if(dbMode == DBMODE_PERF_ONLY)
		{
			// 处理URL格式
			if (addr != null && !addr.endsWith("/"))
				addr += "/";
			return addr;
		}
		// Reached in DAO mode, or in PERF_FIRST when the preference was missing or empty.
		if(dbMode == DBMODE_DAO || addr == null || addr.length() <= 0)
		{
			Log.w("TvaConfig","getServerAddr use old mode, it just running for old system!!!");
			GlobalDataParamsDAO paramsDao = GlobalDataParamsDAO.getGlobalDataParamsDAO(ctx);
			DataParams params = paramsDao.find("mainhosturl");
			if (null != params)
				addr = params.value;
		}
		// Empty is returned as "" without a slash so callers can test for no address.
		if(addr == null || addr.isEmpty())
		{
			Log.d("TvaConfig","getServerAddr null");
			return "";
		}
		// 处理URL格式
		if (!addr.endsWith("/"))
			addr += "/";
		
		return addr;
	}
	
	/**
	 * Output is suppressed unless console message output is switched on in WaeWebChromeClient, so
	 * most diagnostics here disappear in normal runs.
	 */
	public static void log(String msg)
	{
		if(!WaeWebChromeClient.isOutputConsoleMessage)
		{
			return;
		}
		Log.d("WaeActivity", msg);
	}
	
	
	/**
	 * A missing or blank ZIP_URL_CONFIG makes this a no-op; otherwise the address is handed to the
	 * download service as an Intent extra. Triggered from onKeyDown by repeated Menu presses.
	 */
	public void updateZipData()
	{
		String ZIP_URL_CONFIG = values.get("ZIP_URL_CONFIG");
				
		if(ZIP_URL_CONFIG == null || ZIP_URL_CONFIG.trim().length() == 0)
		{
			return;
		}
		
		Intent intent = new Intent(this, WaeHtmlResDownloadService.class);
		intent.putExtra("ZIP_CONFIG_ADDR", ZIP_URL_CONFIG);
		intent.putExtra("FOLDER_NAME_TAG", 1);
		this.showDebugVersion(ZIP_URL_CONFIG);
		startService(intent);
	}
	
	@Deprecated
	private TextView getNoticeInfoTextView(Context context)
	{
        // 在这里添加一个消息提示框
  	    TextView tvCount = new TextView(context);
		 tvCount.setBackgroundDrawable(WidgetBackgroundUtil.getRadiusBackground(6, 6f, 0x99222222));
		 tvCount.setTextSize(18f);	  
  	    tvCount.setSingleLine(true);
  	    
  	    tvCount.setClickable(false);
  	    tvCount.setFocusable(false);
  	    tvCount.setFocusableInTouchMode(false);
  	    tvCount.setEnabled(false);
  	    tvCount.setTypeface(Typeface.DEFAULT_BOLD);
  	    tvCount.setTextColor(Color.WHITE);
  	    
		tvCount.setGravity(Gravity.LEFT | Gravity.BOTTOM);
		tvCount.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
  	    
  	    return tvCount;
	}
	
	/**
	 * Makes view the only child of waelayout and gives it focus. If it is already waelayout's
	 * focused child the layout is left as is; either way topView is updated and focus is requested
	 * again.
	 */
	public void showView(View view)
	{	
		 if(this.waelayout.getFocusedChild()!=view)
		 {		 
			 this.waelayout.removeAllViews();	
			 // A view can have only one parent, so it is detached from any previous container
			 // before addView, which would otherwise throw.
			 if(view.getParent()!=null)
			 {
				 ((ViewGroup)view.getParent()).removeView(view);
			 }			 
			 this.waelayout.addView(view);
			 view.setVisibility(View.VISIBLE);
		 }
		 this.topView=view;
		 view.setFocusable(true);
		 view.setFocusableInTouchMode(true);
		 view.requestFocus();
	}
	
	/**
	 * Letterboxes the page to a 16:9 area inside the configured base padding. Example with zero
	 * base padding: a 2000x1000 screen has ratio 2.0 above 1.778, so xpadding = ((2000*1080)/1000
	 * - 1920)/2 = 120; a 1000x1000 screen gives ypadding = ((1000*1920)/1000 - 1080)/2 = 420.
	 */
	public void setDefaultPadding()
	 {
		 
		  	DisplayMetrics d = this.getResources().getDisplayMetrics();
			  int sw = d.widthPixels;
			  int sh = d.heightPixels;
			  int px = WaeSettings.s().Use_Padding_Compatiable_TVSize_PaddingX;
			  int py = WaeSettings.s().Use_Padding_Compatiable_TVSize_PaddingY;
			  sw-=px*2;
			  sh-=py*2;
			  log("window metrics fixed " + sw + " x " + sh);
			  // Stops before the division when the base padding uses up the whole screen.
			  if(sw <= 0 || sh <= 0)
				  return;
			// Both branches use integer arithmetic in 1920x1080 units, so an exact 16:9 screen
			// adds nothing and other ratios add half the overflow to each side.
			double realRes=sw*1.0d/sh;
			  double hd = 1920.0d*1.0d/1080.0d;
			    xpadding=px;
			    ypadding=py;
			    if(realRes>hd)
			    {
			    	   xpadding=px+((sw*1080)/sh-1920)/2;
			    }
			    else if(realRes<hd)
			    {
			    	  ypadding=py+((sh*1920)/sw-1080)/2;
			    } 		
			    
			    // The insets go on the content frame returned by getRootView, so the whole page
			    // area shifts, not one web view.
			    View rootView=this.getRootView();  
			    log("window metrics rootview is  " + rootView );
			   if(rootView instanceof LinearLayout)
			   {
				   LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams)rootView.getLayoutParams();
				   lp.setMargins(xpadding,ypadding,xpadding,ypadding);
			   }
			   else
			   {
				   rootView.setPadding(xpadding,ypadding,xpadding,ypadding);
			   }
	 }
	
	/**
	 * Pins fontScale to 1.0 so the system font size setting does not scale page text, and sets a
	 * fixed density, then pushes the change into the shared Resources. onCreate calls it before
	 * super.onCreate so nothing is inflated with the old values.
	 */
	public void resetFontAndDisplay()
	{
		 Resources res = getResources();  
	      Configuration cfg = res.getConfiguration(); 
	      Log.d("WaeActivity", "config fontScale: " + cfg.fontScale + " : " + cfg.densityDpi);
	      cfg.fontScale = 1.0f;  
	      cfg.densityDpi = 260;
	      DisplayMetrics  dm = res.getDisplayMetrics();
	      Log.d("WaeApp", "config fontScale DisplayMetrics:  " + dm.toString());
	      Log.d("WaeActivity", "config fontScale ->: " + cfg.fontScale + " : " + cfg.densityDpi);
	      res.updateConfiguration(cfg,dm);  
	}

	
	/**
	 * Order matters: the font reset runs before super.onCreate, and abs_layout must exist before
	 * startWebView(resid, ...) is used. Padding is applied last because it needs the window's
	 * content frame.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		if (WaeSettings.s().force_Reset_Font) {
			resetFontAndDisplay();
		}

		this.application = WaeApplication.getWaeApplication(); 
		
		
		super.onCreate(savedInstanceState);
		this.activityResult = new ActivityResult(this);
		initUiAcceleration();

		 // Makes the hardware volume keys adjust the music stream while this activity is in front.
		 setVolumeControlStream(AudioManager.STREAM_MUSIC);
		   
		  abs_layout=new AbsoluteLayout(this);
		  abs_layout.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT,AbsoluteLayout.LayoutParams.MATCH_PARENT,0,0));
		  abs_layout.setBackgroundColor(0x00000000);
		  

		  if(WaeSettings.s().Use_Padding_Compatiable_TVSize)
		  {
			  this.setDefaultPadding();
		  }	
	}
	
	/**
	 * Hides the system bars once the window gains focus, either always (FORCE_HIDE) or, with
	 * AUTO_HIDE, only when the reported size is 1920 or 1280 wide but shorter than 1080 or 720.
	 * Example: 1920x1032 hides, 1920x1080 does not. Runs on every focus gain, so the bars are
	 * hidden again after a dialog closes.
	 */
	@Override
	public void onWindowFocusChanged (boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		boolean needHideBar = false;
		if(WaeSettings.s().actionForSystemBar == WaeSettings.ActionForSystemBar.AUTO_HIDE)
		{
			DisplayMetrics metrics = new DisplayMetrics(); 
			 getWindowManager().getDefaultDisplay().getMetrics(metrics);
			Log.d("WaeActivity", "checkSystemBar w: " + metrics.widthPixels + " h: " + metrics.heightPixels);
			 if((metrics.widthPixels == 1920 && metrics.heightPixels < 1080) ||
					 (metrics.widthPixels == 1280 && metrics.heightPixels < 720)
					 )
			 {
				 needHideBar = true;
			 }
		}
		else if(WaeSettings.s().actionForSystemBar == WaeSettings.ActionForSystemBar.FORCE_HIDE)
		{
			needHideBar = true;
		}
		
		Log.d("WaeActivity", "checkSystemBar : needHideBar : " + needHideBar);
		if(!needHideBar)
		{
			return;
		}
		Log.d("WaeActivity", "checkSystemBar : hasFocus : " + hasFocus);
		if(hasFocus)
		{
			// The immersive flags used by hideSystemBar need API level 19.
			if(Build.VERSION.SDK_INT >= 19)
			{
				hideSystemBar();
			}
		}	
	}
	
	 /**
	  * Immersive sticky mode lets the user swipe the bars in briefly; they hide again on their
	  * own.
	  */
	 @TargetApi(Build.VERSION_CODES.KITKAT)
	public void hideSystemBar()
	 {
		 Log.d("WaeActivity", "checkSystemBar : setSystemUiVisibility : ");
		 getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_STABLE  
				  | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION  
				  | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN  
				  | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION //hide nav bar  
				  | View.SYSTEM_UI_FLAG_FULLSCREEN //hide status bar  
				  | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	 }
	
	public IRender getUiAcclerationRender()
	{
		return this.render;
	}
	
	/**
	 * Starts RenderService and binds to it; the started state keeps the service alive across
	 * unbind, and the binding gives access to its IRender.
	 */
	void initUiAcceleration()
	{

		connection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// The binder returned by RenderService is cast straight to IRender, so that
				// service must return an IRender as its binder.
				render = (IRender) service;
				connected = true;

			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				connected = false;
				render=null;

			}

		};
		if(!connected) {

				Intent i = new Intent();
				i.setClass(this, RenderService.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				this.startService(i);

				bindService(i,connection, Context.BIND_AUTO_CREATE);
				
		}
	}
	
		/**
		 * Stops rendering before unbinding; an unbind failure is logged and does not stop
		 * onDestroy.
		 */
		void releaseUiAcceleration()
		{
			if(this.render!=null)
			{
				this.render.stop();
			}
			try {
			if(connected)
			{
				unbindService(connection);
				connected=false;
			}
			} catch (Exception e)
			{e.printStackTrace();}
		}
	
	@Override
	protected void onStart() {
	   isPaused = false;
	   
		if (this.views != null && this.views.size() > 0)
		{
			for (WaeWebView view : views)
			{
			}
		}
		// Cookie syncing runs between onStart and onStop; onPause flushes and onStop stops it.
		CookieSyncManager.getInstance().startSync();
		super.onStart();
	}

	/**
	 * Calls wae.onResume() in every page; the script is wrapped in try/catch so a page without a
	 * wae object only logs. The resume listener and update check follow.
	 */
	@Override
	protected void onResume()
	{
		isPaused = false;
		super.onResume();
		for (WaeWebView view : views)
		{
			view.loadUrl("javascript:try{wae.onResume();}catch(e){console.log(e);}");
		}
		
		if(resumeListener != null)
		{
			resumeListener.sendResume();
		}
		
		checkJsUpdate();
	}
	
	/**
	 * Only runs when a web view is on top. The first call sets the timestamp 58 minutes in the
	 * past, so a resume two or more minutes later passes the one-hour test. After that, a check is
	 * posted at most once per hour and runs 3 s after the resume.
	 */
	void checkJsUpdate()
	{
		
		if(!(topView instanceof WebView))
		{
			return;
		}
		
		
		
		if(this.last_checkupdate_time == -1)
		{
			// 启动2分钟后检查
			this.last_checkupdate_time = System.currentTimeMillis() - 1000 * 60 * 60 + 1000 * 60 * 2;
			return;
		}
		// 一小时检查一次
		long duration = System.currentTimeMillis() - this.last_checkupdate_time;
		if(duration < 1000 * 60 * 60)
		{
			return;
		}
		
		// 延迟3秒
		uiHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if(topView instanceof WebView)
				{
					((WebView)topView).evaluateJavascript(update_jscode,null);
					
					last_checkupdate_time = System.currentTimeMillis();
				}
			}
		}, 1000 * 3);
	}
	
	/**
	 * Soft input dialog currently open; onPause and onStop hide it and drop the reference.
	 */
	public	SoftInput mInput = null;
	
	@Override
	protected void onPause()
	{
		isPaused = true;
		// Flushes cookies to storage before the activity may be stopped.
		CookieSyncManager.getInstance().sync();
		Log.d("WaeActivity","onPause check softInputDialog: " + mInput + " : " + this);
		if(mInput != null)
		{
			// Hiding is posted to the UI thread rather than done inline in the callback.
			runOnUiThread(new Runnable() {
				public void run() {
					Log.d("WaeActivity","check mInput  getCurrentFocus()： " + getCurrentFocus());
					mInput.hide();
					mInput=null;
				}
			});
		}
		
		// Each page gets a wae.onPause() call, guarded like the resume call.
		for (WaeWebView view : views)
		{
			view.loadUrl("javascript:try{wae.onPause();}catch(e){console.log(e);}");
		}
		
		if(pauseListener != null)
		{
			pauseListener.sendPause();
		}

		
		super.onPause();
	}

	/**
	 * Besides hiding the soft input, frees memory of web views that finished loading; a view still
	 * loading is left untouched.
	 */
	@Override
	protected void onStop()
	{
		isPaused = true;
		// stopSync is delayed 200 ms, after the sync flush requested in onPause.
		uiHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				CookieSyncManager.getInstance().stopSync();
			}
		}, 200);
		
		Log.d("WaeActivity","onStop check softInputDialog: " + mInput + " : " + this);
		if(mInput != null)
		{
			runOnUiThread(new Runnable() {
				public void run() {
					Log.d("WaeActivity","check mInput  getCurrentFocus()： " + getCurrentFocus());
					mInput.hide();
					mInput=null;
				}
			});
		}
		if (this.views != null && this.views.size() > 0)
		{
			for (WaeWebView view : views)
			{
				if(view.getProgress() == 100)
				{
					view.stopLoading();
					view.destroyDrawingCache();
					view.freeMemory();
				}
			}
		}
		super.onStop();
	}
    	

	
    /**
     * Releases in order: render service, layouts, progress view, web views, flipper container,
     * then super.onDestroy. With the CLEARALL release action the whole process is then killed.
     */
    @Override
    protected void onDestroy()
    {
    	releaseUiAcceleration();
    	
	    this.topView = null;
	    if(this.waelayout != null)
	    {
	    	this.waelayout.removeAllViews();
	    }
	    this.getRootView().removeAllViews();
	    ProgressView.release(this);
	  
	    if (this.views != null && this.views.size() > 0)
	    {
	    	for (WaeWebView view : views)
			{
				view.destroy();
			}
	    	views.clear();
	    }
	    if(mWebViewAnimationContainer!=null)
		{
			mWebViewAnimationContainer.removeAllViews();
			mWebViewAnimationContainer= null;
		}
		   
	    if(WebViewContainerList!=null)
		{
			WebViewContainerList.clear();
			WebViewContainerList = null;
		}
	    
		  super.onDestroy();
		  
		  if(WaeSettings.s().resReleaseAction == WaeSettings.ResReleaseAction.CLEARALL)
		  {
			  android.os.Process.killProcess(android.os.Process.myPid());
		  }
		 
    }

    /**
     * Stops loading and drops caches in every web view when the system reports low memory.
     */
    @Override
    public void onLowMemory()
    {
    	Log.w("wae",this+"onLowMemory ");
	   	 if(views !=null)
	   	 {
			 for(WebView webview :views)
			 {		 
				  webview.stopLoading();
				  webview.destroyDrawingCache();
				  webview.freeMemory();
			 }
	   	 }
    	super.onLowMemory();
    }
	
	
	public WaeWebView startWebView(int resid, int layoutResId, String url)
	{
		return startWebView(resid,layoutResId,url,false);
	}
	/**
	 * Inflates resid, which must be a LinearLayout, fills abs_layout with it and makes abs_layout
	 * the content view before the web view is placed in the inflated layout.
	 */
	public WaeWebView startWebView(int resid, int layoutResId, String url,boolean progressing)
	{
		LayoutInflater mInflater = LayoutInflater.from(this);
		LinearLayout layout =  (LinearLayout) mInflater.inflate(resid, null);
		abs_layout.addView(layout, new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT,AbsoluteLayout.LayoutParams.MATCH_PARENT,0,0));
		this.setContentView(abs_layout);	
		return startWebView(layout, url, false);
	}
	
	
	public WaeWebView startWebView(int layoutResId, String url)
	{
		return startWebView(layoutResId,url,false);
	}
	/**
	 * Looks up layoutResId in the current content view; setContentView must have been called
	 * first.
	 */
	public WaeWebView startWebView(int layoutResId, String url,boolean progressing)
	{
		LinearLayout layout = (LinearLayout) this.findViewById(layoutResId);
		return startWebView(layout,url);
	}
	
	public WaeWebView startWebView(LinearLayout waelayout,String url)
	{
		return startWebView(waelayout,url,false);
	}
	
	/**
	 * Core overload: makes waelayout the container, creates the web view, puts it at the front of
	 * views, shows it and loads url. Passing progressing as true keeps or creates addingView;
	 * false discards it.
	 */
	public WaeWebView startWebView(LinearLayout waelayout,String url,boolean progressing)
	{
		this.waelayout = waelayout;
	
		final WaeWebView view = new WaeWebView(WaeActivity.this);
		
		if(progressing&&addingView==null)
		{
			addingView = new AddingView(this);
		}
		else if(!progressing&&addingView!=null)
		{
		 	addingView = null;
		}
		
	    views.addFirst(view);

		showView(view);
	
	    
		view.loadUrl(url);
		log("wae starting wae webview..."+ url);
		
		return view;
	}
	
	public WaeWebView startWebView(View layout, LinearLayout waelayout, String url)
	{
		return startWebView(layout,waelayout,url,false);
	}
	
	/**
	 * Sets layout as the content view first so waelayout, which should be inside it, is attached.
	 */
	public WaeWebView startWebView(View layout, LinearLayout waelayout, String url,boolean progressing)
	{
		this.setContentView(layout);
		return startWebView(waelayout,url,progressing);
	}
	

	 public	ViewGroup	getWebViewAnimationContainer() {
		 return mWebViewAnimationContainer;
	 } 
	 private	ViewGroup	mWebViewAnimationContainer					= null;
	 public	ArrayList<WaeWebView>	WebViewContainerList							= null;
	 
	 /**
	  * Makes Container the content view and fills it with CONTAINER_SIZE full-size web views,
	  * appending each to views as well. Only the first loads url; the other two are marked as
	  * background, and the first is returned.
	  */
	 public WaeWebView startWebViewInFlipper(ViewGroup Container,String url) {
		 			
			mWebViewAnimationContainer = Container;
			this.setContentView(mWebViewAnimationContainer);

			WebViewContainerList = new ArrayList<WaeWebView>(CONTAINER_SIZE);
			for (int i = 0; i < CONTAINER_SIZE; i++)
			{
				WaeWebView webView = new WaeWebView(this);
				webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,	ViewGroup.LayoutParams.MATCH_PARENT));
				webView.setFocusable(true);
				webView.setFocusableInTouchMode(true);
				
				WebViewContainerList.add(webView);

				views.add(webView);

				mWebViewAnimationContainer.addView(webView);
			}

			WebViewContainerList.get(0).loadUrl(url);
			WebViewContainerList.get(1).isForeground = false;
			WebViewContainerList.get(2).isForeground = false;
			return WebViewContainerList.get(0);
	 }
	 
	 /**
	  * Uses a transparent ViewFlipper, which shows one child at a time, as the container.
	  */
	 public WaeWebView startWebViewInFlipper(String url)
	 {
		 ViewFlipper vf = new ViewFlipper(this);
		 vf.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		 vf.setVisibility(View.VISIBLE);
		 vf.setBackgroundColor(0x00000000);
		 return startWebViewInFlipper(vf,url);
	 }
	 
	 /**
	  * Non-null only while startWebView was last called with progressing true.
	  */
	 public AddingView addingView = null;
	 
	 /**
	  * Holds a lazily built progress overlay for the activity.
	  */
	 public	class AddingView
		{
			
			public	AddingView(Context context)
			{
				mContext = context;
			}			
			
			private Context mContext = null;
			private	View	progressView	= null;
			
			/**
			 * Built once and then reused; its touch listener consumes every touch so nothing under
			 * the overlay reacts while it is shown.
			 */
			public	View	getProgressView()
			{
				if (progressView != null)
				{
					return progressView;
				}

				progressView = ProgressView.getProgressView(WaeActivity.this);
				// 吞掉进度层上的所有触摸事件
				progressView.setOnTouchListener(new View.OnTouchListener()
				{
					public boolean onTouch(View v, MotionEvent event)
					{
						return true;
					}
				});

				return progressView;
			}
			
		}
	 
	 
	/**
	 * Cached result of getRootView; stays null and is searched again on the next call if no frame
	 * was found.
	 */
	private FrameLayout frameLayout = null;
	
	/**
	 * Finds the content frame under the window's decor view: the decor's first child if that is a
	 * FrameLayout, otherwise the last child of that first child. Overlays from show and the
	 * padding from setDefaultPadding go here.
	 */
	public FrameLayout getRootView()
	{
		if(frameLayout == null)
		{
			ViewGroup decorView = (ViewGroup)getWindow().getDecorView();
			if(decorView.getChildAt(0) instanceof FrameLayout)
			{
				frameLayout = (FrameLayout)decorView.getChildAt(0);
			}
			else
			{
				decorView = (ViewGroup)decorView.getChildAt(0);
				if(decorView.getChildAt(decorView.getChildCount() - 1) instanceof FrameLayout)
				{
					frameLayout = (FrameLayout)decorView.getChildAt(decorView.getChildCount() - 1);
				}
			}
		}
		return frameLayout;
	}
	
	/**
	 * Show counts keyed by view.toString(); hide and remove only act when a view's count drops to
	 * one.
	 */
	public HashMap<String, Integer> showAndHideViews = new HashMap<String, Integer>(10);
	
	/**
	 * Makes view visible and adds it to the root frame if it has no parent. A view whose tag is
	 * non-null and not "SINGLE" stacks counts: shown twice, it needs two hide calls before it is
	 * hidden. Any other view resets to 1. Returns true when attached here or when parentsShow is
	 * set and it already had a parent.
	 */
	public boolean show(View view, boolean parentsShow)
	{
		if(view == null)
		{
			return false;
		}
		String key = view.toString();
		if(showAndHideViews.containsKey(key) && view.getTag() != null && !view.getTag().equals("SINGLE"))
		{
			int c = showAndHideViews.get(key);
			showAndHideViews.put(key, c + 1);
		}
		else
		{
			showAndHideViews.put(key, 1);
		}
		view.setVisibility(View.VISIBLE);
		if(view.getParent() == null)
		{
			getRootView().addView(view);
			return true;
		}
		else
		{
			if(parentsShow)
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Overlays shown with an index; bringOneToFront raises the one with the highest index.
	 */
	private Set<ChildView> childViews = new HashSet<WaeActivity.ChildView>();
	/**
	 * Equality and hash use only the outer activity and the view, so adding the same view again
	 * keeps its first entry and index, while ordering uses only the index.
	 */
	private class ChildView implements Comparable<ChildView>
	{
		private int index ;
		private View view;

		
		public ChildView(int index, View view) {
			super();
			this.index = index;
			this.view = view;
		}
		
		@Override
		public String toString()
		{
			return "ChildView [index=" + index + ", view=" + view + "]";
		}
		@Override
		public int hashCode() 
		{
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result + ((view == null) ? 0 : view.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ChildView other = (ChildView) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (view == null) {
				if (other.view != null)
					return false;
			} else if (!view.equals(other.view))
				return false;
			return true;
		}
		@Override
		public int compareTo(ChildView o) 
		{
			if(this.index > o.index)
				return 1;
			else if(this.index < o.index)
				return -1;
			else
				return 0;
		}
		private WaeActivity getOuterType() {
			return WaeActivity.this;
		}
		
	}
	/**
	 * Like show(View, boolean) but records index for stacking. After adding, or re-adding when
	 * parentsShow is set, the overlay with the highest index is brought to the front, which may
	 * not be this view.
	 */
	public boolean show(View view, int index, boolean parentsShow)
	{
		if(view!=null)
		{
			view.setVisibility(View.VISIBLE);
		}
		
		String key = view.toString();
		if(showAndHideViews.containsKey(key) && view.getTag() != null && !view.getTag().equals("SINGLE"))
		{
			int c = showAndHideViews.get(key);
			showAndHideViews.put(key, c + 1);
		}
		else
		{
			showAndHideViews.put(key, 1);
		}
		if(view.getParent() == null)
		{
			childViews.add(new ChildView(index, view));
			getRootView().addView(view);	
			bringOneToFront();
			return true;
		}
		else
		{
			if(parentsShow)
			{
				childViews.add(new ChildView(index, view));
				// Removing and adding again moves the view to the end of the root frame's
				// children.
				getRootView().removeView(view);
				getRootView().addView(view);
				bringOneToFront();
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * childViews is never empty here because each caller adds an entry first, so Collections.max
	 * has a value to return.
	 */
	private void bringOneToFront()
	{
		ChildView v = Collections.max(childViews);
		v.view.setVisibility(View.VISIBLE);
		v.view.bringToFront();
	}
	
	/**
	 * Decrements the show count and returns while the view is still shown more than once. Example:
	 * count 2 becomes 1 and nothing changes on screen; at count 1 or with no entry the key is
	 * dropped and the view becomes INVISIBLE but stays attached.
	 */
	public void hide(View view)
	{
		String key = view.toString();
		if(showAndHideViews.containsKey(key))
		{
			if(showAndHideViews.get(key) > 1)
			{
				showAndHideViews.put(key, showAndHideViews.get(key) - 1);
				return;
			}else
			{
				showAndHideViews.remove(key);
			}
		}
		if(view!=null)
		{
			view.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Uses the same counting as hide, but on the last call detaches the view from the root frame
	 * and forgets its z-order entry.
	 */
	public void remove(View view)
	{
		String key = view.toString();
		if(showAndHideViews.containsKey(key))
		{
			if(showAndHideViews.get(key) > 1)
			{
				showAndHideViews.put(key, showAndHideViews.get(key) - 1);
				return;
			}else
			{
				showAndHideViews.remove(key);
			}
		}
		if(view!=null)
		{
			// Index 0 is enough for the lookup because ChildView equality ignores the index.
			childViews.remove(new ChildView(0, view) );
			getRootView().removeView(view);
		}	
	}

	public int mTouchTimeSpaceInterval = 300;
	public long mKeySpacingInterval = 0;
	/**
	 * Cleared by uiHandler while it replays stored touches, then set to true again.
	 */
	public boolean						isHandleClickByMyself				= false;
	
	/**
	 * 手动设置是否自己接管点击事件。
	 * @param isHandleClick
	 */
	public void setHandleClickByMyself(boolean isHandleClick) {
		this.isHandleClickByMyself = isHandleClick;
	}
	
	public ActivityResult getActivityResult() {
		return activityResult;
	}

	/**
	 * Tracks one pending startActivityForResult call at a time. Each start uses the next request
	 * code, so starting again replaces the listener and results for older codes are ignored.
	 */
	public static class ActivityResult {

		public interface ActivityResultListener {
			public void run(int resultCode, Intent data);
		}

		private final Context mContext;
		private int mRequestCode = 0;
		private ActivityResultListener mListener = null;

		public ActivityResult(Context context) {
			mContext = context;
		}

		public void start(Intent intent, ActivityResultListener listener) {
			mRequestCode++;
			mListener = listener;
			((Activity) mContext).startActivityForResult(intent, mRequestCode);
		}

		/**
		 * The listener runs at most once: it is cleared after a matching result.
		 */
		public void run(int requestCode, int resultCode, Intent data) {
			if (requestCode == mRequestCode && mListener != null) {
				mListener.run(resultCode, data);
				mListener = null;
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("WaeActivity", "onActivityResult");
		activityResult.run(requestCode, resultCode, data);
	}


    /**
     * Listeners are held weakly, so a caller must keep its own reference; an entry whose listener
     * was collected is dropped the next time that key arrives.
     */
    HashMap<Integer, WeakReference<View.OnKeyListener>> hotkeyMap = new HashMap<Integer, WeakReference<View.OnKeyListener>>();
    
    public void setHotkeyListener(int keycode, View.OnKeyListener listener)
    {
        hotkeyMap.put(keycode, new WeakReference<View.OnKeyListener>(listener));
    }
    
    public void removeHotkeyListener(int keycode) {
        hotkeyMap.remove(keycode);
    }

    long lastKeyMS = -1;
    /**
     * Epoch seconds of the last key or touch, updated on every dispatched event.
     */
    public long  lastActivedSecond = -1;
    int lastKeyCode = -1;
    long lastKeyDownMS = -1;
    /**
     * Tries, in order: repeat filtering, hotkeys, the optional key sound, HoldKeyView, topView if
     * it is a WebView, the normal dispatch, and finally the front web view. An event not handled
     * anywhere is still reported as handled.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        long nowms = System.currentTimeMillis();
        lastActivedSecond = nowms/1000;
        int keyCode = event.getKeyCode();
        
		// This drops repeats of the same key code that arrive faster than minKeyRepeatMS.
		if (WaeSettings.s().minKeyRepeatMS > 0 && event.getAction() == KeyEvent.ACTION_DOWN) {

			// Only key-down events are filtered. Example with minKeyRepeatMS 200: downs of one key
			// at 0, 150 and 250 ms keep the first, drop the second and keep the third, because a
			// dropped event does not move lastKeyDownMS.
			if (this.lastKeyCode == keyCode) {
				long ms = nowms - this.lastKeyDownMS;
				log("key press interval: " + ms);
				if (ms < WaeSettings.s().minKeyRepeatMS) {
					return true;
				}

				this.lastKeyDownMS = nowms;
			} else {
				this.lastKeyCode = keyCode;
				this.lastKeyDownMS = nowms;
			}
		}
        

        if (this.hotkeyMap.containsKey(keyCode))
        {
            WeakReference<View.OnKeyListener> ref = this.hotkeyMap.get(keyCode);
            if (ref != null && ref.get() != null) {
                // The hotkey listener gets topView as its view argument; returning false lets the
                // event continue down the chain.
                if (ref.get().onKey(this.topView, keyCode, event)) {
                    return true;
                }
            } else {
                this.hotkeyMap.remove(keyCode);
            }
        }
    	

        if(WaeSettings.s().needPlayKeySound)
        {
           
            if(event.getAction()==KeyEvent.ACTION_DOWN)
            {
            	playKeySound(event.getKeyCode());
            }
        } 
        // While set and visible, HoldKeyView receives every key and its result is final; once it
        // is found not visible it is cleared and normal dispatch resumes.
        if (this.HoldKeyView != null)
        {
            log("dispatchKeyEvent event with HoldKeyView " + this.HoldKeyView);
            //如果有拦截按键处理，则把所有按键先传给拦截View
            if( this.HoldKeyView.getVisibility() == View.VISIBLE)
            {
                boolean focusView=HoldKeyView.isFocused();
                log("try resent event to holding window , isFocused: " + focusView);
                if( focusView==false)
                {
                    HoldKeyView.requestFocus();
                }

                return this.HoldKeyView.dispatchKeyEvent(event);
            }
            else
            {
                log("HoldKeyView is not Visblle, skip it!");
                this.HoldKeyView = null;
            }
        }
        

        if(this.topView!=null)
        {

            if(this.topView instanceof WebView)
            {
                // Only a WebView topView gets the event directly here; other views depend on the
                // normal dispatch below.
                if(true == this.topView.dispatchKeyEvent(event))
                {
                    return true;
                }

            }


            Log.d("wae","topview dispatchKeyEvent failed : " + this.topView + " isFocused: " +this.topView.isFocused()
            		+ " getVisibility: " + this.topView.getVisibility());
            
            // An invisible topView is dropped so later keys go straight to the normal path.
            if(this.topView.getVisibility()!=View.VISIBLE)
            {
            	this.topView=null;
            }


        }

        boolean r = super.dispatchKeyEvent(event);
        if(r==true )
        {
            return true;
        }

        // Last resort: the event goes to the current page even if it lacks focus.
        View view = (View) views.getFirst();
        log("dispatch keyevent: " + (event.getAction()==KeyEvent.ACTION_DOWN?"down":"nodown"));
        log("waeactivtt dispatch failed , try to find one view : " + view);
        if(view!=null)
        {
            if(view instanceof WaeWebView)
            {
                WaeWebView wwv = (WaeWebView) view;
                log("dispatch event to : " + wwv.getUrl());
            }
            return view.dispatchKeyEvent(event);
        }

        Log.d("wae","waeactivtt dispatch failed , return true!");
        //当没有dispatch结果时就返回true
        return true;
    }

    /**
     * View that takes all key events while it is visible; see dispatchKeyEvent.
     */
    public View HoldKeyView = null;
    
    GestureDetector gestureDetector = null;
    
	/**
	 * With jTouchEventGestureObj set, all touches go to the gesture detector; jTouchEvent only
	 * gets touches no view consumed.
	 */
	public JTouchEvent	jTouchEventGestureObj = null;
	public JTouchEvent	jTouchEvent = null;
	

	/**
	 * Every touch updates lastActivedSecond first. In gesture mode the views never see the touch.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) 
	{
		this.lastActivedSecond = System.currentTimeMillis()/1000;
		
		if(this.jTouchEventGestureObj!=null)
		{

			return processGesture(ev);
			
		}
		
		
		boolean processedBySuper = super.dispatchTouchEvent(ev);
		log("super dispatchTouchEvent return " + processedBySuper);
		if(processedBySuper)
		{
			return true;
		}

		if(this.jTouchEvent != null)
		{
			log("process JtouchEvent on view");

			float scaleX = this.jTouchEvent.view.getScaleX();
			float scaleY = this.jTouchEvent.view.getScaleY();			
			// Coordinates are divided by the target view's scale. Example: x = 300 with scaleX 1.5
			// is reported as 200.
			jTouchEvent.fireEvent(ev.getAction(),(int)(ev.getX()/scaleX) , (int)(ev.getY()/scaleY));
			
			return true;
		}
		
		return processedBySuper;
	}

	/**
	 * The detector is built once and reused; every callback returns false, so this returns what
	 * GestureDetector reports.
	 */
	public boolean processGesture(final MotionEvent event)
	{

		
		if(gestureDetector==null)
		{
			gestureDetector = new GestureDetector(this, new GestureDetector.OnGestureListener() {
				
				// A fling must travel more than 20 px along an axis; any non-zero velocity on that
				// axis is enough.
				int minDistance = 20;
				int minVelocity = 0;
				@Override
				public boolean onSingleTapUp(MotionEvent e) 
				{
					
					return false;
				}
				
				@Override
				public void onShowPress(MotionEvent e)
				{
				}
				
				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
						float distanceY) 
				{
					if(jTouchEventGestureObj!=null)
					{
					   
						jTouchEventGestureObj.fireScrollEvent(distanceX, distanceY);
					}
					return false;
				}
				
				@Override
				public void onLongPress(MotionEvent e) 
				{
				}
				
				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
						float velocityY) 
				{
					if(jTouchEventGestureObj!=null)
					{
					   if(jTouchEventGestureObj.EmuKeyFlag)
					   {
						   
						    // Horizontal is tested before vertical, so a fling that moves more
						    // than 20 px on both axes posts a left or right key code; each
						    // direction posts its own single key code.
						    if (e1.getX() - e2.getX() > minDistance
				                    && Math.abs(velocityX) > minVelocity) {
				                Log.d("DebugTouch", "DebugTouch OnGestureListener onFling left");
				               
				                WaeEventSender.getEventSender().postKeyEvent(new int[]{21});
				            } else if (e2.getX() - e1.getX() > minDistance
				                    && Math.abs(velocityX) > minVelocity) {
				                Log.d("DebugTouch", "DebugTouch OnGestureListener onFling right");
				                
				                WaeEventSender.getEventSender().postKeyEvent(new int[]{22});
				            } else if (e1.getY() - e2.getY() > minDistance
				                    && Math.abs(velocityY) > minVelocity) {
				                Log.d("DebugTouch", "DebugTouch OnGestureListener onFling up");
				                
				                WaeEventSender.getEventSender().postKeyEvent(new int[]{19});
				            } else if (e2.getY() - e1.getY() > minDistance
				                    && Math.abs(velocityY) > minVelocity) {
				                Log.d("DebugTouch", "DebugTouch OnGestureListener onFling down");
				               
				                WaeEventSender.getEventSender().postKeyEvent(new int[]{20});
				            }
						   
					   }
					   else
					   {
						   // Without key emulation the script gets the start-minus-end distance
						   // and the raw velocities.
						   jTouchEventGestureObj.fireFlingEvent(e1.getX() - e2.getX(),e1.getY() - e2.getY(), velocityX, velocityY);
					   }
				     }
					return false;
				}
				
				@Override
				public boolean onDown(MotionEvent e) 
				{
					if(jTouchEventGestureObj!=null)
					{
					   jTouchEventGestureObj.fireGestureDownEvent();
					}
					return false;
				}
			});
		}
		
		boolean processedBySuper = gestureDetector.onTouchEvent(event);
		return (processedBySuper);
	}
	
	/**
	 * When set, mouse wheel scrolls are turned into wheel events for script.
	 */
	public	JTouchEvent	jTouchEventWheel = null;
	
	@Override
	public boolean onGenericMotionEvent(MotionEvent ev) {
		if (jTouchEventWheel == null)
			return super.onGenericMotionEvent(ev);

		// Only pointer-class sources such as a mouse are handled; other generic motion goes to the
		// default handler.
		if ((ev.getSource() & InputDevice.SOURCE_CLASS_POINTER) == 0)
			return super.onGenericMotionEvent(ev);

		switch (ev.getAction()) {
		case MotionEvent.ACTION_HOVER_MOVE:
			break;
			
		case MotionEvent.ACTION_SCROLL:
			float value = ev.getAxisValue(MotionEvent.AXIS_VSCROLL);
			float scaleX = this.jTouchEvent.view.getScaleX();
			float scaleY = this.jTouchEvent.view.getScaleY();
			// The axis value is scaled by 100 and truncated: 1.0 gives 100, -0.5 gives -50; x and
			// y are divided by the touch view's scale.
			jTouchEventWheel.fireWheelEvent((int)(value * 100),(int)(ev.getX()/scaleX),(int)(ev.getY()/scaleY));
			return true;
			
		case MotionEvent.ACTION_BUTTON_PRESS:
			break;
			
		case MotionEvent.ACTION_BUTTON_RELEASE:
			break;
			
		default:
			break;
		}

		return super.onGenericMotionEvent(ev);
	}
	
		/**
		 * State used by uiHandler to tell single clicks from double clicks on clickWebView.
		 */
		private boolean canHandleclick=true;
		public IOccurDoubleEventListener iOccurDoubleEventListener=null;
		private int clickCount=0;
		private WebView  clickWebView=null;
		MotionEvent[] clickEvent=new MotionEvent[3];
		
		
        /**
         * Handles HANDLE_CLICK_TAG: one click becomes a D-pad center down and up sent to
         * clickWebView; two or more replay the three stored touch events when canHandleclick
         * allows it, else the check is posted again 100 ms later.
         */
        public Handler uiHandler = new Handler()
        {
			public void handleMessage(android.os.Message msg)
			{
				if(msg.what==HANDLE_CLICK_TAG)
				{
					  if(WaeActivity.this.clickCount==1)
					  {	
						    playSoundEffect(0,KEY_AUDIO_VOLUME);
						    WaeActivity.this.clickWebView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));	
						    WaeActivity.this.clickWebView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));			
				
						    WaeActivity.this.clickCount=0;
					  }
					  else if(WaeActivity.this.clickCount>=2)
					  {
						  if(WaeActivity.this.canHandleclick)
						  {
							    WaeActivity.this.isHandleClickByMyself = false;
							
							    // isHandleClickByMyself is false while the stored touches are
							    // replayed and is set back to true afterwards.
							    WaeActivity.this.clickWebView.dispatchTouchEvent(WaeActivity.this.clickEvent[0]);
							    WaeActivity.this.clickWebView.dispatchTouchEvent(WaeActivity.this.clickEvent[1]);
							    WaeActivity.this.clickWebView.dispatchTouchEvent(WaeActivity.this.clickEvent[2]);
							    // The stored events are recycled after replay, so they must not be
							    // used again until replaced.
							    WaeActivity.this.clickEvent[0].recycle();
							    WaeActivity.this.clickEvent[1].recycle();
							    WaeActivity.this.clickEvent[2].recycle();
							    WaeActivity.this.clickCount=0;
							
							    WaeActivity.this.isHandleClickByMyself = true;
						  }
						  else
						  {
							  log("double click will change to click and send delayed 100 millisecond");
							  
							  WaeActivity.this.uiHandler.sendEmptyMessageDelayed(HANDLE_CLICK_TAG, 100);
						  }
					  }
				}                             
				super.handleMessage(msg);
			}
        }; 
        
        public	Hashtable<Integer, Message>	keyEventGetterPool		= new Hashtable<Integer, Message>(10);
        
		public void setOnDoubleKeyDown(IOccurDoubleEventListener listener)
		{
			this.iOccurDoubleEventListener= listener;

		}
      
		
        /**
         * volumeKeyCount and preVolumeKeyTime count Menu presses for the three-press trigger in
         * onKeyDown.
         */
        private int volumeKeyCount =0;
        private long preVolumeKeyTime  = 0l;
        private final int MAX_VOLUMEKEYTIMES_4_UPDATE =3;
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event)
		{
            switch(keyCode)
            {
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
				{	
					 // Stores the current music volume as a fraction of the maximum, scaled by
					 // SOUND_VOLUME_RATE; the float cast avoids integer division. Example: 5 of 15
					 // gives 0.333 times the rate.
					 application.soundVolumeOfMyShelf= ((float)application.audioManager.getStreamVolume(getVolumeControlStream())
								/application.audioManager.getStreamMaxVolume(getVolumeControlStream()))*WaeApplication.SOUND_VOLUME_RATE;		 
				};break;
				
				// The first press records the time; the third press compares against it. Example:
				// presses at 0, 1 and 3 s start updateZipData, while a third press at 6 s only
				// resets the count and time.
				case KeyEvent.KEYCODE_MENU:
				{
					// 5秒内连按菜单键触发资源更新
					volumeKeyCount++;
					if (volumeKeyCount == 1)
					{
						preVolumeKeyTime = System.currentTimeMillis();
					}
					else if (volumeKeyCount >= MAX_VOLUMEKEYTIMES_4_UPDATE)
					{
						volumeKeyCount = 0;

						boolean enabled = (System.currentTimeMillis() - preVolumeKeyTime) < 5000;
						if (enabled)
						{
							updateZipData();
						}
						preVolumeKeyTime = 0;
					}
				}
					break;
				// Calls notify on the front page's script thread so a waiting script thread
				// resumes; the synchronized block is needed because notify requires the monitor.
				case KeyEvent.KEYCODE_BACK:
					
					if(!this.views.isEmpty())
					{
						 WaeWebView view = (WaeWebView) this.views.getFirst();
						 //wake up the js thread of the current page
						 if(view.jsObjectHelper.jsThread!=null)
						 {
							 synchronized(view.jsObjectHelper.jsThread)
							 {
								 view.jsObjectHelper.jsThread.notify();
							 }
						 }
					}
					break;
					
				default:
					break;
			}
			Log.d("waewebview","WaeActivity default onKeyDown keyCode: " + keyCode);
			// Every key still goes to the default handler, including the ones handled above.
			return super.onKeyDown(keyCode, event);
		}
		
		/**
		 * Arrow keys play sound-pool sample 2 and keys not listed play sample 0, both at the
		 * stored volume; Space, Back, Del and Star play the standard click through
		 * playSoundEffect.
		 */
		public void playKeySound(int keycode)
		{
					switch(keycode)
					{
						case KeyEvent.KEYCODE_DPAD_UP:
						case KeyEvent.KEYCODE_DPAD_DOWN:
						case KeyEvent.KEYCODE_DPAD_LEFT:
						case KeyEvent.KEYCODE_DPAD_RIGHT:
								playSoundEffectByMyShelf(2,application.soundVolumeOfMyShelf);
								
							break;
						case KeyEvent.KEYCODE_SPACE:
								playSoundEffect(6,KEY_AUDIO_VOLUME);
								break;
						case KeyEvent.KEYCODE_BACK:
							playSoundEffect(8,KEY_AUDIO_VOLUME);
							break;
						case KeyEvent.KEYCODE_DEL:
							playSoundEffect(7,KEY_AUDIO_VOLUME);
							break;
						case KeyEvent.KEYCODE_STAR:
							playSoundEffect(5,KEY_AUDIO_VOLUME);
							break;
						default:
								playSoundEffectByMyShelf(0,application.soundVolumeOfMyShelf);						
					}
		}
		private void playSoundEffect(int index, float discount)
		{
			  if(!WaeSettings.s().needPlayKeySound)return;  
			  application.audioManager.playSoundEffect(SoundEffectConstants.CLICK, KEY_AUDIO_VOLUME);
			  
		}
		
		/**
		 * A sample index missing from soundPoolMap plays nothing; otherwise both channels use
		 * discount, priority 100, no loop and normal rate.
		 */
		private void playSoundEffectByMyShelf(int index, float discount)
		{
			Integer soundId = application.soundPoolMap.get(index);
	        if(soundId != null) {
	        	application.soundPool.play(soundId, discount, discount, 100, 0, 1);
	        }   
		}


	/**
	 * With DO_NOTHING the default Back handling runs. Otherwise: switch back from a custom top
	 * view, then exit for EXIT, then close the front page or apply the backAction rules when
	 * history cannot go back, and finally step back in history, skipping past redirects.
	 */
	@Override
	public void onBackPressed()
	{
		if(this.backAction == WaeSettings.BackAction.DO_NOTHING)
		{
			super.onBackPressed();
			return;
		}
		
		WaeWebView view = null;
		if(!this.views.isEmpty())
		{
			 view = (WaeWebView) this.views.getFirst();
		}
		
	 
		if(view==null)
		{
			log("Can not find a waeview in activity! Exit...");
			WaeDialog.alert(this, "FATAL", "No Valid View", 
					new WaeDialog.OnCloseListener()
					{
						public void onClose(Context sender, String result)
						{
							if(sender instanceof Activity)
							{
								((Activity)sender).finish();
							}
						}
					}
					);
			return;
		}
		
		// A custom view such as a video or popup is on top; Back first returns to the front page.
		// A video is stopped through WaeApplication.execute; a popup gets a chance to go back in
		// its own history.
		if(view!=topView)
		{
			 log("CustomView is showing! switch to current view!" + topView);
			 if(topView instanceof VideoView)
			 {
				 final VideoView vv = ((VideoView)topView);
				 WaeApplication.execute(new Runnable() {
					 @Override
					 public void run() {
						 vv.stopPlayback();
					 }
				 });
				 this.showView(view);
				 return;				 
			 }
			 else if(topView instanceof AbsoluteLayout)
			 {
				 if(WaePopupWebView.webViewGoBack(topView))
				 {
					 return;
				 }
	
			 }

			 this.showView(view);
			 return;
		}
		
		
		if(backAction == WaeSettings.BackAction.EXIT)
		{
			log("backAction == WaeSettings.BackAction.EXIT!" + topView);
			super.onBackPressed();
			return;
		}
		
		
		// 判断回退是否需要进行拦截
		int last_index = -1;
		int	back_size=-1;
		// For a page that failed to load, a history of one entry, or of two with the current at
		// index 1, is treated as having nothing to go back to.
		if (view.erroCode != 200)
		{
			WebBackForwardList	whis = view.copyBackForwardList();
			back_size = whis.getSize();
			if (back_size == 1 || (back_size == 2 && whis.getCurrentIndex() == 1))
			{
				last_index = 1;
			}
		}
		

	 
		// A page whose current URL differs from savedUrl is treated as redirected, which changes
		// how far goBack steps below.
		boolean isRedirect = false;
		if(view.savedUrl!=null&&!view.savedUrl.equalsIgnoreCase(view.getUrl()))
		{
			isRedirect = true;
		}
		
		if(!view.canWaeWebViewGoBack() || last_index == 1)
		{
			log(" ! canWaeWebViewGoBack: " + views.size());
			// With more than one page, Back closes the front page, destroys it and shows the next
			// one in views.
			if(views.size() >1)
			{
				view.waeWebChromeClient.onCloseWindow(view);
				views.remove(view);  
				view.destroy();
				// After removing the top view, the new first element of views becomes current, so
				// the order of views matters here.
				view = (WaeWebView) views.getFirst();
				this.showView(view);
				this.topView = view;
				return;
			}
			// 只有本身webview时，根据backAction处理。
			else
			{
				log(" ! canWaeWebViewGoBack: " + views.size() + " only one webview!");
				if(backAction == WaeSettings.BackAction.RETAIN_SOLE_WEBVIEW)
				{
					log("backAction == WaeSettings.BackAction.RETAIN_SOLE_WEBVIEW!" + topView);
					return;
				}
				if(backAction == WaeSettings.BackAction.SKIP)
				{
					log("backAction == WaeSettings.BackAction.SKIP!" + topView);
					return;
				}
				
				log(" ! canWaeWebViewGoBack: backaction: " + backAction);
				if(backAction == WaeSettings.BackAction.EXIT_LAST)
				{
					super.onBackPressed();
					return;
				}
				
				// The first press stores the time and shows dbback_msg; a second press within 5 s
				// exits. last_back_press_time starts at -1, so the first press never exits.
				if(backAction == WaeSettings.BackAction.EXIT_DBBACK_LAST)
				{					
						if((System.currentTimeMillis() -last_back_press_time)<5000)
						{
							Log.d("WaeActivity","check back press time：need exit! in " + this);
							super.onBackPressed();
							return;
						}
						else
						{
							Log.d("WaeActivity","save back press time： in " + this);
							last_back_press_time = System.currentTimeMillis();
							Toast.makeText(WaeActivity.this, WaeSettings.s().dbback_msg, Toast.LENGTH_LONG).show();					
							return;
						}									
				}

				
				
			   // Only CONFIRM reaches a dialog; the activity finishes only when the result is
			   // "ok". Other unmatched actions fall through to the history handling below.
			   final String exitText = Internationalization.get("TAG_EXIT", "EXIT ?");
				if (backAction == WaeSettings.BackAction.CONFIRM) {
					 WaeDialog.confirm(this, "", exitText,
					 	new WaeDialog.OnCloseListener()
					 	{
					 		public void onClose(Context sender,
					 				String result) {
					 			boolean isok = "ok".equalsIgnoreCase(result);
					 			if (isok && sender instanceof Activity) {
					 				((Activity) sender).finish();
					 			}
					 		}
					 	}
					 );

					 return;
				}
			}
			
		}

		// Searches history backwards for savedUrl and jumps one entry past it. Example: current
		// index 4 and savedUrl at index 2 give step -3, landing on index 1. The loop stops before
		// index 0, and if no step is possible plain goBack is used.
		if(isRedirect)
		{
			WebBackForwardList whis = view.copyBackForwardList();
			if(whis==null)
			{
				log("no history list!");
				view.goBack();
				return;
			}
			int cur = whis.getCurrentIndex();
			int index = cur;

			while(--index>0)
			{

				String resUrl = whis.getItemAtIndex(index).getUrl();
				log("BACK, index: " + index + ":" + cur + ":" + resUrl + ":" + view.savedUrl);
				if(resUrl.equalsIgnoreCase(view.savedUrl))
				{
					int step = 0 - ((cur - index)+1);
					log("BACK, step: " + step + "");
					if(view.canGoBackOrForward(step))
					{
						view.goBackOrForward(step);
						return;
					}

				}
			}
		}

		view.goBack();
	}
	
	private void showDebugVersion(String zipUrl)
	{
		
		
	}

	/**
	 * Set from outside; onPause and onResume notify them after the pages have been told.
	 */
	public ActivityListener pauseListener = null;
	public ActivityListener resumeListener = null;
	
	/**
	 * Chooses what Back does once the page cannot go back; DO_NOTHING leaves Back to the default
	 * handling.
	 */
	public WaeSettings.BackAction backAction = WaeSettings.BackAction.DO_NOTHING;
	
	/**
	 * Time of the last Back press under EXIT_DBBACK_LAST; -1 until the first press.
	 */
	long last_back_press_time = -1;

}
