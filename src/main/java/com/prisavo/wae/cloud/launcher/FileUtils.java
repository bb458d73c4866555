package com.prisavo.wae.cloud.launcher;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class FileUtils {

    /** The whole text of a file, or null when it can't be read. */
    public static String read(Context context, String path) {
        try {
            return org.apache.commons.io.FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
