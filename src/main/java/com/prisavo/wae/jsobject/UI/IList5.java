/*
 * Shows rows in a padded ListView with a fixed background, binding each row's "title" and "logo"
 * into the list5itemn layout, and enlarges the selected row's title text. onListItemSelected and
 * onListNothingSelected share default_size, ratio and lastSelectedView, so at most one title is
 * enlarged at a time.
 */
package com.prisavo.wae.jsobject.UI;

import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talmefen.ott.v2017.R;
import com.prisavo.wae.utils.SimpleAdapter2;

public class IList5 extends IList0 {
	
    /**
     * Unselected title size in pixels; -1 means not yet measured, and onListNothingSelected does
     * nothing until it is set.
     */
    float default_size=-1;
    float ratio=1.2f;
    TextView lastSelectedView=null;
    protected void initAdapter() {
    	ListView iview=(ListView) this.iview;
   
    	iview.setPadding(0, 50, 0, 50);
    	
    	iview.setBackgroundResource(R.drawable.list5bgnormal);
    	
    	
		
		listAdapter =new SimpleAdapter2(view.activity,
				getData(), R.layout.list5itemn,
				new String[] { "title","logo"}, new int[] {
						R.id.item5title,R.id.item5logo });
		((ListView)iview).setAdapter(listAdapter);
	}
	@Override
	public void onListItemSelected(View v,int position){
		TextView txtView=(TextView) v.findViewById(R.id.item5title);
		if(txtView==null)
			return;
		// remember the unselected text size the first time an item is selected
		if(default_size<0){
		 default_size=txtView.getTextSize();
		}
		if(lastSelectedView!=null)
		{
			lastSelectedView.setTextSize(TypedValue.COMPLEX_UNIT_PX, default_size);
		}
		lastSelectedView=txtView;
		// With a default of 30px and ratio 1.2 the selected title becomes 36px, after the previous
		// one was reset to 30px above.
		txtView.setTextSize(TypedValue.COMPLEX_UNIT_PX, default_size*ratio);
	}
	
	public void onListNothingSelected(){
		if(default_size<0)
		{
			return;
		}
		if(lastSelectedView!=null)
		{
			lastSelectedView.setTextSize(TypedValue.COMPLEX_UNIT_PX, default_size);
		}
		lastSelectedView=null;
		
	}
	

}
