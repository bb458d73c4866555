/*
 * Script-callable helpers for testing input: sendViewClick builds mouse-sourced MotionEvents and
 * dispatches them to the view on the UI thread, while the other methods hand coordinates or key
 * codes to the shared WaeEventSender, which takes multi-point gestures as a flat int array of x,y
 * pairs.
 */
package com.prisavo.wae.jsobject;

import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.WaeEventSender;

public class EventTest extends WaeAbstractJsObject {

	/**
	 * Builds a single-pointer event with pointer id 0 at (x, y); downTime and eventTime are passed
	 * through unchanged and the source is set to mouse.
	 */
	private MotionEvent getMotionEvent(float x, float y, int action, long eventTime, long downTime, int buttonState){
        MotionEvent.PointerCoords[] pointerCoords = new MotionEvent.PointerCoords[1];
        MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
        
        pc.x = x;
        pc.y = y;
        pointerCoords[0] = pc;
        
        
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[1];
        MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
        p.toolType = 3;
        p.id = 0;
        pp[0] = p;
        int deviceId = 1;
        int edgeFlags = 0;
        int source = android.view.InputDevice.SOURCE_MOUSE;//8194
        int flags = 0;

       return MotionEvent.obtain(downTime, eventTime, action,pp.length, pp, pointerCoords , 0,
                buttonState, 0.0f, 0, deviceId, edgeFlags, source, flags);
	}

	@Override
	protected void init() {
	}
	
	public void sendViewClick(final int x, final int y){
		view.activity.runOnUiThread(new Runnable(){
			public void run(){
				Log.d("EventTest", "sendViewClick " + x + " : " + y);
		        long eventTime = SystemClock.uptimeMillis();  
		        //发送一个手指按下事件  
		        MotionEvent touchEvent = getMotionEvent(x,y,MotionEvent.ACTION_DOWN, eventTime ,eventTime, 1);  
		        view.dispatchTouchEvent(touchEvent);  
		        eventTime = SystemClock.uptimeMillis();  
		        //发送手指松开事件  
		        touchEvent = getMotionEvent(x,y,MotionEvent.ACTION_UP, SystemClock.uptimeMillis() , eventTime,1);
		        view.dispatchTouchEvent(touchEvent);
			}
		});
	}
	
	public void sendClickLocal(final int x, final int y){
		Log.d("EventTest", "sendClickLocal " + x + " : " + y);
		WaeEventSender.getEventSender().postPointerEvent(x, y);
	}
	
	public void sendDownLocal(final int x, final int y){
		Log.d("EventTest", "sendDownLocal " + x + " : " + y);
		WaeEventSender.getEventSender().postPointDown(x, y);
	}
	
	public void sendUpLocal(final int x, final int y){
		Log.d("EventTest", "sendUpLocal " + x + " : " + y);
		WaeEventSender.getEventSender().postPointUp(x, y);
	}
	
	public void sendMoveLocal(final int x, final int y){
		Log.d("EventTest", "sendMoveLocal " + x + " : " + y);
		WaeEventSender.getEventSender().postPointMove(x, y);
	}
	
	public void sendMoveLocal(int downX, int downY, int moveX, int moveY, int upX, int upY) {
		// Pairs are laid out in order: down point, move point, up point.
		int[] moveEvent = new int[]{downX, downY, moveX, moveY, upX, upY};
		WaeEventSender.getEventSender().postPointerEvent(moveEvent);
	}
	
	public void sendMoveLocalX(int downX, int downY, int toX, int interval) {
		// Point count is the number of whole steps plus start and end, e.g. downX 10, toX 35,
		// interval 10 gives 25/10 + 2 = 4 points at x 10, 20, 30, 35. interval must be nonzero
		// since it is a divisor; its sign is ignored, as direction comes from comparing toX with
		// downX.
		int number =  (Math.abs(toX - downX)) /(Math.abs(interval)) + 2;
		int direction = toX > downX ? 1 : -1;
		interval = direction * Math.abs(interval);
		int[] moveLocalX = new int[number * 2];
		moveLocalX[0] = downX;
		moveLocalX[1] = downY;
		// Fills only the intermediate points; the first and last slots are set outside the loop,
		// so toX is always the final x even when the steps do not divide the distance evenly.
		for(int index = 1 ; index < number -1; index++) {
			moveLocalX[index * 2] = downX + interval * index;
			moveLocalX[index * 2 + 1] = downY;
		}
		// With toX equal to downX, number is 2 and the loop is skipped, leaving just the start and
		// end points at the same spot.
		moveLocalX[(number - 1) * 2] = toX;
		moveLocalX[(number - 1) * 2 + 1] = downY;
		WaeEventSender.getEventSender().postPointerEvent(moveLocalX);
	}
	
	public void SendKeyLocal(int keyCode){
		Log.d("EventTest", "SendKeyLocal " + keyCode);
		WaeEventSender.getEventSender().postKeyEvent(new int[]{keyCode});
	}
}
