package com.prisavo.wae.jsobject.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


/**
 * Each test builds its own UiPage, which clears the static layers and the last focused view.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /** Coordinates are for a 1920-wide screen: on a 960-wide one the view is placed at half and scaled by half; batchMove scales its size. */
    @Test
    @Config(qualifiers = "w960dp-h540dp-mdpi")
    public void moveScalesFrom1920Wide() {
        UiPage page = new UiPage();
        IList0 o = page.create("IList0");
        // 200, 100 becomes margins 100, 50 and scale 0.5. The reported size stays 600x400.
        o.move(200, 100, 600, 400);
        page.idle(0);
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) o.iview.getLayoutParams();
        assertEquals(100, p.leftMargin);
        assertEquals(50, p.topMargin);
        assertEquals(0.5f, o.iview.getScaleX(), 0.001f);
        assertTrue(page.of(o), page.of(o).endsWith("Move[100,50,600,400];"));
        // batchMove halves the size too: left 400 → 200, width 600 → 300, set after the 300 ms
        // idle.
        o.batchMove(400, 200, 600, 400);
        page.idle(300);
        assertEquals(200, p.leftMargin);
        assertEquals(300, p.width);
        // A zero-sized move hides the view.
        o.move(0, 0, 0, 0);
        assertEquals(View.GONE, o.iview.getVisibility());
    }

    /** Layers: views added to a layer show and hide with it; showLayer(true) gives focus back to the last focused view. */
    @Test
    public void layersShowHideAndRefocus() {
        UiPage page = new UiPage();
        IList0 a = page.create("IList0");
        IList0 b = page.create("IList0");
        a.setLayerNum(1);
        b.setLayerNum(1);
        page.idle(0);
        // IView.layers is static and keyed by layer number.
        FrameLayout layer = IView.layers.get(1);
        assertSame(layer, a.iview.getParent());
        assertSame(layer, b.iview.getParent());
        assertTrue(page.of(a).endsWith("AddToLayer[1];"));
        a.addData("r", "", "");
        a.update();
        a.show(true);
        b.show();
        a.hideLayer();
        page.idle(0);
        assertFalse(a.isLayerVisible());
        // Focus is moved to the page, so showLayer(true) must bring it back.
        page.view.requestFocus();
        b.showLayer(true);
        page.idle(0);
        assertTrue(b.isLayerVisible());
        // a was the last view focused in the layer, so showing the layer through b refocuses a.
        assertTrue(a.iview.isFocused());
    }

    /** hold(true) routes every key to the view even when the page has focus; destory removes the view and lets keys go. */
    @Test
    public void holdRoutesKeysUntilDestroyed() {
        UiPage page = new UiPage();
        IList0 o = page.create("IList0");
        o.show();
        o.hold(true);
        // The page holding focus must not stop a held view from getting keys.
        page.view.requestFocus();
        page.key(KeyEvent.KEYCODE_BACK);
        assertTrue(page.of(o), page.of(o).endsWith("Keydown[4];"));
        View v = o.iview;
        // destory is the method's name as the page calls it.
        o.destory();
        page.idle(0);
        assertNull(page.activity.HoldKeyView);
        assertNull(v.getParent());
    }
}
