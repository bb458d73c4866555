/*
 * Looks up a device MAC address. getMacInSocket runs a native "getmac" binary, copied out of the
 * app's assets on first use, and returns its console output. getWifiMac asks WifiManager for the
 * current connection info. getMacInSocket and getWifiMac return null when no value can be
 * obtained, and getAMac always returns null.
 */
package com.prisavo.tools.net;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.prisavo.tools.CommandExecutor;
import com.prisavo.tools.file.FileOperateUtil;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

public class MacGetterUtil {

    /**
     * 通过已存在的 getmac 应用获取 mac 地址
     */
    public static String getMacInSocket(Context mCon) {
        FileOperateUtil myFileUtil = FileOperateUtil.getFileOperateUtil(mCon);
        File file = new File(myFileUtil.getRootNativePath() + "/getmac");
        if (!file.exists()) {
            // Copies only when the binary is missing; mode 777 is set only right after a fresh
            // copy, so an existing copy keeps its current mode.
            myFileUtil.moveSpecificAssetsFiles2Data(true, "native/getmac");
            if (file.exists()) {
                CommandExecutor.changeFilesMode(file, "777");
            } else {
                Log.e("mac", "file /assets/native/getmac isn't exist!");
                return null;
            }
        }
        try {
            // Blocks until the command finishes and returns its whole output, including any
            // trailing newline; an IOException gives null.
            return IOUtils.toString(CommandExecutor.getCommandConsoleWithBlock(file.getAbsolutePath()));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取 wifi mac 地址
     */
    public static String getWifiMac(Context context) {
        WifiInfo info = ((WifiManager) context
                .getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        // getConnectionInfo can return null, for example when no connection info is available;
        // null is passed on to the caller.
        if (info == null) {
            return null;
        }
        return info.getMacAddress();
    }

    /**
     * 获取平板 的 mac 地址, 目前始终返回 null
     */
    public static String getAMac() {
        return null;
    }
}
