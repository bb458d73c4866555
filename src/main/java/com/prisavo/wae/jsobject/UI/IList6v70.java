/*
 * Shows single-field rows in a ListView with the list6v7listbg background, binding only each row's
 * "title" into the list6v70item layout.
 */
package com.prisavo.wae.jsobject.UI;

import android.widget.ListView;

import com.talmefen.ott.v2017.R;
import com.prisavo.wae.utils.SimpleAdapter2;

public class IList6v70 extends IList0{

	@Override
	protected void initAdapter() {
		((ListView) iview).setBackgroundResource(R.drawable.list6v7listbg);
		listAdapter = new SimpleAdapter2(view.activity, getData(),
				R.layout.list6v70item, new String[] { "title" }, new int[] {
						R.id.itemtitle});
		((ListView) iview).setAdapter(listAdapter);
	}

}
