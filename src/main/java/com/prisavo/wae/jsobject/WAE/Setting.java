/*
 * Passes script settings calls through to the shared WaeSettings object, the activity's back-key
 * behavior, the image cache and console logging.
 */
package com.prisavo.wae.jsobject.WAE;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.WaeWebChromeClient;
import com.prisavo.wae.WaeWebviewCache;

public class Setting extends WaeAbstractJsObject {

	public void save() {
		WaeSettings.s().save();
	}
	
	public void load() {
		WaeSettings.s().load();
	}
	
	@Override
	protected void init() {

	}
	
	public void setBackAction(String action) {
		// Compares the action case-insensitively with each of four names, so "Exit" selects EXIT.
		// An unknown string leaves backAction as it was. A null action throws NullPointerException
		// from compareToIgnoreCase.
		if ("skip".compareToIgnoreCase(action) == 0) {
			view.activity.backAction = WaeSettings.BackAction.SKIP;			
		} 
		if ("confirm".compareToIgnoreCase(action) == 0) {
			view.activity.backAction = WaeSettings.BackAction.CONFIRM;	
		} 
		if ("exit_last".compareToIgnoreCase(action) == 0) {
			view.activity.backAction = WaeSettings.BackAction.EXIT_LAST;
		}
		if ("exit".compareToIgnoreCase(action) == 0) {
			view.activity.backAction = WaeSettings.BackAction.EXIT;
		}
	}
	
	public void setUseLocalImageCache(boolean val) {
		WaeSettings.s().useLocalImageCache = val;
	}
	
	// Sets the local root directory of the image cache, creating the cache on first use
	public void setImageCacheRoot(String Root) {
		WaeWebviewCache cache = WaeWebviewCache.getWaeWebviewCache();
		if (cache == null) {
			WaeWebviewCache.initWaeWebviewCache(Root);
		} else {
			cache.setCacheRoot(Root);
		}
	}
	
	public void setImageCacheDebugLog(String Url) {
	}
	
	public void setListImageCacheRoot(String root) {
		// Stores a root in WaeSettings that is separate from the cache root set by
		// setImageCacheRoot.
		WaeSettings.s().localImageCacheRoot = root;
	}
	
	public void setConsoleLog(boolean enable) {
		// The flag is static, so this setting is not per view.
		WaeWebChromeClient.isOutputConsoleMessage = enable;
	}
	
}
