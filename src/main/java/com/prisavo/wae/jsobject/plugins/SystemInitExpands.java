/*
 * Gives page script a set of system start-up checks: package integrity against the activity's
 * "check_package_list" value, sdcard writability, network state, two values read from content
 * providers, and a shortcut to the wireless settings screen. The network check is asynchronous and
 * shares the isSendNetState flag across three paths on mHandler: the first probe on a new thread,
 * a retry two seconds after a failed probe, and a 30-second timeout that reports false.
 * getNetState resets the flag and the timeout, and each path checks the flag before sending, so a
 * late path drops its result.
 */
package com.prisavo.wae.jsobject.plugins;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.prisavo.tools.component.ActivityIntentUtil;
import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.cloud.launcher.tools.NetWorkUtil;
import com.prisavo.wae.cloud.launcher.tools.SystemInitUtil;
import com.prisavo.wae.jsobject.WAE.MessageManager;

public class SystemInitExpands extends WaeAbstractJsObject{
	SystemInitUtil siu;
	
	NetWorkUtil nmu;
	/**
	 * Message name used for every network result, whichever path sends it.
	 */
	final private String key="netstate";
	private boolean isSendNetState = false;
	Handler mHandler;
	
	@Override
	protected void init() {
		siu = new SystemInitUtil(view.activity);
		nmu = new NetWorkUtil(view.activity);
		mHandler = new Handler();
	}	
	
	/**
	 * 验证系统数据是否有效
	 */
	public String isSystemIntegrity(){
		// The configured list is handed to the util unchanged; its answer is returned as is.
		String returnstr = view.activity.values.get("check_package_list");
		returnstr = siu.isSystemIntegrity(returnstr);
		Log.i("SystemInitExpands", "isSystemIntegrity returnstr = "+returnstr);
		return returnstr;
	}
	
	/**
	 * 检查sdcard的可写性
	 */
	public boolean checkSdcardWriteable(){
		boolean tempreturn = siu.checkSdcardWriteable();
		Log.i("SystemInitExpands", "checkSdcardWriteable sdcardEnable = "+tempreturn);
		return tempreturn;
	}
	
	/**
	 * 判断网络是否连通，结果通过消息异步发送：首次检查失败时两秒后再检查一次，30秒内未发送结果则发送false。
	 */
	public void getNetState(){
		// Resetting the flag and rescheduling the timeout makes a new call replace the timeout
		// left over from an earlier one.
		isSendNetState = false;
		mHandler.removeCallbacks(netStateOverTimeRunnable);
		mHandler.postDelayed(netStateOverTimeRunnable, 30000);
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				boolean state = nmu.getNetState();
				// The probe can block; if the timeout already reported, this result is dropped.
				if(isSendNetState){
					return;
				}
				if(state){
					Log.i("SystemInitExpands", "getNetState state = " + state);
					mHandler.removeCallbacks(netStateOverTimeRunnable);
					MessageManager.sendMessage(view, objectId, key, state);
					isSendNetState = true;
				}else{
					// A failure is not reported yet; the retry is posted to the handler, which
					// then starts another thread for the blocking probe.
					mHandler.postDelayed(getNetStateRunnable, 2000l);
				}
			}
		}).start();
	}
	

	/**
	 * Second and final probe: it reports whatever it gets, true or false, and cancels the timeout.
	 */
	private Runnable getNetStateRunnable = new Runnable() {
		
		@Override
		public void run() {
			new Thread(new Runnable(){
				@Override
				public void run() {
					boolean state = nmu.getNetState();
					if(isSendNetState){
						return;
					}
					mHandler.removeCallbacks(netStateOverTimeRunnable);
					MessageManager.sendMessage(view, objectId, key, state);
					isSendNetState = true;
				}
			}).start();
		}
	};
	
	/**
	 * Runs 30 s after getNetState. Example: first probe fails at 1 s, retry posted for 3 s; if the
	 * retry probe is still blocking at 30 s, this sends false, and the retry's late result is
	 * dropped by the flag check.
	 */
	private Runnable netStateOverTimeRunnable = new Runnable(){
		@Override
		public void run() {
			Log.i("SystemInitExpands", "getNetState state over will send false");
			boolean state = false;
			mHandler.removeCallbacks(getNetStateRunnable);
			if(isSendNetState){
				return;
			}
			MessageManager.sendMessage(view, objectId, key, state);
			isSendNetState = true;
		}
	};
	
	/**
	 * 获得apk的验证结果<br>
	 * 
	 * @return errorstate 提供者返回的第一列值；无结果时返回 "null"
	 */
	public String getVerfyState(){
		
		// Returns the first column of the first row, or the string "null" when there is no cursor
		// or no row.
		Uri uri = Uri.parse("content://com.talmefen.db.localboss.providers/"+"errorstate");
		Cursor cursor = view.activity.getContentResolver().query(uri, null, null, null, null);
		String errorValue ="null";
		if(null == cursor){
			return errorValue;
		}
		try{
			if(cursor.moveToNext()){
				String key = cursor.getString(0);
				errorValue = key;
				return errorValue;
			}
		}finally{
			cursor.close();
		}
		return errorValue;
	}
	public void gotoDisplaySettings(){
			// API 14 and up opens the Wi-Fi settings action; older versions launch the settings
			// component by explicit class name.
			if (Build.VERSION.SDK_INT >= 14) {
			Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
			ActivityIntentUtil.startActivity(view.activity, intent); 
		
		} else {
		ActivityIntentUtil.startActivity(view.activity, "com.android.settings", "com.android.settings.WirelessSettings");
		}
	}
	
	public String getZipDownloadState()
	{
		// "-1" is what the page receives when there is no cursor, no row, or the query throws.
		String key = "-1";
		Cursor cursor=null;
		ContentResolver contentResolver = view.activity.getContentResolver();
		try { 
			cursor = contentResolver.query(Uri.parse("content://com.talmefen.db.network.providers/"+"downloadstate"), null, null, null, null);
			if ((null!=cursor)&&cursor.moveToNext()) {
					
				 key = cursor.getString(0);

				cursor.close();
			}
			return key;
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor!=null){
				cursor.close();
			}
		}
		return key;
	}
}
