/*
 * Wraps an Android GridView as a scriptable grid of image items with lock, fav and ts fields, and
 * forwards its focus, selection, click and key events through MessageManager.sendMessage tagged
 * with objectId. _create has to run first: on the UI thread it builds the GridView, its listeners
 * and a SimpleAdapter2 over the items list, then stores the grid in iview. addData and clear post
 * their list changes to the UI thread, and update makes the adapter redraw. A selection change
 * becomes one delayed "Selected" message after delayMillis. Arrow, enter and back keys at the
 * grid's edges are reported as "Keydown" instead of moving the selection.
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

/*
    <div id="myDIV" prisavo="Grid" style="height:400px;width:400px">
   对于grid控件，我们现在只支持图文类型，样式为背景图+【Lock/fav】+图标
 */
public class IGrid0 extends IView{
    /**
     * Handler message code for a pending selection report; removeMessages uses it to cancel an
     * earlier report that has not been sent yet.
     */
    static public int SelectEvent=100;
    /**
     * Milliseconds to wait before a selection becomes "Selected". Zero or less makes
     * onItemSelected report at once, but a focus gain still goes through the handler.
     */
    public int delayMillis=500;
    /**
     * Copied from the focus listener. While it is false, onItemSelected sends nothing, so
     * setSelection calls made while the grid is unfocused raise no "Selected".
     */
    public boolean isFocused=false;
    /**
     * The no-argument Handler binds to the Looper of the thread that calls _create, so the delayed
     * "Selected" messages run on that thread.
     */
    Handler handler=null;
    SimpleAdapter2 gridAdapter=null;
    /**
     * Backing list handed to the adapter. It is changed only on the UI thread, in addData and
     * clear().
     */
    List<Map<String,Object>> items=new ArrayList<Map<String,Object>>();
    /**
     * Counts up and down presses since the last selection change, focus gain or click. The first
     * press returns false and moves the grid. Any further press is swallowed until onItemSelected
     * resets the count, so a held arrow key cannot run ahead of the selection.
     */
    int updown_keycount=0;
    /**
     * True only while the custom GridView is inside super.onMeasure; the adapter reads it through
     * isOnMeasure during getView.
     */
    boolean gridOnMeasure=false;
    protected void init() {
        super.init();
    }
    public void setDelayMillis(int mills){
        this.delayMillis=mills;
    }
    /**
     * Returns the live list, not a copy, so the adapter built in _create sees every later change
     * once it is notified.
     */
    List<Map<String,Object>> getData(){
        return items;
    }

    public void clear() {
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                items.clear();
                // The null check lets clear be called before _create has built the adapter.
                if(gridAdapter!=null)
                    gridAdapter.notifyDataSetChanged();
            }
        });
    }
    /**
     * The map is built on the calling thread and appended on the UI thread. The adapter is not
     * notified here, so new items show only after update().
     */
    public void addData(String url,String lock,String fav,String ts){
        Log.d("IGrid","addData: "+url);
        final Map<String,Object> item=new HashMap<String,Object>();
        item.put("image",url);
        item.put("lock",lock);
        item.put("fav",fav);
        item.put("ts",ts);
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                items.add(item);
            }
        });
    }
    public void update(){
        Log.d("IListUtv","data size: "+items.size());
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // gridAdapter exists only after _create's runnable has run.
                gridAdapter.notifyDataSetChanged();
                iview.setFocusable(false);
            }
        });
    }
    public void setPerferWidth(int elementWidth){
        // Before _create there is no adapter, and the width is dropped.
        if(gridAdapter!=null)
            gridAdapter.setPerferWidth(elementWidth);
    }
    /**
     * Returns true to consume the key, so the GridView does not act on it, and false to hand it to
     * the GridView. Edge keys are reported as "Keydown" with the key code and the selected
     * position.
     */
    private boolean on_grid_keydown(GridView grid,int keyCode){
        Log.d("IGRID", "on_grid_keydown  down: " + keyCode);
        switch(keyCode){
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                Log.d("IGRID", "setOnKeyListener onkey Click : " + grid.getSelectedItemPosition());
                // Sends "Keydown" first and then "Click", both carrying the same selected
                // position.
                MessageManager.sendMessage(view,objectId,"Keydown",keyCode,grid.getSelectedItemPosition());
                MessageManager.sendMessage(view,objectId,"Click",grid.getSelectedItemPosition());
                return true;
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                MessageManager.sendMessage(view,objectId,"Keydown",keyCode,grid.getSelectedItemPosition());
                return true;

            case KeyEvent.KEYCODE_DPAD_UP:
                int pos=grid.getSelectedItemPosition();
                int step=grid.getNumColumns();
                Log.d("IGRID", "onkey KEYCODE_DPAD_UP : " + pos+" : "+step);
                // The top row holds positions 0 to step-1. For example, with 4 columns position 2
                // reports Up and position 5 moves.
                if (pos < step) {
                    MessageManager.sendMessage(view, objectId, "Keydown", keyCode, grid.getSelectedItemPosition());
                    return true;
                }else {
                    if (updown_keycount++ > 0) {
                        return true;
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                Log.d("IGRID", "onkey KEYCODE_DPAD_DOWN down: " + keyCode);
                pos=grid.getSelectedItemPosition();
                step=grid.getNumColumns();
                // Rounds up the row count. With 10 items in 4 columns it is (9)/4+1 = 3. Position
                // 8 is then in row 8/4+1 = 3, the last row, so Down is reported; position 5 is in
                // row 2 and moves.
                int rowCnt=(grid.getCount()-1)/step+1;
                int currentRow=pos/step+1;
                if(currentRow==rowCnt) {
                    MessageManager.sendMessage(view, objectId, "Keydown", keyCode, grid.getSelectedItemPosition());
                    return true;
                }else {
                    if (updown_keycount++ > 0) {
                        return true;
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                step=grid.getNumColumns();
                // Guards the modulo below against a zero column count; the GridView then handles
                // the key itself.
                if(step==0)return false;
                pos=grid.getSelectedItemPosition();
                // Leftmost column: with 4 columns, positions 0, 4 and 8 report Left.
                if((pos%step)==0)
                {
                    MessageManager.sendMessage(view,objectId,"Keydown",keyCode,grid.getSelectedItemPosition());
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                pos=grid.getSelectedItemPosition();
                // The last item reports Right even when it is not in the last column.
                if(pos==grid.getCount()-1){
                    MessageManager.sendMessage(view,objectId,"Keydown",keyCode,grid.getSelectedItemPosition());
                    return true;
                }
                step=grid.getNumColumns();
                // Rightmost column of a full row, for example position 3 with 4 columns. The key
                // is swallowed without a message, so the selection neither wraps to the next row
                // nor is reported.
                if((pos%step)==(step-1))return true;
                break;
        }
        Log.d("IGRID", "setOnKeyListener onkey down return false : " + keyCode);
        return false;
    }
    public void _create(){
        // iview is set only inside the UI-thread runnable below, so this check skips rebuilding
        // only after that runnable has run.
        if(iview!=null)return;
        if(handler==null)
        {
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == SelectEvent) {
                        int position = msg.arg1;
                        MessageManager.sendMessage(view, objectId, "Selected", position);
                    }
                    super.handleMessage(msg);
                }
            };
        }
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A GridView subclass that raises "KeyLongPress" for held keys and flags measure
                // passes for the adapter.
                final GridView igrid=new GridView(view.activity){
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
                        Log.d("GridView", "get keydown long press "+keyCode);
                        // The framework calls this only for a key whose down event was tracked, as
                        // the listener below does for enter and center.
                        MessageManager.sendMessage(view, objectId, "KeyLongPress", keyCode, getSelectedItemPosition());
                        return true;
                    }

                    @Override
                    public boolean onKeyDown(int keyCode, KeyEvent event) {
                        if(keyCode==KeyEvent.KEYCODE_DPAD_CENTER||keyCode==KeyEvent.KEYCODE_ENTER) {
                            Log.d("GridView", "get keydown "+keyCode);
                            event.startTracking();
                        }
                        return super.onKeyDown(keyCode, event);
                    }

                    @Override
                    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                        // Brackets super.onMeasure so the adapter can tell getView calls made
                        // while measuring from those made during layout.
                        gridOnMeasure=true;
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                        gridOnMeasure=false;
                    }
                };
                igrid.setColumnWidth(120);
                // -1 is GridView.AUTO_FIT: as many 120-pixel columns as fit, and STRETCH_SPACING
                // puts the spare width into the gaps.
                igrid.setNumColumns(-1);
                igrid.setStretchMode(GridView.STRETCH_SPACING);
                igrid.setHorizontalSpacing(10);
                igrid.setVerticalSpacing(10);
                igrid.setVerticalScrollBarEnabled(false);
                igrid.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        isFocused=hasFocus;
                        // Losing focus only sends "Blur". Gaining focus reports the current
                        // selection after the delay and resets the key counter.
                        if(!isFocused){
                            MessageManager.sendMessage(view,objectId,"Blur");
                            return;
                        }
                        // Drops any report still pending so that only the latest one is sent.
                        handler.removeMessages(SelectEvent);
                        Message msg = new Message();
                        msg.what = SelectEvent;
                        msg.arg1 = igrid.getSelectedItemPosition();
                        handler.sendMessageDelayed(msg, delayMillis);
                        updown_keycount=0;
                    }
                });
                igrid.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Key-up events are not consumed, so the GridView and onKeyUp still see
                        // them.
                        if(event.getAction()!=KeyEvent.ACTION_DOWN)
                            return false;
                        if(keyCode==KeyEvent.KEYCODE_DPAD_CENTER||keyCode==KeyEvent.KEYCODE_ENTER){
                            // These keys are consumed here before onKeyDown, so tracking starts
                            // here and the long-press repeat is passed on to onKeyLongPress; other
                            // repeats send no further Click.
                            if(event.getRepeatCount()==0)
                                v.getKeyDispatcherState().startTracking(event,v);
                            else
                                return !event.isLongPress();
                        }
                        // First presses of enter and center, and every press of other keys, go
                        // through the edge logic.
                        return on_grid_keydown(igrid,keyCode);
                    }
                });
                igrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // A completed move ends the throttle window for up and down presses.
                        updown_keycount=0;
                        Log.d("IGRID","IGRID item selected : "+position+" : "+id+" foucsed: "+isFocused);
                        if(!isFocused)return;
                        if(delayMillis<=0){
                            MessageManager.sendMessage(IGrid0.this.view,objectId, "Selected", position);
                            return;
                        }
                        // Debounce. With 500 ms and three moves 100 ms apart, only the last
                        // position is reported, 500 ms after the third move.
                        handler.removeMessages(SelectEvent);
                        Message msg=new Message();
                        msg.what=SelectEvent;
                        msg.arg1=position;
                        handler.sendMessageDelayed(msg,delayMillis);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                igrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // A touch or click also clears the up and down throttle.
                        updown_keycount=0;
                        MessageManager.sendMessage(IGrid0.this.view,objectId, "Click", position);
                    }
                });
                // The key array and the id array pair up by index: image to item_image, lock to
                // item_lock, fav to item_fav and ts to item_ts.
                gridAdapter =new SimpleAdapter2(view.activity,getData(),R.layout.griditem,
                        new String[]{"image","lock","fav","ts"},new int[]{R.id.item_image,R.id.item_lock,R.id.item_fav,R.id.item_ts}){
                    @Override
                    public boolean isOnMeasure() {
                        Log.d("IGRID", "gridOnMeasure for getView : "+gridOnMeasure);
                        return gridOnMeasure;
                    }
                };
                igrid.setAdapter(gridAdapter);
                // Assigned last, after the adapter is attached, so code that checks iview finds a
                // ready grid.
                iview=igrid;
            }
        });

    }

    public int getItemCount() {
        // -1 means the grid is not built yet, which sets it apart from an empty grid's 0.
        if (gridAdapter == null) return -1;
        return gridAdapter.getCount();
    }
    public int getSelectedItemPosition(){
        if (gridAdapter == null) return -1;
        // Checks gridAdapter instead of iview; both are assigned in the same UI-thread runnable.
        return ((GridView)iview).getSelectedItemPosition();
    }
    public void selectItem(final int pos){

        // setSelection runs on the UI thread and is followed by "SelectItem". If the grid is
        // focused, onItemSelected may also send its own delayed "Selected".
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( iview ==null){
                    Log.w("wae", "The View isn't exist,you can't show it!");
                    return;
                }
                ((GridView) iview).setSelection(pos);
                MessageManager.sendMessage(view,objectId, "SelectItem", pos);
            }
        });
    }
}
