/*
 * Default agent whose setters take a key and value, a JSON string or a server URL, log it under
 * the "js" tag, and return true without storing anything.
 */
package com.prisavo.js;

import android.util.Log;

public class BaseJsAgent {

	public boolean SetProperty(String key, String value) {
		log("SetProperty " + key + " " + value);
		return true;
	}

	public boolean SetProperties(String json) {
		log("SetProperties " + json);
		return true;
	}

	public boolean setPropertyEpgServer(String epgServerURL) {
		log("setPropertyEpgServer " + epgServerURL);
		return true;
	}

	public boolean setPropertyLicenseServer(String licenseServerURL) {
		log("setPropertyLicenseServer " + licenseServerURL);
		return true;
	}

	/**
	 * Every setter goes through here, so all agent calls share one "JsAgent-->" prefix.
	 */
	private void log(String message) {
		Log.d("js", "JsAgent--> " + message);
	}

}
