/*
 * Extracts a zip archive with java.util.zip into a target directory and rejects any entry whose
 * path resolves outside it. Both public overloads reach the private worker. The worker walks entry
 * names from a ZipInputStream but reads each file's bytes through a ZipFile opened on the same
 * archive. Any IOException, including a failed outside-directory check, stops extraction and
 * yields false; files already written stay in place.
 */
package com.prisavo.tools.file;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * unzip
 */
public class ZipUtil {
    private static final String TAG = "ZIP";

    public static boolean unzip(File file, File out) {
        return unzip(file, out.getAbsolutePath());
    }

    public static boolean unzip(String path, String out) {
        return unzip(new File(path), out);
    }

    private static boolean unzip(File file, String out) {
        Log.d(TAG, " unzip start time: " + System.currentTimeMillis());
        if (!file.exists()) {
            System.err.println("Zip File is't exists!");
            return false;
        }
        ZipFile zFile;
        try {
            zFile = new ZipFile(file);

            ZipInputStream zis = new ZipInputStream(
                    new FileInputStream(file));
            ZipEntry entry = null;
            // This is the root that the canonical-path check compares against; File normalisation
            // drops the appended slash.
            File outDir = new File(out + "/");
            while ((entry = zis.getNextEntry()) != null) {
                // Entry names may carry ".." segments. For example, out "/data/x" and name "../y"
                // give "/data/x/../y", which canonicalises to "/data/y" and is rejected below.
                String mMame = out + "/" + entry.getName();
                if (!isInsideDir(outDir, new File(mMame))) {
                    throw new IOException("Zip entry outside of target directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    File mFile = new File(mMame);
                    if (!mFile.exists()) {
                        mFile.mkdirs();
                    }
                } else {
                    // Parent directories are made here because an archive may list a file without
                    // first listing its directory entry. lastIndexOf("/") always finds the parent,
                    // since mMame contains the "/" added above.
                    String mPath = mMame
                            .substring(0, mMame.lastIndexOf("/"));

                    File mPathfile = new File(mPath);
                    if (!mPathfile.exists()) {
                        mPathfile.mkdirs();
                    }

                    File mFile = new File(mMame);
                    if (!mFile.exists()) {
                        mFile.createNewFile();
                    }

                    // FileOutputStream truncates an existing file, so extracting again overwrites
                    // earlier content.
                    BufferedOutputStream bos = new BufferedOutputStream(
                            new FileOutputStream(mFile));
                    BufferedInputStream bis = new BufferedInputStream(
                            zFile.getInputStream(entry));
                    // Copies in 1024-byte chunks until read returns -1, which marks the end of the
                    // entry.
                    byte[] buffer = new byte[1024];
                    int length = bis.read(buffer);
                    while (length != -1) {
                        bos.write(buffer, 0, length);
                        length = bis.read(buffer);
                    }
                    bos.close();
                    bis.close();
                }
            }
            zis.close();
            zFile.close();
            Log.d(TAG, "unzip end time:" + System.currentTimeMillis());
            return true;
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        // Reached only after an IOException or FileNotFoundException was caught above.
        return false;
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved first. The separator is
     * appended to the prefix so that a sibling such as "/data/xy" does not count as inside
     * "/data/x". The directory itself counts as inside.
     */
    private static boolean isInsideDir(File dir, File target) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return targetPath.equals(dirPath) || targetPath.startsWith(prefix);
    }
}
