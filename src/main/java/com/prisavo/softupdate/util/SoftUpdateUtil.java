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

  public static void setMarketAddr(String marketAddr)
  {
    mBaseAppDataAddr = marketAddr + "/index.php/api/bao?";
    mDeviceTypesUrlStr = marketAddr + "/index.php/api/getversion";
  }

  public static SoftUpdateUtil getSoftUpdateUtil(Context context)
  {
    if (mSoftUpdateUtil == null)
      mSoftUpdateUtil = new SoftUpdateUtil(context);
    return mSoftUpdateUtil;
  }

  private UpdateReturnInfo updateSoftWithBlock(String deviceTypeName, String packageName, String saveDirectory)
  {
    UpdateReturnInfo localUpdateReturnInfo = new UpdateReturnInfo();
    PackageInfo localPackageInfo;
    try
    {
      localPackageInfo = this.mCon.getPackageManager().getPackageInfo(packageName, 0);
      if (localPackageInfo == null)
      {
        localUpdateReturnInfo.returnStatus = false;
        return localUpdateReturnInfo;
      }
    }
    catch (PackageManager.NameNotFoundException localNameNotFoundException)
    {
      localUpdateReturnInfo.returnStatus = false;
      return localUpdateReturnInfo;
    }
    int i = getDeviceType(deviceTypeName);
    if (i == -1)
    {
      localUpdateReturnInfo.returnStatus = false;
      return localUpdateReturnInfo;
    }
    AppInfo localAppInfo = getDownloadAppInfo(packageName, Integer.valueOf(i));
    if (localAppInfo == null)
    {
      localUpdateReturnInfo.returnStatus = false;
      return localUpdateReturnInfo;
    }
    int j = localPackageInfo.versionCode;
    if (j >= localAppInfo.getVersion().intValue())
    {
      Log.d("SoftUpdate", "Cur Version Code is " + j + ", it's newer than " + localAppInfo.getVersion());
      localUpdateReturnInfo.returnStatus = false;
      return localUpdateReturnInfo;
    }
    File localFile = getWillDownloadFile(saveDirectory);
    boolean bool = downloadFile(localAppInfo.getDownloadAddr(), localFile);
    if ((localFile != null) && (bool))
    {
      if (!ApkInstallUtil.installApk(this.mCon, localFile))
      {
        localUpdateReturnInfo.returnStatus = false;
        return localUpdateReturnInfo;
      }
      localUpdateReturnInfo.returnStatus = true;
      localUpdateReturnInfo.downloadFileAbsolutePath = localFile.getAbsolutePath();
      return localUpdateReturnInfo;
    }
    localUpdateReturnInfo.returnStatus = false;
    return localUpdateReturnInfo;
  }

  @Deprecated
  public AppInfo getUpdateAppInfo(String deviceTypeName, String packageName)
  {
    PackageInfo localPackageInfo;
    try
    {
      localPackageInfo = this.mCon.getPackageManager().getPackageInfo(packageName, 0);
    }
    catch (PackageManager.NameNotFoundException localNameNotFoundException)
    {
      return null;
    }
    if (localPackageInfo == null)
      return null;
    int i = getDeviceType(deviceTypeName);
    if (i == -1)
      return null;
    return getDownloadAppInfo(packageName, Integer.valueOf(i));
  }

  public AppInfo getUpdateAppInfo(String packageName)
  {
    AppInfo localAppInfo = getDownloadAppInfo(packageName);
    return localAppInfo;
  }

  @Deprecated
  public List<DeviceType> getDeviceTypes()
  {
    ArrayList<DeviceType> localArrayList = null;
    try
    {
      HttpURLConnection localHttpURLConnection = (HttpURLConnection)new URL(mDeviceTypesUrlStr).openConnection();
      localHttpURLConnection.setConnectTimeout(5000);
      InputStream localInputStream = localHttpURLConnection.getInputStream();
      XmlPullParser localXmlPullParser = Xml.newPullParser();
      localXmlPullParser.setInput(localInputStream, "UTF-8");
      DeviceType localDeviceType = null;
      for (int i = localXmlPullParser.getEventType(); i != 1; i = localXmlPullParser.next())
      {
        switch (i)
        {
        case 0:
          localArrayList = new ArrayList<DeviceType>();
          break;
        case 2:
          if (localXmlPullParser.getName().equalsIgnoreCase("info"))
          {
            localDeviceType = new DeviceType();
            localDeviceType.deviceTypeID = new Integer(localXmlPullParser.getAttributeValue(null, "id"));
            localDeviceType.deviceTypeName = localXmlPullParser.getAttributeValue(null, "name");
          }
          break;
        case 3:
          if ((localXmlPullParser.getName().equalsIgnoreCase("info")) && (localDeviceType != null))
          {
            localArrayList.add(localDeviceType);
            localDeviceType = null;
          }
          break;
        }
      }
      localInputStream.close();
      return localArrayList;
    }
    catch (NumberFormatException localNumberFormatException)
    {
      localNumberFormatException.printStackTrace();
      return localArrayList;
    }
    catch (MalformedURLException localMalformedURLException)
    {
      localMalformedURLException.printStackTrace();
      return localArrayList;
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
      return localArrayList;
    }
    catch (XmlPullParserException localXmlPullParserException)
    {
      localXmlPullParserException.printStackTrace();
      return localArrayList;
    }
  }

  @Deprecated
  public int getDeviceType(String deviceTypeName)
  {
    if (deviceTypeName == null)
      return -1;
    try
    {
      InputStream localInputStream = getNetDataInputStream(mDeviceTypesUrlStr);
      if (localInputStream == null)
        return -1;
      XmlPullParser localXmlPullParser = Xml.newPullParser();
      localXmlPullParser.setInput(localInputStream, "UTF-8");
      for (int i = localXmlPullParser.getEventType(); i != 1; i = localXmlPullParser.next())
      {
        if ((i != 2) || (!localXmlPullParser.getName().equalsIgnoreCase("info")) || (!deviceTypeName.equals(localXmlPullParser.getAttributeValue(null, "name"))))
          continue;
        String str = localXmlPullParser.getAttributeValue(null, "id");
        if (str != null)
        {
          try
          {
            return new Integer(localXmlPullParser.getAttributeValue(null, "id")).intValue();
          }
          catch (NumberFormatException localNumberFormatException)
          {
            log("get id when case an exception " + str);
            localNumberFormatException.printStackTrace();
          }
        }
      }
      localInputStream.close();
    }
    catch (MalformedURLException localMalformedURLException)
    {
      localMalformedURLException.printStackTrace();
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
    }
    catch (XmlPullParserException localXmlPullParserException)
    {
      localXmlPullParserException.printStackTrace();
    }
    return -1;
  }

  public AppInfo getDownloadAppInfo(String packageName, Integer deviceTypeId)
  {
    if (packageName == null)
    {
      Log.w("SoftUpdate", "SoftUpdate--> Package Name can't be null ");
      return null;
    }
    try
    {
      String str1 = mBaseAppDataAddr + "bao=" + packageName + "&model_id=" + deviceTypeId.toString();
      log("appDataUrl--->" + str1);
      InputStream localInputStream = getNetDataInputStream(str1);
      if (localInputStream == null)
        return null;
      XmlPullParser localXmlPullParser = Xml.newPullParser();
      localXmlPullParser.setInput(localInputStream, "UTF-8");
      int j = 0;
      AppInfo localAppInfo = null;
      for (int i = localXmlPullParser.getEventType(); i != 1; i = localXmlPullParser.next())
      {
        if ((i != 2) || (!localXmlPullParser.getName().equalsIgnoreCase("appdata")))
          continue;
        j++;
        String str3 = localXmlPullParser.getAttributeValue(null, "version");
        log(localXmlPullParser.getAttributeValue(null, "download"));
        log("+++" + str3 + "+++");
        if ((str3 != null) && (str3.trim().length() > 0))
        {
          int m = new Integer(str3.trim()).intValue();
          localAppInfo = new AppInfo(packageName, Integer.valueOf(m), localXmlPullParser.getAttributeValue(null, "download"));
        }
      }
      log("count" + j);
      if (j == 1)
        return localAppInfo;
      if (j == 0)
        Log.w("SoftUpdate", "SoftUpdate--> No App Data");
      else
        Log.e("SoftUpdate", "SoftUpdate-->App Data Count is " + j + (j > 1 ? " It't too more " : " Count Error"));
      localInputStream.close();
    }
    catch (MalformedURLException localMalformedURLException)
    {
      localMalformedURLException.printStackTrace();
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
    }
    catch (XmlPullParserException localXmlPullParserException)
    {
      localXmlPullParserException.printStackTrace();
    }
    return null;
  }

  public AppInfo getDownloadAppInfo(String packageName)
  {
    if (packageName == null)
    {
      Log.w("SoftUpdate", "SoftUpdate--> Package Name can't be null ");
      return null;
    }
    try
    {
      String str1 = mBaseAppDataAddr + "bao=" + packageName;
      log("appDataUrl--->" + str1);
      InputStream localInputStream = getNetDataInputStream(str1);
      if (localInputStream == null)
        return null;
      XmlPullParser localXmlPullParser = Xml.newPullParser();
      localXmlPullParser.setInput(localInputStream, "UTF-8");
      int j = 0;
      AppInfo localAppInfo = null;
      for (int i = localXmlPullParser.getEventType(); i != 1; i = localXmlPullParser.next())
      {
        if ((i != 2) || (!localXmlPullParser.getName().equalsIgnoreCase("appdata")))
          continue;
        j++;
        String str3 = localXmlPullParser.getAttributeValue(null, "version");
        log(localXmlPullParser.getAttributeValue(null, "download"));
        log("+++" + str3 + "+++");
        if ((str3 != null) && (str3.trim().length() > 0))
        {
          try
          {
            int m = new Integer(str3.trim()).intValue();
            localAppInfo = new AppInfo(packageName, Integer.valueOf(m), localXmlPullParser.getAttributeValue(null, "download"));
          }
          catch (NumberFormatException localNumberFormatException)
          {
            Log.e("SoftUpdate", "Version Parse Occur Error." + localNumberFormatException.getMessage());
          }
        }
      }
      log("count" + j);
      if (j == 1)
        return localAppInfo;
      if (j == 0)
        Log.w("SoftUpdate", "SoftUpdate--> No App Data");
      else
        Log.e("SoftUpdate", "SoftUpdate-->App Data Count is " + j + (j > 1 ? " It't too more " : " Count Error"));
      localInputStream.close();
    }
    catch (MalformedURLException localMalformedURLException)
    {
      localMalformedURLException.printStackTrace();
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
    }
    catch (XmlPullParserException localXmlPullParserException)
    {
      localXmlPullParserException.printStackTrace();
    }
    return null;
  }

  public File getWillDownloadFile(String saveDirectory)
  {
    String str1 = System.currentTimeMillis() + ".apk";
    File localFile1;
    File localFile2;
    if (saveDirectory == null)
    {
      if (this.mCon == null)
      {
        Log.d("SoftUpdate", "SoftUpdate-->Context can't be null ");
        return null;
      }
      if (Environment.getExternalStorageState().equals("mounted"))
      {
        localFile1 = new File(Environment.getExternalStorageDirectory() + "/prisavo");
        if (!localFile1.exists())
          localFile1.mkdirs();
        localFile2 = new File(localFile1, str1);
        try
        {
          if (!localFile2.exists())
            localFile2.createNewFile();
          // Fails when the external storage is not writable
          new FileOutputStream(localFile2);
        }
        catch (IOException localIOException)
        {
          localIOException.printStackTrace();
          localFile1 = new File(getDownloadPathInData());
          if (!localFile1.exists())
            localFile1.mkdirs();
          localFile2 = new File(getDownloadPathInData(), str1);
        }
      }
      else
      {
        localFile1 = new File(getDownloadPathInData());
        if (!localFile1.exists())
          localFile1.mkdirs();
        localFile2 = new File(getDownloadPathInData(), str1);
      }
    }
    else
    {
      localFile1 = new File(saveDirectory);
      localFile2 = new File(localFile1, str1);
    }
    if (!localFile1.exists())
    {
      localFile1.mkdirs();
      CommandExecutor.changeFilesModeQuicklyForAndroid(localFile1, "777");
    }
    Log.d("SoftUpdate", "Apk Save path is :" + localFile2.getAbsolutePath());
    return localFile2;
  }

  public boolean downloadFile(String downloadAddr, File saveFile)
  {
    try
    {
      InputStream localInputStream = getNetDataInputStream(downloadAddr);
      if (localInputStream == null)
        return false;
      FileOutputStream localFileOutputStream = new FileOutputStream(saveFile);
      IOUtils.copyLarge(localInputStream, localFileOutputStream);
      localFileOutputStream.close();
      localInputStream.close();
      CommandExecutor.changeFilesMode(saveFile, "644");
      CommandExecutor.changeFilesMode(saveFile.getParentFile(), "755");
      return true;
    }
    catch (FileNotFoundException localFileNotFoundException)
    {
      Log.w("SoftUpdate", "SoftUpdate--> Download Error");
      localFileNotFoundException.printStackTrace();
      return false;
    }
    catch (IOException localIOException)
    {
      Log.w("SoftUpdate", "SoftUpdate--> Download Error");
      localIOException.printStackTrace();
      return false;
    }
  }

  private InputStream getNetDataInputStream(String urlStr)
  {
    try
    {
      HttpURLConnection localHttpURLConnection = (HttpURLConnection)new URL(urlStr).openConnection();
      localHttpURLConnection.setConnectTimeout(5000);
      return localHttpURLConnection.getInputStream();
    }
    catch (MalformedURLException localMalformedURLException)
    {
      localMalformedURLException.printStackTrace();
    }
    catch (IOException localIOException)
    {
      Log.e("SoftUpdate", "Net Error or Url Error");
      localIOException.printStackTrace();
    }
    return null;
  }

  public boolean deleteDownloadApk()
  {
    return false;
  }

  public String getDownloadPathInData()
  {
    return "/data/data/" + this.mCon.getPackageName() + "/download";
  }

  private void log(String msg)
  {
    Log.d("SoftUpdate", "SoftUpdate--> " + msg);
  }
}
