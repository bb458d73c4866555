/*
 * Copies files stored under the assets prefix of the app's own APK, opened as a zip, into a
 * directory from Context.getDir, and hands out a shared set of root paths below that area. One
 * instance is kept in a static field with the Context of the first caller, and every extraction
 * method reads the APK path and package name from that Context. The moveAssets wrappers run an
 * extraction and then call onOperaterFinish on the listener whatever the outcome. The path getters
 * cache static strings, so setRootPath or safeSetRootPath must run before the first
 * getRootCachePath, getRootNativePath or getRootHtmlPath call for those paths to follow it.
 */
package com.prisavo.tools.file;

import android.content.Context;
import android.os.Environment;

import com.prisavo.tools.IOperaterFinishedNotice;
import com.prisavo.tools.IOperaterProgressNotice;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

/**
 * 文件某操作工具
 */

public  class FileOperateUtil {
    private  final static String TAG     = FileOperateUtil.class.getSimpleName();
    private  final static boolean DEBUG     = false;
    private  final int      BUFFER  = 8192;
    /**
     * Context from the first getFileOperateUtil call; it supplies getDir, the package name and the
     * APK path to all instance methods.
     */
    private  Context        mCon=null;

    //下列方法为临时工具方法
    static void printStack(){
        // Each frame is passed to log, whose body here is empty, so the loop currently produces no
        // output.
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        log("printStack begin -----------");
        for (int i=0;i<stackTraceElements.length;i++)
            log("\t\t\t: "+stackTraceElements[i].getClassName()+" 。"+stackTraceElements[i].getMethodName()+"-----");
        log("------------end");
    }
    private FileOperateUtil(Context con){
        this.mCon=con;
    }
    /**
     * Lazily creates the single instance; the Context passed on later calls is ignored, because
     * the one from the first call stays in mCon.
     */
    public static FileOperateUtil getFileOperateUtil(Context con){
        if (myUtil==null)
                myUtil=new FileOperateUtil(con);
        return myUtil;
    }
    public String getSdcardPath(){
        return Environment.getExternalStorageDirectory().toString();
    }
    private static FileOperateUtil myUtil=null;
    public String moveAssetsFiles2Data(boolean force){
        // The no-op listener makes the call resolve to the IOperaterProgressNotice overload, and
        // its callbacks all discard the events.
        return moveAssetsFiles2Data(force,new IOperaterProgressNotice() {
            @Override
            public void onOperaterFinish() {

            }

            @Override
            public void onOperaterSuccess() {

            }

            @Override
            public void onOperaterFailure() {

            }
        });
    }
    /**
     * Only onOperaterFinish is fired, after Extract returns, and also when Extract returned null;
     * onOperaterSuccess and onOperaterFailure are never called from here.
     */
    @Deprecated
    public String moveAssetsFiles2Data(boolean force,IOperaterFinishedNotice notice){
        String path=Extract(mCon.getApplicationInfo().sourceDir, mCon.getPackageName(),force);
        if (notice!=null)
            notice.onOperaterFinish();
        return path;
    }
    public String moveAssetsFiles2Data(boolean force,IOperaterProgressNotice notice){
        String path=Extract(mCon.getApplicationInfo().sourceDir, mCon.getPackageName(),force);
        if (notice!=null)
            notice.onOperaterFinish();
        return path;
    }
    public String moveSpecificAssetsFiles2Data(boolean force,String whichFile){
        // Same no-op listener pattern as moveAssetsFiles2Data(boolean), but for a single subfolder
        // of assets.
        return moveSpecificAssetsFiles2Data(force,whichFile,new IOperaterProgressNotice() {
            @Override
            public void onOperaterFinish() {

            }

            @Override
            public void onOperaterSuccess() {

            }

            @Override
            public void onOperaterFailure() {

            }
        });
    }
    public String moveSpecificAssetsFiles2Data(boolean force,String whichFile,IOperaterFinishedNotice notice){
            // whichFile is a folder name under assets, e.g. "html" extracts the entries starting
            // with "assets/html"; a null path means extraction failed.
            String path=ExtractSpecifixFiles(mCon.getApplicationInfo().sourceDir, mCon.getPackageName(),whichFile,force);
            if (notice!=null)
                notice.onOperaterFinish();
            return path;
    }
    public String moveSpecificAssetsFiles2Data(boolean force,String whichFile,IOperaterProgressNotice notice){
        String path=ExtractSpecifixFiles(mCon.getApplicationInfo().sourceDir, mCon.getPackageName(),whichFile,force);
        if (notice!=null)
            notice.onOperaterFinish();
        return path;
    }
    /**
     * 移动assets字目录下到data目录下/数据data/包名/dirName/assets
     *
     * @param apkName  apk的路径一般为getApplicationContext().getApplicationInfo().sourceDir
    */
    @Deprecated
    public String Extract(String apkName, String dirName,boolean force) {
        // getDir returns, creating it if needed, a directory with the "app_" prefix in the app's
        // data area, so with the package name as dirName this is the parent of the default path
        // getRootPath builds.
        File mdir = mCon.getDir(dirName, Context.MODE_WORLD_READABLE);
        String newDir = mdir.getAbsolutePath() +"/assets";
        File newDirFile = new File(newDir);

        // The existence of the assets folder alone counts as "already extracted"; without force, a
        // previous run that stopped midway is not repeated.
        if (newDirFile.exists()&&force==false){
            return newDir;
        }

        // mdir already exists from getDir, so creating just this one level is enough.
        newDirFile.mkdir();

            ZipFile zip = null;
            try {
                zip = new ZipFile(apkName);
                Enumeration<?> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = (ZipEntry) entries.nextElement();
                    String entryName = entry.getName();
                    // The test is a plain prefix, so besides "assets/x.png" any entry name
                    // starting with those six letters is copied too; entries such as "classes.dex"
                    // or "res/..." are skipped.
                    if (entryName.startsWith("assets")) {
                        if (!entry.isDirectory()){
                            // The output mirrors the entry name under mdir, e.g. entry
                            // "assets/html/a.js" becomes mdir/assets/html/a.js; missing parent
                            // folders are created first because directory entries are skipped.
                            File outFile = new File(mdir + "/" + entryName);
                            if (!outFile.getParentFile().exists()) {
                                outFile.getParentFile().mkdirs();
                            }
                            BufferedInputStream bs = new BufferedInputStream(zip.getInputStream(entry),8192);
                            byte[] b = new byte[8192];
                            FileOutputStream fileOutputStream=new FileOutputStream(outFile);
                            BufferedOutputStream bufferedOutputStream=new BufferedOutputStream(fileOutputStream,8192);
                            // Copies in 8192-byte chunks until read returns -1 at the end of the
                            // entry.
                            for (int n = 0; (n = bs.read(b, 0, 8192)) != -1;)
                                        bufferedOutputStream.write(b,0,n);
                            bufferedOutputStream.flush();
                            bufferedOutputStream.close();
                            bs.close();
                        }
                    }
                }
            }catch (IOException e){
                // The first I/O error stops the scan and returns null; files already written stay,
                // and since the assets folder now exists, a later call without force returns its
                // path.
                e.printStackTrace();
                return null;
            }

        return newDir;
    }
    /**
     * 拷贝 assets中的指定目录
     */
    @Deprecated
    public String ExtractSpecifixFiles(String apkName, String dirName,String assetsNewDir,boolean force) {
        File mdir = mCon.getDir(dirName, Context.MODE_WORLD_READABLE);
        // The entry prefix and the target share the same relative form, e.g. assetsNewDir "html"
        // gives prefix "assets/html" and returns mdir/assets/html.
        String newDir = "assets/"+assetsNewDir;
        String newTotalDir=mdir.getAbsolutePath() + "/" + newDir;
        File newDirFile = new File(newTotalDir);

        if (newDirFile.exists()&& !force){
            return newTotalDir;
        }

        // mkdir creates only the last level, so it does nothing when mdir/assets is absent; the
        // per-file mkdirs below then create the whole chain.
        newDirFile.mkdir();

        ZipFile zip = null;
        try {
            zip = new ZipFile(apkName);
            Enumeration<?> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                String entryName = entry.getName();
                if (entryName.startsWith(newDir)) {
                    if (!entry.isDirectory()){
                        File outFile = new File(mdir + "/" + entryName);
                        if (!outFile.getParentFile().exists()) {
                            outFile.getParentFile().mkdirs();
                        }
                        BufferedInputStream bs = new BufferedInputStream(zip.getInputStream(entry),8192);
                        byte[] b = new byte[8192];
                        FileOutputStream fileOutputStream=new FileOutputStream(outFile);
                        BufferedOutputStream bufferedOutputStream=new BufferedOutputStream(fileOutputStream,8192);
                        for (int n = 0; (n = bs.read(b, 0, 8192)) != -1;)
                            bufferedOutputStream.write(b,0,n);
                        bufferedOutputStream.flush();
                        bufferedOutputStream.close();
                        bs.close();
                    }
                }
            }
        }catch (IOException e){
            e.printStackTrace();
            // Same error rule as Extract: a null return, with partial output left on disk.
            return null;
        }

        return newTotalDir;
    }
    @Deprecated
    public String Extract(String apkName, String dirName) {
        // Extraction without force, so an existing assets path is returned as is.
        return Extract(apkName, dirName,false);
    }

    @Deprecated
    public String Extract(boolean force) {
        // Uses this app's APK and package name.
        return Extract(mCon.getApplicationInfo().sourceDir, mCon.getPackageName(), force);
    }

    /**
     * 移动assets字目录下到data目录下
     *
     * @param srcFileName assets的目录
     * @param dstFileName data目录 直接是文件名字 不带路径
     */
    @Deprecated
    public static void moveFile2Data(Context context, String srcFileName, String dstFileName) {
        // Copies one asset into the app's files directory through openFileOutput, replacing any
        // file of that name; errors are printed and not reported to the caller.
        try {
            FileOutputStream fout = context.openFileOutput(dstFileName, Context.MODE_WORLD_READABLE);
            InputStream in = context.getAssets().open(srcFileName);
            IOUtils.copy(in, fout);
            in.close();
            fout.close();
        } catch (java.io.FileNotFoundException e) {
            e.printStackTrace();
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }

    @Deprecated
    public static String readFile(String filename) {
        // Decodes with the platform default charset and appends "\n" after every line, so the
        // result ends with a newline even if the file did not; if opening or reading fails,
        // whatever was read so far is returned, which is an empty string when open fails.
        StringBuilder sb = new StringBuilder();
        FileInputStream fin;
        try {
            fin = new FileInputStream(filename);
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(fin));

            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
        }
        return sb.toString();
    }

    // 统一的数据挂靠点
    private static String rootPath=null;
    /**
     * These subpaths are derived from rootPath on first request and then kept, even if rootPath
     * changes later.
     */
    private static String rootNativePath=null;
    private static String rootCachePath=null;
    private static String rootHtmlPath=null;
    /**
     * Overwrites unconditionally, unlike safeSetRootPath.
     */
    public static void setRootPath(String rootPath) {
        FileOperateUtil.rootPath = rootPath;
    }
    /**
     * Sets the root only the first time; once any root is set, including the default filled in by
     * getRootPath, it returns false and keeps the existing value.
     */
    public static boolean safeSetRootPath(String rootPath){
        if (FileOperateUtil.rootPath!=null)
            return false;

        FileOperateUtil.rootPath=rootPath;
        return true;
    }
    public String getRootPath(){
        if (FileOperateUtil.rootPath==null){
            // The default is built by hand to point at the folder Extract fills for this package,
            // e.g. package "a.b" gives /data/data/a.b/app_a.b/assets.
            FileOperateUtil.rootPath="/data/data/"+mCon.getPackageName()+"/app_"+mCon.getPackageName()+"/assets";
        }

        return FileOperateUtil.rootPath;
    }
    public String getRootCachePath(){
        if (rootCachePath==null){
            // E.g. root ".../assets" gives ".../assets/cache"; the native and html paths follow
            // the same pattern.
            rootCachePath=getRootPath()+"/cache";
        }
        return rootCachePath;
    }
    public String getRootNativePath(){
        if (rootNativePath==null){
            rootNativePath=getRootPath()+"/native";
        }
        return rootNativePath;
    }

    public String getRootHtmlPath() {
        if (rootHtmlPath==null){
            rootHtmlPath=getRootPath()+"/html";
        }
        return rootHtmlPath;
    }




    /**
     * The body is empty, so every log call in this class is discarded.
     */
    private static void log(String log){
    }

}
