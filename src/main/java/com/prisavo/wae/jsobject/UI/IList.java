/*
 * Builds a script-driven list widget: a vertical layout holding a title TextView above a ListView,
 * with rows taken from an in-memory list of maps. Script code fills the rows with addData or clear
 * and then calls update to rebuild the adapter, and every view change is posted to the activity's
 * UI thread. Selection changes are debounced through a Handler that keeps only the latest pending
 * SelectEvent, so the script gets one "Selected" message once the position settles. Key, touch and
 * focus listeners stamp lastActiveTime, forward keys and clicks as messages, and can wrap the
 * selection at either end. _create must have finished before show, focus, focusItem or setTitle;
 * until then they log a warning and return.
 */
package com.prisavo.wae.jsobject.UI;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talmefen.ott.v2017.R;
import com.prisavo.wae.jsobject.WAE.MessageManager;
import com.prisavo.wae.utils.SimpleAdapter2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IList extends IView {
    /**
     * Message.what code for the debounced selection. It is static and public, so every IList uses
     * the same value.
     */
    public static int SelectEvent = 100;
    /**
     * Quiet period in milliseconds before a selection is reported. With 500, moving through items
     * 3, 4 and 5 within half a second reports only 5.
     */
    public int delayMillis = 500;
    /**
     * Created in _create with the no-argument constructor, so it binds to the calling thread's
     * Looper and handleMessage runs on that thread.
     */
    Handler handler = null;
    SimpleAdapter2 listAdapter = null;
    ListView ilist = null;
    TextView iTitle = null;
    int titleSize = 30;
    /**
     * Static, so one flag turns off background changes for every IList at once.
     */
    public static boolean skip_setbackground=false;
    LinearLayout ilayout = null;
    /**
     * When true, D-pad up on the first row and down on the last row wrap around instead of
     * stopping.
     */
    public boolean updown_repeat = true;

    protected void init()
    {
        super.init();
    }

    public void setDelayMillis(int delay)
    {
        delayMillis = delay;
    }

    public void set_updown_repeat_mode(boolean mode)
    {
        updown_repeat = mode;
    }

    /**
     * Counts selection events since the last delivered "Selected". The handler resets it to zero,
     * and a long run without a reset triggers "Wakeup".
     */
    int idle_count=0;
    @JavascriptInterface
    public void setBackgroundColor(int color)
    {
        if(skip_setbackground)
            return;

        super.setBackgroundColor(color);
    }

    @JavascriptInterface
    public void setBackgroundColor(int color,int alpha)
    {
        if(skip_setbackground)
            return;

        super.setBackgroundColor(color,alpha);
    }

    /**
     * Stays -1 until the first touch, key, focus change or selection stamps it with the current
     * time.
     */
    long lastActiveTime=-1;
    public int getIdleTime()
    {
        // Milliseconds since the last stamp, narrowed to int. For example, activity 2000 ms ago
        // returns 2000.
        return (int)(System.currentTimeMillis()-lastActiveTime);
    }
    @Override
    public void _create() {
        final IList hmain = this;

        // Once the layout exists, further calls do nothing.
        if (iview != null) return;

        if (handler == null) {
            // Reports the selection to the script once it has stayed for delayMillis
            handler = new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == SelectEvent) {
                        // The position travels in arg1 of the one message left in the queue.
                        int pos = msg.arg1;
                        MessageManager.sendMessage(view, hmain.objectId, "Selected", pos);
                        // Restarts the Wakeup count after each selection that settles.
                        idle_count=0;
                    }
                    super.handleMessage(msg);
                }

            };
        }
        // The views are built on the UI thread. iview is assigned only at the end of this
        // runnable, so until then the other methods see null and return early.
        hmain.view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hmain.ilist = new ListView(hmain.view.activity);
                hmain.ilist.setFocusable(true);
                hmain.ilist.setFocusableInTouchMode(true);
                hmain.ilist.setVerticalScrollBarEnabled(false);
                hmain.ilist.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        lastActiveTime=System.currentTimeMillis();
                        // Returning false leaves the touch to the ListView; the listener only
                        // records the time.
                        return false;
                    }
                });
                hmain.ilist.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean isFocus) {
                        Log.d("IList", "ListView focus changed: " + isFocus);
                        lastActiveTime=System.currentTimeMillis();
                        if (isFocus) {
                            // A hidden list that gains focus keeps its saved position for a later
                            // focus gain.
                            if (ilist.getVisibility() != View.VISIBLE) {
                                Log.d("IList", "ListView has focus but not visiable! ");
                                return;
                            }
                            // Restores the row saved on blur. Resetting it to -1 afterwards stops
                            // a later focus gain from jumping back to a stale row.
                            if (lastSelectItem >= 0) {
                                ilist.setSelection(lastSelectItem);
                            }
                            lastSelectItem = -1;
                        } else {

                            // Saves the row on blur. With nothing selected this is -1, so the next
                            // focus gain restores nothing.
                            lastSelectItem = ilist.getSelectedItemPosition();
                        }
                    }
                });
                hmain.ilist.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        Log.d("ILIST", "item selected : " + position + " : " + id+" idle_count: "+idle_count);
                        lastActiveTime=System.currentTimeMillis();
                        // The comparison uses the value before the increment. The counter passes 0
                        // through 5 without effect, and the seventh selection in a row without a
                        // delivered "Selected" sees 6, sends "Wakeup" and starts the count again.
                        if(idle_count++>5)
                        {
                            idle_count=0;
                            MessageManager.sendMessage(hmain.view,objectId, "Wakeup", "");
                        }
                        // Debounce: dropping the pending report before posting a new one leaves at
                        // most one SelectEvent in the queue.
                        handler.removeMessages(SelectEvent);
                        Message msg = new Message();
                        msg.what = SelectEvent;
                        msg.arg1 = position;
                        handler.sendMessageDelayed(msg, delayMillis);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                        Log.d("ILIST", "item selected nothing ");
                    }
                });
                hmain.ilist.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View view, int key, KeyEvent keyEvent) {
                        int action = keyEvent.getAction();
                        boolean ret = false;
                        int pos = 0;
                        lastActiveTime=System.currentTimeMillis();
                        // Only key-down is handled, so key-up events return false and are not
                        // consumed.
                        if (action == KeyEvent.ACTION_DOWN) {
                            Log.d("ILIST", "item keydown:  " + key + ":" + view);
                            switch (key) {
                                case KeyEvent.KEYCODE_BACK:
                                case KeyEvent.KEYCODE_ESCAPE:

                                    MessageManager.sendMessage(hmain.view, objectId, "Keydown", key);
                                    // Consuming back or escape keeps the activity's own back
                                    // handling from running; the script decides what happens.
                                    ret =true;
                                    break;
                                case KeyEvent.KEYCODE_DPAD_UP:
                                    // Wrap from the first item to the last one
                                    if(updown_repeat) {
                                        pos = ilist.getSelectedItemPosition();
                                        Log.d("ILIST", "item keydown up , current pos :"+pos);
                                        // Wrapping happens only on the first row. Anywhere else
                                        // ret stays false and the ListView moves normally. For
                                        // example, with 10 rows pos 0 becomes 10 and row 9 is
                                        // selected.
                                        if (pos == 0) {
                                            pos = ilist.getCount();
                                            // With an empty list the count is 0, so nothing is
                                            // selected and the key is left unconsumed.
                                            if (pos > 0) {
                                                ilist.setSelection(pos - 1);
                                                ret=true;
                                            }
                                        }
                                    }
                                    break;
                                case KeyEvent.KEYCODE_DPAD_DOWN:
                                    // Wrap from the last item to the first one
                                    if(updown_repeat) {
                                        pos = ilist.getSelectedItemPosition();
                                        int count = ilist.getCount();
                                        Log.d("ILIST", "item keydown up , current pos :"+pos+"  : count "+count);
                                        // With 10 rows, pos 9 wraps to row 0. With an empty list
                                        // both sides are -1, so this branch also runs.
                                        if (pos == (count - 1)) {
                                            ilist.setSelection(0);
                                            ret=true;
                                        }
                                    }
                                    break;
                                case KeyEvent.KEYCODE_DPAD_LEFT:
                                case KeyEvent.KEYCODE_DPAD_RIGHT:
                                    // Left and right are consumed and handed to the script, so the
                                    // list never acts on them itself.
                                    MessageManager.sendMessage(hmain.view, objectId, "Keydown", key);
                                    ret =true;
                                    break;
                                case KeyEvent.KEYCODE_ENTER:
                                case KeyEvent.KEYCODE_DPAD_CENTER:
                                    // Reports the row under the selection, which is -1 if nothing
                                    // is selected.
                                    pos = ilist.getSelectedItemPosition();
                                    MessageManager.sendMessage(hmain.view, objectId, "Click", pos);
                                    ret =true;
                                    break;
                                default:
                                    // Other keys are passed to the script but not consumed, so
                                    // default handling still happens.
                                    MessageManager.sendMessage(hmain.view, objectId, "Keydown", key);
                                    break;
                            }
                        }
                        return ret;
                    }
                });
                hmain.ilist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        // A touch click skips the debounce: it sends "Selected" at once and then
                        // "Click" for the same row.
                        MessageManager.sendMessage(hmain.view, objectId, "Selected", position);
                        MessageManager.sendMessage(hmain.view, objectId, "Click", position);
                    }
                });
                hmain.ilist.setDividerHeight(1);
                LinearLayout.LayoutParams lpLayoutParameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                hmain.ilist.setLayoutParams(lpLayoutParameters);

                hmain.iTitle = new TextView(hmain.view.activity);
                // Placeholder text that stays until setTitle replaces it.
                hmain.iTitle.setText("LiveTV");
                hmain.iTitle.setTextSize(titleSize);

                hmain.iTitle.setFocusable(false);

                ilayout = new LinearLayout(hmain.view.activity);
                ilayout.setOrientation(LinearLayout.VERTICAL);
                hmain.ilayout.setBackgroundColor(0xA0000000);
                hmain.ilayout.setBackgroundResource(R.drawable.ilistborder);
                LinearLayout.LayoutParams ll2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                ll2.topMargin = 0;
                ll2.bottomMargin = 0;
                // The second assignment wins, so the bottom margin is -20. The same params object
                // also goes to the layout below.
                ll2.bottomMargin = -20;
                hmain.iTitle.setLayoutParams(ll2);
                hmain.iTitle.setGravity(Gravity.CENTER);
                // Bottom padding of 45 px separates the title text from the rows.
                hmain.iTitle.setPadding(0, 0, 0, 45);
                hmain.ilayout.setLayoutParams(ll2);
                hmain.ilist.setDividerHeight(0);


                // ilist must already exist here, because initAdapter attaches the adapter to it.
                hmain.initAdapter();


                hmain.ilayout.addView(hmain.iTitle);
                hmain.ilayout.addView(hmain.ilist);
                // Assigned last, so a non-null iview means the whole layout has been built.
                hmain.iview = hmain.ilayout;
            }
        });
    }

    /**
     * Each call makes a new SimpleAdapter2 over whatever list getData returns. It maps the keys
     * title, logobg and logo in order to the three row view ids and replaces the ListView's
     * adapter.
     */
    protected void initAdapter()
    {

        SimpleAdapter2 adapter = listAdapter = new SimpleAdapter2(view.activity,
                getData(), R.layout.ilistitem_px, new String[]{"title", "logobg", "logo"}, new int[]{R.id.itemtitle, R.id.itemlogobg, R.id.itemlogo});

        ilist.setAdapter(adapter);
    }

    @Override
    public void focus(final boolean doFocus) {
        final IList vthis = this;
        vthis.view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (vthis.iview == null) {
                    Log.w("wae", "The View isn't exist,you can't show it!");
                    return;
                }
                if (doFocus == true) {
                    Log.d("IVIEW", "The View is and show!");
                    ilist.requestFocus();
                    // Records which view the activity treats as topmost while the list has focus.
                    vthis.view.activity.topView=iview;
                    MessageManager.sendMessage(vthis.view, objectId, "Focus");
                    int pos=ilist.getSelectedItemPosition();
                    // Applies the current selection again once the list holds focus.
                    ilist.setSelection(pos);

                } else {
                    ilist.clearFocus();
                    // Gives focus back to the host view, which becomes topView again.
                    vthis.view.requestFocus();
                    vthis.view.activity.topView = vthis.view;
                    MessageManager.sendMessage(vthis.view, objectId, "Blur");
                }
            }
        });
    }

    @Override
    public void show(final boolean withFoucs) {
        final IList vthis = this;
        vthis.view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (vthis.iview == null) {
                    Log.w("IView", "The View isn't exist,you can't show it!");
                    return;
                }
                Log.d("IView", "The View is showing");
                // The view is made visible before focus is requested, because the focus listener
                // skips restoring the saved row while the list is hidden.
                vthis.iview.setVisibility(View.VISIBLE);
                if (withFoucs == true) {
                    Log.d("IView", "The IView request focus");
                    ilist.requestFocus();
                    vthis.view.activity.topView=ilist;
                    MessageManager.sendMessage(vthis.view, objectId, "Focus");
                }
                vthis.iview.bringToFront();
            }
        });
    }

    int lastSelectItem = -1;

    List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

    /**
     * Returns the live list, not a copy; initAdapter builds the adapter directly over it.
     */
    List<Map<String, Object>> getData() {
        return items;
    }

    public void clear() {
        // Swaps in a new empty list. The current adapter keeps the old rows until update builds a
        // new adapter over this one.
        items = new ArrayList<Map<String, Object>>();
    }

    /**
     * Rows appear only after update. Duplicate entries are kept as separate rows.
     */
    public void addData(String title, String logobg, String logo) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("title", title);
        map.put("logobg", logobg);
        map.put("logo", logo);
        items.add(map);
    }

    public void setTitleSize(int s) {
        titleSize = s;
        // Before _create only the stored value changes, and _create applies it when it builds the
        // title.
        if (iTitle != null) {
            view.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    iTitle.setTextSize(titleSize);
                }
            });
        }
    }

    public void setTitle(final String title) {
        final IList vthis = this;
        vthis.view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (vthis.iview == null) {
                    Log.w("IView", "The View isn't exist,you can't show it!");
                    return;
                }
                vthis.iTitle.setText(title);
            }
        });
    }

    public void update() {
        final IList vthis = this;
        vthis.view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Rebuilding the adapter, not just notifying it, picks up a list replaced by
                // clear() as well as rows appended by addData.
                vthis.initAdapter();
                vthis.listAdapter.notifyDataSetChanged();

                Log.d("IView", "IList update over");
            }
        });
    }

    public void selectItem(final int pos) {
        final IList vthis = this;
        vthis.view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This method checks ilist rather than iview.
                if (vthis.ilist == null) {
                    Log.w("wae", "The View isn't exist,you can't show it!");
                    return;
                }
                Log.w("ILIST", "ILIST selectItem "+pos);
                // Selects the row directly and reports it as "SelectItem" instead of waiting for
                // the debounced "Selected".
                ilist.setSelection(pos);
                MessageManager.sendMessage(vthis.view, vthis.objectId, "SelectItem",pos);
            }
        });
    }

    public void focusItem(final int pos) {
        final IList vthis = this;
        vthis.view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (vthis.iview == null) {
                    Log.w("wae", "The View isn't exist,you can't show it!");
                    return;
                }
                // Makes the list focusable again before requesting focus, then records the layout
                // as topView.
                vthis.ilist.setFocusable(true);
                vthis.ilist.setFocusableInTouchMode(true);
                vthis.ilist.requestFocus();
                vthis.view.activity.topView=vthis.iview;
                MessageManager.sendMessage(vthis.view, objectId, "Focus");

                vthis.ilist.setSelection(pos);
                // Reports "Selected" right away, without the handler's delay.
                MessageManager.sendMessage(vthis.view, vthis.objectId, "Selected",pos);
            }
        });
    }
}
