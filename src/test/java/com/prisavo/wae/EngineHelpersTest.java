package com.prisavo.wae;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceResponse;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.prisavo.wae.cloud.launcher.ExceptionHandler;
import com.prisavo.wae.cloud.launcher.LicenseManager;
import com.prisavo.wae.cloud.launcher.TvLauncherActivity;
import com.prisavo.wae.cloud.launcher.TvaApplication;
import com.prisavo.wae.jsobject.WindowView.NativeAnimation;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Page image cache, overlay animation, crash log and the licence check. */
@RunWith(RobolectricTestRunner.class)
public class EngineHelpersTest {

    @Test
    public void pageImagesAreCachedAndRefetchedWhenAnOldCopyChangedSize() throws Exception {
        WaeActivity a = Robolectric.buildActivity(WaeActivity.class).setup().get();
        WaeWebView view = new WaeWebView(a);
        // The cache directory must be set before requests are intercepted, or nothing is cached.
        WaeWebviewCache.initWaeWebviewCache(a.getCacheDir().getAbsolutePath());
        final String[] body = { "IMG1" };
        final List<String> requests = new CopyOnWriteArrayList<>();
        // Logs method and path of every request so the test can tell a cache hit from a refetch.
        NanoHTTPD server = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                requests.add(session.getMethod() + " " + session.getUri());
                Response r = newFixedLengthResponse(Response.Status.OK, "image/png", body[0]);
                r.closeConnection(true);
                return r;
            }
        };
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getListeningPort() + "/img/a.png";
            android.webkit.WebViewClient client = shadowOf(view).getWebViewClient();
            WebResourceResponse r = client.shouldInterceptRequest(view, url);
            assertEquals("image/png", r.getMimeType());
            assertEquals("IMG1", IOUtils.toString(r.getData(), StandardCharsets.UTF_8));
            // The second fetch comes from the cache: the log still holds one GET.
            assertEquals("IMG1", IOUtils.toString(client.shouldInterceptRequest(view, url).getData(), StandardCharsets.UTF_8));
            // Only the cached image types are intercepted; null leaves a .gif to the WebView.
            assertTrue(client.shouldInterceptRequest(view, url.replace(".png", ".gif")) == null);
            assertEquals("[GET /img/a.png]", requests.toString());

            body[0] = "IMAGE2";
            File cached = null;
            for (File d : new File(a.getCacheDir(), "waeimage").listFiles())
                for (File f : d.listFiles())
                    cached = f;
            // Backdates the cached copy 400 hours. The next fetch is served from the cache but
            // sends a HEAD; IMG1 has 4 bytes and IMAGE2 has 6, so the copy is deleted in the
            // background.
            cached.setLastModified(System.currentTimeMillis() - 400L * 3600 * 1000);
            client.shouldInterceptRequest(view, url).getData().close();
            // Waits up to 100 × 20 ms = 2 s for that deletion.
            for (int i = 0; i < 100 && cached.exists(); i++)
                Thread.sleep(20);
            assertFalse(cached.exists());
            // With the copy gone, the image is fetched anew with a GET.
            assertEquals("IMAGE2", IOUtils.toString(client.shouldInterceptRequest(view, url).getData(), StandardCharsets.UTF_8));
            assertEquals("[GET /img/a.png, HEAD /img/a.png, GET /img/a.png]", requests.toString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void overlayAnimationPlacesTheListedViewsInItsWindow() throws Exception {
        WaeActivity a = Robolectric.buildActivity(WaeActivity.class).setup().get();
        WaeWebView view = new WaeWebView(a);
        // Without this permission entry _create would not build a NativeAnimation for the default
        // page.
        WaeSettings.s().permissions.put("default", ":WindowView.NativeAnimation:");
        NativeAnimation anim = (NativeAnimation) view.jsObjectHelper._create("WindowView.NativeAnimation");
        // left, top, width and hight become the image's margins and size: 10, 20, 100 and 50.
        anim.sendJson("{\"ViewList\":[{\"id\":\"a\",\"address\":\"/html/init/init0.html\",\"x\":\"10\",\"y\":\"20\","
                + "\"left\":\"10\",\"top\":\"20\",\"width\":\"100\",\"hight\":\"50\"}]}");
        ShadowWindowManagerImpl wm = (ShadowWindowManagerImpl) shadowOf((WindowManager) a.getSystemService(Activity.WINDOW_SERVICE));
        ViewGroup layout = null;
        // The overlay is added on the main thread; waits up to 2 s for its layout to reach the
        // window manager.
        for (int i = 0; i < 100 && layout == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            for (android.view.View v : wm.getViews())
                if (v instanceof RelativeLayout)
                    layout = (ViewGroup) v;
        }
        ImageView image = (ImageView) layout.getChildAt(0);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) image.getLayoutParams();
        assertArrayEquals(new int[] { 10, 20, 100, 50 }, new int[] { lp.leftMargin, lp.topMargin, lp.width, lp.height });
        anim.Focuse("a");
        // remove takes the whole layout out of the window.
        anim.remove();
        assertFalse(wm.getViews().contains(layout));
    }

    @Test
    public void crashIsWrittenToTheErrFileAndSetAsideAtTheNextStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String old = TvLauncherActivity.debugPath;
        // The crash file goes to a temp dir; the old path is restored in the finally block.
        TvLauncherActivity.debugPath = Files.createTempDirectory("dbg").toString();
        try {
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            assertTrue(handler instanceof ExceptionHandler);
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            File err = new File(TvLauncherActivity.debugPath, "talmefen_launcher.err");
            assertTrue(new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8)
                    .startsWith("java.lang.IllegalStateException: boom"));
            ((TvaApplication) app).onCreate();
            assertFalse(err.exists());
            assertTrue(new File(err.getPath() + ".old").exists());
        } finally {
            TvLauncherActivity.debugPath = old;
        }
    }

    @Test
    public void licenceIsRefusedWithoutOrWithAWrongCode() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        LicenseManager manager = LicenseManager.getManager(a);
        // No code file, a 40-digit code and a short code are each refused.
        assertFalse(manager.checkLicense("http://127.0.0.1/", false));
        File code = new File(a.getFilesDir(), "tva/" + LicenseManager.my_code_filename);
        code.getParentFile().mkdirs();
        Files.write(code.toPath(), "0123456789012345678901234567890123456789".getBytes(StandardCharsets.UTF_8));
        assertFalse(manager.checkLicense("http://127.0.0.1/", false));
        Files.write(code.toPath(), "short".getBytes(StandardCharsets.UTF_8));
        assertFalse(manager.checkLicense("http://127.0.0.1/", false));
    }
}
