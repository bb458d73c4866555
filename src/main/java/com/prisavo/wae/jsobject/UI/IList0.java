/*
 * Wraps an Android ListView for a script-driven UI object: _create builds the list on the UI
 * thread and turns keys, clicks, focus and selection into "Keydown", "Click", "Selected" and
 * "KeyLongPress" messages sent through MessageManager with this objectId. Rows are staged in items
 * by addData or addDataByJson and reach the screen only when update copies them into a new nitems
 * list and rebinds a fresh SimpleAdapter2. Selection changes are debounced through a Handler, so
 * fast scrolling reports only the row where movement stops. actived_pos remembers the row selected
 * when focus left the list, so it can be checked and later unchecked.
 */
package com.prisavo.wae.jsobject.UI;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.talmefen.ott.v2017.R;
import com.prisavo.wae.jsobject.WAE.MessageManager;
import com.prisavo.wae.utils.SimpleAdapter2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class IList0 extends IView {
	/**
	 * Message code for the debounced selection; it is static and shared by all instances, but each
	 * instance has its own handler, so removeMessages only cancels this list's pending message.
	 */
	public static int SelectEvent = 100;
	/**
	 * Quiet time in milliseconds before "Selected" is sent; e.g. with 300, moves at 0, 100 and 200
	 * ms yield one message at 500 ms for the last row.
	 */
	public int delayMillis = 300;
	public void setDelayMillis(int delay) {
		delayMillis = delay;
	}

	Handler handler = null;
	SimpleAdapter2 listAdapter = null;
	/**
	 * Row selected when the list last lost focus, or -1; setChecked also sets it and update resets
	 * it.
	 */
	int actived_pos = -1;
	/**
	 * When true, focus changes and setChecked leave the checked state alone while actived_pos is
	 * still tracked.
	 */
	boolean disableAutoChecked = false;
	@Override
	protected void init() {
		super.init();
	}

	/**
	 * Staging rows filled by addData and addDataByJson, invisible until update copies them.
	 */
	ArrayList<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	/**
	 * Rows the adapter is bound to through getData; update replaces this list object, which is why
	 * it also rebuilds the adapter.
	 */
	ArrayList<Map<String, Object>> nitems = new ArrayList<Map<String, Object>>();
	
	TextView headerView = null;
	TextView footerView = null;
	
	@Override
	public void _create() {
		// Prevents building a second ListView when _create is called again.
		if (iview != null)
			return;
		// The no-argument Handler binds to the looper of the thread calling _create, so the
		// delayed "Selected" is delivered on that thread.
		if (handler == null) {
			
			// Delivers the delayed "Selected" notification posted by the item selection listener
			handler = new Handler() {
				public void handleMessage(Message msg) {
					if (msg.what == SelectEvent) {
						int i = msg.arg1;
						MessageManager.sendMessage(view, objectId, "Selected", i);
					}
					super.handleMessage(msg);
				}
			};
		}
		
		// The ListView is built on the UI thread, so iview and listAdapter stay null until this
		// runnable runs, and the position and count getters return -1 meanwhile.
		view.activity.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				
				final ListView list = new ListView(view.activity) {
					public boolean onKeyUp(int keyCode, KeyEvent event) {
						if (longPressKeyCode == keyCode) {
							MessageManager.sendMessage(view, objectId, "KeyLongPress", keyCode, getSelectedItemPosition());							
							longPressKeyCode = -1;
							return true;
						}
						longPressKeyCode = -1;
						return super.onKeyUp(keyCode, event);
					}
					
					int longPressKeyCode = -1;
					// Reports the held key with the current row and consumes the long press.
					public boolean onKeyLongPress (int keyCode, KeyEvent event) {
						Log.d("IListUTV", "get keydown long press " + keyCode);
						MessageManager.sendMessage(view, objectId, "KeyLongPress", keyCode, getSelectedItemPosition());
						
						return true;
					}


					public boolean onKeyDown(int keyCode, KeyEvent event) {
						// Tracking the centre and enter keys lets the framework call
						// onKeyLongPress when they are held.
						if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
							Log.d("IListUTV", "get keydown " + keyCode);
							event.startTracking();
						}
						return super.onKeyDown(keyCode, event);
					}

					// A hidden list refuses every key; in a visible one, back, escape, left and
					// right presses nothing else handled are sent as "Keydown" without a row index
					// and consumed.
					public boolean dispatchKeyEvent(KeyEvent event) {
						if (this.getVisibility() == View.VISIBLE) {
							boolean r = super.dispatchKeyEvent(event);	
							int key = event.getKeyCode();
							Log.d("ListUtv", "ListView dispatchKeyEvent: event: " + key + " : r : " + r);
							if (!r)
							{
								if (event.getAction() == KeyEvent.ACTION_DOWN) {
									if ((key == KeyEvent.KEYCODE_BACK ||
											key == KeyEvent.KEYCODE_ESCAPE ||
											key == KeyEvent.KEYCODE_DPAD_LEFT ||
											key == KeyEvent.KEYCODE_DPAD_RIGHT))
									{
										MessageManager.sendMessage(view, objectId, "Keydown", key);
										return true;
									}
								}
							}
							return r;
						}
						else {
							Log.d("ListUtv", "ListView dispatchKeyEvent: return false when view is not visible ");
							return false;
						}
					}

					@Override
					protected void onFocusChanged(boolean gainFocus,
							int direction, Rect previouslyFocusedRect) {
						// Losing focus checks the selected row and remembers it, so the row stays
						// marked while focus is elsewhere; regaining focus unchecks it.
						if (!gainFocus) {
							int focusPos = getSelectedItemPosition();
							if (!disableAutoChecked)
								setItemChecked(focusPos, true);
							actived_pos = focusPos;
						}
						else {
							if (actived_pos >= 0)
							{
								if (!disableAutoChecked)
									setItemChecked(actived_pos, false);
								actived_pos = -1;
							}
						}
						super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
					}
				};

				// The list takes no focus until focusItem enables it.
				list.setFocusable(false);

				list.setVerticalScrollBarEnabled(false);
				list.setFadingEdgeLength(0);
				// Single choice mode is what lets setItemChecked mark one row.
				list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				list.setDividerHeight(0);

				list.setSelector(view.activity.getResources().getDrawable(R.drawable.itemselector));

				list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View arg1, int i, long arg3) {
						Log.d("ILIST", "item selected : " + i + " : " + arg1);
						// Each change cancels the pending SelectEvent and posts a new one, so only
						// a selection held for delayMillis is sent; onListItemSelected runs at
						// once for every change.
						handler.removeMessages(SelectEvent);
						Message msg = new Message();
						msg.what = SelectEvent;
						msg.arg1 = i;
						handler.sendMessageDelayed(msg, delayMillis);
						onListItemSelected(arg1, i);
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
						Log.d("ILIST", "item selected nothing ");		
						onListNothingSelected();					
					}
				});

				list.setOnKeyListener(new View.OnKeyListener() {

					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						
						// Any key reaching the list makes a hidden ilayer visible again.
						if (ilayer != null)
						{
							if (ilayer.getVisibility() != View.VISIBLE)
							{
								Log.d("ILIST", "list not visible  ");
								ilayer.setVisibility(View.VISIBLE);
							}
						}
						
						
						int pos = list.getSelectedItemPosition();
						// Up on row 0 is reported on the down action and consumed on both actions;
						// on other rows it returns false so the ListView moves the selection.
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
							// getCount includes any header and footer views added later.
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
						
						
						// Enter and centre send "Keydown" then "Click" for the selected row on the
						// down action and consume the up action too.
						if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER ) {
							if (event.getAction() == KeyEvent.ACTION_DOWN) {
								Log.d("ILIST", "file:: item keydown to fire click:  " + keyCode);
								MessageManager.sendMessage(view, objectId, "Keydown", keyCode, list.getSelectedItemPosition());
								MessageManager.sendMessage(view, objectId, "Click", list.getSelectedItemPosition());								
							}
							return true;
						}
						
						// Page and volume keys fall through to default handling.
						if (keyCode == KeyEvent.KEYCODE_PAGE_UP || keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {
							return false;
						}
						if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
							return false;
						}



						// Every other key is reported with the current row and consumed, so the
						// ListView never acts on it.
						if (event.getAction() == KeyEvent.ACTION_DOWN) {
							MessageManager.sendMessage(view, objectId, "Keydown", keyCode, pos);
						}
						return true;
					}
				});
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
						Log.d("ILIST", "file:: setOnItemClickListener to fire click:  " + position);
						
						// A row click sends "Selected" at once, bypassing the debounce, then
						// "Click".
						MessageManager.sendMessage(view, objectId, "Selected", position);
						MessageManager.sendMessage(view, objectId, "Click", position);
					}
				});
				// iview must be set first because initAdapter casts it to ListView.
				iview = list;
				initAdapter();
			}});		
	}

	/**
	 * Runs on the caller's thread and casts iview without a null check, so it needs _create's
	 * runnable to have run.
	 */
	public void setDividerHeight(int height)
	{
		((ListView)iview).setDividerHeight(height);
	}
	
	public void setChecked(final int pos) {
		// actived_pos is recorded even when auto-checking is off; the check itself is applied on
		// the UI thread.
		actived_pos = pos;

		if (disableAutoChecked) return;
		view.activity.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				((ListView)iview).setItemChecked(pos, true);
			}});

	}

	List<Map<String, Object>> getData() {
		return nitems;
	}

	public int getSelectedItemPosition()
	{
		if (listAdapter == null) return -1;
		return ((ListView)iview).getSelectedItemPosition();
	}

	public void clear() {
		// Replaces only the staging list; rows already shown stay until the next update.
		items = new ArrayList<Map<String, Object>>();
	}

	public void addData(String title, String desc, String style) {

		// desc is stored as "logo" and style is not used.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("title", title);
		map.put("logo", desc);
		items.add(map);
	}

	public void addDataByJson(String joData) {
		// Expects an array of arrays: index 0 is the title, 1 the logo, 4 "ts", with optString
		// giving "" when absent. An unparsable string leaves items untouched; otherwise items is
		// cleared on the UI thread and null or non-array elements are skipped, e.g.
		// [["A","a.png"],null,5] yields one row.
		try {
			final JSONArray jarr = new JSONArray(joData);
			view.activity.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					items.clear();

					for (int i = 0; i < jarr.length(); i++)
					{						
						if (jarr.isNull(i)) continue;
						try {
						JSONArray jobj = jarr.getJSONArray(i);
						if (jobj == null) continue;
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("title", jobj.optString(0));
						map.put("logo", jobj.optString(1));
						map.put("ts", jobj.optString(4));
						items.add(map);
						}
						catch (JSONException e) {
							continue;
						}
					}
				}});
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	public void update() {
		// runOnUiThread keeps call order from a single thread, so this copy sees rows parsed by an
		// earlier addDataByJson; the new nitems list is why the adapter is rebuilt before
		// notifying.
		view.activity.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				nitems = new ArrayList<Map<String, Object>>();
				nitems.addAll(items);
				Log.d("ilist", "update nitem size " + nitems.size());
				initAdapter();
				Log.d("ilist", "update nitem size !! " + nitems.size());
				listAdapter.notifyDataSetChanged();
			}});

		// Reset on the caller's thread, before the runnable runs.
		actived_pos = -1;
	}

	protected void initAdapter()
	{
		// Binds each row's "title" and "logo" to the itemtitle and itemlogobg views, over the list
		// getData returns at this moment.
		listAdapter = new SimpleAdapter2(view.activity, getData(), R.layout.ilist0item,
				new String[]{"title", "logo"}, new int[]{R.id.itemtitle, R.id.itemlogobg});
		
		((ListView)iview).setAdapter(listAdapter);
	}

	public int getItemCount()
	{
		if (listAdapter == null) return -1;
		return listAdapter.getCount();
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

				// getChildAt indexes rows currently laid out, not adapter positions; a found child
				// keeps its top offset, else the row goes 100 pixels from the top, e.g. pos 2 with
				// child 2 at top 180 gives setSelectionFromTop(2, 180).
				ViewGroup vg = (ViewGroup) lv.getChildAt(pos);

				Log.d("ILIST", "selectItem ViewGroup [" + pos + "] : " + vg);

				if (vg!=null) {
					lv.setSelectionFromTop(pos, vg.getTop());
				}
				else {
					lv.setSelectionFromTop(pos, 100);
				}	
			}});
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
				// then selects pos and sends "Selected" without waiting for the debounce.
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

	public void setTopPadding(final int y) {
		view.activity.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				ListView lv = (ListView) iview;
				// Top padding y, 1 pixel at left and right, none at the bottom.
				lv.setPadding(1,y,1,0);
			}});
	}


	public void setHeaderText(final String headerText) {
		view.activity.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				// Non-empty text creates an unselectable header once and updates it afterwards;
				// null or empty text removes an existing header and nulls headerView so the next
				// text builds a new one.
				if (headerText != null && headerText.length() > 0)
				{
					if (headerView == null)
					{	
						headerView = new TextView(view.activity);
						headerView.setPadding(20, 20, 0, 20);
						((ListView) iview).addHeaderView(headerView, null, false);
					}
					Log.d("IList", "setHeaderText settext" + headerText);
					headerView.setText(headerText);
				}
				else if ((headerText == null || headerText.length() == 0) && headerView != null)
				{
					headerView.setText("");
					headerView.setVisibility(View.GONE);
					((ListView) iview).removeHeaderView(headerView);
					headerView = null;
					Log.d("IList", "setHeaderText remove header text");
				}
			}});
	}
	
	public void setFooterText(final String footerText) {
		view.activity.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				// The unselectable footer is created on the first call whatever the text and is
				// never removed.
				if (footerView == null)
				{
					footerView = new TextView(view.activity);
					footerView.setPadding(10, 0, 0, 0);
					((ListView) iview).addFooterView(footerView, null, false);
				}
				footerView.setText(footerText);
			}});
	}

	/**
	 * Empty hook for subclasses, called immediately on every selection change.
	 */
	public void onListItemSelected(View view, int item) {
	}

	/**
	 * Empty hook for subclasses, called when the list has no selection.
	 */
	public void onListNothingSelected() {
	}

}
