/*
 * Base for objects exposed to JavaScript in a WaeWebView. Each instance takes a sequential id from
 * a static counter. Its interface name is its class name with the jsobject package prefix removed.
 * setWebView attaches the view and then calls the subclass's init.
 */
package com.prisavo.wae;

import android.util.Log;

public abstract class WaeAbstractJsObject {

	protected WaeWebView view;
	private static int totalObjectCount = 1; 
	/**
	 * Ids are handed out 1, 2, 3… in construction order across all subclasses.
	 */
	protected int objectId = totalObjectCount ++;
	public int getObjectId(){
		return objectId;
	}
	
	/**
	 * replaceAll takes a regex, so each dot matches any character; com.prisavo.wae.jsobject.Device
	 * yields "Device".
	 */
	protected String JsInterfaceName= this.getClass().getName().replaceAll("com.prisavo.wae.jsobject.", "");

	
	public String getJsInterfaceName() {
		return JsInterfaceName;
	}
	
	protected WaeAbstractJsObject(){
		Log.v("wae","Class is "+JsInterfaceName);
	}

	protected void setWebView(WaeWebView view){
		this.view = view;
		// init runs after the view is set, so subclasses can use view inside it.
		init();
	}
	protected abstract void init();
	public void destory(){
		view = null;
		JsInterfaceName = null;
		Log.d("wae",this+" will be destoried "  );
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
	
	/**
	 * 对象类别
	 * 
	 * @return 默认为 CATE_GENERAL
	 */
	public static final int CATE_GENERAL = 0;
	public static final int CATE_SINGLETON = 1;
	public static final int CATE_PERSISTENT = 2;
	public static final int CATE_SHARED = 3;
	/**
	 * Subclasses override this to return one of the other CATE_ constants.
	 */
	public int cate() {
		return CATE_GENERAL;
	}
}
