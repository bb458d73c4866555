/*
 * Holds string and string-array values, read from asset XML files, in static tables shared across
 * the process, and answers lookups by name. initStringResource, called by ResourceUtils, parses
 * every file in a values folder and then every file in the same folder with the device language
 * appended, so localized entries replace the defaults. putAll(InputStream) fills the static
 * tables, while the two-argument putAll copies plain strings into a map the caller supplies. get
 * trims values and can format them with arguments.
 */
package com.prisavo.tools.res;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class is load multiLanguage string from res's file.
 */
public class StringUtils {
	private static Hashtable<String, String> resourceStrs = new Hashtable<String, String>();
	private static Hashtable<String, String[]> resourceStrArrays = new Hashtable<String, String[]>();
	private static String tempStr = null;

	static void initStringResource(Context context, String mValuesPath) {
		// The language code, such as "fr", picks the localized folder.
		String locate = context.getResources().getConfiguration().locale
				.getLanguage();
		AssetManager am = context.getApplicationContext().getAssets();
		InputStream is;
		String values[] = null;

		if(mValuesPath == null){
			mValuesPath = "";
		}
		// The trailing slash is removed so that both folder names can be built. For example,
		// "skin/values/" becomes "skin/values", and with "fr" the second pass reads
		// "skin/values-fr".
		if(mValuesPath.endsWith("/")){
			mValuesPath = mValuesPath.substring(0,mValuesPath.length()-1);
		}
		try {

			values = am.list(mValuesPath);
			if (values != null && values.length > 0) {

				for (String path : values) {
					is = am.open(mValuesPath + "/" + path);
					putAll(is);
				}
			}
			
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		// This runs even if the default folder failed, and because it loads after the defaults, a
		// key present in both keeps the localized text.
		try {
			
			String subLanguagePath = mValuesPath + "-" + locate;
			values = am.list(subLanguagePath);
			if (values != null && values.length > 0) {
				for (String path : values) {
					is = am.open(subLanguagePath + "/" + path);
					putAll(is);
				}
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
	}

	public static void putAll(InputStream is) {

		XmlPullParser xmlPull = Xml.newPullParser();
		try {
			xmlPull.setInput(is, "UTF-8");
			int eventCode = xmlPull.getEventType();
			String subn = null;
			List<String> subl = null;
			while (eventCode != XmlPullParser.END_DOCUMENT) {
				switch (eventCode) {
				case XmlPullParser.START_TAG:
					String tagname = xmlPull.getName();
					if (tagname.equals("string")) {
						String key = xmlPull.getAttributeValue(null, "name");
						String value = xmlPull.nextText();
						// Hashtable refuses null keys and values, so a string element without a
						// name attribute throws a NullPointerException, which these catch blocks
						// do not handle.
						resourceStrs.put(key, value);
					} else if (tagname.equals("string-array")) {
						subn = xmlPull.getAttributeValue(null, "name");
						subl = new ArrayList<String>();
					} else if (tagname.equals("item") && subl != null) {
						subl.add(xmlPull.nextText());
					}
					break;
				case XmlPullParser.END_TAG:
					tagname = xmlPull.getName();
					if (tagname.equals("string-array")) {
						String value[] = new String[subl.size()];
						subl.toArray(value);
						resourceStrArrays.put(subn, value);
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
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static String get(String name) {
		// A missing name gives null; a value found is returned trimmed.
		tempStr = resourceStrs.get(name);
		if (tempStr != null)
			tempStr = tempStr.trim();

		return tempStr;
	}

	public static String[] getArray(String name) {
		return resourceStrArrays.get(name);
	}
	
	public static String get(String name,Object... args) {
		tempStr = resourceStrs.get(name);
		if (tempStr != null)
			tempStr = tempStr.trim();
		// A missing key gives null without formatting; for example, a stored " %d items " with the
		// argument 3 gives "3 items".
		return tempStr == null ? null : String.format(Locale.getDefault(), tempStr,args);
	}
	

	/**
	 * Only the string table is cleared and dropped; the array table keeps its entries.
	 */
	public static void destoryValuesResource() {
		resourceStrs.clear();
		resourceStrs = null;
	}
	
	/**
	 * Copies only string elements into the caller's map, ignoring arrays and items, and closes the
	 * stream when done.
	 */
	public static void putAll(InputStream is, Map<String,String> bd) {
		
		XmlPullParser xmlPull = Xml.newPullParser();
		try {
		    xmlPull.setInput(is, "UTF-8");
		    int eventCode = xmlPull.getEventType();
		    while (eventCode != XmlPullParser.END_DOCUMENT) {
		        switch (eventCode) {
		        case XmlPullParser.START_TAG:
		            String tagName = xmlPull.getName();
		            if (tagName.equals("string")) {
		                String key = xmlPull.getAttributeValue(null, "name");
		                String value = xmlPull.nextText();
		                bd.put(key, value);
		            }
		            break;
		        case XmlPullParser.END_TAG:
		            break;
		        }
		        eventCode = xmlPull.next();
		    }
		} catch (XmlPullParserException e) {
		    e.printStackTrace();
		} catch (IOException e) {
		    e.printStackTrace();
		} finally {
		    try {
		        is.close();
		    } catch (IOException e) {
		        e.printStackTrace();
		    }
		}
	}
}
