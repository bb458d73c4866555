/*
 * Exposes input injection to script: keys go through the shared WaeEventSender queue, while clicks
 * and focus taps are built as MotionEvents and dispatched straight into the hosting view. focus
 * scales script coordinates by the view's scale and posts its work to the activity's UI thread,
 * while sendClickLocal dispatches on whatever thread calls it.
 */
package com.prisavo.wae.jsobject;

import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;

import com.prisavo.wae.WaeEventSender;
import com.prisavo.wae.WaePersistentJsObject;

public class EventSender extends WaePersistentJsObject {
    @Override
    protected void init() {
    }

    public void sendKey(int key){
    	// Wraps the single key code in a one-element array, the form postKeyEvent takes.
    	WaeEventSender.getEventSender().postKeyEvent(new int[]{key});
    }
    
    public void sendClickLocal(int x, int y) {
    	long downTime = System.currentTimeMillis();//按下的开始时间  
		long eventTime = System.currentTimeMillis() + 100;//暂定100ms放开   
		// Actions 0 and 1 are ACTION_DOWN and ACTION_UP; each event's time is set 100 ms after its
		// down time, giving a press of roughly that length.
		MotionEvent event = MotionEvent.obtain(downTime, eventTime,0, x, y, 0);  
		//派发onTouch事件  
		view.dispatchTouchEvent(event);  
		  
		MotionEvent ev2 = MotionEvent.obtain(System.currentTimeMillis(),  
			    System.currentTimeMillis() + 100,  
			    1, x, y, 0);  
			view.dispatchTouchEvent(ev2);  
			event.recycle();  
			ev2.recycle();
    }
    
    public void focus(int x, int y) {
    	 Log.d("wae", "EventSender focus : " + x + ":" + y);
    	// Taps are dropped silently while the view is not in the foreground.
    	if(view.isForeground) {
    		view.activity.runOnUiThread(new Runnable(){
    			public void run() {
    				 Log.e("event", "focus start:" + System.currentTimeMillis());
    		    	 final float scale = view.getScale();
    		    	 // Script coordinates are scaled to view pixels; with scale 2, (100, 50)
    		    	 // becomes a down at (200, 100).
    		    	 final float confirmedX = scale * (float)x;
    		    	 final float confirmedY = scale * (float)y;
    		    	 
    		    	 MotionEvent mDownEvent = MotionEvent.obtain(SystemClock.uptimeMillis(),
    		        			SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, confirmedX, confirmedY, 0);
    		        	
    		        	// Move and up land one pixel off the down point, e.g. (201, 101) in the
    		        	// example above.
    		        	MotionEvent mMoveEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), 
    		        			SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, confirmedX + 1, confirmedY + 1, 0);
    		        	
    		        	MotionEvent mUpEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), 
    		        			SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, confirmedX + 1, confirmedY + 1, 0);//放开event
    		        	
						int times = 1;
						// When the activity handles clicks itself, the whole down-move-up sequence
						// is sent twice.
						if(view.activity.isHandleClickByMyself) {
							times = 2;
						}
						for(int index = 0; index < times; index++) {
							view.dispatchTouchEvent(mDownEvent);
			    			view.dispatchTouchEvent(mMoveEvent);
			    			view.dispatchTouchEvent(mUpEvent);
						}
						// Events are recycled only after every dispatch, since the loop reuses the
						// same three objects.
						mDownEvent.recycle();
		        		mMoveEvent.recycle();
		        		mUpEvent.recycle();
						Log.d("wae", "EventSender really focus point: " + confirmedX + ":" + confirmedY);
    			}
    		});
    		
    	}
    }
}
