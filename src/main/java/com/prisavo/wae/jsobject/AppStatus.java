/*
 * Tells the web page about the launcher's welcome screen and detects the first load after a
 * reboot. The loading methods act only when the host activity is a TvLauncherActivity. Load
 * completion is reported through a runnable that waitLoad hands to the activity. The boot check
 * compares the current uptime with the uptime stored in a preferences file.
 */
package com.prisavo.wae.jsobject;

import android.content.SharedPreferences;
import android.os.SystemClock;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.cloud.launcher.TvLauncherActivity;
import com.prisavo.wae.jsobject.WAE.MessageManager;

public class AppStatus extends WaeAbstractJsObject {
	/**
	 * True while the launcher's welcome screen is still open; false for any other host activity.
	 */
	public boolean isLoading() {
		if (view.activity instanceof TvLauncherActivity) {
			return !((TvLauncherActivity) view.activity).hasClosedWelcome;
		}
		return false;

	}

	public void setLoadingImage(String uri) {
	}

	public void setLoadingVideo(String uri) {

	}

	public void hideLoading() {
		if (view.activity instanceof TvLauncherActivity) {
			TvLauncherActivity tla = (TvLauncherActivity) view.activity;
			tla.showWeb();
		}
	}

	/**
	 * With any other activity this sends "Fail". If the welcome screen has already closed, "Load"
	 * is sent at once, and a runnable that sends "Load" is still handed to the launcher in every
	 * case.
	 */
	public void waitLoad() {
		if (!(view.activity instanceof TvLauncherActivity)) {
			MessageManager.sendMessage(view, objectId, "Fail", "");
			return;
		}
		final TvLauncherActivity tla = (TvLauncherActivity) view.activity;
		if (tla.hasClosedWelcome) {
			MessageManager.sendMessage(view, objectId, "Load", "");
		}
		tla.external_loaded_runnable = new Runnable() {

			@Override
			public void run() {
				MessageManager.sendMessage(view, objectId, "Load", "");
			}
		};
	}

	/**
	 * Uptime counts from boot, so a stored value greater than now means the device has rebooted
	 * since the last call. For example, a stored 500000 ms with now at 20000 ms returns true. The
	 * current uptime is stored before the comparison, so a second call in the same boot returns
	 * false.
	 */
	public boolean isFirstLoadAfterBoot() {
		long nowup = SystemClock.elapsedRealtime();
		SharedPreferences s = view.activity.getSharedPreferences("AppStatus", 0);
		long lastup = s.getLong("lastUptime", 0);
		SharedPreferences.Editor e = s.edit();
		e.putLong("lastUptime", nowup);
		e.commit();
		if (lastup == 0)
			return true;
		if (lastup > nowup) {
			return true;
		}
		return false;
	}

	@Override
	protected void init() {
		
	}

}
