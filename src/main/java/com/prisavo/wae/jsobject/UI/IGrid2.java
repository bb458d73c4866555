/*
 * Wraps a GridView inflated from a layout resource as a scriptable grid whose items carry image,
 * title and three flag fields, and sends its events through MessageManager.sendMessage tagged with
 * objectId. Data is double-buffered: addData and clear change a staging list on the calling
 * thread, and update copies it into the list the adapter reads on the UI thread, then notifies the
 * adapter. Keys either move the selection or are reported as "Keydown" with their repeat count;
 * page up and page down jump three rows. The selector is shown only while the grid has focus, and
 * the first focus gain reports item 0 as "Selected".
 */
package com.prisavo.wae.jsobject.UI;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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
public class IGrid2 extends IView{
    /**
     * Handler message code for a pending selection report; removeMessages uses it to cancel an
     * earlier report.
     */
    static public int SelectEvent=100;
    /**
     * Delay in milliseconds before a selection becomes "Selected". Every selection goes through
     * the handler, with no immediate path.
     */
    public int delayMillis=500;
    Handler handler=null;
    SimpleAdapter2 gridAdapter=null;
    /**
     * Staging list changed only by addData and clear. The adapter never sees it directly; update
     * copies it across.
     */
    ArrayList<Map<String,Object>> items=new ArrayList<Map<String,Object>>();
    /**
     * The list the adapter holds through getData. update refills it in place on the UI thread, so
     * the adapter's reference stays valid.
     */
    List<Map<String,Object>> export_items=new ArrayList<>();
    /**
     * Same object as iview, typed as GridView for enableSelector.
     */
    GridView igrid=null;
    /**
     * Counts focus gains; only the first one sends "Selected" for position 0.
     */
    int fix_first_select_count=0;
    protected void init() {
        super.init();
    }
    public void setDelayMillis(int mills){
        this.delayMillis=mills;
    }
    List<Map<String,Object>> getData(){
        return export_items;
    }

    public void clear() {
        // Clears only the staging list; the grid keeps showing the old items until update().
        items.clear();
    }
    public void addData(String url,String title,String flag,String fav,String lock){
        final Map<String,Object> item=new HashMap<String,Object>();
        item.put("image",url);
        item.put("title",title);
        item.put("flag",flag);
        item.put("favflag",fav);
        item.put("lockflag",lock);
        items.add(item);
    }
    public void update(){
        Log.d("IGRID", "data size: " + items.size());
        // The copy is taken on the calling thread, so addData or clear calls made after this
        // update do not change what it publishes.
        final ArrayList<Map<String,Object>> snapshot=new ArrayList<Map<String,Object>>(items);
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Refills in place instead of swapping lists, because the adapter keeps the list
                // it was built with.
                export_items.clear();
                for(int i=0;i<snapshot.size();i++)
                    export_items.add(snapshot.get(i));
                gridAdapter.notifyDataSetChanged();
                // A focused grid keeps its focus across a refresh; otherwise it stays unable to
                // take focus.
                if(!iview.hasFocus())
                    iview.setFocusable(false);
            }
        });
    }
    public void setPerferWidth(int elementWidth){
        if(gridAdapter!=null)
            gridAdapter.setPerferWidth(elementWidth);
    }
    /**
     * repeat is the event's repeat count and is added to every "Keydown". Keys not listed below
     * are also consumed and reported.
     */
    private boolean on_grid_keydown(GridView grid,int keyCode,int repeat){
        Log.d("IGRID", "on_grid_keydown  down: " + keyCode);
        switch(keyCode){
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                Log.d("IGRID", "setOnKeyListener onkey Click : " + grid.getSelectedItemPosition());
                MessageManager.sendMessage(view,objectId,"Keydown",keyCode,grid.getSelectedItemPosition(),repeat);
                MessageManager.sendMessage(view,objectId,"Click",grid.getSelectedItemPosition());
                return true;
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                MessageManager.sendMessage(view,objectId,"Keydown",keyCode,grid.getSelectedItemPosition(),repeat);
                return true;
            case KeyEvent.KEYCODE_PAGE_UP:
                Log.d("IGRID", "onkey KEYCODE_PAGE_UP down: " + keyCode);
                int currentPos=grid.getSelectedItemPosition();
                int rowSize=grid.getNumColumns();
                int sum=grid.getCount();
                // A page is three rows. Page up from position 5 with 4 columns gives -7, then -3,
                // then 1: the same column in the first row. From position 2 it ends back at 2, so
                // it is reported instead of moving.
                int pagesize=rowSize*3;
                int newPos=currentPos-pagesize;
                while(newPos<0)
                {
                    newPos+=rowSize;
                }
                if(newPos==currentPos)
                    MessageManager.sendMessage(view,objectId,"Keydown",keyCode,grid.getSelectedItemPosition(),repeat);
                else
                    grid.setSelection(newPos);
                return true;
            case KeyEvent.KEYCODE_PAGE_DOWN:
                Log.d("IGRID", "onkey KEYCODE_PAGE_DOWN down: " + keyCode);
                currentPos=grid.getSelectedItemPosition();
                rowSize=grid.getNumColumns();
                sum=grid.getCount();
                pagesize=rowSize*3;
                newPos=currentPos+pagesize;
                // Steps back a row at a time while past the end. With 10 items in 4 columns,
                // position 1 goes to 13 and then 9. Position 6 goes to 18, 14, 10 and then 6
                // again, so it is reported.
                while(newPos>=sum)
                {
                    newPos-=rowSize;
                }
                Log.d("IGRID", "onkey KEYCODE_PAGE_DOWN from : " + currentPos+" to  "+newPos+" total "+sum);
                if(currentPos==newPos)
                    MessageManager.sendMessage(view,objectId,"Keydown",keyCode,grid.getSelectedItemPosition(),repeat);
                else
                    grid.setSelection(newPos);
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                int pos=grid.getSelectedItemPosition();

                int step=grid.getNumColumns();
                Log.d("IGRID", "onkey KEYCODE_DPAD_UP : " + pos+" : "+step);
                //check to next page
                if (pos < step) {
                    MessageManager.sendMessage(view, objectId, "Keydown", keyCode, grid.getSelectedItemPosition(),repeat);
                    return true;
                }else {
                    return false;
                }
            case KeyEvent.KEYCODE_DPAD_DOWN:
                Log.d("IGRID", "onkey KEYCODE_DPAD_DOWN down: " + keyCode);
                pos=grid.getSelectedItemPosition();
                step=grid.getNumColumns();
                // Rounds up the row count. With 10 items in 4 columns that is 3 rows, and position
                // 8 is in row 3, so Down is reported there.
                int rowCnt=(grid.getCount()-1)/step+1;
                int currentRow=pos/step+1;
                //check to next page
                if(currentRow==rowCnt) {
                    MessageManager.sendMessage(view, objectId, "Keydown", keyCode, grid.getSelectedItemPosition(),repeat);
                    return true;
                }else {
                    return false;
                }
            // Volume keys return false so they pass through instead of reaching the catch-all
            // "Keydown" below.
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                return false;
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return false;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                step=grid.getNumColumns();
                if(step==0)return false;
                pos=grid.getSelectedItemPosition();
                // Column index; col 0, for example position 4 with 4 columns, reports Left.
                int col=pos%step;
                Log.d("IGRID", "setOnKeyListener onkey down KEYCODE_DPAD_LEFT on col : " + col+" : "+repeat);
                if(col==0)
                {
                    MessageManager.sendMessage(view,objectId,"Keydown",keyCode,grid.getSelectedItemPosition(),repeat);
                    return true;
                }
                return false;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                pos=grid.getSelectedItemPosition();
                if(pos==grid.getCount()-1){
                    MessageManager.sendMessage(view,objectId,"Keydown",keyCode,grid.getSelectedItemPosition(),repeat);
                    return true;
                }
                step=grid.getNumColumns();
                // The rightmost column, for example position 3 with 4 columns, reports Right
                // instead of letting the GridView handle it.
                if((pos%step)==(step-1)){
                    MessageManager.sendMessage(view,objectId,"Keydown",keyCode,grid.getSelectedItemPosition(),repeat);
                    return true;
                }
                return false;
        }
        Log.d("IGRID", "setOnKeyListener onkey down : " + keyCode+" : "+repeat);
        // Catch-all: any key not handled above, such as a digit, is reported and consumed.
        MessageManager.sendMessage(view,objectId,"Keydown",keyCode,grid.getSelectedItemPosition(),repeat);
        return true;
    }
    public void _create(){
        // iview is set only inside the UI-thread runnable, so this skips rebuilding only after
        // that runnable has run.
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
                LayoutInflater inflater=LayoutInflater.from(view.activity);
                // Column count, sizes and spacing come from the grid2view layout rather than from
                // code.
                igrid =(GridView)inflater.inflate(R.layout.grid2view,null);
                igrid.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        Log.d("IGRID","IGRID item onFocusChange : "+hasFocus+" : "+view);
                        // Swaps in the real selector only while the grid is focused.
                        enableSelector(hasFocus);
                        if(hasFocus){
                            // Post-increment, so only the first focus gain (count 0) sends this.
                            // It goes out at once, not delayed, and always reports position 0
                            // whatever is selected.
                            if(fix_first_select_count++==0){
                                MessageManager.sendMessage(IGrid2.this.view,objectId, "Selected", 0);
                            }
                        }
                    }
                });
                igrid.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Key-up events pass through unconsumed.
                        if(event.getAction()!=KeyEvent.ACTION_DOWN) {
                            Log.d("IGRID","IGRID on key meet keyup : ");
                            return false;
                        }
                        return on_grid_keydown(igrid,keyCode,event.getRepeatCount());
                    }
                });
                igrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Posted with no focus check, and the delay applies even when delayMillis
                        // is zero or less.
                        handler.removeMessages(SelectEvent);
                        Message msg = new Message();
                        msg.what = SelectEvent;
                        msg.arg1 = position;
                        handler.sendMessageDelayed(msg, delayMillis);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                igrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        MessageManager.sendMessage(IGrid2.this.view,objectId, "Click", position);
                    }
                });
                // Starts unable to take focus; update keeps it that way unless the grid already
                // has focus.
                igrid.setFocusable(false);
                // The five keys pair by index with the five view ids: image to grid2_image, title
                // to grid2_title, flag to grid2_flag, favflag to grid2_flag2 and lockflag to
                // grid2_flag3.
                gridAdapter =new SimpleAdapter2(view.activity,getData(),R.layout.grid2item,
                        new String[]{"image","title","flag","favflag","lockflag"},new int[]{R.id.grid2_image,R.id.grid2_title,R.id.grid2_flag,R.id.grid2_flag2,R.id.grid2_flag3});
                igrid.setAdapter(gridAdapter);
                iview=igrid;
                // Starts with a transparent selector; enableSelector switches to the grid2selbg
                // drawable on focus.
                igrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
            }
        });

    }
    /**
     * Needs igrid to be built; it is called from the focus listener on the UI thread.
     */
    public void enableSelector(boolean enable)
    {
        if(view==null||view.activity==null)return;
        if(enable)
        {
            Drawable d=view.activity.getResources().getDrawable(R.drawable.grid2selbg);
            igrid.setSelector(d);
        }else {
            igrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
        }
    }
    public int getItemCount() {
        // -1 before _create, as opposed to 0 for an empty grid.
        if (gridAdapter == null) return -1;
        return gridAdapter.getCount();
    }
    public void selectItem(final int pos){
        // setSelection runs on the UI thread and is followed by "SelectItem". The selection
        // listener will also post a delayed "Selected".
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
