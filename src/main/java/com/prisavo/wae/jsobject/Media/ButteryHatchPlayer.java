/*
 * Shows a player from a separately created player service inside an overlay laid over the
 * activity's root view. start and startInHtml set the activity intent's data to the given URI and,
 * on the UI thread, add a full-screen AbsoluteLayout holding a LinearLayout at the requested
 * position and size, which is handed to MainLayout. They then call getBasePrisavoPlayer, which
 * creates the shared player if none exists yet and reports each creation outcome to the JavaScript
 * side as a message. stop removes the overlay before deferring to the inherited stop.
 */
package com.prisavo.wae.jsobject.Media;

import android.net.Uri;
import android.util.Log;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.prisavo.player.MainLayout;
import com.prisavo.player.call.aidl.BasePrisavoPlayer;
import com.prisavo.player.call.aidl.ICreatePlayerServiceResult;
import com.prisavo.wae.jsobject.WAE.MessageManager;

public class ButteryHatchPlayer extends TalmefenPlayer {

	private static final String TAG = "wae_ButteryHatchPlayer";
	
	@Override
	protected BasePrisavoPlayer getBasePrisavoPlayer() {  
		
		System.out.println("--->"+BasePrisavoPlayer.isCreated());
		// Creation happens only while no player exists, so later calls just return the stored
		// static instance; create's own return value is stored first, and onCreateSuccess
		// overwrites it with the instance it is handed.
		if (!BasePrisavoPlayer.isCreated()) {  
			mediaPlayer = BasePrisavoPlayer.create(view.activity, BasePrisavoPlayer.IntentType.JarIntent, new ICreatePlayerServiceResult() {

				@Override
				public void onCreateSuccess(BasePrisavoPlayer mediaPlayer) {
				
					ButteryHatchPlayer.mediaPlayer = mediaPlayer;
					
					System.out.println("onCreateSuccess");

					MessageManager.sendMessage(view, objectId, "CreateSuccess");
					try {
						// Blocks the thread running this callback for 200 ms after the success
						// message has been sent.
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
			
				}

				@Override
				public void onCreateFailure() {
					
					System.out.println("onCreateFailure");
					MessageManager.sendMessage(view, objectId, "CreateFailure");
			
				}

				@Override
				public void onCanCreateNow() {

					System.out.println("onCanCreateNow");
					MessageManager.sendMessage(view, objectId, "CanCreateNow");
			
				}
  
			});  
		} 
		return mediaPlayer;
	}
	
	/**
	 * Holds the overlay from the latest start or startInHtml call; stop removes that one from the
	 * root view.
	 */
	private AbsoluteLayout absoluteLayout = null;
	
	public void start(final String uri, final int width, final int height, final int x, final int y) {
		view.activity.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				
				view.activity.getIntent().setData(Uri.parse(uri));
				
				absoluteLayout = new AbsoluteLayout(view.activity);
				absoluteLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT));
				
				LinearLayout linearLayout = new LinearLayout(view.activity);
				AbsoluteLayout.LayoutParams layoutParams =new AbsoluteLayout.LayoutParams(
						width,
						height,
						x,
						y);
				
				linearLayout.setLayoutParams(layoutParams);
				absoluteLayout.addView(linearLayout);
				view.activity.getRootView().addView(absoluteLayout);
				
				new MainLayout(view.activity, linearLayout);
				
			};
			
		});
		// runOnUiThread runs the layout work at once only when called on the UI thread; from any
		// other thread it is queued, so player creation may begin before the overlay is attached.
		startInner();

	}
	
	private void startInner(){
		getBasePrisavoPlayer();
	}
	
	public void startInHtml(final String uri, final int width, final int height, final int x, final int y) {
		view.activity.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				
				float scale = view.getScale();
				view.activity.getIntent().setData(Uri.parse(uri));
				
				absoluteLayout = new AbsoluteLayout(view.activity);
				absoluteLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT));
				
				LinearLayout linearLayout = new LinearLayout(view.activity);
				// Page coordinates are multiplied by the view's scale and truncated: with scale
				// 1.5, width 641 becomes 961 and x 10 becomes 15.
				AbsoluteLayout.LayoutParams layoutParams =new AbsoluteLayout.LayoutParams(
						(int)(width*scale),
						(int)(height*scale),
						(int)(x*scale),
						(int)(y*scale));
				
				linearLayout.setLayoutParams(layoutParams);
				absoluteLayout.addView(linearLayout);
				view.activity.getRootView().addView(absoluteLayout);
				
				new MainLayout(view.activity, linearLayout);
				
			};
			
		});
		startInner();
	}
	
	@Override
	public void start(String uri, String options) {
		// Logs an error but still delegates to the inherited start with the same arguments.
		Log.e("wae", "You can't call this Method");
		super.start(uri, options);
	}
	

	@Override
	public void start(String uri) {
		Log.e("wae", "You can't call this Method");
		super.start(uri);
	}


	@Override
	public void stop() {

		// The removal is posted to the UI thread because views may only be changed there, and it
		// is skipped when no overlay was ever added.
		if (absoluteLayout!=null) {
			view.activity.runOnUiThread(new Runnable(){

				@Override
				public void run() {

					view.activity.getRootView().removeView(absoluteLayout);
					
				}
			});
		}
		
		super.stop();
	} 
	
	
}
