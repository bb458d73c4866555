package com.prisavo.softupdate.domain;

/** One device model of the market's api/getversion answer (&lt;info id name/&gt;). */
public class DeviceType
{
  /**
   * Boxed and public: left unset, deviceTypeID is null, not zero.
   */
  public Integer deviceTypeID;
  public String deviceTypeName;
}
