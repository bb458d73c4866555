package com.prisavo.wae.jsobject;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.prisavo.wae.PortalServer;
import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.WaeWebView;
import com.prisavo.wae.jsobject.WAE.*;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class WaeObjectsTest extends PageTest {

    @Test
    public void messageEncodingKeepsLongsAndArrays() throws Exception {
        // The message is posted before any MessageManager exists. The page is told to create one
        // and read it.
        MessageManager.postMessage(view, 9, "Tick", 1L);
        assertTrue(awaitJs("checkMessage()").contains("wae.create('WAE.MessageManager')"));
        MessageManager mm = create("WAE.MessageManager");
        // The long 1L is sent as 1.
        assertEquals("{ arguments : [1], type : 'Tick', id : 9 }", mm.getMessage());
        // 5000000000 stays whole past int range. "a b" is URL-encoded and passed through
        // decodeURIComponent. A JS object becomes wae[id], and arrays nest.
        assertEquals("[1,5000000000,2.5,true,'a',decodeURIComponent(\"a%20b\"),wae[" + mm.getObjectId() + "],['x',7],null]",
                MessageManager.toJson(new Object[] { 1, 5000000000L, 2.5, true, "a", "a b", mm, new Object[] { "x", 7 }, null }));
        // A message is read once. The next read is "".
        assertEquals("", mm.getMessage());
    }

    @Test
    public void singletonAndPersistentObjectsArePooled() {
        ObjectPool pool = create("WAE.ObjectPool");
        // The pool is one object. Singletons match create(), persistent objects match each call,
        // and Setting is new each time.
        assertSame(pool, create("WAE.ObjectPool"));
        assertSame(create("WAE.AppPackage"), pool._singleton("WAE.AppPackage"));
        assertSame(pool._persistent("WAE.Alias"), pool._persistent("WAE.Alias"));
        assertNotSame(create("WAE.Setting"), create("WAE.Setting"));
    }

    @Test
    public void pooledObjectsWorkOnTheViewsNextPage() throws Exception {
        ((Alias) create("WAE.Alias")).setAlias("here");
        ObjectPool pool = create("WAE.ObjectPool");
        WaeAbstractJsObject browser = pool._persistent("Net.Browser");
        create("EventListener");
        String next = "file:///android_asset/html/loading/index.html";
        // The view navigates to a next page. Objects made on the old page are left behind.
        shadowOf(view).getWebViewClient().onPageStarted(view, next, null);
        shadowOf(view).getWebViewClient().onPageFinished(view, next);

        Alias alias = create("WAE.Alias");
        // An alias belongs to a page and must be set again after navigation.
        alias.setAlias("here");
        // A persistent object survives the page change.
        assertSame(browser, pool._persistent("Net.Browser"));
        assertEquals("Net.Browser", browser.getJsInterfaceName());
        WaeWebView other = new WaeWebView(activity);
        other.loadUrl(next);
        assertTrue(((Alias) other.jsObjectHelper._create("WAE.Alias")).fireEvent("here", "Hello", "hi"));
        assertTrue(awaitJs(".onHello(").contains("wae[" + alias.getObjectId() + "]"));
        ((EventListener) create("EventListener")).add("" + KeyEvent.KEYCODE_DPAD_DOWN);
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertTrue(awaitJs(".onKeyEvent(").contains("[" + KeyEvent.KEYCODE_DPAD_DOWN + "]"));
    }

    @Test
    public void aliasAndWindowMessagerReachAnotherView() throws Exception {
        WaeWebView other = new WaeWebView(activity);
        other.loadUrl("file:///android_asset/html/loading/index.html");
        Alias target = (Alias) other.jsObjectHelper._create("WAE.Alias");
        target.setAlias("other");
        Alias here = create("WAE.Alias");
        assertSame(target, here.find("other"));
        assertTrue(here.fireEvent("other", "Hello", "hi"));
        assertTrue(awaitJs(other, ".onHello(").contains("wae[" + target.getObjectId() + "]"));
        assertTrue(here.exec("other", "1+1"));
        // exec hands the code to the target. The target answers with _setReturn, which reaches the
        // sender's onreturn.
        assertEquals("1+1", target._getjscode());
        target._setReturn("2");
        assertTrue(awaitJs(".onreturn(").startsWith("setTimeout(function(){wae[" + here.getObjectId() + "]"));
        // An unknown alias is reported as false, not thrown.
        assertFalse(here.fireEvent("nobody", "Hello", "hi"));

        WindowMessager wm = (WindowMessager) other.jsObjectHelper._create("WAE.WindowMessager");
        wm.setName("w2");
        WindowMessager me = create("WAE.WindowMessager");
        assertTrue(me.exec("w2", "2+2"));
        wm._setReturn("4");
        assertTrue(awaitJs(".onreturn(").startsWith("setTimeout(function(){wae[" + me.getObjectId() + "]"));
    }

    @Test
    public void pageInitRunsSavedScriptAndPermissionAnswersForThePage() throws Exception {
        ScriptLoader loader = create("WAE.ScriptLoader");
        loader.save("window.saved=1;");
        Permission p = create("WAE.Permission");
        // The saved script runs when a page finishes loading.
        shadowOf(view).getWebViewClient().onPageFinished(view, view.getUrl());
        awaitJs("window.saved=1;");
        assertTrue(p.can("Net.HttpClient"));
        assertFalse(p.can("Net.Nothing"));
        assertEquals("WAE.Permission", p.at(0));
        // Index 0 is WAE.Permission, and over 100 names are granted.
        assertTrue(p.size() > 100);
    }

    @Test
    public void settingHotkeyAndWindow() throws Exception {
        Setting s = create("WAE.Setting");
        s.setBackAction("exit");
        assertEquals(WaeSettings.BackAction.EXIT, activity.backAction);

        Hotkey hk = create("WAE.Hotkey");
        hk.addBlockedKey(KeyEvent.KEYCODE_F1);
        // A blocked key is consumed and still reported to onKeydown.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1)));
        assertTrue(awaitJs(".onKeydown(").contains("[" + KeyEvent.KEYCODE_F1 + "]"));

        Window w = create("WAE.Window");
        w.open("page.html");
        idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // A relative page resolves under android_asset/html/init/.
        assertTrue(started.intent.getDataString().endsWith("android_asset/html/init/page.html"));
        // The CONTENT extra of the result is passed to onClose.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("CONTENT", "done"));
        assertTrue(awaitJs(".onClose(").contains("'done'"));
    }

    @Test
    public void activityListenerTellsThePageOfPauseAndResume() throws Exception {
        ActivityListener al = create("WAE.ActivityListener");
        controller.pause();
        assertTrue(awaitJs(".onPause(").startsWith("setTimeout(function(){wae[" + al.getObjectId() + "]"));
        controller.resume();
        awaitJs(".onResume(");
    }

    @Test
    public void packagesAndAppletsUpdate() throws Exception {
        AppPackage pak = create("WAE.AppPackage");
        pak.checkUpdate("tva://127.0.0.1:1/download/none.xml##app");
        assertTrue(awaitJs(".onCheckUpdate(").contains("[true]"));

        try (PortalServer server = new PortalServer(0)) {
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                out.putNextEntry(new ZipEntry("index.html"));
                out.write("<p>app</p>".getBytes());
                // An entry naming a parent folder must not be written outside the app folder.
                out.putNextEntry(new ZipEntry("../escaped.html"));
                out.write("x".getBytes());
            }
            server.put("/app.zip", zip.toByteArray());
            TvaApplet applet = create("WAE.TvaApplet");
            applet.setAppName("app");
            applet.update("http://127.0.0.1:" + server.port() + "/app.zip", 3);
            awaitJs(".onUpdate(");
            assertEquals(3, applet.getVersion());
            File dir = new File(applet.getPath());
            // Files are unpacked into a folder named by the version, here 3.
            assertEquals("<p>app</p>", new String(Files.readAllBytes(new File(dir, "3/index.html").toPath())));
            assertFalse(new File(dir, "escaped.html").exists());
            assertEquals("file://" + applet.getPath() + "/3/a.html", applet.getLocalURL("a.html"));

            server.put("/bad.zip", "not a zip".getBytes());
            applet.update("http://127.0.0.1:" + server.port() + "/bad.zip", 4);
            awaitJs("bad.zip");   // downloaded
            Thread.sleep(300);   // the worker tries to unpack it
            // A failed unpack keeps the installed version.
            assertEquals(3, applet.getVersion());
        }
    }
}
