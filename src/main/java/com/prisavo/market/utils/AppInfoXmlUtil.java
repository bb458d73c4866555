/*
 * Serialises a list of AppInfo records to an XML string: a content root wraps one appdata element
 * per record, each with fifteen escaped attributes and the record's cnName as its text. Every
 * value goes through esc, so markup characters in the data cannot break the structure.
 */
package com.prisavo.market.utils;

import com.prisavo.wae.utils.Market.AppInfo;

import java.util.List;

public class AppInfoXmlUtil {
public static String toXml(List<AppInfo> list) {
	String xml = "";
	// A null or empty list gives an empty string, not an empty content element.
	if(list == null || list.size() == 0) {
		return "";
	}
	xml += toXmlNode(list);
	return xml;
}


public static String toXmlNode(List<AppInfo> list) {
	StringBuilder xmlStr = new StringBuilder();
	xmlStr.append("<content>");
	for(AppInfo appInfo : list) {
		xmlStr.append(toXmlNode(appInfo));
	}
	xmlStr.append("</content>");
	return xmlStr.toString();
}

public static String toXmlNode(AppInfo appInfo) {
	String xml = "";
	String app_id = " app_id=\"" + esc(appInfo.app_id) + "\"";	
	String ico = " ico=\"" + esc(appInfo.ico) + "\"";
	String updatetime = " updatetime=\"" + esc(appInfo.updatetime) + "\"";
	String lang = " lang=\"" + esc(appInfo.lang) + "\"";
	String platfrom = " platfrom=\"" + esc(appInfo.platfrom) + "\"";
	String isfree = " isfree=\"" + esc(appInfo.isfree) + "\"";
	String device = " device=\"" + esc(appInfo.device) + "\"";
	String apk_name = " apk_name=\"" + esc(appInfo.apk_name) + "\"";
	String apk_size = " apk_size=\"" + esc(appInfo.apk_size) + "\"";
	String model = "  model=\"" + esc(appInfo.model) + "\"";
	String installtime = " installtime=\"" + esc(appInfo.installtime) + "\"";
	String ver_code = " ver_code=\"" + esc(appInfo.ver_code) + "\"";
	String version = " version=\"" + esc(appInfo.version) + "\"";
	String description = " description=\"" + esc(appInfo.description) + "\"";	
	String cate_id = " cate_id=\"" + esc(appInfo.cate_id) + "\"";
	String name = esc(appInfo.cnName);
	xml = "<appdata" + app_id + ico + updatetime +lang + platfrom + isfree + device + 
						apk_name + apk_size + model + installtime + ver_code + 
						version + description + cate_id + ">" + 
			  name + "</appdata>"; 
	return xml;
}

private static String esc(Object value) {
	// String.valueOf turns a null field into the text "null", so missing values show up as "null"
	// rather than as empty attributes; a number such as 3 becomes "3".
	String s = String.valueOf(value);
	// The ampersand is replaced first so the entities added after it are not escaped twice, e.g.
	// "a<b" becomes "a&lt;b" and not "a&amp;lt;b".
	return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
			.replace("\"", "&quot;").replace("'", "&apos;");
}
}
