package com.prisavo.market.utils;

import com.prisavo.wae.utils.Market.AppInfo;

import java.util.List;

public class AppInfoXmlUtil {
public static String toXml(List<AppInfo> list) {
	String xml = "";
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
	String app_id = " app_id=\"" + appInfo.app_id + "\"";	
	String ico = " ico=\"" + appInfo.ico + "\"";
	String updatetime = " updatetime=\"" + appInfo.updatetime + "\"";
	String lang = " lang=\"" + appInfo.lang + "\"";
	String platfrom = " platfrom=\"" + appInfo.platfrom + "\"";
	String isfree = " isfree=\"" + appInfo.isfree + "\"";
	String device = " device=\"" + appInfo.device + "\"";
	String apk_name = " apk_name=\"" + appInfo.apk_name + "\"";
	String apk_size = " apk_size=\"" + appInfo.apk_size + "\"";
	String model = "  model=\"" + appInfo.model + "\"";
	String installtime = " installtime=\"" + appInfo.installtime + "\"";
	String ver_code = " ver_code=\"" + appInfo.ver_code + "\"";
	String version = " version=\"" + appInfo.version + "\"";
	String description = " description=\"" + appInfo.description + "\"";	
	String cate_id = " cate_id=\"" + appInfo.cate_id + "\"";
	String name = appInfo.cnName;
	xml = "<appdata" + app_id + ico + updatetime +lang + platfrom + isfree + device + 
						apk_name + apk_size + model + installtime + ver_code + 
						version + description + cate_id + ">" + 
			  name + "</appdata>"; 
	return xml;
}
}
