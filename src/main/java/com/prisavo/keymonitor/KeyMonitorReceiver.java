/*
 * Broadcast receiver that turns an intent into either an emulated key event or an activity launch.
 * A positive "keyeventemu" extra is posted as a one-key event and nothing else runs. Otherwise the
 * "keyValue" extra selects an entry in a static map that setProperty fills and removeProperty
 * clears key by key. The chosen entry's DATA, TITLE and CAT_ID are written to the property store
 * before its action is started with its url as an extra.
 */
package com.prisavo.keymonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.prisavo.tools.data.PropertyContentProviderUtil;
import com.prisavo.wae.WaeEventSender;

import java.util.HashMap;
import java.util.Map;

public class KeyMonitorReceiver extends BroadcastReceiver {

	Context mContext;
	PropertyContentProviderUtil util;

	@Override
	public void onReceive(Context context, Intent intent) {

		int keyCode = intent.getIntExtra("keyeventemu", -1);
		Log.i("KeyMonitor", "KeyMonitor try emu keyevent keycode = " + keyCode);
		// A missing extra yields -1, so zero and negative codes fall through to the keyValue
		// lookup.
		if (keyCode > 0) {
			WaeEventSender.getEventSender().postKeyEvent(new int[] { keyCode });
			return;
		}

		// Both fields must be set before startAction, which writes to util and launches through
		// mContext.
		mContext = context;
		util = PropertyContentProviderUtil.getPropertyContentProviderUtil(context);

		this.onReciveIntent(intent);
	}

	private void onReciveIntent(Intent intent) {
		String key = intent.getStringExtra("keyValue");
		Log.i("KeyMonitor", "KeyMonitor onReciveIntent keyValue = " + key);
		if (key != null) {
			startAction(key);
		}
	}


	/**
	 * Static, so entries outlive any one receiver instance; setting an existing key replaces its
	 * entry.
	 */
	static Map<String, IntentProperty> keyProperties = new HashMap<String, IntentProperty>();

	private void startAction(String key) {

		if (!keyProperties.containsKey(key)) {
			Log.d("KeyMonitor", "KeyMonitor keyProperties no action for " + key);
			return;
		}

		IntentProperty p = keyProperties.get(key);
		util.putString("DATA", p.DATA);
		util.putString("TITLE", p.TITLE);
		util.putString("CAT_ID", p.CAT_ID);

		Intent intent = new Intent();
		intent.setAction(p.action);
		intent.putExtra("url", p.url);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

		// Starts the activity only if one resolves the intent, so an action nothing handles is
		// dropped without an exception.
		if (mContext.getPackageManager().resolveActivity(intent, 0) != null) {
			mContext.startActivity(intent);
		}
	}


	public static void setProperty(String key, String action, String url, String TITLE, String DATA, String CAT_ID) {

		IntentProperty p = new IntentProperty();
		p.action = action;
		p.url = url;
		p.TITLE = TITLE;
		p.CAT_ID = CAT_ID;
		p.DATA = DATA;
		keyProperties.put(key, p);
	}

	public static void removeProperty(String key) {
		keyProperties.remove(key);
	}

	static class IntentProperty {
		String action;
		String url;
		String TITLE;
		String CAT_ID;
		String DATA;
	}
}
