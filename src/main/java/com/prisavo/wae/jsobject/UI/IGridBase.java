/*
 * Wraps an Android GridView as a scriptable view: items holds one map per cell, the adapter from
 * getAdapter binds those maps to a layout, and user actions are reported through MessageManager as
 * Keydown, Click, Selected, KeyLongPress, Focus and Blur messages carrying a position. _create
 * builds the grid on the UI thread and sets gridAdapter, igrid and iview, which update, the count
 * and the selection calls rely on. Data is loaded with addData or addDataByJson, then update
 * redraws. Subclasses override init to set numColumn, and override getAdapter and addDataByJson to
 * change the layout and the cell fields.
 */
package com.prisavo.wae.jsobject.UI;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.talmefen.ott.v2017.R;
import com.prisavo.wae.jsobject.WAE.MessageManager;
import com.prisavo.wae.utils.SimpleAdapter2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class IGridBase extends IView {
    /**
     * Message code for the delayed Selected report; the handler in _create acts only on this
     * value, and removeMessages cancels pending reports by it.
     */
    public static int SelectEvent = 100;
    int numColumn = 5;
    /**
     * Selected debounce in milliseconds; zero or less makes onItemSelected report at once, though
     * gaining focus still posts through the handler.
     */
    public int delayMillis = 500;
    public boolean isFocused = false;
    Handler handler=null;
    SimpleAdapter2 gridAdapter=null;
	
    /**
     * Backing list handed to the adapter by getData, so changes appear only after
     * notifyDataSetChanged in update.
     */
    List<Map<String,Object>> items = new ArrayList<Map<String,Object>>();
	/**
	 * Up/down presses since the last selection change, focus gain or click; on_grid_keydown lets
	 * the first one reach the grid and swallows further ones until it is reset to 0.
	 */
	int updown_keycount=0;
    /**
     * True only while the grid's onMeasure runs; each adapter's isOnMeasure returns it.
     */
    boolean gridOnMeasure = false;
    GridView igrid= null;

	protected void init() {
        super.init();
    }
	
	/**
     * Sets the delay before the Selected event is sent
     **/
	public void setDelayMillis(int delayMillis){
		this.delayMillis = delayMillis;
	}

	/**
	 * Returns the live list itself, so the adapter and this object share one set of cells.
	 */
	List<Map<String,Object>> getData(){
		return items;
	}

	/**
	 * Empties the list on the UI thread but does not notify the adapter; the grid redraws only
	 * when update runs.
	 */
	public void clear(){
		view.activity.runOnUiThread(new Runnable() {
			public void run() {
				items.clear();
			}
		});
	}
	
	/**
	 * Builds the map on the calling thread and appends it on the UI thread; only the five keys
	 * shown are set, with no "type".
	 */
	public void addData(final String title,final String img,final String lock,final String fav,final String ts){
		
		final Map<String,Object> item = new HashMap<String,Object>();

		item.put("title", title);
		item.put("image", img);
		item.put("lock", lock);
		item.put("fav", fav);
		item.put("ts", ts);
		
		this.view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				items.add(item);
			}
		});
	}
	
	/**
	 * Replaces the whole list on the calling thread: the outer string must parse as a JSON array,
	 * each non-null entry must itself be an array or it is logged and skipped, and missing
	 * positions become "".
	 */
	public void addDataByJson(String json){
		JSONArray jarr = null;
    	try {
			jarr = new JSONArray(json);
			// Cleared only after parsing succeeds, so bad JSON leaves existing items in place.
			items.clear();
    		for(int i=0;i<jarr.length();i++){
				if(jarr.isNull(i))continue;
				try {
					JSONArray jo = jarr.getJSONArray(i);
					if(jo!=null){
						Map<String,Object> map = new HashMap<String,Object>();
						map.put("title", jo.optString(0));
						map.put("image", jo.optString(1));
						map.put("lock", jo.optString(2));
						map.put("fav", jo.optString(3));
						map.put("ts", jo.optString(4));
						items.add(map);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void update(){
		Log.d("ILIST", "grid update , data size: "+ items.size());
		this.view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A hidden grid skips the whole refresh, so its adapter is not notified.
				boolean hasfocus = hasFocus();
				if(iview.getVisibility() != View.VISIBLE)
					return;
				Log.d("ILIST", "grid update , hasfocus: "+ hasfocus);
				gridAdapter.notifyDataSetChanged();
				if(hasfocus){//存在焦点 会触发选择显示
					iview.setFocusable(true);
					iview.setFocusableInTouchMode(true);
					iview.requestFocus();
					view.activity.topView = iview;
					MessageManager.sendMessage(view, objectId, "Focus");
				}else{//不存在焦点 不会触发选择显示
					iview.setFocusable(false);
				}

				// Forces a redraw after the adapter change.
				igrid.invalidate();
				Log.d("ILIST", "grid update , gridAdapter.notifyDataSetChanged " + gridAdapter);
			}
		});
	}

	/**
	 * Does nothing until _create has set gridAdapter.
	 */
	public void setPerferWidth(int perferWidth){
		if(gridAdapter!=null)
			gridAdapter.setPerferWidth(perferWidth);
	}

	/**
	 * Returns true when the key is consumed here and false to let GridView move the selection
	 * itself; at the grid's borders the key is forwarded as Keydown with the current position.
	 */
	private boolean on_grid_keydown(GridView grid, final int keyCode){
		Log.d("IGRID","on_grid_keydown  down: "+ keyCode);
    	switch(keyCode){
	    	case KeyEvent.KEYCODE_DPAD_UP:
	    	{
	    		int current = grid.getSelectedItemPosition();
	    		int numColumns = grid.getNumColumns();
	    		Log.d("IGRID", "onkey KEYCODE_DPAD_UP : "+ current +" : "+ numColumns);
	    		// The top row holds positions below numColumns; with 4 columns, position 2 is in
	    		// it.
	    		if( current < numColumns){
	    			// is in the first line
	    			MessageManager.sendMessage(view, objectId, "Keydown", keyCode,
							grid.getSelectedItemPosition());
    				return true;
	    		}else{
	    			// Post-increment: the first press sees 0 and falls through to false so the
	    			// grid moves; later presses before a reset return true and are dropped,
	    			// allowing one step per selection change.
	    			if(updown_keycount++>0) return true;
	    		}
	    		break;
		    }
			case KeyEvent.KEYCODE_DPAD_DOWN:
            {
				Log.d("IGRID", "onkey KEYCODE_DPAD_DOWN down: "+ keyCode);
                int current = grid.getSelectedItemPosition();
                int numColumns = grid.getNumColumns();
                // Rows by ceiling division: 10 items in 4 columns give (10-1)/4+1 = 3 rows, and
                // position 8 lies in row 8/4+1 = 3, the last.
                int lines = (grid.getCount() - 1)/numColumns + 1;
                int curline = current/numColumns + 1;
                if( curline == lines){
                    // is in the last line
					MessageManager.sendMessage(view, objectId, "Keydown", keyCode,
							grid.getSelectedItemPosition());
					return true;
                }else{
                    if(updown_keycount++>0) return true;
                }
                break;
		    }
			case KeyEvent.KEYCODE_DPAD_LEFT:
			{
				int numColumns = grid.getNumColumns();
				// Guards the modulo below against a zero column count.
				if(numColumns==0) return false;
				// With 4 columns, positions 0, 4 and 8 are the leftmost cells.
				if(grid.getSelectedItemPosition() % numColumns == 0){
					MessageManager.sendMessage(view, objectId, "Keydown", keyCode,
							grid.getSelectedItemPosition());
					return true;
				}
               break;
			}
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			{
				int current = grid.getSelectedItemPosition();
				if (current == grid.getCount() - 1) {
					MessageManager.sendMessage(view, objectId, "Keydown", keyCode,
							grid.getSelectedItemPosition());
					return true;
				}else {
					int numColumns = grid.getNumColumns();
					// At a row's right end, such as position 3 with 4 columns, the key is consumed
					// without a message so the selection does not wrap to the next row.
					if (current % numColumns == numColumns - 1) {
						return true;
					}
				}
				break;
			}
			// Keydown is sent before Click, so scripts see the key first.
			case KeyEvent.KEYCODE_DPAD_CENTER:
		    	MessageManager.sendMessage(view, objectId, "Keydown", keyCode, grid.getSelectedItemPosition());
                MessageManager.sendMessage(view, objectId, "Click", grid.getSelectedItemPosition());
		    	return true;
			case KeyEvent.KEYCODE_BACK:
				MessageManager.sendMessage(view, objectId, "Keydown", keyCode,
						grid.getSelectedItemPosition());
				return true;
			case KeyEvent.KEYCODE_ENTER:
				MessageManager.sendMessage(view, objectId, "Keydown", keyCode,
						grid.getSelectedItemPosition());
				MessageManager.sendMessage(view, objectId, "Click", grid.getSelectedItemPosition());
				return true;
            case KeyEvent.KEYCODE_ESCAPE:
            	MessageManager.sendMessage(view, objectId, "Keydown", keyCode,
            			grid.getSelectedItemPosition());
            	return true;
	    	}
    	Log.d("IGRID","setOnKeyListener onkey down return false : "+ keyCode);
    	return false;
	}
	
	@Override
	public void _create() {
		// Repeated calls do nothing once iview exists.
		if(this.iview!=null) return;

		if(handler == null){
			handler = new Handler(){
	            public void handleMessage(android.os.Message msg) {
	            	// Delivers the debounced Selected; arg1 is the position captured when the
	            	// message was posted.
	            	if(msg.what == SelectEvent){
	            		int send = msg.arg1;
	            		MessageManager.sendMessage(view, objectId, "Selected", send);
	            	}
	            	super.handleMessage(msg);
	        	};
			};
        }
		this.view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {	
				igrid = new GridView(view.activity) {
					int longPressKeyCode = -1 ;
					@Override
					public boolean onKeyUp(int keyCode, KeyEvent event) {
						 /*keyDown事件不能处理长按时间*/
						if(longPressKeyCode == keyCode){
							MessageManager.sendMessage(IGridBase.this.view, objectId, "KeyLongPress", keyCode, getSelectedItemPosition());
							longPressKeyCode = -1 ;
							return true;	
						}
						longPressKeyCode = -1 ;
						return super.onKeyUp(keyCode, event);
					}

					// Reached for center and enter because onKeyDown starts tracking them; reports
					// the held key and current position as KeyLongPress.
					@Override
					public boolean onKeyLongPress(int keyCode, KeyEvent event) {
						Log.d("GridView","get keydown long press "+ keyCode);
						MessageManager.sendMessage(IGridBase.this.view, objectId, "KeyLongPress", keyCode, getSelectedItemPosition());
						return true;
					}

					@Override
					public boolean onKeyDown(int keyCode, KeyEvent event) {
						 // track center/enter so that long presses get reported
						if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER	){
							Log.d("GridView","get keydown "+ keyCode);
							event.startTracking();
							// A held key's repeats send no further Click.
							return event.getRepeatCount() > 0 || on_grid_keydown(this, keyCode);
						}
						// Other keys get GridView's default handling after the OnKeyListener has
						// had its turn.
						return super.onKeyDown(keyCode, event);
					}

					// Brackets super.onMeasure with gridOnMeasure, so adapter calls made while
					// measuring see true.
					protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
						gridOnMeasure = true;
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
						gridOnMeasure = false;
					};
				};
				// numColumn is read only here, so a later change does not alter this grid.
				igrid.setNumColumns(numColumn);
            	igrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            	// Default 25-pixel gaps; setSpacing overrides both.
            	igrid.setHorizontalSpacing(25);
            	igrid.setVerticalSpacing(25);
            	igrid.setVerticalScrollBarEnabled(false);
				igrid.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// Mirrors focus into isFocused, which onItemSelected checks before
						// reporting.
						isFocused = hasFocus;
						if(!isFocused)
							MessageManager.sendMessage(view, objectId, "Blur");
						else{
							// On gaining focus, any pending Selected is cancelled and the current
							// position is posted after delayMillis, and the up/down counter
							// restarts.
							handler.removeMessages(SelectEvent);
                            Message msg=new Message();
                            msg.what=SelectEvent;
                            msg.arg1=igrid.getSelectedItemPosition();
                            handler.sendMessageDelayed(msg, delayMillis);
							updown_keycount = 0;
						}
					}
				});
				igrid.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						// Only ACTION_DOWN events are handled; key-ups pass to the grid.
						if(event.getAction() != KeyEvent.ACTION_DOWN) return false;
						// Center and enter are handled in onKeyDown so their long press can be tracked.
						if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) return false;
						return on_grid_keydown(igrid, keyCode);
					}
				});
				igrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,View view,int position, long id) {
						// Any selection change re-arms the single up/down step.
						updown_keycount = 0;
						
						Log.d("IGRID", "IGRID item selected : "+ position + " : "+ id +" foucsed: "+ isFocused);
						// Selection changes while the grid lacks focus are not reported from here.
						if(!isFocused) return;
						if(delayMillis <=0){
							MessageManager.sendMessage(IGridBase.this.view, objectId, "Selected", position);
							return;
						}else{
							// Cancelling before posting means only the last of rapid moves is
							// reported: with 500 ms and moves to 3, 4 and 5 inside that time, only
							// Selected 5 is sent.
							handler.removeMessages(SelectEvent);
			                Message msg=new Message();
			                msg.what=SelectEvent;
			                msg.arg1=position;
			                handler.sendMessageDelayed(msg, delayMillis);
						}
						
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
				igrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						updown_keycount = 0;
						MessageManager.sendMessage(IGridBase.this.view, objectId, "Click", position);
					}
				});
				igrid.setOnScrollListener(new AbsListView.OnScrollListener() {
					// first visible item after the last scroll
					int cidx = -1;		
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,int totalItemCount) {
						cidx = firstVisibleItem;
					}

					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
						// select only once scrolling has stopped
						if(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) return;
						// cidx stays -1 until the first onScroll call, so an idle state before any
						// scroll does nothing.
						if(cidx == -1) return;
						// The first visible item becomes the selection, is reported at once
						// without the delay, and the grid takes focus.
						igrid.setSelection(cidx);
						MessageManager.sendMessage(IGridBase.this.view,objectId, "Selected", cidx);
						igrid.requestFocus();
					}
				});
				// getAdapter is overridable, so each subclass's layout and key binding is used
				// here.
				gridAdapter = getAdapter();
				igrid.setAdapter(gridAdapter);
				// iview is assigned last, so methods that check iview see the grid only after this
				// runnable has run.
				iview = igrid;
			}
		});
		
	}
	/**
	 * Casts iview and runs on the calling thread, so it needs the grid from _create.
	 */
	public void setSpacing(int sw){
		GridView gview = ((GridView)iview);
		gview.setHorizontalSpacing(sw);
		gview.setVerticalSpacing(sw);
	}
	/**
	 * Each key in the first array fills the view whose id sits at the same index in the second;
	 * isOnMeasure exposes gridOnMeasure to the adapter.
	 */
	public SimpleAdapter2 getAdapter(){
    	return new SimpleAdapter2(view.activity,getData(),R.layout.griditembase,
                new String[] { "title", "image", "lock"  ,"fav","ts"},
                new int[] { R.id.item_title, R.id.item_image, R.id.item_lock,R.id.item_fav,R.id.item_ts }){
			public boolean isOnMeasure(){
				Log.d("IGRID", "gridOnMeasure for getView : "+ gridOnMeasure);
    			return gridOnMeasure;
    		};
		};
    }

	/**
	 * Returns -1 before _create has built the adapter, and the adapter's count after.
	 */
	public int getItemCount(){
		if(gridAdapter == null)
			return -1;
		return gridAdapter.getCount();
	}

	/**
	 * Returns -1 before the adapter exists, and GridView's own selection after.
	 */
	public int getSelectedItemPosition(){
		if(gridAdapter == null)
			return -1;
		return ((GridView)iview).getSelectedItemPosition();
	}

	public void setVerticalScrollBarEnabled(boolean enabled){
		iview.setVerticalScrollBarEnabled(enabled);
	}

	/**
	 * Sets the selection on the UI thread and reports Selected immediately, bypassing the delay.
	 */
	public void selectItem(final int pos) {
		this.view.activity.runOnUiThread(new Runnable() {
			public void run() {

				if(iview == null) {
					Log.w("wae","The View isn't exist,you can't show it!");
					return;
				}
				((GridView)iview).setSelection(pos);
				MessageManager.sendMessage(view,objectId, "Selected", pos);
			}
		});
	}
}
