/*
 * Runs as an IntentService that, on each handled intent, checks for a mounted USB directory. If
 * one is found, it scans status_path for job subdirectories whose down.info JSON describes a
 * recording window. It starts a DownThr thread for each job whose window covers the current time.
 * The static downpool map, keyed by download path, is shared by every handling pass and blocks
 * duplicate threads. Entries leave it when their job expires, or when their status directory
 * disappears, which also raises the worker's stop flag. Each pass ends by re-arming an alarm that
 * delivers the service again 30 seconds later.
 */
package com.prisavo.wae.cloud;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.prisavo.wae.cloud.hlsdownloader.M3u8down;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadService extends IntentService {
    /**
     * Keyed by the downpath value from down.info; being static, it is shared by every
     * DownloadService instance in the process.
     */
    static HashMap<String, DownThr> downpool = new HashMap<>();
    public String usb_root = "/storage/usbotg/";
    /**
     * Set by chk_usb; onHandleIntent only uses whether chk_usb returned non-null.
     */
    public File usb_path = null;
    public String status_path = "/sdcard/tvarec/";
    public DownloadService() {
        super("DownloadService");
    }
    public DownloadService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("DownloadService", "DownloadService onHandle ... ");
        if (chk_usb() != null) {
            scanStatusPath();
        }
        delayAlarm();
    }

    /**
     * One-shot RTC_WAKEUP alarm 30 seconds ahead; reusing the same PendingIntent (request code 1,
     * same target) makes each call replace the previously set alarm rather than add another.
     */
    public void delayAlarm() {
        Intent intent = new Intent(this, DownloadService.class);
        PendingIntent pdintent = PendingIntent.getService(this, 1, intent, 0);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + 30 * 1000, pdintent);
    }
    /**
     * Returns the first directory under usb_root whose name does not start with ".", in listFiles
     * order, or null when usb_root is not a directory or holds no such entry.
     */
    public File chk_usb() {
        File tarpath = new File(usb_root);
        if(!tarpath.isDirectory()){
            return null;
        }
        File[] list = tarpath.listFiles();
        for(int i=0;i<list.length;i++){
            if(list[i].isDirectory() && !list[i].getName().startsWith(".")){
                usb_path = list[i];
                return usb_path;
            }
        }
        return null;
    }

    /**
     * Runs two passes: first loads each visible job directory, then prunes pool entries whose
     * directory is gone.
     */
    public void scanStatusPath() {
        File tarpath = new File(status_path);
        if(!tarpath.isDirectory()){
            return ;
        }
        File[] list = tarpath.listFiles();
        for(int i=0;i<list.length;i++){
            if(list[i].isDirectory() && !list[i].getName().startsWith(".")){
               Log.d("DownloadService", "DownloadService scan path , found " + list[i].getName());
               loadfile(list[i]);
            }
        }

        // 检查已下载的， 如果文件目录已被删除，则移出 downpool
        for(Iterator<Map.Entry<String, DownThr>> it = downpool.entrySet().iterator() ; it.hasNext(); ) {
            Map.Entry<String, DownThr> item = it.next();
            String path = item.getKey();
            int last = path.lastIndexOf("/");
            if(last < 0) continue;
            // Only the last path segment is compared, e.g. key "/storage/usbotg/disk/job1" gives
            // "job1", checked as status_path + "/job1".
            String kdir = path.substring(last + 1);
            Log.d("DownloadService", "DownloadService check download path  " + kdir);
            File chkfile = new File(status_path + "/" + kdir);
            if(!chkfile.isDirectory()) {
                DownThr thr = item.getValue();
                // Removing through the iterator avoids a ConcurrentModificationException; the stop
                // flag makes downloadLoop return at its next pass.
                it.remove();
                thr.worker.stop_flag = true;
            }
        }
    }

    /**
     * Reads down.info with a single read of at most 10240 bytes, then checks the window in epoch
     * seconds. For example, starttime 1000, total 600 and now 1300 give end 1600, so the job is
     * added. Read and JSON errors are printed and swallowed.
     */
    public boolean loadfile(File file){
        try {
            FileInputStream fis = new FileInputStream(file.getAbsolutePath() + "/down.info");
            byte data[] = new byte[10240];
            int len = fis.read(data);
            fis.close();
            if (len < 0) {
                return false;
            }

            String downinfostr = new String(data, 0 , len);
            JSONObject downinfo = new JSONObject(downinfostr);
            Log.d("DownloadService", "DownloadService read download info: " + downinfo.getString("runname") + ":" + downinfo);

            int start = downinfo.getInt("starttime");
            int end = downinfo.getInt("total") + start;
            int now = (int)(System.currentTimeMillis() / 1000);

            if(downpool.containsKey(downinfo.getString("downpath"))){
                if(end < now){
                    // 过期，移除 downpool
                    downpool.remove(downinfo.getString("downpath"));
                }
                Log.d("DownloadService", "DownloadService has " + downinfo.getString("runname"));
                return false;
            }
            if(start > now) {
                Log.d("DownloadService", "DownloadService starttime need wait " + start +":" + now + ":" + downinfo.getString("runname"));
                return false;
            }
            if(end < now) {
                Log.d("DownloadService", "DownloadService endtime is outdated " + end +":" + now + ":" + downinfo.getString("runname"));
                return false;
            }
            add(downinfo.getString("churl"), downinfo.getString("downpath"), downinfo.getInt("total"));

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Registers the thread in downpool before starting it; returns false without creating a thread
     * when the path is already present.
     */
    public boolean add(String url, String path, int duration) {
        Log.d("DownloadService", "DownloadService add " + url + " to " + path);
        if(downpool.containsKey(path)) {
            return false;
        }

        DownThr thr = new DownThr(url, path, duration);
        downpool.put(path, thr);
        thr.start();
        return true;
    }

    /**
     * One thread per job. worker is created inside run, so it stays null until the thread starts.
     * status goes from 0 to 1 while downloadLoop runs, then to 3 when it returns.
     */
    public static class DownThr extends Thread {
        String url;
        String path;
        int duration;
        M3u8down worker;
        int status = 0; // 0: stopped; 1: running; 3: finished
        public DownThr(String url, String path, int duration) {
            this.url = url;
            this.path = path;
            this.duration = duration;
        }

        @Override
        public void run() {
            status = 1;
            worker = new M3u8down(this.url, this.path);
            worker.downloadLoop(this.duration);
            status = 3;
        }
    }

}
