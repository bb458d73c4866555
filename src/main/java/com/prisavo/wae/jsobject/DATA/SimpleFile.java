/*
 * Exposes file reads and writes confined to two storage roots, plus getters for several root
 * paths. Each public read or write joins the given path onto its root and rejects any result that
 * isInsideRoot places outside that root after canonicalising. It then hands the path to
 * readFileForJs or writeAll. Reads return the file text, an empty string for a blank path, or the
 * literal "NULL" for a rejected path, missing file, directory or read error; writes return false
 * on any failure.
 */
package com.prisavo.wae.jsobject.DATA;

import android.net.Uri;
import android.util.Log;

import com.prisavo.tools.file.FileOperateUtil;
import com.prisavo.tools.file.SystemStorageUtil;
import com.prisavo.wae.WaePersistentJsObject;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class SimpleFile extends WaePersistentJsObject {

	/**
	 * Filled once by getRootPrivateTalmefenPath and shared by all instances, so the first caller's
	 * activity decides the value.
	 */
	private static String rootPrivatePath = null;
	
	public String getRootPrivateTalmefenPath() {
		if (rootPrivatePath == null) {
			rootPrivatePath = FileOperateUtil.getFileOperateUtil(view.activity)
					.getRootPath();
		}
		return rootPrivatePath;
	}
	
	public String getPrivateRootPath() {
		return "/data/data/"+ view.activity.getPackageName(); 
	}

	public String getAppRootPathInInnerFlash() {
		return SystemStorageUtil.getSystemStorageUtil(view.activity)
				.getAppRootPath();
	}
	
	public String getRootPathInInnerFlash() {
		return SystemStorageUtil.getSystemStorageUtil(view.activity)
				.getRootPath();
	}
	
	/**
	 * 将内容写入指定文件，当文件存在时overwrite为真才写入
	 * 
	 * @param path
	 *            内部文件存储路径
	 * @param content
	 *            内容
	 * @param overwrite
	 *            是否允许覆盖写
	 * @return
	 */
	public boolean writeToAppRootPath(String path, String content,
			boolean overwrite) {
		if (path == null || path.trim().length() == 0)
			return false;
		String rootPath = getAppRootPathInInnerFlash();
		// Avoids a doubled separator: both "/a.txt" and "a.txt" become root + "/a.txt".
		if (path.startsWith("/"))
			path = rootPath+path;
		else
			path = rootPath+"/" + path;
		// Rejects escapes such as "../x", which canonicalise to a place outside the root.
		if (!isInsideRoot(rootPath, path))
			return false;
		return writeAll(path, content, overwrite);
	}
	
	/**
	 * 将内容写入指定文件，当文件存在时overwrite为真才写入
	 * 
	 * @param path
	 *            内部文件存储路径
	 * @param content
	 *            内容
	 * @param overwrite
	 *            是否允许覆盖写
	 * @return
	 */
	public boolean writeToRootPath(String path, String content,
			boolean overwrite) {
		if (path == null || path.trim().length() == 0)
			return false;
		String rootPath = getRootPathInInnerFlash();
		if (path.startsWith("/"))
			path = rootPath+path;
		else
			path = rootPath+"/" + path;
		if (!isInsideRoot(rootPath, path))
			return false;
		return writeAll(path, content, overwrite);
	}
	
	public String readFromAppRootPath(String path) {
		if (path == null || path.trim().length() == 0)
			return "";
		String rootPath = getAppRootPathInInnerFlash();
		if (path.startsWith("/"))
			path = rootPath+path;
		else
			path = rootPath+"/" + path;
		// A rejected read returns "NULL", unlike a blank path, which returns an empty string.
		if (!isInsideRoot(rootPath, path))
			return "NULL";
		return readFileForJs(path);
	}
	
	public String readFromRootPath(String path) {
		if (path == null || path.trim().length() == 0)
			return "";
		String rootPath = getRootPathInInnerFlash();
		if (path.startsWith("/"))
			path = rootPath+path;
		else
			path = rootPath+"/" + path;
		if (!isInsideRoot(rootPath, path))
			return "NULL";
		return readFileForJs(path);
	}
	
	private boolean isInsideRoot(String rootPath, String path) {
		try {
			String root = removeFilePrefix(String.valueOf(rootPath));
			if (root.length() == 0)
				root = "/";
			String base = new java.io.File(root).getCanonicalPath();
			String target = new java.io.File(removeFilePrefix(path))
					.getCanonicalPath();
			// The trailing separator stops sibling names from matching: base "/sdcard/app" gives
			// prefix "/sdcard/app/", so "/sdcard/app2/x" fails while "/sdcard/app/x" and
			// "/sdcard/app" itself pass.
			String prefix = base.endsWith(java.io.File.separator) ? base
					: base + java.io.File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			// A path that cannot be canonicalised counts as outside the root.
			e.printStackTrace();
			return false;
		}
	}
	
	private String readFileForJs(String path) {
		java.io.File file = new java.io.File(removeFilePrefix(path));
		if (!file.exists() || file.isDirectory()) {
			Log.e("wae", "SimpleFile readFile found file isn't exist!");
			return "NULL";
		}
		try {
			// No encoding is passed, so the platform default charset decodes the bytes.
			return FileUtils.readFileToString(file);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "NULL";
	}
	
	private String removeFilePrefix(String path) {
		if (path.toLowerCase().startsWith("file://")) {
			return Uri.parse(path).getPath();
		} else {
			return path;
		}
	}
	
	private boolean writeAll(String path, String content,
			boolean overwrite) {
		java.io.File f = new java.io.File(File.removeFilePrefix(path));
		// A missing file is created first; an existing one is written only when overwrite is true,
		// otherwise the call returns false and leaves the file untouched.
		if (!f.exists()) {
			if (!File.createFile(path)) {
				return false;
			}
		} else if (!overwrite) {
			return false;
		}
		try {
			FileWriter fw = new FileWriter(path);
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write(content);
			bw.flush();
			bw.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}
	
	public String getAssetsPath() {
		return "file:///android_asset";
	}

	@Override
	protected void init() {
	}
	
}
