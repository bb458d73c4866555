/*
 * An ActivityGroup that hosts several child activities as pages and flips between them with
 * horizontal slide animations when broadcasts arrive. startWebViewInNewFlipper must run first: it
 * builds two full-screen slots (web_front shown, web_back gone), starts the first child and shows
 * its decor view. addWeb then appends more pages to webs. For each of three flipper actions,
 * MyReceiver tells the current page's "webview"-tagged WebView it is going to the background. It
 * then moves the target page into the back slot, swaps the slots, animates both, and tells the new
 * page it is in the foreground.
 */
package com.prisavo.wae;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;

public class WaeActivityGroup extends ActivityGroup {
	/**
	 * Set only by startWebViewInNewFlipper; addWeb returns false while it is null.
	 */
	private LocalActivityManager activitymanager;
	public LinearLayout web_layout;
	public RelativeLayout web_front;
	public RelativeLayout web_back;
	/**
	 * Index into webs of the page currently shown in web_front.
	 */
	int current_page;
	/**
	 * Decor views of the started child activities, in start order; these are the flippable pages.
	 */
	public ArrayList<View> webs;
	
	/**
	 * Static cache of slide animations keyed by name, shared by every instance.
	 */
	private static HashMap<String, Animation> xAnimations = new HashMap<String, Animation>(4);
	/**
	 * Static duration in milliseconds; read only when an animation is first built and cached.
	 */
	private static int mAnimationTime = 1100;
	
	MyReceiver mReceiver = new MyReceiver();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		IntentFilter filter = new IntentFilter("com.talmefen.action.flipper.showPrevious");
		filter.addAction("com.talmefen.action.flipper.showNext");
		filter.addAction("com.talmefen.action.flipper.show");
		// Registered for the whole activity lifetime and unregistered in onDestroy; the receiver
		// expects startWebViewInNewFlipper to have filled webs before any broadcast.
		registerReceiver(mReceiver, filter);
	}
	
	@Override
	protected void onDestroy() {
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		super.onDestroy();
	}
    public boolean startWebViewInNewFlipper(String className) {
    	activitymanager = getLocalActivityManager();    			
		webs=new ArrayList<View>(); 		
		current_page = 0;
		web_layout = new LinearLayout(this);
		web_layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		
		web_front = new RelativeLayout(this);
		web_back = new RelativeLayout(this);
		web_front.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		web_back.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		web_layout.addView(web_front);
		web_layout.addView(web_back);			
		
		web_front.setVisibility(View.VISIBLE);
		web_back.setVisibility(View.GONE);
		
    
		Intent intent = new Intent(className);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // setFlags replaces rather than adds, so the intent carries only FLAG_ACTIVITY_CLEAR_TOP.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		try {
			// className serves both as the intent action and as the LocalActivityManager id; the
			// returned window's decor view becomes page 0.
			Window w = activitymanager.startActivity(className, intent);
			View v = w.getDecorView();
			
			RelativeLayout.LayoutParams rr = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			rr.addRule(RelativeLayout.CENTER_HORIZONTAL);
			rr.addRule(RelativeLayout.CENTER_VERTICAL);
			web_front.addView(v,rr);				    				
			webs.add(v);
			// The content view is switched only after the first child started successfully.
			this.setContentView(web_layout);
		} catch (ActivityNotFoundException e) {
			// On failure the stack trace is written to mmlog2.txt on external storage, truncating
			// earlier content, and only if storage is mounted.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				File fn = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),"mmlog2.txt");
				try {
					if(!fn.exists()) {
						fn.createNewFile();
					}
					PrintWriter pw = new PrintWriter(fn);
					e.printStackTrace(pw);
					pw.close();
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				
			}
			return false;
		}
		return true;
    }
    
	public boolean addWeb(String classname){
		if (webs == null) return false;
		if (activitymanager == null ) return false;
    	Intent intent_2 = new Intent(classname);
	        intent_2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        intent_2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		try{
			// The new page is only appended; it appears when a broadcast flips to its index.
			Window w = activitymanager.startActivity(classname, intent_2);
			View web2= w.getDecorView();
			webs.add(web2);
		}catch(ActivityNotFoundException e){
			e.printStackTrace();
			return false;
		}
		return true;
	}
	public class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
	        // The outgoing page is notified first, via a 1 ms setTimeout, and only if its view
	        // tree holds a view tagged "webview".
	        View v = webs.get(current_page).findViewWithTag("webview");
	        if (v != null) {
	        	WebView view = (WebView) v;
	        	if(view != null) {
	        		view.loadUrl("javascript:setTimeout(function(){onNotifyBackgroundWebView()},1);");
	        	}
	        }
	        	
			if(intent.getAction().equals("com.talmefen.action.flipper.showPrevious"))
			{
				// Wraps backwards: with 3 pages and current_page 0, the new index is 2.
				if(current_page-1<0)
				{
					current_page = webs.size()-1;
				}
				else
				{
					current_page--;
				}
	
				// The incoming page slides from one width left (-1) to 0; the outgoing page moves
				// from 0 to one width right.
				Animation in = getAnimation("PUSH_RIGHT_IN",-1f,0f);
				Animation out = getAnimation("PUSH_RIGHT_OUT",0f,1f);
				
				web_back.removeAllViews();				
				RelativeLayout.LayoutParams rr = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				rr.addRule(RelativeLayout.CENTER_HORIZONTAL);
				rr.addRule(RelativeLayout.CENTER_VERTICAL);	  			
				// The target goes into the emptied back slot, then the swap makes that slot the
				// front.
				addView(webs.get(current_page),rr);
				RelativeLayout o = web_front;
				web_front = web_back;
				web_back = o;
	
	            web_front.setVisibility(View.VISIBLE);
	            web_front.startAnimation(in);
	            web_back.startAnimation(out);
	            web_back.setVisibility(View.GONE);
			}
	        else if(intent.getAction().equals("com.talmefen.action.flipper.showNext"))
			{
	        	
	        	// Wraps forwards: with 3 pages and current_page 2, the new index is 0.
	        	if(current_page+1>webs.size()-1)
				{
					current_page=0;
				}
				else
				{
					current_page++;
				}
	        	
				// Mirror of showPrevious: the incoming page enters from the right (+1), the
				// outgoing page leaves to the left (-1).
				Animation in = getAnimation("PUSH_LEFT_IN",1f,0f);	
				Animation out = getAnimation("PUSH_LEFT_OUT",0f,-1f);
				
	  			web_back.removeAllViews();
	  			RelativeLayout.LayoutParams rr = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	  			rr.addRule(RelativeLayout.CENTER_HORIZONTAL);
	  			rr.addRule(RelativeLayout.CENTER_VERTICAL);			
	  			addView(webs.get(current_page),rr);
	  		
	  			RelativeLayout o = web_front;
	  			web_front = web_back;
	  			web_back = o;
				
	            web_front.setVisibility(View.VISIBLE);
	            web_front.startAnimation(in);
	            web_back.startAnimation(out);

	            web_back.setVisibility(View.GONE);

			}
				else if(intent.getAction().equals("com.talmefen.action.flipper.show"))
				{
		        	// Missing index (-1) or the current index keeps the page; an out-of-range index
		        	// skips the switch.
		        	int newPage = intent.getIntExtra("index", -1);
		        	if(newPage!=-1)
		        	{
		        		if(current_page != newPage && (webs!=null) && (newPage<webs.size())){
		        			
		        			Animation inAnim,outAnim;
		        			// The slide direction follows the index order: moving from 1 to 3
		        			// slides like showNext, and moving from 3 to 1 slides like
		        			// showPrevious.
		        			if(newPage>current_page)
		        			{
		        				inAnim = getAnimation("PUSH_LEFT_IN",1f,0f);
		        				outAnim = getAnimation("PUSH_LEFT_OUT",0f,-1f);
		      
		        			}
		        			else
		        			{
		        				inAnim = getAnimation("PUSH_RIGHT_IN",-1f,0f);
		        				outAnim = getAnimation("PUSH_RIGHT_OUT",0f,1f);
		        			}
		  			
		  			web_back.removeAllViews();
		  			RelativeLayout.LayoutParams rr = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		  			rr.addRule(RelativeLayout.CENTER_HORIZONTAL);
		  			rr.addRule(RelativeLayout.CENTER_VERTICAL);			
		  			addView(webs.get(newPage),rr);
		  		
		  			RelativeLayout o = web_front;
		  			web_front = web_back;
		  			web_back = o;
		  			web_front.setVisibility(View.VISIBLE);
		  			web_front.startAnimation(inAnim);
		  			web_back.startAnimation(outAnim);
		  			web_back.setVisibility(View.GONE);
		  			
		  			// Unlike the other two branches, the index is updated only after the slots are
		  			// swapped.
		  			current_page = newPage;
		        		}
		        	}
				}
				
			// Runs after every action, including a skipped show, and notifies the page now current
			// after a 2000 ms delay.
			View v2 = webs.get(current_page).findViewWithTag("webview");
	        if (v2 != null) {
	        	WebView view = (WebView) v2;
	        	if(view != null) {
	        		view.loadUrl("javascript:setTimeout(function(){onNotifyForegroundWebView()},2000);");
	        	}
	        }
		}
	}
    /**
     * web_back was emptied just before, so a page that still has a parent sits in web_front; this
     * happens when the target is the shown page, e.g. showNext with one page wraps to index 0
     * again.
     */
    private void addView(View view,ViewGroup.LayoutParams rr)
    {

    			if(view.getParent() != null)
    			{
    				web_front.removeView(view);
    			}	
    			
    			web_back.addView(view,rr);
    }
	
	/**
	 * Deltas are fractions of the view's own width and the vertical movement is always 0; each
	 * animation is built once per key and then reused.
	 */
	private Animation getAnimation(String key, Float xFormDelta, float xToDelta) {

		Animation mAnim;
		if (xAnimations.size() > 6) {
			xAnimations.clear();
		}
		mAnim = xAnimations.get(key);
		if (mAnim == null) {
    		mAnim = new TranslateAnimation(
    				Animation.RELATIVE_TO_SELF, xFormDelta, 
                    Animation.RELATIVE_TO_SELF, xToDelta, 
                    Animation.RELATIVE_TO_SELF, 0, 
                    Animation.RELATIVE_TO_SELF, 0);
    		mAnim.setDuration(mAnimationTime);
    		xAnimations.put(key, mAnim);
		}
    	return mAnim;
	}
	
	/**
	 * Static and affects only animations not yet cached; animations built earlier keep their old
	 * duration.
	 */
	public void setAnimation(int milliSeconds) {
		mAnimationTime = milliSeconds;
	}
}
