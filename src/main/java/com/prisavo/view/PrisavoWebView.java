/*
 * A WebView that, on gaining focus through onFocusChange, uses reflection to write a new value
 * into WebView's private "mDefaultScale" float. The value is WebViewSettingUtil.getInitScaleValue
 * for the stored activity divided by 100, so a returned 150 is written as 1.5f. Most constructors
 * record the Activity used for that lookup; the Context-only ones leave mActivity null.
 */
package com.prisavo.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

import com.prisavo.tools.ui.WebViewSettingUtil;

import java.lang.reflect.Field;

public class PrisavoWebView extends WebView implements View.OnFocusChangeListener {

	private Activity mActivity = null;

	/**
	 * Reflected handle to WebView.mDefaultScale, looked up on the first focus gain and reused
	 * afterwards.
	 */
	private Field mDefaultScaleField = null;

	private PrisavoWebView(Activity activity) {
		super(activity);
		mActivity = activity;
	}

	private PrisavoWebView(Activity activity, AttributeSet attrs) {
		super(activity, attrs);
		mActivity = activity;
	}

	public PrisavoWebView(Activity activity, AttributeSet attrs, int defStyle) {
		super(activity, attrs, defStyle);
		mActivity = activity;
	}

	private PrisavoWebView(Context context) {
		super(context);
	}

	private PrisavoWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private PrisavoWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Lets the view be built on one Context while the scale lookup uses a separately given
	 * Activity.
	 */
	public PrisavoWebView(Context context, Activity activity) {
		super(context);
		mActivity = activity;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			try {
				if (mDefaultScaleField == null) {
					// If this WebView implementation has no such field, NoSuchFieldException is
					// caught below and the scale stays unchanged.
					mDefaultScaleField = WebView.class.getDeclaredField("mDefaultScale");
					mDefaultScaleField.setAccessible(true);
				}
				mDefaultScaleField.setFloat(this, WebViewSettingUtil.getInitScaleValue(mActivity, false) / 100f);
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
		}
	}

}
