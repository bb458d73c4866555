/*
 * Installs or uninstalls a package by calling the hidden PackageManager methods installPackage and
 * deletePackage through reflection, then blocks the caller until the system observer reports back.
 * Each call creates a Result and a Semaphore with no permits; the observer callback, or an
 * optional Timer when a timeout is asked for, releases it, and the caller returns whatever the
 * Result holds at that moment. Success means the reported code equals 1.
 */
package com.prisavo.market.utils;

import android.content.Context;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

public class ApkSilentInstaller {

    private Context context = null;

    /**
     * Flag passed to installPackage so that an installed package with the same name is replaced.
     */
    private int INSTALL_REPLACE_EXISTING = 2;
    /**
     * Code the observers compare against; any other code, or no callback at all, leaves success
     * false.
     */
    public static final int INSTALL_SUCCEEDED = 1;
    public static final int UNINSTALL_SUCCEEDED = 1;

    private static final String TAG = "ApkSilentInstaller";

    public ApkSilentInstaller(Context context) {
        this.context = context;
    }

    public boolean install(String apkPath, long timeout) {
        // The timeout is a Timer delay in milliseconds; the one-argument overload sets no timer
        // and can block until the observer answers.
        return install(apkPath, true, timeout).success;
    }

    public boolean install(String apkPath) {
        return install(apkPath,  false, 0).success;
    }

    /**
     * Shared between the waiting thread and the observer callback; success stays false unless a
     * callback reports success, so a timeout and a reflection failure both read as failure.
     */
    static class Result {
        boolean success = false;
        int returnCode = 0;
    }

    public boolean uninstall(String pkgName, long timeout) {
        return uninstall(pkgName, true, timeout).success;
    }

    public boolean uninstall(String pkgName) {
        return uninstall(pkgName, false, 0).success;
    }

    private Result uninstall(String pkgName, boolean useTimeout, final long timeout) {
        final PackageManager pm = context.getPackageManager();
        final Result result = new Result();
        final Semaphore semaphore = new Semaphore(0);
        // Both forms of packageDeleted set the result and release one permit; the two-argument
        // form also keeps the raw code.
        IPackageDeleteObserver.Stub obs = new IPackageDeleteObserver.Stub() {
            public void packageDeleted(boolean succeeded) {
                result.success = succeeded;
                semaphore.release();
            }

            @Override
            public void packageDeleted(String packageName, int returnCode) throws RemoteException {
                result.success = (returnCode == UNINSTALL_SUCCEEDED);
                result.returnCode = returnCode;
                semaphore.release();
            }
        };
        try {
            Method method = PackageManager.class.getMethod("deletePackage",
                    String.class, IPackageDeleteObserver.class, int.class);
            method.setAccessible(true);
            // If the method is missing or invoke throws, the catch returns at once with success
            // false and no wait.
            method.invoke(pm, pkgName, obs, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
            return result;
        }
        Timer timer = null;
        if (useTimeout) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.v(TAG, "timeout");
                    semaphore.release();
                }
            }, timeout);
        }

        long now = System.currentTimeMillis();
        try {
            // Waits for one permit: whichever of the callback or the timer releases first ends the
            // wait; an interrupt also ends it and returns the current result.
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Log.v(TAG, "time=" + (System.currentTimeMillis() - now) + "ms");
        // Cancels the pending timeout when the callback arrived first, ending the timer's thread.
        if (timer != null) timer.cancel();

        return result;
    }

    private Result install(String apkPath, boolean useTimeout, final long timeout) {
        final PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
        // The name is passed as the last installPackage argument; an archive that cannot be parsed
        // gives a fixed placeholder instead of null.
        final String pkgName = info == null ? "xxx" : info.packageName;

        Log.v(TAG, "pkname=" + pkgName);

        final Uri packageUri = Uri.fromFile(new File(apkPath));
        Log.v(TAG, packageUri.toString());
        final int installFlags=INSTALL_REPLACE_EXISTING;
        final Result result = new Result();
        final Semaphore semaphore = new Semaphore(0);

        IPackageInstallObserver.Stub obs = new IPackageInstallObserver.Stub() {
        @Override
        public void packageInstalled(String pkgName, int returnCode) throws RemoteException {
            Log.v(TAG, "Install finished>>>"+pkgName+ ">>>"+returnCode);
            result.success = (returnCode == INSTALL_SUCCEEDED);
                result.returnCode = returnCode;
                semaphore.release();
            }
        };
        try {
            Method method = PackageManager.class.getMethod("installPackage",
                    Uri.class, IPackageInstallObserver.class, int.class, String.class);
            method.setAccessible(true);
            method.invoke(pm, packageUri, obs, installFlags, pkgName);
        } catch (Exception ex) {
            ex.printStackTrace();
            return result;
        }
        Timer timer = null;
        if (useTimeout) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.v(TAG, "timeout");
                    semaphore.release();
                }
            }, timeout);
        }

        long now = System.currentTimeMillis();
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Log.v(TAG, "time=" + (System.currentTimeMillis() - now) + "ms");
        if (timer != null) timer.cancel();

        return result;
    }

}
