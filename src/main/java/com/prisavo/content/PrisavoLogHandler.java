/*
 * Writes debug messages to logcat under one fixed tag, each prefixed with an arrow marker.
 */
package com.prisavo.content;

import android.util.Log;

public class PrisavoLogHandler {

	private static final String LICENSE_TAG = "Dev_license";
	private static final boolean is_license_debug = true;

	public static void log(String param) {

		Log.d(LICENSE_TAG, "---------> " + param);
	}
}
