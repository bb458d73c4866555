package com.prisavo.wae.utils.Market;

import java.util.Observable;
import java.util.Set;

/**
 * Downloads and installs market apps; each event reaches the observers of getObservable as an
 * ObserverArgs.
 */
public interface IAppDownloadManager {
	void addTask(String url);

	void addTask(String url, AppInfo app);

	void stopTask(String url);

	int inquiryProgress(String url);

	Set<String> getAllTaskList();

	void setDbManager(IAppDbManager dbMgr);

	Observable getObservable();

	interface EventListener {
		void onProgressChanged(int ret, String msg, String pkName, String appInfo);

		void onError(int ret, String msg);

		void onAppInstalled(int ret, String msg, String pkName, AppInfo app);

		void onAppDownloaded(int ret, String msg, String pkName, String path);
	}
}
