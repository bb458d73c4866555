/*
 * Shows one web page in a WaeWebView that fills the screen, applying an optional theme and
 * orientation from intent extras, with the URL taken from the "url" extra or else the intent data.
 * The page is scaled so that a 1920-pixel-wide layout fits the screen width, and Back blanks the
 * web views and closes the activity.
 */
package com.prisavo.wae.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaeDialog;
import com.prisavo.wae.WaeWebView;

public class WindowActivity extends WaeActivity
{
	public static final String ORIENTATION = "ORIENTATION";
	public static final String THEME = "THEME";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Intent intent = getIntent();
		// Integer.MIN_VALUE marks an absent extra; the theme is set before the base onCreate runs.
		int theme = intent.getIntExtra(THEME, Integer.MIN_VALUE);
		if (theme != Integer.MIN_VALUE) {
			setTheme(theme);
		}
		super.onCreate(savedInstanceState);
		int origin = intent.getIntExtra(ORIENTATION, Integer.MIN_VALUE);
		if (origin != Integer.MIN_VALUE) {
			setRequestedOrientation(origin);
		}
		LinearLayout layout = new LinearLayout(this);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		String url = intent.getStringExtra("url");
		if (url == null || url.length() == 0)
		{
			url = intent.getDataString();
		}

		if (url == null || url.length() == 0)
		{
			WaeDialog.alert(this, "", "No Valid Data!", null);
			return;
		}
		WaeWebView webView = startWebView(layout, layout, url);
		webView.getSettings().setUseWideViewPort(true);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		webView.activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		// Scale is a percentage of screen width over 1920, with integer division: 1080 pixels
		// gives 56.
		webView.setInitialScale(displayMetrics.widthPixels * 100 / 1920);
		webView.hookJsKey();
	}

	@Override
	public void onBackPressed()
	{
		if (views != null && views.size() > 0)
		{
			for (View v : views)
			{
				if (v instanceof WaeWebView)
				{
					WaeWebView wv = (WaeWebView) v;
					Log.d("webview", "GoBack ");
					// Each web view's content is replaced by an empty page before the activity
					// finishes, rather than going back in its history.
					wv.loadData("", "text/html", "utf-8");
				}

			}
		}

		this.finish();
	}
}
