/*
 * Shows rows in a padded ListView whose selector is transparent, binding "title" and "logo" into
 * list5itemn, so the selected row is marked only by its enlarged title. Both selection callbacks
 * share default_size, ratio and lastSelectedView, so at most one title is enlarged at a time.
 */
package com.prisavo.wae.jsobject.UI;

import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talmefen.ott.v2017.R;
import com.prisavo.wae.utils.SimpleAdapter2;

public class IList5m extends IList0 {
	
    float default_size=-1;
    float ratio=1.2f;
    TextView lastSelectedView=null;
    protected void initAdapter() {
    	ListView iview=(ListView) this.iview;
    	// A transparent selector draws no highlight behind the selected row.
    	iview.setSelector(new PaintDrawable(Color.TRANSPARENT));
    	iview.setPadding(0, 50, 0, 50);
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
		// Enlarged size is default_size times ratio, e.g. 40px becomes 48px; the previous title
		// was reset first, so only one stays enlarged.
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
