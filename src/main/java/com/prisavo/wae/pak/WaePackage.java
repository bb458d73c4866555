/*
 * Keeps a versioned web-app package on local storage, in a folder chosen from an MD5 of the app
 * package name and the config URL. An update reads the installed version from the "version" file,
 * fetches an XML config (falling back to a second URL given after '|'), and compares the config's
 * version with the installed one. If the config's version is newer, it downloads the zip, extracts
 * it to rootPath/<version>, removes other version folders and rewrites the version and name files.
 * When nothing is installed yet, it first tries a config and zip bundled under the app's "apps/"
 * assets. update_pkg drives one attempt through doUpdating. updateWithProgress wraps it in a
 * thread with a progress dialog and retries, and updateOnBg runs it once on WaeApplication's
 * executor. Static fields such as urlPak, lastUpdateTime, update_rate, currentUpdateing and
 * mpDialog are shared by all instances.
 */
package com.prisavo.wae.pak;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.widget.Toast;

import com.talmefen.tools.MyToast;
import com.prisavo.tools.MD5Util;
import com.prisavo.tools.file.FileOperateUtil;
import com.prisavo.wae.WaeApplication;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.WaeWebChromeClient;
import com.prisavo.wae.uiAcceleration.nodes.CircleProgressDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WaePackage {
	/**
	 * Result codes of doUpdating, which returns the same numbers as literals: -1 failure, 0
	 * installed from assets, 1 same or not newer, 2 installed from the network.
	 */
	public static final int UPDATE_FAIL = -1;
	public static final int UPDATE_LOCAL = 0;
	/**
	 * The retry loop in updateWithProgress breaks once try_count reaches this value; with 5 it
	 * allows five retries after the first attempt, six update_pkg calls in all.
	 */
	public static int UPDATE_MAX_TRIES = 5;
	public static final int UPDATE_NETWORK = 2;
	public static final int UPDATE_SAME = 1;
	FileSizeListener mOnFileSizeListener;
	onloadurlfinish monloadurlfinish;

	/**
	 * Set by downloadFileTo on any 404 response, which stops the updateWithProgress retry loop;
	 * that loop clears it again when it ends.
	 */
	boolean skip_update_retry_since_404 = false;
	/**
	 * Logs only while WaeWebChromeClient.isOutputConsoleMessage is true.
	 */
	public static void log(String msg) {
		if (!WaeWebChromeClient.isOutputConsoleMessage)
			return; 
		Log.d("WaePackage", msg);
	}

	/**
	 * Pause in milliseconds after each 10 KiB chunk while unzipping; updateWithProgress sets it to
	 * 0 for its own thread and restores it afterwards.
	 */
	int unzip_sleep_ms = 100;

	/**
	 * Keys are the config URLs that update_pkg is currently running; the values are always empty
	 * strings and only key presence matters.
	 */
	public static HashMap<String, String> urlPak = new HashMap<String, String>();
	/**
	 * Static, although the constructor assigns it through this, so the most recently built
	 * instance sets it for all.
	 */
	public static String lastUrl = null;
	/**
	 * Progress percentage divided by 1.1; downloadFileTo updates it only when a FileSizeListener
	 * is set.
	 */
	public static int update_rate = 0;// 加载m_update_rate%
	public static String errorMessage = null;
	public static Runnable downloadFailRunnable = null;

	public static Runnable downloadFailRunnableFast = null;
	public static Runnable initFailRunnable = null;
	public static String errorUrlString = "";
	/**
	 * The instance whose updateWithProgress thread is running; the retry loop of an older instance
	 * stops once a newer call replaces it.
	 */
	static WaePackage currentUpdateing = null;

	public static View.OnKeyListener updateKeyListener = null;
	public static String downloadFailMsg1 = "Download Stopped , Another Process is Downloading!";
	public static String downloadFailMsg2 = "Download Failed and Retry! ";
	public static String downloadFailMsg3 = "Download Failed！";

	public static void setDebugRootPath(String debugRootPath) {
		WaePackage.debug_root_path = debugRootPath;
	}

	/**
	 * Timestamp in milliseconds, refreshed at each update stage and after each downloaded chunk;
	 * getUpdateTime and getIdleTime report the time elapsed since it.
	 */
	public static long lastUpdateTime = 0;
	/**
	 * When set, packages go under this folder plus the first 5 hex characters of the hash instead
	 * of the normal location.
	 */
	public static String debug_root_path = null;

	/**
	 * Only one progress dialog at a time: a new updateWithProgress call dismisses the previous
	 * one.
	 */
	static CircleProgressDialog mpDialog = null;

	/**
	 * Bytes reported by available() right after the HTTP stream opens; it is only logged.
	 */
	public long  aviable ;
	public void setOnFileSzieLisener(FileSizeListener listener) {
		mOnFileSizeListener = listener;
	}

	interface FileSizeListener
	{
		void onSizeRateChanged(int rate);
	}

	/**
	 * Sums file lengths recursively. The argument must be a readable directory, because listFiles
	 * returns null otherwise and reading its length then throws.
	 */
	public long getFileSize(File file) throws Exception
	{
		long size = 0;
		File flist[] = file.listFiles();
		for (int i = 0; i < flist.length; i++)
		{
			if (flist[i].isDirectory())
			{
				size = size + getFileSize(flist[i]);
			}
			else
			{
				size = size + flist[i].length();
			}
		}
		return size;
	}

	public static boolean isDownloading(String config) {
		log("isDownloading check key : " + config + " : "
				+ urlPak.containsKey(config));

		if (urlPak.containsKey(config))
			return true;
		return false;
	}

	public void set_load_url_idx(int val) {
		load_url_idx = val;
	}

	public int get_load_url_idx() {
		return load_url_idx;
	}
	
	public boolean downloadFileTo(String urlPath, String savePath) {

		log("download "+urlPath+"\t\t save to "+savePath);
		log("url>>>>>>>>>>>>>>>>xxxxx"+urlPath);

		FileOutputStream fos = null;
		InputStream inputStream = null;
		try {
			lastUpdateTime = System.currentTimeMillis();
			if (urlPath.startsWith("file:///android_asset/")) {
				String pathInAssets = urlPath.substring(22);
				inputStream = context.getAssets().open(
						pathInAssets);
			} else {
				final URL url = new URL(urlPath);

				log("before connect "+urlPath);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				
				
				// For HTTPS the socket factory comes from a new SSLContext initialised with null
				// key and trust managers, which makes the platform use its default managers.
				if(conn instanceof HttpsURLConnection){
					log("check ssl: connect is https "+urlPath);
					SSLContext sslCtx =  SSLContext.getInstance("SSL"); 
					sslCtx.init(null, null, new SecureRandom());
					((HttpsURLConnection)conn).setSSLSocketFactory(sslCtx.getSocketFactory());
				}

				// 15 s to connect, 30 s between reads; a timeout surfaces as an IOException and
				// the method returns false.
				conn.setConnectTimeout(15 * 1000);
				conn.setReadTimeout(30 * 1000);
				conn.setRequestMethod("GET");

				log("prepare send ...  ... ");

				lastUpdateTime = System.currentTimeMillis();
				int response = conn.getResponseCode();
				lastUpdateTime = System.currentTimeMillis();
				log("get response code is: "+response);

				// Any status other than 200 leaves inputStream null, so the method returns false
				// without touching savePath.
				if (response != 200){
					if(response==404 ) {
						skip_update_retry_since_404=true;
						log("get 404 for config url, skip retry ");
					}
					inputStream = null;
				} else {
					// getContentLength returns -1 when the server omits the length; size > hasRead
					// is then false and the reported rate stays 0.
					size = conn.getContentLength();
					inputStream = conn.getInputStream();
					aviable = inputStream.available();
	                log("aviable <<<<<<<<<>>>>>>>"+aviable
	                		+ ">>>>>>>>>>>>>>>"+size);
				}
			}
			
			log("get inputStream :  "+inputStream);
			if (inputStream != null) {
				final File file = new File(savePath);
				// The old file is removed before writing, so a failed copy leaves a partial file,
				// never the previous content.
				if (file.exists())
					file.delete();
				hasRead = 0;
				fos = new FileOutputStream(file);
				while ((len = inputStream.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
					// mark is false until downloadPackage sets it, and nothing shown resets it, so
					// config downloads before the first package download report no progress.
					if(mark){
						hasRead = hasRead + len;
						int rate = 0;
						// The rate is computed only while fewer bytes than size have been read.
						// For example, 500,000 of 2,000,000 bytes gives 25.
						if(size > hasRead){
							rate = (int) (hasRead * 100 / size);
						}
						log("has read:" + hasRead + " size:" + size +" index:"+index);
						if(mOnFileSizeListener != null){
							mOnFileSizeListener.onSizeRateChanged(rate);
							// The listener gets the raw rate; update_rate gets it scaled down and
							// truncated, e.g. 25 / 1.1 = 22.7 becomes 22.
							rate = (int) (rate / 1.1);
							update_rate = rate;
							lastUpdateTime = System.currentTimeMillis();
						}
					}
				}
				lastUpdateTime = System.currentTimeMillis();
				log("Download Success!!!");
				return true;
			} else {
				log("downloadFile Failed");
			}
		} catch (IOException e) {
			log("downloadFileTo false IOException : "+ e.getLocalizedMessage());
		} catch (NoSuchAlgorithmException e) {
			log("downloadFileTo false NoSuchAlgorithmException : "+ e.getLocalizedMessage());
		} catch (KeyManagementException e) {
			log("downloadFileTo false KeyManagementException : "+ e.getLocalizedMessage());
		} catch (Exception e) {
			log("downloadFileTo false Exception : "+ e.getLocalizedMessage());
		} finally {
			// Runs on every path, including the early return true, so both streams are closed
			// after success or failure.
			log("downloadFileTo finally!");
			try {
				if(inputStream != null)
					inputStream.close();
				if(fos != null)
					fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Download state kept per instance: the 100 KiB buffer, the expected size and the byte count
	 * are shared by every downloadFileTo call on this object.
	 */
	private boolean flag = true;
	private long size = 1;
	private long hasRead = 0;
	private int len = 0;
	private byte[] buffer = new byte[1024 * 100];
	private int index = 0;
	/**
	 * True once doUpdating or doFirstUpdateByLocal installed the package from assets.
	 */
	public boolean isUpdateByLocal=false ;
	public boolean loadConfig(String configPath) {

		log("configPath ::::::::::::::::" + configPath);
		XmlPullParser parser = Xml.newPullParser();
		FileInputStream is = null;
		try {
			is = new FileInputStream(configPath);
			parser.setInput(is, "UTF-8");

			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_TAG:
					if (parser.getName().equals("string")) {
						updateVersion = parser.getAttributeValue(null,
								"version");
						updateUrl = parser.getAttributeValue(null, "url");
						// No "://" is taken to mean a relative path.
						if (updateUrl.indexOf("://") < 0) {
							URL configURL = new URL(configUrl);
							updateUrl = new URL(configURL, updateUrl)
									.toString();
						}
						appName = parser.getAttributeValue(null, "name");
						return true;
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				event = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {e.printStackTrace();}
		}
		}
		return false;
	}

	/**
	 * Same parsing as the file version, but reads from a stream and resolves relative urls against
	 * configUrlStr; the stream is closed in every case.
	 */
	public boolean loadConfig(InputStream configIn, String configUrlStr) {
		log("loadConfig from input stream");
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(configIn, "UTF-8");

			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_TAG:
					if (parser.getName().equals("string")) {
						updateVersion = parser.getAttributeValue(null,
								"version");
						updateUrl = parser.getAttributeValue(null, "url");
						if (updateUrl.indexOf("://") < 0) {
							URL configURL = new URL(configUrlStr);
							updateUrl = new URL(configURL, updateUrl)
									.toString();
						}
						appName = parser.getAttributeValue(null, "name");
						return true;
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				event = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (configIn != null) {
				try {
					configIn.close();
				} catch (IOException e) {e.printStackTrace();}
		}
		}
		return false;
	}

	/**
	 * Fetches the config into updateConfigPath, trying localConfigUrl if configUrl fails, then
	 * parses it. The timestamp query keeps HTTP caches from serving an old config.
	 */
	public boolean downloadConfig() {
		final String urlPath = configUrl+"?nocache="+System.currentTimeMillis();
		
		if (!downloadFileTo(urlPath, updateConfigPath)) {
			log("downloadFileTo , error for "+configUrl);
			
			if(localConfigUrl == null){
				return false;
			}
			
			// Asset URLs get no query, because downloadFileTo opens everything after the asset
			// prefix as a file name.
			String localPath = localConfigUrl.startsWith("file:///android_asset/") ? localConfigUrl
					: localConfigUrl+"?nocache="+System.currentTimeMillis();
			if(!downloadFileTo(localPath, updateConfigPath)){
				return false;
			}
		}
		
		
		// Relative package urls are resolved against configUrl even when the fallback config was
		// the one downloaded.
		if (!loadConfig(updateConfigPath)) {
			return false;
		}

		log("download config sucess!");

		return true;
	}

	/**
	 * All derived from rootPath in the constructor: version and name hold plain text,
	 * update_config.xml the last config, wae_update.zip the package being downloaded.
	 */
	String targetPath;
	String rootPath = null;
	String currentVersionPath = null;
	String appNamePath = null;
	String updateConfigPath = null;
	String updatePackagePath = null;
	Context context = null;

	/**
	 * An empty string means no usable package is installed, which makes doUpdating try the bundled
	 * assets first.
	 */
	String currentVersion = "";
	String updateVersion = "";
	String updateUrl = "";
	String appName = "";;

	String configUrl = "";
	String localConfigUrl = null;
	
	int load_url_idx = -1;

	public WaePackage(Context context, String configUrl, String lastUrl) {
		this.lastUrl = lastUrl;
		this.context = context;
		
		String packageName = context.getApplicationContext().getPackageName();

		// configUrl may carry a fallback config url after '|'
		String tvaMarkString = "|";
		int s1 = configUrl.indexOf(tvaMarkString);
		log("s1="+s1);
		String tva_config;
		String local_config;
		
		
		// s1 > 0 means a '|' at index 0 is not treated as a separator and the whole string stays
		// the config URL.
		if(s1 > 0){
			tva_config = configUrl.substring(0, s1);
			log("configUrl"+tva_config);
			local_config = configUrl.substring(s1+1);
			log("lu"+local_config);
			this.configUrl = tva_config;
			this.localConfigUrl = local_config;
			log("tva_config="+tva_config+",local_config="+local_config);
		}else{
			this.configUrl = configUrl;
		}

		FileOperateUtil.getFileOperateUtil(context);

		log("waepack: configUrl >>>" + this.configUrl);
		// Hashing package name with config URL gives every config URL its own folder, so separate
		// packages never share versions.
		String hashStr = MD5Util.getMD5Str(packageName + ":"
				+ this.configUrl);

		if (debug_root_path == null) {
			File folder = context.getDir(context.getPackageName(),0);
			
			// INTERNAL puts the folder in app-private storage with the full hash; otherwise it
			// goes under the TVA home with the first 8 hash characters.
			if(WaeSettings.s().getHomeType() == WaeSettings.TVA_HOME_TYPE.INTERNAL){
				targetPath = folder.getAbsolutePath() + "/"
						+ "assets/" + "tva_" + hashStr;
			}else{
				targetPath = WaeSettings.s().getTVAHOME(context) + "/"
						+ "tva_" + hashStr.substring(0, 8);
				final File tvaHome = new File(targetPath);
				if(!tvaHome.isDirectory())
				tvaHome.mkdirs();
			}
			rootPath = targetPath;
		} else {
			rootPath = debug_root_path + "/" + hashStr.substring(0, 5);
		}

		log("waepack: rootpath >>>"+rootPath);
		
		final File rootFile = new File(rootPath);
		if (!(rootFile.exists())) {
			rootFile.mkdirs();
		}

		currentVersionPath = rootPath + "/version";
		appNamePath = rootPath + "/name";
		updateConfigPath = rootPath + "/update_config.xml";
		updatePackagePath = rootPath + "/wae_update.zip";

		// A missing version file throws IOException, which is ignored and leaves currentVersion
		// empty; whitespace is stripped, so "12\n" reads as "12".
		try {
			currentVersion = IOUtils
					.toString(new FileInputStream(currentVersionPath));
			currentVersion = currentVersion.replaceAll("\\s+", "");
			// version file find, but packet file not exist, dirty data
			if (!currentVersion.equals("")) {
				String currentPackagePath = rootPath + "/" + currentVersion;

				if (!(new File(currentPackagePath).exists())) {
					currentVersion = "";
				}
			}
		} catch (IOException e) {
		}

		try {
			log( "oepn for appName" + appNamePath);
			// The name file is read the same way; on failure appName keeps its default empty
			// value.
			appName = IOUtils.toString(new FileInputStream(appNamePath));
			appName = appName.replaceAll("\\s+", "");
			log( "appName" + appName);
			
		} catch (IOException e) {
		}

		log("package version is: "+currentVersion);
	}

	/**
	 * Compares canonical paths so that entries using "..", symlinks or absolute names are
	 * rejected. With outPath /r/5, an entry "../x" resolves to /r/x, which is outside /r/5/, so an
	 * IOException is thrown and the unzip returns false.
	 */
	private static void checkEntryPath(String outPath, String entryName) throws IOException {
		String basePath = new File(outPath).getCanonicalPath();
		String entryPath = new File(outPath + "/" + entryName).getCanonicalPath();
		if (!entryPath.equals(basePath)
				&& !entryPath.startsWith(basePath + File.separator)) {
			throw new IOException("zip entry outside target folder: " + entryName);
		}
	}

	/**
	 * Walks the entries with a ZipInputStream but reads each file's bytes through ZipFile. Every
	 * entry is checked with checkEntryPath first. Files written before a failure stay on disk, and
	 * the method returns false.
	 */
	private boolean UnZipFileTo(String zipFilePath, String outPath) {

		log( zipFilePath + " UnZipFileTo " + outPath);

		File file = new File(outPath);
		if (!file.exists()) {
			log("mkdirs " + outPath);
			file.mkdirs();
			
			log("mkdirs " + outPath);
			
		}
		File zipFile = new File(zipFilePath);

		try {
			final ZipFile zipFilefromName = new ZipFile(zipFilePath);
			
			final ZipInputStream inZip = new ZipInputStream(new FileInputStream(
					zipFile));
			ZipEntry zipEntry;
			String szName = "";

			while ((zipEntry = inZip.getNextEntry()) != null) {
				szName = zipEntry.getName();
				checkEntryPath(outPath, szName);
				String fSzName = outPath + "/" + szName;

				if (zipEntry.isDirectory()) {
					log( "mkdir - " + szName);
					File folder = new File(fSzName);
					if (!folder.exists()) {
						folder.mkdirs();
					}

				} else {
					// Cuts the file name to create its parent folders, e.g. "/r/5/js/a.js" gives
					// "/r/5/js".
					fSzName = fSzName.substring(0, fSzName.lastIndexOf("/"));
					File f = new File(fSzName);
					if (!f.exists()) {
						f.mkdirs();
					}

					File file_ = new File(outPath + "/" + szName);
					if (!file_.exists()) {
						file_.createNewFile();
					}

					FileOutputStream out = new FileOutputStream(file_);
					BufferedOutputStream Bout = new BufferedOutputStream(out);

					InputStream input = zipFilefromName.getInputStream(zipEntry);
					
					byte buffer[] = new byte[1024*10];
					BufferedInputStream bufferedInputStream = new BufferedInputStream(input);
					int size = bufferedInputStream.read(buffer);
					while(size!=-1)
					{
						Bout.write(buffer, 0, size);
						size = bufferedInputStream.read(buffer);
						if(unzip_sleep_ms>0)
							try {Thread.sleep(unzip_sleep_ms); }catch (InterruptedException e) {}
					}

					Bout.close();
					out.close();
				}
			}
			zipFilefromName.close();
		} catch (FileNotFoundException e) {
			log("WaePackage FileNotFoundException>>>>>>>>>>>>>>"+e.getLocalizedMessage());
			
			return false;
		} catch (IOException e) {
			log("WaePackage IOException "+e.getLocalizedMessage());
			return false;
		}
		return true;
	}

	/**
	 * Stream version used for bundled assets: entry data is read straight from the ZipInputStream,
	 * and closeEntry moves on to the next entry.
	 */
	private boolean UnZipFileTo(InputStream zipFileStream, String outPath) {

		log("UnZipFileTo " + outPath + " from inputstream");

		File file = new File(outPath);
		if (!file.exists()) {
			log("UnZipFileTo mkdirs : " + outPath);
			file.mkdirs();
			
			log("UnZipFileTo mkdirs : " + outPath);
		}

		try {
			final ZipInputStream inZip = new ZipInputStream(zipFileStream);
			ZipEntry zipEntry = null;
			String szName = "";

			while ((zipEntry = inZip.getNextEntry()) != null) {
				szName = zipEntry.getName();
				checkEntryPath(outPath, szName);
				String fSzName = outPath + "/" + szName;

				if (zipEntry.isDirectory()) {
					log( "mkdir - " + szName);
					File folder = new File(fSzName);
					if (!folder.exists()) {
						folder.mkdirs();
					}

				} else {
					fSzName = fSzName.substring(0, fSzName.lastIndexOf("/"));
					File f = new File(fSzName);
					if (!f.exists()) {
						f.mkdirs();
					}

					File file_ = new File(outPath + "/" + szName);
					if (!file_.exists()) {
						file_.createNewFile();
					}

					FileOutputStream out = new FileOutputStream(file_);
					BufferedOutputStream Bout = new BufferedOutputStream(out);

					byte buffer[] = new byte[1024*10];
					int size = inZip.read(buffer);
					while (size != -1) {
						Bout.write(buffer, 0, size);
						if (unzip_sleep_ms > 0)
							try {
								Thread.sleep(unzip_sleep_ms);
							} catch (InterruptedException e) {
							}
						size = inZip.read(buffer);
					}

					Bout.close();
					out.close();
				}
				inZip.closeEntry();
			}
			inZip.close();
		} catch (FileNotFoundException e) {
			log("WaePackage FileNotFoundException>>>>>>>>>>>>>>"+e.getLocalizedMessage());
			return false;
		} catch (IOException e) {
			log("WaePackage IOException" + e.getLocalizedMessage());
			return false;
		}
		return true;
	}

	/**
	 * Downloads updateUrl to updatePackagePath and extracts it into rootPath/updateVersion. The
	 * zip is deleted on every outcome. The empty-field checks run only when the versions differ or
	 * nothing is installed; doUpdating already returns before this when they match.
	 */
	public boolean downloadPackage() {

		if (currentVersion.equals("") || !currentVersion.equals(updateVersion)) {
			if (updateVersion.equals("")) {
				log( "update version is empty!");
				return false;
			}

			if (updateUrl.equals("")) {
				log( "update url is empty!");
				return false;
			}
		}
		File pkf = new File(updatePackagePath);
		if (pkf.exists()) {
			pkf.delete();
		}

		// Enables progress reporting in downloadFileTo for the package download.
		mark = true;
		if (!downloadFileTo(updateUrl+"?nocache="+System.currentTimeMillis(), updatePackagePath)) {
			log( "download file failed: " + updateUrl);
			if (pkf.exists())
				pkf.delete();
			return false;
		}

		if (!UnZipFileTo(updatePackagePath, rootPath + "/" + updateVersion)) {
			log( "unzip file failed: " + updateUrl);
			if (pkf.exists()) pkf.delete();
			return false;
		}

		if (pkf.exists()) pkf.delete();

		return true;
	}

	/**
	 * Removes every subfolder except those named by currentVersion and updateVersion; plain files
	 * such as version, name and update_config.xml are kept.
	 */
	void deleteUselessRes() {
		final File rootFile = new File(rootPath);
		final File files[] = rootFile.listFiles();
		
		if (files == null) {
			log(" deleteUselessRes listFiles is null ");
			return;
		}
		
		log(" deleteUselessRes ");
		for (File file : files) {
			if (!file.isDirectory())
				continue;
			if (file.getName().equals(currentVersion)
					|| file.getName().equals(updateVersion))
				continue;

			try {
				FileUtils.deleteDirectory(file);
			} catch (IOException e) {e.printStackTrace();}
		}

	}

	public boolean updateByLocal() {
		String updateFileNameInApp = "";
		try {
			URI url = new URI(configUrl);
			String path = url.getPath();
			
			if (path.startsWith("/")) {
				
			} else {
				path = "/" + path;
			}
			
			updateFileNameInApp ="apps" + path;
		} catch (URISyntaxException e) {
			log("e>>>>>>>>>: "+e.getLocalizedMessage());
			
			return false;
		}

		InputStream configIn = null;
		
		log("local zip file name in assert : "+updateFileNameInApp+" for "+configUrl);
		
		String assert_file_name;
		try {
			configIn = context.getResources().getAssets().open(updateFileNameInApp);
			log("open local zip conifg name in assert : "+updateFileNameInApp +" get "+configIn);

			if (configIn == null){
				return false;
			}


			boolean ok = loadConfig(configIn, "file:///"+updateFileNameInApp);
			
			log("write local config "+updateFileNameInApp +" get result: "+ok);
			
			if(!ok)
				return false;
			
			// strip the leading "file:///" to get the asset path
			assert_file_name = updateUrl.substring(8);
			log("local config file name in assert : version "+updateVersion + " ,data "+assert_file_name);
		} catch (IOException e) {
			log("IOException >>>>>>>>>: "+e.getLocalizedMessage());
			return false;
		}

		try {
			configIn = context.getResources().getAssets().open(assert_file_name);
			if (configIn == null){
				return false;
			}

			// Publishes the extraction folder globally before unzipping, so it is set even if the
			// unzip then fails.
			WaeApplication.DESTDIR = rootPath + "/" + updateVersion;
			log("updateByLocal    WaeApplication.DESTDIR: " + WaeApplication.DESTDIR);
			if (!UnZipFileTo(configIn, WaeApplication.DESTDIR)) {
				return false;
			}

			try {
				final File versionFile = new File(currentVersionPath);
				FileUtils.write(versionFile, updateVersion);
				currentVersion = updateVersion;

			} catch (IOException e) {
				log("e>>>>>>>>>: "+e.getLocalizedMessage());
				
			}

			return true;
		} catch (IOException e) {
			log("e>>>>>>>>>: "+e.getLocalizedMessage());
		}

		return false;
	}

	private boolean mark = false;
	
	public void setOnLoadUrlFinish(onloadurlfinish _o){
		monloadurlfinish = _o;
	}
	public interface onloadurlfinish{
		void loadurl(String url);
	}

	/**
	 * Marks configUrl as busy in urlPak for the duration of doUpdating, so isDownloading reports
	 * true meanwhile; returns doUpdating's code.
	 */
	public int update_pkg() {

		lastUpdateTime = System.currentTimeMillis();
		log( " updating ..." + configUrl);

		String config = configUrl;

		urlPak.put(config, "");
		int ret = doUpdating();
		urlPak.remove(config);

		log( " remove config in update() for " + config);

		return ret;
	}

	/**
	 * Tries the bundled assets only when nothing is installed; returns false if a version exists
	 * or the asset install fails.
	 */
	public boolean doFirstUpdateByLocal() {
		if (currentVersion == null || currentVersion.equals(""))
		{
			log( "currentVersion is empty ");
			
			if (this.updateByLocal()) {
				isUpdateByLocal=true ;
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true without any network access when nothing is installed. Otherwise it downloads
	 * and parses the config, which also overwrites updateVersion, updateUrl and appName. It
	 * compares versions as strings only, unlike doUpdating.
	 */
	public boolean needUpdate() {
		if (currentVersion == null || currentVersion.equals("")) {
			return true;
		}

		if (!downloadConfig()) {
			return false;
		}

		if (updateVersion.equals("")) { // if updateVersion no data, do nothing
			return false;
		}

		if (updateVersion.equals(currentVersion)) {  // if updateVersion equals currentVersion, do nothing
			return false;
		}

		if (updateUrl.equals("")) {
			return false;
		}

		return true;
	}

	/**
	 * One update attempt. When nothing is installed it tries assets (0). Otherwise, or if that
	 * fails, it fetches the config and returns 1 when the config version is not newer, or
	 * downloads and installs the package (2). Failures set errorMessage and return -1.
	 */
	public int doUpdating() {
		
		
		errorMessage = null;

		if (currentVersion == null || currentVersion.equals("")) {
			log( "currentVersion is empty, try upload in local ... ");
			
			if (this.updateByLocal()) {
				isUpdateByLocal=true ;
				return 0; // local update ok, otherwise download over the network
			}
		}

		lastUpdateTime = System.currentTimeMillis();
		log( "wae pak download config  ...");
		
		if (!this.downloadConfig()) {
			log(" false == downloadConfig()");
			errorMessage = "Fail to download config";
			return -1;
		}

		lastUpdateTime = System.currentTimeMillis();
		log("update version is " + updateVersion + " : " + currentVersion);

		if (updateVersion.equals("")) 
		{
			log("update version is empty!");
			errorMessage = "Config Error, update version is empty!";
			return -1;
		}
		
		if(updateVersion.equals(currentVersion))
		{
			log("update version is same!");
			return 1;
		}
		
		try
		{
			// Numeric check for versions that parse as longs: "11" against "12" returns 1. If
			// either fails to parse, e.g. "1.2" or an empty currentVersion, the exception is
			// ignored and any differing version counts as newer.
			if(Long.parseLong(updateVersion) <= Long.parseLong(currentVersion))
			{
				log("update version is smaller!");
				return 1;
			}
		}catch(Exception e)
		{//do nothing
			
		}
			
		if (updateUrl.equals("")) 
		{
			log("update url is empty!");
			errorMessage = "Config Error, update url is empty!";
			return -1;
		}

		lastUpdateTime = System.currentTimeMillis();

		if (!downloadPackage()) {

			errorMessage = "Config Error, download package error!";
			return -1;
		}

		// Runs before currentVersion changes, so both the previous and the new version folders
		// survive and older ones are removed.
		deleteUselessRes();

		// The version file is written only after a successful unzip, so an interrupted update
		// leaves the old version active. If the write fails, currentVersion stays old while 2 is
		// still returned.
		try {
			final File versionFile = new File(currentVersionPath);
			FileUtils.write(versionFile, updateVersion);
			currentVersion = updateVersion;
		} catch (IOException e) {e.printStackTrace();}

		try {
			final File nameFile = new File(appNamePath);
			FileUtils.write(nameFile, appName);
		} catch (IOException e) {e.printStackTrace();}

		return 2;
	}

	public static void setErrorUrl(String string) {
		errorUrlString = string;
	}

	public static void setDownloadFailRunnable(Runnable run) {
		downloadFailRunnable = run;
	}

	public static void setDownloadFailRunnableFast(Runnable run) {
		// 快速下载失败处理
		downloadFailRunnableFast = run;
	}

	public static void setInitFailRunnable(Runnable run) {
		// 程序第一次开启失败的回调处理
		initFailRunnable = run;
	}

	/**
	 * Milliseconds since lastUpdateTime; the first call, while it is 0, seeds it and returns 0.
	 * getIdleTime computes the same value.
	 */
	public static int getUpdateTime() {
		if (lastUpdateTime == 0) {
			lastUpdateTime = System.currentTimeMillis();
			return 0;
		}
		return (int) (System.currentTimeMillis() - lastUpdateTime);
	}

	public static int getIdleTime() {
		if (lastUpdateTime == 0) {
			lastUpdateTime = System.currentTimeMillis();
			return 0;
		}
		return (int) (System.currentTimeMillis() - lastUpdateTime);
	}

	/**
	 * Shows a circular progress dialog and runs update_pkg on a new thread, retrying on -1.
	 * Outcomes are posted back through uiHandler: failure callbacks, then onFinishCallBack, which
	 * is posted whatever the result.
	 */
	public void updateWithProgress(Context context,final Handler uiHandler, final Runnable onFinishCallBack) {
		

		log("updateWithProgress ... ");
		

		setUpdateHasCanceled(false);

		lastUpdateTime = System.currentTimeMillis();

		if (mpDialog != null) {
			log("found old dialog ....");
			try {
				if (mpDialog != null) {
					mpDialog.Dismiss();
				}
			} catch (Exception ex) {
				log("dialog dismiss error! : "
						+ ex.getLocalizedMessage());
			}
			mpDialog = null;
		}
		final CircleProgressDialog cpdialog = new CircleProgressDialog(context);
		mpDialog = cpdialog;
		cpdialog.setProgress(0);

		if (null != WaePackage.updateKeyListener) {
			cpdialog.setKeyListener(WaePackage.updateKeyListener);
		}

		// Progress reaches the dialog on the UI thread, scaled by 1.1 again, e.g. 55 shows as 50.
		setOnFileSzieLisener(new FileSizeListener() {
			@Override
			public void onSizeRateChanged(final int rate) {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						cpdialog.setProgress((int) (rate / 1.1));
					}
				});
			}
		});
		if(!WaeSettings.s().hideTvaUpdateProgress)
			cpdialog.Show();

		lastUpdateTime = System.currentTimeMillis();

		currentUpdateing = this;

		final WaePackage self = this;

		new Thread(new Runnable() {
			@Override
			public void run() {
				// The foreground update unzips at full speed; the pause value is restored after
				// the retries.
				int old_unzip_sleep_ms = unzip_sleep_ms;

				unzip_sleep_ms = 0;

				int ret_code = self.update_pkg();

				int try_count = 0;
				// Retries until success, a 404, UPDATE_MAX_TRIES retries, or another instance
				// taking currentUpdateing. Each retry runs downloadFailRunnableFast and waits 3 s.
				// try_count is incremented in the check, so the retry toast appears from the third
				// retry on.
				while (skip_update_retry_since_404 == false && -1 == ret_code) 
				{
					if(try_count++ >= UPDATE_MAX_TRIES)
						break;

					log("WaePackage update_pkg:  " + ret_code
							+ " downloadFailRunnableFast: "
							+ downloadFailRunnableFast);
					if (-1 == ret_code && downloadFailRunnableFast != null) {
						log("WaePackage waepackage download file failed and run downloadFailRunnableFast ");
						downloadFailRunnableFast.run();
					}
					try {Thread.sleep(3000); }	
					catch (InterruptedException e1) {}

					if (WaePackage.currentUpdateing != self) 
					{
						log( "wae_pak " + downloadFailMsg1);
						break;
					}
					final int r = try_count;
					if (try_count > 2) {
						uiHandler
								.post(new Runnable() {
									@Override
									public void run() {
										MyToast.makeText(
												context,
												downloadFailMsg2
														+ " [ " + r
														+ " ]", Toast.LENGTH_SHORT).show();

									}

								});
					}
					ret_code = self.update_pkg();

				}
				// Cleared so the next update on this instance retries normally.
				skip_update_retry_since_404=false;

				unzip_sleep_ms = old_unzip_sleep_ms;

				log("update res: " + (-1 == ret_code ? "failed" : "sucess"));

				// Dismisses only if this call's dialog is still the shared one; a newer call has
				// already dismissed and replaced it.
				if (cpdialog.isShowing() && mpDialog == cpdialog) {
					log("cancel dialog!!!!");
					cpdialog.Dismiss();
					mpDialog = null;
				} else {
					log("dialog has canceled, so skip toast and reload!");
				}

				// On failure, a first launch with nothing installed runs initFailRunnable;
				// otherwise downloadFailRunnable runs.
				if (-1 == ret_code)
					if (uiHandler != null)
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								// 开启程序第一次从后台下载失败后的回调处理
								if (currentVersion.equals("") && null != initFailRunnable) {
									initFailRunnable.run();
								} else {
									if (null != downloadFailRunnable) {
										log("WaePackage  waepackage download file , in TvLauncher ");
										downloadFailRunnable.run();
									}

								}
							}
						});

				// Cleared only on success; after a failure this instance stays registered as the
				// current updater.
				if (-1 != ret_code)
				{
					currentUpdateing = null;
				}

				log("call callback! " + uiHandler + " : "
						+ onFinishCallBack);

				if (uiHandler != null && onFinishCallBack != null) {
					log("try call callback to reload page!");
					uiHandler.post(onFinishCallBack); 
				}

			}
		}).start();
	}

	/**
	 * Runs a single update attempt on WaeApplication's executor with no dialog or retries. The
	 * callback is posted only for 2, a fresh network install, and exceptions from execute are
	 * ignored.
	 */
	public void updateOnBg(final Handler uiHandler,
			final Runnable onFinishCallBack) {
		final WaePackage self = this;
		Runnable run = new Runnable() {
			@Override
			public void run() {
				log("updateOnBg , start updating ... ");
				int ret = self.update_pkg();
				log("updateOnBg , start update return " + ret);

				if (-1 == ret)
					return;// skip when fail

				if (2 == ret) {
					if (onFinishCallBack != null && uiHandler != null) {
						uiHandler.post(onFinishCallBack);
					}
				}

			}
		};

		try {
			WaeApplication.execute(run);
		} catch (Exception ex) {
		}
	}

	/**
	 * Folder of the installed version, or an empty string when nothing is installed.
	 */
	public String getCurrentPath() {
		if (currentVersion.equals("")) {
			return "";
		}
		return this.rootPath + "/" + this.currentVersion;
	}

	/**
	 * Set to false at the start of updateWithProgress; the shown code reads it only through its
	 * getter.
	 */
	private boolean updateHasCanceled;

	public boolean isUpdateHasCanceled() {
		return updateHasCanceled;
	}

	public void setUpdateHasCanceled(boolean resetZero) {
		this.updateHasCanceled = resetZero;
	}

}
