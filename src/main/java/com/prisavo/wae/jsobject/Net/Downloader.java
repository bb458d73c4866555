/*
 * Starts background downloads to paths derived from the URL and reports each outcome through
 * MessageManager as a Downloading, Success or Failure message. The download entry points return
 * the target path at once, and the result arrives later as a message. setKey turns a passphrase
 * into a 16-byte MD5 key. That key is handed to each new download and also drives the
 * repeating-XOR copy in descryptCopy, so it must be set before downloadTo for a download to use
 * it.
 */
package com.prisavo.wae.jsobject.Net;

import android.util.Log;

import com.talmefen.tools.MiniHttpServer;
import com.prisavo.tools.MD5Util;
import com.prisavo.tools.file.SystemStorageUtil;
import com.prisavo.tools.net.DownloadeUtil;
import com.prisavo.wae.WaeApplication;
import com.prisavo.wae.WaePersistentJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

public class Downloader extends WaePersistentJsObject {

    private static final String DOWNLOAD_FOLDER_NAME = "/sharedDownload";
    /**
     * Static, so all instances share it; an entry exists only while its download runs.
     */
    public static HashMap<String,DownloadeUtil> manager  = null;

    public String downloadToSharedInnerFlash(String url){
        if(url != null && url.trim().length()>0 ){
            String downFolder = SystemStorageUtil.getSystemStorageUtil(view.activity).getRootFile() + DOWNLOAD_FOLDER_NAME;
            // The MD5 of the URL makes the same URL always map to the same file name.
            String filename = MD5Util.getMD5Str(url)+getSuffix(url);
            String saveFile = downFolder + "/" + filename;
            downloadTo(url,saveFile);
            return saveFile;
        }else{
            // A null or blank URL sends Failure with empty url and path fields.
            MessageManager.sendMessage(view,objectId,"Failure",
                    "","");
            return "";
        }
    }

    public String downloadToSdcard(String url){

        if(url != null && url.trim().length()>0 ){
            String filename = MD5Util.getMD5Str(url)+getSuffix(url);
            String saveFile = "/sdcard/tva//" + filename;
            downloadTo(url,saveFile);
            return saveFile;
        }else{
            MessageManager.sendMessage(view,objectId,"Failure",
                    "","");
            return "";
        }
    }

    private String getSuffix(String url){
        // Searches the whole URL, not only the last path segment: .../clip.mp4 gives .mp4, while a
        // query such as ?v=1.5 would give .5.
        int dotpos = url.lastIndexOf('.');
        if(dotpos != -1 ){
            return url.substring(dotpos);
        }else{
            return "";
        }
    }

    public void downloadTo(final String url,final String path){
        if(manager == null){
            manager = new HashMap<String, DownloadeUtil>();
        }
        // A URL already in flight is not started twice; the caller only gets a Downloading
        // message.
        if(manager.containsKey(url)){
            MessageManager.sendMessage(view,objectId,"Downloading",
                    url,
                    path);
        }else{
            final DownloadeUtil downUtil = new DownloadeUtil(url, path);
            // Hands over the current key array; a later setKey assigns a new array, so this
            // download keeps the old one.
            downUtil.setKey(encryptKey);
            manager.put(url,downUtil);
            view.activity.application.execute(new Runnable() {
                @Override
                public void run() {
                    new java.io.File(path).getParentFile().mkdirs();
                    if(downUtil.start1()){
                        MessageManager.sendMessage(view,objectId,"Success",
                                url,
                                path);
                    }else{
                        MessageManager.sendMessage(view,objectId,"Failure",
                                url,
                                path);
                    }
                    // Removing the entry after either outcome lets the URL be downloaded again and
                    // makes the speed and rate getters return -1 for it.
                    manager.remove(url);
                }
            });
        }

    }

    /**
     * -1 means nothing was ever started or the URL is not downloading now.
     */
    public double getDownloadSpeed(String url){
        if(manager == null)
            return -1;
        DownloadeUtil downUtil = manager.get(url);
        if(downUtil == null)
            return -1;
        else
            return downUtil.getDownloadSpeed();
    }

    public double getDownloadRate(String url){
        if(manager == null)
            return -1;
        DownloadeUtil downUtil = manager.get(url);
        if(downUtil == null)
            return -1;
        else
            return downUtil.getDownloadRate();
    }

    byte[] encryptKey = null;
    /**
     * The digest is always 16 bytes whatever the passphrase length; a null key throws
     * NullPointerException from getBytes.
     */
    public void setKey( String key) {
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            md5.reset();
            md5.update(key.getBytes("UTF-8"));
            encryptKey = md5.digest();
        } catch (NoSuchAlgorithmException e) {
            Log.d("md5", "NoSuchAlgorithmException caught!");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void descryptCopy(String srcfile, String savefile) {
        // pos counts bytes across the whole file, so the key cycle continues over 100 KB chunk
        // boundaries: the first byte of the second chunk, at offset 102400, uses key[102400 % 16],
        // which is key[0].
        long pos = 0;
        FileInputStream in;
        try {
            in = new FileInputStream(srcfile);
            FileOutputStream out = new FileOutputStream(savefile);
            byte[] bytes = new byte[100*1024];
            int c = in.read(bytes);
            while (c >= 0) {
                // With no key the loop is a plain copy; XOR is its own inverse, so the same
                // routine both scrambles and restores.
                if (encryptKey != null && encryptKey.length > 0) {
                    for (int i = 0; i < c; i++) {
                        bytes[i] = (byte) (bytes[i] ^ encryptKey[(int) (pos % encryptKey.length)]);
                        pos++;
                    }
                }
                out.write(bytes, 0, c);
                c = in.read(bytes);
            }
            out.close();
            in.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a MiniHttpServer on the given port; the result is false in every case.
     */
    public boolean startDecryptServer(final int port, final String folder) {
        MiniHttpServer miniServer = new MiniHttpServer(port);
        miniServer.start();
        return false;
    }
}
