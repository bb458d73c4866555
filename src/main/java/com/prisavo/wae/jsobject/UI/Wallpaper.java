/*
 * Keeps wallpaper paths per package in a named preference store opened once on first use. Keys are
 * the trimmed package name plus a fixed suffix; the "Cur" pair also puts the host app's package
 * name in between, keeping separate values per host.
 */
package com.prisavo.wae.jsobject.UI;

import android.content.Context;

import com.prisavo.tools.file.InnerFlashSharedPeference;
import com.prisavo.wae.WaePersistentJsObject;

public class Wallpaper extends WaePersistentJsObject {

	private static final String WALLPAPER_KEY_APPEND = "_WALLPAPER";
	private static final String WALLPAPER_CONFIG_NAME = "TALMEFEN_CONFIGURATION";

	private InnerFlashSharedPeference innerFlashSharedPeference = null;
	
	/**
	 * Lazily opened and then reused for every read and write.
	 */
	private InnerFlashSharedPeference getWallpaperInnerFlashSharedPeference() {
		if (innerFlashSharedPeference == null) {
			innerFlashSharedPeference = InnerFlashSharedPeference.getInnerFlashSharedPeference(
					view.activity, WALLPAPER_CONFIG_NAME, Context.MODE_WORLD_READABLE
							+ Context.MODE_WORLD_WRITEABLE);
		}
		return innerFlashSharedPeference;
	}
	
	public void addSoftWallpaper(String packageName,String path) {
		// E.g. " com.x " is stored under "com.x_WALLPAPER"; commit writes it at once.
		getWallpaperInnerFlashSharedPeference().editor.putString(packageName.trim() + WALLPAPER_KEY_APPEND, path).commit();
	}
	
	public String getSoftWallpaper(String packageName) {
		// Returns an empty string when no path has been stored.
		return getWallpaperInnerFlashSharedPeference().getString(packageName.trim() + WALLPAPER_KEY_APPEND, "");
	}
	
	public void addCurSoftWallpaper(String packageName,String path) {
		getWallpaperInnerFlashSharedPeference().editor.putString(packageName.trim() + "_" + view.activity.getPackageName()
				+ WALLPAPER_KEY_APPEND, path).commit();
	}
	
	public String getCurSoftWallpaper(String packageName) {
		return getWallpaperInnerFlashSharedPeference().getString(packageName.trim() + "_" + view.activity.getPackageName()
				+ WALLPAPER_KEY_APPEND, "");
	}
	
	public String[] getCurSoftWallpapers(String packageName) {
		return null;
	}
	
	public String[] getSoftWallpapers(String packageName) {
		return null;
	}

	@Override
	protected void init() {
		
	}

}
