package com.prisavo.wae.jsobject;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.WaeWebView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A page of the launcher: a WaeWebView with the launcher's permissions, creating objects as wae.create does. */
@RunWith(RobolectricTestRunner.class)
public abstract class PageTest {
    protected ActivityController<WaeActivity> controller;
    protected WaeActivity activity;
    protected WaeWebView view;

    @Before
    public void openPage() throws Exception {
        controller = Robolectric.buildActivity(WaeActivity.class).setup();
        activity = controller.get();
        activity.initConfig(activity.getAssets().open("config.xml"));
        // Permissions are a colon-separated list. Permission and Window are added to the
        // configured ones.
        String all = ":WAE.Permission:WAE.Window:" + activity.values.get("PERMISSIONS_CONFIG");
        WaeSettings.s().permissions.put("default", all);
        WaeSettings.s().permissions.put("file://", all);
        view = new WaeWebView(activity);
        activity.addContentView(view, new android.view.ViewGroup.LayoutParams(640, 360));
        view.loadUrl("file:///android_asset/html/init/init0.html");
    }

    @SuppressWarnings("unchecked")
    protected <T> T create(String name) {
        // This is the same creation path the page uses. A null result fails the test with the
        // name.
        Object obj = view.jsObjectHelper._create(name);
        assertNotNull(name, obj);
        return (T) obj;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String seen;

    /** Runs the UI until the view got a new script holding text (within 10 s) and returns that script. */
    protected String awaitJs(WaeWebView v, String text) throws InterruptedException {
        String js = null;
        for (int i = 0; i < 200; i++) {
            // The main looper is drained each round so that posted script evaluations run.
            idle();
            js = shadowOf(v).getLastEvaluatedJavascript();
            // Scripts are compared by reference to the last one returned, so consecutive awaits
            // each need a new script. The 200 rounds × 50 ms give the 10 s limit.
            if (js != null && js != seen && js.contains(text))
                return seen = js;
            Thread.sleep(50);
        }
        fail("no script with " + text + ", last: " + js);
        return null;
    }

    protected String awaitJs(String text) throws InterruptedException {
        return awaitJs(view, text);
    }
}
