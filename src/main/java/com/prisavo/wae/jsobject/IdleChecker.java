/*
 * Tracks user inactivity through the activity's lastActivedSecond timestamp in seconds and acts on
 * it in two ways. setIdleAlarm posts a check on the view that sends one "IdleAlarm" message to
 * script once the idle time reaches the threshold, re-posting itself for the remaining time until
 * then. setMaxIdleTime starts a single static polling thread that, every 10 seconds, shows an
 * ExitDialog on the UI thread when idle time exceeds MaxIdle_Sec. The dialog counts down and
 * finishes the activity, or relaunches the app, unless a key or touch cancels it and refreshes the
 * timestamp.
 */
package com.prisavo.wae.jsobject;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.jsobject.WAE.MessageManager;

public class IdleChecker extends WaeAbstractJsObject {

	/**
	 * Static and shared by every instance; the polling thread keeps running only while it is above
	 * 0.
	 */
	static int MaxIdle_Sec = -1;
	/**
	 * "{C}" is replaced with the seconds left in the countdown.
	 */
	String messageStr = "Live TV will close in ({C}) seconds, press any key to cancel.";
	int idle_alarm = -1;
	
	public static boolean restart_app = false;
	
	public class ExitDialog extends ProgressDialog
	{
		WaeActivity mActivity;
		
		public ExitDialog(WaeActivity context) {
			super(context);
			mActivity = context;
			handler = new Handler();
		}
		
		Handler handler = null;
		
		//退出
		void finishActivity()
		{
			if(IdleChecker.restart_app)
			{
				Context cc = mActivity.getBaseContext();
				
		         Intent i = cc.getPackageManager().getLaunchIntentForPackage(
		        		 cc.getPackageName());
		         PendingIntent intent = PendingIntent.getActivity(cc.getApplicationContext(), 0, i, PendingIntent.FLAG_ONE_SHOT);
		         
		         AlarmManager mgr = (AlarmManager)cc.getSystemService(Context.ALARM_SERVICE);
		         mgr.set(AlarmManager.RTC, System.currentTimeMillis()+300, intent);
		         System.exit(0);
			}
			
			mActivity.finish();
		}
		
		int cancel_count = 30;
		
		/**
		 * Decrements before testing. After showDlg sets 30, the runs display 29 down to 1, and the
		 * 30th run, finding 1, finishes the activity about 30 seconds after the dialog appeared.
		 */
		Runnable cancel_worker = new Runnable() {
			public void run() {
				
				if(cancel_count-- <= 1)
				{
					finishActivity();
					return ;
				}
				
				String smsg = messageStr.replaceFirst("\\{C\\}", "" + cancel_count);
				
				ExitDialog.this.setMessage(smsg);
				
				handler.postDelayed(this, 1000);
			}
		};
		
		
	    @Override
	    public boolean dispatchKeyEvent(KeyEvent event) {
	    	cancelDlg();
	        return super.dispatchKeyEvent(event);
	    }
	    
	    @Override
	    public boolean dispatchTouchEvent(MotionEvent ev) {
	    	cancelDlg();
	    	return super.dispatchTouchEvent(ev);
	    }
	    
	    /**
	     * Refreshing the timestamp stops the polling thread from reopening the dialog right away.
	     * Removing the worker prevents a pending tick from finishing the activity after cancel.
	     */
	    void cancelDlg()
	    {
			mActivity.lastActivedSecond = System.currentTimeMillis()/1000;
			Log.d("IdleChecker", "IdleCheck set new last update time: " + mActivity.lastActivedSecond);
	    	
	    	cancel();
	    	handler.removeCallbacks(cancel_worker);
	    }
	    
		
		void showDlg()
		{
			cancel_count = 30;
			String smsg = messageStr.replaceFirst("\\{C\\}", "" + cancel_count);
			setMessage(smsg);
			setCancelable(false);
			setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this.show();
			handler.postDelayed(cancel_worker, 1000);
			
		}
	}
	
	//初始化
	@Override
	protected void init() {
		// Only fills in an unset timestamp, so an activity time already recorded is kept.
		if(view.activity.lastActivedSecond <= 0)
			view.activity.lastActivedSecond = System.currentTimeMillis()/1000;
	}
	
	@Override
	public void destory()
	{
		// The thread is not interrupted: it sees MaxIdle_Sec = -1 after its current sleep and
		// exits within about 10 seconds.
		if(IdleThread != null)
			IdleThread = null;
		
		MaxIdle_Sec = -1;
		super.destory();
	}
	//获取活跃时间
	public int getActivedSecond()
	{
		return (int)view.activity.lastActivedSecond;
	}
	
	//获取空闲时间
	public int getIdleTime()
	{
		if(view == null ||view.activity == null) 
			return 0;
		return (int)(System.currentTimeMillis()/1000 -view.activity.lastActivedSecond);
	}
	
	public boolean isPaused()
	{
		return view.activity.isPaused;
	} 
	//设置显示消息
	public void setMessage(String message)
	{
		messageStr = message;
	}
	
	//设置idle alarm
	Runnable idle_task = null;
	
	/**
	 * Resets the activity time, so the first check fires a full interval later. Example: with 60
	 * seconds and activity at second 40, the check at 60 finds 20 idle and re-posts in 40 seconds.
	 * The single reused task lets removeCallbacks drop an earlier pending check.
	 */
	public boolean setIdleAlarm(int seconds)
	{
		Log.d("IdleChecker","set idle alarm " + seconds + " : view: " + view);
		
		view.activity.lastActivedSecond = System.currentTimeMillis()/1000;
		idle_alarm = seconds;
		
		//任务
		if(idle_task ==null)
			idle_task = new Runnable() {
			public void run() {
				Log.d("IdleChecker","set idle alarm fired at " + view);
				if(view == null) return;
				int cidletime =getIdleTime();
				Log.d("IdleChecker","get idle time " + cidletime + " at  task: " + this);
				if(cidletime >= idle_alarm)
				{
					Log.d("IdleChecker","get idle time cidletime call event2 " + view + " : " + objectId);
					MessageManager.sendMessage(view, objectId, "IdleAlarm",view.activity.isPaused,cidletime,idle_alarm);
				}
				else{
					view.postDelayed(this, (idle_alarm-cidletime)*1000);
				}
			}};
		
		//重新开启一个
		view.removeCallbacks(idle_task);
		Log.d("IdleChecker","set idle alarm delay after " + idle_alarm );
		view.postDelayed(idle_task, idle_alarm*1000);
		
		return true;
	}
	
	static Thread IdleThread = null;
	
	/**
	 * Only the first call starts the thread; later calls just change MaxIdle_Sec, which the
	 * running thread reads. With 300, the dialog appears between about 301 and 310 idle seconds.
	 */
	public void setMaxIdleTime(int seconds)
	{
		 	Log.d("IdleChecker","IdleCheck set max idle time: " + seconds + " : " + IdleThread);
		 	
		 	MaxIdle_Sec = seconds;
		 	
		 	if(IdleThread ==null)
		 	{
			 	IdleThread = new Thread (new Runnable() {
					
					@Override
					public void run() {
						while(MaxIdle_Sec > 0)
						{
						 	Log.d("IdleChecker","IdleCheck max idle time: " + MaxIdle_Sec);
							try {
								Thread.sleep(10000);
							} catch (InterruptedException e) {
							}
							
							//check
					    	if(MaxIdle_Sec < 0 || view== null
					    			|| view.activity.lastActivedSecond < 0)
					    	{
					    		break;
							}
					    	
					    	int idletime = (int)(System.currentTimeMillis()/1000 -view.activity.lastActivedSecond);
						 	Log.d("IdleChecker","IdleCheck  check idle time: " + idletime + ":" + MaxIdle_Sec);
					    	
					    	if(idletime > MaxIdle_Sec)
					    	{
					    		//显示
					    		Log.d("IdleChecker","IdleCheck show dialog check idle time: " + idletime + " > " + MaxIdle_Sec);
					    		view.activity.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										showExitDialog();
									}
								});
					    	}
						}
						// Clearing the static lets a later setMaxIdleTime start a new thread.
						IdleThread = null;
					}
				});
		 		IdleThread.start();
		 	}
	}
	
	ExitDialog exitDialog = null;
	
	public void showExitDialog()
	{
		// Skips creating a second dialog while one is showing, since the thread keeps asking every
		// 10 seconds.
		if(exitDialog != null && exitDialog.isShowing())
			return;
		ExitDialog ed = new ExitDialog(view.activity);
		exitDialog = ed;
		ed.showDlg();
	}

}
