package com.prisavo.wae.jsobject.UI;

import android.util.Log;

import com.talmefen.ott.v2017.R;
import com.prisavo.wae.utils.SimpleAdapter2;

import java.util.HashMap;
import java.util.Map;

public class IList3Col extends IList{
	boolean hasSetBackground=false;
    /**
     * The number is stored as a string so the adapter can bind it to a text view like the other
     * keys.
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
    	addData(Integer.parseInt(num),logo,title);
    }
    @Override
	public void update(){
		view.activity.runOnUiThread(new Runnable(){
			public void run() {
			// A new adapter is built on every update, so rows added since the last update appear
			// without relying on change notification.
			listAdapter = new SimpleAdapter2(view.activity,getData(),R.layout.ilistitemkandy,new String[]{"num","logo","title"},new int[]{R.id.itemnum,R.id.itemlogo,R.id.itemtitle});
			ilist.setAdapter(listAdapter);
			
			listAdapter.notifyDataSetChanged();
			// This block sets the flag and nothing else, so later updates still reset the title
			// size below.
			if(!hasSetBackground)
			{
				hasSetBackground=true;
			}
			iTitle.setTextSize(35);
			Log.d("IView", "IList update over");
		}});

	}
}
