/*
 * Shows a five-column grid bound to griditemmovielist with title, image, lock and fav; it keeps
 * the base addDataByJson, which replaces the list on the calling thread.
 */
package com.prisavo.wae.jsobject.UI;

import android.util.Log;

import com.talmefen.ott.v2017.R;
import com.prisavo.wae.utils.SimpleAdapter2;

public class IGridMovie extends IGridBase {
	protected void init() {
        super.init();
        // _create reads numColumn when it builds the grid, so this value takes effect there.
        numColumn = 5;
    }
	
	public SimpleAdapter2 getAdapter(){
    	return new SimpleAdapter2(view.activity,getData(),R.layout.griditemmovielist,
                new String[] { "title", "image", "lock","fav"},
                new int[] { R.id.item_title, R.id.item_image, R.id.item_lock,R.id.item_fav }){
					public boolean isOnMeasure(){
						Log.d("IGRID", "gridOnMeasure for getView : "+ gridOnMeasure);
    					return gridOnMeasure;
    				};
				};
    }
}
