/*
 * Sets the launcher's portal, home URL, back behaviour, database mode, UI mode and WebView user
 * agent before handing over to the parent onCreate, then configures the video player cache.
 */
package com.prisavo.wae.cloud.launcher;

import android.os.Bundle;
import android.util.Log;

import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.jsobject.Media.VideoPlayerNew;

import net.fs.client.FSClient;

public class HomeActivity extends TvLauncherActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        portal_page = "portal_31/html/xtream.html";
        portal_config = "download/ZIP_CONFIG_31.xml";

        use_Home_Url = "tvas://portal.example:16311/";

        // Route the portal through the local acceleration client
        int port = FSClient.initAccelClient("portal.example", 16310, 16310);
        // The home URL points at the loopback address, on the port the acceleration client
        // returned for the portal host.
        use_Home_Url = "tva://127.0.0.1:" + port + "/";
        Log.d("Wae", "user local acc port: " + port);

        backAction = WaeSettings.BackAction.EXIT_DBBACK_LAST;

        WaeActivity.dbMode = 2;
        start_p2p_oncreate = true;

        ForceHome = true;

        WaeSettings.s().uimode = WaeSettings.FORCE_TV_UI.UI1080;

        WaeSettings.s().hideTvaUpdateProgress = true;
        WaeSettings.s().setWebViewUserAgent("Mozilla/5.0 (iPhone; CPU iPhone OS 6_0 like Mac OS X) AppleWebKit/536.26 (KHTML, like Gecko) Version/6.0 Mobile/10A403 Safari/8536.25");

        // Every field and setting above is assigned before this call, so they are in place when
        // the parent's setup runs.
        super.onCreate(savedInstanceState);


        // The two sizes are 524,288,000 bytes (500 MiB) and 524,288 bytes (512 KiB).
        VideoPlayerNew.setCachePath(getCacheDir().getAbsolutePath(), 500L * 1024 * 1024, 512L * 1024);
    }
}
