/*
 * Starts the settings web app: loads the bundled config.xml, runs the base activity setup, opens a
 * full-screen window that keeps the screen on, starts the default-database service, widens the web
 * permissions, and loads the settings HTML page from the app's assets.
 */
package com.prisavo.wae.cloud.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.talmefen.ott.v2017.R;
import com.prisavo.db.InitDefaultDBService;
import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaeSettings;

import java.io.IOException;

public class StartActivity extends WaeActivity {
	
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The config is loaded before super.onCreate so the base activity sees it; if the asset
        // can't be read, the error is printed and startup goes on without it.
        try {
			this.initConfig(this.getAssets().open("config.xml"));
		} catch (IOException e) {
			e.printStackTrace();
		}
        
	
		super.onCreate(savedInstanceState);
		
		// Window features are requested before startWebView inflates the layout, since Android
		// rejects feature requests after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        startService();
        String defaultString = WaeSettings.s().permissions.get("default");
        String extra = this.values.get("PERMISSIONS_CONFIG");
        WaeSettings.s().permissions.put("file://", defaultString + extra);
        WaeSettings.s().permissions.put("default", defaultString + extra);
        backAction = WaeSettings.BackAction.EXIT_LAST;
		startWebView(R.layout.main, R.id.main, "file:///android_asset/html/settings/index.html");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    /**
     * This no-argument overload is separate from Activity.startService(Intent), which it calls
     * with the service intent and this app's package name as an extra.
     */
    void startService(){
        Intent serviceIntent = new Intent(this, InitDefaultDBService.class);
        serviceIntent.putExtra("PACKAGE_NAME", "com.prisavo.wae.cloud.settings");
        startService(serviceIntent);
    }
}
