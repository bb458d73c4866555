/*
 * Runs as an unbound Android service that asks a server whether a newer build of a given package
 * exists, then offers to install it, update it, or report that it is current. onStartCommand reads
 * the package name, device type, download directory, an optional market address and a force-dialog
 * flag from the intent extras. It then calls checkUpdates, which deletes any APK left by an
 * earlier download, looks up the installed package, and queries SoftUpdateUtil for the server
 * AppInfo on a background thread. Dialogs are posted to mHandler and shown as system alerts.
 * Choosing download starts a second thread that records the file path, downloads and installs the
 * APK, then stops the service. The last intent, the installed package info and its version name
 * and code live in fields shared between these threads, and mHandler replays the last intent when
 * an uninstalled package has nothing to download.
 */
package com.prisavo.app;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.prisavo.softupdate.domain.AppInfo;
import com.prisavo.softupdate.util.SoftUpdateUtil;
import com.prisavo.tools.ApkInstallUtil;
import com.prisavo.tools.res.ResourceUtils;

import java.io.File;

public class SoftUpdateService extends Service {
    private final static String TAG = "SoftUpdateActivity";

    /**
     * When true, the not-installed case in checkUpdates is logged as an error; the other log calls
     * ignore it.
     */
    private final static boolean DEBUG = true;

    /**
     * Name of the private preferences file that holds both this app's own recorded version code
     * and the path of the APK being downloaded.
     */
    private final static String SharedPerferenceTAG = "SoftUpdate";

    /**
     * Preference key for the absolute path of the APK being downloaded. It is written before the
     * download starts. It is removed when the download fails, or at the next checkUpdates, which
     * also deletes the file.
     */
    private final static String DOWNLOAD_APK_ABSOLUTE_PATH_KEY = "DOWNLOAD_APK_ABSOLUTE_PATH";

    // 应用package_name
    public static final String PACKAGE_NAME = "PACKAGE_NAME";

    // 从服务端下载的apk文件在sds上的存储目录
    public static final String DOWNLOAD_APK_SAVE_DIRECTORY = "DOWNLOAD_APK_SAVE_DIRECTORY";

    /**
     * Intent extra key for the device type string, passed through to checkUpdates.
     */
    public static final String DEVICE_TYPE_NAME = "DEVICE_TYPE_NAME";

    /**
     * Intent extra key for a boolean, default false; when true, an installed package that is
     * already current still gets an "up to date" dialog.
     */
    public static final String FORCED_OPEN_DIALOG = "FORCED_OPEN_DIALOG";

    /**
     * Intent extra key for a market address; a non-blank value is passed to
     * SoftUpdateUtil.setMarketAddr before the check, while a blank or absent one leaves the
     * utility unchanged.
     */
    public static final String MARKET_SEARCH_ADDR = "MARKET_SEARCH_ADDR";

    /**
     * Static copies of the intent values, overwritten on each checkUpdates call and read later by
     * the worker threads and download threads.
     */
    private static String mPackageName;

    private static String mDownloadApkSaveDirectory;

    private static String mDeviceTypeName;

    /**
     * Preferences key under which onCreate records this app's own version code.
     */
    private static final String CUR_VERSION_KEY = "CUR_VERSION";

    private Context mContext = null;

    /**
     * Created together with the service, so it is bound to the main thread's looper; it builds the
     * dialogs and receives the delayed retry message.
     */
    final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // A retry replays the intent saved in tempIntent, which repeats the whole check with
            // the same extras.
            if (msg.what == RETRY_TAG) {
                onStartCommand(tempIntent, 0, 0);
            }
            super.handleMessage(msg);
        }

    };

    /**
     * Message code for the 5000 ms retry sent when an uninstalled package has no downloadable
     * AppInfo; onDestroy removes any pending one.
     */
    private final static int RETRY_TAG = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        SharedPreferences sp = getSharedPreferences(SharedPerferenceTAG, Context.MODE_PRIVATE);
        // Compares the stored version code with this app's current one. If the package lookup
        // fails, versionCode stays 0. Example: stored 3, installed 4, so 4 is written.
        int currentVersion = sp.getInt(CUR_VERSION_KEY, 0);
        int versionCode = 0;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(),
                    0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Writes only when the value changed, so an unchanged version needs no commit.
        if (versionCode != currentVersion) {
            sp.edit().putInt(CUR_VERSION_KEY, versionCode).commit();
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onStart(android.content.Intent, int)
     */
    @Override
    public void onStart(Intent intent, int startId) {
        // do nothing.
    }

    /**
     * Loads strings from the common_module/ resources; it is recreated on each start command and
     * used by all three dialogs.
     */
    private ResourceUtils resourceUtils = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Saved first so the handler's retry can call onStartCommand again with this same intent.
        tempIntent = intent;
        System.out.println(" SoftUpdataService onStartCommand ");
        resourceUtils = ResourceUtils.getResourceUtils(mContext, "common_module/");
        // A null intent skips the check, and nothing on that path stops the service.
        if (intent != null) {
            String mkAdr = intent.getStringExtra(MARKET_SEARCH_ADDR);
            Log.d(SharedPerferenceTAG,
                    mkAdr + " ---> " + intent.getStringExtra(PACKAGE_NAME) + " ---> "
                            + intent.getStringExtra(DEVICE_TYPE_NAME) + " ---> "
                            + intent.getStringExtra(DOWNLOAD_APK_SAVE_DIRECTORY)
                            + " ---> " + intent.getBooleanExtra(FORCED_OPEN_DIALOG, false));
            if (mkAdr != null && mkAdr.trim().length() > 0) {
                SoftUpdateUtil.setMarketAddr(mkAdr);
            }
            checkUpdates(intent.getStringExtra(DEVICE_TYPE_NAME),
                    intent.getStringExtra(PACKAGE_NAME),
                    intent.getStringExtra(DOWNLOAD_APK_SAVE_DIRECTORY),
                    intent.getBooleanExtra(FORCED_OPEN_DIALOG, false));
        }
        // 0 is Service.START_STICKY_COMPATIBILITY.
        return 0;
    }

    /**
     * Last intent delivered to onStartCommand, replayed by mHandler on RETRY_TAG.
     */
    private Intent tempIntent = null;

    /**
     * Stores the request values in the static fields and clears the leftover APK. It resolves the
     * installed package, then hands the server query and all decisions to a background thread.
     */
    private void checkUpdates(String devicetypename, String packagename,
            String downloadapksavedirectory, boolean forcedOpenDialog) {
        mDeviceTypeName = devicetypename;
        mPackageName = packagename;
        mDownloadApkSaveDirectory = downloadapksavedirectory;

        // if soft in the sds file arena just delete it.
        SharedPreferences sp = mContext.getSharedPreferences(SharedPerferenceTAG, 0);
        // A recorded path means an earlier download finished or was interrupted; that file and its
        // key are removed before a new check starts.
        String downLoadApkPath = sp.getString(DOWNLOAD_APK_ABSOLUTE_PATH_KEY, null);
        if (downLoadApkPath != null && downLoadApkPath.trim().length() > 0) {
            File apkFile = new File(downLoadApkPath);
            apkFile.delete();
            SharedPreferences.Editor edit = sp.edit();
            edit.remove(DOWNLOAD_APK_ABSOLUTE_PATH_KEY);
            edit.commit();
        }
        // If the package is not installed, curAppPackageInfo keeps its previous value, which is
        // null on the first check; this selects the download-new-software branch below.
        try {
            curAppPackageInfo = mContext.getPackageManager()
                    .getPackageInfo(mPackageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            if (DEBUG) {
                Log.e(TAG, "Soft is't exist ,Maybe will Download new soft. ");
            }
        }

        final SoftUpdateUtil softUpdateUtil = SoftUpdateUtil.getSoftUpdateUtil(mContext);
        // new Thread().start() : load key information form web server.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The network query runs off the main thread; a null AppInfo is treated as nothing
                // available on the server.
                final AppInfo downloadAppInfo = softUpdateUtil
                        .getUpdateAppInfo(mPackageName);
                // Four outcomes. Not installed with a server build: offer a download. Not
                // installed and none found: retry after 5000 ms without stopping. Installed and
                // the server version is not higher: optional dialog, then stop. Installed and the
                // server version is higher: offer an update.
                if (curAppPackageInfo == null) {
                    if (downloadAppInfo != null) {
                        showNeedDownloadNewSoftDialog(downloadAppInfo);
                    } else {
                        // 未找到可用的apk, 5秒后重试
                        mHandler.sendEmptyMessageDelayed(RETRY_TAG, 5000);
                    }
                } else {
                    if (downloadAppInfo != null) {
                        // release version code
                        curVersionCode = curAppPackageInfo.versionCode;
                        // release version name
                        curVersionName = curAppPackageInfo.versionName;
                        // Example: installed code 12 and server version 12 means no update; server
                        // version 13 shows the update dialog.
                        if (curVersionCode >= downloadAppInfo.getVersion()) {
                            if (forcedOpenDialog) {
                                showNeedNotUpdateDialog();
                            }
                            // The service stops here whether or not the up-to-date dialog was
                            // requested.
                            SoftUpdateService.this.stopSelf();
                        } else {
                            showNeedUpdateDialog(downloadAppInfo);
                        }
                    } else {
                        Log.e(TAG,
                                "This package App is not installed Or isn's exist useful "
                                        + ".apk file in the web server");
                        // The package is installed but the server returned nothing, so the service
                        // stops without showing any dialog.
                        SoftUpdateService.this.stopSelf();
                    }
                }
            }
        }).start();
    }

    /**
     * 当前已是最新版本 提示对话框
     */
    private void showNeedNotUpdateDialog() {
        // Posted to mHandler because this is called from the worker thread, and dialogs must be
        // built on a thread with a looper.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                // The message resource is formatted with the installed version name first, then
                // the version code.
                AlertDialog dialog = new AlertDialog.Builder(mContext)
                        .setTitle(resourceUtils.getString("softupdate_dialog_title_str"))
                        .setMessage(
                                resourceUtils.getString(
                                        "softupdate_dialog_showneednotupdate_content_str",
                                        curVersionName, curVersionCode)).create();
                // A service has no activity window, so the dialog is raised as a system alert
                // window, which needs the system alert window permission.
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                // The only button just dismisses; the service was already told to stop in
                // checkUpdates.
                dialog.setButton(resourceUtils.getString("softupdate_dialog_confirm_btn_str"),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 取消当前对话框, 不做其他处理
                                dialog.dismiss();
                            }
                        });
                dialog.show();
            }
        });
    }

    /**
     * 版本升级 提示对话框
     */
    private void showNeedUpdateDialog(final AppInfo downloadAppInfo) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The message is formatted with the installed version code and the server version.
                AlertDialog dialog = new AlertDialog.Builder(mContext)
                        .setTitle(resourceUtils.getString("softupdate_dialog_title_str"))
                        .setMessage(
                                resourceUtils.getString(
                                        "softupdate_dialog_showneedupdate_content_str",
                                        curVersionCode, downloadAppInfo.getVersion()))
                        .create();
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                // In the deprecated AlertDialog API, setButton3 fills the neutral slot and
                // setButton2 the negative one.
                dialog.setButton3(
                        resourceUtils.getString("softupdate_dialog_udpate_btn_str"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Toast.makeText(mContext, "downloading", Toast.LENGTH_LONG)
                                        .show();
                                final SoftUpdateUtil softUpdateUtil = SoftUpdateUtil
                                        .getSoftUpdateUtil(mContext);
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // getWillDownloadFile picks the target file in the
                                        // requested directory. On null, nothing is downloaded and
                                        // stopSelf is not called on this path.
                                        final File saveApkFile = softUpdateUtil
                                                .getWillDownloadFile(mDownloadApkSaveDirectory);
                                        if (saveApkFile != null) {
                                            // The path is committed before downloading, so if the
                                            // process dies mid-download, the next checkUpdates
                                            // finds the key and deletes the partial file.
                                            SharedPreferences.Editor edit = mContext.getSharedPreferences(
                                                    SharedPerferenceTAG,
                                                    Context.MODE_PRIVATE).edit();
                                            edit.putString(DOWNLOAD_APK_ABSOLUTE_PATH_KEY,
                                                    saveApkFile.getAbsolutePath());
                                            edit.commit();
                                            // 下载apk到指定目录
                                            boolean downloadFileStatus = softUpdateUtil
                                                    .downloadFile(
                                                            downloadAppInfo
                                                                    .getDownloadAddr(),
                                                            saveApkFile);
                                            // On failure the file and its key are removed. On
                                            // success the key stays, so the downloaded APK is
                                            // deleted at the next check.
                                            if (!downloadFileStatus) {
                                                if (saveApkFile != null) {
                                                    saveApkFile.delete();
                                                    edit.remove(DOWNLOAD_APK_ABSOLUTE_PATH_KEY);
                                                    edit.commit();
                                                }
                                            } else {
                                                // Hands the file to the installer, then sets the
                                                // shared "downloaded and installed" flag.
                                                ApkInstallUtil.installApk(mContext, saveApkFile);
                                                saveUpdateTag(mContext);
                                            }
                                            // Stops the service after the download ends, whether
                                            // it succeeded or failed.
                                            SoftUpdateService.this.stopSelf();
                                        }
                                    }
                                }).start();
                                // Dismissed at once; the download continues on its own thread.
                                dialog.dismiss();
                            }
                        });
                dialog.setButton2(
                        resourceUtils.getString("softupdate_dialog_notupdate_btn_str"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Declining stops the service without downloading anything.
                                SoftUpdateService.this.stopSelf();
                            }
                        });
                dialog.show();
            }
        });
    }

    /**
     * 本地没有该版本Apk 提示对话框
     */
    private void showNeedDownloadNewSoftDialog(final AppInfo downloadAppInfo) {
        // Shown when the package is not installed but the server has a build. The download path
        // matches the update dialog: record the path, download, then clean up on failure or
        // install on success, and stop.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = new AlertDialog.Builder(mContext)
                        .setTitle(
                                resourceUtils.getString("newsoft_dialog_title_str"))
                        .setMessage(
                                resourceUtils
                                        .getString("newsoft_dialog_needdownload_content_str"))
                        .create();
                // Raised as a system alert for the same reason as the other dialogs, since the
                // service has no activity window.
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                dialog.setButton3(
                        resourceUtils.getString("newsoft_dialog_download_btn_str"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Toast.makeText(mContext, "downloading", Toast.LENGTH_LONG)
                                        .show();
                                final SoftUpdateUtil softUpdateUtil = SoftUpdateUtil
                                        .getSoftUpdateUtil(mContext);
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final File saveApkFile = softUpdateUtil
                                                .getWillDownloadFile(mDownloadApkSaveDirectory);
                                        // A null target file leaves the service running with no
                                        // download.
                                        if (saveApkFile != null) {
                                            SharedPreferences.Editor edit = mContext.getSharedPreferences(
                                                    SharedPerferenceTAG,
                                                    Context.MODE_PRIVATE).edit();
                                            edit.putString(DOWNLOAD_APK_ABSOLUTE_PATH_KEY,
                                                    saveApkFile.getAbsolutePath());
                                            edit.commit();
                                            // 下载apk到指定目录
                                            boolean downloadFileStatus = softUpdateUtil
                                                    .downloadFile(
                                                            downloadAppInfo
                                                                    .getDownloadAddr(),
                                                            saveApkFile);
                                            // A failed download removes the partial file and its
                                            // key; a successful one keeps the key so the next
                                            // check deletes the installed APK.
                                            if (!downloadFileStatus) {
                                                if (saveApkFile != null) {
                                                    saveApkFile.delete();
                                                    edit.remove(DOWNLOAD_APK_ABSOLUTE_PATH_KEY);
                                                    edit.commit();
                                                }
                                            } else {
                                                ApkInstallUtil.installApk(mContext, saveApkFile);
                                                saveUpdateTag(mContext);
                                            }
                                            SoftUpdateService.this.stopSelf();
                                        }
                                    }
                                }).start();
                                // Dismissed immediately; the background thread carries on with the
                                // download and install.
                                dialog.dismiss();
                            }
                        });
                dialog.setButton2(
                        resourceUtils.getString("newsoft_dialog_notdownload_btn_str"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Declining the download stops the service without retrying.
                                SoftUpdateService.this.stopSelf();
                            }
                        });
                dialog.show();
            }
        });
    }

    /**
     * Sets a flag in a separate SOFTUPDATE_SP preferences file opened world-readable and
     * world-writable, after an APK has been downloaded and passed to the installer. This class
     * only ever sets the flag to true.
     */
    private void saveUpdateTag(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "SOFTUPDATE_SP", Context.MODE_WORLD_READABLE | Context.MODE_WORLD_WRITEABLE);
        prefs.edit()
                .putBoolean("HAS_DOWNLOADANDINSTALLAPK_TAG", true)
                .commit();
    }

    /**
     * Installed package info for mPackageName, written by checkUpdates and read on the worker
     * thread; null means the package was not found.
     */
    PackageInfo curAppPackageInfo = null;

    /**
     * Copied from curAppPackageInfo only on the installed path with server info present, then
     * shown in the dialogs.
     */
    private String curVersionName = null;

    /**
     * Installed version code, compared with the server version and shown in both version dialogs.
     */
    private int curVersionCode;

    @Override
    public void onDestroy() {
        // Drops a pending retry so a destroyed service does not start another check.
        mHandler.removeMessages(RETRY_TAG);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is refused with an exception, so clients must start this service with an intent.
        throw new UnsupportedOperationException("Cannot bind to Download Manager Service");
    }
}
