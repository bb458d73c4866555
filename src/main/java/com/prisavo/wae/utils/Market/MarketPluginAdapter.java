package com.prisavo.wae.utils.Market;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.prisavo.wae.cloud.market.core.MarketService;

/**
 * Hands the running MarketService's managers to the page objects and the store screen. MarketService
 * makes the adapter when it is created; bind starts MarketService and binds it in-process when
 * nothing has started it yet. getInstance is null while the service does not run.
 */
public class MarketPluginAdapter {
	private static MarketPluginAdapter instance = null;
	private final MarketService service;

	private MarketPluginAdapter(MarketService service) {
		this.service = service;
	}

	public static synchronized MarketPluginAdapter getInstance() {
		return instance;
	}

	public static synchronized void setInstance(MarketService service) {
		instance = new MarketPluginAdapter(service);
	}

	public static synchronized void releaseInstance() {
		instance = null;
	}

	/** Starts MarketService (it keeps running) and binds it; the adapter comes with the connection. */
	public static synchronized void bind(Context context) {
		if (instance != null) return;
		Context app = context.getApplicationContext();
		Intent intent = new Intent(app, MarketService.class);
		app.startService(intent);
		app.bindService(intent, new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				if (binder instanceof MarketService.ObjectBinder)
					setInstance(((MarketService.ObjectBinder) binder).getService());
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				releaseInstance();
			}
		}, Context.BIND_AUTO_CREATE);
	}

	public IAppDbManager getAppDbManager() {
		return service.getAppDbManager();
	}

	public IAppDownloadManager getAppDownloadManager() {
		return service.getAppDownloadManager();
	}

	public static String getfModelId() {
		MarketPluginAdapter a = getInstance();
		return a == null ? "" : a.service.getModelId();
	}

	public static String getfModelName() {
		MarketPluginAdapter a = getInstance();
		return a == null ? "" : a.service.getModeName();
	}
}
