/*
 * Default object whose getters log the requested key, JSON or server name under the "js" tag and
 * return null, so callers must handle a null result.
 */
package com.prisavo.js;

import android.util.Log;

public class BaseJsObject {
	
	public String getProperty(String key) {
		log("getProperty" + key);
		return null;
	}
	public String getProperties(String json) {
		log("getProperties" + json);
		return null;
	}
	
	public String getPropertyEpgServer() {
		log("getPropertyEpgServer");
		return null;
	}
	
	public String getPropertyLicenseServer() {
		log("getPropertyLicenseServer");
		return null;
	}
	
	private void log(String message)
	{
		Log.d("js", "JsObject--> " + message);
	}

}
