package com.prisavo.wae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.prisavo.keymonitor.KeyMonitorReceiver;
import com.prisavo.wae.cloud.launcher.TvLauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** KeyMonitorReceiver (stored actions) and the launcher's ScreenReceiver. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    @Test
    public void keyValueStartsTheStoredActionWithItsUrl() {
        Application app = RuntimeEnvironment.getApplication();
        // Stores an action and URL under the key "red"; the later arguments are not checked by
        // this test.
        KeyMonitorReceiver.setProperty("red", Intent.ACTION_MAIN, "http://127.0.0.1/red.html", "Red", "d", "7");
        // A key with nothing stored must start no activity.
        app.sendBroadcast(new Intent().setClass(app, KeyMonitorReceiver.class).putExtra("keyValue", "green"));
        // Idling delivers the broadcast before the started activities are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        app.sendBroadcast(new Intent().setClass(app, KeyMonitorReceiver.class).putExtra("keyValue", "red"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        assertEquals("http://127.0.0.1/red.html", started.getStringExtra("url"));
    }

    @Test
    public void screenOffAndOnReachThePageAndBringTheLauncherFront() {
        TvLauncherActivity a = Robolectric.buildActivity(TvLauncherActivity.class).setup().get();
        // Lets the launcher's delayed startup work run; the loop below then drains every activity
        // it started, so the next check sees only what screen-off starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Application app = RuntimeEnvironment.getApplication();
        while (shadowOf(app).getNextStartedActivity() != null) ;
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // Screen-off both calls the page's handler and brings the launcher back to the front;
        // screen-on only calls the page.
        assertEquals("wae.onScreenOff();", shadowOf(a.mainWebView).getLastEvaluatedJavascript());
        assertEquals(TvLauncherActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("wae.onScreenOn();", shadowOf(a.mainWebView).getLastEvaluatedJavascript());
    }
}
