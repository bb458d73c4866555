package com.prisavo.wae.jsobject.WAE;

import com.prisavo.wae.WaeAbstractJsObject;

/**
 * Tells the page when its activity pauses and resumes (Pause and Resume events).
 */
public class ActivityListener extends WaeAbstractJsObject {

	@Override
	protected void init() {
		view.activity.pauseListener = this;
		view.activity.resumeListener = this;
	}

	public void sendPause() {
		MessageManager.sendMessage(view, objectId, "Pause");
	}

	public void sendResume() {
		MessageManager.sendMessage(view, objectId, "Resume");
	}
}
