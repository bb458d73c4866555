/*
 * Shows items in a four-column grid bound to griditem4a, with a comment field. Instead of the raw
 * fav and ts values it binds the flag texts "FAV" and "TS" under the keys fav1 and ts1.
 * addDataByJson parses a JSON array of arrays and appends one map per inner array on the UI
 * thread, without clearing existing items.
 */
package com.prisavo.wae.jsobject.UI;

import android.util.Log;

import com.talmefen.ott.v2017.R;
import com.prisavo.wae.utils.SimpleAdapter2;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class IGrid4a extends IGridBase {
	protected void init() {
        numColumn = 4;
        
        super.init();
    }
	
	public SimpleAdapter2 getAdapter(){
    	return new SimpleAdapter2(view.activity,getData(),R.layout.griditem4a,
    			new String[] { "title", "image", "lock","fav1","ts1","type","comment" },
                new int[] { R.id.item_title, R.id.item_image,R.id.item_lock,R.id.item_fav1,R.id.item_ts1,R.id.item_q,
    					R.id.item_comment}) {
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
    		// The outer string is parsed before anything is posted, so a parse error returns with
    		// no change, while each bad row inside is skipped alone.
    		this.view.activity.runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				for(int i=0;i<finarr.length();i++){
    					if(finarr.isNull(i))continue;
    					try {
							JSONArray jo = finarr.getJSONArray(i);
							if(jo!=null){
								Map<String,Object> map = new HashMap<String,Object>();
								
								map.put("title", jo.optString(0));//0 title
								map.put("image", jo.optString(1));//1 image
								map.put("lock", jo.optString(2));//2 lock
								
								String fav= jo.optString(3);
								// A value counts as set only when it is non-empty and does not
								// contain trans.png: "star.png" gives "FAV", while "" or
								// "img/trans.png" gives "".
								if(fav!= null && !fav.isEmpty() && fav.indexOf("trans.png")<0)//trans.png is an empty placeholder image
									map.put("fav1", "FAV");
								else
									map.put("fav1", "");
								
								String ts= jo.optString(4);
								if(ts!= null && !ts.isEmpty() && ts.indexOf("trans.png")<0)//trans.png is an empty placeholder image
									map.put("ts1", "TS");				
								else
									map.put("ts1", "");
								
								map.put("type", jo.optString(5));
								// Position 6 of the row; a six-element row leaves comment as "".
								map.put("comment", jo.optString(6));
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
