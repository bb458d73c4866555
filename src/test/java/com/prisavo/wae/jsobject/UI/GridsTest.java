package com.prisavo.wae.jsobject.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GridsTest {

    /** Every grid: the page creates it, fills three cells, shows it focused and moves with the D-pad. */
    @Test
    public void eachGridPlacesFillsAndReportsSelection() throws Exception {
        String[] names = {"IGridBase", "IGrid4", "IGrid4a", "IGridMovie", "IGridMovie2", "IGridMovie2a", "IGrid", "IGrid0", "IGrid2"};
        // These are expected column counts in the order of names. -1 means the count of IGrid0 is
        // not checked.
        int[] columns = {5, 4, 4, 5, 5, 5, 6, -1, 4};
        for (int n = 0; n < names.length; n++) {
            UiPage page = new UiPage();
            IView o = page.create(names[n]);
            o.move(0, 0, 1200, 600);
            for (int i = 0; i < 3; i++) {
                // IGrid and IGrid0 take four arguments and IGrid2 takes five. Any IGridBase grid
                // is filled from JSON below instead.
                if (o instanceof IGrid || o instanceof IGrid0) UiPage.call(o, "addData", "", "", "", "");
                else if (o instanceof IGrid2) UiPage.call(o, "addData", "", "cell" + i, "", "", "");
            }
            // Only the first row gives all eight fields; the other two give just two.
            if (o instanceof IGridBase) UiPage.call(o, "addDataByJson", "[[\"c0\",\"\",\"\",\"a/fav.png\",\"\",\"q\",\"y\",\"c\"],"
                    + "[\"c1\",\"\"],[\"c2\",\"\"]]");
            o.show(true);
            UiPage.call(o, "update");
            o.focus(true);
            // The wait gives delayed reports such as Selected time to reach the page.
            page.idle(600);
            GridView g = (GridView) o.iview;
            assertEquals(names[n], 3, g.getCount());
            if (columns[n] > 0) assertEquals(names[n], columns[n], g.getNumColumns());
            page.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            page.idle(600);
            assertEquals(names[n], 1, g.getSelectedItemPosition());
            // The first LEFT returns to cell 0. The second, at the edge, is handed to the page as
            // Keydown[21,0.
            page.key(KeyEvent.KEYCODE_DPAD_LEFT);
            page.key(KeyEvent.KEYCODE_DPAD_LEFT);
            page.key(KeyEvent.KEYCODE_DPAD_CENTER);
            KeyEvent held = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
            for (int r = 0; r < 3; r++) page.activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(held, r, r)); // a held key clicks once
            page.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
            page.idle(600);
            String ev = page.of(o);
            if (!(o instanceof IGrid2)) // IGrid2 hands each repeat to the page with its count
                assertEquals(names[n] + ": " + ev, 2, ev.split("Click\\[0\\];", -1).length - 1);
            assertTrue(names[n] + ": " + ev, ev.startsWith("Created[];Move[") && ev.contains("Focus[];"));
            assertTrue(names[n] + ": " + ev, ev.contains("Selected[1];") && ev.contains("Keydown[21,0") && ev.contains("Click[0];"));
        }
    }
}
