package com.prisavo.wae.cloud.launcher.tools;

import android.content.Context;

import java.io.File;

/**
 * Clears what the app has stored: caches, databases, shared preferences and files.
 */
public class DataCleanManager {

    public static void cleanApplicationData(Context context) {
        deleteContents(context.getCacheDir());
        deleteContents(context.getExternalCacheDir());
        File data = context.getFilesDir().getParentFile();
        deleteContents(new File(data, "databases"));
        deleteContents(new File(data, "shared_prefs"));
        deleteContents(context.getFilesDir());
    }

    private static void deleteContents(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null)
            return;
        for (File f : files) {
            if (f.isDirectory())
                deleteContents(f);
            f.delete();
        }
    }
}
