/*
 * Shows a five-column grid bound to griditemmovie2a, with title, image, lock, fav, quality, year
 * and an extra comment field. Rows are JSON arrays whose positions 0 to 7 become title, image,
 * lock, fav, ts, quality, year and comment. They are appended on the UI thread to whatever items
 * already hold.
 */
package com.prisavo.wae.jsobject.UI;

import android.util.Log;

import com.talmefen.ott.v2017.R;
import com.prisavo.wae.utils.SimpleAdapter2;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class IGridMovie2a extends IGridBase {
	protected void init() {
        super.init();
        
        numColumn = 5;
    }
	
	public SimpleAdapter2 getAdapter(){
    	return new SimpleAdapter2(view.activity,getData(),R.layout.griditemmovie2a,
    			new String[] { "title", "image", "lock","fav","quality","year","comment" },
                new int[] { R.id.item_title, R.id.item_image,R.id.item_lock,R.id.item_fav,R.id.item_q,R.id.item_y,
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
    		// The JSON is parsed on the caller's thread first, so a parse error returns before
    		// anything is posted to the UI thread.
    		this.view.activity.runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				for(int i=0;i<finarr.length();i++){
    					if(finarr.isNull(i))continue;
    					try {
							// Each row that is not an array is logged and skipped without stopping
							// the loop.
							JSONArray jo = finarr.getJSONArray(i);
							if(jo!=null){
								Map<String,Object> map = new HashMap<String,Object>();
								
								map.put("title", jo.optString(0));
								map.put("image", jo.optString(1));
								map.put("lock", jo.optString(2));
								map.put("fav", jo.optString(3));
								map.put("ts", jo.optString(4));
								map.put("quality", jo.optString(5));
								map.put("year", jo.optString(6));
								// Position 7 of the row; a seven-element row leaves comment as "".
								map.put("comment", jo.optString(7));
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
