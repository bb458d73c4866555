/*
 * Exposes a native animated window to page script: init builds one uiAnimation and a WindowView on
 * the activity, and most public methods simply forward to that WindowView. Exit runs in a fixed
 * order: change clears WaeApplication.MARK and calls exit, the exit listener sends "CallExit" to
 * the page, and a background thread waits two seconds before messaging the handler, which hides
 * the window, sets MARK back to true and drops the view. sendaddress fills the shared
 * localDrawableMap from a JSON list of name/address pairs.
 */
package com.prisavo.wae.jsobject.WindowView;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.talmefen.tools.MyToast;
import com.prisavo.wae.Animation.WindowView;
import com.prisavo.wae.Animation.uiAnimation;
import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.WaeApplication;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeAnimation extends WaeAbstractJsObject {

	WindowView mWindowView;
	uiAnimation uiAnima;
	static final String MSG1 = "CallExit";
/**
 * Bound to the looper of the thread that constructs this object; message 1 is the delayed final
 * exit step, and it restores MARK after change cleared it.
 */
Handler handler = new Handler(){
	@Override
	public void handleMessage(Message msg) {
		if (msg.what ==1) {
			if (mWindowView != null) {
				hide();
			}
			WaeApplication.MARK=true;
			mWindowView = null;
			
		}
	};
};
	@Override
	protected void init() {
		uiAnima = new uiAnimation();
		// 退出回调接口监听
		uiAnima.setOnExitLisener(new uiAnimation.OnExit() {

			@Override
			public void OnExit() {
				// The page gets CallExit first and the view is torn down about two seconds later,
				// so the script can react before the window disappears.
				MessageManager.sendMessage(view, objectId, MSG1, "true");
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						handler.sendEmptyMessage(1);
						
					}
				}).start();
				
			}
		});
		// Only the first init builds a view; the view may exist already, since the handler and
		// remove are the places that null it.
		if (mWindowView == null) {
			Log.d("TAG", "new   mWindowView");
			mWindowView = new WindowView(view.activity,uiAnima);
		}

	}

	public void Focuse(String str) {		
		mWindowView.Focuse(str);
	}

	/**
	 * Each call parses on its own new thread, so several calls may run concurrently with no fixed
	 * order between them.
	 */
	public void sendJson(final String JsonData) {

		new Thread(new Runnable() {

			@Override
			public void run() {
				mWindowView.getJSON(JsonData);
				
			}
		}).start();
		
	}

	public void change() {
		WaeApplication.MARK=false;
		mWindowView.exit();
	}

	public void move(String str) {
		mWindowView.move(str);
	}

	public void hide() {
		mWindowView.hide();
	}

	/**
	 * After this the forwarding methods need init to run again to get a new view.
	 */
	public void remove() {
		hide();
		mWindowView = null;
	}

	public void sendkey(String key, String getforu, String getfromu) {
		mWindowView.getOutKey(key, getforu, getfromu);
	}

	public void reload() {
		mWindowView.ReLoad();
	}
	/**
	 * Expects {"LocalAddress":[{"name":…,"address":…}]}; a repeated name overwrites the earlier
	 * address. If an entry is malformed, entries already stored stay in the map, the rest are
	 * skipped and a toast is shown.
	 */
	public void sendaddress(String names){
		try { 
			JSONObject jsonObject = new JSONObject(names);
			JSONArray imgNames=jsonObject.getJSONArray("LocalAddress");
			for (int j = 0; j <imgNames.length(); j++) { 
				String key=imgNames.getJSONObject(j).getString("name");
	
				String value=imgNames.getJSONObject(j).getString("address");
				Log.d("TAG","key"+imgNames.getJSONObject(j).getString("name"));
				Log.d("TAG","address"+imgNames.getJSONObject(j).getString("address"));
				WaeApplication.localDrawableMap.put(key, value);
			}
			
		}  catch (JSONException e) {
			MyToast.makeText(view.activity, "数据格式错误", 1).show();
			e.printStackTrace();
		}
		
		
	}

}
