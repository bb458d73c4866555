/*
 * Hosts a six-column GridView whose cells come from the items list through SimpleAdapter2, which
 * maps image, lock, fav and ts into the griditem layout. Script appends rows with addData or
 * addDataByJson, or empties the list with clear; these only change the list on the UI thread, and
 * update must follow to redraw. _create builds the grid once on the UI thread. Key, focus,
 * selection and click events are sent to the page through MessageManager, and "Selected" reports
 * are debounced through handler messages.
 */
package com.prisavo.wae.jsobject.UI;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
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

public class IGrid extends IView {

    /**
     * Message code for a delayed "Selected" report.
     */
    public static int SelectEvent=100;
    /**
     * Debounce delay in milliseconds for "Selected"; zero or less makes onItemSelected report at
     * once, while a focus gain always goes through the handler.
     */
    public int delayMillis=500;
	public boolean isFocused=false;
    Handler handler=null;
    SimpleAdapter2 gridAdapter=null;
    List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
    /**
     * True only while the grid's onMeasure runs; the adapter exposes it through isOnMeasure so
     * cell building can tell measure passes apart.
     */
    boolean gridOnMeasure = false;

	@Override
	protected void init() {
		super.init();
	}
	
	@SuppressWarnings("unused") 
	public void setDelayMillis(int delay) {
		delayMillis=delay;
	}
	
	List<Map<String, Object>> getData() {
		return items;
	}
	
	@SuppressWarnings("unused") 
	public void clear() {

		// Changes to items run on the UI thread, where the adapter reads the list; the grid shows
		// them only after update.
		view.activity.runOnUiThread(new Runnable() {
			public void run() {
				items.clear();
			}
		});
	}
	
	@SuppressWarnings("unused") 
	public void addData(String _image, String _locked, String _fav, String _ts) {
		Log.d("IGrid", "addData: " + _image);
		// Values are stored under the same keys the adapter maps to cell views.
		final Map<String, Object> item = new HashMap<String, Object>();
        item.put("image", _image);
        item.put("lock", _locked);
        item.put("fav", _fav);
        item.put("ts", _ts);
        
        view.activity.runOnUiThread(new Runnable() {
    		public void run() {
    	        items.add(item);
    		}
    	});
	}

	@SuppressWarnings("unused") 
	public void addDataByJson(String str_arr) {
        
        try {
        	// Expects an array of four-element arrays. Missing positions become "" through
        	// optString, null entries are skipped, and an entry that is not an array is logged and
        	// skipped without stopping the rest. Unparseable input adds nothing.
        	final JSONArray jarr = new JSONArray(str_arr);
        	view.activity.runOnUiThread(new Runnable() {
        		public void run() {
                	for (int i = 0; i < jarr.length(); i++) {
                		if (!jarr.isNull(i)) {
            				try {
        	        			final JSONArray _arr = (JSONArray)jarr.getJSONArray(i);
        		    			if (_arr != null) {
                    				Map<String, Object> item = new HashMap<String, Object>();
                    				item.put("image", _arr.optString(0));
                    				item.put("lock", _arr.optString(1));
                    				item.put("fav", _arr.optString(2));
                    				item.put("ts", _arr.optString(3));
                    		        items.add(item);
                    			}
            				} catch (JSONException e) {
            					e.printStackTrace();
            				}
                		}
	    			}
        		}
        	});
        } catch (JSONException e) {
        	e.printStackTrace();
        }
	}

	public void update() {
		Log.d("IListUtv", "data size: "+items.size());
		view.activity.runOnUiThread(new Runnable() {
    		public void run() {
    			// Redraws the grid from items and also makes the grid non-focusable after each
    			// refresh.
    			gridAdapter.notifyDataSetChanged();
    			iview.setFocusable(false);
    		}
		});
	}

	@SuppressWarnings("unused") 
	public void setPerferWidth(int width) {
		if(gridAdapter!=null) gridAdapter.setPerferWidth(width);
	}
	
	/**
	 * Returning true consumes the key, and false lets the GridView move the selection itself. Only
	 * back, enter, escape and moves off an edge send "Keydown", with the key code and selected
	 * position.
	 */
	private boolean on_grid_keydown(GridView grid, int keyCode) {

		
		Log.d("IGRID", "on_grid_keydown "+" down: " + keyCode);
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
			MessageManager.sendMessage(view, objectId, "Keydown", keyCode, grid.getSelectedItemPosition());
			return true;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			Log.d("IGRID", "setOnKeyListener onkey Click : "+grid.getSelectedItemPosition());
			MessageManager.sendMessage(view, objectId, "Keydown", keyCode, grid.getSelectedItemPosition());
			MessageManager.sendMessage(view, objectId, "Click", grid.getSelectedItemPosition());
			return true;
		case KeyEvent.KEYCODE_ESCAPE:
			MessageManager.sendMessage(view, objectId, "Keydown", keyCode, grid.getSelectedItemPosition());
			return true;
		case KeyEvent.KEYCODE_DPAD_LEFT: {
			int columnNum=grid.getNumColumns();
			if(columnNum==0) return false;
			// First-column check, e.g. with 6 columns positions 0, 6 and 12 report a left press.
			if(grid.getSelectedItemPosition()%columnNum==0) {
				MessageManager.sendMessage(view, objectId, "Keydown", keyCode, grid.getSelectedItemPosition());
				return true;
			}
			break;
		}
		case KeyEvent.KEYCODE_DPAD_RIGHT: {
			int index=grid.getSelectedItemPosition();
			// The last item reports right. Other items in the last column, e.g. 5 and 11 with 6
			// columns, consume the key so the selection does not move on to the next row.
			if(index==grid.getCount()-1) {
				MessageManager.sendMessage(view, objectId, "Keydown", keyCode, grid.getSelectedItemPosition());
				return true;
			}
			int columnNum=grid.getNumColumns();
			if(index% columnNum==columnNum-1) {
				return true;
			}
			break;
		}
		case KeyEvent.KEYCODE_DPAD_DOWN: {
			Log.d("IGRID", "onkey KEYCODE_DPAD_DOWN "+" down: " + keyCode);
			int index=grid.getSelectedItemPosition();
			int columnNum=grid.getNumColumns();
			// Row count rounded up: 13 items in 6 columns give (13-1)/6+1 = 3 rows, so positions
			// 12 and up are on the last row.
			int allRow= (grid.getCount()-1)/columnNum+1;
			if(index/columnNum+1==allRow) {
				MessageManager.sendMessage(view, objectId, "Keydown", keyCode, grid.getSelectedItemPosition());
				return true;
			}
			// The first up or down since the counter was reset passes to the grid; further ones
			// are consumed until a selection, focus gain or click resets the counter.
			if(updown_keycount++>0)
				return true;
			break;
		}
		case KeyEvent.KEYCODE_DPAD_UP: {
			
			int index=grid.getSelectedItemPosition();
			int columnNum=grid.getNumColumns();
			Log.d("IGRID", "onkey KEYCODE_DPAD_UP : "+index+" : "+ columnNum);
			// Positions below the column count are on the first row.
			if(index<columnNum) {
				MessageManager.sendMessage(view, objectId, "Keydown", keyCode, grid.getSelectedItemPosition());
				return true;
			}
			if(updown_keycount++>0)
				return true;
			break;
		}
		}
		Log.d("IGRID", "setOnKeyListener onkey down return false : "+keyCode);
		return false;
	}
	
	
	// up/down presses after the first are swallowed until the selection or focus changes
	int updown_keycount = 0;
	
	@SuppressWarnings("deprecation")
	@Override
	public void _create() {
		
		// Builds only once; iview is set later, inside the posted runnable.
		if(iview!=null) return;
		
		if(handler==null) {
			// new Handler() binds to the looper of the thread that calls _create; it delivers the
			// delayed "Selected" reports.
			handler=new Handler() {
				public void handleMessage(android.os.Message msg) {

					if(msg.what==SelectEvent) {
						int pos=msg.arg1;
						MessageManager.sendMessage(view, objectId, "Selected", pos);
					}
					super.handleMessage(msg);
				};
			};
		}
		
		view.activity.runOnUiThread(new Runnable() {
			public void run() {

		        @SuppressWarnings("serial")
				final GridView igrid=new GridView(view.activity) {

		        	int longPressKeyCode=-1;

					@Override
					public boolean onKeyUp(int keyCode, KeyEvent event) {
						if(longPressKeyCode==keyCode) {

							MessageManager.sendMessage(view, objectId, "KeyLongPress", keyCode, getSelectedItemPosition());
							longPressKeyCode=-1;
							return true;
						}
						longPressKeyCode=-1;
						return super.onKeyUp(keyCode, event);
					}
					
					@Override
					public boolean onKeyLongPress(int keyCode, KeyEvent event) {
						Log.d("GridView","get keydown long press "+keyCode);

						MessageManager.sendMessage(view, objectId, "KeyLongPress", keyCode, getSelectedItemPosition());
						return true;
					}

					@Override
					public boolean onKeyDown(int keyCode, KeyEvent event) {
						
						if(keyCode==KeyEvent.KEYCODE_DPAD_CENTER
								|| keyCode==KeyEvent.KEYCODE_ENTER) {
							Log.d("GridView","get keydown "+keyCode);
							// Tracking center and enter lets the framework call onKeyLongPress
							// when the key is held, which sends "KeyLongPress".
							event.startTracking();
						}
						
						return super.onKeyDown(keyCode, event);
					}
					
					@Override
					protected void onMeasure(int widthMeasureSpec,
							int heightMeasureSpec) {
						// Sets the flag only for the duration of the superclass measure pass.
						gridOnMeasure = true;
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
						gridOnMeasure = false;
					}
		        };
		        
				igrid.setNumColumns(6);
		        igrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		        igrid.setHorizontalSpacing(25);
		        igrid.setVerticalSpacing(25);
		        igrid.setVerticalScrollBarEnabled(false);
				        
				igrid.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						isFocused=hasFocus;
						if(isFocused==false) {
							MessageManager.sendMessage(view, objectId,
									"Blur");
							return;
						}
						// Gaining focus replaces any pending report with one for the current
						// position after delayMillis; losing focus sends only "Blur".
						handler.removeMessages(SelectEvent);
						Message msg=new Message();
						msg.what=SelectEvent;
						int pos=igrid.getSelectedItemPosition();
						msg.arg1=pos;
						handler.sendMessageDelayed(msg, delayMillis);
						updown_keycount=0;
					}
				});
				igrid.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View view, int keyCode, KeyEvent event) {
						
						// Only down events reach on_grid_keydown. Repeated center or enter downs
						// fall to default handling, and the first one is tracked for long-press.
						if(event.getAction()!=KeyEvent.ACTION_DOWN)
							return false;
						if(keyCode==KeyEvent.KEYCODE_DPAD_CENTER
								|| keyCode==KeyEvent.KEYCODE_ENTER) {
							if(event.getRepeatCount()>0)
								return false;
							KeyEvent.DispatcherState state=igrid.getKeyDispatcherState();
							if(state!=null) state.startTracking(event, igrid);
						}
						return on_grid_keydown(igrid,keyCode);
					}
				});
				
				igrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						updown_keycount=0;
						Log.d("IGRID", "IGRID item selected : "+position+" : "+id+" foucsed: "+isFocused);
						// Selection changes while unfocused, such as from selectItem or a refresh,
						// are not reported.
						if(isFocused==false)
							return;
						if(delayMillis<=0) {
							MessageManager.sendMessage(IGrid.this.view, objectId, "Selected", position);
						} else{
							// Replaces the pending report, so only the last selection within the
							// delay is sent; e.g. three moves 200 ms apart with a 500 ms delay
							// send one "Selected" for the final position.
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
					public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
						updown_keycount=0;
						MessageManager.sendMessage(IGrid.this.view, objectId, "Click", position);
					}
				});

		        // getData returns the live items list, so list changes appear after
		        // notifyDataSetChanged without rebuilding the adapter.
		        gridAdapter = new SimpleAdapter2(view.activity, getData(), R.layout.griditem, 
					new String[] { "image", "lock", "fav", "ts"}, new int[] { R.id.item_image, R.id.item_lock, R.id.item_fav, R.id.item_ts }) {
		        	@Override
		        	public boolean isOnMeasure() {
		        		Log.d("IGRID", "gridOnMeasure for getView : "+gridOnMeasure);
		        		return gridOnMeasure;
		        	}
				};

				igrid.setAdapter(gridAdapter);

				// iview is set only after the grid is fully configured.
				iview=igrid;
			}
		});
				
	}
	
	@SuppressWarnings("unused") 
	public int getItemCount() {
		// -1 means the grid has not been built yet.
		if(gridAdapter==null) return -1;
		return gridAdapter.getCount();
	}
	
	@SuppressWarnings("unused") 
	public int getSelectedItemPosition() {
		
		if(gridAdapter==null) return -1;
		return ((GridView) iview).getSelectedItemPosition();
	}
	
	@SuppressWarnings("unused") 
	public void selectItem(final int pos) {
		view.activity.runOnUiThread(new Runnable() {
    		public void run() {
    			if(iview==null) {
    				Log.w("wae", "The View isn't exist,you can't show it!");
    				return;
    			} else {
    				((GridView) iview).setSelection(pos);
    				MessageManager.sendMessage(view, objectId, "SelectItem", pos);
    			}
    		}
		});
	}

}
