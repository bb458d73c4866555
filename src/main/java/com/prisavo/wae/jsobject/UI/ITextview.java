/*
 * Shows a white text label sized 24 raw pixels, built on the UI thread. setText skips unchanged
 * text and posts the change. The two color setters force or set the alpha byte.
 */
package com.prisavo.wae.jsobject.UI;

import android.util.TypedValue;
import android.widget.TextView;

public class ITextview  extends IView {
	
	TextView ititle=null;
	String title=null;
	
    @Override
    public void show(boolean v){
        super.show(false);
    }

   
	@Override
	public void focus(boolean v) {
	}

	@Override
	public void hold(boolean yn) {
		
	}

	@Override
	public void _create() {
    	view.activity.runOnUiThread(new Runnable() {
          
            public void run() {
            	ititle = new TextView(view.activity);
                ititle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24);
                ititle.setTextColor(0xFFffffff);
              	
            	iview=ititle;
            	
            }
        });
    	
	}
	public void setText(String m){
		// A null title never matches, so the first call always posts.
		if(title!=null&&title.equals(m)){
			return ;
		}
        title=m;
    	view.activity.runOnUiThread(new Runnable() {
          
            public void run() {
            	ititle.setText(title);
            
            }
        });

    }
	public void setFontSize(final float fontSize){
		if(ititle==null) 
			return ;
		
		ititle.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontSize);
	}
	// a color without alpha is made fully opaque
	public void setTextColor(int color){
		  if(ititle==null) 
			return ;
		  // For example, 0x00FF0000 becomes 0xFFFF0000; a fully transparent color cannot be set
		  // this way.
		  if((color&0xFF000000)==0){
			  color|=0xFF000000;
		  }
		  ititle.setTextColor(color);
	}
	public void setTextColor2(int color,int alpha){
		if(ititle==null) 
			return ;
		// The RGB bits are kept and the alpha is masked to one byte. For example, color 0x80123456
		// with alpha 0x40 gives 0x40123456, and alpha 300 becomes 44.
		ititle.setTextColor(color&0x00FFFFFF|(alpha&0xFF)<<24);
	}

}
