/*
 * Builds solid-colour rounded-rectangle ShapeDrawables for widget backgrounds, with padding set on
 * each drawable so content is inset from the edges.
 */
package com.prisavo.tools.ui;

import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

public class WidgetBackgroundUtil {
    /**
     * radius sets the padding on every side, while r is the radius used for all four corners.
     */
    public static Drawable getRadiusBackground(int radius, float r, int color){
        float[] outerR = new float[] { r, r, r, r, r, r, r, r };//外圆角矩形各角半径，相当于圆角矩形的轮廓
        // With a null inset the shape is filled completely instead of drawn as a ring.
        RectF inset = null;//内边框矩形，相当于圆角矩形的填充部分
        float[] innerR = null;//内边框矩形圆角半径
        ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(outerR, inset, innerR));
        drawable.getPaint().setColor(color);
        drawable.setPadding(new Rect(radius,radius,radius,radius));
        return drawable;
    }
    /**
     * 
     * @param div Left Top Right Bottom
     * @param radius LeftTop,RightTop,RightBottom,LeftBottom 
     */
    public static Drawable getRadiusBackground(int[] div, float[] radius, int color){
        // radius needs eight values, an x and a y radius for each corner in the order given above,
        // because RoundRectShape rejects fewer. div must hold four entries.
        ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(radius,null,null));
        drawable.getPaint().setColor(color);
        drawable.setPadding(new Rect(div[0],div[1],div[2],div[3]));
        return drawable;
    }
}
