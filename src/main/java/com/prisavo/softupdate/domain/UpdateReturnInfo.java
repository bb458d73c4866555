package com.prisavo.softupdate.domain;

/** Result of a blocking self-update: whether it installed, and where the APK was saved. */
public class UpdateReturnInfo
{
  /**
   * Plain public fields: false and null until the update code sets them.
   */
  public boolean returnStatus;
  public String downloadFileAbsolutePath;
}
