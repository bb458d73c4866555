package com.prisavo.tools.net;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.IOUtils;

/**
 * The static helpers share the timeout fields. Each start or start1 call overwrites the instance
 * fields, so one instance reports on its latest run.
 */
public class DownloadeUtil {

    public static void Logd(String tag, String msg) {
    }

    public static class TrustAnyHostnameVerifier implements HostnameVerifier {
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    }

    public static class TrustAnyTrustManager implements X509TrustManager {

        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[]{};
        }
    }

    /**
     * Timeouts are in seconds and are multiplied by 1000 at each use, because HttpURLConnection
     * takes milliseconds; every HTTP download in the class reads these values.
     */
    static int connectTimeout = 20;
    static int readTimeout = 20;

    /**
     * Returns false without touching the file when it exists and overwrite is false; a null
     * overwrite throws NullPointerException when unboxed. Otherwise the target is created or
     * truncated before the source is known. A failed remote fetch deletes the file. IOExceptions
     * from asset or local-file sources reach the caller.
     */
    public static boolean download(Context context, String url, String dirPath, String filename,
                                   Boolean overwrite) throws IOException {
        Logd("Downloader", "Downloading " + url + " into " + dirPath + "/" + filename);
        File dir = new File(dirPath);
        if(!dir.exists()) {
            Logd("Downloader","directory " + dirPath + " created");
            dir.mkdirs();
        }
        File file = new File(dirPath, filename);
        if(!overwrite) {
            if(file.exists()) {
                Logd("DownloaderPlugin", "File already exist,we don't overwrite it!");
                return false;
            }
        }
        FileOutputStream outputStream = new FileOutputStream(file);
        // 本地资源文件
        if (url.startsWith("file:///android_asset/")) {
            String sourceFileName = url.substring(22, url.length());
            InputStream inputStream = context.getAssets().open(sourceFileName);
            try {
                IOUtils.copy(inputStream, outputStream);
            } finally {
                outputStream.close();
                inputStream.close();
            }
            return true;
        }
        // 本地存储文件
        if (url.startsWith("file://")) {
            // File(URI) accepts only an absolute "file" URI and throws IllegalArgumentException
            // for other forms, such as one with a query part.
            InputStream inputStream = new FileInputStream(new File(URI.create(url)));
            try {
                IOUtils.copy(inputStream, outputStream);
            } finally {
                outputStream.close();
                inputStream.close();
            }
            return true;
        }
        // 远程资源文件
        try {
            URL remoteURL = new URL(url);
            HttpURLConnection conn = (HttpURLConnection)remoteURL.openConnection();
            conn.setUseCaches(false);
            conn.setDefaultUseCaches(false);
            conn.setConnectTimeout(connectTimeout * 1000);
            conn.setReadTimeout(readTimeout * 1000);
            conn.setRequestMethod("GET");
            //http请求状态200：请求资源已找到(type:HttpURLConnection.HTTP_OK)
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // 通过输入流获得下载的数据
                InputStream inputStream = conn.getInputStream();
                // On this path the target file is closed but not deleted, unlike the failure path
                // at the end of the method.
                if (inputStream == null) {
                    outputStream.close();
                    return false;
                }
                try {
                    IOUtils.copy(inputStream, outputStream);
                } finally {
                    outputStream.close();
                    inputStream.close();
                }
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached on any status other than 200, or after an IOException caught above; the empty or
        // partial file is removed so a failed download leaves no file behind.
        outputStream.close();
        file.delete();
        return false;
    }

    /**
     * Selects the source the same way as the overload above. Only the HTTP path differs: it sends
     * a User-Agent header, reads in blocks of listener.block_size, and calls onDownload after each
     * block. Asset and local-file copies make no listener calls, and a null listener fails only
     * when the response is 200.
     */
    public static boolean download(Context context, String url, String dirPath, String filename,
                                   Boolean overwrite, DownloadListener downloadListener)
            throws IOException {
        Logd("Downloader", "Downloading " + url + " into " + dirPath + "/" + filename);
        File dir = new File(dirPath);
        if(!dir.exists()) {
            Logd("Downloader","directory " + dirPath + " created");
            dir.mkdirs();
        }
        File file = new File(dirPath, filename);
        if(!overwrite) {
            if(file.exists()) {
                Logd("Downloader", "File already exist,we don't overwrite it!");
                return false;
            }
        }
        FileOutputStream outputStream = new FileOutputStream(file);
        // 本地资源文件
        if (url.startsWith("file:///android_asset/")) {
            String sourceFileName = url.substring(22, url.length());
            InputStream inputStream = context.getAssets().open(sourceFileName);
            try {
                IOUtils.copy(inputStream, outputStream);
            } finally {
                outputStream.close();
                inputStream.close();
            }
            return true;
        }
        // 本地存储文件
        if (url.startsWith("file://")) {
            InputStream inputStream = new FileInputStream(new File(URI.create(url)));
            try {
                IOUtils.copy(inputStream, outputStream);
            } finally {
                outputStream.close();
                inputStream.close();
            }
            return true;
        }
        // 远程资源文件
        try {
            URL remoteURL = new URL(url);
            HttpURLConnection conn = (HttpURLConnection)remoteURL.openConnection();
            String UA = "Mozilla/5.0 (Linux; Android 6.0; ZTE BA520 Build/MRA58K; wv)";
            conn.setRequestProperty("User-Agent", UA);

            conn.setUseCaches(false);
            conn.setDefaultUseCaches(false);
            conn.setConnectTimeout(connectTimeout * 1000);
            conn.setReadTimeout(readTimeout * 1000);
            conn.setRequestMethod("GET");
            //http请求状态200：请求资源已找到(type:HttpURLConnection.HTTP_OK)
            int rcode =  conn.getResponseCode();
            Logd("Downloader", "getResponseCode: "+ rcode);
            if (rcode == HttpURLConnection.HTTP_OK) {
                // 通过输入流获得下载的数据
                InputStream inputStream = conn.getInputStream();
                if (inputStream == null) {
                    outputStream.close();
                    return false;
                }
                try {
                    // The buffer length comes from the listener. A negative size throws
                    // NegativeArraySizeException. Zero makes read return 0, which ends the loop at
                    // once.
                    int block_size = downloadListener.block_size;
                    long counttotal = 0;
                    try {
                        // getContentLength gives -1 when the header is absent or too large for an
                        // int; counttotal then stays non-positive and every rate passed to the
                        // listener is 0.
                        counttotal = conn.getContentLength();
                        Logd("Download", "Download get Header total: "+ counttotal);
                    } catch (Exception e){
                        Logd("Download", "Download meet : "+ e.getLocalizedMessage());
                    }
                    byte[] buff = new byte[block_size];
                    int len = inputStream.read(buff);
                    long current = 0;
                    // Stops on -1 at end of stream, and also on a 0-byte read.
                    while (len > 0) {
                        outputStream.write(buff, 0, len);
                        current += len;
                        // Percentage with two decimals built from integer math: current 1536 of
                        // total 4096 gives 10000*1536/4096 = 3750, then 3750/100f = 37.5.
                        float rate = counttotal>0 ? ((10000L * current) / counttotal) / 100f : 0;
                        downloadListener.onDownload(rate, current, counttotal);
                        len = inputStream.read(buff);
                    }
                    inputStream.close();
                } finally {
                    outputStream.close();
                    inputStream.close();
                }
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        outputStream.close();
        file.delete();
        return false;
    }

    /**
     * Default progress callback that only logs; callers can subclass it to override onDownload or
     * change block_size, 10 KiB by default, before the download begins.
     */
    public static class DownloadListener{
        public int block_size = 1024 * 10;
        public void onDownload(float rate, long current, long total) {
            Log.d("DownloadUtil","Download rate "+ rate + "%"
                    + ", current "+ current + "/" + total);
        }
    }


    /**
     * When null or empty, instance downloads write bytes unchanged; otherwise each byte is XORed
     * with the key.
     */
    byte[] key = null;
    public void setKey(byte[] key) {
        this.key = key;
    }

    /**
     * Stays -1 until a start call reads Content-Length, and stays -1 if the server sends no such
     * header.
     */
    long contentLength = -1;
    public long getContentLength() {
        return contentLength;
    }

    long writeCount = 0;
    public long getWriteCount() {
        return writeCount;
    }

    long startTime = 0;
    public long getStartTime() {
        return startTime;
    }

    /**
     * Bytes per second since startTime; for example, 500000 bytes after 2000 ms give 250000.0. If
     * delt is 0, the double division gives Infinity or NaN instead of throwing.
     */
    public double getDownloadSpeed(){
        //byte/s
        long delt = System.currentTimeMillis() - startTime;
        return 1000.0 * writeCount / delt;
    }

    /**
     * Returns the fraction done when the length is known, for example 2500 of 10000 gives 0.25; -1
     * means the total is unknown.
     */
    public double getDownloadRate(){
        if(contentLength <= 0){
            return -1d;
        }
        //[0,1]
        return 1.0 * writeCount / contentLength;
    }

    String mUrl;
    String mPath;
    /**
     * Each instance targets one URL and one file path; both start methods delete that path before
     * requesting.
     */
    public DownloadeUtil(String url, String path) {
        this.mUrl = url;
        this.mPath = path;
    }

    /**
     * return true if result succeed.
     */
    public boolean start1() {
        // Deletes any old target before the request, so a rejected request leaves no file. It sets
        // no timeouts, unlike start. Any status of 300 or above returns false before a file is
        // created.
        File file = new File(this.mPath);
        if(file.exists()){
            file.delete();
        }
        Logd("Downloader"," start download [" + this.mUrl + "]");
        try {
            // Open a connection to that URL.
            HttpURLConnection ucon = (HttpURLConnection) new URL(mUrl).openConnection();
            ucon.setRequestMethod("GET");
            ucon.setDoOutput(false);
            ucon.connect();
            int responseCode = ucon.getResponseCode();
            Logd("Downloader", "Download start , getResponseCode is "+ responseCode);
            if(responseCode >= 300){
                return false;
            }
            // input stream to read file
            InputStream input = ucon.getInputStream();

            // Stored before streaming, so getDownloadRate has its denominator while bytes are
            // still arriving.
            this.contentLength = ucon.getContentLength();
            // Output stream to write file
            FileOutputStream outputStream = new FileOutputStream(mPath);
            // Reset for each run, so the speed and rate getters cover only this download.
            writeCount = 0;
            startTime = System.currentTimeMillis();
            int bufferLength;
            byte buffer[] = new byte[1024 * 100];
            bufferLength = input.read(buffer);
            while(bufferLength >= 0) {
                // Read bytes to the buffer until there is nothing more to read(-1).
                if(key != null && key.length > 0) {
                    for (int i = 0; i < bufferLength; i++) {
                        //加密
                        buffer[i] = (byte) (buffer[i] ^ key[(int) (writeCount % key.length)]);
                        writeCount++;
                    }
                } else writeCount += bufferLength;
                outputStream.write(buffer,0, bufferLength);
                bufferLength = input.read(buffer);
            }
            outputStream.close();
            input.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same streaming and XOR as start1, but with connect and read timeouts from the static fields
     * and with caching turned off.
     */
    public boolean start() {
        File file = new File(this.mPath);
        if(file.exists()){
            file.delete();
        }
        Log.d("Download"," start download 111 " + this.mUrl);
        try {
            URL remoteURL = new URL(mUrl);
            HttpURLConnection conn = (HttpURLConnection)remoteURL.openConnection();

            conn.setUseCaches(false);
            conn.setDefaultUseCaches(false);
            conn.setConnectTimeout(connectTimeout * 1000);
            conn.setReadTimeout(readTimeout * 1000);
            conn.setRequestMethod("GET");
            // Reading a header field sends the request, so the status read next comes from this
            // same exchange.
            Logd("Downloader", "redirectURL: "+ conn.getHeaderField("Location"));
            int responseCode = conn.getResponseCode();

            // Statuses of 300 and above, including unfollowed redirects, return false before any
            // output file is created.
            if(responseCode >= 300){
                return false;
            }
            this.contentLength = conn.getContentLength();
            // input stream to read file
            InputStream input = conn.getInputStream();

            // Output stream to write file
            FileOutputStream outputStream = new FileOutputStream(mPath);
            writeCount = 0;
            startTime = System.currentTimeMillis();
            int bufferLength;
            byte buffer[] = new byte[1024 * 100];
            bufferLength = input.read(buffer);
            // Loops until read returns -1; the key and counter work exactly as in start1.
            while(bufferLength >= 0) {
                // Read bytes to the buffer until there is nothing more to read(-1).
                if(key != null && key.length > 0) {
                    for (int i = 0; i < bufferLength; i++) {
                        //加密
                        buffer[i] = (byte) (buffer[i] ^ key[(int) (writeCount % key.length)]);
                        writeCount++;
                    }
                } else writeCount += bufferLength;
                outputStream.write(buffer,0, bufferLength);
                bufferLength = input.read(buffer);
            }
            outputStream.close();
            input.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

}
