/*
 * Shows an idle warning as a non-cancelable spinner dialog with a per-second countdown. show
 * builds the dialog and resets the count, and _show starts the ticking runnable. Any key or touch
 * inside the dialog hides it, stops the countdown and sends "Cancel". If the countdown runs out,
 * the hosting activity is finished.
 */
package com.prisavo.wae.jsobject.UI;

import android.app.ProgressDialog;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;

public class IExitDialog extends WaeAbstractJsObject {
	

	/**
	 * Number of one-second ticks; restart_initial keeps the start value so each show starts over
	 * from it.
	 */
	int restart_count = 20;
	int restart_initial = restart_count;
	Handler mHandler = null;
	String message = "System is idle, press any key to keep playing! ";
	ProgressDialog warn=null;

	@Override
	protected void init() {
	}
	
	@SuppressWarnings("unused") 
	public void setMessage(String text) {
		this.message = text;
	}
	
	Runnable dr = null;
	public void show() {

		if(mHandler==null) mHandler = new Handler();
		warn= new ProgressDialog(view.activity) {
						
			public void closeme() {
				Log.d("ActiveChecker", "ActiveChecker try close dialog!");
				warn.hide();
				// Removing the pending tick stops the countdown, so the activity is not finished
				// after the user responds.
				mHandler.removeCallbacks(dr);
				MessageManager.sendMessage(view, objectId, "Cancel");
			}
			
			@Override
			public boolean dispatchKeyEvent(KeyEvent e) {
				Log.d("ActiveChecker", "ActiveChecker update key update in dialog keyevent!");
				closeme();
				return true;
			}
			
			@Override
			public boolean dispatchTouchEvent(MotionEvent ev) {
				Log.d("ActiveChecker", "ActiveChecker update key update in dialog touchevent!");
				closeme();
				return true;
			}
			
		};
		restart_count = restart_initial;
		warn.setMessage(message+" [" + restart_count + "]");	
		warn.setCancelable(false);
		    
		warn.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		_show();
	}

	public void _show() {
		// counts down once a second and finishes the activity when it runs out
		dr = new Runnable() {
	        public void run() {
	            // Post-decrement: starting at 20, the label shows 19 down to 1 on successive
	            // ticks, and the tick that sees 1 finishes the activity, about 20 s after show.
	            if (restart_count-- > 1) {
	            	warn.setMessage(message+" [" + restart_count + "]");	
	                if(mHandler!=null) mHandler.postDelayed(this, 1000);
	            } else {
	    			view.activity.finish();
	            }
	        }
	    };

	    warn.show();
	    // The first tick comes after one second; after that the runnable reposts itself.
	    mHandler.postDelayed(dr,1000);
	}

	@SuppressWarnings("unused") 
	public void cancel() {
		if(warn==null) return;
		// The pending tick is removed before dismissing, so the countdown cannot finish the
		// activity afterward.
		if(mHandler!=null) mHandler.removeCallbacks(dr);
		warn.dismiss();
	}
}
