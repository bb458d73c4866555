/*
 * Wraps an Android ListView whose rows show a title and two side values, and reports selections,
 * clicks and key presses as named messages through MessageManager. Rows are staged in items by
 * clear and addData, and reach the screen only when update rebuilds the adapter from a copy of
 * that list on the UI thread. _create builds the list on the UI thread and returns early once it
 * exists. Selection changes are debounced through the handler, so a fast scroll reports only where
 * it stops. When the list loses focus its selected row is checked to keep it highlighted, and that
 * check is removed when focus returns.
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

public class IListUtv2 extends IView {

    /**
     * Message code for the debounced selection; it is static and not final, so changing it affects
     * every instance.
     */
    static public int SelectEvent= 100;
    /**
     * Milliseconds between the last selection change and its "Selected" message.
     */
    public int delayMillis=500;
    Handler handler=null;

    SimpleAdapter2 listAdapter=null;
    /**
     * Row checked while the list lacks focus, or -1 when none is checked.
     */
    int actived_pos=-1;
    /**
     * Time in milliseconds of the last key-down; -1 until the first key arrives.
     */
    long lastKeyUpdate=-1;

    /**
     * Each map holds the keys "title", "left" and "right"; changes stay off screen until update
     * runs.
     */
    List<Map<String, Object>>items=new ArrayList<Map<String, Object>>();

    @Override
    protected void init() {
        super.init();
    }

    public void setDelayMillis(int v){
        delayMillis=v;
    }
    /**
     * Integer division truncates, so 2,700 ms since the last key-down gives 2. Before any key,
     * lastKeyUpdate is -1 and the result is about the current epoch time in seconds.
     */
    public int getUpdateSeconds(){

        return (int)((System.currentTimeMillis()-lastKeyUpdate)/1000);

    }
    @Override
    public void _create() {
        if(iview!=null)
            return ;

        // Handler() binds to the Looper of the thread calling _create, and handleMessage runs on
        // that thread.
        if(handler==null){
            handler=new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    if(msg.what==SelectEvent){
                        int pos=msg.arg1;
                        MessageManager.sendMessage(view, objectId, "Selected", pos);
                    }
                    super.handleMessage(msg);
                }
            };
        }

        view.activity.runOnUiThread(new Runnable() {

            public void run() {

                ListView lv = new ListView(view.activity){
                    // Key whose long press was already reported, so that its key-up can be
                    // consumed; -1 when none.
                    int longPressKeyCode=-1;
                    @Override
                    public boolean onKeyUp(int keyCode, KeyEvent event) {
                        // After a long press, the key-up sends KeyLongPress again with the current
                        // position and returns true, which keeps the ListView's own key-up
                        // handling from running for that key.
                        if(longPressKeyCode==keyCode){
                            MessageManager.sendMessage(view, objectId, "KeyLongPress", keyCode,this.getSelectedItemPosition());
                            longPressKeyCode=-1;
                            return true;
                        }
                        longPressKeyCode=-1;
                        return super.onKeyUp(keyCode, event);
                    }

                    @Override
                    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
                        Log.d("IListUTV","get keydown long press "+keyCode);
                        // Only tracked keys reach here, so only center and enter produce long
                        // presses.
                        MessageManager.sendMessage(view, objectId, "KeyLongPress", keyCode,this.getSelectedItemPosition());
                        longPressKeyCode=keyCode;
                        return true;
                    }

                    @Override
                    public boolean onKeyDown(int keyCode, KeyEvent event) {
                        lastKeyUpdate= System.currentTimeMillis();

                        // Both branches call the parent; the only difference is that these two
                        // keys are tracked.
                        if(keyCode==KeyEvent.KEYCODE_DPAD_CENTER||keyCode==KeyEvent.KEYCODE_ENTER){
                            Log.d("IListUTV","get keydown "+keyCode);
                            // track so that a long press can be reported
                            event.startTracking();
                            return super.onKeyDown(keyCode, event);
                        }
                        return	super.onKeyDown(keyCode, event);

                    }

                    @Override
                    public boolean dispatchKeyEvent(KeyEvent e) {
                        // The list handles the key first. Only unhandled key-downs for back,
                        // escape, left and right are forwarded. If the OnKeyListener below
                        // consumed the key, r is already true, so the key is not reported twice.
                        boolean r= super.dispatchKeyEvent(e);

                        int key=e.getKeyCode();
                        Log.d("ListUtv","ListView dispatchKeyEvent: event: "+key+" : r : "+r);
                        if(r==false && e.getAction()== KeyEvent.ACTION_DOWN){
                            if(key==KeyEvent.KEYCODE_BACK||key==KeyEvent.KEYCODE_ESCAPE||key==KeyEvent.KEYCODE_DPAD_LEFT||key==KeyEvent.KEYCODE_DPAD_RIGHT)
                            {
                                MessageManager.sendMessage(view, objectId, "Keydown", key);
                                return true;
                            }

                        }
                        return r;
                    }

                    @Override
                    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
                        // If nothing is selected the position is -1, so actived_pos stays -1 and
                        // nothing is unchecked on refocus.
                        if(!gainFocus){
                            int pos=this.getSelectedItemPosition();
                            this.setItemChecked(pos, true);//active it
                            actived_pos=pos;
                        }else{
                            //recover item
                            if(actived_pos>=0){
                                this.setItemChecked(actived_pos, false);
                                actived_pos=-1;
                            }
                        }
                        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
                    }

                };
                // The list starts out unfocusable; focusItem makes it focusable.
                lv.setFocusable(false);
                lv.setVerticalScrollBarEnabled(false);
                lv.setFadingEdgeLength(0);

                // Single choice mode is what makes setItemChecked highlight exactly one row.
                lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

                lv.setSelector(view.activity.getResources().getDrawable(R.drawable.itemselector));

                lv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    public void onItemSelected(AdapterView<?> parent,
                                               View view, int position, long id) {
                        Log.d("ILIST","item selected : "+position+" : "+id);
                        // Cancelling the pending message restarts the delay. With the default 500
                        // ms, moving to row 3 at 0 ms and to row 4 at 200 ms sends only "Selected
                        // 4", at about 700 ms.
                        handler.removeMessages(SelectEvent);
                        Message msg=new Message();
                        msg.what=SelectEvent;
                        msg.arg1=position;
                        handler.sendMessageDelayed(msg, delayMillis);
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                        Log.d("ILIST","item selected nothing ");
                    }
                });
                //listen keydown
                lv.setOnKeyListener(new View.OnKeyListener() {

                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if(event.getAction()==KeyEvent.ACTION_DOWN) {
                            Log.d("ILIST","item keydown:  "+keyCode+":"+v);

                            if(keyCode==KeyEvent.KEYCODE_BACK||keyCode==KeyEvent.KEYCODE_ESCAPE||keyCode==KeyEvent.KEYCODE_DPAD_LEFT||keyCode==KeyEvent.KEYCODE_DPAD_RIGHT)
                            {
                                MessageManager.sendMessage(view, objectId, "Keydown", keyCode);
                                return true;
                            }

                        }
                        return false;
                    }
                });

                // A click is not debounced: it sends "Selected" and then "Click" at once, with the
                // same position.
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        MessageManager.sendMessage(IListUtv2.this.view, objectId, "Selected",position);
                        MessageManager.sendMessage(IListUtv2.this.view, objectId, "Click", position);
                    }
                });

                // iview must be set before initAdapter, which casts it to ListView.
                iview=lv;
                initAdapter();
                lv.setDividerHeight(0);

            }
        });


    }

    /**
     * Returns the live list, not a copy.
     */
    List<Map<String, Object>> getData() {
        return items;

    }

    //clear item
    public void clear(){

        // Replaces the list instead of emptying it. The current adapter keeps its own copy, so the
        // screen is unchanged until update.
        items=new ArrayList<Map<String, Object>>();
    }
    //add item
    public void addData(String title,String left,String right){
        Log.d("IListUtv","addData: "+title+":"+left+" : "+right);
        Map<String, Object> map1 = new HashMap<String, Object>();
        map1.put("title", title);
        map1.put("left", left);
        map1.put("right", right);
        // Duplicate rows are allowed, and null values are stored as given.
        items.add(map1);
    }

    //refresh

    public void update(){
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new adapter is built each time because each adapter holds its own copy of the
                // list, taken when it is built.
                initAdapter();
                listAdapter.notifyDataSetChanged();
            }
        });
        // Reset on the caller's thread before the posted rebuild runs, because the old checked
        // index may not match the new rows.
        actived_pos=-1;

    }
    //apply adapter to list...
    protected void initAdapter(){
        // The keys map to the view ids by position: title to itemutv2title, left to
        // itemutv2logoleft and right to itemutv2logoright.
        listAdapter=new SimpleAdapter2(view.activity,new ArrayList<Map<String, Object>>(getData()),R.layout.ilistutvitem2,
                new String[]{"title","left","right"},
                new int[]{R.id.itemutv2title,R.id.itemutv2logoleft,R.id.itemutv2logoright}
        );

        ((ListView)iview).setAdapter(listAdapter);
    }

    public void selectItem(int pos){
        final int _pos=pos;
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(iview==null){
                    Log.w("wae","The View isn't exist,you can't show it!");
                    return ;
                }
                ((ListView)iview).setSelection(_pos);
                // "SelectItem" is sent right after setSelection, on the UI thread.
                MessageManager.sendMessage(IListUtv2.this.view, objectId, "SelectItem", _pos);

            }
        });
    }

    /**
     * Order matters: the list is made focusable before requestFocus, and "Focus" is sent before
     * the row is selected and "Selected" is sent without the debounce delay.
     */
    public void focusItem(int pos){
        final int _pos=pos;
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(iview==null){
                    Log.w("wae","The View isn't exist,you can't show it!");
                    return ;
                }
                iview.setFocusable(true);
                iview.setFocusableInTouchMode(true);
                iview.requestFocus();
                view.activity.topView=iview;
                //#通知Focus.
                MessageManager.sendMessage(IListUtv2.this.view, objectId, "Focus");
                //然后选框

                ((ListView)iview).setSelection(_pos);
                MessageManager.sendMessage(IListUtv2.this.view, objectId, "Selected", _pos);

            }
        });
    }

}
