/*
 * Lets page scripts in a web view make HTTP requests: blocking GETs that hold the calling script
 * thread behind a progress overlay, background GETs and POSTs that report back through
 * MessageManager events, HEAD checks, file downloads and two response caches. GET and POST bodies
 * are fetched by getWithSyncInner or sendPostInner, while check, sendHead and downloadTo open
 * their own connections. Requests can carry a rolling session header, and HTTPS hosts with a
 * configured pin get the TLS setup from applyTlsSettings. File-cached bodies live under a static
 * root split into sixteen hex subdirectories, and a CacheUpdater refreshes entries in the
 * background after each cache hit. init must run before any request, because it binds the thread
 * used for waiting and creates the cache updater.
 */
package com.prisavo.wae.jsobject.Net;

import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.prisavo.tools.DataCacher;
import com.prisavo.tools.data.PropertyContentProviderUtil;
import com.prisavo.view.ProgressView;
import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.WaeApplication;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.WaeWebChromeClient;
import com.prisavo.wae.WaeWebView;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.cert.X509Certificate;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class HttpClient extends WaeAbstractJsObject{

    private static final String TAG = "wae";
    /**
     * Script thread whose monitor getWithSync uses to wait for its worker task; set in init.
     */
    private Thread mJsThread = null;
    /**
     * Created on the first getWithSyncByGlobalCache call and reused after that.
     */
    PropertyContentProviderUtil propertyContentProviderUtil = null;
    /**
     * Headers of the latest request started on this instance. Each request nulls it first, so a
     * request that fails before its response leaves null, and concurrent requests overwrite one
     * another.
     */
    Map<String, List<String>> headFields = null;

    /**
     * Binds the script thread and the cache updater. The cache root is set only if no earlier
     * instance set it, because sCacheRoot is static and shared by all instances.
     */
    @Override
    protected void init() {
        mJsThread = view.jsObjectHelper.jsThread;
        cacheUpdater = new HttpClient.CacheUpdater(this);
        if (sCacheRoot == null) {
            setCacheRootPath(WaeSettings.s().getTVAHOME(view.activity));
        }
    }

    /**
     * Header name for the rolling session value. While it is null, no request carries the header;
     * being static, it applies to every instance.
     */
    public static String xSessionName = null;
    /**
     * Secret part mixed into the session digest together with the header name.
     */
    public static String xSessionKeyValue = "";

    public static void setXSessionHeaderName(String sessionName) {
        xSessionName = sessionName;
    }

    public static void setXSessionHeaderKey(String sessionKey) {
        xSessionKeyValue = sessionKey;
    }

    /**
     * Builds the session header value: an MD5 over the fixed prefix, the header name, the key and
     * the current three-minute period, as 32 lowercase hex digits, followed by the current Unix
     * time in seconds in lowercase hex. For example, at 1000 seconds the period is 1000/60/3 = 5
     * and the suffix is "3e8". Returns an empty string if MD5 is unavailable.
     */
    public static String getCurrentXSessionValue() {
        long unixTime = System.currentTimeMillis();
        long unixTimeSecond = unixTime / 1000L;
        // Each integer division floors, first to whole minutes and then to three-minute blocks, so
        // every second within one block yields the same digest.
        long unixTimePeriod = unixTimeSecond / 60L / 3;
        String md5String = "talmefen:" + xSessionName + ":" + xSessionKeyValue + ":" + unixTimePeriod;
        MessageDigest md5 = null;
        byte[] result = null;

        try {
            md5 = MessageDigest.getInstance("md5");
            result = md5.digest(md5String.getBytes());
        }
        catch (NoSuchAlgorithmException e) {
            return "";
        }

        // Signum 1 keeps the digest positive. toString(16) drops leading zeros, which the loop
        // below puts back so the hash part is always 32 characters.
        BigInteger bigInt = new BigInteger(1, result);
        String value = bigInt.toString(16);

        int padding = 32 - value.length();
        for (int i = 0; i < padding; ++i) {
            value = "0" + value;
        }

        // The time suffix has no fixed width, so a reader must split the value after the first 32
        // characters.
        String hexTimeSecond = Long.toHexString(unixTimeSecond);

        value += hexTimeSecond;
        return value;
    }

    /**
     * Sixteen uppercase hex digits that name the cache subdirectories; getCachePath picks one from
     * the low four bits of the URL digest's first byte.
     */
    static char HexDigits[] = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

    /**
     * Maps a host name or parent domain to the expected Base64 SHA-256 of the server's public key.
     * findSslPin looks entries up from the full host upward.
     */
    public static HashMap<String, String> sslPin = new HashMap<String, String>();

    /**
     * When true, TrustAnyHostnameVerifier accepts a host whose pin check or default hostname check
     * fails.
     */
    public static boolean skip_all_hostname_veryfy = false;

    /**
     * Cache directory ending in a slash, shared by all instances; null until setCacheRootPath
     * succeeds.
     */
    static String sCacheRoot = null;

    /**
     * Creates the hccache directory and its sixteen hex subdirectories under root, then adopts it
     * only if it is a writable directory. mkdir creates a single level, so root must already
     * exist; on false, sCacheRoot keeps its previous value.
     */
    public boolean setCacheRootPath(String root) {
        String cacheRoot = root + "/hccache/";
        File fCacheRoot = new File(cacheRoot);
        if (! fCacheRoot.exists()) {
            fCacheRoot.mkdir();
        }

        for (int i = 0; i < HexDigits.length; i++) {
            File fHexSubDir = new File(cacheRoot + "/" + HexDigits[i]);
            if (! fHexSubDir.exists()) {
                fHexSubDir.mkdir();
            }
        }

        if (fCacheRoot.isDirectory() && fCacheRoot.canWrite()) {
            sCacheRoot = cacheRoot;
            return true;
        }
        return false;
    }

    /**
     * Shared append-mode sink for log; while it is null, log writes only to logcat.
     */
    static FileOutputStream debugLogFile = null;

    /**
     * Closes any previous log file before opening the new one in append mode. If opening fails,
     * the field stays null and file logging stops.
     */
    public void setDebugLogFile(String logFileName) {
        if (debugLogFile != null) {
            try {
                debugLogFile.close();
            } catch (IOException e) {}
            debugLogFile = null;
        }
        try {
            debugLogFile = new FileOutputStream(logFileName, true);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes to logcat and to the optional debug file, but only while console message output is
     * enabled; with that off, nothing is logged anywhere.
     */
    private static void log(String msg) {
        if (! WaeWebChromeClient.isOutputConsoleMessage) {
            return;
        }
        Log.d(TAG, msg);
        if (debugLogFile != null) {
            StringBuffer sb = new StringBuffer();
            sb.append(msg).append("\n");
            try {
                debugLogFile.write(sb.toString().getBytes());
                debugLogFile.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Connect timeout in seconds, multiplied by 1000 where it is applied.
     */
    private int mConnectionTimeOut = 30;
    /**
     * Read timeout in seconds.
     */
    private int mReadTimeOut = 60;
    /**
     * Charset used to decode responses and to read cache files.
     */
    private String mEncoding = "UTF-8";
    private boolean returnCacheData = false;

    public void setConnectionTimeOut(int time_out) {
        mConnectionTimeOut = time_out;
    }

    public void setReadTimeOut(int time_out) {
        mReadTimeOut = time_out;
    }

    public void setEncoding(String encoding) {
        mEncoding = encoding;
    }

    public void setReturnCacheData(boolean ret) {
        returnCacheData = ret;
    }

    /**
     * Hands the worker's result to the thread waiting in getWithSync. isCompleted is set under the
     * mJsThread monitor so the waiter can tell whether notify has already happened.
     */
    static class ResultType {
        public String result = null;
        public boolean isCompleted = false;
    }

    /**
     * Fetches url on the application executor and returns 0 at once. The outcome arrives as a
     * Complete event with status 200, or an Error event whose status is -1 for connection
     * failures, the HTTP code for a non-200 response, or -10 for TLS setup and other failures. The
     * timeout and encoding fields are read when the task runs, not when start is called.
     */
    public int start(final String url) {
        WaeApplication.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    String result = getWithSyncInner(url, mConnectionTimeOut, mReadTimeOut, mEncoding);
                    sendMessage(view, objectId, "Complete", url, 200, result);
                } catch (UnknownHostException e) {
                    sendMessage(view, objectId, "Error", url, -1, "Connection Failed", e.getLocalizedMessage());
                } catch (IOException e) {
                    sendMessage(view, objectId, "Error", url, -1, "Connection Failed", e.getLocalizedMessage());
                } catch (HttpClientException e) {
                    sendMessage(view, objectId, "Error", url, e.responseCode, "ResponseCode Error");
                } catch (KeyManagementException e) {
                    sendMessage(view, objectId, "Error", url, -10, "KeyManagementException Error");
                } catch (NoSuchAlgorithmException e) {
                    sendMessage(view, objectId, "Error", url, -10, "NoSuchAlgorithmException Error");
                } catch (Exception e) {
                    sendMessage(view, objectId, "Error", url, -10, "Exception Error");
                }
            }
        });
        return 0;
    }

    /**
     * Works like start, but stores a successful body in the file cache before reporting it. Every
     * non-HTTP failure is reported with status -1 plus the exception's message as an extra error
     * argument.
     */
    public int startAndSaveCache(final String url) {
        WaeApplication.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    String result = getWithSyncInner(url, mConnectionTimeOut, mReadTimeOut, mEncoding);
                    setCacheData(url, result);
                    sendMessage(view, objectId, "Complete", url, 200, result);
                } catch (UnknownHostException e) {
                    sendMessage(view, objectId, "Error", url, -1, "Connection Failed", e.getLocalizedMessage());
                } catch (IOException e) {
                    sendMessage(view, objectId, "Error", url, -1, "Connection Failed", e.getLocalizedMessage());
                } catch (HttpClientException e) {
                    sendMessage(view, objectId, "Error", url, e.responseCode, "ResponseCode Error");
                } catch (KeyManagementException e) {
                    sendMessage(view, objectId, "Error", url, -1, "KeyManagementException", e.getLocalizedMessage());
                } catch (NoSuchAlgorithmException e) {
                    sendMessage(view, objectId, "Error", url, -1, "NoSuchAlgorithmException", e.getLocalizedMessage());
                } catch (Exception e) {
                    sendMessage(view, objectId, "Error", url, -1, "Exception", e.getLocalizedMessage());
                }
            }
        });
        return 0;
    }

    /**
     * Blocking GET with the instance settings. The connection timeout field is passed on as the
     * first timeout argument.
     */
    public String getWithSync(final String url) {
        return getWithSync(url, mConnectionTimeOut);
    }

    private View progressView = null;

    /**
     * Failure from the latest getWithSync call, or null after a success; read through isError.
     */
    Exception lastException = null;

    /**
     * Blocks the caller until a GET on the application executor finishes, with a touch-blocking
     * progress overlay shown meanwhile. readTimeOut is the connect timeout and mReadTimeOut the
     * read timeout, both in seconds, and a successful body is also written to the file cache. A
     * failure is logged, stored in lastException and returned as an empty string, so callers need
     * isError to tell an empty body from a failure.
     */
    public String getWithSync(final String url, final int readTimeOut, final int mReadTimeOut,
            final String encoding) {
        final ResultType syncResult = new ResultType();
        show();
        lastException  = null;
        Runnable task = new Runnable() {

            @Override
            public void run() {
                mJsThread.getState();
                try {
                    syncResult.result = getWithSyncInner(url, readTimeOut, mReadTimeOut, encoding);
                    setCacheData(url, syncResult.result);
                } catch (IOException e) {
                    e.printStackTrace();
                    log("HttpClient: " + e.getLocalizedMessage());
                    lastException = e;
                } catch (HttpClientException e) {
                    e.printStackTrace();
                    log("HttpClient: " + e.getLocalizedMessage());
                    lastException = e;
                } catch (Exception e) {
                    e.printStackTrace();
                    log("HttpClient: " + e.getLocalizedMessage());
                    lastException = e;
                }
                // Setting the flag and notifying under the monitor the caller waits on means a
                // task that finishes before the caller reaches wait is still seen, through the
                // flag, rather than as a lost notify.
                synchronized (mJsThread) {
                    syncResult.isCompleted = true;
                    mJsThread.notify();
                }
            }
        };
        view.activity.application.execute(task);
        synchronized (mJsThread) {
            try {
                // Skips waiting when the worker has already finished.
                if (! syncResult.isCompleted) {
                    mJsThread.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        hide();
        if (syncResult.result != null) {
            return syncResult.result;
        }
        return "";
    }

    /**
     * True when the latest getWithSync failed; the other request methods do not touch
     * lastException.
     */
    public boolean isError() {
        return lastException != null;
    }

    @Deprecated
    public String getWithSync(final String url, final int readTimeOut) {
        return getWithSync(url, readTimeOut, mEncoding);
    }

    @Deprecated
    public String getWithSync(final String url, final int readTimeOut, final String encoding) {
        return getWithSync(url, readTimeOut, mReadTimeOut, encoding);
    }

    /**
     * Starts a background GET with the current settings, through the deprecated overloads that end
     * in the four-argument form.
     */
    public void getWithAsync(String url) {
        getWithAsync(url, mConnectionTimeOut);
    }

    /**
     * Overwrites the instance timeouts and encoding before starting, so these values also apply to
     * every later request on this instance.
     */
    public void getWithAsync(String url, int readTimeOut, int mReadTimeOut, String encoding) {
        setConnectionTimeOut(readTimeOut);
        setReadTimeOut(mReadTimeOut);
        setEncoding(encoding);
        start(url);
    }

    /**
     * Uses the read timeout field for both the connect timeout and the read timeout.
     */
    public void getWithAsync2(String url) {
        getWithAsync2(url, mReadTimeOut, mReadTimeOut, mEncoding);
    }

    /**
     * Cache-first background GET. On a hit it reports the cached body at once with status 0 and
     * queues a refresh, so the page gets the stored copy now and the newer one on a later call. On
     * a miss it fetches, caches and reports with status 200; only a miss changes the instance
     * settings.
     */
    public void getWithAsync2(String url, int readTimeOut, int mReadTimeOut, String encoding) {
        String cachedData = getCacheData(url);
        if (cachedData != null) {
            cacheUpdater.update(url);
            sendMessage(view, objectId, "Complete", url, 0, cachedData);
            return;
        }
        setConnectionTimeOut(readTimeOut);
        setReadTimeOut(mReadTimeOut);
        setEncoding(encoding);
        startAndSaveCache(url);
    }

    @Deprecated
    public void getWithAsync(String url, int readTimeOut) {
        getWithAsync(url, readTimeOut, mEncoding);
    }

    @Deprecated
    public void getWithAsync(String url, int readTimeOut, String encoding) {
        getWithAsync(url, readTimeOut, mReadTimeOut, encoding);
    }

    public void clearCacheData(String url) {
    }

    /**
     * Maps a URL to a cache file. The URL bytes are hashed with MD5, the low four bits of the
     * first digest byte choose the subdirectory, and the 16-byte digest in URL-safe unpadded
     * Base64 (22 characters) is the file name; a first byte of 0x3A, for example, gives
     * subdirectory "A". If MD5 is unavailable, the URL with its separator characters stripped is
     * used directly, without a subdirectory.
     */
    private String getCachePath(String url) {
        String cacheFilePath = null;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] md5Data = md5.digest(url.getBytes());
            StringBuffer sb = new StringBuffer();
            sb.append(HexDigits[md5Data[0] & 0xf]).append("/");
            cacheFilePath = Base64.encodeToString(md5Data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            sb.append(cacheFilePath);
            cacheFilePath = sb.toString();
        } catch (NoSuchAlgorithmException e) {}

        if (cacheFilePath == null) {
            cacheFilePath = url.replaceAll("[\\&=+%/:?#]+", "");
        }
        cacheFilePath = sCacheRoot + cacheFilePath;
        return cacheFilePath;
    }

    /**
     * Returns the cached body for url, or null when no readable file exists or reading fails. An
     * empty cached body comes back as an empty string, which callers treat as a hit.
     */
    public String getCacheData(String url) {
        File f = new File(getCachePath(url));
        if (! f.canRead()) {
            return null;
        }

        try {
            return FileUtils.readFileToString(f, mEncoding);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Overwrites any earlier entry for url, with Commons IO creating missing parent directories.
     * Returns false on an IO failure.
     */
    public boolean setCacheData(String url, String data) {
        File f = new File(getCachePath(url));
        log("setCacheData : " + f.getAbsolutePath() + " : " + f.canWrite());
        try {
            FileUtils.writeStringToFile(f, data);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            log("setCacheData failed : " + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Background refresher. update queues a URL once; run, started on the application executor
     * when no runner is flagged, drains the queue by refetching each URL and overwriting its cache
     * file. Fetch errors are dropped, so a URL that fails keeps its old cache entry.
     */
    public static class CacheUpdater implements Runnable {
        /**
         * Pending URLs, guarded by the list's own monitor. It holds no duplicates because update
         * checks before adding.
         */
        ArrayList<String> updateUrlList = new ArrayList<String>();
        /**
         * Set while run is draining the queue; update starts a new runner only when it is false.
         */
        public boolean preloadIsRunning = false;
        public HttpClient hc = null;

        public CacheUpdater(HttpClient cc) {
            hc = cc;
        }

        @Override
        public void run() {
            preloadIsRunning = true;
            while (true) {
                String url = null;
                synchronized (updateUrlList) {
                    if (updateUrlList.size() > 0) {
                        url = updateUrlList.remove(0);
                    }
                }
                // An empty queue ends this run.
                if (url == null) break;
                try {
                    log("getWithSyncByCache start update with list size [" + updateUrlList.size() + "] for " + url);
                    String result = hc.getWithSyncInner(url, hc.mConnectionTimeOut, hc.mReadTimeOut, hc.mEncoding);
                    hc.setCacheData(url, result);
                    log("getWithSyncByCache get update result [" + result.length() + "] for " + url);
                } catch (Exception e) {}
            }
            preloadIsRunning = false;
        }

        /**
         * Queues url unless it is already pending, then starts the runner if none is flagged as
         * running.
         */
        public void update(String url) {
            synchronized (updateUrlList) {
                if (updateUrlList.contains(url)) {
                    return;
                }
                updateUrlList.add(url);
                log("getWithSyncByCache add update with list size [" + updateUrlList.size() + "] for " + url);
            }
            if (! preloadIsRunning) {
                hc.view.activity.application.execute(this);
            }
        }
    }

    /**
     * Created in init; every cache hit and every preloadCache call goes through it.
     */
    CacheUpdater cacheUpdater = null;

    /**
     * Blocking cache-first GET. A hit returns the stored body and queues a refresh; a miss falls
     * back to getWithSync, which also stores the fetched body, and returns an empty string if that
     * fails.
     */
    public String getWithSyncByCache(String url) {
        String cachedData = getCacheData(url);
        if (cachedData != null) {
            log("getWithSyncByCache Hit in Cache [" + cachedData.length() + "] for " + url);
            cacheUpdater.update(url);
            return cachedData;
        }
        log("getWithSyncByCache Miss in Cache for " + url);
        String ret = getWithSync(url);
        log("getWithSyncByCache Get in Net [" + ret.length() + "] for " + url);
        return ret;
    }

    /**
     * Queues url for background fetching into the file cache without waiting for it or returning
     * anything.
     */
    public void preloadCache(String url) {
        cacheUpdater.update(url);
    }

    /**
     * Blocking cache-first GET backed by the shared property provider instead of files, keyed by
     * the UTF-8 URL-encoded URL. A hit returns the stored value and refreshes it in the
     * background; a miss fetches on the calling thread behind the progress overlay. Only non-blank
     * bodies are stored, so a blank or failed response never replaces a stored value, and a failed
     * miss returns an empty string.
     */
    public String getWithSyncByGlobalCache(final String url) {
        if (propertyContentProviderUtil == null) {
            propertyContentProviderUtil = PropertyContentProviderUtil.getPropertyContentProviderUtil(view.activity);
        }

        String result = null;
        try {
            final String url_enc = URLEncoder.encode(url, "UTF-8");
            String data = propertyContentProviderUtil.getString(url_enc);
            if (data != null) {
                Log.d(TAG, "getWithSync with global cache data");
                WaeApplication.execute(new Runnable() {

                    @Override
                    public void run() {
                        String result = null;
                        try {
                            result = getWithSyncInner(url, mConnectionTimeOut, mReadTimeOut, mEncoding);
                        } catch (Exception e) {}
                        if (result != null && result.trim().length() != 0) {
                            propertyContentProviderUtil.putString(url_enc, result);
                        }
                    }
                });
                return data;
            }

            show();
            try {
                result = getWithSyncInner(url, mConnectionTimeOut, mReadTimeOut, mEncoding);
            } catch (Exception e) {}
            if (result != null && result.trim().length() != 0) {
                propertyContentProviderUtil.putString(url_enc, result);
            }

            hide();
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        if (result == null) {
            return "";
        }

        return result;
    }

    /**
     * Sends an event that has no HTTP status field; check uses it for its results.
     */
    private void simpleSendMessage(String action, String url, String data) {
        MessageManager.sendMessage(view, objectId, action, url, data);
    }

    /**
     * Probes url with HEAD requests on a new thread, following 301, 302 and 303 redirects step by
     * step. Reports CheckOK with the final URL for any 2xx status, or CheckError with the code or
     * the exception message otherwise. A timeout of zero or less becomes 3 seconds, and that value
     * in milliseconds bounds both connecting and reading.
     */
    public void check(final String url, int timeout_s) {
        if (timeout_s <= 0) {
            timeout_s = 3;
        }
        final int timeout = timeout_s * 1000;
        Runnable task = new Runnable() {

            @Override
            public void run() {

                try {
                    String currentUrl = url;
                    boolean redirect = false;
                    do {
                        URL u = new URL(currentUrl);
                        headFields = null;
                        HttpURLConnection connection = (HttpURLConnection) u.openConnection();
                        connection.setConnectTimeout(timeout);
                        connection.setReadTimeout(timeout);
                        redirect = false;
                        // Automatic following is off so that 3xx codes reach the branch below and
                        // the final URL is known.
                        connection.setInstanceFollowRedirects(false);
                        connection.setRequestMethod("HEAD");
                        if (xSessionName != null) {
                            connection.setRequestProperty(xSessionName, getCurrentXSessionValue());
                        }
                        // Reading the header map sends the request; the map is kept in headFields
                        // for getHeaderString.
                        headFields = connection.getHeaderFields();

                        int responseCode = connection.getResponseCode();
                        if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                                responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                                responseCode == HttpURLConnection.HTTP_SEE_OTHER) {

                            String newUrl = connection.getHeaderField("Location");
                            log("URL 302 redirect -->" + newUrl);
                            if (newUrl.indexOf("http://") < 0) {
                                newUrl = new URI(currentUrl).resolve(newUrl).toString();
                            }
                            currentUrl = newUrl;
                            redirect = true;
                        } else if (responseCode >= 200 && responseCode <= 299) {
                            simpleSendMessage("CheckOK", url, currentUrl);
                        } else {
                            simpleSendMessage("CheckError", url, "Code: " + responseCode);
                        }
                    } while (redirect == true);
                } catch (MalformedURLException e) {
                    simpleSendMessage("CheckError", url, e.getLocalizedMessage());
                } catch (ProtocolException e) {
                    simpleSendMessage("CheckError", url, e.getLocalizedMessage());
                } catch (IOException e) {
                    simpleSendMessage("CheckError", url, e.getLocalizedMessage());
                } catch (URISyntaxException e) {
                    simpleSendMessage("CheckError", url, e.getLocalizedMessage());
                }
            }
        };
        Thread checkThread = new Thread(task);
        checkThread.start();
    }

    private String getWithSyncInner(String url, int readTimeOut, int mReadTimeOut, String encoding) throws UnknownHostException, HttpClientException, MalformedURLException, ProtocolException, IOException, NoSuchAlgorithmException, KeyManagementException {
        if (url.startsWith("file:///android_asset/")) {
            String fileName = url.substring("file:///android_asset/".length());
            return IOUtils.toString(view.activity.getAssets().open(fileName), encoding);
        } else if (url.startsWith("file://")) {
            File f = new File(URI.create(url));
            return FileUtils.readFileToString(f, encoding);
        }
        headFields = null;
        URL u = new URL(url);
        log("HttpClient URL-->" + url + " : " + u.getHost());
        HttpURLConnection connection = (HttpURLConnection) u.openConnection();
        // Both caching switches are off so the response does not come from the connection-level
        // HTTP cache.
        connection.setUseCaches(false);
        connection.setDefaultUseCaches(false);
        // Only HTTPS connections to pinned hosts get changed TLS handling; the others keep the
        // platform defaults.
        if (connection instanceof HttpsURLConnection) {

            applyTlsSettings((HttpsURLConnection) connection);

        }
        connection.setConnectTimeout(readTimeOut * 1000);
        connection.setReadTimeout(mReadTimeOut * 1000);
        connection.setRequestMethod("GET");

        if (xSessionName != null) {
            connection.setRequestProperty(xSessionName, getCurrentXSessionValue());
        }

        log("HttpClient SSLdebug: connect...");
        connection.connect();
        log("HttpClient SSLdebug: connected!");

        // Refilled only once connected, so a failure before this point leaves headFields null.
        headFields = connection.getHeaderFields();

        int responseCode = connection.getResponseCode();
        log("HttpClient URL-->" + url + " : " + responseCode);
        if (responseCode != HttpURLConnection.HTTP_OK) {
            throw new HttpClientException(responseCode);
        }

        InputStream is = connection.getInputStream();
        if (is == null) {
            log("HttpClient URL-->" + url + " inputStream is null ");
            throw new HttpClientException(-1);
        }

        String ret = "";
        // A null or blank encoding decodes with the platform default charset.
        if (encoding != null && encoding.trim().length()  > 0) {
            log("HttpClient get result ..." + encoding);
            ret = IOUtils.toString(is, encoding);
        } else {
            log("HttpClient get result ...");
            ret = IOUtils.toString(is);
        }

        return ret;
    }

    /**
     * Turns a null action into Complete and null data into an empty string. Error details are
     * passed on only when some are given, so events without errors keep the shorter argument list.
     */
    private static void sendMessage(WaeWebView view, int objectId, String action, String url, int httpStatus, String data, Object... errors) {
        if (action == null) {
            action = "Complete";
        }
        if (data == null) {
            data = "";
        }

        if (errors == null || errors.length == 0) {
            MessageManager.sendMessage(view, objectId, action, url, httpStatus, data);
        } else {
            MessageManager.sendMessage(view, objectId, action, url, httpStatus, data, errors);
        }
    }

    /**
     * Accepts any client or server chain and names no accepted issuers. Once it is installed,
     * whether the server is accepted is decided by the pin check in TrustAnyHostnameVerifier.
     */
    public static class TrustAnyTrustManager implements X509TrustManager {

        @Override
        public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {
        }

        @Override
        public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {
        }

        @Override
        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
            return new java.security.cert.X509Certificate[] {};
        }

    }

    /**
     * Looks up a pin for hostname, then for each parent domain in turn, removing the first label
     * and its dots each time. For "x.y.org" it tries "x.y.org", "y.org" and "org", then stops at
     * the empty string, because names shorter than 3 characters are not looked up. A name the
     * pattern cannot shorten, such as one starting with a dot, ends the loop through the equality
     * check; null means nothing matched.
     */
    private static String findSslPin(String hostname) {
        if (hostname == null) {
            return null;
        }
        String host = hostname;
        String pin = sslPin.get(host);
        log("get sslpin " + host + " : " + pin);
        while(pin == null) {
            String prevHost = host;
            host = host.replaceFirst("^[^\\.]+\\.*", "");
            log("get next sslpin for " + host);
            if (host == null || host.length() < 3) {
                break;
            }
            if (prevHost.equalsIgnoreCase(host)) {
                break;
            }
            pin = sslPin.get(host);
            log("get sslpin is " + pin);
        }
        return pin;
    }

    /**
     * Leaves the connection untouched unless findSslPin finds a pin for its host. With a pin, the
     * connection gets a fresh SSL context whose trust manager accepts any chain, plus the
     * pin-checking hostname verifier, so the pin comparison decides whether the connection goes
     * ahead.
     */
    private static void applyTlsSettings(HttpsURLConnection connection) throws NoSuchAlgorithmException, KeyManagementException {
        if (findSslPin(connection.getURL().getHost()) == null) {
            return;
        }
        SSLContext sc = SSLContext.getInstance("SSL");
        sc.init(null, new TrustManager[] { new TrustAnyTrustManager() }, new java.security.SecureRandom());
        connection.setSSLSocketFactory(sc.getSocketFactory());
        connection.setHostnameVerifier(new TrustAnyHostnameVerifier());
    }

    /**
     * For hosts without a pin, it applies the platform's default hostname check unless
     * skip_all_hostname_veryfy is set. For pinned hosts, it accepts the session only when the
     * Base64 SHA-256 of the leaf certificate's encoded public key equals the pin, ignoring case. A
     * mismatch or an error falls back to skip_all_hostname_veryfy.
     */
    public static class TrustAnyHostnameVerifier implements HostnameVerifier {

        @Override
        public boolean verify(String hostname, SSLSession session) {
            log("SSLdebug: verify: " + hostname + " : " + session.getPeerHost());
            String pin = findSslPin(hostname);
            if (pin == null) {
                return skip_all_hostname_veryfy
                        || HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
            try {
                X509Certificate[] certs = session.getPeerCertificateChain();
                // Any chain is trusted and only the leaf's key is proven by the handshake, so the pin must match the leaf.
                for (int i = 0; i < Math.min(1, certs.length); i++) {
                    X509Certificate cert = certs[i];
                    MessageDigest md = MessageDigest.getInstance("SHA-256");
                    // getEncoded gives the DER SubjectPublicKeyInfo, so the pin covers the key and
                    // its algorithm rather than the whole certificate.
                    byte[] pub = cert.getPublicKey().getEncoded();
                    md.update(pub, 0, pub.length);
                    String vcert= Base64.encodeToString(md.digest(), Base64.NO_WRAP);
                    if (vcert.compareToIgnoreCase(pin) == 0) {
                        return true;
                    }
                    log("SSLdebug: check pin failed: " + vcert + ":" + pin);
                }
            } catch (SSLPeerUnverifiedException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            return skip_all_hostname_veryfy;
        }

    }

    // Adapter
    public String get(String url) {
        return getWithSync(url);
    }

    /**
     * Reads the web view's URL on the UI thread, where WebView methods must be called, and reports
     * it as a GetCurrentPageUrl event.
     */
    @Deprecated
    public void getCurrentPageUrl() {
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MessageManager.sendMessage(view, objectId,
                        "GetCurrentPageUrl", view.getUrl());
            }
        });
    }

    /**
     * Fetches url in the background and calls the named script function with an object whose
     * arguments field is a one-element JSON array holding the body. Any failure passes an empty
     * string instead, and funciontName is inserted into the script text as given.
     */
    @Deprecated
    public void getDataAsyncByCallBack(final String url,
            final String funciontName) {
        log("getDataAsyncByCallBack");
        WaeApplication.execute(new Runnable() {
            @Override
            public void run() {
                String data = "";
                try {
                    data = getWithSyncInner(url, mConnectionTimeOut,
                            mReadTimeOut, mEncoding);
                } catch (Exception e) {}

                if (view != null) {
                    String str = MessageManager.toJson(new String[] { data });
                    view.execScriptLineAsync(funciontName + "({ arguments : " + str + " })");
                }
            }

        });
    }

    /**
     * Sends a HEAD request on the calling thread and returns a JSON object that maps each header
     * name to its first value. The entry with a null name, which HttpURLConnection uses for the
     * status line, is skipped. No timeouts are set, headFields is not updated, and any IO or URL
     * failure returns an empty string.
     */
    public String sendHead(String url) {
        URL u;
        try {
            u = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) u.openConnection();
            if (xSessionName != null) {
                connection.setRequestProperty(xSessionName, getCurrentXSessionValue());
            }
            connection.setRequestMethod("HEAD");
            int responseCode =  connection.getResponseCode();
            if (responseCode == -1) {
                Log.w(TAG, "getResponseHeaders response code is -1 !");
            }
            Map<String, List<String>> headers = connection.getHeaderFields();
            JSONObject list = new JSONObject();
            if (headers == null) {
                return "";
            }
            Iterator<java.util.Map.Entry<String, List<String>>> itr = headers.entrySet().iterator();

            while (itr.hasNext()) {
                Map.Entry<String, List<String>> entry = itr.next();
                try {
                    if (entry.getKey() != null) {
                        list.put(entry.getKey(), entry.getValue().get(0));
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return list.toString();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns the first value of header name from the latest request on this instance, or null
     * when no headers are stored or the name is absent.
     */
    public String getHeaderString(String name) {
        if (headFields == null) {
            return null;
        }
        if (headFields.containsKey(name) == false) {
            return null;
        }
        List<String> list = headFields.get(name);
        String value = list.get(0);
        return value;
    }

    /**
     * Works like getHeaderString, but Base64-decodes the first value with default flags and builds
     * the string with the platform default charset.
     */
    public String getHeaderString1(String name) {
        if (headFields == null) {
            return null;
        }
        if (headFields.containsKey(name) == false) {
            return null;
        }
        List<String> list = headFields.get(name);
        String _value = list.get(0);
        byte[]  value = Base64.decode(_value.getBytes(), 0);
        return new String(value);
    }

    /**
     * Fetches the progress view registered for HttpClient and makes it consume every touch, so the
     * content beneath cannot be used while it is shown. show and hide call it on the UI thread.
     */
    private View getProgressViewInner() {
        progressView = ProgressView.getProgressView(view.activity, HttpClient.class);
        progressView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        return progressView;
    }

    /**
     * Posts the overlay to the UI thread, so it can appear after the request has started. hide is
     * posted the same way, so the two run in call order on the UI queue.
     */
    private void show() {
        view.activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                view.activity.show(getProgressViewInner(), true);
            }

        });
    }

    /**
     * Returns without posting anything when the view or its activity is gone.
     */
    private void hide() {
        if (view == null) {
            return;
        }
        if (view.activity == null) {
            return;
        }
        view.activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                view.activity.hide(getProgressViewInner());
            }
        });
    }

    /**
     * Saves the DataCacher data before the base class tears the object down.
     */
    @Override
    public void destory() {
        DataCacher.getDataCacher(view.activity).saveCacheData();

        super.destory();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Downloads to path on the application executor with fixed 30-second timeouts, after deleting
     * any existing file and creating missing parent directories. Reports Success with status 0
     * after copying, Failure with the HTTP code for a non-200 response, and Failure with -1 for a
     * missing stream or any exception, including TLS setup errors.
     */
    public void downloadTo(final String downloadUrl, final String path) {
        Runnable task = new Runnable() {

            @Override
            public void run() {
                log("Downloading " + downloadUrl + " into " + path);
                File f = new File(path);
                // The old file is removed before connecting, so a failure before the copy starts
                // leaves no file at path.
                if (f.exists()) {
                    f.delete();
                }
                File pDir = f.getParentFile();
                if (pDir != null) {
                    if (! pDir.exists()) {
                        pDir.mkdirs();
                    }
                }
                File file = new File(path);
                int responseCode = 0;
                try {
                    headFields = null;
                    HttpURLConnection connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
                    if (connection instanceof HttpsURLConnection) {
                        applyTlsSettings((HttpsURLConnection) connection);
                    }
                    connection.setConnectTimeout(30000);
                    connection.setReadTimeout(30000);
                    connection.setRequestMethod("GET");
                    connection.setUseCaches(false);

                    if (xSessionName != null) {
                        connection.setRequestProperty(xSessionName, getCurrentXSessionValue());
                    }

                    headFields = connection.getHeaderFields();

                    responseCode = connection.getResponseCode();
                    log("Downloading " + downloadUrl + " responseCode: " + responseCode);
                    if (responseCode != 200) {
                        sendMessage(view, objectId, "Failure", downloadUrl, responseCode, path);
                        return;
                    }
                    InputStream is = connection.getInputStream();
                    if (is == null) {
                        sendMessage(view, objectId, "Failure", downloadUrl, -1, path);
                        return;
                    }
                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                        IOUtils.copy(is, fos);
                        is.close();
                        fos.close();
                        sendMessage(view, objectId, "Success", downloadUrl, 0, path);
                    } finally {
                        is.close();
                    }
                    return;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (KeyManagementException e) {
                    e.printStackTrace();
                }
                sendMessage(view, objectId, "Failure", downloadUrl, -1, path);
            }
        };
        view.activity.application.execute(task);
    }

    /**
     * Carries the HTTP status of a failed request, or -1 when the response had no body stream;
     * start passes responseCode on as the event status.
     */
    static class HttpClientException extends Exception {

        private static final long serialVersionUID = 7707217313044052742L;

        public HttpClientException(int responseCode) {
            this.responseCode = responseCode;
        }

        public int responseCode = -1;

    }

    /**
     * Sends body as a POST and returns the decoded response, with connectionTimeOut in seconds
     * bounding both connecting and reading. The body bytes and Content-Length both come from
     * body.getBytes() with the platform default charset, so they agree; encoding only affects how
     * the response is decoded. A non-200 status throws HttpClientException.
     */
    private String sendPostInner(String url, String contentType, String body, String encoding, int connectionTimeOut) throws IOException, NoSuchAlgorithmException, KeyManagementException, HttpClientException {

        headFields = null;
        URL u = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) u.openConnection();
        if (connection instanceof HttpsURLConnection) {

            applyTlsSettings((HttpsURLConnection) connection);

        }

        if (xSessionName != null) {
            connection.setRequestProperty(xSessionName, getCurrentXSessionValue());
        }

        int readTimeOut = connectionTimeOut;
        connection.setConnectTimeout(connectionTimeOut * 1000);
        connection.setReadTimeout(readTimeOut * 1000);

        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setUseCaches(false);

        connection.setRequestProperty("Content-Type", contentType);
        connection.setRequestProperty("Content-Length", String.valueOf(body.getBytes().length));

        // The body has to be written before the header map is read, because reading the response
        // completes the request.
        connection.getOutputStream().write(body.getBytes());

        headFields = connection.getHeaderFields();

        int responseCode = connection.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK) {
            throw new HttpClientException(responseCode);
        }

        InputStream is = connection.getInputStream();
        if (is == null) {
            throw new HttpClientException(-1);
        }

        String ret = "";

        if (encoding != null && encoding.trim().length()  > 0) {
            ret = IOUtils.toString(is, encoding);
        } else {
            ret = IOUtils.toString(is);
        }
        return ret;
    }

    /**
     * Blocking POST that returns the body. Every failure is only printed and returns an empty
     * string.
     */
    public String sendPostSync(String url, String contentType, String body, String encoding, int connectionTimeOut) {
        try {
            return sendPostInner(url, contentType, body, encoding, connectionTimeOut);
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (HttpClientException e) {
            e.printStackTrace();
        }
        return "";
    }

    public String sendPostSync(String url, String contentType, String body, String encoding) {
        return sendPostSync(url, contentType, body, encoding, mConnectionTimeOut);
    }

    public String sendPostSync(String url, String contentType, String body) {
        return sendPostSync(url, contentType, body, mEncoding, mConnectionTimeOut);
    }

    /**
     * Runs the POST on the application executor and reports Complete with status 200, or Error
     * with status -1 and the exception message. For a non-200 response that message is null, so
     * the data becomes an empty string and the HTTP code is not passed on.
     */
    public void sendPostAsync(final String url, final String contentType, final String body, final String encoding, final int connectionTimeOut) {

        Runnable task = new Runnable() {

            @Override
            public void run() {
                try {
                    String result = sendPostInner(url, contentType, body, encoding, connectionTimeOut);
                    sendMessage(view, objectId, "Complete", url, 200, result);
                } catch (KeyManagementException e) {
                    sendMessage(view, objectId, "Error", url, -1, e.getLocalizedMessage());
                } catch (NoSuchAlgorithmException e) {
                    sendMessage(view, objectId, "Error", url, -1, e.getLocalizedMessage());
                } catch (IOException e) {
                    sendMessage(view, objectId, "Error", url, -1, e.getLocalizedMessage());
                } catch (HttpClientException e) {
                    sendMessage(view, objectId, "Error", url, -1, e.getLocalizedMessage());
                }
            }
        };
        view.activity.application.execute(task);
    }

    public void sendPostAsync(String url, String contentType, String body, String encoding) {
        sendPostAsync(url, contentType, body, encoding, mConnectionTimeOut);
    }

    public void sendPostAsync(String url, String contentType, String body) {
        sendPostAsync(url, contentType, body, mEncoding, mConnectionTimeOut);
    }

    /**
     * Posts an empty form-encoded body with the instance encoding and timeout.
     */
    public void sendPostAsync(String url) {
        sendPostAsync(url, "application/x-www-form-urlencoded", "", mEncoding, mConnectionTimeOut);
    }

    /**
     * Posts body as form-encoded data with the instance encoding and timeout.
     */
    public void sendPostAsync(String url, String body) {
        sendPostAsync(url, "application/x-www-form-urlencoded", body, mEncoding, mConnectionTimeOut);
    }

}
