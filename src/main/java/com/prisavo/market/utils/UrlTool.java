/*
 * Fetches a URL with a plain GET and returns the body as a raw stream, a decoded Bitmap or a
 * String, giving null when the status is not 200 or any I/O step fails.
 */
package com.prisavo.market.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

public class UrlTool {
	private static final String TAG = "TalmefenMarketPlugin";
	private static int TIME_OUT = 1000 * 30;

	public static void setTimeOut(int timeOut) {
		TIME_OUT = timeOut;
	}

	public static Bitmap getBitmapFromWeb(String bitmapUrlString) {
		InputStream in = getStreamFromUrl(bitmapUrlString);
		if (in != null) {
			try {
				BufferedInputStream bis = new BufferedInputStream(in, 1024);
				// decodeStream returns null for data that is not a decodable image, and that null
				// is passed straight back to the caller.
				Bitmap bitmap = BitmapFactory.decodeStream(bis);
				bis.close();
				return bitmap;
			} catch (IOException e) {
				return null;
			}
		} else {
			return null;
		}
	}

	public static String getStringFromUrl(String bitmapUrlString) {
		InputStream in = getStreamFromUrl(bitmapUrlString);
		if (in != null) {
			try {
				// Decodes with the platform default charset; the finally block closes the stream
				// whether or not reading succeeds.
				return org.apache.commons.io.IOUtils.toString(in);
			} catch (IOException e) {
				return null;
			} finally {
				IOUtils.closeQuietly(in);
			}
		} else {
			return null;
		}
	}

	public static InputStream getStreamFromUrl(String urlString) {
		URL url;
		try {
			url = new URL(urlString);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			/* 设置缓存 */
			connection.setUseCaches(false);
			connection.setDefaultUseCaches(false);

			connection.setConnectTimeout(20 * 1000);
			connection.setReadTimeout(20 * 1000);
			connection.setRequestMethod("GET");
			InputStream inputStream = null;
			// Only status 200 gives a stream, and the caller then owns it and must close it; any
			// other status falls through to null.
			if (connection.getResponseCode() == 200) {
				inputStream = connection.getInputStream();
				return inputStream;
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
