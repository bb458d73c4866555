package com.prisavo.wae.jsobject.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.prisavo.wae.PortalServer;
import com.prisavo.wae.WaeWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class OthersTest {

    /** ILoadingBar and ITextview show the page's text; IWeb/IWebview open a child page relative to the parent and report Back/Close. */
    @Test
    public void textBarsAndChildWebPages() throws Exception {
        UiPage page = new UiPage();
        ILoadingBar bar = page.create("ILoadingBar");
        bar.setMessage("Loading");
        ITextview text = page.create("ITextview");
        text.setText("Hello");
        text.setTextColor(0x00ff00);
        assertEquals("Loading", ((TextView) ((android.view.ViewGroup) bar.iview).getChildAt(1)).getText().toString());
        assertEquals("Hello", ((TextView) text.iview).getText().toString());
        assertEquals(0xff00ff00, ((TextView) text.iview).getCurrentTextColor());
        for (String name : new String[]{"IWeb", "IWebview"}) {
            IWeb web = name.equals("IWeb") ? page.create(name) : null;
            IWebview webview = web == null ? page.create(name) : null;
            IView o = web != null ? web : webview;
            UiPage.call(o, "open", "b.html");
            o.move(0, 0, 960, 540);
            o.show(true);
            page.idle(0);
            assertEquals(name, "http://127.0.0.1/html/b.html", shadowOf((WebView) o.iview).getLastLoadedUrl());
            o.iview.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            UiPage.call(o, "close", 1, "done");
            page.idle(0);
            assertEquals(View.GONE, o.iview.getVisibility());
            assertTrue(name + page.of(o), page.of(o).endsWith("Back[4];Hide[0];Close[1,'done'];"));
        }
    }

    /** Dialog: buttons and the input box report to the page; its HTML page runs script, reaches waedialog and closes with the value it set. */
    @Test
    public void dialogButtonsAndHtmlPage() throws Exception {
        UiPage page = new UiPage();
        Dialog d = page.create("Dialog");
        d.setTitle("Q");
        d.setOKBtn("OK");
        d.setCancelBtn("No");
        d.showInput("abc");
        page.idle(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        page.idle(0);
        assertEquals("OK['abc'];", page.of(d));

        Dialog h = page.create("Dialog");
        h.showHtmlData("<p>hi</p>", "go()");
        page.idle(0);
        WebView html = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertTrue(html.getSettings().getJavaScriptEnabled());
        Object bridge = shadowOf(html).getJavascriptInterface("waedialog");
        assertEquals("go()", UiPage.call(bridge, "_getJsCode"));
        shadowOf(html).getWebViewClient().onPageFinished(html, "about:blank");
        assertTrue(shadowOf(html).getLastLoadedUrl().startsWith("javascript:"));
        UiPage.call(bridge, "setReturnValue", "v");
        shadowOf(html).getWebChromeClient().onCloseWindow(html);
        assertEquals("close['v'];", page.of(h));
    }

    /** IExitDialog: a key closes the warning (Cancel); left alone it counts 20 s down and ends the activity. */
    @Test
    public void exitDialogCancelsOnKeyAndFinishesWhenIdle() {
        UiPage page = new UiPage();
        IExitDialog x = page.create("IExitDialog");
        x.show();
        page.idle(0);
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        page.idle(5000);
        assertEquals("Cancel[];", page.of(x));
        assertFalse(page.activity.isFinishing());
        IExitDialog y = page.create("IExitDialog");
        y.show();
        page.idle(21000);
        assertTrue(page.activity.isFinishing());
    }

    /** IExitDialog: the page's cancel() closes the warning and stops the countdown. */
    @Test
    public void exitDialogCancelledByThePageStopsTheCountdown() {
        UiPage page = new UiPage();
        IExitDialog x = page.create("IExitDialog");
        x.show();
        page.idle(1000);
        x.cancel();
        page.idle(21000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse("finished after cancel()", page.activity.isFinishing());
    }

    /** JTouchEvent: a held object gets the touches nothing else took; Layout resizes the window. */
    @Test
    public void touchEventsAndWindowLayout() {
        UiPage page = new UiPage();
        JTouchEvent t = page.create("JTouchEvent");
        t.hold();
        page.activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        t.release();
        page.activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 20, 0));
        assertEquals("Down[10,20];", page.of(t));
        Layout l = page.create("Layout");
        l.resize(10, 20, 800, 600);
        assertEquals(800, page.activity.getWindow().getAttributes().width);
        assertEquals(20, page.activity.getWindow().getAttributes().y);
    }

    /** PicsFlipper downloads the picture once and swaps it in front with its caption. */
    @Test
    public void picsFlipperShowsDownloadedPicture() throws Exception {
        try (PortalServer server = new PortalServer(0)) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            server.put("/p/one.png", png.toByteArray());
            UiPage page = new UiPage();
            PicsFlipper f = page.create("PicsFlipper");
            f.init(400, 300, 0, 0);
            String url = "http://127.0.0.1:" + server.port() + "/p/one.png";
            f.showPicOnUrl(url, " Caption ", 8, 10, 9, 10);
            f.showPicOnUrl(url, "", 8, 10, -1, 0);
            page.idle(100);
            assertEquals(1, server.requests.size());
            assertTrue(new File(page.activity.getFilesDir(), "flipper_pic/one.png").isFile());
            assertSame(page.activity.abs_layout, page.activity.pic_flipper_layout.getParent());
            assertEquals(View.VISIBLE, f.rl_front.getVisibility());
            assertEquals(View.GONE, f.rl_back.getVisibility());
            assertEquals("Caption", f.tv_back.getText().toString());
            assertEquals(View.GONE, f.tv_front.getVisibility());
        }
    }

    /** WaePopupWebView: a named popup page is made, shown, cleaned and removed; cleaning hits the popup, not its creator. */
    @Test
    public void popupWebViewByAlias() {
        UiPage page = new UiPage();
        WaePopupWebView p = page.create("WaePopupWebView");
        p.createWebView("pop", "b.html", 0, 0, 960, 540);
        p.showWebView("pop", true);
        page.idle(0);
        WaeWebView popup = (WaeWebView) page.activity.getRootView().findViewWithTag("WaeWebView_TAG");
        assertEquals("http://127.0.0.1/html/b.html", shadowOf(popup).getLastLoadedUrl());
        assertEquals(View.VISIBLE, ((View) popup.getParent()).getVisibility());
        p.cleanCache("pop");
        p.cleanHistory("pop");
        assertTrue(shadowOf(popup).wasClearCacheCalled());
        assertTrue(shadowOf(popup).wasClearHistoryCalled());
        assertFalse(shadowOf(page.view).wasClearCacheCalled());
        assertFalse(shadowOf(page.view).wasClearHistoryCalled());
        p.removeWebView("pop");
        page.idle(0);
        assertEquals(null, page.activity.getRootView().findViewWithTag("WaeWebView_TAG"));
        assertEquals("Created['pop'];Closed[''];", page.of(p));
    }

    /** Wallpaper keeps a path per package; WebViewEffects loads the next page under a shot of the old one. */
    @Test
    public void wallpaperAndPageEffect() {
        UiPage page = new UiPage();
        Wallpaper w = page.create("Wallpaper");
        w.addSoftWallpaper(" tv.app ", "/a.png");
        w.addCurSoftWallpaper("tv.app", "/b.png");
        assertEquals("/a.png", w.getSoftWallpaper("tv.app"));
        assertEquals("/b.png", w.getCurSoftWallpaper("tv.app"));
        WebViewEffects e = page.create("WebViewEffects");
        page.activity.topView = page.view;
        e.showNext("http://127.0.0.1/html/c.html");
        page.idle(0);
        assertEquals("http://127.0.0.1/html/c.html", shadowOf(page.view).getLastLoadedUrl());
    }

    /** WebViewFlipper broadcasts each page change and its current index follows, wrapping at the ends. */
    @Test
    public void webViewFlipperBroadcastsAndTracksIndex() {
        UiPage page = new UiPage();
        WebViewFlipper f = page.create("WebViewFlipper");
        assertEquals(0, f.add("z.html"));
        assertTrue(f.init(new String[]{"a.html", "b.html", "c.html"}));
        assertEquals("z.html", f.remove(0));
        f.showNext();
        assertEquals(1, f.getCurIndex());
        f.showPrevious();
        f.showPrevious();
        assertEquals(2, f.getCurIndex());
        f.show(1, true);
        assertEquals(1, f.getCurIndex());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("com.talmefen.action.flipper.show", sent.get(sent.size() - 1).getAction());
        assertEquals(1, sent.get(sent.size() - 1).getIntExtra("index", -1));
        assertEquals(4, sent.size());
    }

    /** WebViewFlipperInner builds its ring of three pages when the page inits it, and tells the front page it is in front. */
    @Test
    public void webViewFlipperInnerBuildsRingAndReportsForeground() {
        UiPage page = new UiPage();
        WebViewFlipperInner f = page.create("WebViewFlipperInner");
        assertTrue(f.init(new String[]{"http://127.0.0.1/0.html", "http://127.0.0.1/1.html", "http://127.0.0.1/2.html"}));
        page.idle(0);
        List<WaeWebView> ring = page.activity.WebViewContainerList;
        assertTrue(page.activity.getWebViewAnimationContainer() instanceof ViewFlipper);
        for (int i = 0; i < 3; i++) {
            assertEquals("http://127.0.0.1/" + i + ".html", shadowOf(ring.get(i)).getLastLoadedUrl());
            assertNotNull(ring.get(i).jsObjectHelper._create("UI.WebViewFlipperInner"));
        }
        f.show(2, false);
        page.idle(0);
        assertEquals(2, f.getCurIndex());
        assertTrue(ring.get(0).last_jscode, ring.get(0).last_jscode.contains(".onForeground("));
        f.showNext();
        page.idle(2000);
        assertEquals(0, f.getCurIndex());
        assertEquals(1, ((ViewFlipper) page.activity.getWebViewAnimationContainer()).getDisplayedChild());
    }

    /** WebViewFlipperInner inited with one URL shows it in all three pages. */
    @Test
    public void webViewFlipperInnerWithOneUrl() {
        UiPage page = new UiPage();
        WebViewFlipperInner f = page.create("WebViewFlipperInner");
        assertTrue(f.init(new String[]{"http://127.0.0.1/0.html"}));
        page.idle(0);
        for (WaeWebView w : page.activity.WebViewContainerList)
            assertEquals("http://127.0.0.1/0.html", shadowOf(w).getLastLoadedUrl());
    }

    /** A URL the page adds before init stays first; a step the page's script asks for loads the next page on the UI thread. */
    @Test
    public void webViewFlipperInnerAddedUrlAndStepFromTheScriptThread() throws Exception {
        UiPage page = new UiPage();
        WebViewFlipperInner f = page.create("WebViewFlipperInner");
        assertEquals(0, f.add("http://127.0.0.1/0.html"));
        assertTrue(f.init(new String[]{"http://127.0.0.1/1.html", "http://127.0.0.1/2.html", "http://127.0.0.1/3.html"}));
        page.idle(0);
        List<WaeWebView> ring = page.activity.WebViewContainerList;
        assertEquals("http://127.0.0.1/0.html", shadowOf(ring.get(0)).getLastLoadedUrl());
        FutureTask<Void> step = new FutureTask<>(f::showNext, null);
        new Thread(step).start();
        step.get();
        assertEquals(1, f.getCurIndex());
        assertEquals("http://127.0.0.1/3.html", shadowOf(ring.get(2)).getLastLoadedUrl()); // not loaded on the script's thread
        page.idle(2000);
        assertEquals("http://127.0.0.1/2.html", shadowOf(ring.get(2)).getLastLoadedUrl());
    }

    /** A destroyed page's flippers are let go: the static maps no longer hold them. */
    @Test
    public void flippersLetGoOfADestroyedPage() throws Exception {
        UiPage page = new UiPage();
        WebViewFlipper f = page.create("WebViewFlipper");
        WebViewFlipperInner g = page.create("WebViewFlipperInner");
        page.view.destroy();
        for (Object o : new Object[]{f, g}) {
            Field m = o.getClass().getDeclaredField("webviewFlipperObjects");
            m.setAccessible(true);
            assertFalse(((Map<?, ?>) m.get(null)).containsValue(o));
        }
    }
}
