/*
 * Shows rows in a padded ListView that uses the list5bgnormal drawable for both its background and
 * its selector, binding "title", "logo" and "ts" into list6item by matching position.
 */
package com.prisavo.wae.jsobject.UI;

import android.widget.ListView;

import com.talmefen.ott.v2017.R;
import com.prisavo.wae.utils.SimpleAdapter2;

public class IList6 extends IList0 {

	@Override
	protected void initAdapter() {
    	ListView iview=(ListView) this.iview;
    	
    	iview.setSelector(R.drawable.list5bgnormal);
    	iview.setPadding(0, 50, 0, 50);
    	iview.setBackgroundResource(R.drawable.list5bgnormal);
		listAdapter = new SimpleAdapter2(view.activity, getData(),
				R.layout.list6item, new String[] { "title", "logo","ts"}, new int[] {
						R.id.itemtitle6, R.id.itemlogo6,R.id.itemts6 });
		((ListView) iview).setAdapter(listAdapter);
	}

}
