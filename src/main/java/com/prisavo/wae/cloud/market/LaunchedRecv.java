/*
 * Starts MarketService whenever this receiver gets a broadcast, whatever the incoming intent
 * holds.
 */
package com.prisavo.wae.cloud.market;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.prisavo.wae.cloud.market.core.MarketService;

public class LaunchedRecv extends BroadcastReceiver {

	private static final String TAG = LaunchedRecv.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v(TAG,"recived boot");
		startMarketService(context);
	}

	private void startMarketService(Context context) {
		// An explicit intent naming the service class, with no action or extras, and the received
		// intent is not checked.
		Intent intent = new Intent();
		intent.setClass(context, MarketService.class);
		context.startService(intent);
	}
}
