package com.prisavo.wae.cloud.launcher.tools;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

/**
 * Plain HTTP requests to the launcher's server.
 */
public class DataService {

	/**
	 * GETs the URL.
	 *
	 * @return the body as UTF-8 text, or null when the server does not answer 200
	 */
	public static String request(URL url) throws IOException {
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setConnectTimeout(10 * 1000);
		con.setReadTimeout(10 * 1000);
		try {
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream is = con.getInputStream();
			try {
				return IOUtils.toString(is, "UTF-8");
			} finally {
				is.close();
			}
		} finally {
			con.disconnect();
		}
	}
}
