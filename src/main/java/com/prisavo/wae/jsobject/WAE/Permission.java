/*
 * Answers which named permissions the current page has. The page URL is cut to its scheme-and-host
 * prefix and looked up in the WaeSettings permissions, falling back to "default". The
 * colon-separated result is cached in static fields shared by all Permission objects until a page
 * initialization clears the list.
 */
package com.prisavo.wae.jsobject.WAE;

import android.util.Log;

import com.prisavo.wae.WaePersistentJsObject;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.WaeWebView;

import java.util.ArrayList;

public class Permission extends WaePersistentJsObject {
	
	public Permission(WaeWebView view){
		super(view);
	}
	@Override
	protected void onPageInitialized() {
		Log.v("wae", "reset permission for different url!");
		permissions = null;
	}
	
	
   public static String getPermission(String url) {
	   int index = url.indexOf('/', url.indexOf("://") + 3);
	   if(index > 0){
		   url = url.substring(0, index);
	   }
		Log.v("wae", "permission base url is " + url);
		String permission = WaeSettings.s().permissions.get(url);
		if (permission == null) {
			Log.v("wae", "permission factor is default");
			permission = WaeSettings.s().permissions.get("default");
		}
		Log.v("wae", "permission is " + permission);
		return permission;
	}
	
	private static String permissionList = null;
	static ArrayList<String> permissions = null;
	private void update() {
		permissions = new ArrayList<String>();
		
		permissionList = getPermission(view.getUrl());
		// Empty pieces from leading, trailing or doubled colons are skipped, so ":read:write:"
		// yields two entries, read and write.
		String[] perVals = permissionList.split(":");
		for (int i = 0; i < perVals.length; i++) {
			if (perVals[i] != null && perVals[i].length() > 0) {
				permissions.add(perVals[i]);
			}
		}
	}
	
	public boolean can(String pn) {
		if (pn == null || pn.length() == 0) {
			return false;
		}
		if (permissions == null) {
			update();
		}
		Log.d("wae", "The Permission List:" + permissionList);
		if (permissionList == null) {
			return false;
		} else {
			// Matches against the raw string with a colon on each side of the name. The stored
			// list must therefore begin and end with ':' for its first and last names to match.
			if (permissionList.indexOf(":" + pn + ":") >= 0) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	public int size() {
		if (permissions == null) {
			update();
		}
		return permissions.size();
	}
	
	public String at(int index) {
		if (permissions == null) {
			update();
		}
		// An index out of range returns an empty string instead of throwing.
		if (index >= 0 && index < permissions.size()) {
			return permissions.get(index);
		}
		return "";
	}
	
	@Override
	protected void init() {
		
	}
	
}
