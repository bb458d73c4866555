package com.prisavo.wae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.widget.EditText;

import com.prisavo.db.InitDefaultDBService;
import com.prisavo.wae.app.WindowActivity;
import com.prisavo.wae.cloud.settings.StartActivity;
import com.prisavo.wae.jsobject.WAE.Window;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** The settings screen, the child window with its result, and the pages' JS dialogs. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void settingsScreenLoadsItsPageStartsTheDbInitAndExitsOnBack() {
        StartActivity a = Robolectric.buildActivity(StartActivity.class).create().get();
        assertEquals("file:///android_asset/html/settings/index.html", shadowOf(a.views.getFirst()).getLastLoadedUrl());
        Intent service = shadowOf(a).getNextStartedService();
        assertEquals(InitDefaultDBService.class.getName(), service.getComponent().getClassName());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void windowOpenedByAPageShowsItsUrlAndHandsTheResultBack() {
        WaeActivity opener = Robolectric.buildActivity(WaeActivity.class).setup().get();
        WaeWebView page = new WaeWebView(opener);
        page.loadUrl("file:///android_asset/html/init/init0.html");
        Window window = (Window) page.jsObjectHelper._create("WAE.Window");
        window.open_inner("file:///android_asset/html/settings/index.html", "{'ORIENTATION':1,'THEME':2}");
        Intent intent = shadowOf(opener).getNextStartedActivityForResult().intent;
        WindowActivity child = Robolectric.buildActivity(WindowActivity.class, intent).create().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, child.getRequestedOrientation());
        WaeWebView view = child.views.getFirst();
        assertEquals("file:///android_asset/html/settings/index.html", shadowOf(view).getLastLoadedUrl());

        Window inner = (Window) view.jsObjectHelper._create("WAE.Window");
        inner.close("chosen");
        assertTrue(child.isFinishing());
        assertEquals("", shadowOf(view).getLastLoadData().data);
        shadowOf(opener).receiveResult(intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(page).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("wae[" + window.getObjectId() + "].onClose(") && js.contains("chosen"));
    }

    @Test
    public void dialogsReportOkCancelAndThePromptText() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> results = new ArrayList<>();
        WaeDialog.OnCloseListener listener = new WaeDialog.OnCloseListener() {
            @Override
            public void onClose(android.content.Context context, String value) {
                results.add(value);
            }
        };
        WaeDialog.alert(a, "T", "{\"msg\":\"hello\",\"ok\":\"Fine\"}", listener);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("hello", shadowOf(d).getMessage());
        assertEquals("Fine", d.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        WaeDialog.confirm(a, "T", "sure?", listener);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        WaeDialog.prompt(a, "T", "{\"msg\":\"name?\",\"type\":\"password\"}", "bob", listener);
        d = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(d).getView();
        assertEquals("bob", input.getText().toString());
        input.setText("alice");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[ok, cancel, alice]", results.toString());
    }
}
