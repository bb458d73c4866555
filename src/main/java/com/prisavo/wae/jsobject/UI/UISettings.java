package com.prisavo.wae.jsobject.UI;

import android.app.Activity;

import com.prisavo.wae.WaeSettings;

/**
 * The UI resolution pages are designed for: "1080" (1920 wide) or "720" (1280 wide).
 */
public class UISettings {

	public static String getSavedResolution(Activity activity) {
		return WaeSettings.s().uimode == WaeSettings.FORCE_TV_UI.UI720 ? "720" : "1080";
	}
}
