package com.prisavo.wae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.prisavo.db.InitDefaultDBService;
import com.prisavo.wae.app.WindowActivity;
import com.prisavo.wae.cloud.settings.StartActivity;
import com.prisavo.wae.jsobject.UI.WebViewFlipper;
import com.prisavo.wae.jsobject.WAE.Window;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The settings screen, the child window with its result, and the pages' JS dialogs. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void settingsScreenLoadsItsPageStartsTheDbInitAndExitsOnBack() {
        StartActivity a = Robolectric.buildActivity(StartActivity.class).create().get();
        // views.getFirst() is the screen's initial page.
        assertEquals("file:///android_asset/html/settings/index.html", shadowOf(a.views.getFirst()).getLastLoadedUrl());
        Intent service;
        // Other services may be started first, so skip to the DB init service; if it never starts,
        // getComponent() on null fails the test.
        do {
            service = shadowOf(a).getNextStartedService();
        } while (!InitDefaultDBService.class.getName().equals(service.getComponent().getClassName()));
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    /** A page's window.open: the chrome client makes the new web view and shows it. */
    static WaeWebView openWindow(WaeWebView opener) {
        // WebViewTransport is an inner class of WebView, so it is made through the opener
        // instance.
        WebView.WebViewTransport transport = opener.new WebViewTransport();
        shadowOf(opener).getWebChromeClient().onCreateWindow(opener, false, true,
                Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        return (WaeWebView) transport.getWebView();
    }

    @Test
    public void backOnStackedWindowsClosesTheTopOneAndShowsTheOneBelow() {
        StartActivity a = Robolectric.buildActivity(StartActivity.class).create().get();
        WaeWebView first = a.views.getFirst();
        // Three windows stacked: first, second, and a third opened by second.
        WaeWebView second = openWindow(first);
        openWindow(second);
        // Back closes only the top window; views lists the top window first and waelayout shows it
        // as child 0.
        a.onBackPressed();
        assertSame(second, a.topView);
        assertEquals(Arrays.asList(second, first), a.views);
        assertSame(second, a.waelayout.getChildAt(0));
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-mdpi")
    public void configuredPaddingIsAppliedOnA16by9Screen() {
        WaeSettings s = WaeSettings.s();
        s.Use_Padding_Compatiable_TVSize = true;
        s.Use_Padding_Compatiable_TVSize_PaddingX = 16;
        s.Use_Padding_Compatiable_TVSize_PaddingY = 9;
        try {
            WaeActivity a = Robolectric.buildActivity(WaeActivity.class).setup().get();
            View root = a.getRootView();
            assertEquals(Arrays.asList(16, 9, 16, 9), Arrays.asList(root.getPaddingLeft(), root.getPaddingTop(),
                    root.getPaddingRight(), root.getPaddingBottom()));
        } finally {
            s.Use_Padding_Compatiable_TVSize = false;
            s.Use_Padding_Compatiable_TVSize_PaddingX = 0;
            s.Use_Padding_Compatiable_TVSize_PaddingY = 0;
        }
    }

    @Test
    public void windowOpenedByAPageShowsItsUrlAndHandsTheResultBack() {
        WaeActivity opener = Robolectric.buildActivity(WaeActivity.class).setup().get();
        WaeWebView page = new WaeWebView(opener);
        page.loadUrl("file:///android_asset/html/init/init0.html");
        Window window = (Window) page.jsObjectHelper._create("WAE.Window");
        // The test expects ORIENTATION 1 to give a landscape child.
        window.open_inner("file:///android_asset/html/settings/index.html", "{'ORIENTATION':1,'THEME':2}");
        // Robolectric only records the start, so the recorded intent is used to build the child
        // activity by hand.
        Intent intent = shadowOf(opener).getNextStartedActivityForResult().intent;
        WindowActivity child = Robolectric.buildActivity(WindowActivity.class, intent).create().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, child.getRequestedOrientation());
        WaeWebView view = child.views.getFirst();
        assertEquals("file:///android_asset/html/settings/index.html", shadowOf(view).getLastLoadedUrl());

        Window inner = (Window) view.jsObjectHelper._create("WAE.Window");
        inner.close("chosen");
        assertTrue(child.isFinishing());
        // Closing the child also loads empty data into its view.
        assertEquals("", shadowOf(view).getLastLoadData().data);
        // The child's result is handed back to the opener by hand; the callback is addressed as
        // wae[objectId].onClose with the returned value.
        shadowOf(opener).receiveResult(intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(page).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("wae[" + window.getObjectId() + "].onClose(") && js.contains("chosen"));
    }

    @Test
    public void flipperBroadcastsOfAPageFlipTheActivityGroup() {
        WaeActivityGroup group = Robolectric.buildActivity(WaeActivityGroup.class).setup().get();
        // The group's fields are replaced with fresh layouts: two decor frames, each holding a
        // WebView tagged "webview" whose loaded URLs are checked below.
        group.web_front = new RelativeLayout(group);
        group.web_back = new RelativeLayout(group);
        group.webs = new ArrayList<>();
        WebView[] pages = new WebView[2];
        for (int i = 0; i < 2; i++) {
            FrameLayout decor = new FrameLayout(group);
            pages[i] = new WebView(group);
            pages[i].setTag("webview");
            decor.addView(pages[i]);
            group.webs.add(decor);
        }
        WaeActivity a = Robolectric.buildActivity(WaeActivity.class).setup().get();
        // The flipper is granted under the "default" key for a view that has loaded no page.
        WaeSettings.s().permissions.put("default", ":UI.WebViewFlipper:");
        WebViewFlipper flipper = (WebViewFlipper) new WaeWebView(a).jsObjectHelper._create("UI.WebViewFlipper");
        // From page 0, showNext puts decor 1 in front, hides the back layout, and notifies page 0
        // of going back and page 1 of coming front.
        flipper.showNext();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(group.webs.get(1), group.web_front.getChildAt(0));
        assertEquals(View.GONE, group.web_back.getVisibility());
        assertTrue(shadowOf(pages[0]).getLastLoadedUrl().contains("onNotifyBackgroundWebView"));
        assertTrue(shadowOf(pages[1]).getLastLoadedUrl().contains("onNotifyForegroundWebView"));
        // show(0, true) brings the first decor back to the front.
        flipper.show(0, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(group.webs.get(0), group.web_front.getChildAt(0));
    }

    @Test
    public void pageDialogsConfirmWithOkAndPromptWithTheTypedText() {
        WaeActivity a = Robolectric.buildActivity(WaeActivity.class).setup().get();
        WaeWebView view = new WaeWebView(a);
        final List<String> results = new ArrayList<>();
        // Adds the result, plus ":" and the typed text for prompts, so each dialog's outcome shows
        // in one string.
        JsResult.ResultReceiver receiver = r -> results.add(r.getResult() + (r instanceof JsPromptResult
                ? ":" + ((JsPromptResult) r).getStringResult() : ""));
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        // Alert text may be JSON: msg sets the message and ok the positive button label.
        chrome.onJsAlert(view, "u", "{\"msg\":\"hello\",\"ok\":\"Fine\"}", new JsResult(receiver));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("hello", shadowOf(d).getMessage());
        assertEquals("Fine", d.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        JsResult confirm = new JsResult(receiver);
        chrome.onJsConfirm(view, "u", "sure?", confirm);
        // The cancelled confirm is checked through wasCancelled and adds no entry, so results hold
        // only the alert and the prompt.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The prompt is prefilled with the default "bob"; the text typed in its place is what
        // comes back.
        chrome.onJsPrompt(view, "u", "{\"msg\":\"name?\",\"type\":\"password\"}", "bob", new JsPromptResult(receiver));
        d = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(d).getView();
        assertEquals("bob", input.getText().toString());
        input.setText("alice");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(confirm).wasCancelled());
        assertEquals("[true, true:alice]", results.toString());
    }
}
