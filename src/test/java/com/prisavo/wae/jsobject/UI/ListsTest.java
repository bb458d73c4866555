package com.prisavo.wae.jsobject.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    static AbsListView list(IView o) {
        View v = o.iview;
        while (!(v instanceof AbsListView)) v = ((ViewGroup) v).getChildAt(((ViewGroup) v).getChildCount() - 1);
        return (AbsListView) v;
    }

    static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /** Every list: the page creates it, places it, fills two rows, focuses it and moves down with the D-pad. */
    @Test
    public void eachListPlacesFillsAndReportsSelection() throws Exception {
        String[] names = {"IList", "IListTitle1", "IListCenter1", "IListKandy", "IList3Col", "IList0", "IList2", "IList5",
                "IList5m", "IList5o", "IList5sc", "IList6", "IList6v70", "IList6v71", "IList6v72", "IList6v73", "IListUtv", "IListUtv2"};
        for (String name : names) {
            UiPage page = new UiPage();
            IView o = page.create(name);
            o.move(100, 50, 600, 400);
            boolean two = name.matches("IList6v7[23]");
            for (int i = 0; i < 2; i++) {
                if (two) UiPage.call(o, "addData", "row" + i, "x" + i);
                else if (o instanceof IList3Col || o instanceof IListKandy) UiPage.call(o, "addData", i, "", "row" + i);
                else UiPage.call(o, "addData", "row" + i, "", "");
            }
            UiPage.call(o, "update");
            o.show(true);
            page.idle(600);
            AbsListView lv = list(o);
            assertEquals(name, 2, lv.getCount());
            assertTrue(name + texts(lv), texts(lv).contains("row1"));
            page.key(KeyEvent.KEYCODE_DPAD_DOWN);
            page.idle(600);
            assertEquals(name, 1, lv.getSelectedItemPosition());
            String ev = page.of(o);
            assertTrue(name + ": " + ev, ev.startsWith("Created[];Move["));
            assertTrue(name + ": " + ev, ev.contains("Focus[];") && ev.endsWith("Selected[1];"));
        }
    }
}
