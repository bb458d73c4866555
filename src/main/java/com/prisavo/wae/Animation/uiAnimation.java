/*
 * Builds the exit slides and focus zooms that WindowView plays, and reports when they end through
 * two listener interfaces. Each Translate method creates a new TranslateAnimation over the given
 * pixel distance lasting mDuration, keeps the end position, and calls mOnExit when it ends, so
 * setOnExitLisener must be called before any of them. ZoomIn and ZoomOut each build one
 * ScaleAnimation and reuse it; ZoomIn calls mSetOnfinish at its end, and ZoomOut has no listener.
 */
package com.prisavo.wae.Animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

public class uiAnimation {

	/**
	 * Length of every translate animation in milliseconds; the zooms use 300 instead.
	 */
	int mDuration = 1000;
	/**
	 * Holds only the most recent slide, because each Translate call replaces it.
	 */
	TranslateAnimation translate;
    ScaleAnimation zoomin;
    ScaleAnimation zoomout;
    OnExit mOnExit;
    SetOnfinish mSetOnfinish;
    
	public TranslateAnimation TranslateleftOut(int mScreenWidth) {
		// Moves from 0 to -mScreenWidth on X, so a value of 1280 slides the view 1280 pixels left;
		// setFillAfter keeps it there after the animation ends.
		translate = new TranslateAnimation(0.0f, -mScreenWidth, 0.0f, 0.0f);
		translate.setDuration(mDuration);
		translate.setFillAfter(true);
		
		translate.setAnimationListener(new AnimationListener(){

			@Override
			public void onAnimationStart(Animation arg0) {
				
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				mOnExit.OnExit();
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
					
			}
			
		});
		return translate;
	}
	public TranslateAnimation TranslaterightOut(int mScreenWidth) {
		// A positive X delta slides the view right by the given amount.
		translate = new TranslateAnimation(0.0f, mScreenWidth, 0.0f, 0.0f);
		translate.setDuration(mDuration);
		translate.setFillAfter(true);
		translate.setAnimationListener(new AnimationListener(){

			@Override
			public void onAnimationStart(Animation arg0) {
				
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
                mOnExit.OnExit();
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
				
			}
			
		});
		return translate;
	}
	public TranslateAnimation TranslateBottomOut(int mScreenHight,final ViewGroup layout,View view) {
		// A positive Y delta slides the view down by mScreenHight pixels. The layout and view
		// arguments are not read here.
		translate = new TranslateAnimation(0.0f, 0.0f, 0.0f,mScreenHight);
		translate.setDuration(mDuration);
		translate.setFillAfter(true);
		translate.setAnimationListener(new AnimationListener(){

			@Override
			public void onAnimationStart(Animation arg0) {
					
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				mOnExit.OnExit();
				
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
					
			}
			
		});
		return translate;
	}
    public TranslateAnimation TranslateTopOut(int mScreenHight) {
        // A negative Y delta slides the view up.
        translate = new TranslateAnimation(0.0f, 0.0f, 0.0f, -mScreenHight);
        translate.setDuration(mDuration);
        translate.setFillAfter(true);
        translate.setAnimationListener(new AnimationListener(){

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mOnExit.OnExit();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        return translate;
    }
    
    public ScaleAnimation ZoomIn(){
    	// Built once and reused, scaling from 1.0 to 1.2 about the view's centre, so a 100-pixel
    	// view grows to 120.
    	if(zoomin == null)
    	   zoomin = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f,
                Animation.RELATIVE_TO_SELF, 0.5f,  
                Animation.RELATIVE_TO_SELF, 0.5f  
                );
    	// A new listener replaces the previous one on every call, so only the latest mSetOnfinish
    	// set by setOnFinishLisener is notified.
    	zoomin.setAnimationListener(new AnimationListener(){

			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				mSetOnfinish.onfinish();
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}
    		
    	});
           zoomin .setDuration( 300 );
           zoomin .setFillAfter( true );
           return zoomin;
        }
    public ScaleAnimation ZoomOut(){
    	if(zoomout == null)
    	zoomout= new ScaleAnimation(1.5f, 1.0f, 1.5f, 1.0f,  
                Animation.RELATIVE_TO_SELF, 0.5f,  
                Animation.RELATIVE_TO_SELF, 0.5f  
                );
           zoomout.setDuration( 300 );
           zoomout.setFillAfter( true );
           return zoomout;
    }
    public interface OnExit{
    	void OnExit();
    }
    public interface SetOnfinish{
    	void onfinish();
    }
    public void setOnFinishLisener(SetOnfinish onFinish)
    {
    	mSetOnfinish = onFinish;
    }
    public void setOnExitLisener(OnExit onExit){
    	mOnExit = onExit;
    }
}
