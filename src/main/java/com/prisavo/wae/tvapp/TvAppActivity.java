package com.prisavo.wae.tvapp;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaeDialog;
import com.prisavo.wae.WaeWebView;

/**
 * Opens a web app (action com.talmefen.cloud.wae.OPEN): extra "url" is the page, extra "viewport"
 * the page width it is laid out for (1920 when absent), scaled to the screen.
 */
public class TvAppActivity extends WaeActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String url = intent.getStringExtra("url");
		if (url == null || url.length() == 0)
			url = intent.getDataString();
		if (url == null || url.length() == 0) {
			WaeDialog.alert(this, "", "No Valid Data!", null);
			return;
		}
		int viewport = intent.getIntExtra("viewport", 1920);
		LinearLayout layout = new LinearLayout(this);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		WaeWebView webView = startWebView(layout, layout, url);
		webView.getSettings().setUseWideViewPort(true);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		webView.setInitialScale(displayMetrics.widthPixels * 100 / (viewport > 0 ? viewport : 1920));
		webView.hookJsKey();
	}
}
