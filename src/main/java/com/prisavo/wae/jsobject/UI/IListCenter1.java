/*
 * Binds each row's "title", "logobg" and "logo" into ilistitem2c and sets the resulting adapter on
 * the inherited list.
 */
package com.prisavo.wae.jsobject.UI;

import com.talmefen.ott.v2017.R;
import com.prisavo.wae.utils.SimpleAdapter2;

public class IListCenter1 extends IList {
	protected void initAdapter() {
		listAdapter = new SimpleAdapter2(view.activity,getData(),
				R.layout.ilistitem2c, 
				new String[] { "title", "logobg","logo" }, 
				new int[] {R.id.itemtitle2, R.id.itemflag,R.id.itemlogo2 });
		ilist.setAdapter(listAdapter);
	}
	
}
