package com.prisavo.wae.jsobject;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;

/**
 * Takes raw key codes for the page: a listened key skips every other key handling of the view
 * and reaches the page as a KeyDown event.
 */
public class RawKey extends WaeAbstractJsObject {

	@Override
	protected void init() {
	}

	public void listen(int keyCode) {
		view.rawKeyMap.put(keyCode, this);
	}

	public void unlisten(int keyCode) {
		view.rawKeyMap.remove(keyCode);
	}

	public void onkeydown(int keyCode) {
		MessageManager.sendMessage(view, objectId, "KeyDown", keyCode);
	}
}
