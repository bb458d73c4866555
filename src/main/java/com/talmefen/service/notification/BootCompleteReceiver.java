/*
 * Starts the notification service whenever this receiver gets a broadcast, using an intent for the
 * service action that is bound to this app's package.
 */
package com.talmefen.service.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompleteReceiver extends BroadcastReceiver {
	private static final String TAG = "TalmefenNotificationService";

	@Override
	public void onReceive(Context context, Intent intent) {

		System.out.println("BootCompleteReceiver.onReceive");
		Intent service = new Intent("com.talmefen.service.NOTIFICATION");
		// Binding the package makes the intent explicit, which startService needs.
		service.setPackage(context.getPackageName());
		service.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startService(service);
	}

}
