/*
 * Checks a remote market for a newer build of an installed package, downloads it to a local file
 * and hands it to the installer. Lookups build query URLs from two static addresses that
 * setMarketAddr rewrites, open them through getNetDataInputStream and scan the XML reply with a
 * pull parser. "info" elements map device type names to ids, and exactly one "appdata" element
 * yields an AppInfo. updateSoftWithBlock chains these steps, and failures come back as null, -1 or
 * false.
 */
package com.prisavo.softupdate.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import com.prisavo.softupdate.domain.AppInfo;
import com.prisavo.softupdate.domain.DeviceType;
import com.prisavo.softupdate.domain.UpdateReturnInfo;
import com.prisavo.tools.ApkInstallUtil;
import com.prisavo.tools.CommandExecutor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SoftUpdateUtil
{
  private static final boolean DEBUG = true;
  public static final String hasDownloadAndInstallApk_tag = "HAS_DOWNLOADANDINSTALLAPK_TAG";
  /**
   * These defaults stay in use until setMarketAddr replaces both.
   */
  private static String mBaseAppDataAddr = "http://market.example/index.php/api/bao?";
  private static String mDeviceTypesUrlStr = "http://market.example/index.php/api/getversion";
  private static SoftUpdateUtil mSoftUpdateUtil = null;
  public static final String sp_name_tag = "SOFTUPDATE_SP";
  private static final String TAG = "SoftUpdate";
  private Context mCon = null;

  private SoftUpdateUtil(Context context)
  {
    this.mCon = context;
  }

  /**
   * Both endpoints are rebuilt from one base by appending fixed paths, so the base must not end
   * with a slash. Because the fields are static, every later lookup on the shared instance uses
   * the new base.
   */
  public static void setMarketAddr(String marketAddr)
  {
    mBaseAppDataAddr = marketAddr + "/index.php/api/bao?";
    mDeviceTypesUrlStr = marketAddr + "/index.php/api/getversion";
  }

  /**
   * The instance is created lazily on the first call and keeps that call's context; contexts
   * passed later are ignored.
   */
  public static SoftUpdateUtil getSoftUpdateUtil(Context context)
  {
    if (mSoftUpdateUtil == null)
      mSoftUpdateUtil = new SoftUpdateUtil(context);
    return mSoftUpdateUtil;
  }

  /**
   * The steps run in a fixed order: read the installed versionCode, resolve the device type id,
   * fetch remote AppInfo, compare versions, pick a target file, download it, then install. Any
   * failing step returns returnStatus false. All network work blocks the calling thread.
   */
  private UpdateReturnInfo updateSoftWithBlock(String deviceTypeName, String packageName, String saveDirectory)
  {
    UpdateReturnInfo returnInfo = new UpdateReturnInfo();
    PackageInfo packageInfo;
    try
    {
      packageInfo = this.mCon.getPackageManager().getPackageInfo(packageName, 0);
      if (packageInfo == null)
      {
        returnInfo.returnStatus = false;
        return returnInfo;
      }
    }
    catch (PackageManager.NameNotFoundException e)
    {
      returnInfo.returnStatus = false;
      return returnInfo;
    }
    // getDeviceType reports both "no match" and network or parse failure as -1.
    int deviceTypeId = getDeviceType(deviceTypeName);
    if (deviceTypeId == -1)
    {
      returnInfo.returnStatus = false;
      return returnInfo;
    }
    AppInfo appInfo = getDownloadAppInfo(packageName, Integer.valueOf(deviceTypeId));
    if (appInfo == null)
    {
      returnInfo.returnStatus = false;
      return returnInfo;
    }
    int curVersionCode = packageInfo.versionCode;
    // For example, an installed versionCode 5 against a remote version 5 stops here, while a
    // remote version 6 goes on to the download.
    if (curVersionCode >= appInfo.getVersion().intValue())
    {
      Log.d("SoftUpdate", "Cur Version Code is " + curVersionCode + ", it's newer than " + appInfo.getVersion());
      returnInfo.returnStatus = false;
      return returnInfo;
    }
    File apkFile = getWillDownloadFile(saveDirectory);
    boolean downloaded = downloadFile(appInfo.getDownloadAddr(), apkFile);
    // apkFile is null only when no save directory was given and the context is null.
    if ((apkFile != null) && (downloaded))
    {
      if (!ApkInstallUtil.installApk(this.mCon, apkFile))
      {
        returnInfo.returnStatus = false;
        return returnInfo;
      }
      returnInfo.returnStatus = true;
      // On success the path of the downloaded apk is handed back to the caller.
      returnInfo.downloadFileAbsolutePath = apkFile.getAbsolutePath();
      return returnInfo;
    }
    returnInfo.returnStatus = false;
    return returnInfo;
  }

  /**
   * Returns null when the package is not installed, when the device type name is unknown or
   * unreachable, or when the remote reply lacks exactly one appdata element.
   */
  @Deprecated
  public AppInfo getUpdateAppInfo(String deviceTypeName, String packageName)
  {
    PackageInfo packageInfo;
    try
    {
      packageInfo = this.mCon.getPackageManager().getPackageInfo(packageName, 0);
    }
    catch (PackageManager.NameNotFoundException e)
    {
      return null;
    }
    if (packageInfo == null)
      return null;
    int deviceTypeId = getDeviceType(deviceTypeName);
    if (deviceTypeId == -1)
      return null;
    return getDownloadAppInfo(packageName, Integer.valueOf(deviceTypeId));
  }

  /**
   * This form queries by package name alone, with no model id in the URL.
   */
  public AppInfo getUpdateAppInfo(String packageName)
  {
    return getDownloadAppInfo(packageName);
  }

  /**
   * The list is created at START_DOCUMENT. Each "info" element's id and name become one
   * DeviceType, which is added at its end tag. On an exception the method returns what it has
   * gathered so far: null if the failure came before parsing began, and a partial list otherwise.
   * A non-numeric id raises NumberFormatException at construction and ends the scan there.
   */
  @Deprecated
  public List<DeviceType> getDeviceTypes()
  {
    ArrayList<DeviceType> deviceTypes = null;
    try
    {
      HttpURLConnection connection = (HttpURLConnection)new URL(mDeviceTypesUrlStr).openConnection();
      connection.setConnectTimeout(5000);
      InputStream input = connection.getInputStream();
      XmlPullParser parser = Xml.newPullParser();
      parser.setInput(input, "UTF-8");
      DeviceType deviceType = null;
      for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next())
      {
        switch (eventType)
        {
        case XmlPullParser.START_DOCUMENT:
          deviceTypes = new ArrayList<DeviceType>();
          break;
        case XmlPullParser.START_TAG:
          if (parser.getName().equalsIgnoreCase("info"))
          {
            deviceType = new DeviceType();
            deviceType.deviceTypeID = new Integer(parser.getAttributeValue(null, "id"));
            deviceType.deviceTypeName = parser.getAttributeValue(null, "name");
          }
          break;
        case XmlPullParser.END_TAG:
          if ((parser.getName().equalsIgnoreCase("info")) && (deviceType != null))
          {
            deviceTypes.add(deviceType);
            deviceType = null;
          }
          break;
        }
      }
      input.close();
      return deviceTypes;
    }
    catch (NumberFormatException e)
    {
      e.printStackTrace();
      return deviceTypes;
    }
    catch (MalformedURLException e)
    {
      e.printStackTrace();
      return deviceTypes;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      return deviceTypes;
    }
    catch (XmlPullParserException e)
    {
      e.printStackTrace();
      return deviceTypes;
    }
  }

  @Deprecated
  public int getDeviceType(String deviceTypeName)
  {
    // A null name is answered with -1 without any network call.
    if (deviceTypeName == null)
      return -1;
    try
    {
      InputStream input = getNetDataInputStream(mDeviceTypesUrlStr);
      if (input == null)
        return -1;
      XmlPullParser parser = Xml.newPullParser();
      parser.setInput(input, "UTF-8");
      for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next())
      {
        // The tag name is matched case-insensitively, but the name attribute must equal
        // deviceTypeName exactly.
        if ((eventType != XmlPullParser.START_TAG) || (!parser.getName().equalsIgnoreCase("info")) || (!deviceTypeName.equals(parser.getAttributeValue(null, "name"))))
          continue;
        String id = parser.getAttributeValue(null, "id");
        if (id != null)
        {
          try
          {
            return new Integer(parser.getAttributeValue(null, "id")).intValue();
          }
          catch (NumberFormatException e)
          {
            // A non-numeric id is logged, and scanning goes on to later matching elements.
            log("get id when case an exception " + id);
            e.printStackTrace();
          }
        }
      }
      input.close();
    }
    catch (MalformedURLException e)
    {
      e.printStackTrace();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    catch (XmlPullParserException e)
    {
      e.printStackTrace();
    }
    return -1;
  }

  /**
   * deviceTypeId must be non-null, because its toString is called while the URL is built. For
   * package "a.b" and id 3, the query appended to the base is "bao=a.b&model_id=3".
   */
  public AppInfo getDownloadAppInfo(String packageName, Integer deviceTypeId)
  {
    if (packageName == null)
    {
      Log.w("SoftUpdate", "SoftUpdate--> Package Name can't be null ");
      return null;
    }
    try
    {
      String appDataUrl = mBaseAppDataAddr + "bao=" + packageName + "&model_id=" + deviceTypeId.toString();
      log("appDataUrl--->" + appDataUrl);
      InputStream input = getNetDataInputStream(appDataUrl);
      if (input == null)
        return null;
      XmlPullParser parser = Xml.newPullParser();
      parser.setInput(input, "UTF-8");
      int count = 0;
      AppInfo appInfo = null;
      for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next())
      {
        if ((eventType != XmlPullParser.START_TAG) || (!parser.getName().equalsIgnoreCase("appdata")))
          continue;
        count++;
        String version = parser.getAttributeValue(null, "version");
        log(parser.getAttributeValue(null, "download"));
        log("+++" + version + "+++");
        if ((version != null) && (version.trim().length() > 0))
        {
          // In this overload a non-numeric version is not caught here, so the
          // NumberFormatException leaves the method.
          int versionCode = new Integer(version.trim()).intValue();
          appInfo = new AppInfo(packageName, Integer.valueOf(versionCode), parser.getAttributeValue(null, "download"));
        }
      }
      log("count" + count);
      // Exactly one appdata element is accepted. If that single element has a missing or blank
      // version, appInfo is still null and null is returned. Two elements give count 2, log an
      // error and fall through to null.
      if (count == 1)
        return appInfo;
      if (count == 0)
        Log.w("SoftUpdate", "SoftUpdate--> No App Data");
      else
        Log.e("SoftUpdate", "SoftUpdate-->App Data Count is " + count + (count > 1 ? " It't too more " : " Count Error"));
      input.close();
    }
    catch (MalformedURLException e)
    {
      e.printStackTrace();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    catch (XmlPullParserException e)
    {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Works like the two-argument form without a model id, but a version that fails to parse is
   * logged per element instead of escaping.
   */
  public AppInfo getDownloadAppInfo(String packageName)
  {
    if (packageName == null)
    {
      Log.w("SoftUpdate", "SoftUpdate--> Package Name can't be null ");
      return null;
    }
    try
    {
      String appDataUrl = mBaseAppDataAddr + "bao=" + packageName;
      log("appDataUrl--->" + appDataUrl);
      InputStream input = getNetDataInputStream(appDataUrl);
      if (input == null)
        return null;
      XmlPullParser parser = Xml.newPullParser();
      parser.setInput(input, "UTF-8");
      int count = 0;
      AppInfo appInfo = null;
      for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next())
      {
        if ((eventType != XmlPullParser.START_TAG) || (!parser.getName().equalsIgnoreCase("appdata")))
          continue;
        count++;
        String version = parser.getAttributeValue(null, "version");
        log(parser.getAttributeValue(null, "download"));
        log("+++" + version + "+++");
        if ((version != null) && (version.trim().length() > 0))
        {
          try
          {
            int versionCode = new Integer(version.trim()).intValue();
            appInfo = new AppInfo(packageName, Integer.valueOf(versionCode), parser.getAttributeValue(null, "download"));
          }
          catch (NumberFormatException e)
          {
            // appInfo keeps its previous value, so a single appdata element with a bad version
            // yields null.
            Log.e("SoftUpdate", "Version Parse Occur Error." + e.getMessage());
          }
        }
      }
      log("count" + count);
      if (count == 1)
        return appInfo;
      if (count == 0)
        Log.w("SoftUpdate", "SoftUpdate--> No App Data");
      else
        Log.e("SoftUpdate", "SoftUpdate-->App Data Count is " + count + (count > 1 ? " It't too more " : " Count Error"));
      input.close();
    }
    catch (MalformedURLException e)
    {
      e.printStackTrace();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    catch (XmlPullParserException e)
    {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Picks the target apk path in one of three places. If saveDirectory is null, it uses a folder
   * on external storage when that storage is mounted and a probe write succeeds. Otherwise it uses
   * the download folder in the app's data directory. A given directory is used as is.
   */
  public File getWillDownloadFile(String saveDirectory)
  {
    // The name comes from the current milliseconds, so calls made in different milliseconds get
    // distinct files.
    String apkFileName = System.currentTimeMillis() + ".apk";
    File saveDir;
    File apkFile;
    if (saveDirectory == null)
    {
      if (this.mCon == null)
      {
        Log.d("SoftUpdate", "SoftUpdate-->Context can't be null ");
        return null;
      }
      // "mounted" is the value of Environment.MEDIA_MOUNTED.
      if (Environment.getExternalStorageState().equals("mounted"))
      {
        saveDir = new File(Environment.getExternalStorageDirectory() + "/prisavo");
        if (!saveDir.exists())
          saveDir.mkdirs();
        apkFile = new File(saveDir, apkFileName);
        try
        {
          // The probe creates the empty file up front.
          if (!apkFile.exists())
            apkFile.createNewFile();
          // Fails when the external storage is not writable
          new FileOutputStream(apkFile);
        }
        catch (IOException e)
        {
          e.printStackTrace();
          // If the probe on external storage throws, the file moves to the app's data directory.
          saveDir = new File(getDownloadPathInData());
          if (!saveDir.exists())
            saveDir.mkdirs();
          apkFile = new File(getDownloadPathInData(), apkFileName);
        }
      }
      else
      {
        saveDir = new File(getDownloadPathInData());
        if (!saveDir.exists())
          saveDir.mkdirs();
        apkFile = new File(getDownloadPathInData(), apkFileName);
      }
    }
    else
    {
      // The given directory is not created here; the check below creates it.
      saveDir = new File(saveDirectory);
      apkFile = new File(saveDir, apkFileName);
    }
    // For a given directory that does not exist yet, this creates it and sets mode 777. The
    // default directories were already created above, so they reach this only if that earlier
    // mkdirs failed.
    if (!saveDir.exists())
    {
      saveDir.mkdirs();
      CommandExecutor.changeFilesModeQuicklyForAndroid(saveDir, "777");
    }
    Log.d("SoftUpdate", "Apk Save path is :" + apkFile.getAbsolutePath());
    return apkFile;
  }

  /**
   * Copies the whole response body into saveFile and then sets mode 644 on the file and 755 on its
   * parent directory. Returns false if the stream cannot be opened or any I/O step throws.
   */
  public boolean downloadFile(String downloadAddr, File saveFile)
  {
    try
    {
      InputStream input = getNetDataInputStream(downloadAddr);
      if (input == null)
        return false;
      FileOutputStream output = new FileOutputStream(saveFile);
      // copyLarge reads until end of stream, so the file size is not limited to an int.
      IOUtils.copyLarge(input, output);
      output.close();
      input.close();
      CommandExecutor.changeFilesMode(saveFile, "644");
      CommandExecutor.changeFilesMode(saveFile.getParentFile(), "755");
      return true;
    }
    catch (FileNotFoundException e)
    {
      Log.w("SoftUpdate", "SoftUpdate--> Download Error");
      e.printStackTrace();
      return false;
    }
    catch (IOException e)
    {
      Log.w("SoftUpdate", "SoftUpdate--> Download Error");
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Returns null on a malformed URL or any I/O failure, and every caller treats null as failure.
   * HttpURLConnection.getInputStream also throws for HTTP error statuses, so those become null
   * too.
   */
  private InputStream getNetDataInputStream(String urlStr)
  {
    try
    {
      HttpURLConnection connection = (HttpURLConnection)new URL(urlStr).openConnection();
      // Only the connect phase has a 5 second limit; reads use the connection's default timeout.
      connection.setConnectTimeout(5000);
      return connection.getInputStream();
    }
    catch (MalformedURLException e)
    {
      e.printStackTrace();
    }
    catch (IOException e)
    {
      Log.e("SoftUpdate", "Net Error or Url Error");
      e.printStackTrace();
    }
    return null;
  }

  public boolean deleteDownloadApk()
  {
    return false;
  }

  public String getDownloadPathInData()
  {
    // The path is under the app's private data directory and is built from the package name of the
    // stored context.
    return "/data/data/" + this.mCon.getPackageName() + "/download";
  }

  private void log(String msg)
  {
    Log.d("SoftUpdate", "SoftUpdate--> " + msg);
  }
}
