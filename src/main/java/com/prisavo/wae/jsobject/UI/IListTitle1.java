package com.prisavo.wae.jsobject.UI;

import com.talmefen.ott.v2017.R;
import com.prisavo.wae.utils.SimpleAdapter2;

public class IListTitle1 extends IList{
	@Override
	protected void initAdapter() {
		// The rows bind title, logobg and logo to the ilistitem2_px layout.
		listAdapter = new SimpleAdapter2(view.activity,getData(),
				R.layout.ilistitem2_px, 
				new String[] { "title", "logobg","logo" }, 
				new int[] {R.id.itemtitle2, R.id.itemflag,R.id.itemlogo2 });
		ilist.setAdapter(listAdapter);
	}
	
}
