/*
 * Forwards media mount and unmount broadcasts that carry file URIs to page script as
 * MessageManager messages, and checks /proc/mounts for a USB mount. The static lastReceiver and
 * lastContext let init unregister the previously registered receiver before registering a new one
 * on the current activity. hasUsbMounted reports any mount point holding a LOST.DIR directory,
 * unless it resolves to the same place as /sdcard/LOST.DIR.
 */
package com.prisavo.wae.jsobject;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class mediaEvent extends WaeAbstractJsObject {
	BroadcastReceiver mReceiver = null;
	static BroadcastReceiver lastReceiver= null;
	static Context lastContext = null;

	@Override
	protected void init() {

		// A second init on the same object keeps its existing receiver and registers nothing new.
		if (mReceiver != null) {
			return;
		}
		if (lastReceiver != null) {
			lastContext.unregisterReceiver(lastReceiver);
			lastReceiver = null;
			lastContext = null;
		}
		mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
					Log.d("mediaEvent", "mediaEvent  Received SDCard Mount Event!");
					// Mounted carries the mount path taken from the intent's file URI; UnMounted
					// carries an empty payload.
					MessageManager.sendMessage(view, objectId, "Mounted",
							intent.getData().getPath());
				} else if (intent.getAction().equals(
						Intent.ACTION_MEDIA_UNMOUNTED)) {
					Log.d("mediaEvent", "mediaEvent  Received SDCard UnMount Event!");

					MessageManager.sendMessage(view, objectId, "UnMounted",
							"");

				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		// Media broadcasts carry a file URI, and a filter with no data scheme would not match
		// intents that have data.
		filter.addDataScheme("file");
		view.activity.registerReceiver(mReceiver, filter);
		lastReceiver = mReceiver;
		lastContext = view.activity;
	}
	public boolean hasUsbMounted() {
		List<String> readLines;
		try {
			readLines = IOUtils.readLines(new FileInputStream("/proc/mounts"));
			File sdDir = new File("/sdcard/LOST.DIR");
			for (int i = 0; i < readLines.size(); i++) {
				String line = readLines.get(i);
				// Each /proc/mounts line is split on whitespace and token 1 is the mount point;
				// "/dev/block/sda1 /mnt/usb vfat ..." gives /mnt/usb.
				String[] tokens = line.split("\\s+");
				if (tokens != null&&tokens.length!=0&&tokens[1]!=null) {
					File usbDir = new File(tokens[1]+"/LOST.DIR");
					if (usbDir.isDirectory()) {
						if (sdDir.isDirectory()) {
							// Comparing canonical paths skips the mount that /sdcard itself
							// resolves to, even through a symlink.
							if (usbDir.getCanonicalPath().equals(sdDir.getCanonicalPath())) {
								continue;
							}
						}
						Log.d("mediaevent", "found usb mount on dir: "+usbDir.getAbsolutePath());
						return true;
					}
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		// No match and a read error both return false.
		return false;
	}
}
