/*
 * Downloads a zip into a folder, unpacks it and rotates the result between two subfolders, so
 * res_b holds the newest content and res_a the previous one. The archive is saved under a
 * timestamped .tmp name and unpacked into a temp subfolder. deleteJunkRes removes .tmp files and
 * that temp folder before the download, and again in finally whatever the outcome. The method
 * returns the absolute path of res_b, or null when unzipping or an I/O step fails.
 */
package com.prisavo.tools.file;

import android.content.Context;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.prisavo.tools.net.DownloadeUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class SecurityResDownloadAndCompassUtil {


    /**
     * 下载加压缩后返回路径
     */
    public static String downlaodAndCompassZipFile(Context context, String addr, File saveDir) {
        if (saveDir.exists() == false)
            saveDir.mkdirs();
        // A path that exists as a plain file is deleted and recreated as a folder, since mkdirs
        // above does nothing in that case.
        if (saveDir.isDirectory() == false) {
            Log.w("wae", "保存地址不是一个有效的文件夹,我们将为您删了重建！");
            saveDir.delete();
            saveDir.mkdirs();
        }

        // The .tmp ending marks the download for removal by deleteJunkRes once it is unpacked or
        // abandoned.
        String savedDirName = System.currentTimeMillis() + ".zip.tmp";
        String resDirA = "res_a";
        String resDirB = "res_b";
        String tmpDirName = "temp";
        File fresDirA = new File(saveDir, resDirA);
        if (fresDirA.exists() == false)
            fresDirA.mkdirs();

        File fresDirB = new File(saveDir, resDirB);
        if (fresDirB.exists() == false)
            fresDirB.mkdirs();

        deleteJunkRes(saveDir);
        File tmpDir = new File(saveDir, tmpDirName);
        if (tmpDir.exists() == false)
            tmpDir.mkdirs();
        try {
            File downFile = null;
            //下载
            DownloadeUtil.download(context, addr, saveDir.getAbsolutePath(), savedDirName, true);
            downFile = new File(saveDir, savedDirName);
            // A missing download is only logged; ZipUtil.unzip then decides the outcome.
            if (downFile.exists() == false) {
                Log.e("wae", "download occur error or  download Addr is empty ");
            }
            boolean result = ZipUtil.unzip(downFile, tmpDir);
            if (result == false) {
                deleteJunkRes(saveDir);
                return null;
            } else {
                // There are three cases. If both folders are empty, temp becomes res_a and is
                // copied to res_b. If only res_b is empty, temp becomes res_b. If res_b is filled,
                // res_a is dropped, res_b becomes res_a and temp becomes res_b.
                if (isDirectoryEmpty(fresDirB)) {
                    if (isDirectoryEmpty(fresDirA)) {
                        //  a b 都是空的
                        tmpDir.renameTo(fresDirA);
                        FileUtils.copyDirectory(fresDirA, fresDirB);
                        return fresDirB.getAbsolutePath();
                    } else {
//                        b是空的a是有的
                        tmpDir.renameTo(fresDirB);
                        return fresDirB.getAbsolutePath();
                    }
                } else {
                    FileUtils.deleteDirectory(fresDirA);
                    fresDirB.renameTo(fresDirA);

                    tmpDir.renameTo(fresDirB);
                    return fresDirB.getAbsolutePath();
                }
            }
        } catch (IOException e) {
            // Returns null on I/O failure, and the finally block still cleans up.
            e.printStackTrace();
            Log.e("wae", "download occur error ");
            return null;
        } finally {
            //最后的最后删除没用的文件
            deleteJunkRes(saveDir);
        }
    }

    private static boolean isDirectoryEmpty(File fresDirB) {
//去查看目录是否为空，如果为空或者不存在就返回true
        if (fresDirB.exists() == false) {
            // A missing folder counts as empty.
            return true;
        } else {
            File[] list = fresDirB.listFiles();
            if (list.length <= 0)
                return true;
        }
        return false;
    }

    private static void deleteJunkRes(File saveDir) {
        if (saveDir.exists()) {
            File[] tmpFiles = saveDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    // The extension is taken from the file URI, e.g. ".../1.zip.tmp" gives "tmp",
                    // so only names ending in .tmp match.
                    final String extension = MimeTypeMap.getFileExtensionFromUrl(pathname.toURI().toString());
                    if ("tmp".equals(extension))
                        return true;
                    return false;
                }
            });
            for (File file : tmpFiles) {
                file.delete();
            }
            try {
                // Removes the unpack folder; after a successful run it has already been renamed
                // away.
                FileUtils.deleteDirectory(new File(saveDir, "temp"));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
