/*
 * Gives script a per-view cache of JS objects keyed by class name. _persistent and _singleton each
 * return the pooled instance if there is one. Otherwise they create one through the view's helper
 * and store it, using two separate pools, so one name can have an entry in each.
 */
package com.prisavo.wae.jsobject.WAE;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.WaePersistentJsObject;

public class ObjectPool extends WaePersistentJsObject {
	
	public WaeAbstractJsObject _persistent(String cls) {
		Object obj = view.jsObjectHelper.persistentObjectPool.get(cls);
		if (obj == null) {
			WaeAbstractJsObject jsObj = view.jsObjectHelper._create(cls);
			// A failed creation returns null and leaves the pool unchanged, so a later call tries
			// to create the object again.
			if (jsObj == null) {
				return null;
			} else {
				view.jsObjectHelper.persistentObjectPool.put(cls, jsObj);
				return jsObj;
			}
		} else {
			return (WaeAbstractJsObject)obj;
		}
	}
	
	public WaeAbstractJsObject _singleton(String cls) {
		Object obj = view.jsObjectHelper.singletonObjectPool.get(cls);
		if (obj == null) {
			WaeAbstractJsObject jsObj = view.jsObjectHelper._create(cls);
			if (jsObj == null) {
				return null;
			} else {
				view.jsObjectHelper.singletonObjectPool.put(cls, jsObj);
				return jsObj;
			}
		} else {
			return (WaeAbstractJsObject)obj;
		}
	}
	
	@Override
	protected void init() {
	}

}
