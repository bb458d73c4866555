/*
 * Builds a single-choice ListView on the UI thread and reports keys, clicks, focus and selection
 * to the script as MessageManager messages tagged with objectId. Rows are staged in items by
 * addData and addDataByJson; update copies them into ex_items, the fixed list the adapter was
 * bound to in _create, and notifies the adapter. A Handler debounces selection changes so only a
 * selection held for delayMillis is reported, while actived_pos keeps the row checked when focus
 * leaves the list.
 */
package com.prisavo.wae.jsobject.UI;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talmefen.ott.v2017.R;
import com.prisavo.wae.jsobject.WAE.MessageManager;
import com.prisavo.wae.utils.SimpleAdapter2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class IList2 extends IView {

	public static int SelectEvent = 100;
	/**
	 * With 200, selection changes 50 ms apart send one "Selected" 200 ms after the last change.
	 */
	public int delayMillis = 200;

	public void setDelayMillis(int delay) {
		delayMillis = delay;
	}

	
	Handler handler = null;
	SimpleAdapter2 listAdapter = null;
	/**
	 * Row checked when the list lost focus, or -1 once unchecked on regaining focus or after
	 * update.
	 */
	int actived_pos = -1;

	@Override
	protected void init() {
		super.init();
	}

	/**
	 * Staging rows; addDataByJson appends here, so clear must run first to replace them.
	 */
	List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	/**
	 * The list object the adapter keeps; update refills it in place, so the adapter is never
	 * rebuilt.
	 */
	List<Map<String, Object>> ex_items = new ArrayList<Map<String, Object>>();


	@Override
	public void _create() {
		// Prevents building a second ListView when _create is called again.
		if (iview != null)
			return;
		// The no-argument Handler binds to the looper of the thread calling _create.
		if (handler == null) {

			// Delivers the delayed "Selected" notification posted by the item selection listener
			handler = new Handler() {
				public void handleMessage(Message msg) {
					if (msg.what == SelectEvent) {
						int i = msg.arg1;
						MessageManager.sendMessage(view, objectId, "Selected", i);
						Log.d("ILIST", "send message Selected: " + i);
					}
					super.handleMessage(msg);
				}
			};
		}

		
		view.activity.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				final ListView list = new ListView(view.activity) {

					@Override
					protected void onFocusChanged(boolean gainFocus,
							int direction, Rect previouslyFocusedRect) {
						Log.d("ILIST", "onFocusChanged: " + gainFocus);
						// Losing focus checks the selected row and remembers it; regaining focus
						// unchecks it.
						if (!gainFocus) {
							int focusPos = getSelectedItemPosition();
							setItemChecked(focusPos, true);
							actived_pos = focusPos;
						}
						else {
							if (actived_pos >= 0)
							{
								setItemChecked(actived_pos, false);
								actived_pos = -1;
							}
						}
						super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
					}
				};

				list.setFocusable(false);

				list.setVerticalScrollBarEnabled(false);
				list.setFadingEdgeLength(0);
				list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

				list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View arg1, int i, long arg3) {
						Log.d("ILIST", "item selected : " + i + " : " + arg3);			
						// Cancelling the pending message before posting a new one means only the
						// last selection within delayMillis is sent.
						handler.removeMessages(IList2.SelectEvent);
						Message msg = new Message();
						msg.what = SelectEvent;
						msg.arg1 = i;
						handler.sendMessageDelayed(msg, delayMillis);
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
						Log.d("ILIST", "item selected nothing ");						
					}
				});

				list.setOnKeyListener(new View.OnKeyListener() {

					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						int pos = list.getSelectedItemPosition();
						// Up on row 0 and down on the last row are reported on the down action and
						// consumed; elsewhere they return false so the ListView moves.
						if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
							Log.d("ILIST", "item keydown, found up   ");
							if (pos == 0) {
								Log.d("ILIST", "item keydown at top  ");
								if (event.getAction() == KeyEvent.ACTION_DOWN) {
									MessageManager.sendMessage(view, objectId, "Keydown", keyCode, pos);
								}
								return true;
							}
							return false;
						}

						if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
							Log.d("ILIST", "item keydown, found  down  ");
							if (list.getSelectedItemPosition() >= list.getCount() - 1) {
								Log.d("ILIST", "item keydown at bottom ");
								if (event.getAction() == KeyEvent.ACTION_DOWN) {
									MessageManager.sendMessage(view, objectId, "Keydown", keyCode, pos);
								}
								return true;
							}
							else
							return false;
						}
						
						
						// Enter and centre send "Keydown" then "Click" on the down action and
						// consume the up action too.
						if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER ) {
							if (event.getAction() == KeyEvent.ACTION_DOWN) {
							MessageManager.sendMessage(view, objectId, "Keydown", keyCode, list.getSelectedItemPosition());
							MessageManager.sendMessage(view, objectId, "Click", list.getSelectedItemPosition());
							}
							return true;
						}
						if (keyCode == KeyEvent.KEYCODE_PAGE_UP || keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {
							return false;
						}
						if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
							return false;
						}


						// Every other key is reported with the current row and consumed.
						if (event.getAction() == KeyEvent.ACTION_DOWN) {
							Log.d("ILIST", "item keydown:  " + keyCode);
							MessageManager.sendMessage(view, objectId, "Keydown", keyCode, pos);
						}
						return true;
					}
				});
				
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// A row click sends "Selected" at once, bypassing the debounce, then
						// "Click".
						MessageManager.sendMessage(view, objectId, "Selected", arg2);
						MessageManager.sendMessage(view, objectId, "Click", arg2);
					}
				});
				
				// iview must be set first because initAdapter casts it to ListView.
				iview = list;
				initAdapter();

				list.setDividerHeight(0);
			}});
	}

	protected void initAdapter()
	{
		// Binds each row's "title" and "logo" to the itemtitle and itemlogobg views of each row.
		listAdapter = new SimpleAdapter2(view.activity, getData(), 
					R.layout.list2item,
					new String[]{"title", "logo"}, 
		            new int[]{R.id.itemtitle, R.id.itemlogobg}
		            );
		
		((ListView)iview).setAdapter(listAdapter);
	}

	public int getSelectedItemPosition()
	{
		// -1 until _create's runnable has built the adapter.
		if (listAdapter == null) return -1;
		return ((ListView)iview).getSelectedItemPosition();
	}
	
	public int getItemCount()
	{
		if (listAdapter == null) return -1;
		return listAdapter.getCount();
	}

	List<Map<String, Object>> getData() {
		return ex_items;
	}

	public void clear() {
		// Empties only the staging list; shown rows stay until update.
		items.clear();
	}

	public void addData(String title, String desc, String style) {
		// desc is stored as "logo" and style is not used.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("title", title);
		map.put("logo", desc);
		items.add(map);
	}

	public void addDataByJson(String joData) {
		// An unparsable string leaves items untouched; otherwise each array element adds a row on
		// the UI thread with index 0 as title and 1 as logo, and null or non-array elements are
		// skipped.
		try {
			final JSONArray jarr = new JSONArray(joData);
			view.activity.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					for (int i = 0; i < jarr.length(); i++)
					{						
						if (jarr.isNull(i)) continue;
						try {
							JSONArray jobj = jarr.getJSONArray(i);
							if (jobj == null) continue;
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("title", jobj.optString(0));
							map.put("logo", jobj.optString(1));
							items.add(map);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}});
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	public void update() {
		view.activity.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				// Refilling the same list object the adapter holds is what makes
				// notifyDataSetChanged enough.
				ex_items.clear();
				for (int i = 0; i < items.size(); i++)
				{
					ex_items.add(items.get(i));
				}
				listAdapter.notifyDataSetChanged();
				actived_pos = -1;
			}});
	}

	public void selectItem(final int pos) {
		view.activity.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				if (iview == null)
				{
					Log.w("wae", "The View isn't exist,you can't show it!");
					return;
				}

				ListView lv = (ListView) iview;
				// Sends "Selected" at once rather than through the debounce.
				lv.setSelection(pos);
				MessageManager.sendMessage(view, objectId, "Selected", pos);
			}});
	}

	public int currentPos() {
		// No null check, so iview must already exist.
		ListView list = (ListView) iview;
		return list.getSelectedItemPosition();
	}

	public void focusItem(final int pos) {
		view.activity.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				if (iview == null)
				{
					Log.w("wae", "The View isn't exist,you can't show it!");
					return;
				}

				// Makes the list focusable, takes focus, records it as topView and sends "Focus",
				// then selects pos and sends "Selected" at once.
				iview.setFocusable(true);
				iview.setFocusableInTouchMode(true);

				iview.requestFocus();
				view.activity.topView = iview;
				MessageManager.sendMessage(view, objectId, "Focus");

				ListView lv = (ListView) iview;
				lv.setSelection(pos);
				MessageManager.sendMessage(view, objectId, "Selected", pos);
			}});
	}
}
