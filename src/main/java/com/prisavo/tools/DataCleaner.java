/*
 * Clears app and WebView data: the app's cache folder, or a given WebView's cache, history or form
 * data.
 */
package com.prisavo.tools;

import android.content.Context;
import android.webkit.WebView;

import org.apache.commons.io.FileUtils;

public final class DataCleaner {

	
	
 
	  public static void cleanAllCache(Context context) {
		  // deleteQuietly ignores failures and removes the cache folder itself along with its
		  // contents.
		  FileUtils.deleteQuietly(context.getCacheDir());
	  }


	  public static void cleanWebViewCache(WebView webview) {
		// true also clears the cache files on disk, not only the in-memory cache.
		webview.clearCache(true);
	}
	  public static void cleanWebViewHistory(WebView webview) {
			webview.clearHistory();
	  }
	  public static void cleanWebViewFormData(WebView webview) {
			webview.clearFormData();
		}

}
