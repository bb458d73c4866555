/*
 * Shows the app market as a web page. onCreate loads config.xml, widens web permissions and picks
 * a base URL, which is a local debug folder in debug mode. It then appends a page path taken from
 * the launch intent, after stripping leading slashes and rejecting parent segments. Stopping ends
 * the activity, the menu key runs updateZipData, and each resume notifies a download manager
 * obtained from the market plugin adapter.
 */
package com.prisavo.wae.cloud.market;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.talmefen.ott.v2017.R;
import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.WaeWebChromeClient;
import com.prisavo.wae.cloud.launcher.TvLauncherActivity;
import com.prisavo.wae.cloud.market.core.AppDownloadManager;
import com.prisavo.wae.pak.WaePackage;
import com.prisavo.wae.utils.Market.IAppDownloadManager;
import com.prisavo.wae.utils.Market.MarketPluginAdapter;

import java.io.IOException;

public class TvAppStoreActivity extends WaeActivity {
	private static final String TAG="TalmefenMarket";

	AppDownloadManager adm;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			// Config is read before super.onCreate; if the asset cannot be opened, the error is
			// only printed and startup continues.
			initConfig(getAssets().open("config.xml"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		super.onCreate(savedInstanceState);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		String default_per = WaeSettings.s().permissions.get("default");
		String ext_per = values.get("PERMISSIONS_CONFIG");
		WaeSettings.s().permissions.put("file://", default_per + ext_per);
		WaeSettings.s().permissions.put("default", default_per + ext_per);

		backAction = WaeSettings.BackAction.EXIT_LAST;

		String url =  getString(R.string.market_url);
		if(TvLauncherActivity.checkDebug(this)){
			url = "file://" + WaePackage.debug_root_path +"/market/";
			WaeWebChromeClient.isOutputConsoleMessage = true;
		}
		
		Bundle bundle = getIntent().getExtras();
		String file = null;
		if (bundle != null) {
			file = bundle.getString("url");
		}
		if (file == null || file.isEmpty()) {
			file = "app.html";
		}
		
		// Leading slashes are removed so the page resolves under the base URL, e.g. "//app.html"
		// becomes "app.html".
		while (file != null && file.startsWith("/")) {
			file = file.replaceFirst("/", "");
		}
		if (hasParentSegment(file)) {
			file = "app.html";
		}
		Log.v("WAE", "load-->" + url + file);
		startWebView(R.layout.main, R.id.main, url + file).hookJsKey();
	}
	
	/**
	 * Drops any query or fragment, percent-decodes the rest, then splits on either slash, so
	 * "x/%2E%2E/y.html" decodes to "x/../y.html" and returns true.
	 */
	private static boolean hasParentSegment(String file) {
		String path = file.split("[?#]", 2)[0];
		for (String seg : Uri.decode(path).split("[/\\\\]")) {
			if (seg.trim().equals("..")) {
				return true;
			}
		}
		return false;
	}

	  @Override
	    protected void onStop() {
	        super.onStop();
	        // Finishing on every stop means that returning to the market always creates the
	        // activity again.
	        finish();

	    }

	@Override
	protected void onDestroy() {
		Log.v(TAG, "OnDestroy");
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_MENU){
			updateZipData();
			// The key is reported as unhandled even after the update runs.
			return false;
		}
		return super.onKeyDown(keyCode,event);
	}
	
	@Override
	protected void onResume() {
		// The manager is kept only if it is an AppDownloadManager; otherwise the lookup is tried
		// again on the next resume.
		if(adm==null){
			MarketPluginAdapter mpa = MarketPluginAdapter.getInstance();
			if(mpa!=null){
				IAppDownloadManager i = mpa.getAppDownloadManager();
				if(i instanceof AppDownloadManager ){
					adm = (AppDownloadManager) i;
				}
			}
		}
		
		if(adm!=null) 
			adm.onInstallResume();
		super.onResume();
	}
}
