/*
 * Fetches a URL with HTTP GET and returns its body as a raw stream, a decoded Bitmap or a String.
 * getStreamFromUrl makes the request with caching off and with both timeouts taken from one shared
 * static seconds value; the other two methods build on it. I/O errors and any status other than
 * 200 come back as null rather than as an exception.
 */
package com.talmefen.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

public class NetTool {

	private final static String TAG = NetTool.class.getCanonicalName();
	private static int TIME_OUT = 30;
	/**
	 * The value is in seconds; the default is 30 s per timeout.
	 */
	public static void setTimeOut(int seconds){
		TIME_OUT = seconds;
	}

	public static Bitmap getBitmapFromWeb(String url){

		Bitmap bitmap = null;

		InputStream stream = getStreamFromUrl(url);

		if(stream != null){
			BufferedInputStream bis;
			try {
				bis = new BufferedInputStream(stream, 1024);
				// decodeStream returns null for data it cannot decode, so the caller also gets
				// null in that case.
				bitmap = BitmapFactory.decodeStream(bis);
				bis.close();
			} catch (IOException e) {
				bitmap = null;
			}
		}

		return bitmap;
	}

	public static String getStringFromUrl(String url){
		String ret = null;
		InputStream stream = getStreamFromUrl(url);
		if(stream != null){
	        try {
	        	 // IOUtils.toString without a charset decodes with the platform default charset.
	        	 return IOUtils.toString(stream);
			} catch (IOException e) {
				ret = null;
			}
		}
		return ret;
	}

	public static InputStream getStreamFromUrl(String url){
		URL u;
		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			u = new URL(url);
			conn = (HttpURLConnection)u.openConnection();
    		conn.setUseCaches(false);
            conn.setDefaultUseCaches(false);

			// Seconds become milliseconds, so the default of 30 gives 30000 ms for connecting and
			// the same again for each read.
			conn.setConnectTimeout(TIME_OUT*1000);
			conn.setReadTimeout(TIME_OUT*1000);
			conn.setRequestMethod("GET");
			if(conn.getResponseCode() == 200)
				is = conn.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return is;
	}
}
