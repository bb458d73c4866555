/*
 * Wraps a private SharedPreferences file named "Preferences" for page script, and init must run
 * first because sp is null until then. Writes commit synchronously, and get returns null for a
 * missing key but "" for a key stored as empty.
 */
package com.prisavo.wae.jsobject.DATA;

import android.content.Context;
import android.content.SharedPreferences;

import com.prisavo.wae.WaeAbstractJsObject;

public class Preferences extends WaeAbstractJsObject {
	SharedPreferences sp = null;
	
	@Override
	protected void init() {
		sp = view.activity.getSharedPreferences("Preferences",Context.MODE_PRIVATE);
	}
	public void put(String k,String v) {
		sp.edit().putString(k, v).commit();
	}
	public String get(String k) {
		if (!sp.contains(k)) {
			return null;
		}
		return sp.getString(k,"");
	}
	public boolean has(String k) {
		if (!sp.contains(k)) {
			return false;
		}
		return true;
	}
	public void remove(String k) {
		sp.edit().remove(k).commit();
	}
	public void clear() {
		sp.edit().clear().commit();
	}
}
