package com.prisavo.wae.jsobject.DATA;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Whole-file text helpers for the data objects; paths may carry a file:// prefix.
 */
public class File {

	/**
	 * @return the file's text, or null when it is missing or can not be read
	 */
	public static String readAll(String path) {
		java.io.File f = new java.io.File(removeFilePrefix(path));
		if (!f.isFile())
			return null;
		try {
			return FileUtils.readFileToString(f, "UTF-8");
		} catch (IOException e) {
			Log.w("wae", "File readAll " + path + ": " + e);
			return null;
		}
	}

	public static boolean writeAll(String path, String text) {
		try {
			FileUtils.writeStringToFile(new java.io.File(removeFilePrefix(path)), text, "UTF-8");
			return true;
		} catch (IOException e) {
			Log.w("wae", "File writeAll " + path + ": " + e);
			return false;
		}
	}

	public static String removeFilePrefix(String path) {
		if (path.toLowerCase().startsWith("file://")) {
			return Uri.parse(path).getPath();
		} else {
			return path;
		}
	}

	/**
	 * Creates the file and its missing parent folders; an existing file counts as created.
	 */
	public static boolean createFile(String path) {
		java.io.File f = new java.io.File(removeFilePrefix(path));
		java.io.File parent = f.getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs())
			return false;
		try {
			return f.createNewFile() || f.isFile();
		} catch (IOException e) {
			Log.w("wae", "File createFile " + path + ": " + e);
			return false;
		}
	}
}
