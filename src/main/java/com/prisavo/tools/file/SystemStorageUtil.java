/*
 * Provides one shared helper that resolves two folders, one under external storage and one per
 * package under the app's internal files directory, creating each when first requested; the File
 * results are cached in static fields and the path getters return their absolute paths.
 */
package com.prisavo.tools.file;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 系统 存储 工具
 *
 */
public class SystemStorageUtil {

    private Context mCon;

    private SystemStorageUtil(Context context) {
        this.mCon = context;
    }

    private static SystemStorageUtil myUtil = null;

    public static SystemStorageUtil getSystemStorageUtil(Context context) {
        // Only the first call creates the instance, so the Context given then is kept and later
        // arguments are ignored.
        if (myUtil == null) {
            myUtil = new SystemStorageUtil(context);
        }
        return myUtil;
    }

    private final String TALMEFEN_TAG = "TALMEFEN";

    /**
     * 获取 根目录
     * ps: 需要SD卡权限
     *
     * @return 根目录的路径
     */
    public String getRootPath() {

        return getRootFile().getAbsolutePath();
    }

    private static File rootFile = null;

    public File getRootFile() {
        // Resolved once per process; later calls return the cached File without rechecking that
        // the folder exists.
        if (rootFile == null) {
            File v = new File(Environment.getExternalStorageDirectory(), TALMEFEN_TAG);
            if (!v.exists()) {
                v.mkdirs();
            }
            rootFile = v;
        }
        return rootFile;
    }

    /**
     * 获取 app 根目录
     *
     * @return app 根目录的路径
     */
    public String getAppRootPath() {
        return getAppRootFile().getAbsolutePath();
    }

    private static File appRootFile = null;

    public File getAppRootFile() {
        if (appRootFile == null) {
            // For package com.example this gives the files directory plus TALMEFEN/com.example.
            File v = new File(mCon.getFilesDir(), TALMEFEN_TAG + "/" + mCon.getPackageName());
            if (!v.exists()) {
                v.mkdirs();
            }
            appRootFile = v;
        }
        return appRootFile;
    }


}
