package com.talmefen.service.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** NotificationService as Android starts it: the one-shot scrolling text, the polled notices, the push commands. */
@RunWith(RobolectricTestRunner.class)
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
}
