package com.prisavo.wae.cloud.launcher;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.prisavo.wae.WaeWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Not a test: the launcher's start under Robolectric, run by run-launcher.sh against the portal
 * stand-in. It prints every URL the main web view loads until the portal page is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherStart {

    @Test
    public void start() throws Exception {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        String last = null;
        // Gives up after 90 s of real time. Each round advances the main looper 200 ms and then
        // sleeps 200 ms so the download threads can move on.
        long end = System.currentTimeMillis() + 90_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(200);
            // Before the first web view is made, the list is empty and there is no URL to read.
            WaeWebView view = activity.views.isEmpty() ? null : activity.views.getFirst();
            String url = view == null ? null : shadowOf(view).getLastLoadedUrl();
            // Prints a URL only when it differs from the last one, so repeated polls do not print
            // it again.
            if (url != null && !url.equals(last)) {
                System.out.println("LOADED " + url);
                last = url;
            }
            if (last != null && last.startsWith("file:///") && last.endsWith("/portal_31/html/xtream.html")) {
                System.out.println(new String(Files.readAllBytes(new File(last.substring(7)).toPath()), "UTF-8"));
                return;
            }
        }
        // Reached only on timeout, and the message carries the last URL seen.
        assertTrue("the portal page was not loaded; last URL: " + last, false);
    }
}
