/*
 * Handles an uncaught exception by logging its message and stack trace, writing the trace to an
 * error file, then killing the current process. Failures while logging or writing are ignored, so
 * the kill still happens.
 */
package com.prisavo.wae.cloud.launcher;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.PrintStream;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    public static String ErrFilePath = "/mnt/sdcard/talmefen_launcher.err";
    Context mContext;

    public ExceptionHandler(Context context) {
        mContext = context;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {

        // The path is rebuilt on every crash from whatever TvLauncherActivity.debugPath holds at
        // that moment, replacing the initial default.
        ErrFilePath = TvLauncherActivity.debugPath + "/talmefen_launcher.err";

        try {
            Log.e("TVA", "Fatal: unhandle exception: " + e.getMessage());
            e.printStackTrace();
        } catch (Exception ex) {

        }

        try {
            // Opening a FileOutputStream this way truncates the file, so only the latest crash
            // trace is kept.
            FileOutputStream outputStream = new FileOutputStream(ErrFilePath);
            Log.e("TVA", "Fatal: unhandle exception: " + e.getMessage());
            e.printStackTrace(new PrintStream(outputStream));
            outputStream.close();
        } catch (Exception ex) {

        }

        toastRestartSystem();

        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private void toastRestartSystem() {
    }
}
