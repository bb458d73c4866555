/*
 * Handles page lifecycle callbacks for WaeWebView instances. It routes tel:, geo:, mailto: and
 * media URLs to intents, and replaces failed pages with an error URL or a built-in error page. At
 * each page start it drops the previous page's non-persistent JS objects and resets the view's JS
 * helper state to 0. onLoadResource and onPageFinished then advance that state so the page-init
 * scripts run once per load, after which the state is 4. It can also serve requests from a local
 * cache, zoom narrow full-window views with a double tap, and hide the soft keyboard after Enter.
 */
package com.prisavo.wae;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.prisavo.tools.ui.WebViewZoomManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class WaeWebViewClient extends WebViewClient {
  /**
   * Time in milliseconds of the last error handled for a view with an error URL; -1 until the
   * first such error.
   */
  long last_error_time = -1;
  private Animation mAnimation = null;

  /**
   * URL of the last counted page start, so repeated starts for the same URL raise web_load_count
   * only once.
   */
  String last_url = null;

  /**
   * A scale change can move content, so the view's touch-view measurement and the double-tap zoom
   * check are both redone.
   */
  @Override
  public void onScaleChanged(final WebView view, float arg1, float arg2) {
    if (WaeWebChromeClient.isOutputConsoleMessage)
      Log.v("wae", "scalechanged... from " + arg1 + " to " + arg2);
    if (view instanceof WaeWebView) {
      ((WaeWebView) view).measureAtouchView();
    }
    measureWebViewScale(view);
  }

  @Override
  public void onReceivedError(WebView view, int erroCode, String description,
      String failingUrl) {
	  if(WaeWebChromeClient.isOutputConsoleMessage)
      Log.e("wae", "load page error! -->onReceivedErrorError Code :"
          + erroCode + " description:" + description + " failingUrl: "
          + failingUrl);

	  if(WaeWebChromeClient.isOutputConsoleMessage)
      Log.e("wae", "load page error! -->onReceivedError view is: " + view);
    if (view instanceof WaeWebView) {
      WaeWebView myview = (WaeWebView) view;
      myview.erroCode = erroCode;
      // With an error URL set, the first error loads it. A second error within 1000 ms (for
      // example at 5000 after one at 4400, a gap of 600) loads "Data Error!" instead of looping,
      // and then falls through to the page below.
      if (myview.errorUrl != null && myview.errorUrl.length() > 0) {
        long now = System.currentTimeMillis();
        if (now - last_error_time <= 1000) {
          view.loadDataWithBaseURL(null,
              "Data Error!", "text/html", "UTF-8", null);
          last_error_time = now;
        } else {
          myview.loadUrl(myview.errorUrl);
          last_error_time = now;
          return;
        }
      }
    }

    Log.w("wae", "load page error! -->onReceivedError errorCode is: "
        + erroCode + " description: " + description);

    // Reached for plain WebViews, for views without an error URL, and after the one-second case
    // above; this load replaces any page loaded just before it.
    view.loadDataWithBaseURL(
        null,
        "<meta charset='UTF-8'/>" +
        "<body style='background-color: black; color: white; font-size: 25px;'>"
            +
            "<div style='margin: 200px auto; text-align: center;'><h2>Fatal</h2> <p>Please retry later!<p>"
            + "</div></body>", "text/html", "UTF-8", null);
  }

  @Override
  public void onReceivedSslError(WebView view, SslErrorHandler handler,
      SslError error) {
    Log.e("wae", "load page error!-->onReceivedSslError");

    // The background is set to white before the decision on the certificate is left to the base
    // class.
    setWhiteBackground(view);

    super.onReceivedSslError(view, handler, error);
  }

  public void setAnimation(Animation aPlayingAnimation) {
    this.mAnimation = aPlayingAnimation;
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    // The animation starts for every navigation request, before the URL is classified, including
    // those handed to intents.
    if (mAnimation != null) {
      view.startAnimation(mAnimation);
    }

    if(WaeWebChromeClient.isOutputConsoleMessage)
    Log.d("wae", "load url : " + url);
    if (view instanceof WaeWebView) {
      final WaeWebView myview = (WaeWebView) view;
      // Checks run in order, and returning true stops the WebView from loading the URL itself. A
      // "tel:" URL opens the dialer, while "geo:" and "mailto:" open a viewer.
      if (url.startsWith("tel:")) {
        myview.startIntentByAction(url, Intent.ACTION_DIAL);
        return true;
      } else if (url.startsWith("geo:") ||
          url.startsWith("mailto:")) {
        myview.startIntentByAction(url, Intent.ACTION_VIEW);
        return true;
      } else if (url.endsWith(".mp4")) {
        Log.v("wae", "TODO, load mp4 in a new page with video tag!");
        return true;
      } else if (url.endsWith(".3gp")) {
        Log.v("wae", "TODO and to test to play a video in external activity!");
        myview.startIntentByMime(url, "video/*");
        return true;
      } else if (url.endsWith(".mp3")) {
        Log.v("wae", "TODO and to test to play a audio in external activity!");
        myview.startIntentByMime(url, "audio/*");
        return true;
      } else if (url.toLowerCase().indexOf("tva") == 0) {
        myview.loadUrl(url);
        return true;
      }
      // savedUrl records only URLs that fall through to default handling.
      myview.savedUrl = url;
    }
    return super.shouldOverrideUrlLoading(view, url);
  }

  @Override
  public void onPageStarted(WebView view, final String url, Bitmap favicon) {
    super.onPageStarted(view, url, favicon);
    if (!(view instanceof WaeWebView)) {
      WaeDialog.message(view.getContext(), "System Error!",
          "System meet a fatal error, data type is invalid!");
      if(WaeWebChromeClient.isOutputConsoleMessage)
      Log.v("wae", "fatal: non waewebview when loading " + url);
      view.stopLoading();
      return;
    }

    final WaeWebView myview = (WaeWebView) view;
    // Restores the view's own colour at each start, undoing the white set on an SSL error.
    myview.setBackgroundColor(myview.backgroundColor);
    myview.invalidate();

    if (myview == null || myview.activity == null)
      return;
    if (last_url == null || !last_url.equals(url)) {
      myview.activity.web_load_count++;
      last_url = url;
    }

    if (myview.isCanbeMonitored() && myview.beMonitoredList != null && !myview.beMonitoredList.isEmpty()) {
      for (WaeWebView beMonitor : myview.beMonitoredList) {
        beMonitor.broadcastStatus(WaeWebView.WebViewStatus.PageStarted,
            url);
      }
    }
    if (myview == null)
      return;
    if (myview.jsObjectHelper == null)
      return;
    // State 0 restarts the per-page sequence that onLoadResource and onPageFinished advance.
    myview.jsObjectHelper.setState(0);

    // drop every non-persistent js object left from the previous page, but those a page put in the pools
    final HashMap<Integer, WaeAbstractJsObject> objectPool = myview.jsObjectHelper.objectPool;
    if (objectPool != null && objectPool.size() > 0) {
      Collection<WaeAbstractJsObject> tasks=objectPool.values();
      // Iterates over a copy because objects are removed from objectPool inside the loop.
      Collection<WaeAbstractJsObject> t= new ArrayList<>(tasks.size());
      t.addAll(tasks);
      try {
        WaeAbstractJsObject removed;

        for (WaeAbstractJsObject object : t) {
          // Objects that are persistent by type, or held in the persistent or singleton pools,
          // survive the page change.
          if (object instanceof WaePersistentJsObject || myview.jsObjectHelper.persistentObjectPool.containsValue(object)
              || myview.jsObjectHelper.singletonObjectPool.containsValue(object))
            continue;
          removed = myview.jsObjectHelper.objectPool.remove(object.getObjectId());
          Log.d("wae", "Check Js Object: remove "+object.getObjectId()+":"+removed);
          removed.destory();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      t.clear();
    }
  }

  /**
   * Runs the global "_js_pageinit" script, then the view's own preloadJS if any, both
   * synchronously, and finally marks the helper state 4.
   */
  protected void execInitJsCode(WaeWebView webview,
      boolean triggerTvaInitializedOnly) {
    webview.execScriptBlockSync(WaeSettings.s().preloadScripts.get("_js_pageinit"));
    if (webview.preloadJS != null) {
      webview.execScriptBlockSync(webview.preloadJS);
    }
    webview.jsObjectHelper.setState(4);
  }

  @Override
  public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
    if (WaeSettings.s().useLocalImageCache) {
      WaeWebviewCache cacheHandler = WaeWebviewCache.getWaeWebviewCache();
      // The cache is created on first use, rooted in the app cache directory for an internal home
      // and in the TVA home otherwise.
      if (cacheHandler == null)
        if (WaeSettings.s().getHomeType() == WaeSettings.TVA_HOME_TYPE.INTERNAL)
          cacheHandler = WaeWebviewCache.initWaeWebviewCache(view.getContext()
              .getCacheDir().getAbsolutePath());
        else
          cacheHandler = WaeWebviewCache.initWaeWebviewCache(WaeSettings
              .s().getTVAHOME(view.getContext()));
      // URLs the cache doesn't support go to normal loading; a cached hit is returned directly,
      // else the cache fetches and returns the response.
      if (!cacheHandler.supportCache(url))
        return super.shouldInterceptRequest(view, url);
      WebResourceResponse rs = cacheHandler.getCachedResponse(url);
      if (rs != null)
        return rs;
      return cacheHandler.loadAndResponse(url);
    }
    return super.shouldInterceptRequest(view, url);
  }

  @Override
  public void onLoadResource(WebView view, String url) {
    super.onLoadResource(view, url);
    WaeWebView myview = (WaeWebView) view;
    if (myview == null || myview.jsObjectHelper == null) {
      Log.v("wae", " myview.jsObjectHelper or  myview.jsObjectHelper is null ");
      return;
    }

    // The first resource moves state 0 to 1 and the second moves 1 to 2. The third runs page init
    // (state 3, then 4), but only when loadJsOnLoading is set; otherwise the state stays 2 until
    // onPageFinished.
    if (myview.jsObjectHelper.state() == 0) {
      myview.jsObjectHelper.setState(1);
    } else if (myview.jsObjectHelper.state() == 1) {
      myview.jsObjectHelper.setState(2);
    } else if (myview.jsObjectHelper.state() == 2) {
      if (!WaeSettings.s().loadJsOnLoading) {
        Log.v("wae",
            "loadJsOnLoading is false, don't exec init js code , until page is loaded!");
        return;
      }
      myview.jsObjectHelper.setState(3);
      myview.jsObjectHelper.onPageInitialized();
      execInitJsCode(myview, false);
    }
  }

  /**
   * Shared by all instances and called on every page finish, before any null check on the view.
   */
  static OnFinish mOnFinish;

  public static void setOnFinish(OnFinish Finish) {
    mOnFinish = Finish;
  }

  public interface OnFinish {
    public void OnFinish();
  }

  @Override
  public void onPageFinished(WebView view, String agr1) {
    super.onPageFinished(view, agr1);
    if (mOnFinish != null)
      mOnFinish.OnFinish();
    final WaeWebView myview = (WaeWebView) view;
    if (myview == null || myview.jsObjectHelper == null) {
      return;
    }
    // Runs init here only if onLoadResource hasn't; states 3 and 4 mean it already ran for this
    // page.
    if (myview.jsObjectHelper.state() < 3) {
      myview.jsObjectHelper.setState(3);
      myview.jsObjectHelper.onPageInitialized();
      execInitJsCode(myview, false);
    }

    if (myview.isCanbeMonitored() && myview.beMonitoredList != null && !myview.beMonitoredList.isEmpty()) {
      for (WaeWebView beMonitor : myview.beMonitoredList) {
        beMonitor.broadcastStatus(WaeWebView.WebViewStatus.PageFinished,
            agr1);
      }
    }

    // Focus goes to the view after each load, so key events reach the page.
    myview.requestFocus();

    measureWebViewScale(view);
  }

  public void setWhiteBackground(WebView webview) {
    webview.setBackgroundColor(Color.WHITE);
    webview.invalidate();
  }

  /**
   * Uses the shared default colour rather than the view's own backgroundColor.
   */
  public void setBlackBackgroud(WebView webview) {
    webview.setBackgroundColor(WaeSettings.defaultBackgroundColor);
    webview.invalidate();
  }

  private void measureWebViewScale(final WebView view) {
    Log.v("wae", "measureWebViewScale... view " + view);
    int hTmp = 0;
    final int viewWidth = view.getWidth();
    Log.v("wae", "measureWebViewScale... viewWidth " + viewWidth);
    // A width of 0 means the view isn't laid out yet, so nothing is measured.
    if (viewWidth == 0)
      return;
    if (view instanceof WaeWebView) {
      WaeWebView wave = (WaeWebView) view;
      hTmp = 540;
      // narrow full-window view: zoom in with a double tap once it is laid out
      if (viewWidth < hTmp && wave.activity.getWindow()
          .getDecorView().getWidth() == viewWidth) {
        wave.activity.uiHandler.postDelayed(new Runnable() {
          @Override
          public void run() {
            System.out.println("doDoubleTap" + view.getScale());
            // The scale is read again when the task runs 20 ms later, and the double tap is
            // applied only at a scale of 1 or more.
            if (view.getScale() >= 1)
              WebViewZoomManager.doDoubleTap(view);
          }
        }, 20);
      }
    }
  }

  /**
   * Default behaviour is kept for redirects, form resubmission, history, HTTP auth and key
   * overrides.
   */
  @Override
  public void onTooManyRedirects(WebView view, Message cancelMsg,
      Message continueMsg) {
    super.onTooManyRedirects(view, cancelMsg, continueMsg);
  }
  @Override
  public void onFormResubmission(WebView view, final Message dontResend,
      final Message resend) {
    super.onFormResubmission(view, dontResend, resend);
  }
  @Override
  public void doUpdateVisitedHistory(WebView view, String url,
      boolean isReload) {
    super.doUpdateVisitedHistory(view, url, isReload);
  }
  @Override
  public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
      String host, String realm) {
    super.onReceivedHttpAuthRequest(view, handler, host, realm);
  }
  @Override
  public boolean shouldOverrideKeyEvent(final WebView view, final KeyEvent event) {
    return super.shouldOverrideKeyEvent(view, event);
  }

  @Override
  public void onUnhandledKeyEvent(final WebView view, final KeyEvent event) {
    Log.d("WAE", "onUnhandledKeyEvent: " + event.getKeyCode() + ":"
        + (event.getAction() == KeyEvent.ACTION_DOWN));
    // Enter is handled here only for a WaeWebView with an onImeClosedListener; every other key
    // goes to the base class.
    if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
        && view instanceof WaeWebView) {
      final WaeWebView waeView= (WaeWebView)view;
      if (waeView.onImeClosedListener != null) {
    	  final InputMethodManager imm = (InputMethodManager) ((WaeWebView)view).activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
          Log.d("SoftInput", "SoftInput Enter in webviewclient: imm.isActive():  "+imm.isActive());
          // If the input method is active, it is hidden 50 ms later and then the listener runs.
          // The early return keeps the key from the base class.
          if(imm.isActive()) {
            // hide the keyboard shortly after the Enter key
            waeView.postDelayed(new Runnable() {
              @Override
              public void run() {
            	  imm.hideSoftInputFromWindow(waeView.getWindowToken(), 0);
            	  waeView.onImeClosedListener.run();
              }
            }, 50);
            return;
          }
      }
    }
    super.onUnhandledKeyEvent(view, event);
  }
}
