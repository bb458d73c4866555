package com.prisavo.softupdate.domain;

/** One app entry of the market's api/bao answer: its version code and APK download address. */
public class AppInfo
{
  private Integer version;
  private String downloadAddr;

  public AppInfo(String paramString1, Integer paramInteger, String paramString2)
  {
    this.version = paramInteger;
    this.downloadAddr = paramString2;
  }

  public Integer getVersion()
  {
    return this.version;
  }

  public String getDownloadAddr()
  {
    return this.downloadAddr;
  }
}
