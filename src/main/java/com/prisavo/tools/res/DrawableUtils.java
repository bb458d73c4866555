/*
 * Decodes an image stream into a Drawable, scaling it from the density stored in a TypedValue to
 * the display's density. createFromResourceStream fills in default options and calls
 * decodeResourceStream, which sets the density options and decodes the stream while collecting
 * nine-patch padding. It then checks the bitmap for a valid nine-patch chunk and lets
 * drawableFromBitmap choose between a NinePatchDrawable and a plain BitmapDrawable. A null stream
 * or a failed decode gives null.
 */
package com.prisavo.tools.res;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.io.InputStream;

public class DrawableUtils {
    /**
     * Create a drawable from an inputstream, using the given resources and
     * value to determine density information.
     */
    public static Drawable createFromResourceStream(Resources res,
                                                    TypedValue value, InputStream is, String srcName,
                                                    BitmapFactory.Options opts) {

        if (is == null) {
            return null;
        }

		/* keeps the nine-patch padding filled in by the decoder */
        Rect pad = new Rect();

        if (opts == null) {
            opts = new BitmapFactory.Options();
        }

        Bitmap bm = decodeResourceStream(res, value, is, pad, opts);
        if (bm != null) {
            byte[] np = bm.getNinePatchChunk();
            // A missing or invalid chunk clears both the chunk and the padding, so
            // drawableFromBitmap builds a plain BitmapDrawable.
            if (np == null || !NinePatch.isNinePatchChunk(np)) {
                np = null;
                pad = null;
            }
            return drawableFromBitmap(res, bm, np, pad, srcName);
        }

        return null;
    }

    public static Bitmap decodeResourceStream(Resources res, TypedValue value,
                                              InputStream is, Rect pad, BitmapFactory.Options opts) {
        if (opts == null) {
            opts = new BitmapFactory.Options();
        }

        // Densities already set by the caller are kept. DENSITY_DEFAULT maps to 160 dpi, and
        // DENSITY_NONE leaves inDensity at 0, so no scaling happens. For example, a value density
        // of 240 on a 480 dpi screen gives inDensity 240 and inTargetDensity 480, and the decoder
        // doubles the bitmap.
        if (opts.inDensity == 0 && value != null) {
            final int density = value.density;
            if (density == TypedValue.DENSITY_DEFAULT) {
                opts.inDensity = DisplayMetrics.DENSITY_DEFAULT;
            } else if (density != TypedValue.DENSITY_NONE) {
                opts.inDensity = density;
            }
        }

        if (opts.inTargetDensity == 0 && res != null) {
            opts.inTargetDensity = res.getDisplayMetrics().densityDpi;
        }

        return BitmapFactory.decodeStream(is, pad, opts);
    }


    private static Drawable drawableFromBitmap(Resources res, Bitmap bm,
                                               byte[] np, Rect pad, String srcName) {

        if (np != null) {
            return new NinePatchDrawable(res, bm, np, pad, srcName);
        }

        return new BitmapDrawable(res, bm);
    }
}
