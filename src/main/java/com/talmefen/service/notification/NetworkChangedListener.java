/*
 * Starts NotificationService when a broadcast arrives while an active network is connected; with
 * no connectivity manager or no connected network the broadcast is ignored.
 */
package com.talmefen.service.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChangedListener extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(cm != null){
			NetworkInfo niActiveNetwork = cm.getActiveNetworkInfo();
			if(niActiveNetwork != null && niActiveNetwork.isConnected()){
				//start service
				Intent itSrv = new Intent();
				itSrv.setClass(context, NotificationService.class);
				itSrv.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// If the service already runs, this hands the intent to that instance instead of
				// creating another.
				context.startService(itSrv);
			}
		}		
	}

}
