/*
 * Runs as a started service that, on a worker thread, fetches an XML list of zip packages from the
 * URL in the start intent and compares each package's version with the one stored in preferences.
 * Changed packages are downloaded and unpacked into a new timestamp-named folder under the root
 * HTML path, and the rest are copied over from the newest previous folder. The new index page and
 * versions are saved only when at least one package unpacked and every copy succeeded; otherwise
 * the new folder is deleted. Surplus old folders are pruned at the start of each run, downloaded
 * zips are removed at the end, and the service then stops itself.
 */
package com.prisavo.wae.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.util.Xml;

import com.talmefen.tools.MyToast;
import com.prisavo.tools.file.FileOperateUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Deprecated
public class WaeNativeResDownloadService extends Service {

	private static final String TAG = "ZIP_UPDATE";
	private static final String ZIP_UPDATE_SHAREDPREFERENCES_TAG = "ZIP_UPDATE_SHAREDPREFERENCES_TAG";
	public static final String SAVE_VERSIONS_COUNT = "SAVE_VERSIONS_COUNT";
	private static final String FOLDER_NAME_TAG = "FOLDER_NAME_TAG";
	/**
	 * Number of newest version folders that deleteUselessRes keeps, default 1; being static, a
	 * value passed by one start intent also applies to later starts in the same process.
	 */
	private static int SaveFolderCount = 1;

	/**
	 * Built when the service is constructed on the main thread, so runnables posted through it,
	 * such as the success toast, run on the UI thread.
	 */
	Handler mHandler = new Handler();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * One "string" entry of the config XML; name serves as the preference key, the zip file's base
	 * name and the package folder name, and since equals is not overridden, list remove and
	 * contains match by reference.
	 */
	class ZipItem {
		public String name = null;
		public String type = null;
		public int version = 0;
		public String downloadUrl = null;

		public ZipItem(String name, String type, int version, String url) {
			this.name = name;
			this.type = type;
			this.version = version;
			this.downloadUrl = url;
		}
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "Service onCreate");
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		Log.d(TAG, "Cur service " + this);

		// A null intent means there is no config URL to read, so the service stops at once.
		if (intent == null) {
			stopSelf();
			return 0;
		}

		final String zip_config_url = intent.getDataString();

		if (zip_config_url == null)
			return 0;

		// The extra overrides the keep count; when it is absent the previous static value stays.
		SaveFolderCount = intent.getIntExtra(FOLDER_NAME_TAG, SaveFolderCount);

		final FileOperateUtil fileOperateUtil = FileOperateUtil
				.getFileOperateUtil(this);

		// Network and file work run off the main thread; the three paths are shared with the
		// helper methods below, which read rootHtmlPath and newHtmlPath.
		new Thread(new Runnable() {
			String rootHtmlPath = null;
			String newHtmlPath = null;
			String preHtmlPath = null;

			@Override
			public void run() {
				try {
					SharedPreferences sp = getSharedPreferences(
							ZIP_UPDATE_SHAREDPREFERENCES_TAG,
							Context.MODE_PRIVATE);
					rootHtmlPath = fileOperateUtil.getRootHtmlPath();

					File rootDir = new File(rootHtmlPath);
					if (!rootDir.exists())
						rootDir.mkdirs();

					// 删除多余的旧版本目录
					deleteUselessRes();

					String preFolderName = getPreFolderName();
					if (preFolderName != null)
						preHtmlPath = rootHtmlPath + "/" + preFolderName;

					Log.d(TAG, "分析数据，判断是否需要更新相应的Zip包");

					// 下载ZIP_CONFIG.XML文件
					ArrayList<ZipItem> zipDataList = null;
					try {
						URL url = new URL(zip_config_url);
						HttpURLConnection conn = (HttpURLConnection) url
								.openConnection();
						conn.setConnectTimeout(10000);
						conn.setReadTimeout(10000);
						conn.setRequestMethod("GET");
						// A non-200 reply leaves the list null, which ends the run at the empty
						// check below; on an IOException the run returns, and the finally block
						// still stops the service.
						if (conn.getResponseCode() == 200) {
							InputStream is = conn.getInputStream();
							zipDataList = analyseZIPConfigXml(is);
						} else {
							// err ZIP data
							Log.w(TAG, "ZIP DATA is NULL");
						}
					} catch (IOException e) {
						Log.e(TAG, "ZIP_CONFIG.XML download orrur error ！");
						e.printStackTrace();
						return;
					}

					// Also reached when XML parsing failed and returned null.
					if (zipDataList == null || zipDataList.isEmpty()) {
						Log.d(TAG, "Already is the latest, need not update");
						return;
					}

					String mainHtmlName = null;
					// The first listed package names the folder that holds the main page.
					mainHtmlName = zipDataList.get(0).name;

					// 获取要更新的zip包
					ArrayList<ZipItem> updateZipList = new ArrayList<ZipItem>(3);
					// 根据ZIP的版本号，获取要更新的ZIP包的名字
					for (ZipItem mItem : zipDataList) {
						// ZIP_UPDATE_SHAREDPREFERENCES_TAG对应的SharedPreferences中存储的值是ZIP包对应的版本号
						if (sp.getInt(mItem.name, -1) == mItem.version) {
							// 如果已经更新过就不用在添加到下载的集合中
						} else {
							// 代表要更新或者下载的zip包（sp中获取不到就是-1）
							updateZipList.add(mItem);
						}
					}

					// 将需要更新的zip包从zipDataList中移除
					for (ZipItem mItem : updateZipList) {
						// Afterwards zipDataList holds only unchanged packages; failed updates are
						// appended back later, making it the list to copy from the previous
						// folder.
						zipDataList.remove(mItem);
					}

					// 获取新的网页存储的路径
					newHtmlPath = rootHtmlPath + "/"
							+ System.currentTimeMillis();

					/*********** 以下是下载更新和移动符合条件的数据到新目录 ************/

					Log.d(TAG, "下载更新对应的数据");
					boolean isSuccess = false; // 记录网页的更新状态
					boolean isMoveSuccess = true; // 记录旧数据的转移状态
					if (!updateZipList.isEmpty()) {
						// 代表有需要更新的zip包

						// 先创建一个新的文件夹
						new File(newHtmlPath).mkdirs();
						// 将要更新的zip包集合的zip包加以分析，下载补充成功的zip包，否则移动到zipDataList集合，用来移动以前的数据到新的目录下
						for (ZipItem mItem : updateZipList) {
							// 下载zip包
							if (downloadZipFile(mItem)) {
								// 解压下载的zip包
								if (UnZipItem(mItem)) {
									// 代表网页的数据进行了更新（zip包更新解压成功）
									isSuccess = true;
									// Skips re-adding; a failed download or unpack falls through,
									// and the package is copied from the previous folder instead.
									continue;
								}
							}
							// 移动未更新成功或者未曾进行更新的zip包到新的集合里面
							zipDataList.add(mItem);
						}
					}

					Log.d(TAG, "将未更新的网页移动到新目录");
					// Copying happens only after some package updated, because without an update
					// the new folder is discarded anyway.
					if (isSuccess && !zipDataList.isEmpty()) {
						// 说明有以前版本的zip的数据包需要移动到新版本的zip文件夹下
						for (ZipItem mItem : zipDataList) {
							// 将preHtmlPath目录下的mItem复制到newHtmlPath目录下
							if (!moveFolder(preHtmlPath, newHtmlPath, mItem)) {
								// 某一次数据转移失败，其余的数据仍继续转移，但本次更新视为失败
								isMoveSuccess = false;
							}
						}
					}

					// 删除下载的zip包文件
					deleteZipFiles();

					// On failure the new folder is removed and no preferences change, so the next
					// run retries the same packages.
					if (!isSuccess || !isMoveSuccess) {
						// 说明网页的资源更新失败或者加载失败,移除新建的目录
						try {
							FileUtils.deleteDirectory(new File(newHtmlPath));
						} catch (IOException e) {
							e.printStackTrace();
						}
						Log.w(TAG, "数据更新失败");
					} else {
						// 说明网页的资源更新成功

						// 修改配置文件(MAIN.XML)的INDEX_PAGE的值,值为新目录的主页面
						SharedPreferences spMain = getSharedPreferences(
								"MAIN", Context.MODE_PRIVATE);
						// The index becomes <root>/<millis>/<first package name>/.
						spMain.edit()
								.putString(
										"INDEX_PAGE",
										newHtmlPath + "/" + mainHtmlName + "/")
								.commit();

						SharedPreferences.Editor editor = sp.edit();
						// 修改SharedPreferences数据
						for (ZipItem mItem : updateZipList) {
							// Packages that fell back to copying keep their old stored version, so
							// they are queued again on the next run.
							if (!zipDataList.contains(mItem))
								editor.putInt(mItem.name, mItem.version);
						}
						editor.commit();
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								MyToast.makeText(WaeNativeResDownloadService.this, "数据已更新，重启后生效", 1).show();
							}
						});
						Log.d(TAG, "数据更新成功");
					}
					// 清空集合
					zipDataList.clear();

				} finally {
					stopSelf();
				}
			}

			/**
			 * 移除下载的zip包
			 */
			private void deleteZipFiles() {
				Log.d(TAG, "删除下载的ZIP文件");
				File rootDir = new File(rootHtmlPath);
				// downloadZipFile saves each zip directly in the root folder, so filtering that
				// folder by extension finds them.
				File[] zipFileArray = rootDir.listFiles(new FileFilter() {

					@Override
					public boolean accept(File pathname) {
						if (FilenameUtils.isExtension(pathname.getName(), "zip"))
							return true;
						else
							return false;
					}
				});

				for (File mFile : zipFileArray) {
					mFile.delete();
				}
			}

			// With one entry, its name is returned directly; otherwise the directory names are
			// parsed as numbers, sorted ascending and the last returned, so folders 100 and 250
			// give "250".
			private String getPreFolderName() {
				File rootDir = new File(rootHtmlPath);
				File[] arrays = rootDir.listFiles();
				int length = arrays.length;
				if (length <= 0)
					return null;
				if (length == 1)
					return arrays[0].getName();
				else {
					// 长度大于1
					ArrayList<Long> nameList = new ArrayList<Long>(5); // 存储文件夹名的集合
					for (File mFile : arrays) {
						if (mFile.isDirectory())
							nameList.add(Long.valueOf(mFile.getName()));
					}
					// 排序(从小到大)
					Collections.sort(nameList);
					return nameList.isEmpty() ? null : "" + nameList.get(nameList.size() - 1);
				}
			}

			// Keeps the SaveFolderCount largest-named directories: folders 100, 200 and 300 with a
			// count of 1 lose 100 and 200. The early return compares all entries, files included,
			// with the count.
			private void deleteUselessRes() {
				File rootDir = new File(rootHtmlPath);
				File[] listFiles = rootDir.listFiles();
				if (listFiles.length <= SaveFolderCount)
					return;

				ArrayList<Long> nameList = new ArrayList<Long>(5);
				for (File mFile : listFiles) {
					if (mFile.isDirectory())
						nameList.add(Long.valueOf(mFile.getName()));
				}

				// 将文件夹名排序
				Collections.sort(nameList);

				// 长度大于SaveFolderCount
				// 删除的个数
				for (int i = 0; i < nameList.size() - SaveFolderCount; i++) {
					File mFile = new File(rootDir, nameList.get(i) + "");
					try {
						FileUtils.deleteDirectory(mFile);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			/**
			 * 解压zip包
			 */
			private boolean UnZipItem(ZipItem mUpdateZipItem) {
				Log.d(TAG, "Service UnZipItem " + mUpdateZipItem.name);

				String sourcePath = rootHtmlPath + "/" + mUpdateZipItem.name
						+ ".zip";
				String destFolderName = newHtmlPath + "/" + mUpdateZipItem.name;
				ZipFile zipFile = null;
				ZipInputStream zis = null;
				ZipEntry zipEntry = null;
				File file = new File(sourcePath);
				File parentFile = null;
				String fileName = null;
				BufferedInputStream bis = null;
				BufferedOutputStream bos = null;
				int read;
				byte[] buffer = new byte[1024];
				try {
					zipFile = new ZipFile(sourcePath);
					zis = new ZipInputStream(new FileInputStream(file));
					while ((zipEntry = zis.getNextEntry()) != null) {
						// 获取文件名字并加上目标目录前缀
						fileName = destFolderName + "/" + zipEntry.getName();
						String destCanonicalPath = new File(destFolderName)
								.getCanonicalPath();
						String entryCanonicalPath = new File(fileName)
								.getCanonicalPath();
						// An entry must resolve to the target folder or below it; appending the
						// separator stops a sibling such as "dest2" passing the prefix test for
						// "dest", and an escaping entry aborts the unpack with false.
						if (!entryCanonicalPath.equals(destCanonicalPath)
								&& !entryCanonicalPath.startsWith(destCanonicalPath
										+ File.separator)) {
							throw new IOException("Zip entry outside target folder: "
									+ zipEntry.getName());
						}
						if (zipEntry.isDirectory()) {
							parentFile = new File(fileName);
							if (parentFile.exists())
								continue;
							parentFile.mkdirs();
						} else {
							// 获取父目录名字
							String parent = fileName.substring(0,
									fileName.lastIndexOf("/"));
							parentFile = new File(parent);
							if (!parentFile.exists())
								parentFile.mkdirs();
							// 创建新文件
							parentFile = new File(fileName);
							if (!parentFile.exists())
								parentFile.createNewFile();
							// 将解压zip文件写入新文件中
							bos = new BufferedOutputStream(
									new FileOutputStream(parentFile));
							bis = new BufferedInputStream(
									zipFile.getInputStream(zipEntry));

							// 写入文件
							while ((read = bis.read(buffer)) != -1) {
								bos.write(buffer, 0, read);
							}
							bos.close();
						}
					}
					zipFile.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return false;
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
				return true;
			}

			/**
			 * 下载zip包
			 */
			private boolean downloadZipFile(ZipItem mUpdateZipItem) {
				Log.d(TAG, "Service downloadZipFile " + mUpdateZipItem.name);

				String destFileName = rootHtmlPath + "/" + mUpdateZipItem.name
						+ ".zip";

				InputStream is = null;
				FileOutputStream fos = null;
				try {
					URL url = new URL(mUpdateZipItem.downloadUrl);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(10000);
					conn.setRequestMethod("GET");
					if (conn.getResponseCode() == 200) {
						is = conn.getInputStream();
						File file = new File(destFileName);
						if (file.exists())
							file.delete();
						fos = new FileOutputStream(file);

						IOUtils.copy(is, fos);

					} else {
						return false;
					}

				} catch (IOException e) {
					e.printStackTrace();
					return false;
				} finally {
					try {
						if (is != null)
							is.close();
						if (fos != null)
							fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				return true;
			}
		}).start();
		return 0;
	}

	/**
	 * Each start tag named "string" becomes a ZipItem from its name, type, version and url
	 * attributes, other tags are ignored; for example version="3" gives version 3. Returns null on
	 * a parse or I/O error, and the stream is closed in every case.
	 */
	private ArrayList<ZipItem> analyseZIPConfigXml(InputStream is) {
		XmlPullParser parser = Xml.newPullParser();
		ArrayList<ZipItem> zipDataList = new ArrayList<WaeNativeResDownloadService.ZipItem>(
				5);
		try {
			parser.setInput(is, "UTF-8");
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_TAG:
					String tagName = parser.getName();
					if (tagName.equals("string")) {
						String name = parser.getAttributeValue(null, "name");
						String type = parser.getAttributeValue(null, "type");
						int version = Integer.parseInt(parser
								.getAttributeValue(null, "version"));
						String url = parser.getAttributeValue(null, "url");

						zipDataList.add(new ZipItem(name, type, version, url));
						break;
					}
				}
				event = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return zipDataList;
	}

	/**
	 * 将上一版本目录中对应zip包的目录复制到新目录中
	 * 
	 * @param preFolderPath
	 *            前一次数据存放的目录路径
	 * @param destFolderPath
	 *            新数据存放的目录路径
	 * @return 复制是否成功
	 */
	private boolean moveFolder(String preFolderPath, String destFolderPath,
			ZipItem mItem) {
		if (preFolderPath == null)
			return false;
		String sourcePath = preFolderPath + "/" + mItem.name;

		File destFolder = new File(destFolderPath);
		try {
			FileUtils.copyDirectoryToDirectory(new File(sourcePath),
					destFolder);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "Service onDestroy");
		super.onDestroy();
	}
}
