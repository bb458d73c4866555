package com.prisavo.wae.jsobject.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.Map;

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

    /** Every list: the page creates it, places it, fills two rows, focuses it, moves down with the D-pad and clicks once. */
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
            page.key(KeyEvent.KEYCODE_DPAD_CENTER);
            String click = page.of(o).substring(ev.length());
            assertTrue(name + ": " + click, click.endsWith("Click[1];") && click.indexOf("Click") == click.lastIndexOf("Click"));
        }
    }

    /** Selection is reported once the list rests for delayMillis: two quick moves send one Selected; ENTER clicks. */
    @Test
    public void selectionIsDebouncedAndEnterClicks() throws Exception {
        UiPage page = new UiPage();
        IList0 o = page.create("IList0");
        o.move(0, 0, 600, 400);
        o.addDataByJson("[[\"a\",\"\"],[\"b\",\"\"],[\"c\",\"\"]]");
        o.update();
        o.show(true);
        page.idle(400);
        page.events.clear();
        page.key(KeyEvent.KEYCODE_DPAD_DOWN);
        page.key(KeyEvent.KEYCODE_DPAD_DOWN);
        page.idle(400);
        page.key(KeyEvent.KEYCODE_ENTER);
        assertEquals("Selected[2];Keydown[66,2];Click[2];", page.of(o));
    }

    /** IListUtv2: rows added after update wait for the next update; until then the shown rows stay and page-down keeps to them. */
    @Test
    public void utv2RowsAddedAfterUpdateWaitForTheNextUpdate() {
        UiPage page = new UiPage();
        IListUtv2 o = page.create("IListUtv2");
        o.move(100, 50, 600, 400);
        o.addData("row0", "", "");
        o.addData("row1", "", "");
        o.update();
        o.show(true);
        page.idle(600);
        o.addData("row2", "", "");
        page.key(KeyEvent.KEYCODE_PAGE_DOWN);
        assertEquals(2, list(o).getCount());
        assertEquals(1, list(o).getSelectedItemPosition());
        o.update();
        page.idle(0);
        assertEquals(3, list(o).getCount());
    }

    /** An emptied list shows no rows, can't take focus, and still hands LEFT to the page. */
    @Test
    public void emptiedListHandsKeysToPage() {
        UiPage page = new UiPage();
        IList0 o = page.create("IList0");
        o.addData("a", "", "");
        o.update();
        o.clear();
        o.update();
        o.show();
        o.hold(true);
        page.key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(0, o.getItemCount());
        assertFalse(o.iview.isFocusable());
        assertTrue(page.of(o), page.of(o).endsWith("Keydown[21];"));
    }

    /** IList.setBackgroundColor(color, alpha) puts the alpha in the top byte, as IView's does. */
    @Test
    public void listBackgroundColorTakesColorThenAlpha() throws Exception {
        UiPage page = new UiPage();
        IList o = page.create("IList");
        UiPage.call(o, "setBackgroundColor", 0x102030, 0x80);
        page.idle(0);
        assertEquals(0x80102030, ((ColorDrawable) o.iview.getBackground()).getColor());
        IList0 v = page.create("IList0");
        UiPage.call(v, "setBackgroundColor", 0x102030, 0x80);
        page.idle(0);
        assertEquals(0x80102030, ((ColorDrawable) v.iview.getBackground()).getColor());
    }

    /** The page's script thread sets the footer text, then a taller one: both go through the UI thread, the second replaces the first. */
    @Test
    public void footerTextSetAgainFromTheScriptThread() throws Exception {
        UiPage page = new UiPage();
        IList0 o = page.create("IList0");
        o.move(0, 0, 600, 400);
        o.addData("a", "", "");
        o.update();
        o.show(true);
        page.idle(0);
        final Throwable[] err = new Throwable[1];
        for (final String text : new String[]{"first", "second\nline"}) {
            Thread t = new Thread(() -> { try { o.setFooterText(text); } catch (Throwable e) { err[0] = e; } });
            t.start();
            t.join();
            page.idle(0);
        }
        assertEquals(null, err[0]);
        assertEquals("second\nline", o.footerView.getText().toString());
    }

    /** addData(num,logo,title) of IListKandy/IList3Col has a same-arity twin: whichever the bridge takes, the row is the same. */
    @Test
    public void sameArityAddDataReachesTheNumberedRow() throws Exception {
        for (String name : new String[]{"IListKandy", "IList3Col"}) {
            UiPage page = new UiPage();
            IList o = page.create(name);
            for (Method m : o.getClass().getMethods())
                if (m.getName().equals("addData") && m.getParameterCount() == 3) m.invoke(o, UiPage.coerce(m, new Object[]{7, "", "t"}));
            o.update();
            page.idle(0);
            assertEquals(name, 2, list(o).getCount());
            for (int i = 0; i < 2; i++) {
                Map<?, ?> row = (Map<?, ?>) list(o).getAdapter().getItem(i);
                assertEquals(name, "7", row.get("num"));
                assertEquals(name, "t", row.get("title"));
            }
        }
    }
}
