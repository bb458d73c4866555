/*
 * Application singleton that records itself in uniWaeApp as soon as its base context is attached.
 * In onCreate it loads two key sounds into a SoundPool, creates the CookieSyncManager and
 * initialises DataCacher. Lifecycle callbacks keep track of the activity currently in the
 * foreground. Statically, it runs tasks on a small bounded thread pool, and log writes only while
 * WaeWebChromeClient.isOutputConsoleMessage is set.
 */
package com.prisavo.wae;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieSyncManager;

import com.prisavo.tools.DataCacher;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class WaeApplication extends Application {

	public static String DESTDIR = "";
	public static boolean MARK = true;
	public static final String MAIN_SP_TAG = "MAIN";
	public static final String INDEX_PAGE_IN_SP_TAG = "INDEX_PAGE";

	public static HashMap<String, String> localDrawableMap = new HashMap<String, String>();
	
	public static final int SOUND_POOL_SIZE = 10;
	/**
	 * Multiplier applied to the music-stream volume ratio in onCreate.
	 */
	public static float SOUND_VOLUME_RATE = (float) 0.5;
	
	public static Typeface localtypeface = null;

	public static WaeApplication uniWaeApp = null;
	private static final int THREAD_POOL_SIZE = 2;
	private static ThreadPoolExecutor threadPool = null;
	public AudioManager audioManager = null;
	public SoundPool soundPool = null;
	public HashMap<Integer, Integer> soundPoolMap = new HashMap<Integer, Integer>(SOUND_POOL_SIZE);
	public float soundVolumeOfMyShelf = 1;
	/**
	 * Maintained by the lifecycle callbacks: set on start or resume, cleared when that same
	 * activity pauses, stops, saves state or is destroyed.
	 */
	Activity mCurrentActivity = null;
	
	public static void log(String str) {
		if (!WaeWebChromeClient.isOutputConsoleMessage)
			return;
		android.util.Log.d("WaeApp", str);
	}
	

	protected void attachBaseContext(Context base) {
		// Set before super so getWaeApplication is non-null from the earliest point the framework
		// attaches the context.
		uniWaeApp = this;
		super.attachBaseContext(base);
	}
	
	// call this when a WaeApplication is created manually, so that
	// attachBaseContext gets called
	public void attachBaseContextPublic(Context base) {
		attachBaseContext(base);
	}

	public static WaeApplication getWaeApplication () {
		return uniWaeApp;
	}
	
	public Activity getCurrentActivity(){
		return mCurrentActivity;
	}
	
	/**
	 * The pool is built here, before onCreate, so it exists when the sounds are loaded; it allows
	 * up to 10 streams on STREAM_SYSTEM.
	 */
	public WaeApplication() {
		// init sound pool
		soundPool = new SoundPool(SOUND_POOL_SIZE,
				AudioManager.STREAM_SYSTEM, 5);
	}
	
	public  void onCreate() {
		super.onCreate();

		if(audioManager == null)
			audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		
		// Music volume 10 of max 15 gives 10/15 × 0.5 ≈ 0.33.
		soundVolumeOfMyShelf = (float)audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
		/ (float)audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) *
		SOUND_VOLUME_RATE;
		android.util.Log.d("WAE", "soundVolumeOfMyShelf :"+ soundVolumeOfMyShelf );
		AssetFileDescriptor fd = null;
		// Both puts follow both loads, so a missing audio file leaves the map empty.
		if(soundPoolMap.isEmpty()) {
			try {
				fd = getAssets().openFd("audio/navigation_key.ogg");
				int focusChangeSound = soundPool.load(fd, 1);
				fd = getAssets().openFd("audio/ok_key.ogg");
				int okSound = soundPool.load(fd, 1);
				android.util.Log.d("WAE", "soundPoolMap : focusChangeSound "+focusChangeSound);
				soundPoolMap.put(2, focusChangeSound);
				soundPoolMap.put(0, okSound);
				android.util.Log.d("WAE", "soundPoolMap : okSound "+okSound);
			} catch (IOException e) {
				Log.w("wae", "audio data isn't exist!");
				Log.w("wae", e.getMessage());
			}
		}

		// Must run before any CookieSyncManager.getInstance call elsewhere in the app.
		android.webkit.CookieSyncManager.createInstance(this);
		
		log("here to use FileOperateUtil to init cache ...");
		
		DataCacher.getDataCacher(getApplicationContext()).initCacheData();
		this.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			
			@Override
			public void onActivityStopped(Activity activity) {
				if (mCurrentActivity == activity) {
					mCurrentActivity = null;
				}
			}
			
			@Override
			public void onActivityStarted(Activity activity) {
				mCurrentActivity = activity;
			}
			
			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
				if (mCurrentActivity == activity) {
					mCurrentActivity = null;
				}
			}
			
			@Override
			public void onActivityResumed(Activity activity) {
				mCurrentActivity = activity;
			}
			
			@Override
			public void onActivityPaused(Activity activity) {
				if (mCurrentActivity == activity) {
					mCurrentActivity = null;
				}
			}
			
			@Override
			public void onActivityDestroyed(Activity activity) {
				if (mCurrentActivity == activity) {
					mCurrentActivity = null;
				}
			}
			
			// Takes a new activity only when none is tracked; starting B over A runs A's pause
			// (clear), then B's create, start and resume (set), and A's later stop leaves B
			// tracked.
			@Override
			public void onActivityCreated(Activity activity, Bundle bundle) {
				if (mCurrentActivity == null) {
					mCurrentActivity = activity;
				}
			}
		});
	}


	/**
	 * The pool is made on first use. It has 2 core threads, up to 8 threads and a queue of 2, and
	 * extra threads idle out after 3 s. With 8 tasks running and 2 queued, an 11th is rejected,
	 * and the exception is only logged, so that task never runs.
	 */
	public static void execute(Runnable run) {
		if (threadPool == null) {
			ArrayBlockingQueue<Runnable> mWorkQueue = new ArrayBlockingQueue<Runnable>(THREAD_POOL_SIZE);
			threadPool = new ThreadPoolExecutor(THREAD_POOL_SIZE, THREAD_POOL_SIZE * 4, 3, TimeUnit.SECONDS,
					mWorkQueue);
		}
		try {
			threadPool.execute(run);
		} catch (Exception e) {
			Log.d("Wae", "Application run thread meet exception: " + e.getLocalizedMessage());
		}
	}


	@Override
	public void onTerminate() {
		super.onTerminate();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onLowMemory() {
		Log.w("wae", "WaeApplication on Low memory ");
		super.onLowMemory();
	}
}
