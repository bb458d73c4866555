/*
 * Shows title and text rows in a ListView with the list6v7listbg background, and appends rows from
 * addData or from a JSON array of two-element arrays. addDataByJson never clears items, so each
 * call adds to the rows already held.
 */
package com.prisavo.wae.jsobject.UI;

import android.widget.ListView;

import com.talmefen.ott.v2017.R;
import com.prisavo.wae.utils.SimpleAdapter2;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class IList6v73 extends IList0 {

	@Override
	protected void initAdapter() {
		ListView tmpi=(ListView) this.iview;
		// Without a view no adapter is built, and listAdapter keeps whatever it held.
		if(tmpi==null)
		{
			return;
		}
		tmpi.setBackgroundResource(R.drawable.list6v7listbg);
		listAdapter = new SimpleAdapter2(view.activity, getData(),
				R.layout.list6v73item, new String[] { "title", "text"}, new int[] {
						R.id.itemtitle, R.id.itemtext});
		((ListView) iview).setAdapter(listAdapter);
	}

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
    		// A malformed outer string throws here, before anything is posted, and is only
    		// printed.
    		JSONArray jarr=new JSONArray(json);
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
			        		// Example: [["A","a"],null,5,["B"]] adds rows A/a and B/""; null is
			        		// skipped by isNull and 5 is not an array, so it is skipped in the
			        		// catch.
			        		map.put("title",item.optString(0) );
			        		map.put("text", item.optString(1));
			        		
			        		items.add(map);
						} catch (JSONException e) {
							// entries that are not arrays are skipped
						}
		        		
		        	}
					
				}
        		
        	});
    	}catch(JSONException e){
    		e.printStackTrace();
    	}
    }


}
