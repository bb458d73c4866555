package com.prisavo.wae.utils.Market;

import java.util.List;

/** The market's table of installed apps and their cached icons. */
public interface IAppDbManager {
	List<String> getAllInstallRecords();

	String getAppIcon(String apkName);

	void addInstallRecord(AppInfo appInfo);
}
