/*
 * Static helpers that read and write int and string values in one private SharedPreferences file,
 * named by defaultName. Every read and write reopens the file through getSharePreference, so
 * callers need no setup.
 */
package com.prisavo.wae.cloud.settings.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesManager {

	/**
	 * Public and mutable: reassigning it sends all later reads and writes to a different
	 * preferences file.
	 */
	public static String defaultName = "setting";

	public static SharedPreferences getSharePreference(Context c, String name) {
		return c.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * commit() writes to disk synchronously before returning, so a getInteger call made right
	 * after sees the new value.
	 */
	public static void writeInteger(Context c, String key, int value) {
		SharedPreferences sp = getSharePreference(c, defaultName);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public static int getInteger(Context c, String key, int default_value) {
		SharedPreferences sp = getSharePreference(c, defaultName);
		return sp.getInt(key, default_value);
	}

	public static void writeString(Context c, String key, String value) {
		SharedPreferences sp = getSharePreference(c, defaultName);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * Returns default_value when the key is missing.
	 */
	public static String getString(Context c, String key, String default_value) {
		SharedPreferences sp = getSharePreference(c, defaultName);
		return sp.getString(key, default_value);
	}

}
