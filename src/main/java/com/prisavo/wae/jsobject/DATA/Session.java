/*
 * Keeps string key-value pairs in one static map that every Session instance reads and writes for
 * the life of the process; get and has answer null and false for absent keys.
 */
package com.prisavo.wae.jsobject.DATA;

import com.prisavo.wae.WaeAbstractJsObject;

import java.util.HashMap;

public class Session extends WaeAbstractJsObject{
	
	public static HashMap<String, String> session = new HashMap<String, String>(); 
	
	public void put(String key, String value) {
		session.put(key, value);
	}
	
	public String get(String key) {
		if (session.containsKey(key)) {
			return session.get(key);
		} else {
			return null;
		}
	}
	
	public boolean has(String key) {
		if (session.containsKey(key)) {
			return true;
		} else {
			return false;
		}
	}
	
	public void remove(String key) {
		session.remove(key);
	}
	
	public void clear() {
		session.clear();
	}

	@Override
	protected void init() {
       
	}
}
