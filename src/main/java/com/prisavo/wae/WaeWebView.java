package com.prisavo.wae;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Instrumentation;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.prisavo.wae.jsobject.DATA.Parameters;
import com.prisavo.wae.jsobject.EventListener;
import com.prisavo.wae.jsobject.EventTransition;
import com.prisavo.wae.jsobject.RawKey;
import com.prisavo.wae.pak.WaePackage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class WaeWebView extends WebView {

	public static HashMap<String, WaeWebView> aliases = new HashMap<String, WaeWebView>();

	/**
	 * When true, addAtouchView keeps using the scale captured on its first call (fixScale);
	 * measureAtouchView always reads the current scale.
	 */
	public static boolean useFixScale = true;
	public static int totalViewsNum = 1;

	/**
	 * Incremented in beforeInit, so views get ids 1, 2, 3 and so on; hashCode and equals depend on
	 * the id.
	 */
	private static int maxViewID = 0;

	private static final LinearLayout.LayoutParams defaultLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.MATCH_PARENT);

	private int viewID;
	
	/**
	 * Static and so shared by all views: it is set when a tva page is requested while its package
	 * is still downloading, and the update callback loads into it and then clears it.
	 */
	private static WaeWebView waitView = null;

	public WaeActivity activity; 

	public WaeJsObjectHelper jsObjectHelper;

	public Parameters waeparams;

	public int backgroundColor = 0;

	/**
	 * A script function expression taking (c, v) that dispatches a keydown event on document with
	 * key c and keyCode forced to v through defineProperty; callers append the argument list, as
	 * hookJsKey does.
	 */
	public static String sendKeyJSCode = "(function(c,v){"
			+ " console.log(\"get key: \" + v);"
			+ " var e=document.createEvent(\"KeyboardEvent\");"
			+ " e.initKeyboardEvent('keydown',true,true,document.defaultView,c,"
			+ "0,'',0);"
			+ " delete e.keyCode;"
			+ " Object.defineProperty(e,'keyCode',{'value': v});"
			+ " document.dispatchEvent(e);"
			+ " })";

	public String preloadJS = null;

	public Set<WaeWebView> beMonitoredList = null;

	private boolean canbeMonitored = true;

	public boolean isForeground = true;

	public int erroCode = 200;
	
	public String errorUrl = null;

	/**
	 * Views placed over the page by addAtouchView; measureAtouchView rescales them and destroy
	 * clears the set.
	 */
	private Set<View> atouchViews = new HashSet<View>(5);

	/**
	 * A negative value means no scale has been captured yet.
	 */
	float fixScale = -1;

	public boolean focusWhenInit = false;

	public WaeWebChromeClient waeWebChromeClient = null;

	public WaeWebViewClient waeWebViewClient = null;

	private Handler mHandler = null;

	/**
	 * Holds the code given to execScriptLineAsync before it is wrapped in setTimeout.
	 */
	public String last_jscode = "";
	
	
	public String lastTvaUrl = null;
	
	/**
	 * Passed to WaePackage.updateOnBg as its completion step; it reads lastTvaUrl when it runs, so
	 * that field is set before each updateOnBg call. The url is percent-encoded and decoded in the
	 * page, so quotes in it cannot break the string literal.
	 */
	public Runnable updateOverRunnable = new Runnable(){

		@Override
		public void run() {
			
			String arg = WaeSettings.encodeURIComponent(lastTvaUrl);

			String realCode = "wae.onUpdate( decodeURIComponent(\"" + arg + "\") );";
			execScriptLineAsync(realCode);
		}
		
	};
	/**
	 * Each foreground update tags its package with ++load_url_count, and the callback drops itself
	 * when the tag no longer matches: if two loads take tags 1 and 2, the first callback sees 1 !=
	 * 2 and returns.
	 */
	int load_url_count = 0;
	private IStatusInfoBroadcast minfoBroadcast = null;

	public WaeWebView(WaeActivity activity) {
		super(activity);
		beforeInit(activity);
		instrumentation = new Instrumentation();
		init();
	}

	/**
	 * Enabling monitoring replaces beMonitoredList with a new empty set, dropping any entries;
	 * disabling leaves the list as it is.
	 */
	public void setCanbeMonitored(boolean canbeMonitored) {
		this.canbeMonitored = canbeMonitored;
		if (canbeMonitored)
			this.beMonitoredList = new HashSet<WaeWebView>(5);
	}

	public boolean isCanbeMonitored() {
		return canbeMonitored;
	}

	/**
	 * The list is created on first use; add returns false for a view already present, judged by
	 * viewID through equals.
	 */
	public boolean addWeaWebView2MonitoredList(WaeWebView wView) {
		if (beMonitoredList == null)
			beMonitoredList = new HashSet<WaeWebView>(5);
		return beMonitoredList.add(wView);
	}

	/**
	 * Scales the layout of an attached view by the page scale (the fixed one when useFixScale is set).
	 * For absolute layouts the unscaled size and position are kept in the view's tag.
	 */
	public void addAtouchView(View view, ViewGroup.LayoutParams params) {
		int height = 0, width = 0, x = 0, y = 0;
		JSONObject conf = new JSONObject();
		float scale = 1;
		// fixScale is captured once, on the first call made while useFixScale is set, and reused
		// for every later view.
		if(WaeWebView.useFixScale) {
			if (fixScale < 0)
				fixScale = getScale();
			scale = fixScale;
		}else{
			scale = getScale();
		}
		// The unscaled values are stored in the tag before scaling, so measureAtouchView always
		// scales from the originals rather than compounding: a width of 100 at scale 1.5 becomes
		// 150 while the tag keeps 100.
		if (params instanceof AbsoluteLayout.LayoutParams) {
			AbsoluteLayout.LayoutParams relParams = (AbsoluteLayout.LayoutParams) params;

			height = relParams.height;
			width = relParams.width;
			x = relParams.x;
			y = relParams.y;
			try {
				conf.put("height", height);
				conf.put("width", width);
				conf.put("x", x);
				conf.put("y", y);
				view.setTag(conf);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Only positive values are scaled, so MATCH_PARENT (-1), WRAP_CONTENT (-2) and zero
			// pass through unchanged.
			if (height > 0)
				relParams.height = (int) (height * scale);

			if (width > 0)
				relParams.width = (int) (width * scale);

			if(x>0) relParams.x = (int) (x * scale);
			if(y>0) relParams.y = (int) (y * scale);
		} else if (params instanceof RelativeLayout.LayoutParams) {
			int paddingLeft = view.getPaddingLeft();
			int paddingTop = view.getPaddingTop();
			int paddingRight = view.getPaddingRight();
			int paddingBottomt = view.getPaddingBottom();

			view.setPadding((int) (paddingLeft * scale), (int) (paddingTop * scale), (int) (paddingRight * scale), (int) (paddingBottomt * scale));
		}

		view.setLayoutParams(params);
		atouchViews.add(view);
	}

	/**
	 * Re-applies the current page scale to the attached views, using the unscaled values kept in their tags.
	 */
	public void measureAtouchView() {
		Iterator<View> iterator = atouchViews.iterator();
		while (iterator.hasNext()) {
			View itemView = iterator.next();
			WaeWebView.this.log("measureAtouchView... from  atouchViews " + itemView);
			Object tag = itemView.getTag();
			WaeWebView.this.log("measureAtouchView... from  tag " + tag);
			// Untagged views, such as those added with relative layout params, keep their current
			// layout.
			if (tag == null)
				continue;
			JSONObject conf = (JSONObject) tag;
			AbsoluteLayout.LayoutParams params = null;
			try {

				// The tag values were stored as int, so get returns Integer boxes.
				int width = (Integer) conf.get("width");
				int height = (Integer) conf.get("height");
				int x = (Integer) conf.get("x");
				int y = (Integer) conf.get("y");
				// Tagged views are the ones added with absolute params, so their layout params are
				// cast back to that type.
				params = (AbsoluteLayout.LayoutParams) itemView.getLayoutParams();
				// This always uses the live scale, even when useFixScale is set.
				float scale = this.getScale();
				if (height > 0)
					params.height = (int) (height * scale);

				if (width > 0)
					params.width = (int) (width * scale);

				if (x > 0)
					params.x = (int) (x * scale);
				
				if (y > 0)
					params.y = (int) (y * scale);  

				itemView.setLayoutParams(params);

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
	}

	private void beforeInit(WaeActivity mainFrame) {
		// Both helpers receive this view; init then exposes them to page script.
		jsObjectHelper = new WaeJsObjectHelper(this);
		waeparams = new Parameters(this);
		this.viewID = ++maxViewID;
		this.activity = mainFrame;
	}

	public int getViewID() {
		return viewID;
	}

	@SuppressLint("SetJavaScriptEnabled")
	protected void init() {

		this.setVerticalScrollBarEnabled(false);
		this.setHorizontalScrollBarEnabled(false);
		// focusWhenInit is read here and again after setup.
		if (focusWhenInit)
			this.requestFocusFromTouch();
		WebSettings settings = this.getSettings();
		// The hardware layer and autoplay without a user gesture are enabled only when video
		// elements are configured.
		if (WaeSettings.s().supportVideoElements) {
			this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			settings.setMediaPlaybackRequiresUserGesture(false);
		}

		settings.setAllowUniversalAccessFromFileURLs(true);

		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setJavaScriptEnabled(true);
		settings.setNeedInitialFocus(true);
		settings.setBuiltInZoomControls(false);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

		settings.setSavePassword(true);
		settings.setSaveFormData(true);
		settings.setGeolocationEnabled(true);
		settings.setDatabaseEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setSupportMultipleWindows(true);
		// The user agent is replaced only when one is configured.
		if (WaeSettings.s().getWebViewUserAgent() != null) {
			settings.setUserAgentString(WaeSettings.s().getWebViewUserAgent());
		}

		// Geolocation, database and app cache storage all sit under the configured home directory.
		String tvahome = WaeSettings.s().getTVAHOME(getContext());
		settings.setGeolocationDatabasePath(tvahome + "/geo");
		settings.setDatabasePath(tvahome + "/db");
		settings.setAppCachePath(tvahome + "/app");
		settings.setAppCacheEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setAppCacheMaxSize(WaeSettings.s().maxCacheSize);
		
		settings.setDefaultTextEncodingName("UTF-8");

		int color = WaeSettings.defaultBackgroundColor;
		// The color is also recorded in backgroundColor.
		setBackgroundColor(this.backgroundColor = color);
		setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		
		waeWebViewClient = new WaeWebViewClient();
		setWebViewClient(waeWebViewClient);

		waeWebChromeClient = new WaeWebChromeClient(this);
		setWebChromeClient(waeWebChromeClient);

		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);

		this.setLayoutParams(WaeWebView.defaultLayout);

		EventTransition.openDefaultJsKeyTransition();

		// Each download is handed to an external activity through ACTION_VIEW with the reported
		// mime type.
		this.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				WaeWebView.this.startIntentByMime(url, mimetype);
			}
		});

		Log.w("wae", "<__>" + this.toString());
		// Page script reaches the helpers as the globals iwae and waeparams.
		this.addJavascriptInterface(jsObjectHelper, "iwae");
		this.addJavascriptInterface(waeparams, "waeparams");
		
		if (focusWhenInit)
			this.requestFocus();
	}

	@SuppressLint("NewApi")
	public void execScriptBlockSync(final String line) {
		
		// On KitKat and later, with the new eval feature on, the code runs through
		// evaluateJavascript on the UI thread and its result is ignored. After destroy the view is
		// disabled, so queued calls do nothing.
		if( WaeSettings.useNewEvalFeature && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			if(activity == null) return;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (WaeWebView.this.isEnabled())
						WaeWebView.this.evaluateJavascript(line, null);
				}
			});
			
			return;
		}
		// The fallback percent-encodes the code and decodes it inside eval, so quotes and line
		// breaks survive the javascript: url.
		String arg = WaeSettings.encodeURIComponent(line);

		String realCode = "eval(decodeURIComponent(\"" + arg + "\"));";
		loadUrlOnUIThread("javascript:" + realCode);
	}

	String savedUrl;

	@SuppressLint("NewApi")
	public void execScriptLineAsync(final String code) {
		last_jscode = code;
		// setTimeout with a 1 ms delay runs the code in a later script task rather than inside the
		// current call.
		final String realCode = "setTimeout(function(){" + code + "},1);";

		if( WaeSettings.useNewEvalFeature )
		{
			
			if(activity == null) return;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (WaeWebView.this.isEnabled())
						WaeWebView.this.evaluateJavascript(realCode, null);
				}
			});
		}else{
			loadUrlOnUIThread("javascript:" + realCode);			
		}

		
	}

	/**
	 * Maps a tva:// or tvas:// url to the local file url of its package. Returns an empty string
	 * when the page will be loaded later, once the package has been fetched.
	 */
	public String convertTvaUrlToStandardUrl(String url) {

		String realLocalUrl;
		
		if( activity == null) {
			
			Log.e("wae", "convertTvaUrlToStandardUrl , activity is null");
			return WaePackage.errorUrlString;
		}
		
		
		boolean forceForegroundUpdate = false;

		int anchorInd = url.indexOf('#');
		String currentTag = null;
		String _url = null;
		if (anchorInd > 0) {
			_url = url.substring(0, anchorInd);
			currentTag = url.substring(anchorInd + 1);
			if (currentTag != null && currentTag.startsWith("#")) {
				// a doubled '#' forces a foreground update
				currentTag = currentTag.substring(1);
				forceForegroundUpdate = true;
			}
		} else {
			_url = url;
			currentTag = "index.html";
		}

		// FORCE_SYNC load mode makes every load take the foreground update path.
		if (WaeSettings.s().loadmode == WaeSettings.LOADMODE.FORCE_SYNC) {
			forceForegroundUpdate = true;
		}

		// The package is fetched over http or https, while the original tva url is passed
		// alongside it.
		_url = _url.replace("tva://", "http://").replace("tvas://", "https://");
		
		activity.web_load_count = 0;
		WaePackage waePackage = new WaePackage(activity, _url, url); 

		// An empty or null path means no local copy is usable yet, so realLocalUrl starts empty.
		String pathName = waePackage.getCurrentPath();
		if (pathName != null && pathName.length() > 0) {
			realLocalUrl = "file://" + pathName + "/" + currentTag;
		} else
			realLocalUrl = "";

		// When there is no local page, the configured error runnable runs and the configured error
		// page, if any, replaces the empty result.
		if (realLocalUrl == null || realLocalUrl.length() == 0) {
			if (WaeSettings.s().tvaPathErrorRunnable != null) {
				WaeSettings.s().tvaPathErrorRunnable.run();
			}
			if (WaeSettings.s().tvaPathErrorUrl != null) {
				realLocalUrl = WaeSettings.s().tvaPathErrorUrl; //使用默认的错误提示页面
			}
		}

		WaeActivity.log("localurl： " + realLocalUrl);
		// new Handler() binds to the looper of the thread making the first call, and the update
		// callbacks are posted there.
		if (mHandler == null)
			mHandler = new Handler();
		// With no local copy, or a forced update, the page is loaded by the update callback;
		// otherwise the local page is returned at once and the update runs in the background.
		if (waePackage.getCurrentPath().equals("") || forceForegroundUpdate) {
			WaeActivity.log("convertTvaUrlToStandardUrl getCurrentPath empty or forceForegroundUpdate is true ");
			// Another load of the same package is running: this view is recorded as waitView and
			// "" is returned, so loadUrl loads nothing now.
			if (WaePackage.isDownloading(_url)) {
				WaeActivity.log("convertTvaUrlToStandardUrl: " + _url
						+ " isDownloading! load errorurl: " + WaePackage.errorUrlString);
				WaeWebView.waitView = this; // this view loads the page once the running download finishes
				return "";
			}
			waePackage.set_load_url_idx(++load_url_count);
			final String tmp_path = currentTag;
			waePackage.updateWithProgress(this.activity, mHandler, new Runnable() {
				@Override
				public void run() {
					WaeActivity.log("Wae callback is called, load_url_idx is " + waePackage.get_load_url_idx() + " current is "
							+ WaeWebView.this.load_url_count);
					if (waePackage.get_load_url_idx() != WaeWebView.this.load_url_count) {
						WaeWebView.this.log("Wae callback is called, load_url_idx is not same!");
						return;
					}

					// The update left no local copy, so the error page goes to this view and to
					// any other waiting view.
					if (waePackage.getCurrentPath().equals("")) {
						loadUrl(WaePackage.errorUrlString);
						if (WaeWebView.waitView != null && WaeWebView.waitView != WaeWebView.this)
							WaeWebView.waitView.loadUrl(WaePackage.errorUrlString);
						WaeWebView.waitView = null;
					} else
					{
						String currentUrl = "file://" + waePackage.getCurrentPath() + "/" + tmp_path;
						WaeActivity.log("load url in callback is " + currentUrl + " in " + WaeWebView.this.activity);
						// The loaded page goes to both this view and the waiting view; one second
						// later the waiting view's history is cleared, leaving the new page as its
						// only back entry if it has become current by then.
						if(WaeWebView.waitView != null){
							if (WaeWebView.waitView != WaeWebView.this)
								loadUrl(currentUrl);
							WaeWebView.waitView.loadUrl(currentUrl);
							WaeWebView.waitView.postDelayed(new Runnable(){
								@Override
								public void run() {
									if (WaeWebView.waitView == null)
										return;
									WaeWebView.waitView.clearHistory();									
									WaeWebView.waitView = null;
								}
							}, 1000);
						}else{
							loadUrl(currentUrl);
							postDelayed(new Runnable() {
								@Override
								public void run() {
									if( WaeWebView.this == null) return; 
									WaeWebView.this.clearHistory();
								}
							}, 1000);
						}
					}

					// When the package reports a local update, a background update follows, and
					// updateOverRunnable tells the page through wae.onUpdate.
					if (waePackage.isUpdateByLocal) {
						WaeActivity.log("found update by local, so do update again ... ");
						WaeWebView.this.lastTvaUrl = url;
						waePackage.updateOnBg(mHandler, updateOverRunnable);
					}
				}

			});
			// If there is still no local path right after the update starts, the error page url is
			// returned for now, and a successful callback replaces it. A forced update with a
			// local copy returns that page, and the callback loads it again.
			if (waePackage.getCurrentPath().equals("")) {
				WaeActivity.log("load url WaePackage.errorUrlString" + WaePackage.errorUrlString);
				return WaePackage.errorUrlString;
			}
		} else {
			if (currentTag != null && currentTag.equals("")) {

			}
			WaeActivity.log("before updateOnBg... ");
			// lastTvaUrl is set before updateOnBg because updateOverRunnable reads it when the
			// update finishes.
			this.lastTvaUrl = url;
			waePackage.updateOnBg(mHandler, updateOverRunnable);
			postDelayed(new Runnable(){
				@Override
				public void run() {
					if( WaeWebView.this == null) return; 
					WaeWebView.this.clearHistory();
				}}, 1000);
		}
		return realLocalUrl;
	}

	@Override
	public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
		WaeActivity.log("loadUrl: " + url);
		String _url = url.toLowerCase();
		if (_url.indexOf("tva://") != 0 && _url.indexOf("tvas://") != 0) {
			super.loadUrl(url, additionalHttpHeaders);
		} else {
			String realUrl = this.convertTvaUrlToStandardUrl(url);
			if (realUrl == null || "".equals(realUrl))
				return;
			loadUrl(realUrl, additionalHttpHeaders);
		}
	}

	@Override
	public void loadUrl(String url) {
		String _url = url.toLowerCase();
		if (_url.indexOf("tva://") != 0 && _url.indexOf("tvas://") != 0)
			super.loadUrl(url);
		else {

			String realUrl = convertTvaUrlToStandardUrl(url);
			WaeActivity.log("load realUrl: " + realUrl);

			if (realUrl != null && realUrl.length() > 0) {
				loadUrl(realUrl);
			}
		}
	}

	/**
	 * The load is posted to the UI thread; nothing happens once activity is null or the view is
	 * disabled.
	 */
	public void loadUrlOnUIThread(final String url) {
		if(activity == null) return;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (WaeWebView.this.isEnabled())
					WaeWebView.this.loadUrl(url);
			}
		});
	}

	public void startIntentByMime(String url, String mimetype) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(url), mimetype);
		try {
			this.getContext().startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			this.log("Couldn't find activity to view mimetype: " + mimetype);
		}
	}
	
	public void startIntentByAction(String url, String ACTION){
		Intent intent = new Intent(ACTION);
		intent.setData(Uri.parse(url));
		try {
			this.getContext().startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			this.log("Couldn't find activity for action: " + ACTION);
		}	
	}

	public void requestFocusByForce() {
		// Focusable and focusable-in-touch-mode are set first because requestFocus does nothing on
		// a view that cannot take focus.
		setFocusable(true);

		setFocusableInTouchMode(true);
		requestFocus();
	}

	public void initWebViewStatusBroadcast(IStatusInfoBroadcast status) {
		this.minfoBroadcast = status;
	}

	/**
	 * initWebViewStatusBroadcast must have set a receiver before this is called.
	 */
	void broadcastStatus(WebViewStatus status, String detail) {
		minfoBroadcast.send(status, detail);
	}

	public enum WebViewStatus {
		PageStarted, ProgressChanged, PageFinished
	}

	public interface IStatusInfoBroadcast {

		void send(WebViewStatus status, String detail);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		log("onMeasure: " + MeasureSpec.getSize(widthMeasureSpec) + "x" + parentHeight);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	Instrumentation instrumentation = null;

	private void sendKeyCode(final int keyCode) {
		// Instrumentation key injection waits for the event to be delivered and cannot run on the
		// main thread, so it runs on a new thread; failures are only printed. The injected key
		// comes back through dispatchKeyEvent.
		new Thread(){
			public void run() {
				try {
					if( instrumentation == null)
						instrumentation = new Instrumentation();
					instrumentation.sendKeyDownUpSync(keyCode);
				} catch (Exception e ) {
					e.printStackTrace();
				}
			}
			
		}.start();
    }

	public void sendCombinationKey(final int keyCode , final int combinationKeyCode){
		new Thread(){
			public void run(){
				try {
					if( instrumentation == null)
						instrumentation = new Instrumentation();
					KeyEvent comKeyEventDown = new KeyEvent(KeyEvent.ACTION_DOWN, combinationKeyCode);
					KeyEvent keyEventDown = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
					
					KeyEvent keyEventUp = new KeyEvent(KeyEvent.ACTION_UP, keyCode);
					KeyEvent comKeyEventUp = new KeyEvent(KeyEvent.ACTION_UP, combinationKeyCode);
					
					//按顺序发送
					instrumentation.sendKeySync(comKeyEventDown);
					instrumentation.sendKeySync(keyEventDown);
					instrumentation.sendKeySync(keyEventUp);
					instrumentation.sendKeySync(comKeyEventUp);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	public void log(String content) {
		// Logging is on only while WaeWebChromeClient.isOutputConsoleMessage is set.
		if( !WaeWebChromeClient.isOutputConsoleMessage)
			return ;
		
		Log.d("WaeView", content);
	}

	boolean canExecAgain = false;
	
	 private long preResponseKeyDownTime = 0;
	 
     private int preKeyCode = -1;
	 
	 public long mDoubleKeyEventSpacingInterval = 800;
     private long preKeyDownTime = 0;
    
	 public HashMap<Integer, String> keyJSMap = new HashMap<Integer, String>(); 

    public int custume_inputtype = -1;
    
    public Runnable onImeClosedListener = null;
     
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
    	Log.d("SoftInput" , "SoftInput onCreateInputConnection:   "+custume_inputtype);
    	// A custom input type of -1 means unset; when one is set, only inputType is replaced and
    	// the IME options are kept.
    	if(custume_inputtype!=-1)
    	{
    		
        	outAttrs.inputType = custume_inputtype;  
        	return super.onCreateInputConnection(outAttrs);
    	}
    	Log.d("SoftInput" , "SoftInput onCreateInputConnection:   "+outAttrs.imeOptions);
    	// Otherwise the keyboard is numeric, and IME_ACTION_NEXT is OR-ed into the existing
    	// options.
    	outAttrs.imeOptions |= EditorInfo.IME_ACTION_NEXT;
    	outAttrs.inputType = EditorInfo.TYPE_CLASS_NUMBER;
        Log.d("SoftInput" , "SoftInput onCreateInputConnection: 2 "+":  "+outAttrs.imeOptions);
        return super.onCreateInputConnection(outAttrs);
    }
    
	 public void hookJsKey()
	 {  
		 // Each D-pad key becomes a scripted keydown: left gives key 'a' with keyCode 65, and
		 // center and enter both give 'f' with 70.
		 keyJSMap.put(KeyEvent.KEYCODE_DPAD_LEFT,sendKeyJSCode+"('a',65)");
		 keyJSMap.put(KeyEvent.KEYCODE_DPAD_RIGHT,sendKeyJSCode+"('d',68)");
		 keyJSMap.put(KeyEvent.KEYCODE_DPAD_UP,sendKeyJSCode+"('w',87)");
		 keyJSMap.put(KeyEvent.KEYCODE_DPAD_DOWN,sendKeyJSCode+"('s',83)");
		 
		 keyJSMap.put(KeyEvent.KEYCODE_DPAD_CENTER,sendKeyJSCode+"('f',70)");
		 keyJSMap.put(KeyEvent.KEYCODE_ENTER,sendKeyJSCode+"('f',70)");
	 }
	 
	 @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
		 boolean ret = super.onKeyDown(keyCode, event);
		 
		 // If the WebView did not handle Escape, it is retried as Back with the original event;
		 // unhandled keys other than Back and Escape return false unchanged.
		 if( !ret && keyCode != KeyEvent.KEYCODE_BACK )
		 {
			 log("webview onkeydown return false!");
			 if( keyCode == KeyEvent.KEYCODE_ESCAPE ) {
				 log("retry escape as back!");
				 ret = super.onKeyDown(KeyEvent.KEYCODE_BACK, event);
			 }
		 }
		 
		 return ret;
	 }
	 
	 @Override
		public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		 
		 // With a listener set, Back or Escape pressed while the input method is active runs the
		 // listener on key down only; the event then still goes to default handling.
		 if(onImeClosedListener!=null){
			 if( keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == KeyEvent.KEYCODE_BACK )
			 {
				 InputMethodManager imm = (InputMethodManager) activity.getSystemService(activity.INPUT_METHOD_SERVICE);
				 Log.d("waewebview", "SoftInput onKeyPreIme 1 "+keyCode+" : "+imm.isActive());
				 if(imm.isActive())
				 {

					 Log.d("waewebview", "SoftInput onKeyPreIme 2 "+keyCode);
					 if(event.getAction()==KeyEvent.ACTION_DOWN)
						 onImeClosedListener.run();
				 }
			 }
		 }
		 return super.onKeyPreIme(keyCode, event);
		}
	 
	 public HashMap<Integer, RawKey> rawKeyMap = new HashMap<Integer, RawKey>();
	 public HashMap<Integer, String> curKeyJsMap = new HashMap<Integer, String>();
	 
	 @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@Override
		public boolean dispatchKeyEvent(KeyEvent event) {			
		 	int keyCode = event.getKeyCode();
		 	
		 	// Tables are checked in a fixed order: rawKeyMap, curKeyJsMap, keyJSMap, then
		 	// EventTransition remaps. The first table holding the key consumes both its down and
		 	// up events but acts only on down, so a curKeyJsMap entry overrides keyJSMap for the
		 	// same key.
		 	if(rawKeyMap.containsKey(keyCode)){
		 		if ( event.getAction() == KeyEvent.ACTION_DOWN ) 
		 		{
		 			rawKeyMap.get(keyCode).onkeydown(keyCode);
		 		}
		 		return true;
		 	}
		 	
		 	if(curKeyJsMap.containsKey(keyCode))
		 	{
		 		if ( event.getAction() == KeyEvent.ACTION_DOWN ) 
		 		{
		 			String jscode = curKeyJsMap.get(keyCode);
		 			// A null or empty script means the key code is sent through EventListener
		 			// instead of running script.
		 			if(jscode==null || jscode.equals("")) {
		 				EventListener.sendKeyEvent(keyCode);		 				
		 			}else {
		 				execScriptBlockSync(jscode);
		 			}
		 		}
		 		return true;
		 	}
		 	
		 	if(keyJSMap.containsKey(keyCode))
		 	{
		 		if ( event.getAction() == KeyEvent.ACTION_DOWN ) 
		 		{
		 			String jscode = keyJSMap.get(keyCode);
		 			if(jscode==null || jscode.equals("")) {
		 				EventListener.sendKeyEvent(keyCode);		 				
		 			}else {
		 				execScriptBlockSync(jscode);
		 			}
		 		}
		 		return true;
		 	}

		 	if(!EventTransition.keysTransition.isEmpty()){
		 		Integer tranKey = EventTransition.keysTransition.get(keyCode);
		 		if (tranKey != null) {
		 			if (event.getAction() == KeyEvent.ACTION_DOWN) {
		 				
		 				//当tranKey 有组合键的时候，按顺序发送两次按键事件
		 				if (EventTransition.mCombinationKey == 0) {
		 					this.sendKeyCode(tranKey);
		 				} else {
		 					this.sendCombinationKey(tranKey, EventTransition.mCombinationKey);
		 				}	
		 			}
		 			return true;
		 		}
		 	}
		 	
		 	// In ESCASBACK mode, Escape is consumed and a Back key is injected in its place.
		 	if(WaeSettings.s().BACK_MODE == WaeSettings.TVA_BACK_MODE.ESCASBACK)
		 	{
		 		if( keyCode == KeyEvent.KEYCODE_ESCAPE ) {
		 			log("webview dispatchKeyEvent try fix escape to back keycode "+keyCode);
		 			if ( event.getAction() == KeyEvent.ACTION_DOWN ) {
		 				sendKeyCode(KeyEvent.KEYCODE_BACK);
		 			}
		 			return true;
		 		}
		 		
		 	}else{
		 		if(WaeSettings.s().BACK_MODE == WaeSettings.TVA_BACK_MODE.BACKESCFORCEGOBACK)
		        {
		            if( keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE)
		            {
		            	log("webview dispatchKeyEvent force back , "+keyCode);
			            // In BACKESCFORCEGOBACK mode, Back or Escape goes back in this view when
			            // it can; otherwise the key falls through to default dispatch.
			            if( event.getAction() == KeyEvent.ACTION_DOWN && canGoBack() )
			            {
			   		        goBack();
			   		        return true;
			            }
		            }
		        }
		 	}
		 	

			boolean ret = super.dispatchKeyEvent(event);
			log("webview dispatchKeyEvent use default , return  "+ret);
			return ret;
		}
		 
	public void setOneBackStepUrl(String url)
	  {
		  mOneBackStepUrl=url;
	  }
	  
	  private String mOneBackStepUrl=null;
	/**
	 * True while a one-step prefix is pending; otherwise true only when the current index is above
	 * 0 and the current url differs from the first entry. With history [A, B, C] at index 2, C
	 * differs from A, so it returns true.
	 */
	public boolean canWaeWebViewGoBack()
	  {
		  log("check can GoBack");
		  if(mOneBackStepUrl!=null)
		  {
			  return true;
		  }
		  WebBackForwardList canBackList=copyBackForwardList();
		  int totalCount=canBackList.getCurrentIndex();
		  if(totalCount>0)
		  {
			  WebHistoryItem item=canBackList.getItemAtIndex(0);
			  return !getUrl().equals(item.getUrl()); 
		  }
		  else
		  { 
			  return false;
		  }
	  }
	@Override
	public boolean canGoBack()
	{
		boolean canGoback=super.canGoBack();
		if(!canGoback)
		{
			log("check can Go Back is false !!");
			return false;
		}
		WebBackForwardList canBackList=copyBackForwardList();
		  int totalCount=canBackList.getSize();
		  log("can go back is false , history count is : "+totalCount);
		  if(totalCount==0)
		  {
			  return false;
		  }
		  // A single history entry that matches the current url, ignoring case, is not a back
		  // target.
		  if(totalCount==1 && (getUrl().compareToIgnoreCase(canBackList.getItemAtIndex(0).getUrl())==0) )
		  {
			  return false;
		  }
		  return true;
	}
	@TargetApi(Build.VERSION_CODES.CUPCAKE)
	@Override
	public void goBack() {
		WebBackForwardList canBackList=copyBackForwardList();
		int totalCount=canBackList.getSize();
		if(mOneBackStepUrl==null)
		{
			// Without a prefix, the first entry equal to the current url decides the step i -
			// currentIndex - 1. With [A, B, B] at index 2 the match is i=1, giving -2, which skips
			// the duplicate and lands on A.
			for(int i=0;i<totalCount;i++)
			{
				WebHistoryItem item=canBackList.getItemAtIndex(i);
				if(getUrl().equals(  item.getUrl()  ) )
				{
					int backOrForwardStep=i-(canBackList.getCurrentIndex())-1;
					Log.w("wae_test", "goBack steps : "+backOrForwardStep);
					goBackOrForward(backOrForwardStep);
					return;
				}
			}
		}
		else
		{
			boolean backSuccess=false;
			//优先回退到历史中以 mOneBackStepUrl 为前缀的url
			int pos=-1;
			try{
				// Walks back from the entry before the current one, with pos tracking the step.
				// For [P/home, X, Y] at index 2 and prefix "P/", X gives pos -2 and P/home matches
				// at -2. The prefix is cleared only on a match.
				for(int i=canBackList.getCurrentIndex()-1 ; i>=0 ;i--)
				{
					WebHistoryItem item=canBackList.getItemAtIndex(i);
					if(  item.getUrl().startsWith(mOneBackStepUrl)  )
					{
						goBackOrForward(pos);
						backSuccess=true;
						mOneBackStepUrl=null;
						return;
					}
					pos--;
				}
			}finally{
				//没有找到   退回一步
				if(!backSuccess && mOneBackStepUrl!=null )
				{
					goBackOrForward(-1);
				}
			}
		}
		
	}
	
	/**
	 * Identity rests on viewID alone, which keeps the HashSet in beMonitoredList consistent with
	 * equals.
	 */
	@Override
	public int hashCode() 
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + viewID;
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
		WaeWebView other = (WaeWebView) obj;
		if (viewID != other.viewID)
			return false;
		return true;	
	}

	@Override
	public void destroy() {
		log(this + "will destory ");
		this.atouchViews.clear();
		if(jsObjectHelper!=null)
		{

			// Objects are destroyed over a copy of the pool's values, so any change destory makes
			// to objectPool cannot disturb the loop; the pool is cleared afterwards.
			HashMap<Integer, WaeAbstractJsObject> map=jsObjectHelper.objectPool;
			if(map!=null)
			{
				if(map.size()>0)
				{
					Collection<WaeAbstractJsObject> objs=map.values();
					Collection<WaeAbstractJsObject> newObjs=new ArrayList<WaeAbstractJsObject>(objs.size());
					newObjs.addAll(objs);
					Iterator<WaeAbstractJsObject> it=newObjs.iterator();
					while(it.hasNext())
					{
						WaeAbstractJsObject o=it.next();
						o.destory();
					}
					newObjs.clear();
				}
				map.clear();
			}

		}
		if( this.waeparams != null ) {
			this.waeparams.destory();
			this.waeparams = null;
		}
		if( this.jsObjectHelper != null ) {
			this.jsObjectHelper.destory();
			this.jsObjectHelper = null;
		}

		// Disabling the view turns any still-queued runnables from loadUrlOnUIThread and the exec
		// methods into no-ops.
		this.setEnabled(false);
		this.destroyDrawingCache();
		
		// freeMemory runs only when the current thread's id is 1.
		if( Thread.currentThread().getId() == 1) 
			freeMemory();
		
		if( beMonitoredList != null) {
			this.beMonitoredList.clear();
			this.beMonitoredList = null;
		}
		
		if( waeWebChromeClient != null  ) {
			this.waeWebChromeClient.destroy();
			this.waeWebChromeClient = null;
		}
		
		super.destroy();
		// activity is cleared last, so later exec and load calls return early instead of posting
		// to it.
		activity = null;
	}

}
