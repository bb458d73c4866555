/*
 * Gives scripts control of the web view hosting this object, and of child windows opened as
 * separate activities. show, hide, focus and move change the view directly or through the UI
 * thread. open turns a small JSON of numeric orientation and theme codes into Intent extras and
 * starts WindowActivity through the activity's result helper. In the child, close stores its
 * content in its own intent, sets RESULT_OK and goes back; the parent's listener then posts a
 * "Close" message carrying that content.
 */
package com.prisavo.wae.jsobject.WAE;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.app.WindowActivity;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class Window extends WaeAbstractJsObject{
	public void show(){
		Log.d("window", "window show");
		view.setVisibility(View.VISIBLE);
	}
	/**
	 * Also records the view as the activity's topView and brings it in front of its siblings.
	 */
	public void focus(){
		view.requestFocus();
		view.bringToFront();
		view.activity.topView = view;
	}
	/**
	 * Stores this view in the activity's HoldKeyView field.
	 */
	public void hold(){
		view.activity.HoldKeyView = this.view;
	}
	public void active(){
	}

	/**
	 * The hide is posted with a 100 ms delay on the activity's handler, so a show called within
	 * that time is overridden once the delayed hide runs.
	 */
	public void hide(){	
		Log.d("window", "window hide");
	    
		view.activity.uiHandler.postDelayed(new Runnable(){public void run(){
			view.setVisibility(View.INVISIBLE);
		}}, 100);
	}
	
	/**
	 * Move window and resize
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 */
	
	public void move(final int x,final int y,final int w,final int h)
	{
		Log.d("window", "window move "+ x+"x"+y+"+"+w+"+ "+h);
		view.activity.runOnUiThread(new Runnable(){
			public void run(){
				// AbsoluteLayout.LayoutParams takes width and height before x and y, so the
				// arguments are reordered here.
				AbsoluteLayout.LayoutParams param = new AbsoluteLayout.LayoutParams(w, h,x, y);
				view.setLayoutParams(param);
				view.invalidate();
			}
		});
	}
	
	
	/**
	 * Codes the script sends in the ORIENTATION field; open_inner maps each to the matching
	 * ActivityInfo constant, with 0 matched through Normal.
	 */
	private final int SCREEN_ORIENTATION_UNSPECIFIED = 0;
	private final int SCREEN_ORIENTATION_LANDSCAPE = 1;
	private final int SCREEN_ORIENTATION_PORTRAIT = 2;
	private final int SCREEN_ORIENTATION_USER = 3;
	private final int SCREEN_ORIENTATION_BEHIND = 4;
	private final int SCREEN_ORIENTATION_SENSOR = 5;
	private final int SCREEN_ORIENTATION_NOSENSOR = 6;
	/**
	 * Codes for the THEME field; 0 has no case in open_inner, so no THEME extra is set for it.
	 */
	private final int Normal =0;
	private final int Theme_Black_NoTitleBar =1;
	private final int Theme_Black_NoTitleBar_Fullscreen=2;
	private final int Theme_Light_NoTitleBar =3;
	private final int Theme_Light_NoTitleBar_Fullscreen=4; 
	/**
	 * Open a window with url in another activity
	 * @param url
	 */
	public void open(String url){
		// The default asks for landscape (1) and the black full-screen theme without a title bar
		// (2); JSONObject accepts the single-quoted keys.
		open(url, " {'ORIENTATION':1,'THEME':2 }");
	}
	
	/**
	 * Posts the work to the UI thread, so the call returns before the activity is started.
	 */
	public void open(final String playerUrl,final String typeJsonString){
		view.activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				open_inner(playerUrl,typeJsonString);
			}
		});
	}
	public void open_inner(String playerUrl,String typeJsonString){
		
		Log.d("WAE.Window", "Wae Window Open");
		
		WaeActivity	activity = view.activity;
		final Intent intent = new Intent();
		intent.setClass(activity, WindowActivity.class);
		try{
		intent.setData(Uri.parse((new URI(view.getUrl())).resolve(playerUrl).toString()));
		}catch(URISyntaxException e){intent.setData(Uri.parse(playerUrl));}

		
		JSONObject typeJsonObject=null;
		try {
			typeJsonObject = new JSONObject(typeJsonString);
		}
		catch(JSONException e){
			Log.e("wae","typeJsonString format error in Window.open ,please check it ");
		}
		
		// An unknown code or a missing key leaves that extra unset. Only a JSON parse failure
		// falls back to the black full-screen theme.
		if(typeJsonObject!=null)	
		{
			try{
				int oritation=typeJsonObject.getInt("ORIENTATION");
			
				switch (oritation) {
				case Normal:
					{ intent.putExtra("ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED); // -1
					break;
					}
				case SCREEN_ORIENTATION_LANDSCAPE:
					{intent.putExtra("ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); // 0
					break;
					}
				case SCREEN_ORIENTATION_PORTRAIT:
					{intent.putExtra("ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 1
					break;
					}
				case SCREEN_ORIENTATION_USER:
					{intent.putExtra("ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_USER); // 2
					break;
					}
				case SCREEN_ORIENTATION_BEHIND:
					{intent.putExtra("ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_BEHIND); // 3
					break;
					}
				case SCREEN_ORIENTATION_SENSOR:
					{intent.putExtra("ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_SENSOR); // 4
					break;
					}
				case SCREEN_ORIENTATION_NOSENSOR:
					{intent.putExtra("ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_NOSENSOR); // 5
					break;
					}
				}
			}catch(JSONException e)
			{
				Log.w("wae","Theme setting error in Window.open()");
			}
		}
				
		if(typeJsonObject==null){
			intent.putExtra("THEME",android.R.style.Theme_Black_NoTitleBar_Fullscreen);	
			}else{
				try{
					int theme=typeJsonObject.getInt("THEME");
		
					switch (theme) {
					case Theme_Black_NoTitleBar:
						{	intent.putExtra("THEME",android.R.style.Theme_Black_NoTitleBar);	
						break;
						}
					case Theme_Black_NoTitleBar_Fullscreen:
						{intent.putExtra("THEME",android.R.style.Theme_Black_NoTitleBar_Fullscreen);
						break;
						}
					case Theme_Light_NoTitleBar:
						{	intent.putExtra("THEME",android.R.style.Theme_Light_NoTitleBar);
						break;
						}
					case Theme_Light_NoTitleBar_Fullscreen:
						{intent.putExtra("THEME",android.R.style.Theme_Light_NoTitleBar_Fullscreen);	
						break;
						}
					}
				}catch(JSONException e)
				{
					Log.w("wae","orientation setting error in Window.open()");
				}
				}
		
		Log.d("wae", "Cur Activity ID"+view.activity);
		intent.putExtra("WAESETTINGS", WaeSettings.s());
		activity.getActivityResult().start(intent,new WaeActivity.ActivityResult.ActivityResultListener() {
			
			@Override
			public void run(int resultCode, Intent intent) {
				Log.d("wae", "Start Activity For result ,get Result ");
				// A null result intent still yields a "Close" message with an empty string.
				if(intent!=null){
				Log.d("wae", "Content --> "+intent.getStringExtra("CONTENT"));
				MessageManager.sendMessage(view, objectId, "Close",intent.getStringExtra("CONTENT"));
					}
				else{
					MessageManager.sendMessage(view, objectId, "Close","");
				
				}

			}
			}
		
		)
		;
	}
	/**
	 * The extra options are ignored; this behaves like the two-argument form.
	 */
	public void open(String playerUrl,String typeJsonString,String ...option)
	{
		
		open(playerUrl,typeJsonString);
	}
	/**
	 * Runs in the child window: the content is attached to the intent that started this activity
	 * and returned with RESULT_OK before the back action. The opener's listener reads it as
	 * CONTENT.
	 */
	public void close(String content){
		Log.d("wae","Window Close "+content);
		Log.d("wae", "Cur Activity ID"+view.activity);
		
		Intent intent = view.activity.getIntent();	
		intent.putExtra("CONTENT", content);
		view.activity.setResult(Activity.RESULT_OK, intent);
		view.activity.onBackPressed();
	}
	@Override
	protected void init() {
		
	}
}
