/*
 * Races a list of playlist URLs and reports the first whose body contains an #EXTINF entry. add
 * fills the list, and choose fetches every URL on a shared static pool while also running a timer
 * task. clear resets state between rounds. Results reach the UI thread either as one Response
 * message, with the URL, its list index, the elapsed milliseconds and the body, or as an Error of
 * Over or Timeout. endTime stays -1 until a round has reported, and this blocks later second
 * messages.
 */
package com.prisavo.wae.jsobject.Net;

import android.util.Log;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

public class HLSChooser extends WaeAbstractJsObject {

    int timeout = 5;  // overall wait in seconds
    long startTime = -1;
    long endTime = -1;
    int responseCount = 0;
    Runnable timeout_runnable = null;
    /**
     * Worker threads check it so results from a round that clear has emptied are dropped.
     */
    ArrayList<String> urllist = new ArrayList<String>();
    int connectTimeout = 3;
    int readTimeout = 1;
    /**
     * Core size 0 with a SynchronousQueue means nothing is queued: each task needs its own thread,
     * at most 10 at once across all instances, and any further execute throws
     * RejectedExecutionException.
     */
    static ThreadPoolExecutor hcThrPool;

    @Override
    protected void init() {
    }

    public void clear(){
        urllist.clear();
        endTime = -1;
        responseCount = 0;
        if(timeout_runnable == null)
            return;
        // Nulling the field makes a timer still sleeping from the previous round exit without
        // reporting.
        timeout_runnable = null;
    }

    public void add(String url){
        urllist.add(url);
    }

    public String httpget(String url) {
        try {
            URL reqUrl = new URL(url);
            Log.d("StreamHelper", "URL-->" + url + " : " + reqUrl.getHost());
            HttpURLConnection urlConnection = (HttpURLConnection) reqUrl.openConnection();
            // Per-request limits of 3 s to connect and 1 s per read, both inside the overall
            // timer.
            urlConnection.setConnectTimeout(connectTimeout * 1000);
            urlConnection.setReadTimeout(readTimeout * 1000);
            urlConnection.setRequestMethod("GET");
            int responseCode = urlConnection.getResponseCode();
            // Any status other than 200, or any exception, yields null.
            if(responseCode == HttpURLConnection.HTTP_OK){
                InputStream is = urlConnection.getInputStream();
                if(is == null){
                    return null;
                }
                String stringResult = IOUtils.toString(is);
                is.close();
                return stringResult;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void choose(){
        if(hcThrPool == null)
            hcThrPool = new ThreadPoolExecutor(0, 10,
                    60, TimeUnit.SECONDS,
                    new SynchronousQueue<Runnable>());
        startTime = System.currentTimeMillis();
        endTime = -1;
        responseCount = 0;
        for(int  i = 0 ;i < urllist.size();i++){
            final String url = urllist.get(i);
            final int index = i;
            hcThrPool.execute(new Runnable() {
                @Override
                public void run() {
                    Log.d("HLSChooser","multi relay start choose : for "+url);
                    final String res = httpget(url);
                    Log.d("HLSChooser","multi relay start choose : return "+res);
                    // If clear ran while this request was in flight, the URL is gone and its
                    // result is ignored.
                    if(!urllist.contains(url))
                        return;
                    responseCount ++;
                    // > 0 rather than >= 0 needs the tag after the start; an HLS playlist must
                    // begin with #EXTM3U, so #EXTINF comes later.
                    if(res != null && res.indexOf("#EXTINF") > 0){
                        if(endTime == -1){
                            endTime = System.currentTimeMillis();
                            view.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    MessageManager.sendMessage(view, objectId,"Response",
                                            url,
                                            index,
                                            (int)(endTime-startTime),
                                            res);
                                }
                            });
                        }
                    }else{
                        // Over is sent only by the last response to arrive when none succeeded;
                        // with three URLs, the third failure sends it.
                        if(responseCount == urllist.size() && endTime == -1){
                            endTime = System.currentTimeMillis();
                            view.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    MessageManager.sendMessage(view, objectId,"Error",
                                            "Over");
                                }
                            });
                        }
                    }
                }
            });
        }
         // Runs on the same pool, so it holds one of the 10 threads while it sleeps.
         timeout_runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(timeout*1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Stays silent if a Response or Over was already sent, or if clear or a newer
                // choose replaced this timer.
                if(endTime > 0)
                    return;
                if(timeout_runnable != this)
                    return;
                view.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MessageManager.sendMessage(view, objectId,"Error",
                                "Timeout");
                    }
                });
            }
        };
        hcThrPool.execute(timeout_runnable);
    }

    public int getVersion(){
        return 181022;
    }
}
