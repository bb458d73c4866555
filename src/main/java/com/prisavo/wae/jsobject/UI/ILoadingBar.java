/*
 * Shows a loading indicator: a horizontal strip holding a progress circle and a message text on a
 * translucent black background. _create builds it on the UI thread, and hide and
 * setBackgroundColor post their changes there as well. setMessage drops repeated text and calls
 * made before the strip exists. focus and hold do nothing.
 */
package com.prisavo.wae.jsobject.UI;

import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ILoadingBar extends IView {
    /**
     * Static, so it is shared by all instances; it is read only when _create runs.
     */
    public static boolean mShowCircle = true;

	android.widget.ProgressBar ibar = null;
	TextView ititle = null;
	String message = null;
    @Override
    public void show(boolean v){
        // Whatever is passed in, the parent's show receives false.
        super.show(false);
    }
	@Override
	public void hide() {
        view.activity.runOnUiThread(new Runnable() {
          
            public void run() {
                if(iview==null){
                    Log.w("wae","The  View isn't exist,you can't hide it!");
                    return ;
                }
                iview.setVisibility(View.GONE);

            }
        });


	}
	@Override
	public void focus(boolean v) {
	}
	@Override
	public void _create() {
		view.activity.runOnUiThread(new Runnable() {
          
            public void run() {
                ibar = new android.widget.ProgressBar(view.activity);
                ibar.setFocusable(false);
                ibar.setFocusableInTouchMode(false);

                ititle = new TextView(view.activity);
                LinearLayout liner = new LinearLayout(view.activity);
                liner.setOrientation(LinearLayout.HORIZONTAL);
                liner.setBackgroundColor(0x00000000);
                LinearLayout.LayoutParams lpbar = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                lpbar.leftMargin = 20;
                lpbar.bottomMargin = 10;
                lpbar.topMargin = 10;

                LinearLayout.LayoutParams lptext = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                lptext.leftMargin=10;
                lptext.bottomMargin = 10;
                lptext.topMargin = 20;

                ibar.setLayoutParams(lpbar);   //让进度圈显示在布局容器中

                if(!mShowCircle){
                    ibar.setVisibility(View.GONE);
                }
                ititle.setLayoutParams(lptext);
                ititle.setTextSize(30);

                // This overrides the transparent color set above: 0xA0 alpha is 160/255, about 63%
                // opaque black.
                liner.setBackgroundColor(0xA0000000);
            	liner.addView(ibar);
            	liner.addView(ititle);

                iview = liner;  // container holding the progress circle and the message text
                ibar.setProgress(0);
            }
        });

	}
	public void setMessage(String m){
		// A message sent before _create's UI-thread code has built the bar is dropped, not stored.
		if(ibar==null)
			return ;
		if(this.message==null){
			this.message=m;
		}else{
			// Equal text skips the UI post. The runnable reads the field when it runs, so rapid
			// calls show the latest message.
			if(this.message.equals(m)){
				//not need to update
				return ;
			}
			this.message=m;
		}
		//update
    	view.activity.runOnUiThread(new Runnable() {
          
            public void run() {
            	ititle.setText(message);
            	
            }
        });

    }
	public void setFontSize(final float fontSize){
		if(ititle==null)
			return ;

		// The size is in scaled pixels, TextView's default unit, unlike ITextview, which uses raw
		// pixels.
		ititle.setTextSize(fontSize);
	}

    @Override
    public void setBackgroundColor(final int argb) {

    	// Posted to the UI thread; skipped if iview has not been built yet.
    	view.activity.runOnUiThread(new Runnable() {

            public void run() {
                if(iview==null)
                    return ;
                iview.setBackgroundColor(argb);
            }
        });

    }
	@Override
	public void hold(boolean yn) {

	}

}
