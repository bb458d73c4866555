/*
 * Runs startup checks with a shared Context. One checks whether external storage survives a
 * write-then-read round trip of a short test string. One reports which packages from a
 * colon-separated list are missing from the installed set. One reads a download-state value from a
 * content provider. The methods don't depend on each other or on call order.
 */
package com.prisavo.wae.cloud.launcher.tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class SystemInitUtil {
	Context mContext;
	private final String TESTSTRING = "test data";

	public SystemInitUtil(Context mContext) {
		this.mContext = mContext;
	}

	public boolean checkSdcardWriteable() {
		String sdcard = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		boolean result = false;
		File tempDir = new File(sdcard);
		if (!tempDir.exists()) {
			return false;
		}
		String tempPath = sdcard + "/t.txt";
		// The buffer is sized to the test string's byte length, so one read fills exactly the
		// bytes that the comparison needs.
		byte[] buffer = new byte[TESTSTRING.getBytes().length];
		File tempFile = new File(tempPath);
		// Deletes any leftover file so the round trip starts from a new, empty file.
		if (tempFile.exists()) {
			tempFile.delete();
		}
		try {
			FileOutputStream foutput = new FileOutputStream(tempPath);
			// Opening the input stream works here because the output stream has just created the
			// file. Reading waits until the write is closed.
			FileInputStream finput = new FileInputStream(tempPath);
			foutput.write(TESTSTRING.getBytes());
			foutput.close();
			finput.read(buffer);
			finput.close();
			result = TESTSTRING.equals(new String(buffer));
			tempFile.delete();
		} catch (Exception e) {
			result = false;
			e.printStackTrace();
		}
		return result;
	}

	// Returns "1:" when all listed packages are installed, otherwise "0:" followed by the missing ones
	public String isSystemIntegrity(String mustsetup) {
		StringBuilder uninstalls = new StringBuilder();
		if (mustsetup != null && !"".equals(mustsetup)) {
			// Example: "a::b" with only "a" installed splits into "a", "" and "b". The empty token
			// is skipped, "b," is collected and trimmed, and the method returns "0:b". If
			// everything is installed, the result is "1:".
			String[] setups = mustsetup.split(":");
			List<String> installedpackages = getInstalledPackages();
			String res = "1";
			for (String str : setups) {
				if (str.length() == 0)
					continue;
				if (!installedpackages.contains(str)) {
					res = "0";
					uninstalls.append(str).append(",");
				}
			}
			String result = uninstalls.toString();
			if (result.endsWith(",")) {
				result = result.substring(0, result.length() - 1);
			}
			return res + ":" + result;
		}
		// Null or empty input returns this value, which uses a comma rather than the colon
		// separator.
		return "0,null";
	}

	public List<String> getInstalledPackages() {
		List<String> packages = new ArrayList<String>();
		for (PackageInfo packageInfo : mContext.getPackageManager()
				.getInstalledPackages(0)) {
			packages.add(packageInfo.packageName);
		}
		return packages;
	}
	
	public String getZipDownloadState(){
		Cursor cursor = null;
		// Stays "-1" when the provider returns no cursor, no row, or throws.
		String result = "-1";
		try {
			cursor = mContext.getContentResolver().query(
					Uri.parse("content://com.talmefen.db.network.providers/downloadstate"), 
					null, null, null, null);
			if (cursor != null && cursor.moveToNext()) {
				// Reads only the first column of the first row. The finally block closes the
				// cursor on every path.
				result = cursor.getString(0);
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return result;
		
	}

}
