package com.prisavo.wae.cloud.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.prisavo.wae.PortalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** The start: HomeActivity reaches the portal through the acceleration port and shows its page. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityStartTest {

    /**
     * The download and unpacking run off the main thread, so the test polls instead of idling the
     * looper once.
     */
    @Test
    public void launcherLoadsPortalPageFromPackage() throws Exception {
        try (PortalServer portal = new PortalServer(16310)) {
            portal.putPackage("/download/ZIP_CONFIG_31.xml", "20240101", "/download/portal_31.zip",
                    "portal_31/html/xtream.html", "<html><body>portal</body></html>");
            HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
            String url = null;
            // Up to 150 rounds, each advancing the main looper 200 ms and sleeping 100 ms, which
            // gives about 15 s of real time, until the first web view has loaded the portal page.
            for (int i = 0; i < 150 && (url == null || !url.endsWith("xtream.html")); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                Thread.sleep(100);
                url = shadowOf(activity.views.getFirst()).getLastLoadedUrl();
            }
            // The page must come from an unpacked copy, under a folder named tva_ plus 32 hex
            // digits and then the version string given with the package.
            assertTrue(url, url.matches("file://.*/tva_[0-9a-f]{32}/20240101/portal_31/html/xtream\\.html"));
            assertEquals("<html><body>portal</body></html>",
                    new String(Files.readAllBytes(new File(url.substring(7)).toPath()), "UTF-8"));
            // The config XML must be the first thing fetched, before the zip it names.
            assertEquals("/download/ZIP_CONFIG_31.xml", portal.requests.get(0));
        }
    }
}
