/*
 * Answers package questions through PackageManager and ActivityManager. It tells whether a package
 * is installed, which package an APK file on disk holds and whether that package is installed, and
 * which running process hosts a package. The APK helpers parse the archive with
 * getPackageArchiveInfo, and the installed check relies on getPackageInfo throwing for unknown
 * names.
 */
package com.prisavo.tools.component;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.List;

public class PackageUtil {
	/**
	 * 判断包名 是否已经安装应用
	 * 
	 * @param packName
	 * @return
	 */
	public static boolean isPackageInstalled(Context context, String packName) {
		// For an unknown package, getPackageInfo throws NameNotFoundException; the catch turns
		// that into false and prints a stack trace for each package that is not installed.
		try {
			if (context.getPackageManager().getPackageInfo(packName, 0) != null) {
				return true;
			} else {
				return false;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 判断APK文件的应用 是否已安装
	 * 
	 * @param apkPath
	 * @return
	 */
	public static boolean isApkFileInstall(Context context, String apkPath) {
		// getPackageArchiveInfo returns null for a missing or unparsable file, which gives false
		// here.
		PackageInfo pkgInfo = context.getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
		if (pkgInfo != null) {
			String packageName = pkgInfo.applicationInfo.packageName;
			Log.d("hanlin", packageName + " --- ");
			return isPackageInstalled(context, packageName);
		} else {
			Log.w("PackageUtil", "can't resolve the apk file");
			return false;
		}
	}
	
	/**
	 * 获取APK文件的包名信息
	 * 
	 * @param apkPath
	 * @return
	 */
	public static String getApkFilePackageName(Context context, String apkPath) {
		// Parses the archive the same way as isApkFileInstall; null means the file could not be
		// parsed.
		PackageInfo pkgInfo = context.getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
		if (pkgInfo != null) {
			String packageName = pkgInfo.applicationInfo.packageName;
			Log.d("hanlin", packageName + " --- ");
			return packageName;
		} else {
			Log.w("PackageUtil", "can't resolve the apk file");
			return null;
		}
	}
	
	/**
	 * 通过包名，找到运行服务的PID
	 * 
	 * @param packageName
	 * @return
	 */
	public int getPID(Context context, String packageName) {
		// Unlike the other methods this one is not static, so a PackageUtil instance is needed to
		// call it.
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> mRunningAppProcessInfos = am.getRunningAppProcesses();
		// A process can host several packages, so each process's package list is searched; the pid
		// of the first match is returned, or -1 when none matches.
		for (ActivityManager.RunningAppProcessInfo appProcess : mRunningAppProcessInfos) {
			String[] mPackages = null;
			mPackages = appProcess.pkgList;
			for (String eachRP : mPackages) {
				if (packageName.equals(eachRP)) {
					return appProcess.pid;
				}
			}
		}
		return -1;
	}
}
