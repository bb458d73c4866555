/*
 * Shows rows in a ListView with one-pixel dividers, binding each row's "title" and "logo" into the
 * list5item layout.
 */
package com.prisavo.wae.jsobject.UI;

import android.widget.ListView;

import com.talmefen.ott.v2017.R;
import com.prisavo.wae.utils.SimpleAdapter2;

public class IList5o extends IList0{

	@Override
	protected void initAdapter() {
		 ((ListView) iview).setDividerHeight(1);
		listAdapter = new SimpleAdapter2(view.activity, getData(),
				R.layout.list5item, new String[] { "title", "logo"}, new int[] {
						R.id.item5title, R.id.item5logo });
		((ListView) iview).setAdapter(listAdapter);
	}

}
