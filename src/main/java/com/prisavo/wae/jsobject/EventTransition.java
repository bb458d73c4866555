/*
 * Lets script configure a key remapping table and a combination key, both held in static fields,
 * so every instance and any other code reading them share one state. The static openDefault and
 * clear methods work on the same map as the instance methods, and the kongshu methods switch the
 * view between its normal touch handling and a listener that turns each touch press into a
 * centre-key click.
 */
package com.prisavo.wae.jsobject;

import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.prisavo.wae.WaePersistentJsObject;

import java.util.HashMap;

public class EventTransition extends WaePersistentJsObject {
	/**
	 * Maps an incoming key code to the code it should become; put replaces an earlier mapping for
	 * the same input key.
	 */
	public static final HashMap<Integer, Integer> keysTransition = new HashMap<Integer, Integer>(6);
	/**
	 * Zero means no combination key is set.
	 */
	public static int mCombinationKey = 0;

	@Override
	protected void init() {
	}
	
	public void openDefaultTransition() {
		EventTransition.openDefaultJsKeyTransition();
	}
	
	public void addKeysTransition(int[] inputKeys, int[] mappingKeys) {
		// On a length mismatch nothing is added; the warning is the only effect.
		if(inputKeys.length == mappingKeys.length) {
			for(int index = 0; index < mappingKeys.length; index++) {
				keysTransition.put(inputKeys[index], mappingKeys[index]);
			}
		} else {
			Log.w("wae", "In Class EventTransition Func addKeysTransition() inputKeys's length  isn't equal mappingKeys's length");
		}
	}
	
	public void addKeyTransition(int inputKey, int mappingKey) {
		keysTransition.put(inputKey, mappingKey);
	}
	
	public void removeKeyTransition(int inputKey) {
		keysTransition.remove(inputKey);
	}
	
	public void clear() {
		keysTransition.clear();
	}
	
	public void setKeySpacingInterval(long mKeySpacingInterval) {
		// Stored on the activity, so the value outlives this object.
		view.activity.mKeySpacingInterval = mKeySpacingInterval;
	}
	
	/******************
	 * @intro 控枢鼠标适配
	 *******************/
	
	private boolean kongshuTransform = false;
	
	private long beforeTime = 0;
	private long pressDuring = 3000;
	
	public boolean isKongshuTransform() {
		return kongshuTransform;
	}
	
	public void setKongshuTransition() {
		kongshuTransform = true;
		// Every touch event is consumed by returning true, so the view's own touch handling no
		// longer runs; only ACTION_DOWN produces output, a DPAD_CENTER down followed at once by
		// its up.
		view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) { 
        		if (event.getAction() == MotionEvent.ACTION_DOWN) {
        			view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        			view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        		}
              return true;// 已处理事件，返回true
            }
       });
	}
	
	public void setKongshuSmartTransition() {
		// Only sets the flag; unlike setKongshuTransition it installs no touch listener and leaves
		// any existing one in place.
		kongshuTransform = true;
	}
	
	public void removeKongshuTransition() {
		kongshuTransform = false;
		// Clearing the listener restores the view's own touch handling.
		view.setOnTouchListener(null);
	}
	
	public void setCombinationKey(int keycode){
		mCombinationKey = keycode;
	}
	
	public void clearCombinationKey() {
		mCombinationKey = 0;
	}
	
	public int getCombinationKey() {
		return mCombinationKey;
	}
	
	public static void openDefaultJsKeyTransition() {
		keysTransition.put(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_W);
		keysTransition.put(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_S);
		keysTransition.put(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_A);
		keysTransition.put(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_D);
		keysTransition.put(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_F);
		// Both centre and enter map to F, so the defaults hold seven entries.
		keysTransition.put(KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_F);
		keysTransition.put(KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_BACK);
	}
	
	public static void clearDefaultJsKeyTransition() {
		keysTransition.clear();
	}
	
	public static void setDefaultJsCombinationKey() {
		//设置为左shift键
		mCombinationKey = android.view.KeyEvent.KEYCODE_SHIFT_LEFT;//59
	}
	
	public static void clearDefaultJsCombinationKey() {
		mCombinationKey = 0;
	}
}
