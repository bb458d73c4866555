/*
 * Extracts a zip archive into a directory through the native CkZip component, whose library the
 * static initializer loads before any method runs. The File overload passes absolute paths to the
 * String overload. That overload checks that the archive exists, then unlocks the component, opens
 * the archive and extracts it, returning false at the first step that fails.
 */
package com.prisavo.tools.file;

import android.util.Log;

import com.chilkatsoft.CkZip;

import java.io.File;

/**
 * unzip
 */
public class ZipChilkatsoftUtil {
    private static final String TAG = "ZIP";

    static {
        // Runs once, when the class is first used; CkZip calls cannot work until this native
        // library is loaded.
        System.loadLibrary("chilkatzip");
    }

    public static boolean unzip(File file, File out) {
        return unzip(file.getAbsolutePath(), out.getAbsolutePath());
    }

    public static boolean unzip(String path, String outPath) {
        File mFile = new File(path);
        if (!mFile.exists()) {
            System.err.println("Zip File is't exists!");
            return false;
        }
        Log.d(TAG, " unzip start time: " + System.currentTimeMillis());

        String text = "";
        CkZip zip = new CkZip();
        boolean success = zip.UnlockComponent("Anything for 30-day trial");
        if (!success) {
            text = zip.lastErrorText();
            return success;
        }

        success = zip.OpenZip(path);
        if (!success) {
            text = zip.lastErrorText();
            return success;
        }
        // A negative count means failure; zero or more means extraction finished, so an empty
        // archive still succeeds.
        int fileCount = zip.Unzip(outPath);
        if (fileCount < 0) {
            text = zip.lastErrorText();
            return false;
        }
        text = text + "Success!\n";
        Log.d(TAG, "unzip end time:" + System.currentTimeMillis());
        Log.d(TAG, text);
        return true;
    }
}
