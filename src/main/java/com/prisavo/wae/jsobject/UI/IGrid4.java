/*
 * Shows items in a four-column grid bound to the griditemq layout, with six fields per cell,
 * including "type". Its addDataByJson reads a JSON array of arrays and maps positions 0 to 5 to
 * title, image, lock, fav, ts and type. It appends the rows on the UI thread instead of replacing
 * the list as the base version does.
 */
package com.prisavo.wae.jsobject.UI;

import android.util.Log;

import com.talmefen.ott.v2017.R;
import com.prisavo.wae.utils.SimpleAdapter2;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class IGrid4 extends IGridBase {
	protected void init() {
        numColumn = 4;
        
        super.init();
    }
	
	public SimpleAdapter2 getAdapter(){
    	return new SimpleAdapter2(view.activity,getData(),R.layout.griditemq,
                new String[] { "title", "image", "lock","fav","ts","type" },
                new int[] { R.id.item_title, R.id.item_image,R.id.item_lock,R.id.item_fav,R.id.item_ts,R.id.item_q}) {
    		public boolean isOnMeasure(){
    			Log.d("IGRID", "gridOnMeasure for getView : "+ gridOnMeasure);
    			return gridOnMeasure;
    		};
		};
    }
	
	public void addDataByJson(String json){
		JSONArray jarr = null;
    	try {
			jarr = new JSONArray(json);
			
    		final JSONArray finarr = jarr;
    		// Parsing runs on the caller's thread and only the list changes run on the UI thread,
    		// so a malformed outer string is logged and adds nothing.
    		this.view.activity.runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				for(int i=0;i<finarr.length();i++){
    					if(finarr.isNull(i))continue;
    					try {
							// An entry that is not an array throws here and is logged and skipped
							// on its own; optString turns missing positions into "", so
							// ["A","a.png"] gives title "A", image "a.png" and empty values for
							// the rest.
							JSONArray jo = finarr.getJSONArray(i);
							if(jo!=null){
								Map<String,Object> map = new HashMap<String,Object>();
								
								map.put("title", jo.optString(0));
								map.put("image", jo.optString(1));
								map.put("lock", jo.optString(2));
								map.put("fav", jo.optString(3));
								map.put("ts", jo.optString(4));
								map.put("type", jo.optString(5));
								items.add(map);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
    				}
    			}
    		});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
