/*
 * Captures a band of the current window as a bitmap, starts loading a new URL in the web view, and
 * lays the captured image over the page as an overlay that fades out, so the old page seems to
 * dissolve into the new one. showNext and showPre take a cached AnimationSet from a static pool,
 * or build and store one, and pass it to show. show crops the screenshot with takeScreenShot and
 * then, on the UI thread, puts the image into a shared static overlay layout via getImageView. The
 * pool, the animation duration and both overlay layouts are static, so every instance shares them.
 * The web view's isForeground flag is set false when an animation starts and back to true when it
 * ends.
 */
package com.prisavo.wae.jsobject.UI;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.prisavo.wae.WaePersistentJsObject;
import com.prisavo.wae.WaeWebView;

import java.util.HashMap;

public class WebViewEffects extends WaePersistentJsObject {
	private static final String TAG = "wae_WebViewEffects";
	private static final String PUSH_LEFT_OUT = "PUSH_LEFT_OUT";
	private static final String PUSH_Right_OUT = "PUSH_Right_OUT";
	/**
	 * Holds the last screenshot taken by show; the UI-thread runnable reads this field rather than
	 * a local, so it uses whatever value the field holds when the runnable runs.
	 */
	private Bitmap bitmap = null;
	/*
	 * save animation's object
	 */
	private static HashMap<String, AnimationSet> xAnimations = new HashMap<String, AnimationSet>(8);
    /**
     * Duration in milliseconds for new animation sets; because sets are cached in xAnimations, a
     * change made through setAnimation only affects sets built afterwards.
     */
    private static int mAnimationTime = 1000;
	/**
	 * Shared by all instances; each layout is rebuilt only when the activity it was created with
	 * differs from the current one.
	 */
	private static AbsoluteLayout absoluteLayout;
    private static LinearLayout linearLayout;
	/*
	 * max capacity of xAnimations 
	 */
	private static final int MAX_ANIMATIONPOOL_SIZE = 12;

    /**
     * Reuses one overlay for the whole class while the activity stays the same: after the first
     * call only the tagged image is swapped, so the layout params and listeners below are applied once.
     */
    private View getImageView(final Bitmap shot) {
        if (linearLayout != null && linearLayout.getContext() == view.activity) {
            ((ImageView) linearLayout.findViewWithTag("ShotImage"))
                    .setImageBitmap(shot);
            return linearLayout;
        }
        linearLayout = new LinearLayout(view.activity);
        int width = LinearLayout.LayoutParams.FILL_PARENT;
        int height = LinearLayout.LayoutParams.FILL_PARENT;
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(width,
                height);

        linearLayout.setLayoutParams(p);
        linearLayout.setGravity(Gravity.CENTER);
        // ARGB colour whose alpha of 0x88 gives a half-transparent black backdrop behind the
        // centred image.
        linearLayout.setBackgroundColor(0x88000000);

        ImageView imgview;

        {
            imgview = new ImageView(view.activity);
            imgview.setTag("ShotImage");
            width = LinearLayout.LayoutParams.WRAP_CONTENT;
            height = LinearLayout.LayoutParams.WRAP_CONTENT;
            android.widget.LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    width, height);
            imgview.setLayoutParams(layoutParams);
            imgview.setDrawingCacheEnabled(false);
            imgview.setImageBitmap(shot);
            linearLayout.addView(imgview);
        }
        linearLayout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // 自己消化这个事件，同时不让Webview处理
                return true;
            }
        });
        // Returning false leaves key events unconsumed, so they still reach other handlers while
        // the overlay is shown.
        linearLayout.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return false;
            }
        });
        return linearLayout;
    }

    /**
     * Follows the same reuse rule with absolute positioning: x and y are applied only when the
     * layout is first built for an activity, and later calls just swap the image, so a new y has
     * no effect until the activity changes.
     */
    private View getImageView(final Bitmap shot, final int x, final int y) {
        if (absoluteLayout != null && absoluteLayout.getContext() == view.activity) {
            ((ImageView) absoluteLayout.findViewWithTag("ShotImage"))
                    .setImageBitmap(shot);
            return absoluteLayout;
        }
        absoluteLayout = new AbsoluteLayout(view.activity);
        int width = LinearLayout.LayoutParams.FILL_PARENT;
        int height = LinearLayout.LayoutParams.FILL_PARENT;
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(width,
                height);

        absoluteLayout.setLayoutParams(p);
        // A fully transparent backdrop means only the screenshot covers the page, while the touch
        // listener below still swallows touches over the whole area.
        absoluteLayout.setBackgroundColor(0x00000000);

        ImageView imgview;

        {
            imgview = new ImageView(view.activity);
            imgview.setTag("ShotImage");
            width = LinearLayout.LayoutParams.WRAP_CONTENT;
            height = LinearLayout.LayoutParams.WRAP_CONTENT;
            AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(
                    width, height,x,y);
            imgview.setLayoutParams(layoutParams);
            imgview.setDrawingCacheEnabled(false);
            imgview.setImageBitmap(shot);
            absoluteLayout.addView(imgview);
        }
        absoluteLayout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // 自己消化这个事件，同时不让Webview处理
                return true;
            }
        });
        absoluteLayout.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return false;
            }
        });
        return absoluteLayout;
    }

	/*
	 * get animation by type
	 */
	private AnimationSet getAnimation(String type)
	{
		//清理list
		if(xAnimations.size() > MAX_ANIMATIONPOOL_SIZE)
		{
			// The pool is emptied only once it holds more than MAX_ANIMATIONPOOL_SIZE entries;
			// callers then get null and rebuild and store their set again.
			xAnimations.clear();
		}
		return xAnimations.get(type);
	}
	
	/*
	 * create TranslateAnimation
	 */
	private Animation createTranslateAnimation(Float startXoffset,float endoffset,int time)
	{
		// Offsets are fractions of the view's own width with no vertical movement; for example,
		// start 0 and end -1 slides the view left by its full width over time milliseconds.
		TranslateAnimation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, startXoffset,
				Animation.RELATIVE_TO_SELF, endoffset,
				Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f);
		animation.setDuration(time);
		return animation;
	}
	
	private Animation createAlphaAnimation(float start,float end,int time)
	{
		AlphaAnimation xAphaAnim = new AlphaAnimation(start, end);
		xAphaAnim.setDuration(time);
		return xAphaAnim;
	}

	/*
	 * create show pre Animation set
	 */
	private AnimationSet createPreAnimationSet()
	{
		// Passing true makes the interpolator set below drive every child; the two alpha
		// animations run together and their alphas multiply, so at the end 0 × 0.8 = 0 and the
		// overlay is fully transparent.
		AnimationSet set = new AnimationSet(true);
		Interpolator xInterpolator = AnimationUtils.loadInterpolator(
				view.activity, android.R.anim.decelerate_interpolator);

		AlphaAnimation xAphaAnim = new AlphaAnimation(1, 0);
		xAphaAnim.setDuration(mAnimationTime);

		set.addAnimation(xAphaAnim);
		set.setInterpolator(xInterpolator);
		set.addAnimation(createAlphaAnimation(1, (float) 0.80,mAnimationTime));
		return set;
	}

	/*
	 * create show next Animation set
	 */
	private AnimationSet createNextAnimationSet()
	{
		// Built the same way as createPreAnimationSet, with a full fade plus a fade to 0.8 both
		// lasting mAnimationTime, so forward and backward transitions look alike.
		AnimationSet set = new AnimationSet(true); 
		Interpolator xInterpolator = AnimationUtils.loadInterpolator(
				view.activity, android.R.anim.decelerate_interpolator);

        AlphaAnimation xAphaAnim = new AlphaAnimation(1, 0);
        xAphaAnim.setDuration(mAnimationTime);
 
        set.addAnimation(xAphaAnim);
        set.setInterpolator(xInterpolator);
		set.addAnimation(createAlphaAnimation(1, (float) 0.80,mAnimationTime));
		return set;
	}

    public void setAnimation(int just) {
        mAnimationTime=just;
    }

    public void showNext(String url) {
        // The set is created and stored on first use, and the same AnimationSet object is then
        // reused by every later call with this key.
        AnimationSet animation =  getAnimation(PUSH_LEFT_OUT);
        if(animation == null)
        {
            animation = createNextAnimationSet();
            xAnimations.put(PUSH_LEFT_OUT, animation);
        }
        show(url, animation);
    }
    public void showPre(String url) {
        AnimationSet mAniamtion =  getAnimation(PUSH_Right_OUT);
        if(mAniamtion == null)
        {
            mAniamtion = createPreAnimationSet();
            xAnimations.put(PUSH_Right_OUT, mAniamtion);
        }
        show(url, mAniamtion);
    }
    public void wantShow(int curIndex,int index) {
        AnimationSet mAniamtion;

		// Negative indices are only logged; execution continues with them.
		if(curIndex < 0||index < 0)
		{
			Log.e("wae", "index out of Array: CurIndex is "+curIndex+" Index is "+index);
		}

        BitmapFactory.decodeStream(null);
        BitmapFactory.decodeStream(null);
     
       // Moving back selects the PUSH_Right_OUT set and moving forward selects PUSH_LEFT_OUT,
       // while equal indices select neither; the chosen set is only stored in the pool for later
       // calls.
       if(curIndex>index )//倒退
       {
    	   mAniamtion = getAnimation(PUSH_Right_OUT);
           if(mAniamtion == null)
           {
       		mAniamtion = createPreAnimationSet();
       		xAnimations.put(PUSH_Right_OUT, mAniamtion);
           }
       } 
       else if (curIndex<index)//前进
       {
    	   mAniamtion = getAnimation(PUSH_LEFT_OUT);
           if(mAniamtion == null)
           {
       		mAniamtion = createNextAnimationSet();
       		xAnimations.put(PUSH_LEFT_OUT, mAniamtion);
           }
       } 
    }
    private void show(String url,final Animation shotViewanimation)
    {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // The band starts 10% below the web view's top on screen and spans 75% of its height: for
        // a view at screen y 100 and 800 pixels tall, y = 100 + 80 = 180 and height = 600, so the
        // crop covers rows 180 to 779 of the window.
        final int y = location[1] + (int) (view.getHeight() * 0.1f);

        int width = view.getWidth();
        int height = (int) (view.getHeight() *0.75f);
        
        // The capture has to happen before loadUrl so the image still shows the old page.
        bitmap = takeScreenShot(view.activity, 0, y, width, height);

        // A null or blank url skips loading, but the overlay animation still runs.
        if (url != null && url.trim().length() > 0) {
            view.loadUrl(url);
        }
        // The overlay appears only when the activity's top view is a WaeWebView and the capture
        // succeeded; otherwise an error is logged and nothing is shown.
        if (view.activity.topView instanceof WaeWebView && bitmap != null) {

            view.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The screen y of the band is reused as the image's top inside the overlay
                    // layout.
                    final View shotView = getImageView(bitmap, 0, y);
                    // The listener is replaced on every call because the pooled set is shared, so
                    // only the latest show's overlay reacts to these callbacks.
                    shotViewanimation
                            .setAnimationListener(new Animation.AnimationListener() {

                                @Override
                                public void onAnimationStart(Animation animation) {
                                    view.isForeground=false;
                                    shotView.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    view.isForeground=true;
                                    // Hiding the overlay at the end stops it from covering the
                                    // newly loaded page and from swallowing touches.
                                    shotView.setVisibility(View.GONE);
                                    shotView.invalidate();
                                }
                            });
                    view.activity.show(shotView,true);
                    // The animation is started only after the overlay has been handed to the
                    // activity for display.
                    shotView.startAnimation(shotViewanimation);
                }
            });
        } else {
            Log.e("wae", "shot is null ");
        }
    }
    /*
	 * get full screen shot
	 */
	private Bitmap takeFullScreenShot(Activity activity)
	{
		int width = activity.getWindowManager().getDefaultDisplay().getWidth();
		int height = activity.getWindowManager().getDefaultDisplay().getHeight();
		int[] location = new int[2];
        view.getLocationOnScreen(location);
		return takeScreenShot(view.activity,0, location[1],width, height);
	}
	/*
	 * get screen shot
	 */
	private Bitmap takeScreenShot(Activity activity,int x,int y,int width,int height) 
	{
		View view = activity.getWindow().getDecorView();
		// Enabling and building the drawing cache renders the whole window decor view into the
		// bitmap that the crop is cut from.
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		Bitmap b1 = view.getDrawingCache();
		if(b1 == null)
		{
			Log.e(TAG,"Drawing Cache is null ,can't get the screen shot");
			return null;
		}
		// -1 falls back to the size of the web view
		if(width == -1)
		{
			width = this.view.getWidth();
		}
		if(height == -1)
		{
			height =  this.view.getHeight();
		}
		// Bitmap.createBitmap throws IllegalArgumentException when x + width or y + height runs
		// past the cached bitmap's size.
		Bitmap b_this = Bitmap.createBitmap(b1,x,y,width, height);
		// The cache is released only after the crop has been taken from it.
		view.destroyDrawingCache();
		b1.recycle();

		return b_this;
	}
	@Override
	protected void init() {


	}

}
