/*
 * Records an HLS stream into save_path for a fixed duration. downloadLoop calls start to fetch the
 * playlist, following redirects that HC reports as code 300. Every interval seconds it then
 * refreshes the playlist with update, fetches a segment with download, and writes elapsed seconds
 * to down.status. After each pass, playlist.m3u8 is rewritten with an end tag. TSMODE is set true
 * and not changed in this file, so segments are appended into one v.ts and appended_seq skips
 * already-written sequence numbers. stop_flag lets another thread end the loop at its next check.
 */
package com.prisavo.wae.cloud.hlsdownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class M3u8down {
    String url;
    /**
     * Starts equal to url and is replaced by redirect targets; relative segment URLs resolve
     * against it.
     */
    String real_url;
    String save_path;
    M3u8list mlist = null;
    boolean TSMODE = true;
    public M3u8down(String url, String save_path) {
        this.url = url;
        this.real_url = url;
        this.save_path = save_path;       
    }
    public boolean stop_flag = false;
    /**
     * Built once from real_url on the first relative segment and reused for all later ones.
     */
    URI ruri = null;
    int interval = 5;
    /**
     * -1 so that any segment with seq of 0 or more is taken first.
     */
    long appended_seq = -1;
    public boolean start() {
        try {
            mlist = M3u8list.get(real_url);
            return true;
        } catch (HC.HCException e) {
            e.printStackTrace();
            if (e.code == 300) {
                String redirect = e.data;
                if (redirect.toLowerCase().startsWith("http://")) {
                    real_url = redirect;
                    return start();
                } else {
                    try {
                        URI huri = new URI(real_url);
                        real_url = huri.resolve(redirect).toString();
                        return start();
                    } catch (URISyntaxException e1) {
                        e1.printStackTrace();
                        return false;
                    }
                }
            } else {
                return false;
            }
        }
    }
    /**
     * A null from sget leaves mlist untouched; the first successful fetch becomes mlist, later
     * ones are merged into it.
     */
    public boolean update() {
        M3u8list m = M3u8list.sget(real_url);
        if (m == null) {
            return false;
        }
        if (mlist == null) {
            mlist = m;
            return true;
        }
        mlist.append(m);
        return true;
    }
    /**
     * Returns true only when a segment was actually fetched; false means it was skipped or the
     * fetch failed. The replaceFirst collapses one doubled slash, e.g. save_path "/x/" gives
     * "/x//v.ts", which becomes "/x/v.ts".
     */
    public boolean download1(M3u8list.M3u8seg seg) {
        String seg_url = seg.url;
        String path = save_path;
        if( !seg_url.toLowerCase().startsWith("http://")){
            if (ruri == null) {
                try {
                    ruri = new URI(real_url);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            seg_url = ruri.resolve(seg_url).toString();
        }
        int last = seg_url.lastIndexOf("/");
        String segFileName = seg_url.substring(last + 1);
        path = save_path + "/" + segFileName;
        String savefile = path;
        if(TSMODE){
            savefile = save_path + "/v.ts";
        }
        savefile = savefile.replaceFirst("//", "/");
        HC.log("try to download seq::: " + seg.seq +", " + seg_url + " : " + savefile);
        File sf = new File(savefile);
        // In TSMODE, with appended_seq 41, a segment with seq 41 is skipped and 42 is downloaded.
        if ((!TSMODE && sf.exists()) || (TSMODE && seg.seq <= appended_seq)){
        	HC.log("try to download seq::: " + seg.seq +", has : " + savefile);
            return false;
        }else{
            try {
                if(TSMODE){
                    HC.downloadAppend(seg_url, savefile);
                    // Advanced only after a successful append, so a failed segment is tried again
                    // on the next pass.
                    appended_seq = seg.seq;
                }else {
                    HC.download(seg_url, savefile);
                }
                return true;
            } catch (HC.HCException e) {
                e.printStackTrace();
                return false;
            }
        }
        
    }

    /**
     * The appended #EXT-X-ENDLIST marks the saved copy as a finished playlist; callers reach this
     * only with mlist non-null.
     */
    public void savelist(){
        String filename = save_path + "/playlist.m3u8";
        filename = filename.replaceFirst("//", "/");
        try {
            FileOutputStream fos = new FileOutputStream(filename);
            fos.write(mlist.toString().getBytes());
            fos.write("#EXT-X-ENDLIST\n".getBytes());
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {

            e.printStackTrace();
        }
    }
    /**
     * Tries segments from the head until one succeeds, refreshing the playlist after each attempt,
     * so each call fetches at most one new segment. size() is re-read every iteration, so segments
     * appended by update are also visited.
     */
    public void download(){
        if (mlist == null || mlist.list.size() == 0) {
            return;
        }
        for (int i = 0; i < mlist.list.size(); i++) {
            M3u8list.M3u8seg seg = mlist.list.get(i);
            boolean ok = download1(seg);
            update();
            if (ok) {
                break;
            }
        }
        savelist();
    }

    /**
     * An existing down.status makes this return false at once, so a directory already holding one
     * is never recorded again here. duration is in seconds, e.g. 600 gives passes of about 5
     * seconds plus network time until 600 seconds have elapsed. Returns true only when the full
     * duration ran. stop_flag is checked only at the top of a pass, so a stop can wait out the
     * current sleep, and the final status write is then skipped.
     */
    public boolean downloadLoop(int duration){
        String readPath = save_path + "/down.status";
        readPath = readPath.replaceFirst("//", "/");
        File downrate = new File(readPath);

        if(downrate.exists()){
            return false;
        }

        long start = System.currentTimeMillis();
        start();
        long now = System.currentTimeMillis();
        while ((now - start) < duration * 1000){
            if(stop_flag){
                return false;
            }
            try {
                long rate = (now - start) / 1000;
                FileOutputStream fos = new FileOutputStream(downrate);
                fos.write(Long.toString(rate).getBytes());
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
            }

            update();
            download();
            try {
                Thread.sleep(interval * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            now = System.currentTimeMillis();
        }
        try {
            long rate = (now - start) / 1000;
            FileOutputStream fos = new FileOutputStream(downrate);
            fos.write(Long.toString(rate).getBytes());
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Returns the seconds stored in down.status, or -1 when the file is missing, empty or
     * unreadable. Non-numeric content makes parseInt throw NumberFormatException, which is not
     * caught here.
     */
    public int readRate() {
        String readPath = save_path + "/down.status";
        readPath = readPath.replaceFirst("//", "/");
        try {
            FileInputStream fis = new FileInputStream(readPath);
            byte data[] = new byte[1024];
            int len = fis.read(data);
            fis.close();
            if (len <= 0) {
                return -1;
            }
            int rate = Integer.parseInt(new String(data, 0, len));
            return rate;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

}
