/*
 * Shows the preference screen and, on creation, starts NotificationService unless that service
 * reports itself running. The static getters read integer settings from the default shared
 * preferences and store the default on first read, so later reads see the same value; fetch cycle
 * and notice interval default to 300, notice duration to 10.
 */
package com.talmefen.service.notification;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

public class NotificationActivity extends PreferenceActivity{

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// super.onCreate has already run, so the screen still opens when the service is running.
		if(NotificationService.isRunning) return;
        Log.d("TAG", "NotificationService");
    	Intent itSrv = new Intent();
    	
    	itSrv.setClass(this, NotificationService.class);
        itSrv.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	startService(itSrv);	
	}
	
	public static int getFetchCycle(Context c){
		return getInteger(c, "fetch_cycle", 5 * 60);
	}
	
	public static int getNoticeInterval(Context c){
		return getInteger(c, "notice_interval", 5 * 60);
	}
	
	public static int getNoticeDuration(Context c){
		return getInteger(c, "notice_duration", 10);
	}
	
	
	private static boolean getBoolean(Context c, String key, boolean defValue){
		SharedPreferences sp =
				PreferenceManager.getDefaultSharedPreferences(c);
		if(sp != null){
			
	      if(!sp.contains(key)){
	          Log.v("Settings", "Default Value");
	          SharedPreferences.Editor e = sp.edit();
	          e.putBoolean(key, defValue);
	          // commit writes synchronously, so the stored default is in place before the read
	          // below.
	          e.commit();
	        }
	      return sp.getBoolean(key, defValue);		
		}else
			return false;		
	}
	
	private static int getInteger(Context c, String key, int defValue){
		SharedPreferences sp =
				PreferenceManager.getDefaultSharedPreferences(c);
		// Without a preferences object callers get 0, not defValue.
		if(sp != null){
			if(!sp.contains(key)){
				Log.v("Settings", "Default Value");
				SharedPreferences.Editor e = sp.edit();
				e.putInt(key, defValue);
				e.commit();
			}
			return sp.getInt(key, defValue);
		}else
			return 0;		
	}
}
