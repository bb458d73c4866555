/*
 * Turns Java-side events into JavaScript calls on a web view. sendMessage writes a direct call to
 * the target object's on<type> handler. postMessage and castMessage instead queue a message string
 * in the view's persistent MessageManager and call that manager's checkMessage in the page.
 * getMessage then hands back the queued entries one at a time, oldest first. The queue and the
 * hasExceJs flag are reset on each page initialization, so the first queued message after a load
 * reaches the script object by name again.
 */
package com.prisavo.wae.jsobject.WAE;

import android.util.Log;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.WaePersistentJsObject;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.WaeWebView;

import java.util.LinkedList;
import java.util.NoSuchElementException;

public class MessageManager extends WaePersistentJsObject {

	/**
	 * Entries are added at the tail by postMessage and castMessage and removed from the head by
	 * getMessage, so delivery is first in, first out.
	 */
	public LinkedList<String> messageQueue = new LinkedList<String>();
	/**
	 * Stays false until a checkMessage call has been issued on this page. It decides whether the
	 * page reaches the manager through wae.create by name or through its numeric id.
	 */
	boolean hasExceJs = false;
	
	@Override
	protected void init() {
		
	}
	
	
	@Override
	protected void onPageInitialized() {
		messageQueue.clear();
		hasExceJs = false;
	} 
	
	/**
	 * Builds a JavaScript array literal, not strict JSON. Numbers and booleans go in as their
	 * toString text. A string is single-quoted if URI encoding leaves it unchanged, and otherwise
	 * wrapped in decodeURIComponent. JS objects become wae[id] references, nested arrays recurse,
	 * and anything else, null included, becomes null. For example, {1, true, null} gives
	 * [1,true,null].
	 */
	public static String toJson(Object[] argu) {
		String retString = "[";
		for (int i = 0; i < argu.length; i++) {
			if ((argu[i] instanceof Integer) || 
					(argu[i] instanceof Long) || 
					(argu[i] instanceof Float) || 
					(argu[i] instanceof Double) || 
					(argu[i] instanceof Boolean)) {
				retString += argu[i].toString();
			} else if (argu[i] instanceof String) {		
				String argu2Str = WaeSettings.encodeURIComponent(argu[i].toString());
				if (argu2Str.compareTo(argu[i].toString()) == 0) {
					retString +="'" + argu2Str + "'";
				} else {
					retString +="decodeURIComponent(\"" + argu2Str + "\")";
				}
			} else if (argu[i] instanceof WaeAbstractJsObject) {								
				retString += "wae[" + ((WaeAbstractJsObject)argu[i]).getObjectId() + "]";
			} else if (argu[i] instanceof Object[]) {
				retString += toJson((Object[])argu[i]);
			} else {
				retString += "null";
			}
			// No comma follows the last element, so an empty array yields just [].
			if (i != argu.length-1) {
				retString +=",";
			}
		}
		retString += "]";
		return retString;		
	}
	
	public static void sendMessage(WaeWebView view, int objectId, String type, Object... argu) {
		if (view != null) {
			// For type "Keydown", id 5 and argument 13, the script line is wae[5].onKeydown( {
			// arguments : [13], type : 'Keydown', id : 5 } );. A null view sends nothing.
			String json = "{ arguments : " + toJson(argu);
			json += ", type : '" + type + "', id : " + objectId + " }";							
			String exec = "wae[" + objectId + "].on" + type + "( " + json + " );" ;
			view.execScriptLineAsync(exec);
		}		
	}
	
	public static void postMessage(WaeWebView view, int objectId, String type, Object... argu) {
		if (view == null) {
			return;
		}
		
		// The script name is the class name with the package prefix removed, here
		// WAE.MessageManager. The pattern is a regex, so its dots match any character.
		String jsName = MessageManager.class.getName().replaceAll("com.prisavo.wae.jsobject.", "");		
		Object obj = view.jsObjectHelper.persistentObjectPool.get(jsName);
		MessageManager mgr = null;
		// When the pool holds no MessageManager under that name, one is created through the view's
		// helper.
		if (obj == null || obj instanceof MessageManager == false) {
			mgr = (MessageManager) view.jsObjectHelper._create(jsName);
		} else {
			mgr = (MessageManager)obj;
		}
		
		String json = "{ arguments : " + MessageManager.toJson(argu);
		json += ", type : '" + type + "', id : " + objectId + " }";							

		// The message is queued before the script call, so checkMessage can find it. Each queued
		// message triggers one checkMessage call.
		mgr.messageQueue.addLast(json);
		
		if (mgr.hasExceJs == false) {
			String exec = "wae.create('" + jsName +"').checkMessage();" ;
			view.execScriptLineAsync(exec);
			mgr.hasExceJs = true;
		} else {
			String exec = "wae[" + mgr.getObjectId() + "].checkMessage();";		
			view.execScriptLineAsync(exec);
		}

		
	}
	
	public static void castMessage(WaeWebView view, String objectName, String type, Object... argu) {
		
		if (view == null) {
			return;
		}
		
		String jsName = MessageManager.class.getName().replaceAll("com.prisavo.wae.jsobject.", "");		
		Object obj = view.jsObjectHelper.persistentObjectPool.get(jsName);
		MessageManager mgr = null;
		if (obj == null || obj instanceof MessageManager == false) {
			mgr = (MessageManager) view.jsObjectHelper._create(jsName);
		} else {
			mgr = (MessageManager)obj;
		}
		
		String json = "{ arguments : " + MessageManager.toJson(argu);
		// Broadcast form: the id is 0 and dst carries the target object's name instead of a
		// numeric id.
		json += ", type : '" + type + "', id: 0, dst : '" + objectName + "' }";							

		mgr.messageQueue.addLast(json);
		
		if (mgr.hasExceJs == false) {
			String exec = "wae.create('" + jsName +"').checkMessage();" ;
			view.execScriptLineAsync(exec);
			mgr.hasExceJs = true;
		} else {
			String exec = "wae[" + mgr.getObjectId() + "].checkMessage();";		
			view.execScriptLineAsync(exec);
		}
	}
	
	/**
	 * Returns an empty string when the queue is empty, including when it empties between the size
	 * check and the remove.
	 */
	public String getMessage() {
		if (messageQueue.size() == 0) {
			return "";
		} else {
			try {
				return messageQueue.remove();
			} catch (NoSuchElementException e) {
				Log.v("wae", "meet NoSuchElementException:" + e.getMessage());
				return "";
			}			
		}		
	}
	
}
