/*
 * Shows rows of "title", "text" and "favimg" in a ListView and can replace its rows from a JSON
 * array of arrays. addDataByJson parses the outer array on the calling thread, clears items, then
 * adds the parsed rows on the UI thread; addData appends two-field rows directly.
 */
package com.prisavo.wae.jsobject.UI;

import android.util.Log;
import android.widget.ListView;

import com.talmefen.ott.v2017.R;
import com.prisavo.wae.utils.SimpleAdapter2;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class IList6v72 extends IList0 {

	@Override
	protected void initAdapter() {
		((ListView) iview).setBackgroundResource(R.drawable.list6v7listbg);

		listAdapter = new SimpleAdapter2(view.activity, getData(),
				R.layout.list6v72item, new String[] { "title", "text","favimg"}, new int[] {
						R.id.itemtitle, R.id.itemtext, R.id.itemfav});
		((ListView) iview).setAdapter(listAdapter);
	}
	
	/**
	 * Sets no "favimg" key for the row, unlike rows loaded from JSON.
	 */
	public void addData(String title,String text)
    {
    	Map<String,Object> map=new HashMap<String,Object>();
    	map.put("title", title);
    	map.put("text", text);
    	items.add(map);
    }
    @Override
    public void addDataByJson(String json){
    	try
    	{
    		JSONArray jarr=new JSONArray(json);
    		// Reached only once the whole string has parsed; a malformed string is caught below
    		// and leaves items as they were.
    		items.clear();
    		final JSONArray jhis=jarr;
        	this.view.activity.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					for(int i=0;i<(jhis.length());i++)
		        	{
						if(jhis.isNull(i))
						{
							continue;
						}
		        		try {
							JSONArray item= jhis.getJSONArray(i);
							if(item==null)
								continue;
							Map<String,Object> map=new HashMap<String,Object>();
			        		// optString gives an empty string for a missing index, so ["B"] yields
			        		// title "B", text "" and favimg ""; an entry that is not an array
			        		// throws and is logged and skipped.
			        		map.put("title",item.optString(0) );
			        		map.put("text", item.optString(1));
			        		map.put("favimg",item.optString(2));
			        		items.add(map);
						} catch (JSONException e) {
							Log.d("iview","JSON expection : "+e.getLocalizedMessage());
						}
		        		
		        	}
					
				}
        		
        	});
        	
    		
			// Counts items as they are when this line runs; runOnUiThread runs the Runnable at
			// once only when already on the UI thread.
			Log.d("iview", "updatebyjosn , get data : " + items.size());

    	}catch(JSONException e){
    		e.printStackTrace();
    	}
    }

}
