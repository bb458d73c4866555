package com.prisavo.wae;

import android.util.Log;

import com.prisavo.wae.jsobject.WAE.Permission;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The bridge "iwae" of a WaeWebView: the page half (wae_init.js) creates Java JS objects by name
 * through _create and gets them back as objects it can call.
 */
public class WaeJsObjectHelper {

	private static final String JSOBJECT_PACKAGE = "com.prisavo.wae.jsobject.";

	public HashMap<Integer, WaeAbstractJsObject> objectPool = new HashMap<Integer, WaeAbstractJsObject>();
	public Map<String, WaeAbstractJsObject> persistentObjectPool = new HashMap<String, WaeAbstractJsObject>();
	public Map<String, WaeAbstractJsObject> singletonObjectPool = new HashMap<String, WaeAbstractJsObject>();

	/** The thread the page's calls come in on; JS objects wait and notify on it. */
	public Thread jsThread;

	private WaeWebView view;
	private int state = 0;

	public WaeJsObjectHelper(WaeWebView view) {
		this.view = view;
		this.jsThread = Thread.currentThread();
	}

	public void setState(int state) {
		this.state = state;
	}

	public int state() {
		return state;
	}

	/**
	 * Creates the JS object com.prisavo.wae.jsobject.&lt;jsName&gt; for this view, if the page's
	 * permissions allow it; persistent and singleton objects come back from their pools.
	 *
	 * @return the object, or null for an unknown or refused name
	 */
	public WaeAbstractJsObject _create(String jsName) {
		if (view == null || jsName == null || jsName.length() == 0)
			return null;
		String url = view.getUrl();
		String permission = Permission.getPermission(url == null ? "default" : url);
		if (permission == null || permission.indexOf(":" + jsName + ":") < 0) {
			Log.w("wae", "js object " + jsName + " is not allowed for " + url);
			return null;
		}
		jsThread = Thread.currentThread();
		WaeAbstractJsObject pooled = persistentObjectPool.get(jsName);
		if (pooled == null)
			pooled = singletonObjectPool.get(jsName);
		if (pooled != null) {
			pooled.setWebView(view);
			return pooled;
		}
		if (objectPool.size() >= WaeSettings.s().maxObjectsInPage) {
			Log.w("wae", "too many js objects in page, " + jsName + " is not created");
			return null;
		}
		WaeAbstractJsObject obj;
		try {
			obj = newObject(Class.forName(JSOBJECT_PACKAGE + jsName));
		} catch (Exception e) {
			Log.w("wae", "can not create js object " + jsName + ": " + e);
			return null;
		}
		if (obj == null)
			return null;
		objectPool.put(obj.getObjectId(), obj);
		if (obj instanceof WaeSingletonJsObject)
			singletonObjectPool.put(jsName, obj);
		else if (obj instanceof WaePersistentJsObject)
			persistentObjectPool.put(jsName, obj);
		return obj;
	}

	private WaeAbstractJsObject newObject(Class<?> cls) throws Exception {
		if (!WaeAbstractJsObject.class.isAssignableFrom(cls))
			return null;
		try {
			Constructor<?> withView = cls.getDeclaredConstructor(WaeWebView.class);
			withView.setAccessible(true);
			return (WaeAbstractJsObject) withView.newInstance(view);
		} catch (NoSuchMethodException e) {
			Constructor<?> plain = cls.getDeclaredConstructor();
			plain.setAccessible(true);
			WaeAbstractJsObject obj = (WaeAbstractJsObject) plain.newInstance();
			obj.setWebView(view);
			return obj;
		}
	}

	/**
	 * A new page is initialized: the persistent objects that stay with the view reset their
	 * per-page state.
	 */
	public void onPageInitialized() {
		for (WaeAbstractJsObject obj : new ArrayList<WaeAbstractJsObject>(objectPool.values())) {
			if (obj instanceof WaePersistentJsObject)
				((WaePersistentJsObject) obj).onPageInitialized();
		}
	}

	public void destory() {
		objectPool.clear();
		persistentObjectPool.clear();
		singletonObjectPool.clear();
		view = null;
	}
}
