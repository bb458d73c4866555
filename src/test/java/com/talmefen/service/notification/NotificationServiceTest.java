package com.talmefen.service.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.prisavo.wae.PortalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** NotificationService as Android starts it: the one-shot scrolling text, the polled notices, the push commands. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXml.class)
public class NotificationServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private List<View> windows() {
        return new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews());
    }

    /** Idles the main looper until the window count is n (the service works on its own threads). */
    private List<View> awaitWindows(int n) throws InterruptedException {
        for (int i = 0; i < 200 && windows().size() != n; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }
        return windows();
    }

    /** Robolectric's first inflation takes seconds, longer than a short notice is shown. */
    private void warmUp() {
        LayoutInflater.from(app).inflate(R.layout.pop_notice2, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scrollTextShowsMarqueeForItsDuration() throws Exception {
        warmUp();
        Intent intent = new Intent(app, NotificationService.class).putExtra("scrolltext", "1")
                .putExtra("pos", "top").putExtra("title", "Hello ").putExtra("text", "world").putExtra("duration", "3");
        Robolectric.buildService(NotificationService.class, intent).create().startCommand(0, 1);
        List<View> shown = awaitWindows(1);
        assertEquals(1, shown.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        TextView text = shown.get(0).findViewById(R.id.mytview);
        assertTrue(text.getText().toString().startsWith("Hello world   "));
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals(0, awaitWindows(0).size());
    }

    @Test
    public void polledNoticesShownForTheSetDuration() throws Exception {
        String marquee = " type=\"3\" begin=\"20/01/01 00:00:00\" end=\"99/01/01 00:00:00\" title=\"\" content=\"M\""
                + " position=\"3\" bj_color=\"#000000\" bj_transparency=\"0.5\"/>";
        try (PortalServer feed = new PortalServer(0)) {
            feed.put("/index.php/control/api/getnotice", ("<notices><data id=\"1\" type=\"2\" begin=\"20/01/01 00:00:00\""
                    + " end=\"99/01/01 00:00:00\" title=\"T\" content=\"C\" text_color=\"#FF0000\" bj_color=\"#000000\""
                    + " bj_transparency=\"0.5\"/><data id=\"2\"" + marquee + "<data id=\"2\"" + marquee // duplicate: dropped
                    + "<data id=\"3\"" + marquee.replace("99/01/01", "21/01/01") + "</notices>").getBytes("UTF-8")); // expired
            app.getSharedPreferences("JS_CONFIG", 0).edit().putString("mainhosturl", "http://127.0.0.1:" + feed.port() + "/").commit();
            PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("notice_duration", 1).commit();
            Robolectric.buildService(NotificationService.class, new Intent(app, NotificationService.class)).create().startCommand(0, 1);
            List<View> shown = awaitWindows(2);
            assertEquals(2, shown.size());
            View simple = shown.get(0).findViewById(R.id.txt_title) != null ? shown.get(0) : shown.get(1);
            assertEquals("T", ((TextView) simple.findViewById(R.id.txt_title)).getText().toString());
            TextView text = shown.get(shown.get(0) == simple ? 1 : 0).findViewById(R.id.mytview);
            assertEquals(0xFF009FFF, text.getCurrentTextColor()); // no text_color: the default text colour
            assertEquals(0, awaitWindows(0).size()); // gone after notice_duration
            assertTrue(feed.requests.contains("/index.php/control/api/getnotice"));
        }
    }
}
