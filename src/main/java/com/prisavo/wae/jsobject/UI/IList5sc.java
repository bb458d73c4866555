/*
 * Shows three-field rows ("title", "logo", "sub") in a padded ListView with the list5itemsc layout
 * and enlarges the selected row's title by ratio. addData fills the inherited items list with
 * these three keys; the selection callbacks share default_size and lastSelectedView, so only one
 * title is enlarged at a time.
 */
package com.prisavo.wae.jsobject.UI;

import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talmefen.ott.v2017.R;
import com.prisavo.wae.utils.SimpleAdapter2;

import java.util.HashMap;
import java.util.Map;

public class IList5sc extends IList0 {
	
    float default_size=-1;
    float ratio=1.2f;
    TextView lastSelectedView=null;
    
    /**
     * Argument order is title, logo, sub, matching the keys that initAdapter binds.
     */
    public void addData(String title,String logo,String sub){
    	Map<String,Object> map=new HashMap<String,Object>();
    	map.put("title", title);
    	map.put("logo", logo);
    	map.put("sub", sub);
    	items.add(map);
    }
    protected void initAdapter() {
    	ListView iview=(ListView) this.iview;
   
    	iview.setPadding(0, 50, 0, 50);
    	
    	iview.setBackgroundResource(R.drawable.list5bgnormal);
    	
    	
		
		listAdapter =new SimpleAdapter2(view.activity,
				getData(), R.layout.list5itemsc,
				new String[] { "title","logo","sub"}, new int[] {
						R.id.item5title,R.id.item5logo,R.id.item5sub });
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
		txtView.setTextSize(TypedValue.COMPLEX_UNIT_PX, default_size*ratio);
	}
	
	/**
	 * Restores the last enlarged title to its measured size; before any selection default_size is
	 * -1 and there is nothing to restore.
	 */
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
