/*
 * Wraps silent APK install and uninstall behind a lazily created singleton and forwards both to
 * ApkInstallUtil, using a default timeout of 30 when none is given. Also reads a package name from
 * an APK archive, checks whether a package is installed, and runs a command from /system/bin,
 * collecting its merged stdout and stderr on a reader thread. The nested WatchThread drains a
 * process stream byte by byte until it is told to stop.
 */
package com.prisavo.market.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.Log;

import com.prisavo.tools.ApkInstallUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * APK install and uninstall tools.
 */
public class ApkInstallerTools {
    /**
     * Created on the first getInstance call and kept for as long as the class stays loaded.
     */
    private static ApkInstallerTools _instance = null;
    private static final String TAG = "TalmefenMarketPlugin";

    public static ApkInstallerTools getInstance() {
        if (_instance == null)
            _instance = new ApkInstallerTools();
        return _instance;
    }

    private ApkInstallerTools() {
    }

    /**
     * Public and mutable, so changing it alters the timeout used by both short overloads; the
     * value is passed to ApkInstallUtil unchanged.
     */
    public static long DefTimeout = 30;

    /**
     * General API for installation, using the default timeout.
     */
    public boolean InstallApkSilence(Context ct, String strLocalPath) {
        Log.d("TAG", "InstallApkSilence");
        return InstallApkSilence(ct, strLocalPath, DefTimeout);
    }

    @Deprecated
    public boolean InstallApkSilence(Context ct, String strLocalPath, long timeout) {
        String commnandInstall[] = new String[]{""};
        Log.d("TAG", "静默安装方法");
        return ApkInstallUtil.installApkSilence(ct, strLocalPath, timeout, true);

    }

    /**
     * General API for uninstalling, using the default timeout.
     */
    public boolean UnInstallApkSilence(Context ct, String PackageName) {
        return UnInstallApkSilence(ct, PackageName, DefTimeout);
    }


    @Deprecated
    public boolean UnInstallApkSilence(Context ct, String PackageName, long timeout) {
        String commnandUninstall[] = new String[]{""};
        return ApkInstallUtil.uninstallApkSilence(ct, PackageName, timeout);
    }

    /**
     * Get the package name of an APK file.
     */
    public static String getPackageNamefromFile(Context ct, String CompletePath) {
        PackageManager pm = ct.getPackageManager();

        PackageInfo info = pm.getPackageArchiveInfo(CompletePath,
                PackageManager.GET_ACTIVITIES);

        // getPackageArchiveInfo parses the file without installing it; a missing, corrupt or
        // non-APK file gives an empty string rather than null, so callers should test isEmpty.
        if (info != null) {
            ApplicationInfo appInfo = info.applicationInfo;
            return appInfo.packageName;
        }
        return "";
    }

    /**
     * Check by package name
     * whether it exists in the system
     */
    public boolean IsApkInstalledByPackageName(Context ct, String packageName) {
        try {
            // Flag 0 requests only basic info; a missing package arrives as NameNotFoundException,
            // which is turned into false rather than thrown.
            PackageInfo info = ct.getPackageManager().getPackageInfo(packageName, 0);
            return info != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static int chmod_count = 0;

    @Deprecated
    public String chmod(String dir, String mod) {
        Log.v(TAG, "chmod called = " + (++chmod_count));
        return "";
    }

    @Deprecated
    public String execCmdSafe(String commd) {
        Runtime runtime = Runtime.getRuntime();
        // Splits on single spaces with no shell, so an argument cannot contain a space and pipes
        // or redirects are passed as literal text, e.g. "pm list packages" becomes [pm, list,
        // packages].
        ProcessBuilder builder = new ProcessBuilder(commd.split("[ ]"));
        builder.directory(new File("/system/bin"));
        // Builds only a log string: the list's toString with the commas removed, so [pm, list] is
        // logged as [pm list].
        String exectmp = builder.command().toString();
        String result = "";
        Log.v(TAG, "Exec command>>>" + exectmp.replace(",", ""));
        // Merging stderr into stdout lets one reader see both streams, and the child cannot block
        // on an error pipe that nobody reads.
        builder.redirectErrorStream(true);
        final StringBuilder output = new StringBuilder();
        try {
            Log.d(TAG, ">>>>0");
            final Process process = builder.start();
            Log.d(TAG, ">>>>1");
            // Reads on a separate thread so the child does not stall on a full pipe while this
            // thread waits in waitFor.
            Thread reader = new Thread(new Runnable() {
                public void run() {
                    StringBuilder content = new StringBuilder();
                    InputStream ins = process.getInputStream();
                    BufferedReader buf = new BufferedReader(new InputStreamReader(ins), 1024);
                    String line = null;
                    try {

                        while ((line = buf.readLine()) != null) {
                            content.append(line + "\n");
                        }
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    } finally {
                        try {
                            ins.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    output.append(content.toString());
                }
            });
            reader.start();
            process.waitFor();
            // Joining after waitFor ensures the reader has appended all output before it is read
            // here; only the reader touches output before the join.
            reader.join();
            result = output.toString();
            Log.v(TAG, "Finished process");
            process.destroy();
        } catch (Exception e) {
            Log.v(TAG, ">>>ERROR1");
            e.printStackTrace();
        }
        Log.v(TAG, "RESULT>>>" + result);
        return result;
    }

    /**
     * Collects a process's stdout into a string on its own thread; getResult returns an empty
     * string until run has finished.
     */
    static class WatchThread implements Runnable {
        private Process process = null;
        private String result = "";
        private boolean over = false;

        public WatchThread(Process _process) {
            process = _process;
            over = false;
        }

        public String getResult() {
            return result;
        }

        public void start() {
            new Thread(this).start();
        }

        @Override
        public void run() {
            Log.v(TAG, "1.0.3");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            InputStream ins = null;
            try {
                if (process == null) {
                    return;
                }
                ins = process.getInputStream();

                int rc = -1;
                while (true) {
                    // Once over is seen as true the loop exits without reading again; a read that
                    // is already blocked still waits for data or end of stream.
                    if (!over) {
                        try {
                            rc = ins.read();
                        } catch (Exception ex) {
                            // A read error is treated as end of stream, so the bytes gathered so
                            // far are kept.
                            rc = -1;
                        }
                    }
                    // stop once asked to, or at end of stream
                    if (over || rc == -1) {
                        break;
                    }
                    baos.write(rc);
                }
            } catch (Exception e) {
                Log.v(TAG, "ERROR2");
                e.printStackTrace();
            } finally {
                try {
                    if (ins != null) {
                        ins.close();
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Decodes the bytes with the platform default charset.
            result = new String(baos.toByteArray());
        }

        public void setOver(boolean _over) {
            over = _over;
        }
    }

    public Bitmap getScreenshotBy(long id) {
        return null;
    }
}
