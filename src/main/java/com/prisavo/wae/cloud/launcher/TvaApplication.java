/*
 * Application base that prepares the process at startup: it installs a VM policy, names the
 * session header for HTTP requests, reports and archives any error file left by a previous run,
 * then installs the crash handler. saveLogcat starts one background thread that copies logcat
 * output into a file; the static logThr makes sure only one runs at a time.
 * searchAbsPathByBasename finds a directory of a given name at the top of any mounted volume.
 */
package com.prisavo.wae.cloud.launcher;

import android.content.Context;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;
import android.widget.Toast;

import com.prisavo.wae.WaeApplication;
import com.prisavo.wae.jsobject.Net.HttpClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class TvaApplication extends WaeApplication {

    public boolean isLuncherStarted =false;

    @Override
    public void onCreate() {

        // The policy is built from a fresh builder before any detection is added, so the installed
        // policy enables no checks.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        if(Build.VERSION.SDK_INT>23){
            builder.detectFileUriExposure();
        }

        // Set before super.onCreate so it is in place during the base class's startup.
        HttpClient.setXSessionHeaderName("X-OTT-Session");
        super.onCreate();
        Context context = getApplicationContext();
        final String err_filename = TvLauncherActivity.debugPath+"/talmefen_launcher.err";
        File f = new File(err_filename);

        // An error file found at startup is handled once: its text is reported off the main thread
        // and shown as a toast only when /sdcard/tva/debug exists. The file is then renamed to
        // .old, replacing any earlier .old, so the next start does not report it again.
        if (f.exists()) {
            final String err = FileUtils.read(context, err_filename);
            if(new File("/sdcard/tva/debug").exists()) {
                Toast.makeText(this, "App crashed abnormally, please check the compatibility!", Toast.LENGTH_SHORT).show();
            }
            // err is read before the thread starts, so the rename below can't affect the report.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    reportError(err);
                    Log.d("Error","Last Error : "+err);
                }
            }).start();

            File fOld=new File(err_filename+".old");
            fOld.delete();
            f.renameTo(fOld);

        }
        // Replaces the default uncaught-exception handler for every thread in the process.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
    }

    /**
     * Subclasses override this to send the previous run's error text; it is called on a background
     * thread.
     */
    protected void reportError(String msg){
        //default do nothing.
    }


    /**
     * Writes into TvLauncherActivity.debugPath.
     */
    public static  void saveLogcat(){
        saveLogcat(TvLauncherActivity.debugPath);
    }
    /**
     * Together with the process ID this names the log file: prefix "ott" and PID 4321 give
     * <logpath>/ott_4321.log.
     */
    public static String logPrefix ="ott";
    /**
     * When true, only lines containing this process's PID as text are kept. This is a plain
     * substring test, so PID 123 also keeps lines containing 1234.
     */
    public static boolean usePidFilter=false;
    /**
     * Non-null while a copier thread runs. It is set before start and cleared in the thread's
     * finally block, so a new call can start once logcat ends.
     */
    public static Thread logThr=null;
    /**
     * Returns at once if a copier is already running. Otherwise it kills processes whose command
     * line starts with "logcat", then starts a new logcat and a thread that copies its output.
     */
    public static  void saveLogcat(final String logpath)
    {
        Log.d("WaeLog","saveLogcat to "+logpath);

        if(logThr!=null){

            Log.w("WaeLog","another log thread has running...");
            return ;
        }
        File proc=new File("/proc");
        for(File f:proc.listFiles()){

            if(!f.isDirectory()){
                continue;
            }
            int pid=0;
            // Only numeric /proc entries are processes; others such as self or net fail parsing
            // and are skipped.
            try {
                pid=Integer.parseInt(f.getName());
            } catch (NumberFormatException e) {
                continue;
            }
            String cfile=f.getAbsolutePath()+"/cmdline";

            FileInputStream fin = null;
            try {
                fin = new FileInputStream(cfile);
            } catch (FileNotFoundException e) {
                continue;
            }

            // Only the first 100 bytes of cmdline are read, which is enough to test the program
            // name. cmdline is NUL-separated, so "logcat\0-v..." still starts with "logcat".
            byte[] buf=new byte[100];
            try {
                int l=fin.read(buf);
                fin.close();
                if(l>0){
                    String cmdLine=new String(buf, 0, l);
                    if(cmdLine.startsWith("logcat")){
                        Log.d("WaeLog","find another logcat process, try kill it : "+ pid);
                        android.os.Process.killProcess(pid);
                    }

                }
            }catch (IOException e) {

                continue;
            }
        }
        try{
            // Started after the kill loop, so this new logcat is not itself killed.
            final Process p = Runtime.getRuntime().exec("logcat");
            final InputStream is = p.getInputStream();


            Thread t=new Thread(){
                public void run(){
                    String pidStr=""+(android.os.Process.myPid());
                    String logFile =logpath+"/"+logPrefix +"_"+android.os.Process.myPid()+".log";
                    Log.d("WaeLog","saveLogcat Thread start .... save file to  " +logFile);
                    FileOutputStream outFs = null;
                    BufferedReader br=new BufferedReader(new InputStreamReader(is));

                    try {
                        outFs=new FileOutputStream(logFile);

                        String line="";
                        while ((line= br.readLine())!=null) {

                            if(!usePidFilter || line.contains(pidStr)){
                                outFs.write(line.getBytes());
                                outFs.write("\n".getBytes());
                                // Flushing each line keeps the file current if the process dies
                                // while logging.
                                outFs.flush();
                            }
                        }
                    }catch (Exception se){
                        Log.d("WaeLog","read logcat process failed. message: "+se.getMessage());

                    }finally {
                        if(outFs!=null)
                            try {
                                outFs.close();
                            } catch (IOException e) {
                            }
                        try {
                            br.close();
                        } catch (Exception e) {
                        }
                        try {
                            p.destroy();
                        } catch (Exception e) {
                        }
                       // Cleared even after errors so saveLogcat can start again.
                       logThr=null;
                    }
                }
            };
            logThr=t;
            t.start();
        }catch (Exception se){
            Log.d("WaeLog","open logcat process failed. message: "+se.getMessage());
        }

    }


    /**
     * Returns <mountpoint>/<name> for the first mount in /proc/mounts that has a directory of that
     * name, or null. Mounts without it are logged and skipped.
     */
    public static String searchAbsPathByBasename(String name){
        String path=null;
        List<String> mountsInfo=null;
        try {
            FileInputStream fis=new FileInputStream("/proc/mounts");
            mountsInfo= IOUtils.readLines(fis);
            fis.close();
        } catch (IOException e) {
        }
        if(mountsInfo==null){
            return null;
        }

        for(String line : mountsInfo ){
            String[] items=line.split("\\s+");
            if(items.length>2 && (!items[1].isEmpty())){
                String spath=items[1];
                File f=new File(spath+"/"+name);
                if(f.isDirectory()){
                    return spath+"/"+name;
                }else{
                    Log.d("TvaConfig","TvaConfig: check file can not read! ");
                }
            }
        }

        return path;
    }
}
