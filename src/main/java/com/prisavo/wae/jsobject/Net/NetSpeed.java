/*
 * Reports byte counters and transfer rates, either for this app's uid or, in total mode, for the
 * whole device. The speed getters share one SpeedTester that keeps the last sample and recomputes
 * rates at most once a second.
 */
package com.prisavo.wae.jsobject.Net;

import android.net.TrafficStats;

import com.prisavo.wae.WaeAbstractJsObject;

public class NetSpeed extends WaeAbstractJsObject {
    /**
     * Static and set in init, so counter reads before init use uid 0.
     */
    static int myUid;
    static boolean total_mode = false;
    @Override
    protected void init() {
        myUid = android.os.Process.myUid();
    }


    public long getDownloadBytes() {
        return TrafficStats.getUidRxBytes(myUid);
    }
    public long getUploadBytes() {
        return TrafficStats.getUidTxBytes(myUid);
    }
    public void setTotalMode(boolean b) {
        total_mode = b;
    }


    /**
     * Forgetting the last sample makes the next check take a fresh baseline, so speeds read -1
     * until a second passes; calling it after setTotalMode keeps both samples on the same counter.
     */
    public void  resetSpeed(){
        speedTester.ms_last = -1;
        speedTester.check(1000);
    }
    public void checkSpeed(){
        speedTester.check(1000);
    }
    public float getDownloadSpeed() {
        speedTester.check(1000);
        return speedTester.speed_download;
    }
    public float getUploadSpeed() {
        speedTester.check(1000);
        return speedTester.speed_upload;
    }

    SpeedTester speedTester = new SpeedTester();

    public static class SpeedTester {
        float speed_download ,speed_upload;
        long ms_last = -1;
        long bytes_download,bytes_upload;

        public void check(int i) {
            // The first call only records a baseline and sets both speeds to -1.
            if(ms_last == -1){
                ms_last = System.currentTimeMillis();
                if(NetSpeed.total_mode) {
                    bytes_download = TrafficStats.getTotalRxBytes();
                    bytes_upload = TrafficStats.getTotalTxBytes();
                }else {
                    bytes_download = TrafficStats.getUidRxBytes(myUid);
                    bytes_upload = TrafficStats.getUidTxBytes(myUid);
                }
                speed_download = speed_upload = -1;
                return;
            }
            long ms_now = System.currentTimeMillis();
            // Calls within i ms keep the previous speeds rather than dividing by a tiny interval.
            if(ms_now - ms_last < i)
                return;
            long    bytes_download_t,bytes_upload_t ;
            if(NetSpeed.total_mode) {
                bytes_download_t = TrafficStats.getTotalRxBytes();
                bytes_upload_t = TrafficStats.getTotalTxBytes();
            }else {
                bytes_download_t = TrafficStats.getUidRxBytes(myUid);
                bytes_upload_t = TrafficStats.getUidTxBytes(myUid);
            }
            // Bytes per millisecond, truncated to one decimal: 1234 bytes over 1000 ms gives 12340
            // / 1000 = 12, then 1.2.
            speed_download = (bytes_download_t - bytes_download) * 10 / (ms_now-ms_last)/ 10.0f;
            speed_upload = (bytes_upload_t - bytes_upload) * 10 / (ms_now-ms_last)/ 10.0f;
            ms_last = ms_now;
            bytes_download = bytes_download_t;
            bytes_upload = bytes_upload_t;
        }
    }



}
