/*
 * Shows single-field rows in a ListView with the list6v7listbg background, binding only each row's
 * "title" into the itemtitle6 view of list6v71item.
 */
package com.prisavo.wae.jsobject.UI;

import android.widget.ListView;

import com.talmefen.ott.v2017.R;
import com.prisavo.wae.utils.SimpleAdapter2;

public class IList6v71 extends IList0 {

	@Override
	protected void initAdapter() {
		((ListView) iview).setBackgroundResource(R.drawable.list6v7listbg);
		listAdapter = new SimpleAdapter2(view.activity, getData(),
				R.layout.list6v71item, new String[] { "title" }, new int[] {
						R.id.itemtitle6});
		((ListView) iview).setAdapter(listAdapter);
	}

}
