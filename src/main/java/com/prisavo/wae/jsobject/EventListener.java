/*
 * Lets page script choose which key codes the hosting view routes to script, and forwards key
 * events to the instance currently held in a static field. Construction, init, addJs and active
 * make an instance the active one. inactive and a page reload clear it, and a reload also empties
 * the view's key maps.
 */
package com.prisavo.wae.jsobject;

import android.util.Log;
import android.view.View;

import com.prisavo.wae.WaePersistentJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;

public class EventListener extends WaePersistentJsObject {

	/**
	 * The single listener that sendKeyEvent delivers to, or null when events should be dropped.
	 */
	private static EventListener eventListener = null;
	
	
	@Override
	protected void onPageInitialized() {
		Log.d("EventListener", "EventListener onPageInitialized ");
		clear();
		eventListener = null;
	}

	@Override
	protected void init() {
		eventListener = this;
	}



	public EventListener() {
		eventListener = this;
	}

	/**
	 * Parses the trimmed key as an int and throws NumberFormatException for non-numeric text. The
	 * empty string value marks a key with no script attached.
	 */
	public void add(String key) {
		int keyCode = Integer.parseInt(key.trim());
		this.view.keyJSMap.put(keyCode, "");
	}

	public void remove(String key) {
		Integer kc = new Integer(key.trim());
		this.view.keyJSMap.remove(kc);
	}

	public void clear() {
		if (this.view.keyJSMap != null) {
			this.view.keyJSMap.clear();
		}
		if (this.view.curKeyJsMap != null) {
			this.view.curKeyJsMap.clear();
		}
		// Re-hooks the view's key handling after both maps are emptied.
		this.view.hookJsKey();
	}

	private void sendKeyEventInner(int code) {
		Log.d("EventListener", "sendKeyEventInner : " + this.view.getVisibility() + ":" + (this.view.getVisibility() == View.VISIBLE));
		MessageManager.sendMessage(this.view,
				this.objectId, "KeyEvent", code) ;

	}

	public void active() {
		eventListener = this;
	}

	public void inactive() {
		eventListener = null;
	}

	public static void sendKeyEvent(int code) {
		// Copies the static into a local so that the null check and the call use the same
		// instance, even if inactive runs in between.
		EventListener listener = eventListener;
		if (listener == null) {
			return;
		}
		listener.sendKeyEventInner(code);
	}
	
	/**
	 * Calls init first, so adding script also makes this instance the active listener.
	 */
	public void addJs(int key, String js) {
		init();
		view.keyJSMap.put(new Integer(key), js);
	}
	
	public void addCurJs(int key, String js) {
		Log.d("EventListener", "addCurJs ,don't use it, it will not clean the key after page reload!");
		view.curKeyJsMap.put(new Integer(key), js);
	}
	
	public void addCurKey(int key) {
		Log.d("EventListener", "addCurJs ,don't use it, it will not clean the key after page reload!");
		view.curKeyJsMap.put(new Integer(key), "");
	}
	
	public void holdKey(boolean isHold) {
		if (isHold) {
			view.activity.HoldKeyView = view;
		} else {
			view.activity.HoldKeyView = null;
		}
	}

}
