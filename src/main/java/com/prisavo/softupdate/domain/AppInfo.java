package com.prisavo.softupdate.domain;

/** One app entry of the market's api/bao answer: its version code and APK download address. */
public class AppInfo
{
  private Integer version;
  private String downloadAddr;

  public AppInfo(String packageName, Integer version, String downloadAddr)
  {
    this.version = version;
    this.downloadAddr = downloadAddr;
  }

  /**
   * Boxed, so it is null when built with null, and unboxing that throws NullPointerException.
   */
  public Integer getVersion()
  {
    return this.version;
  }

  public String getDownloadAddr()
  {
    return this.downloadAddr;
  }
}
