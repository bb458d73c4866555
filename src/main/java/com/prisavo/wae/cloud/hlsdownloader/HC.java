/*
 * Static HTTP GET helpers on HttpURLConnection. connect opens the request and turns every non-200
 * outcome into an HCException. Any 3xx becomes code 300 with the Location header as data, because
 * automatic redirects are disabled. Other statuses keep their HTTP code, and I/O failures become
 * code -1. get, getLines, download and downloadAppend each call connect and drain the returned
 * stream into a string, a list of lines or a file (overwritten or appended). Overloads without a
 * timeout use 10 seconds.
 */
package com.prisavo.wae.cloud.hlsdownloader;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class HC {
    public static void log(String log){
        Log.d("HLSDownloader", log);
    }

    /**
     * code 300 means a redirect, with data holding the Location header, which is null if the
     * server sent none; other codes are HTTP statuses or -1, with data as a message.
     */
    public static class HCException extends Exception{
        private static final long serialVersionUID = 588913292588176942L;
        public int code = -1;
        public String data = "";
        public HCException(int code, String data) {
            this.code = code;
            this.data = data;
        }
    }

    /**
     * timeout is in seconds and applies to both connect and read, e.g. 10 becomes 10000 ms. The
     * caller owns the returned stream and must close it.
     */
    public static InputStream connect(String urlStr, int timeout) throws HCException {
        try {
            URL url = new URL(urlStr);
            InputStream istream = null;
            log("URL-->" + urlStr +" : " + url.getHost());
            HttpURLConnection cn = (HttpURLConnection) url.openConnection();
            int to = timeout * 1000;
            cn.setConnectTimeout(to);
            cn.setReadTimeout(to);
            cn.setRequestMethod("GET");
            cn.setInstanceFollowRedirects(false);
            cn.connect();
            int hc = cn.getResponseCode();
            // Checked first because redirects are not followed here; callers such as
            // M3u8down.start follow code 300 themselves.
            if (hc >= 300 && hc < 400) {
                String relocate = cn.getHeaderField("Location");
                throw new HCException(300, relocate);
            }
            if (hc >= 400) {
                throw new HCException(hc, "Http Server Error");
            }
            // Reached only for 201 to 299, since 3xx and 4xx or above were rejected earlier.
            if (hc > 200) {
                throw new HCException(hc, "NOT SUPPORT");
            }
            // Only codes below 200 get here, including -1, which getResponseCode returns when the
            // response is not valid HTTP.
            if (hc != 200) {
                throw new HCException(hc, "UNKOWN ERROR");
            }

            istream = cn.getInputStream();
            if (istream == null) {
                throw new HCException(-1, "DATA ERROR");
            }
            return istream;
        } catch (IOException e) {
            e.printStackTrace();
            throw new HCException(-1, "Exception :" + e.getLocalizedMessage());
        }
    }

    /**
     * Reads in 10240-char chunks using the platform default charset, since InputStreamReader gets
     * none, and stops when read returns -1.
     */
    public static String get(String urlStr, int timeout) throws HCException {
        try {
            InputStream istream = connect(urlStr, timeout);
            BufferedReader bf = new BufferedReader(new InputStreamReader(istream));
            StringBuffer res = new StringBuffer();
            char[] buf = new char[1024*10];
            int len = bf.read(buf);
            while (len > 0) {
                res.append(buf, 0, len);
                len = bf.read(buf);
            }
            bf.close();
            istream.close();
            return res.toString();
        } catch (IOException e) {
            e.printStackTrace();
            throw new HCException(-1, "Exception :" + e.getLocalizedMessage());
        }
    }

    public static String get(String urlStr) throws HCException {
        return get(urlStr, 10);
    }

    /**
     * readLine strips line terminators; an empty body yields an empty list.
     */
    public static ArrayList<String> getLines(String urlStr, int timeout) throws HCException{
        try {
            InputStream istream = connect(urlStr, timeout);
            BufferedReader bf = new BufferedReader(new InputStreamReader(istream));
            ArrayList<String> res = new ArrayList<String>();

            String line = bf.readLine();
            while (line != null) {
                res.add(line);
                line = bf.readLine();
            }
            bf.close();
            istream.close();
            return res;
        } catch (IOException e) {
            e.printStackTrace();
            throw new HCException(-1, "Exception :" + e.getLocalizedMessage());
        }
    }

    public static ArrayList<String> getLines(String urlStr) throws HCException{
        return getLines(urlStr, 10);
    }


    /**
     * Truncates or creates filename and copies in 100 KB chunks, returning bytes written. If
     * connect fails, the file is never opened; a failure mid-copy leaves the bytes written so far.
     */
    public static long download(String urlStr, String filename, int timeout) throws HCException {
        try {
            InputStream istream = connect(urlStr, timeout);
            FileOutputStream ostream = new FileOutputStream(filename);
            long filesize = 0;
            int os = 1024 *100;
            byte[] buf = new byte[os];
            int len = istream.read(buf);
            while (len > 0) {
                ostream.write(buf, 0, len);
                filesize += len;
                len = istream.read(buf);
            }
            ostream.close();
            istream.close();
            return filesize;
        } catch (IOException e) {
            e.printStackTrace();
            throw new HCException(-1, "Exception :" + e.getLocalizedMessage());
        }
    }

    public static long download(String urlStr, String filename) throws HCException {
        return download(urlStr, filename, 10);
    }

    /**
     * Opens the file in append mode, so existing content is kept; the result counts only bytes
     * added by this call, not the file's total size.
     */
    public static long downloadAppend(String urlStr, String filename, int timeout) throws HCException {
        try {
            InputStream istream = connect(urlStr, timeout);
            FileOutputStream ostream = new FileOutputStream(filename, true);
            long filesize = 0;
            int os = 1024 *100;
            byte[] buf = new byte[os];
            int len = istream.read(buf);
            while (len > 0) {
                ostream.write(buf, 0, len);
                filesize += len;
                len = istream.read(buf);
            }
            ostream.close();
            istream.close();
            return filesize;
        } catch (IOException e) {
            e.printStackTrace();
            throw new HCException(-1, "Exception :" + e.getLocalizedMessage());
        }
    }

    public static long downloadAppend(String urlStr, String filename) throws HCException {
        return downloadAppend(urlStr, filename, 10);
    }


}
