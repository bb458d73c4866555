/*
 * Shows numbered rows of num, logo and title in the inherited list, rebuilding the adapter on the
 * UI thread on every update. The background, fading edge and title size are applied only on the
 * first update, guarded by hasSetBackground.
 */
package com.prisavo.wae.jsobject.UI;

import android.graphics.drawable.Drawable;
import android.util.Log;

import com.talmefen.ott.v2017.R;
import com.prisavo.wae.utils.SimpleAdapter2;

import java.util.HashMap;
import java.util.Map;

public class IListKandy extends IList{
	boolean hasSetBackground=false;
    /**
     * num is stored as decimal text, e.g. 7 becomes "7".
     */
    public void addData(int num,String logo,String title){
    	Map<String,Object> map=new HashMap<String,Object>();
    	map.put("num", Integer.toString(num));
    	map.put("title", title);
    	map.put("logo", logo);
    	items.add(map);
    }
    /**
     * Same name and argument count as the int form, so the bridge may hand a page's
     * addData(num,logo,title) here, the number as text: it stores the same row.
     */
    @Override
    public void addData(String num,String logo,String title){
    	// Text that is not an integer, such as "7a", makes parseInt throw NumberFormatException
    	// and no row is added.
    	addData(Integer.parseInt(num),logo,title);
    }
    @Override
	public void update(){
		view.activity.runOnUiThread(new Runnable(){
			public void run() {
			listAdapter = new SimpleAdapter2(view.activity,getData(),
					R.layout.ilistitemkandy, 
					new String[] {"num", "logo","title" }, 
					new int[] {R.id.itemnum,R.id.itemlogo,R.id.itemtitle });
			ilist.setAdapter(listAdapter);
			
			listAdapter.notifyDataSetChanged();
			if(!hasSetBackground)
			{
				hasSetBackground=true;
				Drawable bgd=view.activity.getResources().getDrawable(R.drawable.ilistbgkandy);
				iview.setBackground(bgd);
				ilist.setVerticalFadingEdgeEnabled(false);
				iTitle.setTextSize(25);
			}
			
			Log.d("IView", "IList update over");
		}});

	}
}
