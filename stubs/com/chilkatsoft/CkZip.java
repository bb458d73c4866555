// Stand-in for Chilkat's commercial CkZip (its jar and native libchilkatzip.so can't be had): only the
// members ZipChilkatsoftUtil calls. Opening and unzipping are handed on to java.util.zip. There is no
// Chilkat licence here, so UnlockComponent refuses every code, the trial one included.
package com.chilkatsoft;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class CkZip {

    private String lastError = "";
    private String zipPath;

    public boolean UnlockComponent(String unlockCode) {
        lastError = "No Chilkat licence: the component stays locked.";
        return false;
    }

    public String lastErrorText() {
        return lastError;
    }

    public boolean OpenZip(String path) {
        try {
            new ZipFile(path).close();
            zipPath = path;
            return true;
        } catch (IOException e) {
            lastError = e.toString();
            return false;
        }
    }

    /** Unzips the opened zip under dirPath; the number of files written, or -1 on failure. */
    public int Unzip(String dirPath) {
        int count = 0;
        try (ZipFile zip = new ZipFile(zipPath)) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
                ZipEntry entry = e.nextElement();
                File out = new File(dirPath, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
                    in.transferTo(os);
                }
                count++;
            }
            return count;
        } catch (IOException | NullPointerException e) {
            lastError = e.toString();
            return -1;
        }
    }
}
