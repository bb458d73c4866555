package com.prisavo.wae.cloud.market.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.util.Xml;

import com.prisavo.market.utils.ApkInstallerTools;
import com.prisavo.market.utils.UrlTool;
import com.prisavo.wae.utils.Market.ITerminalManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;

import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Carries out the market server's force-install orders for this terminal model. Every period it
 * asks <host>/api/force?model_id=<id>&usr_id=<usr>; the answer lists
 * <appdata apk_name="" ver_code="" cate_id="" ico="" download=""/> for apps the model must have
 * (installed, or updated when older) and <appdata apk_name="" action="uninstall"/> for apps it
 * must not. APKs are downloaded into apkCache and installed and removed silently.
 */
public class ForceInstallManager implements ITerminalManager {
	private static final String TAG = "TalmefenMarketPlugin";
	private final Context context;
	private final File apkCache;
	private InstallEventListener listener = null;
	private volatile Thread poller = null;

	public interface InstallEventListener {
		void onApkUpdated(String pkname, String cate_id, String ico, int orevision, int revision);

		void onApkUninstalled(String pkname);

		void onApkInstalled(String pkname, String cate_id, String ico);

		void onApkInstalled(String pkname);
	}

	public ForceInstallManager(Context context, File apkCache) {
		this.context = context;
		this.apkCache = apkCache;
	}

	public void setInstallEventListener(InstallEventListener listener) {
		this.listener = listener;
	}

	public synchronized void beginService(final String host, final String modelId, final String usrId, final long period) {
		stopService();
		if (host == null || host.length() == 0) {
			Log.v(TAG, "No force host, force installation is off");
			return;
		}
		poller = new Thread(new Runnable() {
			public void run() {
				while (poller == Thread.currentThread()) {
					checkOrders(host + "/api/force?model_id=" + modelId + "&usr_id=" + usrId);
					try {
						Thread.sleep(period);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}, "ForceInstall");
		poller.start();
	}

	public synchronized void stopService() {
		Thread t = poller;
		poller = null;
		if (t != null) t.interrupt();
	}

	private void checkOrders(String url) {
		String orders = UrlTool.getStringFromUrl(url);
		if (orders == null) {
			Log.v(TAG, "Force host not reached: " + url);
			return;
		}
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(orders));
			for (int type; (type = parser.next()) != XmlPullParser.END_DOCUMENT; ) {
				if (type != XmlPullParser.START_TAG || !"appdata".equals(parser.getName())) continue;
				String pkname = parser.getAttributeValue(null, "apk_name");
				if ("uninstall".equals(parser.getAttributeValue(null, "action")))
					uninstall(pkname);
				else
					install(pkname, Integer.parseInt(parser.getAttributeValue(null, "ver_code")),
							parser.getAttributeValue(null, "cate_id"), parser.getAttributeValue(null, "ico"),
							parser.getAttributeValue(null, "download"));
			}
		} catch (Exception e) {
			Log.v(TAG, "Bad force orders: " + e);
		}
	}

	private int installedVersion(String pkname) {
		try {
			return context.getPackageManager().getPackageInfo(pkname, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}

	private void uninstall(String pkname) {
		if (installedVersion(pkname) < 0) return;
		if (ApkInstallerTools.getInstance().UnInstallApkSilence(context, pkname) && listener != null)
			listener.onApkUninstalled(pkname);
	}

	private void install(String pkname, int revision, String cate_id, String ico, String download) throws Exception {
		int orevision = installedVersion(pkname);
		if (orevision >= revision) return;
		InputStream in = UrlTool.getStreamFromUrl(download);
		if (in == null) {
			Log.v(TAG, "Force apk not downloaded: " + download);
			return;
		}
		File apk = new File(apkCache, pkname + ".apk");
		try (FileOutputStream out = new FileOutputStream(apk)) {
			IOUtils.copy(in, out);
		} finally {
			in.close();
		}
		boolean ok = ApkInstallerTools.getInstance().InstallApkSilence(context, apk.getAbsolutePath());
		apk.delete();
		Log.v(TAG, "Force install " + pkname + " " + orevision + "->" + revision + ": " + ok);
		if (!ok || listener == null) return;
		if (orevision < 0)
			listener.onApkInstalled(pkname, cate_id, ico);
		else
			listener.onApkUpdated(pkname, cate_id, ico, orevision, revision);
	}
}
