/*
 * Animates a magnified copy of part of a web view. parse reads the node's geometry, duration, zoom
 * scale, box colour and a "grid" JSON array of named rectangles. A "focus" action picks a
 * rectangle, either by grid key or from four numbers, and clamps it to the web view's drawing
 * cache. It crops that area into ZoomBoxView, whose animator grows the crop about its centre from
 * scale 1.0 to zoom_scale and then runs the notify callback. onDraw redraws the crop at the
 * current scale with an optional outline. "update" re-reads the drawing cache and runs notify at
 * once, and "hide" and "show" toggle the overlay's visibility.
 */
package com.prisavo.wae.uiAcceleration.nodes;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

import com.prisavo.wae.uiAcceleration.ActionDef;
import com.prisavo.wae.uiAcceleration.Node;
import com.prisavo.wae.uiAcceleration.UiNodeDef;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZoomBox extends Node {

    /**
     * Grid rectangles in view coordinates, keyed by each entry's "index" string or else by its
     * position in the array.
     */
    HashMap<String, RectF> focusRects = new HashMap<String, RectF>();
    public int duration;
    /**
     * Final scale of the focus animation; parse supplies 1.2 as its default.
     */
    public float zoom_scale;
    /**
     * Outline colour; onDraw draws the outline only when this is not 0, which is also parse's
     * default.
     */
    public int box_color;
    ZoomBoxView myView;
    public boolean update_on_focused = false;

    View bmpView;

    @Override
    public void parse(UiNodeDef def) {
        // A null definition or one not named "ZoomBox" leaves every field at its current value.
        if(def==null || !def.getName().equals("ZoomBox")) return;
        Map<String, String> map = def.getPropertys();
        x = safeInt(map.get("x"), 0);
        y = safeInt(map.get("y"), 0);
        width = safeInt(map.get("width"), 0);
        height = safeInt(map.get("height"), 0);

        duration = safeInt(map.get("duration"), 100);
        zoom_scale= safeFloat(map.get("zoom_scale"), 1.2f);
        box_color = safeColor(map.get("box_color"), 0);
        update_on_focused = safeBool(map.get("update_on_focused"),false);

        String jsonString = map.get("grid");

        if (jsonString != null) {
            JSONArray jsonArray;
            try {
                jsonArray = new JSONArray(jsonString);
                int focusnmu = jsonArray.length();
                for (int i = 0; i < focusnmu; i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String locStr = jsonObject.optString("location", "");
                    String[] locs = locStr.split(",");

                    // Entries that do not hold exactly four numeric parts are skipped.
                    if (locs.length != 4)
                        continue;
                    float left, top, w, h;
                    try {
                        left = Float.parseFloat(locs[0]);
                        top = Float.parseFloat(locs[1]);
                        w = Float.parseFloat(locs[2]);
                        h = Float.parseFloat(locs[3]);
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    // location is left,top,width,height, so "10,20,100,50" becomes
                    // RectF(10,20,110,70).
                    RectF scrollRc = new RectF(left, top, left + w, top + h);

                    // An entry with "index":"a" is stored under "a"; without it, the third entry
                    // is stored under "2". A duplicate key replaces the earlier rectangle.
                    if (jsonObject.has("index")) {

                        focusRects.put(jsonObject.optString("index", "" + i),
                                scrollRc);

                    } else {

                        focusRects.put(i + "", scrollRc);

                    }

                }
            } catch (JSONException e) {
                // A JSONException stops the loop, and entries already added stay in focusRects.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setBindView(View v) {
        bmpView = v;
    }

    @Override
    public View getView(Context ctx) {
        myView = new ZoomBoxView(ctx);
        return myView;
    }

    @Override
    public boolean onAction(ActionDef action, Runnable notify) {
        Log.v("ZoomBox","action="+action);
        String name = action.getName();
        if (name.equals("focus")) {
            // One to three parts make the first part a grid key, so "a" looks up that rectangle
            // and an unknown key leaves zoomRc null and skips the zoom. Four or more parts are
            // read as left,top,width,height.
            String args[] = action.getArgs().split(",");
            RectF zoomRc = null;
            if (args.length < 4 && args.length>0) {
                if (focusRects.containsKey(args[0])) {
                    zoomRc = focusRects.get(args[0]);
                }
            } else if(args.length >= 4){
                float left = Float.parseFloat(args[0]);
                float top = Float.parseFloat(args[1]);
                float w = Float.parseFloat(args[2]);
                float h = Float.parseFloat(args[3]);
                zoomRc = new RectF(left, top, left + w, top + h);
            }
            if (zoomRc != null) {
                myView.zoomRc = zoomRc;
                myView.scale = 1.0f;
                myView.boxColor = box_color;
                try {
                    // Capture always comes from the service's web view, and this also replaces the
                    // view given to setBindView.
                    bmpView = service.getWebview();
                    bmpView.setDrawingCacheEnabled(true);
                    Log.v("WebView=",bmpView.toString());
                    long time = System.currentTimeMillis();
                    Bitmap bmp = bmpView.getDrawingCache();
                    if (bmp != null) {
                        // Clamping keeps the crop inside the snapshot. When zoomRc came from
                        // focusRects, this writes into the stored rectangle, so later focuses on
                        // that key see the clamped bounds.
                        if(zoomRc.left<0) zoomRc.left = 0;
                        if(zoomRc.top<0) zoomRc.top = 0;
                        int srcw = bmp.getWidth();
                        int srch = bmp.getHeight();
                        if(zoomRc.right > srcw) zoomRc.right = srcw;
                        if(zoomRc.bottom > srch) zoomRc.bottom = srch;

                        myView.srcBmp = Bitmap.createBitmap(bmp, (int) zoomRc.left,
                                (int) zoomRc.top, (int) zoomRc.width(), (int) zoomRc.height());
                    }
                    Log.v("Get draw","time="+(System.currentTimeMillis() - time)+"ms");

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The animation starts even when capture failed, and notify runs only when it ends
                // normally.
                myView.showZoom(1.0f, zoom_scale, duration, notify);
            }
            return true;
        } else if (name.equals("hide")) {
            myView.setVisibility(View.INVISIBLE);
            return true;
        } else if (name.equals("show")) {
            myView.setVisibility(View.VISIBLE);
            return true;
        } else if(name.equals("update")){
            // Arguments are parsed as in focus, but the resulting rectangle is not read
            // afterwards.
            String args[] = action.getArgs().split(",");
            RectF zoomRc = null;
            if (args.length < 4 && args.length>0) {
                if (focusRects.containsKey(args[0])) {
                    zoomRc = focusRects.get(args[0]);
                }
            } else if(args.length >= 4){
                float left = Float.parseFloat(args[0]);
                float top = Float.parseFloat(args[1]);
                float w = Float.parseFloat(args[2]);
                float h = Float.parseFloat(args[3]);
                zoomRc = new RectF(left, top, left + w, top + h);
            }
            // refresh the bound view's drawing cache
            long time = System.currentTimeMillis();
            bmpView.setDrawingCacheEnabled(true);
            bmpView.getDrawingCache();
            Log.v("Update Webview ","time="+(System.currentTimeMillis() - time)+"ms");
            // Nothing is animated here, so the callback runs as soon as the cache has been
            // re-read.
            if(notify!=null)
                notify.run();
            return true;
        }
        return false;
    }

    public class ZoomBoxView extends View implements
            ValueAnimator.AnimatorUpdateListener {

        ValueAnimator animator;
        Bitmap srcBmp;
        /**
         * Current magnification, written by onAnimationUpdate and applied to zoomRc's half sizes
         * in onDraw.
         */
        float scale;
        boolean isAnimating = false;
        RectF zoomRc;
        /**
         * Outline colour used by onDraw; focus overwrites it with box_color.
         */
        int boxColor = 0xFFFF0000;

        public ZoomBoxView(Context context) {
            super(context);
        }

        /**
         * Runs a fresh animator from start to end on each call. Update and lifecycle listeners are
         * attached only to that new animator, so the earlier ones are discarded.
         */
        void showZoom(float start, float end, long duration, final Runnable onfinished) {
            if (animator == null)
                animator = ValueAnimator.ofFloat(start, end);
            else {
                // Per the Animator contract, cancelling also fires the old end listener, so the
                // previous focus's callback runs before this one starts.
                animator.cancel();

                animator = ValueAnimator.ofFloat(start, end);

            }
            animator.setDuration(duration);
            animator.addUpdateListener(this);
            animator.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator arg0) {
                    isAnimating = true;
                }

                @Override
                public void onAnimationRepeat(Animator arg0) {

                }

                @Override
                public void onAnimationEnd(Animator arg0) {
                    isAnimating = false;
                    if (onfinished != null) {
                        onfinished.run();
                    }
                }

                @Override
                public void onAnimationCancel(Animator arg0) {
                    isAnimating = false;
                }
            });
            animator.start();
        }

        @Override
        protected void onDraw(Canvas canvas) {

            if (zoomRc == null)
                return;
            // Example: zoomRc (10,20,110,70) at scale 1.2 has centre (60,45) and half sizes 60 and
            // 30, giving dstRc (0,15,120,75), so the crop grows evenly around its centre.
            float centerX =
                    (zoomRc.left + zoomRc.right) / 2.0f;
            float centerY =
                    (zoomRc.top + zoomRc.bottom) / 2.0f;
            float w = (zoomRc.right - zoomRc.left) / 2.0f;
            float h = (zoomRc.bottom - zoomRc.top) / 2.0f;
            w *= scale;
            h *= scale;
            RectF dstRc = new RectF(centerX - w, centerY - h, centerX + w,
                    centerY + h);


            if (srcBmp != null) {
                // The whole crop is stretched into dstRc, so its pixels are enlarged by the
                // current scale.
                Rect src = new Rect(0, 0, srcBmp.getWidth(), srcBmp.getHeight());
                Paint p = new Paint();
                canvas.drawBitmap(srcBmp, src, dstRc, p);
            }

            // The four lines trace dstRc's edges, so the outline grows together with the crop.
            if (box_color != 0) {
                Paint p = new Paint();
                p.setColor(boxColor);
                canvas.drawLine(dstRc.left, dstRc.top, dstRc.left, dstRc.bottom, p);
                canvas.drawLine(dstRc.right, dstRc.top, dstRc.right, dstRc.bottom, p);
                canvas.drawLine(dstRc.left, dstRc.top, dstRc.right, dstRc.top, p);
                canvas.drawLine(dstRc.left, dstRc.bottom, dstRc.right, dstRc.bottom, p);
            }

        }

        @Override
        public void onAnimationUpdate(ValueAnimator arg0) {
            // Stores the animated scale and requests a redraw with it.
            scale = (Float) arg0.getAnimatedValue();
            invalidate();
        }

    }

}
