/*
 * Starts video playback outside this component for script callers, along one of two routes chosen
 * by a static smart-play flag. With the flag on, a service-backed BasePrisavoPlayer is created on
 * demand, and because creation completes asynchronously the requested method is re-invoked by name
 * through reflection once the service reports success. With the flag off, an Intent is sent to a
 * default player component set with setDefaultPlayer and launched for a result. The callAuto
 * methods instead resolve dedicated live or on-demand player actions, and fall back to a chooser
 * dialog. Outcomes go back to script through MessageManager as CompleteSuccess, CompleteFailure
 * and the Create events.
 */
package com.prisavo.wae.jsobject.Media;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.prisavo.player.call.aidl.BasePrisavoPlayer;
import com.prisavo.player.call.aidl.ICreatePlayerServiceResult;
import com.prisavo.player.chooser.ResolveDialog;
import com.prisavo.player.service.OnCompletionListener;
import com.prisavo.player.service.OnDestroyPlayListener;
import com.prisavo.player.service.OnErrorListener;
import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaePersistentJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandalonePlayer extends WaePersistentJsObject
{
	/**
	 * Extra key that carries the title or JSON payload on every launch intent and on the playlist
	 * broadcast.
	 */
	private static final String EXTRA_DATA_TITLE = "DATA";
	/**
	 * Static, so one player is shared by all instances. getBasePrisavoPlayer assigns it, and
	 * destory releases it and sets it to null.
	 */
	private static BasePrisavoPlayer mediaPlayer;

	private void log(String string)
	{
		// Every entry is logged under the "wae" tag with a class prefix.
		Log.d(INNER_TVATAPLAYER_TAG, "StandalonePlayer::::" + string);
	}


	public static final String UPDATE_PLAYERLIST_TAG = "com.prisavo.player.UPDATE_PLAYERLIST_TAG";
	public void updatePlayerList(String url, String JSONData)
	{
		log("updatePlayerList" + url + " --- > " + JSONData);
		// The playlist is broadcast with the URL as data and JSONData under the "DATA" extra, and
		// nothing in this class receives it.
		Intent intent = new Intent(UPDATE_PLAYERLIST_TAG);
		intent.setData(Uri.parse(url));
		intent.putExtra(EXTRA_DATA_TITLE, JSONData);
		view.activity.sendBroadcast(intent);
	}
	
	/**
	 * Static and true by default. It selects the service player over the default activity in
	 * callLivePlayer and callVODPlayer, and action resolution over the default player in the
	 * decorate methods.
	 */
	private static boolean mIsSmartPlay = true;

	public static boolean isSmartPlay()
	{
		return mIsSmartPlay;
	}

	public static boolean SetSmartPlay(boolean inMIsSmartPlay)
	{
		mIsSmartPlay = inMIsSmartPlay;
		// Always returns true.
		return true;
	}

	private static String defaultPlayerPackageName;
	private static String defaultPlayerClassName;
	/**
	 * Both values must be non-null before decorateUserSettingsDefaultPlayer can target them, and
	 * they are static, so one setting serves all instances.
	 */
	public static void setDefaultPlayer(String packageName, String classname){
		defaultPlayerPackageName = packageName;
		defaultPlayerClassName = classname;
	};
	
	@Override
	protected void init()
	{
	}
	
	/**
	 * 调用播放器，自动选择播放器
	 * @param urls
	 */
	public void play(String urls)
	{
		callplay(urls);
	}

	public void callplay(String urls)
	{		
		log("Player urls-----> " + urls);
		callplay(null,urls);
	}
	/**
	 * 调用播放器
	 * @param title JSONObject.put("title", title); 
	 * @param urls
	 */
	public void callplay(String title ,String urls)
	{		
		log("Player urls-----> " + urls);
		
		// A title becomes a one-element JSON array, so the title News is sent as
		// [{"title":"News"}]; if put throws, an array holding an empty object is sent.
		if(title != null)
		{
			JSONArray array = new JSONArray();
			JSONObject jsonData = new JSONObject();
			try {
				jsonData.put("title", title);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			array.put(jsonData);		
			callVODPlayer(urls, array.toString());
		}
		else
			callVODPlayer(urls, null);
	}
	
	/**
	 * 只支持直播
	 */
	public void callLivePlayer(String urls, String data)
	{
		log("call Live Player ,live urls " + urls);
		// The intent is only used on the non-smart path, while smart play passes the raw URL and
		// data to the service player.
		Intent intent = new Intent();
		Uri uri = Uri.parse(urls);
		intent.setData(uri);
		if (data != null && data.length() > 0)
		{
			intent.putExtra(EXTRA_DATA_TITLE, data);
		}
		log("isSmartPlay()-->" + isSmartPlay());
		if (isSmartPlay())
		{
			start(urls, data);
		}
		else
		{
			if (decorateUserSettingsDefaultPlayer(intent))
			{
				startPlayerActivityForResult(intent, urls);
			}
		}
	}
	
	public Object callVODPlayer(final String urls, String data)
	{
		log("Player urls-----> " + urls);
		Intent intent = new Intent();
		Uri uri = Uri.parse(urls);
		intent.setData(uri);
		if (data != null && data.length() > 0)
		{
			intent.putExtra(EXTRA_DATA_TITLE, data);
		}
		
		// Smart play returns the shared player, which may still be connecting to its service; the
		// activity route returns null.
		if (isSmartPlay())
		{
			log("isSmartPlay()-->" + isSmartPlay());
			start(urls, data);
			return mediaPlayer;
		}
		else
		{
			if (decorateUserSettingsDefaultPlayer(intent))
			{
				startPlayerActivityForResult(intent, urls);
			}
			return null;
		}
	}
	
	private void startPlayerActivityForResult(Intent intent, final String urls){
		view.activity.getActivityResult().start(intent,
				new WaeActivity.ActivityResult.ActivityResultListener()
				{

					@Override
					public void run(int resultCode, Intent data)
					{
						// RESULT_OK reports CompleteSuccess, and any other code, including a
						// cancelled activity, reports CompleteFailure, each carrying the URL.
						if (resultCode == Activity.RESULT_OK)
						{
							MessageManager.sendMessage(StandalonePlayer.this.view, StandalonePlayer.this.objectId,
									"CompleteSuccess", urls);

						}
						else
						{
							MessageManager.sendMessage(StandalonePlayer.this.view, StandalonePlayer.this.objectId,
									"CompleteFailure", urls);
						}
					}

				});
	}
	
	/**
	 * 是否自动播放
	 */
	public boolean isAutoPlay(){
		// Reports the same flag as isSmartPlay.
		return mIsSmartPlay;
	}

	/**
	 * 自动选写直播方案:hlive->slive->官方播放器 or 默认播放器
	 */
	public void callAutoLivePlayer(String urls, String data)
	{
		log("call Live Player ,live urls " + urls);
		Intent intent = new Intent();
		Uri uri = Uri.parse(urls);
		intent.setData(uri);
		if (data != null && data.length() > 0)
		{
			intent.putExtra(EXTRA_DATA_TITLE, data);
		}
		
		// True only when a target component was set, so the chooser branch launches nothing here.
		boolean canPlay = decorateLivePlayerIntent(intent);		
		if(canPlay)
		{		
			startPlayerActivityForResult(intent, urls);
		}
		
	}
	/**
	 * 根据search结果在IntentType和URL上指定用hlive播放，或slive播放，或官方播放器，或用户自指定播放器 或返回错误
	 * @param intent
	 * @return 是否能开始播放
	 */
	private boolean decorateLivePlayerIntent(Intent intent)
	{
		// Resolution order is hlive, then slive, then a chooser; when several activities match,
		// the first returned by the PackageManager is used.
		PackageManager manager = view.activity.getPackageManager();
		if (isSmartPlay())
		{
			List<ResolveInfo> infos = manager.queryIntentActivities(new Intent("com.prisavo.player.hlive"), 0);
			int size = infos.size();
			if (size > 0)
			{
				ResolveInfo resolveInfo = infos.remove(0);
				intent.setAction("com.prisavo.player.hlive");
				intent.setComponent( new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
				return true;
			}

			infos = manager.queryIntentActivities(new Intent("com.prisavo.player.slive"), 0);
			size = infos.size();
			if (size > 0)
			{
				ResolveInfo resolveInfo = infos.remove(0);
				intent.setAction("com.prisavo.player.slive");
				intent.setComponent( new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
				return true;
			}

			// With neither, the user picks from handlers of the prisavo scheme, or failing those of
			// video files. This returns false even when the chooser opens, so the caller starts
			// nothing itself.
			Intent tIntent = new Intent(Intent.ACTION_VIEW);
			// Matches activities that handle the prisavo scheme as default, browsable viewers.
			tIntent.addCategory(Intent.CATEGORY_DEFAULT);
			tIntent.addCategory(Intent.CATEGORY_BROWSABLE);
			tIntent.setData(Uri.parse("prisavo://aa"));
			infos = manager.queryIntentActivities(tIntent, 0);
			size = infos.size();
			if (size > 0)
			{
				intent.setAction(Intent.ACTION_VIEW);
				new ResolveDialog(view.activity, infos, intent).show();
				
			}
			else
			{						
				tIntent = new Intent(Intent.ACTION_VIEW);
				tIntent.setDataAndType(Uri.parse("file:///aa"), "video/*");
				infos = manager.queryIntentActivities(tIntent, 0);
				
				if (infos.size() > 0)
				{
					intent.setAction(Intent.ACTION_VIEW);
					new ResolveDialog(view.activity, infos, intent).show();
				}
			}
			return false;
		}else
		{
			return decorateUserSettingsDefaultPlayer(intent);
		}
		
	}
	
	/**
	 * 自动选写点播方案：hvod->svod->官方播放器或默认播放器
	 */
	public void callAutoVODPlayer(String urls, String title)
	{
		log("Player urls-----> " + urls);		
		Intent intent = new Intent();
		Uri uri = Uri.parse(urls);
		intent.setData(uri);
		// Unlike callplay, the title is put raw under "DATA" without JSON wrapping, and an empty
		// string is still added.
		if (title != null)
		{
			intent.putExtra(EXTRA_DATA_TITLE, title);
		}
		
		boolean canPlay = decorateVODPlayerIntent(intent);
		if(canPlay)
		{		
			startPlayerActivityForResult(intent, urls);
		}
	}
	/**
	 * 根据search结果在IntentType和URL上指定用hvod播放，或svod播放，或官方播放器，或用户自指定播放器 或返回错误
	 * @param intent
	 * @return 是否能开始播放
	 */
	private boolean decorateVODPlayerIntent(Intent intent)
	{
		log(" JsObject callVODPlayer ");
		// Same order as the live path, with hvod and svod in place of hlive and slive.
		PackageManager manager = view.activity.getPackageManager();
		if (isSmartPlay())
		{
			List<ResolveInfo> infos = manager.queryIntentActivities(new Intent("com.prisavo.player.hvod"), 0);
			int size = infos.size();
			if (size > 0)
			{
				ResolveInfo resolveInfo = infos.remove(0);
				intent.setAction("com.prisavo.player.hvod");
				intent.setComponent( new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
				return true;
			}

			infos = manager.queryIntentActivities(new Intent("com.prisavo.player.svod"), 0);
			size = infos.size();
			if (size > 0)
			{
				ResolveInfo resolveInfo = infos.remove(0);
				intent.setAction("com.prisavo.player.svod");
				intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
				return true;
			}

			Intent tIntent = new Intent(Intent.ACTION_VIEW);
			tIntent.addCategory(Intent.CATEGORY_DEFAULT);
			tIntent.addCategory(Intent.CATEGORY_BROWSABLE);
			tIntent.setData(Uri.parse("prisavo://aa"));
			infos = manager.queryIntentActivities(tIntent, 0);
			size = infos.size();
			if (size > 0)
			{
				intent.setAction(Intent.ACTION_VIEW);
				new ResolveDialog(view.activity, infos, intent).show();
			}
			else
			{
				tIntent = new Intent(Intent.ACTION_VIEW);
				tIntent.setDataAndType(Uri.parse("file:///aa"), "video/*");
				infos = manager.queryIntentActivities(tIntent, 0);
				size = infos.size();
				if (size > 0)
				{
					intent.setAction(Intent.ACTION_VIEW);
					new ResolveDialog(view.activity, infos, intent).show();
				}
			}
			return false;
			 
		} else
		{
			return decorateUserSettingsDefaultPlayer(intent);
		}
	}
	private boolean decorateUserSettingsDefaultPlayer(Intent intent){
		if(defaultPlayerPackageName!=null && defaultPlayerClassName != null){
			// The explicit component decides the target. The action is set to the package name.
			intent.setAction(defaultPlayerPackageName);
			intent.setComponent(new ComponentName(defaultPlayerPackageName,defaultPlayerClassName));
			return true;
		}else{
			Log.e(INNER_TVATAPLAYER_TAG, " The player is null which  you set is as default ");
			return false;
		}
	}
	
	private static final String INNER_TVATAPLAYER_TAG = "wae";

	private void start(String urls) {
		start(urls,null);
	}
	
	private void start(final String mediaUrl, String string) {
		// Passing "start" and both arguments lets onCreateSuccess find the two-parameter overload:
		// the saved count of 2 excludes start(String).
		BasePrisavoPlayer player = getBasePrisavoPlayer("start", mediaUrl, string);
		if (player != null) {
			// On the first call the service is not connected yet, so these calls fail; start is
			// re-run by name in onCreateSuccess once it is.
			mediaPlayer.start(mediaUrl,	string);
			// Completion reports CompleteSuccess; error and destruction of the player report
			// CompleteFailure, each carrying the media URL.
			mediaPlayer.setOnCompletionListener(new OnCompletionListener.Stub() {
								@Override
								public void onCompletion() throws RemoteException {
									MessageManager.sendMessage(
											StandalonePlayer.this.view,
											StandalonePlayer.this.objectId,
											"CompleteSuccess", mediaUrl);
								}
							});

			mediaPlayer.setOnErrorListener(new OnErrorListener.Stub() {
				@Override
				public void onError() throws RemoteException {
					MessageManager.sendMessage(StandalonePlayer.this.view,
							StandalonePlayer.this.objectId, "CompleteFailure",
							mediaUrl);
				}
			});
			mediaPlayer.setOnDestoryPlayerListener(new OnDestroyPlayListener.Stub() {
				@Override
				public void OnDestroyPlay() throws RemoteException {	
					MessageManager.sendMessage(StandalonePlayer.this.view,
							StandalonePlayer.this.objectId, "CompleteFailure",
							mediaUrl);
				}
			});
		}
		else {
			Log.w(INNER_TVATAPLAYER_TAG, "create BasePrisavoPlayer occur Error  ");
		}
		
	}
	
	protected BasePrisavoPlayer getBasePrisavoPlayer(final String functionName, final String... vararMethodStrings) {		
		System.out.println("--->"+BasePrisavoPlayer.isCreated());
		System.out.println("------>"+functionName +"  "+vararMethodStrings.length);
		// A new player is created when the service reports none, or when the shared field is null;
		// otherwise the existing player is returned without replay.
		if(!BasePrisavoPlayer.isCreated()||mediaPlayer==null){		
			mediaPlayer = BasePrisavoPlayer.create(view.activity, BasePrisavoPlayer.IntentType.ApplicationIntent,
					new ICreatePlayerServiceResult() {
						
						@Override
						public void onCreateSuccess(BasePrisavoPlayer bvp) {
							log("onCreateSuccess");
							MessageManager.sendMessage(StandalonePlayer.this.view, StandalonePlayer.this.objectId,
									"CreateSuccess");
												
								try {
									// Waits 200 ms on the callback's thread before replaying the
									// call.
									Thread.sleep(200);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
								
								// re-invoke the requested method by name with the saved string arguments
								Method[] methods = StandalonePlayer.this.getClass().getDeclaredMethods();
								if(functionName!=null){
								for (int i = 0; i < methods.length; i++) 
								{
									if (methods[i].getName().equals(functionName)) {

										if (methods[i].getParameterTypes().length == vararMethodStrings.length) {
											Object[] inArg = (Object[]) null;
											if (vararMethodStrings.length > 0) {
												inArg = new Object[vararMethodStrings.length];
												
												for (int j = 0; j < inArg.length; j++) {
													Class<?> paramClass = methods[i]
															.getParameterTypes()[j];
													String methodParameterType = paramClass
															.getName();
													if (methodParameterType.contains("String"))
														inArg[j] = vararMethodStrings[j];
													else if (methodParameterType
															.equals("int")
															|| methodParameterType
																	.contains("Integer"))
														inArg[j] = Integer
																.parseInt(vararMethodStrings[j]);
													else if (methodParameterType
															.equals("float")
															|| methodParameterType
																	.contains("Float"))
														inArg[j] = Float
																.parseFloat(vararMethodStrings[j]);
													else if (methodParameterType
															.equals("boolean")
															|| methodParameterType
																	.contains("Boolean"))
														inArg[j] = Boolean
																.parseBoolean(vararMethodStrings[j]);
													else {
														// Unsupported parameter types receive null, and a
														// warning is logged.
														inArg[j] = null;
														Log.w(INNER_TVATAPLAYER_TAG,
																"args[j] is null"+ paramClass.getName());
													}
												}											
											}
											// Invocation failures are logged, and the loop
											// continues with any other method of the same name.
											try {
												methods[i].invoke(
														StandalonePlayer.this,
														inArg);
											} catch (IllegalArgumentException e) {
												e.printStackTrace();
											} catch (IllegalAccessException e) {
												e.printStackTrace();
											} catch (InvocationTargetException e) {
												e.printStackTrace();
											}
										}
									}

								}
								}
								// The replayed start already found the player create returned.
								mediaPlayer = bvp;
						}
						
						@Override
						public void onCreateFailure() {
							// On failure the shared field keeps whatever create returned, and
							// script receives CreateFailure.
							log("onCreateFailure");												
							MessageManager.sendMessage(StandalonePlayer.this.view, StandalonePlayer.this.objectId, "CreateFailure");
						}
						
						@Override
						public void onCanCreateNow() {
							log("onCanCreateNow");			
							MessageManager.sendMessage(StandalonePlayer.this.view, StandalonePlayer.this.objectId, "CanCreateNow");
						}
					});
		}
		log("get a BasePrisavoPlayer: "+mediaPlayer);
		return mediaPlayer;
	}


	@Override
	public void destory() {
		if (mediaPlayer != null) {
			// Releasing the static player affects every instance, and the next start creates a new
			// one.
			mediaPlayer.release();
			mediaPlayer = null;
		} else {
			log("destory the StatndalonePlayer , find the mediaPlayer is null ");
		}
		super.destory();
	}


}
