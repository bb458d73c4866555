package com.prisavo.wae.utils.Market;

import java.util.List;

/** The market's table of installed apps and their cached icons. */
public interface IAppDbManager {
	void init();

	List<String> getAllInstallRecords();

	String getAppIcon(String apkName);

	void addInstallRecord(String pkname);

	void addInstallRecord(AppInfo appInfo);

	void removeInstallRecord(String pkName);
}
