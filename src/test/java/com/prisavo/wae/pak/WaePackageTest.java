package com.prisavo.wae.pak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.prisavo.wae.PortalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class WaePackageTest {
    private PortalServer server;
    private Activity activity;
    private String configUrl;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes a free port. tearDown closes the server after each test.
        server = new PortalServer(0);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        configUrl = "http://127.0.0.1:" + server.port() + "/download/ZIP_CONFIG.xml";
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void missingConfigStopsTheRetries() throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        WaePackage pkg = new WaePackage(activity, configUrl, configUrl);
        pkg.updateWithProgress(activity, new Handler(Looper.getMainLooper()), () -> done.set(true));
        // At most 100 rounds of 50 ms. The sleep lets the worker thread run, and idleFor runs what
        // it posted to the main looper.
        for (int i = 0; i < 100 && !done.get(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(done.get());
        // A single request: a missing config ends the update without retries.
        assertEquals(Collections.singletonList("/download/ZIP_CONFIG.xml"), server.requests);
        assertEquals("", pkg.getCurrentPath());
    }

    @Test
    public void zipEntryLeavingThePackageFolderIsRefused() throws Exception {
        server.putPackage("/download/ZIP_CONFIG.xml", "7", "/download/p.zip",
                "html/index.html", "ok", "../../escaped.txt", "bad");
        WaePackage pkg = new WaePackage(activity, configUrl, configUrl);
        // -1 reports a refused package, and nothing is installed.
        assertEquals(-1, pkg.update_pkg());
        assertEquals("", pkg.getCurrentPath());
        File root = new File(activity.getDir(activity.getPackageName(), 0), "assets");
        assertFalse(new File(root, "escaped.txt").exists());
    }

    @Test
    public void installedVersionIsNotFetchedAgainUnlessNewer() throws Exception {
        server.putPackage("/download/ZIP_CONFIG.xml", "5", "/download/p.zip", "html/index.html", "v5");
        // 2 means installed. The same version 5 or an older 4 gives 1, keeps path /5 and never
        // refetches the zip. Version 6 installs again.
        assertEquals(2, new WaePackage(activity, configUrl, configUrl).update_pkg());
        for (String older : new String[] {"5", "4"}) {
            server.putPackage("/download/ZIP_CONFIG.xml", older, "/download/p.zip", "html/index.html", "old");
            WaePackage again = new WaePackage(activity, configUrl, configUrl);
            assertEquals(1, again.update_pkg());
            assertTrue(again.getCurrentPath().endsWith("/5"));
        }
        assertEquals(1, Collections.frequency(server.requests, "/download/p.zip"));
        server.putPackage("/download/ZIP_CONFIG.xml", "6", "/download/p.zip", "html/index.html", "v6");
        assertEquals(2, new WaePackage(activity, configUrl, configUrl).update_pkg());
    }
}
