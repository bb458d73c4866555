/*
 * Configures Android WebViews for this app by attaching the clients, enabling JavaScript and file
 * access, and in NRM mode fixing the initial scale and turning off user zoom. The initial scale
 * comes from getInitScaleValue, which stores its last result in the static scale_value, so a later
 * call with isNRM false returns that cached value. The remaining methods change the zoom through
 * reflection on non-public WebView members. Any lookup or invocation failure there is printed and
 * swallowed, and the WebView is left unchanged.
 */
package com.prisavo.tools.ui;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WebViewSettingUtil {

    private static final String Tag = "devlog_webview";

    private static final boolean DEBUG = false;
    /**
     * Last computed initial scale in percent. It starts at 100 and only getInitScaleValue with
     * isNRM true overwrites it.
     */
    private static int scale_value = 100;

    public static void FormatWebView(Activity activity, WebView wv,
                                     WebViewClient wvc, WebChromeClient wcc, boolean blockImage) {
        // Delegates with isNRM false, so the scale and zoom settings are not touched.
        FormatWebView(activity, wv, wvc, wcc, blockImage, false);
    }
    public static void FormatWebView(Activity activity, WebView wv,
            WebViewClient wvc, WebChromeClient wcc, boolean blockImage, boolean isNRM) {
        WebSettings settings = wv.getSettings();
        if (isNRM) {
            // Passes true so the scale is recomputed from the current display instead of taken
            // from the cached value.
            wv.setInitialScale(getInitScaleValue(activity, true));
            settingDefaultZoom(activity, settings);
        }
        // 0 is View.SCROLLBARS_INSIDE_OVERLAY, which draws the scrollbars over the content.
        wv.setScrollBarStyle(0);
        wv.setWebViewClient(wvc);
        wv.setWebChromeClient(wcc);

        // Images are blocked only when asked; a false flag leaves any earlier block setting as it
        // was.
        if (blockImage) {
            settings.setBlockNetworkImage(true);
        }
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setLightTouchEnabled(true);
        settings.setSaveFormData(false);
        settings.setSavePassword(false);
    }
    public static void FormatWebView(Activity activity, WebView wv){
        WebSettings settings = wv.getSettings();
            // Applies only the NRM scale and zoom settings and leaves the clients and other
            // settings as they are.
            wv.setInitialScale(getInitScaleValue(activity, true));
            settingDefaultZoom(activity, settings);
    }

    private static void settingDefaultZoom(Activity activity, WebSettings settings) {
        // Turns off built-in and pinch zoom so the initial scale set by the caller stays in
        // effect.
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int density = dm.densityDpi;
        settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
    }

    /**
     * Computes the initial scale in percent relative to a 1280x720 reference screen,
     * using whichever side limits a 16:9 layout.
     */
    public static int getInitScaleValue(Activity activity, boolean isNRM) {
        if (isNRM) {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            float width = dm.widthPixels;
            float height = dm.heightPixels;
            float targetW = 16.0f;
            float targetH = 9.0f;
            float scale = 0;
            // Compares the aspect ratios without dividing. It is true when the screen is wider
            // than 16:9, which makes the height the limiting side.
            if(height * targetW < width * targetH){
                // 144/2 is the integer 72, so scale is height/72. A 2560x1080 screen gives 1080/72
                // = 15.0.
                scale = height / (144/2);
            }else {
                // Otherwise the width divided by 128 is used: 1920x1080 gives 15.0 and 1280x720
                // gives 10.0.
                scale = width / (256/2);
            }
            Log.d("devlog_screen", "scale:"+scale);
            // Multiplying by ten gives percent, so 10.0 becomes 100 and 15.0 becomes 150. The cast
            // drops any fraction.
            scale_value = (int)(scale*10);
        }
        return scale_value;
    }

    @Deprecated
	public static void resetWebViewInitScale(Activity activity, WebView wv, boolean isNRM){
        Log.d("devlog", "aaaa");
        // Each zoomIn call zooms in one step, and a call can stop having an effect once the
        // maximum zoom is reached.
        wv.zoomIn();
        wv.zoomIn();
        wv.zoomIn();
        wv.zoomIn();
        wv.zoomIn();
        wv.zoomIn();
        wv.zoomIn();
    }

    @Deprecated
    public static void resetWebViewInitScale(WebView wv, float scale) {
        try {
            Class ScaleClazz = WebView.class;
            Class[] ParametersClazz = new Class[2];
            ParametersClazz[0] = float.class;
            ParametersClazz[1] = boolean.class;
            // Looks up the non-public zoomWithPreview(float, boolean). If it is absent,
            // NoSuchMethodException is printed and nothing changes.
            Method m = ScaleClazz.getDeclaredMethod("zoomWithPreview", ParametersClazz);
            m.setAccessible(true);
            m.invoke(wv, scale, true);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    public static void setScale(WebView wv, float scale){
        // A zero or negative scale is ignored.
        if(scale > 0){
            Field mActualScaleField;
            try {
                Log.d("devlog_scale", " start Scale Value "+ wv.getScale());
                // Writes the private mActualScale field directly. The logs before and after show
                // whether getScale reflects the new value.
                mActualScaleField = WebView.class.getDeclaredField("mActualScale");
                mActualScaleField.setAccessible(true);
                mActualScaleField.setFloat(wv, scale);
                Log.d("devlog_scale", " End Scale Value "+ wv.getScale());
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
	}

    public static void setNewZoomScale(WebView wv, float newScale,
            boolean caller_setInitScale, boolean caller_setNewZoomScale) {
        Log.d("devlog_scale", "setNewZoomScale");
    	Class ScaleClazz = WebView.class;
		Class[] ParametersClazz = new Class[3];
		ParametersClazz[0] = float.class;
		ParametersClazz[1] = boolean.class;
		ParametersClazz[2] = boolean.class;
        try {
            // Looks up WebView's non-public setNewZoomScale(float, boolean, boolean) and forwards
            // all three arguments. Any error is printed and the call has no effect.
            Method m = ScaleClazz.getDeclaredMethod("setNewZoomScale", ParametersClazz);
            m.setAccessible(true);
            m.invoke(wv, newScale, caller_setInitScale, caller_setNewZoomScale);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    	
    }
}
