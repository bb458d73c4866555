/*
 * Gives the hosting view's activity a set of application-level operations: package metadata
 * lookups (version, label, name, icon), finishing the activity, exiting or restarting the process,
 * opening the system app-details screen and clearing the view's history. Every method reaches
 * Android through the shared view.activity reference. The version and label getters return "" or
 * -1 instead of throwing when there is no activity or the package lookup fails. Finishing is
 * posted to the UI thread, while exit and restart end the process directly with System.exit. The
 * static NoSupportRestart flag switches restartApplication between a scheduled relaunch and a
 * plain exit.
 */
package com.prisavo.wae.jsobject;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.WaeDialog;
import com.prisavo.wae.WaeSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Application extends WaeAbstractJsObject {
    public String getPackageName(){
        return view.activity.getPackageName();
    }

    /**
     * Static, so one setting covers every instance; when true, restartApplication only finishes
     * and exits instead of scheduling a relaunch.
     */
    public static boolean NoSupportRestart = false;
    @Override
    protected void init() {
    }
    
    /**
     * Reads versionName from this package's own PackageInfo; gives "" when there is no activity or
     * the lookup throws NameNotFoundException.
     */
    public String versionName(){
    	if (view.activity == null) return "";
        try {
        	
            PackageInfo info = view.activity.getPackageManager().getPackageInfo(view.activity.getPackageName(), 0);
            if (info != null){
            	return info.versionName;
            }
            

        } catch (NameNotFoundException e) {
            e.printStackTrace();

        }
        return "";
    }
    
    /**
     * Same lookup as versionName, but -1 stands for both a missing activity and a failed lookup.
     */
    public int versionCode(){
    	if (view.activity == null) return -1;
        try {
        	
            PackageInfo info = view.activity.getPackageManager().getPackageInfo(view.activity.getPackageName(), 0);
            if (info != null){
            	return info.versionCode;
            }
            

        } catch (NameNotFoundException e) {
        }
        return -1;
    }
    
    /**
     * loadLabel resolves the label whether the manifest gives a literal or a resource; any
     * exception, not just NameNotFoundException, yields "".
     */
    public String appLabel() {
    	if (view.activity == null) return "";
        try {
        	
            PackageManager pm = view.activity.getPackageManager();
            String applicationName =
                view.activity.getPackageManager().getPackageInfo(view.activity.getPackageName(), 0)
                                  .applicationInfo
                                  .loadLabel(pm).toString();
            return applicationName;

        } catch (Exception e) {
            
            e.printStackTrace();

        }
        return "";
    }


    public void finishActivity(){
              
        // finish is posted to the UI thread, and view and activity are rechecked inside run, at
        // the moment the runnable executes rather than when it was posted.
        view.activity.runOnUiThread(new Runnable() {
			
					@Override
					public void run() {
						if ( view == null) return ;
				           if ( view.activity == null) return;
				           view.activity.finish();						
					}
		});
        
    }
    
    public void finishWithResult(final String data){
        view.activity.runOnUiThread(new Runnable() {
			
					@Override
					public void run() {
						// The result Intent carries data under the "CONTENT" extra and is set with
						// RESULT_CANCELED before finishing, so the caller receives the extra
						// together with that result code.
						Intent i = new Intent();
						i.putExtra("CONTENT",data);
                        view.activity.setResult(Activity.RESULT_CANCELED,i);
						view.activity.finish();						
					}
		});
    	
    }
    
    
    public void exit(){
        Log.d("wae", "Application exit");
        String msg = Internationalization.get("TAG_EXIT", "EXIT ?");
        // Only the CONFIRM back action shows a dialog; with any other setting exit just logs and
        // returns.
        if (view.activity.backAction == WaeSettings.BackAction.CONFIRM){
        	WaeDialog.confirm(view.activity, "", msg, new WaeDialog.OnCloseListener() {
                 
                 @Override
                 public void onClose(Context c, String ret) {
                      // The listener gets the pressed button's text, so the choice is identified
                      // by comparing it, ignoring case, with the platform's localized OK label;
                      // any other button leaves the process running.
                      if (c.getString(android.R.string.ok).equalsIgnoreCase(ret)){
                         if (c instanceof Activity){
                            System.exit(0);
                         }
                   }
                }
              });
        	
        }
    }


    
    public void exitSilent(){
        Log.d("wae", "Application exitSilent");
        System.exit(0);
    }

    public void gotoAppDetails(String pckName) {
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The target package, which need not be this app, is passed as a "package:" URI to the
        // system application-details screen.
        Uri uri = Uri.fromParts("package", pckName, null);
        intent.setData(uri);
        view.activity.startActivity(intent);
    }

    public void clearHistory(){

        view.clearHistory();
    }


    public void restartApplication() {
        Log.d("wae", "Application restartApplication , NoSupportRestart :" + NoSupportRestart);
        // With the flag set, finishActivity only queues the finish on the UI thread and
        // System.exit follows at once, so the process ends without a relaunch.
        if (NoSupportRestart) {

            finishActivity();
            System.exit(0);

            return;
        }

        Context ctx = view.activity.getBaseContext();
        Intent i = ctx.getPackageManager()
                .getLaunchIntentForPackage(ctx.getPackageName());
        // The launch intent for this package is wrapped as a one-shot PendingIntent and handed to
        // AlarmManager, which runs outside this process and so can start the app after
        // System.exit. Example: exit at wall-clock t=1000 ms, alarm fires at 1300 ms.
        PendingIntent mPendingIntent = PendingIntent.getActivity(ctx.getApplicationContext(), 0,
                i, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager mgr = (AlarmManager) ctx
                .getSystemService(Context.ALARM_SERVICE);
        long t = System.currentTimeMillis();
        mgr.set(AlarmManager.RTC, t + 300, mPendingIntent);
        System.exit(0);

    }


    public String getAppName() {
        if (view.activity == null) return "";
        try {
            PackageInfo info = view.activity.getPackageManager().getPackageInfo(view.activity.getPackageName(), 0);
            if (info != null) {
                // Resolves labelRes through this activity's resources rather than loadLabel;
                // NameNotFoundException gives "".
                String text = view.activity.getResources().getString(info.applicationInfo.labelRes);
                return text;
            }
        } catch (NameNotFoundException e) {


        }
        return "";
    }

    public String getIconPath() {
        // logo.png in the app's files directory acts as a cache: once written, later calls return
        // its path without touching the package manager.
        File iconFile = new File(view.activity.getFilesDir() + "/logo.png");
        if (iconFile.isFile()) {
            return iconFile.getAbsolutePath();
        }
        if (view.activity == null) return "";
        Drawable icon = null;
        PackageManager pkgManager = null;
        ApplicationInfo appinfo = null;
        try {
            pkgManager = view.activity.getApplicationContext().getPackageManager();
            appinfo = pkgManager.getApplicationInfo(view.activity.getPackageName(), 0);
        } catch (NameNotFoundException e) {

        }
        icon = pkgManager.getApplicationIcon(appinfo);
        // The application icon is cast to BitmapDrawable, so this path needs the icon to be a
        // bitmap drawable.
        Bitmap iconImage = ((BitmapDrawable) icon).getBitmap();
        if (iconImage != null) {
            try {

                iconFile.createNewFile();
                // Compressed as PNG at quality 100 straight into the cache file; an IOException on
                // create or write gives "".
                iconImage.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(iconFile));
                return iconFile.getAbsolutePath();
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
        }
        return "";
    }



}
