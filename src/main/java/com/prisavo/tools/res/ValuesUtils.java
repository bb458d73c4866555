/*
 * Loads Android-style values XML from the app's assets into static tables of strings, string
 * arrays and booleans, then serves them by name. initStringResource lists an asset folder and
 * passes each file to putAll, which pull-parses it into the shared tables. The getters only read
 * those tables, so loading must run before lookups. A later entry with the same name replaces an
 * earlier one.
 */
package com.prisavo.tools.res;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ValuesUtils {
	private static Hashtable<String, String> stringResources = new Hashtable<String, String>();
	private static Hashtable<String,Boolean> booleanResources = new Hashtable<String, Boolean>();
	private static Hashtable<String,String[]> resourceStrArrays = new Hashtable<String, String[]>();
	private static String tempStr = null;

	public static void initStringResource(Context context,String path) {
		AssetManager assetManager = context.getApplicationContext().getAssets();
		if(path == null)
			path = "";
		try {
			String[] fileList = assetManager.list(path);
			if(fileList != null && fileList.length > 0)
				for (String string : fileList) {
					// The stream opened here is closed by putAll's finally block, even when
					// parsing fails.
					putAll(assetManager.open(path+"/"+string));
				}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void putAll(InputStream in) {
		XmlPullParser pullParser = Xml.newPullParser();
		try {
			ArrayList<String> list = null;
			String key = null;
			pullParser.setInput(in, "UTF-8");
			int event = pullParser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_TAG:
					String name = pullParser.getName();
					if (name.equals("string")) {
						stringResources.put(
								pullParser.getAttributeValue(null, "name"),
								pullParser.nextText());
					} else if(name.equals("string-array")){
						// A string-array start tag opens a fresh list under its name. Nameless
						// item elements are appended to it until the matching end tag.
						key = pullParser.getAttributeValue(null, "name");
						list = new ArrayList<String>();
					} else if(name.equals("item")){
						String itemName = pullParser.getAttributeValue(null, "name");
						String type = pullParser.getAttributeValue(null, "type");
						// A nameless item is kept only while an array is open. A named item is
						// stored only when its type is "bool". parseBoolean maps "true" in any
						// case to true and anything else to false, so "yes" gives false.
						if(itemName == null){
							if(list != null) list.add(pullParser.nextText());
						}else if(type != null){
							if(type.equals("bool")){
								booleanResources.put(itemName, Boolean.parseBoolean(pullParser.nextText()));
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					name = pullParser.getName();
					if(name.equals("string-array")){
						// Copies the collected items in document order. Resetting key and list
						// afterwards means stray items after the array are dropped.
						String[] array = new String[list.size()];
						list.toArray(array);
						resourceStrArrays.put(key,array);
						key = null;
						list = null;
					}
					break;
				}
				event = pullParser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static String get(String key) {
		// Returns the stored text with surrounding whitespace trimmed, or null for an unknown key.
		tempStr = stringResources.get(key);
		if (tempStr != null)
			tempStr = tempStr.trim();
		return tempStr;
	}
	
	public static String[] getArray(String key){
		return resourceStrArrays.get(key);
	}
	
	public static Boolean getBoolean(String key){
		return booleanResources.get(key);
	}

	public static String get(String key, Object... args) {
		tempStr = stringResources.get(key);
		if (tempStr != null)
			tempStr = tempStr.trim();
		// Formats with the default locale, so "%d items" with 3 gives "3 items".
		return tempStr == null ? null : String.format(Locale.getDefault(), tempStr, args);
	}

	public static void destoryValuesResource() {
		// Only the string table is emptied; arrays and booleans keep their entries.
		stringResources.clear();
		stringResources = null;
	}

	/**
	 * Reads only string elements into the caller's map and leaves the static tables untouched.
	 */
	public static void putAll(InputStream in, Map<String, String> instance) {
		XmlPullParser pullParser = Xml.newPullParser();
		try {
			pullParser.setInput(in, "UTF-8");
			int event = pullParser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_TAG:
					if (pullParser.getName().equals("string")) {
						instance.put(pullParser.getAttributeValue(null, "name"),
								pullParser.nextText());
					}
					break;
				}
				event = pullParser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
