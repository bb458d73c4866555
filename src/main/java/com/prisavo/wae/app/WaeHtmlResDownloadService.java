/*
 * Checks a remote XML list of web resource packages and installs a new copy of the local site when
 * any package version changed. onStartCommand validates the start intent and hands its extras to
 * execCheckZipUpdate, which runs the whole update on one background thread. That thread downloads
 * and unzips changed packages into a new timestamp-named folder and copies unchanged ones from the
 * previous folder. On full success it records the new index page path and package versions in
 * shared preferences. The service stops itself whenever the thread ends, on success, failure or
 * early return.
 */
package com.prisavo.wae.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.util.Xml;
import android.widget.TextView;
import android.widget.Toast;

import com.talmefen.tools.MyToast;
import com.prisavo.tools.file.FileOperateUtil;
import com.prisavo.tools.ui.WidgetBackgroundUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/*
  下载解压运行时网页资源Service
 */
@Deprecated
public class WaeHtmlResDownloadService extends Service {
    private static final String TAG = "ZIP_UPDATE";

    /**
     * Binding clients receive this messenger's binder, but IncomingHandler handles no message
     * codes of its own.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the service; the worker thread uses it to show the delayed toast there.
     */
    Handler mHandler = new Handler();

    public WaeHtmlResDownloadService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A toast is shown on every bind before the messenger binder is returned.
        MyToast.makeText(getApplicationContext(), "binding", Toast.LENGTH_SHORT).show();
        return mMessenger.getBinder();
    }

    /**
     * 处理信息的handler
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // No message codes are matched, so every message goes to the default Handler behavior.
            switch (msg.what) {
                default:
                    super.handleMessage(msg);
            }
        }
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "Service onCreate");
        super.onCreate();
    }

    private void showDebugVersion(String versionName) {
    }

    /**
     * Bundle key for the URL of the remote XML that lists the packages.
     */
    public static final String ZIP_CONFIG_ADDR = "ZIP_CONFIG_ADDR";
    /**
     * Name of the preferences file that maps each package name to the version last installed.
     */
    private static final String ZIP_UPDATE_SHAREDPREFERENCES_TAG = "ZIP_UPDATE_SHAREDPREFERENCES_TAG";
    /**
     * Number of timestamp folders deleteUselessRes keeps. It is static, so a value read from one
     * start's bundle stays in effect for later starts in the same process.
     */
    private static int SaveFolderCount = 1;
    public static final String SAVE_VERSIONS_COUNT = "SAVE_VERSIONS_COUNT";

    /**
     * Bundle key whose int value replaces SaveFolderCount at the start of each update.
     */
    public static final String FOLDER_NAME_TAG = "FOLDER_NAME_TAG";

    /**
     * Worker thread of the latest update; onStartCommand checks isAlive on it so that two updates
     * never run at once.
     */
    private Thread preThread = null;

    /**
     * 执行检查ZIP更新程序
     */
    private int execCheckZipUpdate(final Bundle bundle) {
         /* 获取zip_config.xml地址 */
        final String zip_config_url = bundle.getString(ZIP_CONFIG_ADDR);
        // Without a config URL, the service stops and no thread is started.
        if (zip_config_url == null) {
            Log.i(TAG, "In WaeHtmlResDownloadService onStartCommand , intent isn't contain data");
            stopSelf();
            return 0;
        }

        // 设置保存多个版本的文件数
        SaveFolderCount = bundle.getInt(FOLDER_NAME_TAG, SaveFolderCount);

        final FileOperateUtil fileOperateUtil = FileOperateUtil.getFileOperateUtil(this);

        // The anonymous Runnable keeps the root, new and previous folder paths in its own fields.
        // run sets rootHtmlPath before calling any helper, and sets newHtmlPath before UnZipItem
        // and moveFolder read it.
        preThread = new Thread(new Runnable() {

            /**
             * 网站根目录路径
             */
            String rootHtmlPath = null;

            /***
             * 本次需要新建网页路径
             */
            String newHtmlPath = null;

            /** 获取前版本的文件夹名称 */
            String preHtmlPath = null;

            @Override
            public void run() {
                // The try/finally makes every exit path of run end in stopSelf, including the
                // early returns and any unchecked exception.
                try {
                    //先获取当前版本信息
                    SharedPreferences shared_xml = WaeHtmlResDownloadService.this
                            .getSharedPreferences(ZIP_UPDATE_SHAREDPREFERENCES_TAG, Context.MODE_PRIVATE);
                /*
                 * 判断zip包的更新状态
                 */
                    rootHtmlPath = fileOperateUtil.getRootHtmlPath();

                    File root_file = new File(rootHtmlPath);
                    // The root folder is created when missing, so the later listFiles calls on it
                    // see a directory.
                    if (!root_file.exists()) {
                        boolean mkdirs = root_file.mkdirs();
                    }

                    //删除无用文件
                    deleteUselessRes();

                    //拼装上次更新目录路径
                    String preFolderName = getPreFolderName();
                    // Old folders are pruned before the previous folder is chosen, so the newest
                    // one survives. If no folder is found, preHtmlPath stays null and moveFolder
                    // then fails for every unchanged package.
                    if (preFolderName != null) {
                        preHtmlPath = rootHtmlPath + "/" + preFolderName;
                    }

                    Log.d(TAG, "分析数据，判断是否需要更新相应的Zip包");

                /* zip_config.xml网络端数据 */
                    ArrayList<ZipItem> zip_config_data_net = null;
                    try {
                        URL url = new URL(zip_config_url);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        // Both timeouts are 10 seconds. A non-200 response leaves the list null,
                        // and the check below then ends the run.
                        conn.setConnectTimeout(10 * 1000);
                        conn.setReadTimeout(10 * 1000);
                        conn.setRequestMethod("GET");
                        int code = conn.getResponseCode();
                        if (code == 200) {
                            InputStream in = conn.getInputStream();
                        /* 解析zip_config.xml网络端数据 */
                            zip_config_data_net = analyseZIPConfigXml(in);
                        } else {
                            Log.w(TAG, "ZIP DATA is NULL");
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "ZIP_CONFIG.XML download orrur error ！" + zip_config_url);
                        e.printStackTrace();
                        // A network failure ends the run at once; the finally block still stops
                        // the service.
                        return;
                    }

                    // A null list covers both a non-200 response and a parse failure in
                    // analyseZIPConfigXml.
                    if (zip_config_data_net == null || zip_config_data_net.isEmpty()) {
                        Log.d(TAG, "网络端无数据包");
                        return;
                    }

                /*
                 * 保证pageArray始终是第一个
                 * pageArray为首页页面数据
                 */
                    String page_all = zip_config_data_net.get(0).name;

                    ArrayList<ZipItem> updateItems = new ArrayList<>(3);
                    for (ZipItem item : zip_config_data_net) {
                        // A package never installed reads -1. The parser drops items whose version
                        // is -1, so such a package always differs from the stored value and is
                        // downloaded.
                        int version = shared_xml.getInt(item.name, -1);

                        if (version != item.version) {
                            updateItems.add(item);
                        }
                    }

                    // When every version matches, nothing is downloaded and no new folder is made.
                    if (updateItems.isEmpty()) {
                        Log.d(TAG, "Already is the latest, need not update");
                        return;
                    }

                    //原始数据中去除已经获取到的数据
                    for (ZipItem item : updateItems) {
                        zip_config_data_net.remove(item);
                    }

                /*
                 * 新建文件夹，当前时间为文件夹名
                 */
                    newHtmlPath = rootHtmlPath + "/" + System.currentTimeMillis();

                    Log.d(TAG, "下载更新对应的数据");

                    // Stays true only if every changed package downloads and unzips. On the first
                    // failure, that package is put back into the unchanged list and the loop
                    // stops.
                    boolean isHasResFinish = false;
                    if (!updateItems.isEmpty()) {
                        File file = new File(newHtmlPath);
                        boolean mkdirs = file.mkdirs();
                        for (ZipItem item : updateItems) {
                            if (downloadZipFile(item)) {
                                //出异常返回FALSE 即解压失败
                                if (!UnZipItem(item)) {
                                    zip_config_data_net.add(item);
                                    isHasResFinish = false;
                                    break;
                                }
                                isHasResFinish = true;
                            } else {
                                //下载文件失败
                                zip_config_data_net.add(item);
                                isHasResFinish = false;
                                break;
                            }
                        }
                    }

                    boolean isSuccess = true;
                    // Example: the XML lists A, B and C, and only B changed. B is unzipped into
                    // new/B, then A and C are copied from prev/A and prev/C. A failed copy clears
                    // isSuccess but the loop goes on.
                    if (isHasResFinish && !zip_config_data_net.isEmpty()) {
                        Log.d(TAG, "将未更新的网页移动到新目录");
                        for (ZipItem item : zip_config_data_net) {
                            boolean moveFolder_isOK = moveFolder(preHtmlPath, newHtmlPath, item);
                            if (!moveFolder_isOK) {
                                isSuccess = false;
                            }
                        }
                    } else {
                        // With nothing left to copy, a finished download means the new folder is
                        // complete. Otherwise a download or unzip failed and the update counts as
                        // failed.
                        if (isHasResFinish) {
                            Log.d(TAG, "数据已经完整更新");
                        } else {
                            Log.w(TAG, "部分内容未更新，系统将做出回滚!");
                            isSuccess = false;
                        }
                    }

                    //删除下载的包
                    deleteZipFiles();

                    // Versions are written only on full success. After a failed attempt the stored
                    // versions are unchanged, so the same packages are fetched again on the next
                    // start.
                    if (isSuccess && isHasResFinish) {
                    /*
                     * 将mainPage变量设置
                     * 然后设置新的值到share中
                     */
                        SharedPreferences shared = WaeHtmlResDownloadService.this.
                                getSharedPreferences("MAIN", Context.MODE_PRIVATE);
                        // INDEX_PAGE becomes newHtmlPath/<first package>/ and is written
                        // synchronously with commit before the versions are recorded.
                        shared.edit()
                                .putString("INDEX_PAGE", newHtmlPath + "/" + page_all + "/")
                                .commit();

                    /* 设置数据已更新 */
                        SharedPreferences.Editor sharePreEdit = shared_xml.edit();
                        for (ZipItem item : updateItems) {
                            sharePreEdit.putInt(item.name, item.version);
                        }

                        sharePreEdit.commit();

                        // The toast is posted through mHandler, 60 seconds later, rather than
                        // shown from the worker thread.
                        mHandler.postDelayed(new Runnable() {
                                                 @Override
                                                 public void run() {
                                                     MyToast.makeText(WaeHtmlResDownloadService.this, "数据已更新，重启后生效", Toast.LENGTH_LONG).show();
                                                 }
                                             }
                                , 60 * 1000);
                        Log.d(TAG, "数据更新成功");
                    } else {
                        //数据更新失败，删除当前更新的文件夹
                        try {
                            // The half-built new folder is deleted, so the previous timestamp
                            // folder stays the newest one.
                            FileUtils.deleteDirectory(new File(newHtmlPath));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        Log.w(TAG, "数据更新失败");
                    }

                    zip_config_data_net.clear();

                } finally {
                    WaeHtmlResDownloadService.this.stopSelf();
                }
            }

            /**
             * 下载完数据成功删除zip包
             */
            private void deleteZipFiles() {
                Log.d(TAG, "删除下载的ZIP文件");

                File zipDirFile = new File(rootHtmlPath);
                File[] files = zipDirFile.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        if (FilenameUtils.isExtension(file.getName(), "zip")) {
                            return true;
                        }
                        return false;
                    }
                });

                if (files == null) {
                    return;
                }
                for (File file : files) {
                    file.delete();
                }
            }

            /**
             * 获取上个版本的文件夹名称
             */
            private String getPreFolderName() {
                File file = new File(rootHtmlPath);
                File[] files = file.listFiles();
                if (files == null) {
                    return null;
                }

                int length = files.length;
                if (length <= 0) {
                    return null;
                }

                if (length == 1) {
                    return files[0].getName();
                }

                ArrayList<Long> fileNamesLong = new ArrayList<Long>(5);

                for (File f : files) {
                    if (!f.isDirectory()) {
                        continue;
                    }
                    try {
                        long i = Long.valueOf(f.getName());
                        fileNamesLong.add(i);
                    } catch (NumberFormatException e) {
                        Log.e(TAG, " NumberFormatException, file name is " + f.getName());
                    }
                }

                Collections.sort(fileNamesLong);

                if (fileNamesLong.isEmpty()) {
                    return null;
                }
                // The list is sorted ascending, so the last element is the newest timestamp.
                return fileNamesLong.get(fileNamesLong.size() - 1) + "";
            }

            /**
             * 删除无用的资源
             */
            private void deleteUselessRes() {
                File top_file = new File(rootHtmlPath);
                File[] files = top_file.listFiles();
                if (files == null) {
                    Log.d(TAG, " deleteUselessRes listFiles is null ");
                    return;
                }

                if (files.length <= SaveFolderCount) {
                    return;
                }

                ArrayList<Long> fileNamesLong = new ArrayList<Long>(5);

                for (File file : files) {
                    if (!file.isDirectory()) {
                        continue;
                    }
                    try {
                        long i = Long.valueOf(file.getName());
                        fileNamesLong.add(i);
                    } catch (NumberFormatException e) {
                        Log.e(TAG, " NumberFormatException, file name is " + file.getName());
                    }
                }

                Collections.sort(fileNamesLong);

                // Example: folders 100, 200 and 300 with SaveFolderCount 1 give 3 - 1 = 2
                // deletions, 100 and 200, so only 300 remains.
                for (int i = 0; i < fileNamesLong.size() - SaveFolderCount; i++) {
                    File f = new File(top_file, fileNamesLong.get(i) + "");
                    try {
                        FileUtils.deleteDirectory(f);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            /**
             * 解压Zip包
             */
            private boolean UnZipItem(ZipItem item) {
                Log.d(TAG, "Service UnZipItem " + item.name);
                String zipPath = rootHtmlPath + "/" + item.name + ".zip";
                String targetPath = newHtmlPath + "/" + item.name;
                File zipFile = new File(zipPath);

                // unZip the downloaded file
                try {
                    ZipFile zFile = new ZipFile(zipPath);
                    ZipInputStream zinputStream = new ZipInputStream(new FileInputStream(zipFile));
                    BufferedInputStream bin = null;
                    FileOutputStream fout = null;
                    BufferedOutputStream bout = null;
                    ZipEntry zentry = null;
                    String targetCanonicalPath = new File(targetPath).getCanonicalPath();
                    while ((zentry = zinputStream.getNextEntry()) != null) {

                        String fileName = targetPath + "/" + zentry.getName();

                        String entryCanonicalPath = new File(fileName).getCanonicalPath();
                        // An entry whose canonical path is neither the target folder nor inside it
                        // is rejected; for example "../x" resolves beside the target. The thrown
                        // IOException is caught below and returns false.
                        if (!entryCanonicalPath.equals(targetCanonicalPath)
                                && !entryCanonicalPath.startsWith(targetCanonicalPath + File.separator)) {
                            throw new IOException("Zip entry is outside of the target dir: " + zentry.getName());
                        }

                        if (zentry.isDirectory()) {
                            //创建一个目录
                            File f = new File(fileName);
                            if (!f.exists()) {
                                boolean mkdirs = f.mkdirs();
                            }
                            continue;
                        }

                        // The parent folder is taken from the last "/" and created, because an
                        // archive may hold files without separate directory entries.
                        File tempFile = new File(fileName.substring(0, fileName.lastIndexOf("/")));
                        if (!tempFile.exists()) {
                            boolean mkdirs = tempFile.mkdirs();
                        }

                        File file = new File(fileName);
                        if (!file.exists()) {
                            file.createNewFile();
                        }

                        fout = new FileOutputStream(file);
                        bout = new BufferedOutputStream(fout);
                        bin = new BufferedInputStream(zFile.getInputStream(zentry));

                        byte[] b = new byte[1024];

                        // Copies the entry through a 1024-byte buffer until read returns -1, then
                        // flushes and closes the output before the next entry.
                        for (int c = bin.read(b); c != -1; c = bin.read(b)) {
                            bout.write(b, 0, c);
                        }


                        bout.flush();
                        bout.close();

                        fout.flush();
                        fout.close();
                    }
                    zFile.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return false;
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            }

            /**
             * 下载Zip包，保存到本地
             */
            private boolean downloadZipFile(ZipItem item) {
                Log.d(TAG, "Service downloadZipFile " + item.name);
                InputStream is = null;
                FileOutputStream fos = null;
                String zipPath = rootHtmlPath + "/" + item.name + ".zip";

                URL url;
                try {
                    url = new URL(item.downloadUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(10 * 1000);
                    conn.setRequestMethod("GET");
                    int code = conn.getResponseCode();
                    if (code == 200) {
                        is = conn.getInputStream();
                        // 下载下来的zip文件
                        File zipfileFromNet = new File(zipPath);
                        if ((zipfileFromNet).exists()) {
                            boolean delete = zipfileFromNet.delete();
                        }
                        fos = new FileOutputStream(zipfileFromNet);//根据指定路径创建文件
                        IOUtils.copy(is, fos);

                        return true;
                    } else {
                        Log.e(TAG, "download zip occur error , URL is ：" + item.downloadUrl);
                        Log.e(TAG, "this download url  is not correct! The http response code is " + code);
                        return false;
                    }
                } catch (IOException e) {
                    Log.e(TAG, "download zip occur error , URL is ：" + item.downloadUrl);
                    Log.e(TAG, e.getMessage());
                } finally {
                    try {
                        if (is != null)
                            is.close();
                        if (fos != null)
                            fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return false;
            }

            /**
             * 移动文件夹
             */
            private boolean moveFolder(String srcPath, String desPath, ZipItem item) {
                if (srcPath == null) {
                    return false;
                }

                String fileName = srcPath + "/" + item.name;
                File destFolder = new File(desPath);
                File srcFolder = new File(fileName);
                try {
                    FileUtils.copyDirectoryToDirectory(srcFolder, destFolder);
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            }

            /**
             * 解析zip_config.xml
             */
            private ArrayList<ZipItem> analyseZIPConfigXml(InputStream is) {
                //解析器
                XmlPullParser parser = Xml.newPullParser();
                //数据集合
                ArrayList<ZipItem> temp = new ArrayList<ZipItem>(5);
                try {
                    //输入
                    parser.setInput(is, "UTF-8");
                    int eventType = parser.getEventType();
                    ZipItem item = null;
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_TAG && parser.getName().equals("string")) {
                            String name = parser.getAttributeValue(null, "name");
                            String type = parser.getAttributeValue(null, "type");
                            String versionStr = parser.getAttributeValue(null, "version");
                            String downloadUrl = parser.getAttributeValue(null, "url");
                            int version = -1;
                            try {
                                version = Integer.parseInt(versionStr);
                            } catch (NumberFormatException e) {
                                Log.e(TAG, "NumberFormatException , value is " + versionStr);
                            }
                            if (version != -1) {
                                item = new ZipItem(name, type, version, downloadUrl);
                                temp.add(item);
                            }
                        }
                        eventType = parser.next();
                    }
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                    return null;
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                } finally {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return temp;
            }
        });

        preThread.start();

        return 0;
    }

    /**
     * A running worker is checked first, then a null intent, then missing extras. Each of these
     * stops the service without starting a new update.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        if (preThread != null && preThread.isAlive()) {
            Log.i(TAG, "In WaeHtmlResDownloadService onStartCommand , intent is null");
            stopSelf();
            return 0;
        }

         /* 获取服务本身启动的intent */
        if (intent == null) {
            Log.i(TAG, "In WaeHtmlResDownloadService onStartCommand , intent is null");
            stopSelf();
            return 0;
        }

        Bundle bundle = intent.getExtras();

        if (bundle == null) {
            stopSelf();
            return 0;
        }
        return execCheckZipUpdate(bundle);
    }

    /**
     * Builds a non-interactive, single-line, bold red 18sp label on a rounded background from
     * WidgetBackgroundUtil.
     */
    private TextView getNoticeInfoTextView(Context c) {
        TextView view = new TextView(c);

        view.setBackgroundDrawable(WidgetBackgroundUtil.getRadiusBackground(10, 10, 0xffebebe4));
        view.setTextSize(18);
        view.setSingleLine(true);
        view.setClickable(false);
        view.setFocusable(false);
        view.setFocusableInTouchMode(false);
        view.setEnabled(false);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setTextColor(Color.RED);
        return view;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Service onDestroy");
        super.onDestroy();
    }

    /**
     * One package entry from the XML. Its name names the zip file, the extracted folder and the
     * preferences key, and its version is compared with the stored value.
     */
    class ZipItem {

        public String name = null;
        public String type = null;
        public int version = 0;
        public String downloadUrl = null;

        public ZipItem(String name, String type, int version, String downloadUrl) {
            this.name = name;
            this.type = type;
            this.version = version;
            this.downloadUrl = downloadUrl;
        }
    }
}
