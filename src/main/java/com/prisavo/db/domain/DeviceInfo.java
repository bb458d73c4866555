package com.prisavo.db.domain;

/**
 * One row of the device_info table: a named status value.
 */
public class DeviceInfo {
    public String name;
    public String statusDetailInfo;

    /**
     * Fields are public and mutable; the constructor stores both as given, null included.
     */
    public DeviceInfo(String name, String statusDetailInfo) {
        this.name = name;
        this.statusDetailInfo = statusDetailInfo;
    }
}
