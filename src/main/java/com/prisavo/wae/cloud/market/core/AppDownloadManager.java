/*
 * Downloads APK files over HTTP into a cache directory on one background thread per URL, installs
 * them, and reports progress, download, install and error events to registered observers. addTask
 * starts a DownloadTask whose run opens the connection, save streams the bytes into a temp file,
 * and install tries a silent install. If the silent install is refused, a runnable on the
 * handler's thread copies the task's file, package name and AppInfo into the outer fields, and
 * MyHandler hands the APK to the system installer and sets waitInstall. A later onInstallResume
 * call checks whether the package now exists and reports the result. All events pass through
 * eventListener, which turns them into ObserverArgs notifications.
 */
package com.prisavo.wae.cloud.market.core;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.prisavo.market.utils.ApkInstallerTools;
import com.prisavo.market.utils.UrlTool;
import com.prisavo.wae.market.plugin.R;
import com.prisavo.wae.utils.Market.AppInfo;
import com.prisavo.wae.utils.Market.IAppDbManager;
import com.prisavo.wae.utils.Market.IAppDownloadManager;
import com.prisavo.wae.utils.Market.ObserverArgs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Observable;
import java.util.Set;

public class AppDownloadManager extends Observable implements IAppDownloadManager{

	/**
	 * Negative codes are failures. A task's progress reads -1 before any bytes arrive, 0 to 99
	 * while saving, 100 once downloaded and ERR_C_OK (200) once installed or handed to the system
	 * installer.
	 */
	public static final int ERR_C_NO_TASK = -6;
	public static final int ERR_C_CANCEL_TASK = -7;
	public static final int ERR_C_NO_TMP = -4;
	public static final int ERR_C_NO_CACHE = -3;
	public static final int ERR_C_NO_SERVICE = -2;
	public static final int ERR_C_DOWNLOAD_FAIL = -5;
	public static final int ERR_C_FAIL = -1;
	public static final int ERR_C_OK = 200;
	private File cache;
	private int k = 0;
	private boolean flag = true;
	private Context context;
	/**
	 * Keyed by remote URL, so one URL has at most one live task; entries leave through the
	 * TaskEndListener or endAllTasks.
	 */
	private HashMap<String, DownloadTask> taskList = new HashMap<String, DownloadTask>();
	private static final String TAG = "TalmefenMarketPlugin";
	private static final int ON_FAIL_CREATE = 2;
	/**
	 * Runs on the Looper of the thread that built this manager; the install fallback is posted
	 * here.
	 */
	private MyHandler handler;
	private String pk_name;
	/**
	 * Set by the install timeout runnable just before ON_FAIL_CREATE is sent, and read by
	 * MyHandler to find the downloaded APK.
	 */
	public String path;

	public String getPk_name() {
		return pk_name;
	}

	/**
	 * 
	 * @param source
	 *            文件源地址
	 * @param dest
	 *            文件目的地
	 * @return
	 */
	public boolean copyFile(String source, String dest) {

		// Copies in 1024-byte chunks, overwriting dest; returns false when the source is missing
		// or any step throws.
		boolean ret;
		// 读取源文件
		try {
			File src = new File(source);
			if (!src.exists()) {
				ret = false;
			} else {
				InputStream is = new FileInputStream(source);
				// 写入目标文件
				FileOutputStream fos = new FileOutputStream(dest);
				int len = 0;
				byte data[] = new byte[1024];
				while ((len = is.read(data)) != -1) {
					fos.write(data, 0, len);
				}
				fos.flush();

				fos.close();
				is.close();
				ret = true;
			}
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}

	public class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case ON_FAIL_CREATE:
				// Lets onInstallResume report whether the installer really installed the package.
				waitInstall = true;
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Log.d("TAG", "path>>>>>>>>>>>>>>>>" + path);
				String newPath = Environment.getExternalStorageDirectory()
						+ "/i.apk";
				if (Build.VERSION.SDK_INT >= 24) {
					// as Manager does: kept in the app's files, handed to the installer through the FileProvider
					newPath = context.getFilesDir() + "/apk/i.apk";
					new File(newPath).getParentFile().mkdirs();
				}
				Log.d("TAG", "path new path >>>>>>>>>>>>>>>>" + newPath);
				File file = new File(newPath);
				//before copy
				if (file.isFile()) {
					file.delete();
				}
				// The copy replaces the temp file in the cache, which is deleted right after.
				copyFile(path, file.getAbsolutePath());
				//after copy
				File file2 = new File(path);
				file2.delete();
				
				if (Build.VERSION.SDK_INT >= 24) {
					// The read grant lets the installer open the content URI without any storage
					// permission of its own.
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.setDataAndType(FileProvider.getUriForFile(context, "com.talmefen.ott.market.fileprovider", file),
							"application/vnd.android.package-archive");
				} else {
					intent.setDataAndType(Uri.fromFile(file),
							"application/vnd.android.package-archive");
				}

				context.startActivity(intent);

				break;

			default:
				break;
			}
		}
	}

	public AppDownloadManager(Context context, File cache) {
		// new Handler() binds to the calling thread's Looper, so the manager must be built on a
		// thread that has one, such as the main thread.
		super();
		this.context = context;
		this.cache = cache;
		taskList.clear();
		handler = new MyHandler();
	}

	boolean ret;

	/**
	 * Does nothing unless a fallback install is pending. getPackageInfo throws for an unknown
	 * package, leaving packageInfo null, which is reported as -1 "fail".
	 */
	public void onInstallResume() {

		if (!waitInstall) {
			return;
		}
		progress = ERR_C_OK;
		PackageInfo packageInfo = null;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(pk_name, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (packageInfo == null) {
			onAppInstalled(-1, "fail", pk_name, mApp);
		} else {
			onAppInstalled(ERR_C_OK, "ok", pk_name, mApp);
		}

		waitInstall = false;
	}

	public void endAllTasks() {
		// stop only clears each task's running flag, so threads end at their next read; clearing
		// the map turns their later onTaskEnd removals into no-ops.
		for (DownloadTask dt : taskList.values()) {
			dt.stop();
		}
		taskList.clear();
	}

	@Override
	public void addTask(String remote) {
		addTask(remote, new AppInfo());
	}

	public Set<String> getAllTaskList() {
		return taskList.keySet();
	}

	private  AppInfo mApp;

	@Override
	public void addTask(String url, AppInfo app) {
		Log.v(TAG, "url=" + url + ", cate=" + app.cate_id + ", ico=" + app.ico);
		// A repeated URL is ignored while its task is still in the map, even if that task has
		// stopped.
		if (taskList.containsKey(url)) {
			Log.v(TAG, "task is started");
			return;
		}
		DownloadTask task = new DownloadTask(app, url, cache, context,
				eventListener);
		taskList.put(url, task);
		// All tasks share one taskEndListener field, so each call replaces it with an equal
		// listener. Removing by value through values() drops the map entry holding that task.
		setTaskEndListener(new TaskEndListener() {
			@Override
			public void onTaskEnd(DownloadTask task) {
				taskList.values().remove(task);
			}
		});
		task.start();
	}

	@Override
	public void stopTask(String url) {
		if (taskList.containsKey(url)) {
			DownloadTask task = taskList.get(url);
			task.stop();
		}
	}

	@Override
	public int inquiryProgress(String url) {
		if (taskList.containsKey(url)) {
			DownloadTask task = taskList.get(url);
			return task.getProgress();
		} else {

			Log.v(TAG, "No such task");
			// Lets callers tell an unknown URL from a task's progress value.
			return ERR_C_NO_TASK;
		}
	}

	private void onAppInstalled(int ret, String msg, String pkName, AppInfo app) {

		if (eventListener != null) {
			eventListener.onAppInstalled(ret, msg, pkName, app);
		}
	}

	private void onError(int ret, String msg) {
		if (eventListener != null) {
			eventListener.onError(ret, msg);
		}
	}

	private void onAppDownloaded(int ret, String msg, String pkName, String path) {
		if (eventListener != null) {
			eventListener.onAppDownloaded(ret, msg, pkName, path);
		}

	}

	private void onProgressChanged(int ret, String msg, String pkName,
			String appInfo) {
		if (eventListener != null) {
			eventListener.onProgressChanged(ret, msg, pkName, appInfo);
		}

	}

	private TaskEndListener taskEndListener = null;

	public void setTaskEndListener(TaskEndListener taskEndListener) {
		this.taskEndListener = taskEndListener;
	}

	public interface TaskEndListener {
		/**
		 * 一个下载任务结束了.
		 * 
		 * @param finishedTask
		 */
		void onTaskEnd(DownloadTask finishedTask);
	}

	class DownloadTask implements Runnable {
		/**
		 * Used for both the connect and read timeouts, so a stalled read blocks the thread for at
		 * most 30 seconds before save fails.
		 */
		private static final int TIME_OUT = 30 * 1000;
		private String fn;
		private String remote = "";
		private AppInfo mApp;
		private int progress;
		private boolean running = false;
		private File cache;
		private Context mCon;

		public DownloadTask(AppInfo app, String remote, File cache,
				Context mCon, EventListener eventListener) {
			mApp = app;
			this.remote = remote;
			this.cache = cache;
			this.mCon = mCon;
			this.eventListener = eventListener;
		}

		@Override
		protected void finalize() throws Throwable {
			th = null;
			super.finalize();
		}

		private EventListener eventListener;

		public int getProgress() {
			return progress;
		}

		private Thread th;

		/**
		 * A task can start only once; th stays set after the thread ends.
		 */
		public void start() {
			// 用单独的一个线程避免阻塞整个任务线程
			if (th == null) {
				th = new Thread(this);
				th.start();
			}
		}

		/**
		 * 尽快结束任务
		 */
		public void stop() {
			// save checks the flag after each read, so the chunk just read is dropped and
			// ERR_C_CANCEL_TASK comes back.
			running = false;
		}

		public boolean isRunning() {
			return running;
		}

		/**
		 * Runs on the handler's thread. It copies this task's file, AppInfo and package name into
		 * the outer fields that MyHandler reads, queues ON_FAIL_CREATE, marks the task done with
		 * progress 200 and ends it.
		 */
		private Runnable onInstallTimeoutRunnable = new Runnable() {

			@Override
			public void run() {
				Toast.makeText(context, "安装超时，请手动安装", 1).show();
				AppDownloadManager.this.path = fn;
				AppDownloadManager.this.mApp = mApp;
				AppDownloadManager.this.pk_name = mApp.apk_name;
				Log.d("TAG", "install timeout");
				handler.sendEmptyMessage(ON_FAIL_CREATE);
				progress = ERR_C_OK;
				if (taskEndListener != null) {
					taskEndListener.onTaskEnd(DownloadTask.this);
				}
			}
		};

		public void run() {

			running = true;
			progress = -1;
			Log.i(TAG, "cache.exists() is " + cache.exists());
			// With no cache directory there is nowhere to write, so the task ends with
			// ERR_C_NO_CACHE before any network access.
			if (!cache.exists()) {
				onError(ERR_C_NO_CACHE, mCon.getString(R.string.service_not));
				if (taskEndListener != null) {
					taskEndListener.onTaskEnd(DownloadTask.this);
				}
				return;
			}
			String cnName = mApp.cnName;
			InputStream is = null;
			long total = -1;
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(remote).openConnection();
				conn.setConnectTimeout(TIME_OUT);
				conn.setReadTimeout(TIME_OUT);
				// Any status other than 200 leaves is null and drops through to the
				// download-failed report. total stays -1 when the length is unknown.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					total = conn.getContentLength();
					is = conn.getInputStream();
				}
			} catch (Exception e) {
				Log.v(TAG, "can not reach " + remote + ": " + e);
			}
			Log.d("Market", "try download from " + remote + " @" + is);
			// Success goes straight to install. On failure the partial file is deleted and a
			// cancel or a missing temp file is reported with its own code, while read errors fall
			// to the shared ERR_C_DOWNLOAD_FAIL report below.
			if (is != null) {
				int ret = save(is, total);
				if (ret == ERR_C_OK) {
					install();
					return;
				}
				if (fn != null) new File(fn).delete();
				if (ret != ERR_C_DOWNLOAD_FAIL) {
					onError(ret, cnName + (ret == ERR_C_CANCEL_TASK ? ": canceled" : ": no temporary file"));
					if (taskEndListener != null) taskEndListener.onTaskEnd(DownloadTask.this);
					return;
				}
			}

			onError(ERR_C_DOWNLOAD_FAIL, cnName + mCon.getString(R.string.download_failed_net));
			if (taskEndListener != null) {
				taskEndListener.onTaskEnd(DownloadTask.this);
			}
		}

		/** Writes the stream into a new file of the cache, sending the progress in percent as it goes. */
		private int save(InputStream is, long total) {
			FileOutputStream out = null;
			try {
				// createTempFile gives each download a unique name in the cache, so concurrent
				// tasks never write to the same file.
				fn = File.createTempFile("app", ".apk", cache).getAbsolutePath();
				out = new FileOutputStream(fn);
			} catch (Exception e) {
				fn = null;
				try { is.close(); } catch (Exception e2) {}
				return ERR_C_NO_TMP;
			}
			try {
				long done = 0;
				byte[] buf = new byte[8192];
				progress = 0;
				for (int n; (n = is.read(buf)) > 0; ) {
					if (!running) return ERR_C_CANCEL_TASK;
					out.write(buf, 0, n);
					done += n;
					// For total 1,000,000 after 61 chunks of 8192 bytes, done is 499,712, so p is
					// 49. The cap at 99 leaves 100 to install. With unknown length p stays 0, so
					// no events follow the first.
					int p = total > 0 ? (int) Math.min(99, done * 100 / total) : 0;
					if (p != progress) {
						progress = p;
						onProgressChanged(p, remote, mApp.apk_name, mApp.cnName);
					}
				}
				return ERR_C_OK;
			} catch (Exception e) {
				Log.v(TAG, "download failed: " + e);
				return ERR_C_DOWNLOAD_FAIL;
			} finally {
				// out is never null here, because a failed open returned ERR_C_NO_TMP earlier.
				try { out.close(); is.close(); } catch (Exception e) {}
			}
		}

		/** Installs the downloaded APK silently; where that is refused, the system installer gets it. */
		private void install() {
			String pkName = ApkInstallerTools.getPackageNamefromFile(mCon, fn);
			// A blank apk_name is filled from the package inside the downloaded APK, so install
			// and database records carry a real package name.
			if (mApp.apk_name == null || mApp.apk_name.equals("")) mApp.apk_name = pkName;
			pk_name = mApp.apk_name;
			progress = 100;
			onProgressChanged(100, remote, pk_name, mApp.cnName);
			onAppDownloaded(ERR_C_OK, "ok", pk_name, fn);
			// On success the APK is deleted and the task ends here. Otherwise the fallback
			// runnable is posted, and it ends the task itself.
			if (ApkInstallerTools.getInstance().InstallApkSilence(mCon, fn)) {
				progress = ERR_C_OK;
				new File(fn).delete();
				onAppInstalled(ERR_C_OK, "ok", pk_name, mApp);
				if (taskEndListener != null) taskEndListener.onTaskEnd(DownloadTask.this);
			} else {
				handler.post(onInstallTimeoutRunnable);
			}
		}
	}

	@Override
	public void setDbManager(IAppDbManager dbMgr) {
		this.dbMgr = dbMgr;
	}

	private IAppDbManager dbMgr;
	/**
	 * Each callback wraps its values in ObserverArgs with a type code (3 progress, 4 error, 2
	 * installed, 5 downloaded). setChanged comes first because Observable only notifies after it.
	 * Observers run on whichever thread raised the event.
	 */
	private EventListener eventListener = new EventListener() {

		@Override
		public void onProgressChanged(int ret, String msg, String pkName,
				String appInfo) {
			ObserverArgs args = new ObserverArgs(3, ret, msg, pkName, appInfo);
			setChanged();
			notifyObservers(args);
		}

		@Override
		public void onError(int ret, String msg) {
			ObserverArgs args = new ObserverArgs(4, ret, msg);
			setChanged();
			notifyObservers(args);
		}

		@Override
		public void onAppInstalled(int ret, String msg, String pkName, AppInfo app) {

			// Only successful installs are recorded, and only when a database manager was set.
			if (dbMgr != null && ret == ERR_C_OK) {
				dbMgr.addInstallRecord(app);
				Log.v("TalmefenMarketPlugin", "update database>>>pk=" + pkName
						+ ",cate=" + app.cate_id + ",ico=" + app.ico);
			}
			ObserverArgs args = new ObserverArgs(2, ret, msg, pkName);
			setChanged();
			notifyObservers(args);
		}

		@Override
		public void onAppDownloaded(int ret, String msg, String pkName,
				String path) {
			ObserverArgs args = new ObserverArgs(5, ret, msg, pkName, path);
			setChanged();
			notifyObservers(args);
		}
	};
	private int progress;
	/**
	 * Set by MyHandler and cleared by onInstallResume, so each fallback install is reported once.
	 */
	boolean waitInstall = false;

	public class CustDialog extends Dialog {

		public CustDialog(Context context) {
			super(context);
			// TYPE_SYSTEM_ALERT lets the dialog appear above other apps' windows instead of
			// needing an activity window.
			getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			setTitle("123");
		}

	}

	@Override
	public Observable getObservable() {
		return this;
	}
}
