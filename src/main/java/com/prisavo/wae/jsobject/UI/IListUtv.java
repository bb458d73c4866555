/*
 * Builds a key-driven ListView on the UI thread and reports user actions to the page through
 * MessageManager as Selected, Click, Keydown, KeyLongPress and Focus messages. Rows collect in
 * items through addData and clear, and reach the screen only when _create or update calls
 * initAdapter, which hands the adapter a copy. Selection by moving the cursor is debounced through
 * handler, while clicks and focusItem report at once. actived_pos holds the row left checked while
 * the list is unfocused so it can be unchecked on return.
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

public class IListUtv extends IView{
	/**
	 * Message code used between the selection listener and handler.
	 */
	public static int SelectEvent=100;
	/**
	 * Debounce delay for Selected messages in milliseconds; read each time a selection is posted,
	 * so setDelayMillis takes effect on the next move.
	 */
	public int delayMillis=500;
	Handler handler=null;
	SimpleAdapter2 listAdapter=null;
	/**
	 * Position marked checked while the list lacks focus, or -1 when none is.
	 */
	int actived_pos=-1;
	List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	
	@Override
	protected void init()
	{
		super.init();
	}
	public void setDelayMillis(int delayMillis) {
		this.delayMillis = delayMillis;
	}
	
	@Override
	public void _create()
	{
		// Returns at once when the list already exists, so the widgets are built only once.
		if(iview!=null)
		return;
		
		if(handler==null)
		{
			// Receives the delayed SelectEvent posted by onItemSelected and forwards its position
			// as a Selected message.
			handler=new Handler(){

				@Override
				public void handleMessage(Message msg) {
					 if(msg.what==SelectEvent)
					 {
						 int position=msg.arg1;
						 
						MessageManager.sendMessage(view, objectId, "Selected", position);
					}
					 super.handleMessage(msg);
				}
				
			};
			
		}
		view.activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {

				ListView list=new ListView(view.activity){

					// Key code whose long press was already reported, or -1; it links
					// onKeyLongPress to the matching onKeyUp.
					int longPressKeyCode=-1;
					@Override
					public boolean onKeyUp(int keyCode, KeyEvent event) {
						
						// Release of a long-pressed key reports KeyLongPress again with the
						// current position and consumes the release, so the superclass never sees
						// it.
						if(longPressKeyCode==keyCode)
						{
							{
								MessageManager.sendMessage(view, objectId, "KeyLongPress", keyCode,this.getSelectedItemPosition());

								longPressKeyCode=-1;
							return true;
							}
						}
						longPressKeyCode=-1;						
						return super.onKeyUp(keyCode, event);
					}
					@Override
				    public boolean onKeyLongPress(int keyCode, KeyEvent event )
				    {
						
						{
							Log.d("IListUTV", "get keydown long press "+keyCode);
							MessageManager.sendMessage(view, objectId, "KeyLongPress", keyCode,this.getSelectedItemPosition());
							longPressKeyCode=keyCode;
						}
						
						// Returning true marks the long press as handled for every key that
						// reaches here.
						return true;
				        
				    }
					@Override
					public boolean onKeyDown(int keyCode, KeyEvent event) {
					   
				        // Only centre and Enter are tracked, so only they can produce long-press
				        // messages.
				        if(keyCode==KeyEvent.KEYCODE_DPAD_CENTER||keyCode==KeyEvent.KEYCODE_ENTER)
				        {
				        	Log.d("IListUTV", "get keydown "+keyCode);
				        	// lets onKeyLongPress fire for these keys
				        	event.startTracking();
				        }
				        return super.onKeyDown(keyCode, event);
					}
					
					@Override
				    public boolean dispatchKeyEvent(KeyEvent event) {
						
						boolean r = super.dispatchKeyEvent(event);
						int keyCode=event.getKeyCode();
						Log.d("ListUtv", "ListView dispatchKeyEvent: event: "+keyCode+" : r : "+r);
						
						// Fallback for keys nothing consumed: the OnKeyListener below returns true
						// for these same keys, making r true, so one press is not reported twice;
						// only the down action is reported.
						if(!r&&(event.getAction()  == KeyEvent.ACTION_DOWN)&&(keyCode==KeyEvent.KEYCODE_BACK||keyCode==KeyEvent.KEYCODE_ESCAPE||keyCode==KeyEvent.KEYCODE_DPAD_LEFT||keyCode==KeyEvent.KEYCODE_DPAD_RIGHT))
					    {
							MessageManager.sendMessage(view, objectId, "Keydown", keyCode);
							return true;
					    }
				        return r;
				    }
					
					@Override
					 protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
					        // keep the last selected item marked while the list is unfocused
					        if(!gainFocus){
					                // On losing focus the selected row is checked so it stays
					                // marked; single choice mode keeps that to one row.
					                int position=this.getSelectedItemPosition();
					                this.setItemChecked(position, true);
					                actived_pos=position;
					        }else{
					          if(actived_pos>=0)
					          {
					              this.setItemChecked(actived_pos, false);
					              actived_pos=-1;
					           }
					            
					        }
					        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
					 }
				};
				list.setVerticalScrollBarEnabled(false);
				list.setFadingEdgeLength(0);
				// Single choice lets setItemChecked mark one row, as used by onFocusChanged and
				// setChecked.
				list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				list.setSelector(view.activity.getResources().getDrawable(R.drawable.itemselector));
		        list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						Log.d("ILIST", "item selected : "+position+" : "+id);
						// debounce: only the last selection within delayMillis is reported
						handler.removeMessages(IListUtv.SelectEvent);
						Message msg=new Message();
						msg.what=IListUtv.SelectEvent;
						msg.arg1=position;
						// Example: with delayMillis 500, moving down three rows 200 ms apart sends
						// one Selected, for the third row, 500 ms after the last move.
						handler.sendMessageDelayed(msg, delayMillis);
						
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						Log.d("ILIST", "item selected nothing ");
					}
		        	
				});	
		        
		        // Consumes back, escape, left and right on key down and reports them as Keydown;
		        // other keys fall through to normal list handling.
		        list.setOnKeyListener(new View.OnKeyListener(){

					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						
						  if((event.getAction() == KeyEvent.ACTION_DOWN) ) {
						        Log.d("ILIST", "item keydown:  "+keyCode+":"+v);


						        switch (keyCode) {
						          case KeyEvent.KEYCODE_BACK:
						          case KeyEvent.KEYCODE_ESCAPE:
						          case KeyEvent.KEYCODE_DPAD_LEFT:
						          case KeyEvent.KEYCODE_DPAD_RIGHT:
						        	  MessageManager.sendMessage(view, objectId, "Keydown", keyCode);
						              return true;


						        }

						    }


						return false;
					}
		        	
		        });
		        
		        list.setOnItemClickListener(new AdapterView.OnItemClickListener(){

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// A click reports Selected before Click, with no delay.
						MessageManager.sendMessage(IListUtv.this.view, IListUtv.this.objectId, "Selected",position);
						MessageManager.sendMessage(IListUtv.this.view, IListUtv.this.objectId, "Click",position);
					
					}
		        	
		        });
		        // iview must be set before initAdapter, which casts it to ListView.
		        iview=list;
		        initAdapter();
		        list.setDividerHeight(0);
				
		        
			}
		});
	}
	
	/**
	 * Marks a row checked and records it in actived_pos, so onFocusChanged unchecks it when the
	 * list regains focus; needs the list to exist and runs on the calling thread.
	 */
	public void setChecked(int position)
	{
		((ListView)iview).setItemChecked(position, true);
		actived_pos=position;
	}
	
	List<Map<String, Object>> getData() {
		return items;
	}
	/**
	 * Replaces the list rather than emptying it; the adapter's copy keeps the old rows on screen
	 * until update.
	 */
	public void clear() {
		items=new ArrayList<Map<String, Object>>();
	}
	public void addData(String title,String logobg,String logo){
		Map<String,Object> map=new HashMap<String,Object>();
		map.put("title", title);
		map.put("logobg", logobg);
		map.put("logo", logo);
		items.add(map);
	}
	public void update(){	
		
		
		view.activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				initAdapter();
				listAdapter.notifyDataSetChanged();
			}});
		// Reset on the calling thread, possibly before the posted rebuild has run.
		actived_pos=-1;
	}
	       
	protected void initAdapter(){
		// Copying getData means later addData or clear calls change items without changing the
		// rows shown until the next initAdapter.
		listAdapter = new SimpleAdapter2(view.activity,new ArrayList<Map<String, Object>>(getData()),
				R.layout.ilistutvitem,
				new String[] { "title", "logobg","logo" },
				new int[] {R.id.itemtitle, R.id.itemlogobg,R.id.itemlogo });
		((ListView)iview).setAdapter(listAdapter);
		}
		/**
		 * Moves the selection on the UI thread; only logs a warning if _create has not yet built
		 * the list.
		 */
		public void selectItem(final int pos) {
			
				view.activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {

					
				if(iview==null)
				{
					Log.w("wae","The View isn't exist,you can't show it!");
					
					return;
				}
				
				((ListView)iview).setSelection(pos);
			}
		});

		}
		
		public void focusItem(final int pos) {
				
				view.activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {

					
				if(iview==null)
				{
					Log.w("wae","The View isn't exist,you can't show it!");
					
					return;
				}
				// Makes the list focusable before requestFocus, records it as the activity's
				// topView, then reports Focus and the new position as Selected at once rather than
				// through the debounce.
				iview.setFocusable(true);        
				iview.setFocusableInTouchMode(true);
				iview.requestFocus();
				IListUtv.this.view.activity.topView=iview;
				
				MessageManager.sendMessage(view, objectId, "Focus");
				((ListView)iview).setSelection(pos);
				MessageManager.sendMessage(view, objectId, "Selected",pos);
				
			}
		});
				
	}
	
}
