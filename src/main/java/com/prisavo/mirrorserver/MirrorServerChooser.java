/*
 * Finds which mirror server URL to use by running a native executable kept under the app's storage
 * root and parsing what it prints. The constructor sets the static directory and executable paths.
 * getMirrorServerUrl then checks the global switch and reuses the last result unless a refresh is
 * forced; otherwise it runs the executable with the base URL and reads its answer. The switch,
 * paths and cached result are static, so all instances share them, and the most recently
 * constructed instance's paths are the ones used.
 */
package com.prisavo.mirrorserver;

import android.content.Context;
import android.util.Log;

import com.prisavo.exception.FileNotMovedException;
import com.prisavo.tools.CommandExecutor;
import com.prisavo.tools.file.FileOperateUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class MirrorServerChooser {
    private static final boolean	DEBUG  = true;
    private static final String	TAG = MirrorServerChooser.class.getSimpleName();

    /**
     * Global switch shared by all instances; while false, getMirrorServerUrl returns its input
     * without touching the executable or the cache.
     */
    private static boolean isMirrorServerOpen = true;
    private static String mirrorServerPath;
    private static String mirrorServerFilePath;
    /**
     * Last lookup result, reused until a refresh is forced; a lookup that finds nothing stores
     * null here, so the next call runs the executable again.
     */
    private static MirrorServer mirrorServer;

    private Context mContext = null;

    public MirrorServerChooser(Context context){
        this.mContext = context;

	    mirrorServerPath = FileOperateUtil.getFileOperateUtil(mContext).getRootPath() + "/native";
	    mirrorServerFilePath = mirrorServerPath + "/prisavo_mirrorserver/mirrorserver";
    }


    /***
     * unEnabledMirrorServer
     * 关闭开关
     */
    public static void unEnabledMirrorServer() {
        isMirrorServerOpen = false;
    }

    /**
     * enabledMirrorServer
     * 打开开关
     */
    public static void enabledMirrorServer() {
        isMirrorServerOpen = true;
    }

    public String getMirrorServerUrl(String base_mirror_server_url)throws FileNotMovedException{
        return getMirrorServerUrl( base_mirror_server_url, false);
    }
    /**
     * getMirrorServerUrl
     * 查询一个可用节点（whick can use）
     * @param base_mirror_server_url 源地址
     * @return String 可用节点地址
     * @throws FileNotMovedException
     */
    public String getMirrorServerUrl(String base_mirror_server_url, boolean isForceFlush)throws FileNotMovedException{
        if(!isMirrorServerOpen)return base_mirror_server_url;			//没有开启镜像服务自动查询，返回原url

        if (!isForceFlush && mirrorServer != null && mirrorServer.getServerUrl() != null){
	        // 上一次的地址还可用
            // 省去镜像查询，所以用缓存
            return mirrorServer.getServerUrl();
        }

        if(DEBUG)log("Mirror Server Native App Addr:" + mirrorServerPath);

	    // Only the native directory is checked here, not the executable inside it; a missing
	    // directory raises FileNotMovedException instead of falling back to the base URL.
	    if(!new File(mirrorServerPath).exists()){
            // 服务端文件未迁移到目标存储位置
            throw new FileNotMovedException();
        }else{
            // 修改服务端文件权限为755
            CommandExecutor.changeFilesMode(new File(mirrorServerPath), "755");

		    mirrorServer = getMirrorServer(mirrorServerFilePath, base_mirror_server_url);
	        if(DEBUG)log("-->base_mirror_server_url--->" + base_mirror_server_url);
		    if (mirrorServer != null){
                return mirrorServer.getServerUrl();
            }
	        if(DEBUG)log("mirror Server get a no , can't find a useful url,It'll be return a address which you input");
            return base_mirror_server_url;
        }
    }














    private MirrorServer getMirrorServer(String service_address,String base_mirror_server_url){
        try {
            // The array form passes the base URL as one argument with no shell word splitting; an
            // IOException, such as a failed launch, makes this return null.
            Process process = Runtime.getRuntime().exec(new String[]{service_address, base_mirror_server_url});
            InputStream     in = process.getInputStream();
            return readMirrorLicenseIns(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    private MirrorServer readMirrorLicenseIns(InputStream input) {
        int indexOf = 0;
	    DataInputStream in = new DataInputStream(input);

        String line = null;
        String key = null;
	    String value = null;
        MirrorServer mirrorServer = null;
        try {
            // Reads every line until the stream ends and splits each at its first colon, so
            // "yes:a:b" gives URL "a:b". The last "yes" line wins, and a bare "no" returns null at
            // once, dropping any earlier "yes" result.
            while((line = in.readLine()) != null) {
                indexOf = line.indexOf(":");
                // line format: yes:<url>, or a single "no"
                if(indexOf > 0){
                    key = line.substring(0, indexOf);
                    value =line.substring(indexOf+1);

                    if(DEBUG)log("Line out -->" + line +"--->" + key +"---"+ value);
                    if(key.equals("yes")){
                        mirrorServer = new MirrorServer(true,value);
                    }
                }else if("no".equals(line.trim())){
                    return null;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mirrorServer;
    }

    public void log(String s){
        Log.d(TAG, "->" + s);
	}
}
