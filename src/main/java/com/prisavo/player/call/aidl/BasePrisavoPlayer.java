/*
 * Checks for, installs and binds to a remote player service, then forwards playback commands to it
 * through the IPlayerService AIDL interface. create first decides whether the player APKs shipped
 * in assets are installed and keeps that answer in SharedPreferences. If they are not, it reports
 * failure and launches the system installer. Otherwise it binds through the application context
 * and returns an instance at once. The service can be used only after onServiceConnected runs,
 * which fires the stored ICreatePlayerServiceResult. The service proxy, flags, preferences and
 * install queue are all static, so every instance shares one binding.
 */
package com.prisavo.player.call.aidl;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.prisavo.player.service.IPlayerService;
import com.prisavo.player.service.OnCompletionListener;
import com.prisavo.player.service.OnDestroyPlayListener;
import com.prisavo.player.service.OnErrorListener;
import com.prisavo.player.service.OnPreparedListener;
import com.prisavo.tools.CommandExecutor;
import com.prisavo.tools.component.PackageUtil;
import com.prisavo.tools.file.FileOperateUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Core Module：The aidl of prisavo player's call interface
 * Package:com.prisavo.player.call.aidl
 *
 */
public class BasePrisavoPlayer {
    private static String TAG = "PLAYER";

    /**
     * SharedPreferences keys for the saved APK path, that APK's package name, and the install flag
     * read by isPlayerInstalled.
     */
    private static final String PRISAVO_PLAYER_APK_PATH_ITEM_TAG = "PRISAVO_PLAYER_APK_PATH_SP";
    private static final String PRISAVO_PLAYER_PACKAGENAME_ITEM_TAG = "PRISAVO_PLAYER_PACKAGENAME_SP";
    private static final String IS_PRISAVO_PLAYER_INSTALLED_ITEM_TAG = "IS_PRISAVO_PLAYER_INSTALLED_SP";

    private static final String PLAYERINFO_SHAREDPREFERENCES_TAG = "PLAYERINFO_SP";

    private static final String action = "com.prisavo.aidl.PLAYERSERVICE";
    /**
     * Set on connect and cleared on disconnect or release; getPlayerService throws while it is
     * null.
     */
    private static IPlayerService playerService;

    private static ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
	        Log.d("talmefen_player_lib", "onServiceDisconnected");
            // Clearing the proxy makes every later command fail in getPlayerService until the
            // service connects again.
            playerService = null;
            isCreated = false;
		    if(extraServiceConnection != null){
                extraServiceConnection.onServiceDisconnected(name);
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
	        Log.d("talmefen_player_lib", "onServiceConnected");
			playerService = IPlayerService.Stub.asInterface(service);
            isCreated = true;
            // The pending callback is cleared before it runs, so a later reconnect after a
            // disconnect does not fire onCreateSuccess a second time.
            if(pendingResult != null){
                ICreatePlayerServiceResult result = pendingResult;
                pendingResult = null;
                result.onCreateSuccess(pendingPlayer);
            }
            if(extraServiceConnection != null){
                extraServiceConnection.onServiceConnected(name,service);
            }
        }
    };

	/** Told onCreateSuccess once the bound service is connected, so its calls reach the service. */
	private static ICreatePlayerServiceResult pendingResult;
	private static BasePrisavoPlayer pendingPlayer;

	/**
	 * Optional listener, told of each connect and disconnect after the internal state has been
	 * updated.
	 */
	public static ServiceConnection extraServiceConnection = null;
    public static void setExtraServiceConnection(ServiceConnection conn){
        extraServiceConnection = conn;
    }

    public Context mContext = null;
    private BasePrisavoPlayer(Context context){
        mContext = context;
    }

	/**
	 * Set by create; isPlayerInstalled and installAllPlayers read it, so they depend on create
	 * having run first.
	 */
	private static SharedPreferences sp = null;
    private static String APKS_PATH_PREFIX = "";
    private static String APKS_PATH_INNER = "";
    private final static String APKS_PATH_IN_ASSETS = "apks/prisavo_player";
    /**
     * Request code passed to every installer activity, so the caller's onActivityResult can
     * recognise those results.
     */
    public final static int INSTALL_APK_FOR_RESULT_REQUEST_CODE = 221;

    /**
     * Queue of APK paths still to be installed; isPlayerInstalled fills it and installAllPlayers
     * empties it.
     */
    private static ArrayList<String> apkPath = null;

    private static boolean isCreated = false;

    public static boolean isCreated(){
       return isCreated;
    }

	/**
	 * 创建播放器实例,同时会执行是否安装检测和安装
	 * @param activity                     Activity
	 * @param intentType                   IntentType
	 * @param iCreatePlayerServiceResult   ICreatePlayerServiceResult
	 * @return BasePrisavoPlayer            if successful will return a instance,casely return null.
	 */
    public static BasePrisavoPlayer create(final Activity activity,IntentType intentType,final ICreatePlayerServiceResult iCreatePlayerServiceResult) {
	    System.out.println("++++++1111");

	    // Preferences and paths are set again on every call; for example, the inner directory
	    // becomes the root path plus "/apks/prisavo_player/".
	    sp = activity.getSharedPreferences(PLAYERINFO_SHAREDPREFERENCES_TAG, activity.MODE_PRIVATE);

	    APKS_PATH_PREFIX = FileOperateUtil.getFileOperateUtil(activity).getRootPath();
	    APKS_PATH_INNER = APKS_PATH_PREFIX + "/" + APKS_PATH_IN_ASSETS + "/";

	    Intent i = null;
	    boolean checkInstalled = false;
	    System.out.println("++++++2222");
	    switch (intentType){
		    case ApplicationIntent:
		    System.out.println("----++++1111");
			    // ApplicationIntent targets a service in a separately installed app; if
			    // resolveService finds none, the intent stays implicit.
			    i = new Intent(action);
			    // Made explicit as the system picks the service: the package of the one that answers the action.
			    ResolveInfo found = activity.getPackageManager().resolveService(i, 0);
			    if (found != null) i.setPackage(found.serviceInfo.packageName);
		    System.out.println("----++++2222");
			    checkInstalled = isPlayerInstalled(activity);
			    System.out.println("----++++3333");
			    break;
		    case JarIntent:
		    System.out.println("----++++4444");
			    // JarIntent binds to a service class packaged in the calling app itself, so the
			    // APK install check is skipped.
			    i = new Intent().setClassName(activity,"com.prisavo.player.service.PlayerService");
		    System.out.println("----++++5555");
			    checkInstalled = true;
			    break;
	    }
	    System.out.println("++++++3333");
        // When APKs are missing, the caller gets onCreateFailure before the installers start;
        // nothing is bound and null is returned, so a later create call runs the check again.
        if(!checkInstalled){
            iCreatePlayerServiceResult.onCreateFailure();
            boolean isApksInstalling = installAllPlayers(activity);
            if(!isApksInstalling){
			   Log.e(TAG,"install player apk failure --> " + isApksInstalling);
               iCreatePlayerServiceResult.onCanCreateNow();
            }
		    return null;
        }else{
		    System.out.println("++++++4444");
	        boolean bindResult = false;
            try{
	            // Gives the service the calling app's package name.
	            i.putExtra("SOURCE_PACKAGENAME", activity.getApplicationContext().getPackageName());
				Log.d(TAG,i.getStringExtra("SOURCE_PACKAGENAME"));
				Log.d("talmefen_player_lib", "will bind the player service");
            // Binds through the application context, the same context release uses to unbind; any
            // exception here leaves bindResult false and takes the failure path.
            bindResult = activity.getApplicationContext().bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
            }catch(Exception e){
			    e.printStackTrace();
            }
		    System.out.println("++++++5555");
            if(bindResult){
                BasePrisavoPlayer prisavoPlayer = new BasePrisavoPlayer(activity);
                // Stored so onServiceConnected can hand this same instance to the callback; a
                // second create before the connection arrives replaces both.
                pendingPlayer = prisavoPlayer;
                pendingResult = iCreatePlayerServiceResult;
                return prisavoPlayer;
            }else{
                iCreatePlayerServiceResult.onCreateFailure();
                isCreated = false;
			    return null;
            }
        }
    }

    /**
     * Returns whether the player can be bound without installing anything, and queues in apkPath
     * the APKs that still need installing. With a cached flag of 1, it returns true if the saved
     * package is installed. If that package is missing, it queues the saved APK path and returns
     * false. If no path was saved, it resets the flag to -1 and calls itself, which runs the full
     * scan below.
     */
    private static boolean isPlayerInstalled(Activity activity) {
        boolean ret = false;

        int is_apk_installed_flag = -1;// -1 haven't judge ,1 is installed,0 not installed
        is_apk_installed_flag = sp.getInt(IS_PRISAVO_PLAYER_INSTALLED_ITEM_TAG, -1);

        if(is_apk_installed_flag != -1){
            if(is_apk_installed_flag != 1){
	            return false;
	        }else{
                String package_name = sp.getString(PRISAVO_PLAYER_PACKAGENAME_ITEM_TAG, "").trim();
                if(PackageUtil.isPackageInstalled(activity, package_name)){
		            Log.d("talmefen_player_lib", "TRUE ");
                    return true;
                }else{
                    apkPath = new ArrayList<String>();
                    String apkItemPath = sp.getString(PRISAVO_PLAYER_APK_PATH_ITEM_TAG, "").trim();
                    if(apkItemPath == null || "".equals(apkItemPath)){
                        // no saved apk path, judge again from scratch
                        sp.edit().putInt(IS_PRISAVO_PLAYER_INSTALLED_ITEM_TAG, -1).commit();
                        return isPlayerInstalled(activity);
                    }
                    apkPath.add(apkItemPath);

                    return ret;
                }
            }
        }

        // Full scan: the APK files in the inner directory decide the answer.
        apkPath = new ArrayList<String>();
        File prisavo_apks_inner_files = new File(APKS_PATH_INNER);

        // The shipped APKs are copied out of assets only when the inner directory does not exist
        // yet.
        if(!prisavo_apks_inner_files.exists()){
            try{
                String[] list = activity.getAssets().list(APKS_PATH_IN_ASSETS);
                if(list != null && list.length > 0){
		            Log.d(TAG, " I will move the apks from assset to inner memory -->" + APKS_PATH_IN_ASSETS);
                    FileOperateUtil.getFileOperateUtil(activity).moveSpecificAssetsFiles2Data(false, APKS_PATH_IN_ASSETS);
                }else{
		            Log.w(TAG, "Players' Apk whick in Assets isn't exist or is Empty ");
                }
            }catch(IOException ioe){
                ioe.printStackTrace();
            }
        }

        prisavo_apks_inner_files = new File(APKS_PATH_INNER);
        String[] prisavo_apks_inner_files_list = prisavo_apks_inner_files.list();

        if(prisavo_apks_inner_files_list != null && prisavo_apks_inner_files_list.length > 0) {
	     	CommandExecutor.changeFilesMode(new File(APKS_PATH_INNER),"755");
		    CommandExecutor.changeParentsModeQuicklyForAndroid(new File(APKS_PATH_INNER),new File(APKS_PATH_PREFIX).getParentFile(),"755");

		    // The path and package name are saved only when exactly one APK is present, and that
		    // package name is what the cached-flag branch checks later; with two APKs nothing is
		    // saved.
		    if(prisavo_apks_inner_files_list.length == 1){
                //save item
                sp.edit().putString(PRISAVO_PLAYER_APK_PATH_ITEM_TAG, APKS_PATH_INNER + prisavo_apks_inner_files_list[0]).commit();
                String apk_file_package_name = PackageUtil.getApkFilePackageName(activity, APKS_PATH_INNER + prisavo_apks_inner_files_list[0]);
                sp.edit().putString(PRISAVO_PLAYER_PACKAGENAME_ITEM_TAG, apk_file_package_name).commit();
            }
            boolean allFileInstalled = true;
            // For example, with two APKs of which one is installed, only the other is queued and
            // the result is false.
            for(int i = 0,len = prisavo_apks_inner_files_list.length; i < len; i++){
                String apkFilePath = APKS_PATH_INNER + prisavo_apks_inner_files_list[i];
                boolean apkFileInstall = PackageUtil.isApkFileInstall(activity, apkFilePath);
                if(!apkFileInstall){
                    apkPath.add(apkFilePath);
                    allFileInstalled = false;
                }
            }
		    ret = allFileInstalled;
        }else{
		    Log.w(TAG, "Players' Apk isn't exist ");
		    // Having no APKs to install counts as installed, so a missing or empty directory still
		    // lets create bind.
		    ret = true;
        }

        // Only a true answer is stored; after a false answer the flag keeps its old value, so the
        // next create scans again.
        if(ret) {
		    sp.edit().putInt(IS_PRISAVO_PLAYER_INSTALLED_ITEM_TAG, 1).commit();
        }
        return ret;
    }
    /**
     * Starts one system installer activity for each queued APK, then empties the queue and writes
     * the flag as 1 without waiting for the installs to end, so the next create takes the cached
     * branch and checks the saved package name.
     */
    private static boolean installAllPlayers(Activity activity){
        boolean ret = true;
        ArrayList<String> apkItems = apkPath;
        if(apkItems != null){
            for(String apkFilePath: apkItems){
	            Log.d("talmefen_player_lib", "Apk path:" + apkFilePath + "@nbsp;");
                File file = new File(apkFilePath);// 声明File对象
                Intent i = new Intent(Intent.ACTION_VIEW);// 声明一个Action
                // The APK archive MIME type makes ACTION_VIEW open the system package installer.
                i.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");// apk文件路径
                activity.startActivityForResult(i,INSTALL_APK_FOR_RESULT_REQUEST_CODE);
            }
            apkPath.clear();
            apkPath = null;
            sp.edit().putInt(IS_PRISAVO_PLAYER_INSTALLED_ITEM_TAG, 1).commit();
        }
        return ret;
    }


	/**
	 * 释放播放器实例,同时会执行解除绑定操作。
	 */
    public void release(){
        // The service is unbound only while a proxy is held; the flag and proxy are reset in every
        // case.
        if(mContext != null && playerService != null && serviceConnection != null){
	        Log.d("talmefen_player_lib", "will bind the player service");
            mContext.getApplicationContext().unbindService(serviceConnection);
        }
        isCreated = false;
        playerService = null;
    }

    /**
     * Every command method goes through here. The RemoteException thrown while disconnected is
     * caught and printed by the caller, so commands sent before onServiceConnected are dropped.
     */
    private IPlayerService getPlayerService() throws RemoteException {
        if(playerService == null){
            RemoteException e = new RemoteException();
            e.initCause(new Throwable(){
                private static final long serialVersionUID = -404779520690531200L;

                @Override
                public String getMessage() {
                    return "Player Service don't ready, please wait a moment";
                }

            });
            throw e;
        }else{
	        return playerService;
        }
    }


	public boolean setSoundOnOrOff(boolean onOrOff){
		return false;
	}

	public void start(String playUrl){
        start(null, playUrl,null);
	}

	public void start(String playUrl, String playTitle){
        start(null, playUrl,playTitle);
	}

	/**
	 * The service's start takes the URL first, so the arguments are reordered here; the shorter
	 * overloads pass null for the source name and the title they lack.
	 */
	public void start(String playFromName, String playUrl, String playTitle){
        Log.d("talmefen_player_lib", "start"+ playUrl);
        try {
            this.getPlayerService().start(playUrl, playFromName, playTitle);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

	public void stop(){
        try {
            this.getPlayerService().mImBtnStop();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

	/**
	 * @param msec  指定跳转到的位置
	 */
	public void seekTo(int msec){
        try {
            this.getPlayerService().mPgbPlay(msec);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setVolumeDown() {
        try {
            this.getPlayerService().mImBtnSoundSub();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setVolumeUp() {
        try {
            this.getPlayerService().mImBtnSoundAdd();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void volumeSeekto(int scale) {
        try {
            this.getPlayerService().mPgbSound(scale);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void fastForward() {
        try {
            this.getPlayerService().mImBtnFfwd();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void fastReverse() {
        try {
            this.getPlayerService().mImBtnRew();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void prev() {
        try {
            this.getPlayerService().mImBtnPrev();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void next() {
        try {
            this.getPlayerService().mImBtnNext();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void showPlayLists() {
        try {
            this.getPlayerService().mBtnEpgList();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void about() {
        try {
            this.getPlayerService().mImBtnAbout();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void switchScale() {
        try {
            this.getPlayerService().mImBtnSwitchAspectRatio();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void pressSoundOff() {
        try {
            this.getPlayerService().mImBtnSoundYes();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null listener is ignored instead of being sent to the service; the other listener setters
     * below work the same way.
     */
    public void setOnPreparedListener(OnPreparedListener.Stub onPreparedListener) {
        if(onPreparedListener != null)
        try {
            this.getPlayerService().setOnPreparedListener(onPreparedListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    public void setOnCompletionListener(OnCompletionListener.Stub onCompletionListener) {
        if(onCompletionListener != null)
            try {
                this.getPlayerService().setOnCompletionListener(onCompletionListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
    }
    public void setOnErrorListener(OnErrorListener.Stub onErrorListener) {
        if(onErrorListener != null)
            try {
                this.getPlayerService().setOnErrorListener(onErrorListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
    }
    public void setOnDestoryPlayerListener(OnDestroyPlayListener.Stub onDestoryPlayerListener) {
        if(onDestoryPlayerListener != null)
            try {
                this.getPlayerService().setOnDestroyPlayListener(onDestoryPlayerListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
    }

	/**
	 * 暂停播放。
	 */
	public void pause(){
        try {
            this.getPlayerService().mImBtnPause();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

	/**
	 * 暂停播放2级
	 */
	public void pauseLevel2(){
        try {
            this.getPlayerService().mImBtnPauseSecond();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


	public void updatePlayPath(String oldSymbol,String newSymbol){
		try {
			this.getPlayerService().updatePlayPath(oldSymbol,newSymbol);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}


    /**
     * Decides how create builds the bind intent and whether the APK install check runs.
     */
    public static enum IntentType{
        ApplicationIntent,
		JarIntent
    }
}
