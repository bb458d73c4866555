/*
 * Parses a JSON list of image entries, shows them as ImageViews in a full-size overlay window, and
 * swaps asset bitmaps into them as focus moves. getJSON fills mHashMap and arraykey, then posts
 * ON_FINISH to handler, whose ShowView builds one view per entry and adds the layout to the
 * WindowManager. Focuse and move load the image for an entry and track it in mFocus. getOutKey
 * must run before exit, which hides the entries, adds a background view sized by mChangeScr and
 * starts an exit translation from uiAnimation. hide removes the window, and ReLoad adds it back
 * and zooms the focused view.
 */
package com.prisavo.wae.Animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talmefen.tools.MyToast;
import com.prisavo.wae.WaeApplication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WindowView {
    private WindowManager.LayoutParams wmParams;
    private WindowManager wm;
    public FocusBoxView fox;
    /**
     * Parsed entries keyed by their JSON "id"; "bg" must be among them for ReSetParams and exit.
     */
    private HashMap<String, JSViewInfo> mHashMap;
    /**
     * ImageViews keyed by the same ids as mHashMap, filled by ShowView and, for "bg", replaced by
     * ReSetParams.
     */
    private HashMap<String, ImageView> mViewMap;
    private RelativeLayout layout;
    public Context mContext;
    public static final String TAG = "WindowView";
    File file;
    String key;
    public String mDirectionOut = "";
    public String mBgKey;
    public String mScreen;
    public String mFocus;
    public String mChangeScr;
    public int duration = 500;
    public uiAnimation mUiAnimation;
    public String path;
    /**
     * Asset stream open only between the open and close calls in SetBitMap, then reset to null.
     */
    InputStream bitmap = null;
    /**
     * Entry ids in JSON order, so index i matches the i-th parsed entry; loops read the first
     * mHashMap.size() slots, which fall short of the parsed count when ids repeat.
     */
    public String[] arraykey = new String[100];
    JSViewInfo value;
    public WindowView(Context context, uiAnimation animation) {
        mUiAnimation = animation;
        this.mContext = context;
        init();
    }
    protected void init() {
        mHashMap = new HashMap<String, JSViewInfo>();
        mViewMap = new HashMap<String, ImageView>();
        wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        wmParams = new WindowManager.LayoutParams();
        wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        wmParams.format = PixelFormat.RGBA_8888;
        // Not touchable and not focusable, so the overlay never takes key or touch input and
        // everything beneath it keeps receiving events.
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        layout = new RelativeLayout(mContext);


        // Fixed window size in pixels, independent of the display the window is added to.
        wmParams.width = 2560;
        wmParams.height = 1440;

        fox = new FocusBoxView(mContext);
        fox.setVisibility(View.INVISIBLE);
        fox.bringToFront();
    }

    public void Focuse(String key) {
        mFocus = key;
        SetBitMap(key);
    }

    public void ReLoad() {
        wm.addView(layout, wmParams);
        // Must follow hide, because the layout can be added to the WindowManager only while it is
        // detached. ZoomIn's end callback calls mSetOnfinish, so setOnFinishLisener must have been
        // called first.
        mViewMap.get(mFocus).startAnimation(mUiAnimation.ZoomIn());
    }

    public void ReSetParams() {
         ImageView bgView = new ImageView(mContext);
        RelativeLayout.LayoutParams createParams = new RelativeLayout.LayoutParams(-1, -1);
        // Each screen change gives the background a different size and offset. For "left", the
        // view is 2560 wide, starts 1280 to the left, and exit then slides it by 2560/2 = 1280. An
        // unmatched value keeps -1 (MATCH_PARENT) with zero margins.
        if (mChangeScr.equals("left") || mChangeScr.equals("right-right")) {
            createParams.leftMargin = -1280;
            createParams.topMargin = 0;
            createParams.width = 2560;
            createParams.height = 720;
        } else if (mChangeScr.equals("left-left") || mChangeScr.equals("right")) {
            createParams.leftMargin = 0;
            createParams.topMargin = 0;
            createParams.width = 2560;
            createParams.height = 720;
        } else if(mChangeScr.equals("top")){
            createParams.leftMargin = 0;
            createParams.topMargin = -720;
            createParams.width = 1280;
            createParams.height = 1440;
        }else if(mChangeScr.equals("top-top")){
            createParams.leftMargin = 0;
            createParams.topMargin = 0;
            createParams.width = 1280;
            createParams.height = 1440;
        }
        bgView.setVisibility(0);
        bgView.setLayoutParams(createParams);
        layout.addView(bgView);
        mViewMap.put("bg", bgView);
        // Writing the chosen size back into the "bg" entry is what exit reads to compute its slide
        // distance.
        mHashMap.get("bg").setWidth(createParams.width);
        mHashMap.get("bg").setHight(createParams.height);
        // Loads from localDrawableMap under mBgKey rather than from the entry address, so
        // getOutKey must have set mBgKey.
        SetBitMap("bg");
        Log.d("TAG","createParamswidth=>>>"+ createParams.width+"hight>>>>"+createParams.height);
    }

    public void exit() {
        // Hides every entry view and leaves only "bg" visible; the background view that
        // ReSetParams then adds replaces "bg" in mViewMap, so the animation below targets the new
        // view.
        for (int i = 0; i < mHashMap.size(); i++) {
            mViewMap.get(arraykey[i]).setVisibility(View.INVISIBLE);
            if (arraykey[i].equals("bg")) {
                mViewMap.get("bg").setVisibility(View.VISIBLE);
            }
        }

        ReSetParams();
        if(mDirectionOut.equals("left")){
            // The cast binds before the division, so a width of 2560 gives 1280, and a width of -1
            // gives -1/2 = 0 in integer division.
            mViewMap.get("bg").startAnimation(mUiAnimation.TranslateleftOut((int)mHashMap.get("bg").getWidth()/2));
        }else if(mDirectionOut.equals("right")){
            mViewMap.get("bg").startAnimation(mUiAnimation.TranslaterightOut((int) mHashMap.get("bg").getWidth()/2));
        }else if(mDirectionOut.equals("top")){
            mViewMap.get("bg").startAnimation(mUiAnimation.TranslateTopOut((int)mHashMap.get("bg").getHight()/2));
        }else if(mDirectionOut.equals("bottom")){
            Log.d("TAG","createParamswidth=>>>"+mViewMap.get("bg").getWidth()+"hight>>>>"+mViewMap.get("bg").getHeight());
            mViewMap.get("bg").startAnimation(mUiAnimation.TranslateBottomOut((int)mHashMap.get("bg").getHight()/2,layout,mViewMap.get("bg")));
        }
    }

    /**
     * Only stores the exit direction, background image key and screen-change mode; exit and
     * SetBitMap read them later.
     */
    public void getOutKey(String direction, String key,String changeScr) {
        mDirectionOut = direction;
        mBgKey = key;
        mChangeScr = changeScr;

    }

    public void hide() {
        wm.removeView(layout);
    }

    public void SetBitMap(String key) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 drops alpha and uses 2 bytes per pixel, so transparent parts of an image decode
        // as opaque.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inPurgeable = true;
        options.inInputShareable = true;

        if(key.equals("bg"))
        {
            path = WaeApplication.localDrawableMap.get(mBgKey);
            Log.d(TAG, "设置背景图片》》》" + WaeApplication.localDrawableMap.get(mBgKey)+"path>>"+path);
        }
        else
        {
            path = mHashMap.get(key).getAddress();
        }
        // AssetManager.open takes paths relative to the assets root, so "/img/a.png" becomes
        // "img/a.png".
        if(path.startsWith("/"))
            path=path.substring(1);
        try {
            bitmap = mContext.getAssets().open(path);

        } catch (IOException e) {
            e.printStackTrace();
            // If the asset cannot be opened, the view keeps its previous image and the stream is
            // not touched.
            return;
        }
        mViewMap.get(key).setImageBitmap(BitmapFactory.decodeStream(bitmap, null, options));

        try {
            bitmap.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        bitmap = null;
    }

    public void move(String ViewId) {
        Log.d(TAG, "move");
        // Must run before mFocus is reassigned. It removes the fill-after zoom from the previously
        // focused view.
        mViewMap.get(mFocus).clearAnimation();
        // Raising the view moves it above its siblings in the layout, including the focus box that
        // ShowView added last.
        mViewMap.get(ViewId).bringToFront();
        SetBitMap(ViewId);
        mFocus = ViewId;


    }

    /**
     * Creates one visible ImageView per parsed entry, placed by x/y and sized by width/"hight". The
     * images are loaded later by Focuse or move.
     */
    public void ShowView() {
        for (int i = 0; i < mHashMap.size(); i++) {
            ImageView imgView = new ImageView(mContext);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);

            params.leftMargin = (int) mHashMap.get(arraykey[i]).getX();
            params.topMargin = (int) mHashMap.get(arraykey[i]).getY();
            params.height = (int) mHashMap.get(arraykey[i]).getHight();
            params.width = (int) mHashMap.get(arraykey[i]).getWidth();
            imgView.setVisibility(View.VISIBLE);
            imgView.setLayoutParams(params);

            mViewMap.put(arraykey[i], imgView);
            layout.addView(imgView);
        }
        // Adding the focus box last places it above every entry view.
        layout.addView(fox);
        wm.addView(layout, wmParams);
    }

    /**
     * Runs on the caller's thread, but handler was created on the thread that constructed this
     * object, so ShowView and the toast always run there.
     */
    public void getJSON(String text) {
        Log.d(TAG, "JSON>>>>>>>>" + text);
        // Null or empty text returns without posting any message, so neither ShowView nor the
        // error toast runs.
        if (text == null || text.equals("")) {
            return;
        }
        try {
            JSONObject object = new JSONObject(text);
            JSONArray array = object.getJSONArray("ViewList");

            for (int i = 0; i < array.length(); i++) {
                JSViewInfo js = new JSViewInfo();

                js.setAddress(array.getJSONObject(i).getString("address"));
                // Numeric fields are read as strings and parsed with Float.parseFloat; only a
                // JSONException goes to ON_FAIL.
                js.setWidth(Float.parseFloat(array.getJSONObject(i).getString("width")));
                js.setHight(Float.parseFloat(array.getJSONObject(i).getString("hight")));
                js.setId(array.getJSONObject(i).getString("id"));
                js.setX(Float.parseFloat(array.getJSONObject(i).getString("x")));
                js.setY(Float.parseFloat(array.getJSONObject(i).getString("y")));
                // The rectangle uses "left"/"top" while placement uses "x"/"y"; for example, left
                // 100 with width 300 gives right 400.
                float right = Float.parseFloat(array.getJSONObject(i).getString("left"))
                        + Float.parseFloat(array.getJSONObject(i).getString("width"));
                float bottom = Float.parseFloat(array.getJSONObject(i).getString("top"))
                        + Float.parseFloat(array.getJSONObject(i).getString("hight"));

                js.setRectf(new RectF(Float.parseFloat(array.getJSONObject(i).getString("left")),
                                      Float.parseFloat(array.getJSONObject(i).getString("top")),
                                      right,
                                      bottom));
                Log.d(TAG, "right" + right + "bottom" + bottom);
                // A repeated id overwrites the earlier entry in the map but still occupies its own
                // arraykey slot.
                mHashMap.put(js.getId(), js);
                arraykey[i] = js.getId();
            }
            handler.sendEmptyMessage(ON_FINISH);
        } catch (JSONException e) {
            Log.d(TAG, "JSONException");
            handler.sendEmptyMessage(ON_FAIL);
            e.printStackTrace();
        }
    }
    /**
     * Message codes posted by getJSON and dispatched in handleMessage.
     */
    public final int ON_FINISH = 1;
    public final int ON_FAIL = 2;
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            if(msg.what == ON_FINISH){
                ShowView();
            }
            else if(msg.what == ON_FAIL){
                MyToast.makeText(mContext, "数据格式解析错误", 1).show();
            }
        }
    };
}
