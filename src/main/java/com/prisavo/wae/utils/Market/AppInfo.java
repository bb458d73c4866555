package com.prisavo.wae.utils.Market;

/**
 * One app of the market: as the market server lists it and as the installed-app table keeps it.
 * Sorted newest install first.
 */
public class AppInfo implements Comparable<AppInfo> {
    public String app_id;
    public String ico = "";
    public String updatetime;
    public String lang;
    public String platfrom;
    public String isfree;
    public String device;
    public String apk_name = "";
    public String apk_size;
    public String model;
    public long installtime;
    public int ver_code;
    public String version;
    public String description;
    public String cate_id;
    public String cnName;

    @Override
    public int compareTo(AppInfo other) {
        return Long.compare(other.installtime, installtime);
    }
}
