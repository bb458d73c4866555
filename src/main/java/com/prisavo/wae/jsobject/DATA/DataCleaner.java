/*
 * Lets page script clear WebView state and app data. Cache and history clears are posted to the UI
 * thread, since WebView must be used on that thread; cleanAllViewsHistory walks every WebView in
 * the activity's views collection. cleanApp wipes application data through DataCleanManager,
 * schedules the package's launch intent 300 ms ahead with AlarmManager and exits the process. It
 * does this at once when title and message are both empty, otherwise only after the user confirms
 * a dialog. That dialog also opens a local app activity after ten consecutive D-pad up presses.
 */
package com.prisavo.wae.jsobject.DATA;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.prisavo.wae.cloud.launcher.tools.DataCleanManager;
import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.WaeWebView;

import java.util.Iterator;

public class DataCleaner extends WaeAbstractJsObject {

	@Override
	protected void init() {
		
	}
	public void cleanCache() {
    	view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Passing true also removes the disk cache files, not only the in-memory cache.
				view.clearCache(true); 				
			}
    	});
	}
	public void cleanHistory() {
    	view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				view.clearHistory(); 				
			}
    	});
	}
	
	public void cleanAllViewsHistory() {
    	view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Iterator<WaeWebView> iter = view.activity.views.iterator();
				while (iter.hasNext()) {
					WebView view=iter.next();
					view.clearHistory();
				}
			}
    	});
	}
	public void cleanAppNow() {
		// Runs on the calling thread with no confirmation and no restart.
		DataCleanManager.cleanApplicationData(view.activity);
	}
	public void cleanApp(String title,String msg) {

		AlertDialog.Builder builder = new AlertDialog.Builder(view.activity);
		// without title and message, clean and restart at once
		if ((title == null || title.isEmpty()) && (msg == null || msg.isEmpty())) {
			DataCleanManager.cleanApplicationData(view.activity);
			Context context=view.activity.getBaseContext();
			//然后是完美的重启哈哈哈～～～
			Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context .getPackageName());
			PendingIntent restartIntent = PendingIntent.getActivity(
			context.getApplicationContext(), 0,launchIntent, PendingIntent.FLAG_ONE_SHOT);
			AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 300, restartIntent); // 0.3秒钟后重启应用
			System.exit(0);
			return;
		}
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				DataCleanManager.cleanApplicationData(view.activity);
				Context context=view.activity.getBaseContext();
				//然后是完美的重启哈哈哈～～～
				Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context .getPackageName());
				PendingIntent restartIntent = PendingIntent.getActivity(
				context.getApplicationContext(), 0,launchIntent, PendingIntent.FLAG_ONE_SHOT);
				AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
				mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 300, restartIntent); // 0.3秒钟后重启应用
				System.exit(0);
			}
		});
		// A null listener means "No" just dismisses the dialog.
		builder.setNegativeButton("No", null);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Only key-down events count, so each press adds at most one letter.
				if (event.getAction() != KeyEvent.ACTION_DOWN) {
					return false;
				}
				int key = event.getKeyCode();
				if (key == KeyEvent.KEYCODE_DPAD_UP) {
					// Any other key resets the string, so the ten "u" must come from consecutive
					// D-pad up presses and the check first matches on the tenth.
					debugHotKeys += "u";
				} else {
					debugHotKeys = "";
				}
				if (debugHotKeys.contains("uuuuuuuuuu")) {
					Log.d("TvLauncher", "TvLauncher debugHotKeys ... ");
					debugHotKeys = "";
					Intent intent = new Intent();
					intent.setClassName(view.activity,"com.prisavo.wae.localapp.LocalAppActivity");
					view.activity.startActivity(intent);
					dialog.dismiss();
				}
				// Returning false even after a match lets the dialog go on handling every key
				// normally.
				return false;
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	/**
	 * Holds the up-press sequence across dialogs shown by this object; it is cleared after the
	 * launch or by any non-up key.
	 */
	String debugHotKeys = "";

}
