/*
 * Lets script store a string in the view's preloadJS field, or clear that field to null.
 */
package com.prisavo.wae.jsobject.WAE;

import com.prisavo.wae.WaePersistentJsObject;

public class ScriptLoader extends WaePersistentJsObject {
	
	
	@Override
	protected void init() {
	}
	
	
	public void save(String jsString) {
		view.preloadJS = jsString;
	}
	
	public void clean() {
		view.preloadJS = null;
	}
	
}
