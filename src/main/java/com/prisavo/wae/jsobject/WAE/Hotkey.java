/*
 * Forwards hardware key presses to script. addKey and addBlockedKey register one shared listener
 * on the activity for a key code. That listener, built in init, sends a Keydown or Keyup event
 * carrying the key code. Only codes added through addBlockedKey are in keymap, and for those the
 * listener reports the event as consumed.
 */
package com.prisavo.wae.jsobject.WAE;

import android.view.KeyEvent;
import android.view.View;

import com.prisavo.wae.WaeAbstractJsObject;

import java.util.HashMap;
import java.util.Iterator;

public class Hotkey extends WaeAbstractJsObject {	
	
	View.OnKeyListener keyListener = null;	
	HashMap<Integer, Boolean> keymap = new HashMap<Integer, Boolean>();
	
	@Override
	protected void init() {
		keyListener = new View.OnKeyListener() {						
			@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						if (event.getAction() == KeyEvent.ACTION_DOWN) {
							MessageManager.sendMessage(view, objectId, "Keydown", keyCode);
						} else if (event.getAction() == KeyEvent.ACTION_UP) {
							MessageManager.sendMessage(view, objectId, "Keyup", keyCode);
						}
						// Keys registered only with addKey are absent from keymap, so the listener
						// returns false and the event goes on to other handlers. Blocked keys
						// return true.
						if (keymap.containsKey(keyCode) == false) {
							return false;
						}						
						return keymap.get(keyCode).booleanValue();
					}
				};
	}
	
	public void addKey(int scanCode) {
		view.activity.setHotkeyListener(scanCode, keyListener);
	}
	
	public void addBlockedKey(int scanCode) {
		keymap.put(scanCode, true);
		view.activity.setHotkeyListener(scanCode, keyListener);
	}
	
	@Override
	public void destory() {
		// Removes the activity's listener for each code in keymap, then clears the map and drops
		// the listener before the base cleanup.
		Iterator<Integer> keys = keymap.keySet().iterator();
		while (keys.hasNext()) {
			int code = keys.next();
			view.activity.removeHotkeyListener(code);
		}
		keymap.clear();
		keyListener = null;
		super.destory();
	}
	
}
