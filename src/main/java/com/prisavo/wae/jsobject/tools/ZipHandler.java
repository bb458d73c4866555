/*
 * Lets page script extract a ZIP archive, by default into an "unzip" folder under the app's
 * storage root. unzip first opens the archive synchronously and checks that every entry name
 * resolves inside the target directory. An unreadable archive or an escaping entry sends
 * "ValidZipFile" and nothing is extracted; otherwise extraction runs through
 * WaeApplication.execute and ends with "UnZipSuccess" or "UnZipFailure". The target path is
 * returned at once in every case, so the page learns the outcome only from the messages.
 */
package com.prisavo.wae.jsobject.tools;

import android.util.Log;

import com.prisavo.tools.file.SystemStorageUtil;
import com.prisavo.tools.file.ZipUtil;
import com.prisavo.wae.WaeApplication;
import com.prisavo.wae.WaePersistentJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipHandler extends WaePersistentJsObject {

	private static final String TAG = "ZipHandler";

	/**
	 * Only builds the path; nothing here creates the folder.
	 */
	public String getDefaultUnZipPath() {

		SystemStorageUtil mSystemStorageUtil = SystemStorageUtil.getSystemStorageUtil(view.activity);
		File dir = mSystemStorageUtil.getRootFile();
		File subDir = new File(dir, "unzip");
		return subDir.getAbsolutePath();
	}

	public String unzip(String sourceFilePath) {
		String saveFilePath = getDefaultUnZipPath();
		return unzip(sourceFilePath, saveFilePath);
	}

	public String unzip(final String sourceFilePath, final String saveFilePath) {
		boolean entriesInside;
		try {
			// opened only to validate the archive
			ZipFile zipFile = new ZipFile(sourceFilePath);
			// The archive is closed even when the entry check throws.
			try {
				entriesInside = entriesStayInside(zipFile, saveFilePath);
			} finally {
				zipFile.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "This runtime exception is thrown by ZipFile and ZipInputStream when the file or stream is not a valid ZIP file.");
			// The same message name covers both an unreadable archive and an escaping entry.
			MessageManager.sendMessage(view, objectId, "ValidZipFile", sourceFilePath, saveFilePath);
			return saveFilePath;
		}
		if (!entriesInside) {
			Log.e(TAG, "Zip entry resolves outside of the target directory.");
			MessageManager.sendMessage(view, objectId, "ValidZipFile", sourceFilePath, saveFilePath);
			return saveFilePath;
		}

		WaeApplication.execute(new Runnable() {

			@Override
			public void run() {
				if (ZipUtil.unzip(sourceFilePath, saveFilePath)) {
					MessageManager.sendMessage(view, objectId, "UnZipSuccess", sourceFilePath, saveFilePath);
				} else {
					MessageManager.sendMessage(view, objectId, "UnZipFailure", sourceFilePath, saveFilePath);
				}
			}
		});
		return saveFilePath;
	}

	/**
	 * Canonical paths resolve "..", "." and symbolic links. Example: base /data/unzip, entry
	 * "../x" gives /data/x, which fails; "a/b" gives /data/unzip/a/b, which passes. The trailing
	 * separator keeps /data/unzipped from matching the prefix; an entry resolving to the base
	 * itself is allowed.
	 */
	private static boolean entriesStayInside(ZipFile zipFile, String saveFilePath) throws IOException {
		String base = new File(saveFilePath).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		Enumeration<? extends ZipEntry> entries = zipFile.entries();
		while (entries.hasMoreElements()) {
			String path = new File(base, entries.nextElement().getName()).getCanonicalPath();
			if (!path.equals(base) && !path.startsWith(prefix)) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void init() {

	}

}
