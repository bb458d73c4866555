package com.prisavo.wae.tvapp;

import android.app.Activity;
import android.util.Log;

public class LivetvActivity extends Activity {

	/**
	 * The default P2P peer config, used by TvLauncherActivity.initP2PService when neither
	 * /sdcard/tva/peerconfig.ini nor cacheDir/peerconfig.ini exists. P2PManager.init2 writes it
	 * as path/peerconfig.ini for the native peer. The only section the code writes itself is
	 * "[cache]" (P2PManager.initconfig, which replaces the whole file with it when a debug cache
	 * dir is found), so every entry is optional and the plainest config is an empty one: the peer
	 * keeps its built-in defaults and no cache. It must not be null: writeconfig(null) throws.
	 * The debug flag does not change the text: the caller turns on P2PManager's debug itself
	 * (setDebug), and initconfig looks for the debug cache on its own (/sdcard/vodpeer.debug).
	 */
	public static String readP2Pconfig(boolean debug) {
		if (debug)
			Log.d("p2p vodpeer", "use the default (empty) peer config");
		return "";
	}
}
