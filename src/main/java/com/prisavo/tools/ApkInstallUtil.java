/*
 * Installs and uninstalls application packages on Android, either by handing an intent to the
 * system installer or uninstaller screen, or silently by running the pm command in a child process
 * and checking its standard output for the word Success. Before a silent install, CommandExecutor
 * applies mode 755 to the folder holding the package and to its contents. isPackageInstalled gates
 * the interactive uninstall, so the uninstall screen only opens for a package the package manager
 * knows.
 */
package com.prisavo.tools;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.prisavo.tools.component.ActivityIntentUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class ApkInstallUtil {
	private static final String TAG = "ApkInstallerTools";
	private static final boolean DEBUG = false;
	
	/**
	 * Returns false only for a null file; otherwise it returns true as soon as the install screen
	 * has been requested, without knowing whether the user finishes the install.
	 */
	public static boolean installApk(Context ctx,File apkFile){
		if(apkFile == null) return false;
		Intent install = new Intent(Intent.ACTION_VIEW);
		// The Android package MIME type is what routes this view intent to the system installer;
		// the file is passed as a file URI.
		install.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		ActivityIntentUtil.startActivity(ctx,install);
		return true;
	}
	
	
	public static boolean installApkSilence(Context ctx, String fileName, boolean isReplaceOld){
		// Passes -1 as the chmod time, which the longer overload stores in mTime.
		return installApkSilence(ctx, fileName,-1, isReplaceOld);
	}
	public static int mTime;
	/**
	 * The result is true only when pm prints output containing Success; an exception while
	 * starting or reading the process leaves result null, so the call returns false.
	 */
	public static boolean installApkSilence(Context ctx, String fileName,long consumeInChmod, boolean isReplaceOld){
		mTime = (int) consumeInChmod;
		
		
		boolean bRet = false;
		final File apk = new File(fileName);
		// Mode 755 is applied to the package's folder and, through shell globs, to everything
		// inside it before pm runs.
		CommandExecutor.changeFilesModeQuicklyForAndroid(apk.getParentFile(), "755");
		String[] commands = new String[4];
		commands[0] = "pm";
		commands[1] = "install";
		// -r asks pm to reinstall over an existing copy of the same package and keep its data;
		// when isReplaceOld is false, the three-word form below replaces this array.
		commands[2] = "-r";
		commands[3] = fileName;
		if (!isReplaceOld) {
			commands = new String[] { "pm", "install", fileName };
		}
		
		ProcessBuilder builder = new ProcessBuilder(commands);
		Process process = null;
		InputStream inIs = null;
		String result = null;
		try {
			process = builder.start();
			// Waiting first means the output is read only after pm exits; IOUtils.toString then
			// drains stdout using the platform default charset.
			process.waitFor();
			inIs = process.getInputStream();
			result = IOUtils.toString(inIs);
		} catch (IOException e) {
			Log.d(TAG, "IOException");
			e.printStackTrace();
		} catch (Exception e) {
			Log.d(TAG, "Exception");
			e.printStackTrace();
		} finally {
			try {
				if (inIs != null) {
					inIs.close();
				}
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
			if (process != null) {
				// destroy releases the child process and its streams whether or not the run
				// succeeded.
				process.destroy();
			}
		}
		if (!DEBUG) {
			Log.d(TAG, "begin InstallApkSilence Result :" + result);
		}
		if (result != null && result.contains("Success")) {
			bRet = true;
		}
		return bRet;
	}
	
	
	 /**
	  * Returns false, without showing any screen, when the package manager has no such package;
	  * otherwise it returns true once the uninstall confirmation has been requested.
	  */
	 public static boolean uninstallApk(Context ctx, String packageName) {
		 if(!isPackageInstalled(ctx,packageName)) return false;
		 Intent uninstall = new Intent(Intent.ACTION_DELETE);
		 uninstall.setData(Uri.parse("package:"+packageName));
		 ctx.startActivity(uninstall);
	     return true;		    
    }
	 
	public static boolean uninstallApkSilence(Context ctx, String packageName){
		return uninstallApkSilence(ctx, packageName,-1);
	}
	
	 /**
	  * Runs pm uninstall with the package name and, like the silent install, reports success only
	  * if the output contains Success.
	  */
	 public static boolean uninstallApkSilence(Context ctx, String packageName,long consumeInChmod){		 
		 boolean bRet = false;
		 String[] commands = new String[3];		
		 commands[0] = "pm";
		 commands[1] = "uninstall";
		 commands[2] = packageName;
		 ProcessBuilder builder = new ProcessBuilder(commands);
		 
		 InputStream inIs = null;
		 Process process = null;
		 // Starting from an empty string rather than null means the log line shows nothing when
		 // the process fails to start.
		 String result = "";
		 try {
			 process = builder.start();
			 inIs = process.getInputStream();
			 result = IOUtils.toString(inIs);
		 } catch (IOException e) {
			 e.printStackTrace();
		 } catch (Exception e) {
			 e.printStackTrace();
		 } finally {
			 try {
				 if (inIs != null) {
					 inIs.close();
				 }
			 } catch (IOException e) {
				 e.printStackTrace();
			 }
			 if (process != null) {
				 process.destroy();
			 }
		 }
		 Log.d(TAG, "begin InstallApkSilence Result :" + result);
		 if (result != null && result.contains("Success")) {
			 bRet = true;
		 }
		 return bRet;
	 }


	 /**
	  * getPackageInfo throws NameNotFoundException for an unknown name, which becomes false; flags
	  * 0 asks for no extra details.
	  */
	 public static boolean isPackageInstalled(Context ctx,String packageName){
		 PackageInfo pInfo = null;
		 try {
			 pInfo = ctx.getPackageManager().getPackageInfo(packageName, 0);
		 } catch (PackageManager.NameNotFoundException e) {
			 e.printStackTrace();
			 return false;
		 }
		 return pInfo != null;
	 }
	 
	 public static void addApkPathPermission(String apkPath) {
		 String[] command = { "chmod", "755", apkPath };
		 ProcessBuilder builder = new ProcessBuilder(command);
		 try {
			 builder.start();
		 } catch (IOException e) {
			 e.printStackTrace();
		 }
	 }
}
