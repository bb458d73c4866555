/*
 * Sends a GET request with 10-second connect and read timeouts and returns the whole body as a
 * string. IOUtils.toString(InputStream) decodes with the platform default charset and ignores any
 * charset the response declares.
 */
package com.prisavo.tools.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.apache.commons.io.IOUtils;

public class HttpUtil {

    /**
     * 进行http协议的简单数据交互
     *
     * @param url 请求的 http 地址
     * @return 返回的数据
     */
    public static String get(String url) {
        // Returned after every caught failure: a malformed URL, a protocol or I/O error, and error
        // statuses, for which getInputStream throws. An empty body and an error therefore look the
        // same to the caller.
        String error = "";
        InputStream is = null;
        try {
            URL tempUrl = new URL(url);
            HttpURLConnection hc = (HttpURLConnection) tempUrl.openConnection();
            hc.setConnectTimeout(10000);
            hc.setReadTimeout(10000);
            hc.setRequestMethod("GET");

            // Starts the query
            hc.connect();
            is = hc.getInputStream();

            // Convert the InputStream into a string
            String result = IOUtils.toString(is);

            return result;
        } catch (MalformedURLException e) {

        } catch (ProtocolException e) {

        } catch (IOException e) {

        } finally {
            // Makes sure that the InputStream is closed
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }

        return error;
    }
}
