/*
 * Forwards touch, wheel and gesture input to script-side objects. hold, holdWheel and holdGesture
 * register this instance in the activity's jTouchEvent, jTouchEventWheel and jTouchEventGestureObj
 * fields. The fire methods turn input into named messages sent through MessageManager with this
 * object's id. release clears all three fields, and destory calls it before the base teardown.
 */
package com.prisavo.wae.jsobject.UI;

import android.util.Log;
import android.view.MotionEvent;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;

public class JTouchEvent extends WaeAbstractJsObject {

	public boolean EmuKeyFlag = false;

	@Override
	protected void init() {
	}

	@Override
	public void destory() {
		release();
		super.destory();
	}

	/**
	 * Nulls all three activity slots without checking which object holds them, so it also drops a
	 * registration made by another instance.
	 */
	public void release() {
		Log.d("JTouchEvent", "release JTouchEvent");
		view.activity.jTouchEvent = null;
		view.activity.jTouchEventWheel = null;
		view.activity.jTouchEventGestureObj = null;
	}

	public void hold() {
		Log.d("JTouchEvent", "hold JTouchEvent");
		view.activity.jTouchEvent = this;
	}
	
	public void holdWheel() {
		view.activity.jTouchEventWheel = this;
	}

	/**
	 * Only ACTION_DOWN, MOVE, UP and CANCEL produce a message. Any other action, such as a
	 * pointer-down, leaves eventName null and sends nothing.
	 */
	public void fireEvent(int state, int x, int y) {
		String eventName = null;
		switch (state) {
		case MotionEvent.ACTION_DOWN:
			eventName = "Down";
			break;
		case MotionEvent.ACTION_MOVE:
			eventName = "Move";
			break;
		case MotionEvent.ACTION_UP:
			eventName = "Up";
			break;
		case MotionEvent.ACTION_CANCEL:
			eventName = "Cancel";
			break;
		}
		if (eventName != null) {
			MessageManager.sendMessage(view, this.objectId, eventName, x, y);
		}
	}
	
    public void fireWheelEvent(int wheelDelta, int x, int y){
    	MessageManager.sendMessage(view, this.objectId, "Wheel",wheelDelta, x, y);
    }

	/**
	 * Passing false empties the gesture slot even when another object had registered in it.
	 */
	public void holdGesture(boolean isGD) {
		if (isGD)
			view.activity.jTouchEventGestureObj = this;
		else
			view.activity.jTouchEventGestureObj = null;
	}

	public void fireGestureDownEvent() {
		MessageManager.sendMessage(view, this.objectId, "GestureDown");
	}

	public void fireScrollEvent(float distanceX, float distanceY) {
		MessageManager.sendMessage(view, this.objectId, "Scroll", distanceX,
				distanceY);
	}

	public void fireFlingEvent(float downX, float downY, float velocityX,
			float velocityY) {
		MessageManager.sendMessage(view, this.objectId, "Fling", downX, downY,
				velocityX, velocityY);
	}

	/**
	 * Stores the value as given; nothing in this class reads it.
	 */
	public void setEmuKey(boolean prohibited) {
		EmuKeyFlag = prohibited;
	}
}
