/*
 * Connects a WaeWebView to the browser-side callbacks of WebView: JavaScript alert, confirm and
 * prompt dialogs, geolocation prompts, storage quota growth, console output, page progress, popup
 * windows and full-screen video. A dialog goes through the custom WaeDialog hook when one is set,
 * else through the stock WaeDialog helpers, and the string the dialog reports decides the
 * JsResult. The client shares static state with WaeWebView: onCreateWindow and onCloseWindow both
 * adjust the open view count, and closing also clears the alias map entries for the view.
 * prevCallback holds the current custom view callback so a later show, a progress report of
 * exactly 10 or the end of a video can release it.
 */
package com.prisavo.wae;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.prisavo.wae.jsobject.Internationalization;
import com.prisavo.wae.jsobject.UI.UISettings;

import java.io.IOException;
import java.io.Writer;

public class WaeWebChromeClient extends WebChromeClient {
	/**
	 * The view this client serves; after destroy it is null, and the geolocation and progress
	 * handlers then return early.
	 */
	private WaeWebView myview = null;
	/**
	 * Callback of the custom (full-screen) view now on screen; it is released before another one
	 * replaces it.
	 */
	private WebChromeClient.CustomViewCallback prevCallback = null;
	
	/**
	 * Shared by all instances and created on first use by getDefaultVideoPoster.
	 */
	public static Bitmap poster = null;
	public static boolean isOutputConsoleMessage = false;
	/**
	 * When set, every console message is also written here; it is reset to null after its first
	 * write failure, so no further writes are tried.
	 */
	public static Writer consoleWriter = null;
	
	public void destroy(){
	    myview = null;
	    prevCallback = null;
	}

	public WaeWebChromeClient(WaeWebView my){
		super();
		myview = my;
		prevCallback = null;
	}
 

	@Override
	public void onGeolocationPermissionsShowPrompt(final String origin,
			final GeolocationPermissions.Callback callback) {
		// With no view there is nowhere to show a dialog, so the request is denied at once; the
		// final false means the decision is not retained.
		if(myview == null){
			callback.invoke(origin, false, false);
			return;
		}
		WaeDialog.confirm(myview.activity,
				WaeSettings.s().confirmTitle, origin + " wants to use your location. Allow?",
				new WaeDialog.OnCloseListener() {
					@Override
					public void onClose(Context ctx, String string) {
						// Accepts either the literal "ok" or the platform's localized OK label,
						// ignoring case.
						boolean allow = "ok".equalsIgnoreCase(string)
								|| (ctx != null && ctx.getString(android.R.string.ok).equalsIgnoreCase(string));
						callback.invoke(origin, allow, false);
					}
				});
		super.onGeolocationPermissionsShowPrompt(origin, callback);
	}

	@Override
	public void onReachedMaxAppCacheSize(long requiredStorage, long quota,
			WebStorage.QuotaUpdater quotaUpdater) {
		
		// Asks for twice the required size up to maxCacheSize, e.g. 3 MiB required gives 6 MiB,
		// while 10 MiB required would give 20 MiB and is capped at 16 MiB.
		long newQuota = requiredStorage*2;
		if(newQuota < WaeSettings.s().maxCacheSize){
			quotaUpdater.updateQuota(newQuota);
		}
		else{
			quotaUpdater.updateQuota(WaeSettings.s().maxCacheSize);
		}  	    
	}

	@Override
	public void onExceededDatabaseQuota(String url, String databaseIdentifier,
			long quota, long estimatedDatabaseSize, long totalQuota,
			WebStorage.QuotaUpdater quotaUpdater) {
		// Same doubling against maxDbSize, e.g. an estimate of 1 MiB gives 2 MiB and an estimate
		// of 3 MiB is capped at 4 MiB.
		long newQuota = estimatedDatabaseSize*2;		 
		Log.v("wae","quota increased! "+newQuota);
	    if(newQuota < WaeSettings.s().maxDbSize){
	    	quotaUpdater.updateQuota(newQuota);
	    }else{
	    	quotaUpdater.updateQuota(WaeSettings.s().maxDbSize);
	    }
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

		if (consoleWriter != null)
		{
			
	        String page = consoleMessage.sourceId();
	        // A message with no source falls back to "--" plus the current URL, or "--" alone when
	        // the view is gone.
	        if(page == null || page.isEmpty())
	        {
	                page = (myview == null ? "--" : ("--" + myview.getUrl()) );
	        }
	        try {
				consoleWriter.write("[" + page + "][" + consoleMessage.lineNumber() + "]" + "\t" + consoleMessage.message() + "\r\n");
				consoleWriter.flush();
			} catch (IOException e) {
				Log.d("wae", " onConsoleMessage consoleWriter meet ex: " + e.getLocalizedMessage());
				consoleWriter = null; // no more write again;
			}
		}
		// Returning true marks the message handled whether or not it was logged, so it reaches
		// logcat only through the line below, when isOutputConsoleMessage is set.
		if(!isOutputConsoleMessage)
		{
			return true;
		}
		String page = consoleMessage.sourceId();
		if(page == null || page.isEmpty())
		{
			page = (myview == null ? "--" : ("--" + myview.getUrl()) );
		}
		Log.d("wae", "[" + page + "][" + consoleMessage.lineNumber() + "]"
				+ "\t" + consoleMessage.message());
		return true;
	}

	/**
	 * uses WaeDialog.customAlertDialog when set;
	 */
	@Override
	public boolean onJsAlert(WebView view, String url, String message,
			final JsResult result) {
		// A custom alert hook, when set, replaces the stock dialog.
		if(WaeDialog.customAlertDialog != null){
			WaeDialog.customAlertDialog.show(myview.activity, message, new WaeDialog.OnCloseListener() {
				@Override
				public void onClose(Context ctx, String string) {
					// Only an "ok" result confirms; any other string, null included, cancels, and
					// the page's alert returns in either case.
					if("ok".equalsIgnoreCase(string)){
						result.confirm();
					}else{
						result.cancel();
					}
				}
			});
			return true;
		}
		WaeDialog.alert(myview.activity,
				WaeSettings.s().alertTitle, message,
				new WaeDialog.OnCloseListener() {
					@Override
					public void onClose(Context ctx, String string) {
						if ("ok".equalsIgnoreCase(string)) {
							result.confirm();
						} else {
							result.cancel();
						}
					}
				});

		return true;
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message,
			final JsResult result) {
		// A custom confirm hook, when set, replaces the stock dialog; the page's confirm gets true
		// only for "ok".
		if(WaeDialog.customConfirmDialog != null){
			WaeDialog.customConfirmDialog.show(myview.activity, message, new WaeDialog.OnCloseListener() {
				@Override
				public void onClose(Context ctx, String string) {
					if("ok".equalsIgnoreCase(string)){
						result.confirm();
					}else{
						result.cancel();
					}
				}
			});
			return true;
		}
		WaeDialog.confirm(myview.activity,
				WaeSettings.s().confirmTitle, message,
				new WaeDialog.OnCloseListener() {
					@Override
					public void onClose(Context ctx, String string) {
		
						if ("ok".equalsIgnoreCase(string)) {
							result.confirm();
						} else {
							result.cancel();
						}
					}
				});
		return true;
	}

	@Override
	public boolean onJsPrompt(WebView view, String url, String message,
			String defaultValue, final JsPromptResult result) {
		if(WaeDialog.customPromptDialog != null){
			WaeDialog.customPromptDialog.show(myview.activity, message, defaultValue, new WaeDialog.OnCloseListener() {
				@Override
				public void onClose(Context ctx, String string) {
					// Any non-null string, even an empty one, becomes the prompt's return value;
					// null cancels, which makes the page's prompt return null.
					if(string != null)
					{
						result.confirm(string);
					}else{
						result.cancel();
					}
				}
			});
			return true;
		}
		WaeDialog.prompt(myview.activity,
				WaeSettings.s().confirmTitle, message, defaultValue,
				new WaeDialog.OnCloseListener() {
					@Override
					public void onClose(Context ctx, String string) {
						if (string != null) {
							result.confirm(string);
						} else {
							result.cancel();
						}
					}
				});
		return true;
	}

	@Override
	public void onRequestFocus(WebView view) { 
		super.onRequestFocus(view);
	}

	@Override
	public void onReceivedTitle(WebView view, String title) { 
		super.onReceivedTitle(view, title);
	}

	@Override
	public void onReceivedIcon(WebView view, Bitmap icon) { 
		super.onReceivedIcon(view, icon);
	}

	@Override
	public void getVisitedHistory(ValueCallback<String[]> callback) { 
		super.getVisitedHistory(callback);
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);
		
		if(myview == null){ return; }
		
		// The test is for equality, so the release happens only when WebView reports exactly 10.
		if(newProgress == 10){
			// release a pending custom view callback once a new page starts loading
			if(prevCallback != null){
				prevCallback.onCustomViewHidden();
			}
			prevCallback = null;
		}
		// The activity's progress view is shown while loading and hidden once progress reaches
		// 100.
		if(myview.activity.addingView != null){
			View pgView = myview.activity.addingView.getProgressView();
			if(pgView != null){
				if(!pgView.isShown()){
					myview.activity.show(pgView,-1,false);
				}
				if(newProgress == 100){
					myview.activity.hide(pgView);
				}
			}
		}
		// Each view that monitors this one receives the new progress as a decimal string, e.g.
		// "45".
		if(myview.isCanbeMonitored() && myview.beMonitoredList != null && !myview.beMonitoredList.isEmpty()){
			for(WaeWebView v : myview.beMonitoredList){
				 v.broadcastStatus(WaeWebView.WebViewStatus.ProgressChanged, newProgress+"");
			}
		}
	}

	@Override
	public boolean onCreateWindow(WebView view, boolean isDialog,
			boolean isUserGesture, Message resultMsg) { 
		Log.d("wae", "onCreateWindow");
		// With the default maxViewCount of 5, a new window is refused once five views are counted;
		// returning false tells WebView that no window was created.
		if(WaeWebView.totalViewsNum >= WaeSettings.s().maxViewCount){
			Log.v("wae", "max views has reached: "+WaeSettings.s().maxViewCount);
			WaeDialog.message(myview.activity, "FATAL", "Application Open Too Many Views!");
			return false;
		}
		if(!(view instanceof WaeWebView)){
			Log.v("wae", "fatal: view is not WaeWebView!");
			WaeDialog.message(myview.activity, "FATAL", "System Fatal Error, No Wae Object meet!");
			return false;
		}
		// The new view belongs to the activity of the view that asked for the popup.
		WaeActivity activ = ((WaeWebView)view).activity;
		WaeWebView wv = new WaeWebView(activ);
		// The view is put first in the activity's list and counted here; onCloseWindow later
		// subtracts it from the count.
		activ.views.addFirst(wv);		
		WaeWebView.totalViewsNum++;
		wv.getSettings().setUseWideViewPort(false);	
		//get the display size
		DisplayMetrics dm = new DisplayMetrics();
		wv.activity.getWindowManager().getDefaultDisplay().getMetrics(dm);		
	    
		String ui = UISettings.getSavedResolution(wv.activity);
		Log.d("UISetting", "UISettings.getSavedResolution " + ui);
		// Scales the page to the screen width, e.g. a 1280-pixel-wide display gives 100*1280/1920
		// = 66 for the 1080 layout and 100 otherwise (integer division).
		if( ui.equals("1080"))
		{
			wv.setInitialScale(100 * dm.widthPixels / 1920);
		}else
		{
			wv.setInitialScale(100 * dm.widthPixels / 1280);
		}
		Log.v("wae", "oncreatewindow , total views count is: "+WaeWebView.totalViewsNum);
		// Passing the new view through the WebViewTransport and sending the message lets WebView
		// load the popup into it; only then is it shown.
		WebView.WebViewTransport transport =  (WebView.WebViewTransport) resultMsg.obj;
		transport.setWebView(wv);
		resultMsg.sendToTarget();	
		activ.showView(wv);
		return true;
	}

	@Override
	public void onCloseWindow(WebView window) {
		Log.v("wae", "on close window ... total views:"+WaeWebView.totalViewsNum);
		// Closing the last view only asks whether to finish the activity; the count stays at 1 and
		// the view's objects and aliases are kept.
		if(WaeWebView.totalViewsNum == 1){
			// last view: ask before finishing
			WaeDialog.confirm(myview.activity, null, Internationalization.get("TAG_EXIT","Close ?") , new WaeDialog.OnCloseListener() {
				@Override
				public void onClose(Context ctx, String string) {
					if("ok".equalsIgnoreCase(string)){
						if(ctx instanceof Activity){
							((Activity)ctx).finish();
						}
					}

				}
			});
			return;
		}
		WaeWebView.totalViewsNum--;
		
		// clear all persistent objects that registered on this webview 
		myview.jsObjectHelper.persistentObjectPool.clear();
		// Every alias that points at this view is removed, not just the first one; copying the
		// keys first lets entries be removed inside the loop without iterating the live key set.
		if(WaeWebView.aliases.containsValue(myview)){
			// flush possible objects in WaeWebView.aliases
			Object[] obs = WaeWebView.aliases.keySet().toArray();
			for(int c=0;c<obs.length;c++){
				if(WaeWebView.aliases.get(obs[c]) == myview){
					WaeWebView.aliases.remove(obs[c]);
				}
			}
		}
		super.onCloseWindow(window);
	}

	@Override
	public Bitmap getDefaultVideoPoster() { 
		// A blank 400x400 ARGB_8888 bitmap is made once and reused by every instance.
		if(poster == null){
			poster = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);		
		} 
		return poster;
	}

	@Override
	public View getVideoLoadingProgressView() { 
		Log.v("wae", "getVideoLoadingProgressView");
		return super.getVideoLoadingProgressView();
	}

	@Override
	public void onHideCustomView() {
		Log.v("wae", "onHideCustomView");
		// Drops the callback and puts this client's WebView back on screen in place of the video.
		prevCallback = null;
		myview.activity.showView(myview);
	}
  
	@SuppressWarnings("deprecation")
	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		Log.v("wae", "onShowCustomView : "+view.toString());
		// The earlier custom view is released before the new callback is stored, so at most one is
		// held.
		if(prevCallback != null){
			prevCallback.onCustomViewHidden();
		}
		prevCallback = callback;
		// Only a FrameLayout whose focused child is a VideoView, while this view is in the
		// foreground, is handled: the video is taken out of the frame, shown by the activity
		// directly and started; any other custom view is not shown.
		if(view instanceof FrameLayout){
			final FrameLayout fment = (FrameLayout)view;
			if(fment.getFocusedChild() instanceof VideoView){
				if(myview.isForeground){
					final VideoView video = (VideoView)fment.getFocusedChild();
					fment.removeView(video);
					myview.activity.showView(video);
					video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						
						@Override
						public void onCompletion(MediaPlayer player) {
							Log.v("wae", "onCompletion video "+video.toString());
							video.stopPlayback();
							Log.v("wae", "onCompletion prevCallback "+String.valueOf(prevCallback));
							// Playback ends through the WebView's callback when one is held, else
							// directly through onHideCustomView.
							if(prevCallback != null){
								prevCallback.onCustomViewHidden();
							}
							else{
								onHideCustomView();
							}
						}
					});
					video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
						@Override
						public boolean onError(MediaPlayer player, int what, int extra) {
							Log.v("wae", "onError  ");
							video.stopPlayback();
							if(prevCallback != null){
								prevCallback.onCustomViewHidden();
							}
							else{
								onHideCustomView();
							}
							// Returning false leaves the error unhandled, which makes MediaPlayer
							// also invoke the completion listener.
							return false;
						}
					});
					video.setOnKeyListener(new View.OnKeyListener() {
						
						@Override
						public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
							Log.v("wae", "onKey  "+keyCode);
							// BACK ends the video the same way and is consumed; other keys pass
							// through to normal handling.
							if(keyCode == KeyEvent.KEYCODE_BACK){
								Log.v("wae", "onKey back "+keyCode+":"+prevCallback);
								if(prevCallback != null){
									prevCallback.onCustomViewHidden();
								}
								else{
									onHideCustomView();
								}
								return true;
							}
							return false;
						}
					});							
					video.start();
					
				}
			}
		}		
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onShowCustomView(View view, int requestedOrientation,
			CustomViewCallback callback) {
		Log.v("wae", "onShowCustomView 2: "+view.toString());		 
		super.onShowCustomView(view, requestedOrientation, callback);
	}

	@Override
	public boolean onJsBeforeUnload(WebView view, String url, String message,
			JsResult result) {

		return super.onJsBeforeUnload(view, url, message, result);
	}

	@Override
	public boolean onJsTimeout() {
		return super.onJsTimeout();
	}

	@Override
	public void onGeolocationPermissionsHidePrompt() {
		super.onGeolocationPermissionsHidePrompt();
	}

	@Override
	public void onConsoleMessage(String message, int lineNumber, String sourceID) {
		super.onConsoleMessage(message, lineNumber, sourceID);
	}

	@Override
	public void onReceivedTouchIconUrl(WebView view, String url,
			boolean precomposed) {
		super.onReceivedTouchIconUrl(view, url, precomposed);
	}
}
