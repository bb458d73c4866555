/*
 * Parses string-resource XML into an Android Bundle, taking string, string-array and boolean item
 * elements from a file, a directory of files, one asset, an asset folder or a raw stream. Each
 * entry point opens the streams and hands them to putAll, which walks the XML with a pull parser,
 * writes the entries into the Bundle and closes the stream. When several files feed one Bundle, a
 * later key replaces an earlier one. A parse error is printed and the entries read before it are
 * kept, while an IOException while opening gives null.
 */
package com.prisavo.tools.res;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class String2Util {

	public static Bundle parseFile2Bundle(Context ctx, File file) {
		try {
			// A null or unreadable file gives null rather than an empty Bundle.
			if (file == null || !file.canRead()) {
				return null;
			}
			Bundle bundle = new Bundle();
			if (file.isFile()) {
				InputStream is = new FileInputStream(file);
				putAll(is, bundle);
			}else {
			    //文件夹
			    File [] files = file.listFiles();
			    for(File f : files){
                	InputStream is = new FileInputStream(f);
                	putAll(is, bundle);
			    }
			}

			return bundle;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static Bundle parseAssetsResFile2Bundle(Context ctx,String path) {
		AssetManager am = ctx.getApplicationContext().getAssets();
		InputStream is;
		try {
			is = am.open(path);
			Bundle bundle = new Bundle();
		    String2Util.putAll(is, bundle);
			return bundle;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static Bundle parseAssetsResFiles2Bundle(Context ctx,String dir) {
		AssetManager am = ctx.getApplicationContext().getAssets();

		try {
			// AssetManager.list returns names relative to dir, so each path is rebuilt as dir +
			// "/" + name. An empty folder gives an empty Bundle.
			String [] files = am.list(dir);
			Bundle bundle = new Bundle();
			if(files != null  && files.length > 0){
				for(String path : files ){
					InputStream is;
					is = am.open(dir + "/" + path);
					String2Util.putAll(is, bundle);
				}
			}
			return bundle;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * The caller's stream is closed by putAll.
	 */
	public static Bundle parseResStream2Bundle(InputStream is) {
		Bundle bundle = new Bundle();
		putAll(is, bundle);
		return bundle;
	}
	
	private static void putAll(InputStream is, Bundle bd) {

		XmlPullParser xmlPull = Xml.newPullParser();
		try {
			xmlPull.setInput(is, "UTF-8");
			int eventCode = xmlPull.getEventType();
			// subn and subl hold the name and items of the string-array that is currently open;
			// subl is null outside an array.
			String subn = null;
			List<String> subl = null;
			while (eventCode != XmlPullParser.END_DOCUMENT) {
				switch (eventCode) {
				case XmlPullParser.START_TAG:
					String tagName = xmlPull.getName();
					if (tagName.equals("string")) {
						String key = xmlPull.getAttributeValue(null, "name");
						// nextText reads the element's text and moves the parser to its end tag.
						String value = xmlPull.nextText();
						bd.putString(key, value);
					} else if (tagName.equals("string-array")) {
						subn = xmlPull.getAttributeValue(null, "name");
						subl = new ArrayList<String>();
					} else if (tagName.equals("item")) {
						String name = xmlPull.getAttributeValue(null, "name");
						String type = xmlPull.getAttributeValue(null, "type");
						// An item with a name is a value on its own, and only type "bool" is
						// stored. parseBoolean turns anything except "true" (in any case) into
						// false; for example, <item name="debug" type="bool">true</item> stores
						// debug=true. An item without a name is added to the open array.
						if(name != null){
							if (type != null && type.equals("bool")) {
								bd.putBoolean(name, Boolean.parseBoolean(xmlPull.nextText()));
							}
						}else if (subl != null){
							subl.add(xmlPull.nextText());
						}
						
						
					}
					break;
				case XmlPullParser.END_TAG:
					tagName = xmlPull.getName();
					// Closing an array copies its items into a String[] stored under the array's
					// name, then resets the pair for the next array.
					if (tagName.equals("string-array")) {
						String value[] = new String[subl.size()];
						subl.toArray(value);
						bd.putStringArray(subn, value);
						subl = null;
						subn = null;
					}
					break;
				}
				eventCode = xmlPull.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The stream is closed here even after a parse error.
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
