/*
 * Wraps a WaeWebView as a child view of a host view, built on the UI thread when _create runs.
 * Pages loaded in it get a "parentWebview" bridge: its exec runs script on the host view, and its
 * sendEvent turns calls into messages tagged with this object's id. open resolves URLs against the
 * host page, Back and Escape presses become "Back" messages, and hide and close report "Hide" and
 * "Close".
 */
package com.prisavo.wae.jsobject.UI;

import android.graphics.Rect;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.WaeWebView;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.net.MalformedURLException;
import java.net.URL;

public class IWeb extends IView {
    /**
     * Typed handle to the same web view stored in iview; null until the UI-thread runnable in
     * _create has run, and again after destory.
     */
    WaeWebView iweb=null;
    @Override
    protected void init() {
        super.init();
    }
    @Override
    public void _create() {
        // iview is set only inside the runnable below, so this check sees a view only after an
        // earlier creation has finished on the UI thread.
        if (iview != null) {
            return;
        }
        view.activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                handler=new Handler();
                iweb = new WaeWebView(view.activity) {
                    @Override
                    protected void init() {
                        super.init();
                        WaeSettings.s();
                        WaeSettings.defaultBackgroundColor=0x01000000;
                        getSettings().setUseWideViewPort(false);
                        DisplayMetrics metrics = new DisplayMetrics();
                        view.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                        // Scales the page as a percentage of a 1920-pixel width using integer
                        // division, so a 1280-pixel-wide display gives 1280*100/1920 = 66.
                        setInitialScale((int) metrics.widthPixels * 100 / 1920);

                        hookJsKey();
                        addJavascriptInterface(new Object() {
                            @JavascriptInterface
                            public void exec(String s) {
                                view.execScriptLineAsync(s);
                            }
                            @JavascriptInterface
                            public void sendEvent(String name, String data) {
                                MessageManager.sendMessage(view, objectId, name, data);
                            }
                        }, "parentWebview");
                    }

                    @Override
                    public boolean dispatchKeyEvent(KeyEvent event) {
                        // Only key-down Back and Escape are consumed and reported with their key
                        // code. The matching key-up and all other keys go through normal web view
                        // handling.
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            int keyCode = event.getKeyCode();
                            switch (keyCode) {
                                case KeyEvent.KEYCODE_BACK:
                                case KeyEvent.KEYCODE_ESCAPE: {
                                    MessageManager.sendMessage(view, objectId, "Back", event.getKeyCode());
                                    return true;
                                }
                            }
                        }
                        return super.dispatchKeyEvent(event);
                    }

                    @Override
                    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
                        Log.d("IWeb","onFocusChanged: "+focused+" : "+direction+" : "+previouslyFocusedRect);
                        super.onFocusChanged(focused, direction, previouslyFocusedRect);
                    }
                };
                iview = iweb;
            }
        });
    }
    Handler handler=null;
    public void open(final String in_url) {
        view.activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // A relative path is resolved against the host view's current page, so page.html
                // next to a host at .../app/index.html becomes .../app/page.html. If either URL
                // cannot be parsed, the input is loaded unchanged.
                String url=in_url;
                try {
                    String u = view.getUrl();
                    Log.d("IWeb","current url : "+u);
                    URL base = new URL(u);
                    URL abs = new URL(base, url);
                    url=abs.toString();

                } catch (MalformedURLException e) {
                }
                Log.d("IWeb","loadurl: "+url);
                iweb.loadUrl(url);
            }
        });
    }

     @Override
     public void destory(){
     	Log.d("IWeb","clean data before IView clean...");
     	// Hides the view and replaces its content with an empty text page before the base class
     	// cleanup runs.
     	iweb.setVisibility(View.GONE);
     	iweb.loadData("", "text/plain", "UTF-8");
     	iweb=null;
     	super.destory();
     }

    @Override
    public void hide() {

        super.hide();
        MessageManager.sendMessage(view, objectId, "Hide", 0);
    }
    @JavascriptInterface
    public void close(int code, String reason) {

        // hide already sends "Hide", so listeners get "Hide" first and then "Close" with the code
        // and reason.
        hide();
        MessageManager.sendMessage(view, objectId, "Close", code, reason);
    }
    @JavascriptInterface
    public void exec(String s) {

        // Unlike the bridge's exec, this runs the script line in the child web view, not in the
        // host view.
        iweb.execScriptLineAsync(s);
    }

}
