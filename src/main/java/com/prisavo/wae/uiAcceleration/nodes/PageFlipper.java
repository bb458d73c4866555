/*
 * Captures a rectangle of a bound view as a bitmap and slides that picture left until it is gone.
 * parse sets the rectangle and timing, getView creates the overlay that draws the slide, and
 * setBindView supplies the view to capture. All three must have run before a "flip" action,
 * because onAction reads both views and the rectangle. The overlay's animator shifts a horizontal
 * offset, and each update triggers a redraw of the shrinking visible part. The finish callback
 * runs when the slide ends, and the "hide" and "show" actions only toggle the overlay's
 * visibility.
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

import java.util.Map;

public class PageFlipper extends Node {

    /**
     * Slide length in milliseconds, passed to the animator; parse supplies 100 as its default.
     */
    int duration;
    /**
     * When true, flip invalidates the bound view before reading its drawing cache; parse supplies
     * true as its default.
     */
    boolean update_when_flip = false;
    PageFlipperView myView;
    View bmpView;

    @Override
    public void parse(UiNodeDef def) {
        Map<String, String> map = def.getPropertys();
        x = safeInt(map.get("x"), 0);
        y = safeInt(map.get("y"), 0);
        width = safeInt(map.get("width"), 0);
        height = safeInt(map.get("height"), 0);
        duration = safeInt(map.get("duration"), 100);
        update_when_flip = safeBool(map.get("update_when_flip"), true);
    }

    @Override
    public View getView(Context ctx) {
        myView = new PageFlipperView(ctx);
        return myView;
    }

    @Override
    public void setBindView(View v) {
        bmpView = v;
    }
    @Override
    public boolean onAction(ActionDef action, final Runnable finish) {
        String name = action.getName();
        if(name.equals("flip")) {
            // Turning the drawing cache on lets getDrawingCache below return a bitmap of the bound
            // view's current content.
            bmpView.setDrawingCacheEnabled(true);
            if (update_when_flip) {
                bmpView.invalidate();
            }
            Bitmap bmp = bmpView.getDrawingCache();
            if (bmp != null) {
                try {
                    // Crops the node's rectangle out of the snapshot; a rectangle reaching outside
                    // the snapshot makes createBitmap throw, which is caught below, so no slide
                    // starts and finish is never run.
                    myView.srcBm = Bitmap.createBitmap(bmp, x, y, width, height);
                    myView.flip(new RectF(x,y,x+width,y+height), duration, finish);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.v("","flip");
            // A flip is reported as handled even when no snapshot could be taken.
            return true;
        } else if (name.equals("hide")) {
            myView.setVisibility(View.INVISIBLE);
            return true;
        } else if (name.equals("show")) {
            myView.setVisibility(View.VISIBLE);
            return true;
        }
        return false;
    }

    public class PageFlipperView extends View implements
            ValueAnimator.AnimatorUpdateListener {
        float moveX;
        Bitmap srcBm;
        ValueAnimator animator;
        RectF srcRc;
        boolean show = false;

        public PageFlipperView(Context context) {
            super(context);

        }

        public void flip(RectF rc, int duration, final Runnable onAnimationEnd) {
            srcRc = rc;
            if (srcBm == null)
                return;
            // Under Android's Animator contract, cancel also fires the earlier end listener, so a
            // previous slide's finish callback still runs before the new slide starts.
            if (animator != null)
                animator.cancel();
            // The offset runs from 0 to minus the width, so at the end the whole picture has moved
            // past its own left edge.
            animator = ValueAnimator.ofFloat(0, -rc.width());
            animator.setDuration(duration);
            animator.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator arg0) {
                    show = true;
                }

                @Override
                public void onAnimationRepeat(Animator arg0) {

                }

                @Override
                public void onAnimationEnd(Animator arg0) {
                    show = false;
                    if (onAnimationEnd != null) {
                        onAnimationEnd.run();
                    }

                }

                @Override
                public void onAnimationCancel(Animator arg0) {
                    show = false;
                }
            });
            animator.addUpdateListener(this);
            animator.start();

        }

        @Override
        protected void onDraw(Canvas canvas) {

            // show is true only between animation start and end or cancel, so nothing is drawn
            // once the slide is over.
            if (srcBm != null && show) {
                final int srcW = srcBm.getWidth();
                final int srcH = srcBm.getHeight();

                // Example: width 200 and moveX -50 give src (50,0,200,h) drawn into a 150-wide dst
                // at the rectangle's left, so the picture appears shifted 50 pixels left; at moveX
                // -200 the test fails and nothing is drawn.
                if (moveX + srcW > 0) {
                    Rect src = new Rect((int) -moveX, 0, srcW, srcH);
                    RectF dst = new RectF(srcRc.left, srcRc.top, srcRc.left
                            + srcW + moveX, srcRc.top + srcH);
                    canvas.drawBitmap(srcBm, src, dst, new Paint());
                }
            }

        }

        @Override
        public void onAnimationUpdate(ValueAnimator arg0) {
            // Stores the new offset and requests onDraw to redraw with it.
            moveX = (Float) arg0.getAnimatedValue();
            invalidate();

        }

    }

}
