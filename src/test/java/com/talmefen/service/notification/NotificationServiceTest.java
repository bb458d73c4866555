package com.talmefen.service.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.prisavo.wae.PortalServer;
import com.prisavo.wae.cloud.launcher.TvLauncherActivity;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** NotificationService as Android starts it: the one-shot scrolling text, the polled notices, the push commands. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowXml.class, ShadowWaeEventSender.class}, instrumentedPackages = "com.prisavo.wae.WaeEventSender")
public class NotificationServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private List<View> windows() {
        // This is a copy, so a list the caller holds does not change as windows come and go.
        return new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews());
    }

    /** Idles the main looper until the window count is n (the service works on its own threads). */
    private List<View> awaitWindows(int n) throws InterruptedException {
        // It runs at most 200 rounds of 100 ms looper time plus 25 ms real sleep, about 20 s and 5
        // s. On timeout the caller's size assert fails.
        for (int i = 0; i < 200 && windows().size() != n; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real sleep gives the service's own threads time to post to the main looper.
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
        // Every extra is a string. The duration "3" is checked against the 4 s advanced below.
        Intent intent = new Intent(app, NotificationService.class).putExtra("scrolltext", "1")
                .putExtra("pos", "top").putExtra("title", "Hello ").putExtra("text", "world").putExtra("duration", "3");
        Robolectric.buildService(NotificationService.class, intent).create().startCommand(0, 1);
        List<View> shown = awaitWindows(1);
        assertEquals(1, shown.size());
        // This advances one second past the duration. The view taken before its removal can still
        // be inspected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        TextView text = shown.get(0).findViewById(R.id.mytview);
        // Title and text are joined as given, and only the leading text and spaces are fixed.
        assertTrue(text.getText().toString().startsWith("Hello world   "));
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals(0, awaitWindows(0).size());
    }

    @Test
    public void scrollTextAtTheSideGoesAwayAfterItsDuration() throws Exception {
        warmUp();
        Intent intent = new Intent(app, NotificationService.class).putExtra("scrolltext", "1")
                .putExtra("pos", "left").putExtra("title", "Hello ").putExtra("text", "world").putExtra("duration", "3");
        Robolectric.buildService(NotificationService.class, intent).create().startCommand(0, 1);
        // For the side position only the showing and the removal are checked.
        assertEquals(1, awaitWindows(1).size());
        assertEquals(0, awaitWindows(0).size());
    }

    @Test
    public void polledNoticesShownForTheSetDuration() throws Exception {
        // Begin and end span the present. The copy ending 21/01/01 has already passed.
        String marquee = " type=\"3\" begin=\"20/01/01 00:00:00\" end=\"99/01/01 00:00:00\" title=\"\" content=\"M\""
                + " position=\"3\" bj_color=\"#000000\" bj_transparency=\"0.5\"/>";
        try (PortalServer feed = new PortalServer(0)) {
            // There are four entries but only two are shown: id 1 (type 2, simple) and the first
            // id 2 (type 3, marquee).
            feed.put("/index.php/control/api/getnotice", ("<notices><data id=\"1\" type=\"2\" begin=\"20/01/01 00:00:00\""
                    + " end=\"99/01/01 00:00:00\" title=\"T\" content=\"C\" text_color=\"#FF0000\" bj_color=\"#000000\""
                    + " bj_transparency=\"0.5\"/><data id=\"2\"" + marquee + "<data id=\"2\"" + marquee // duplicate: dropped
                    + "<data id=\"3\"" + marquee.replace("99/01/01", "21/01/01") + "</notices>").getBytes("UTF-8")); // expired
            // The service finds the feed through mainhosturl. commit writes it before the service
            // starts.
            app.getSharedPreferences("JS_CONFIG", 0).edit().putString("mainhosturl", "http://127.0.0.1:" + feed.port() + "/").commit();
            // A short notice_duration keeps the removal within awaitWindows's bound.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("notice_duration", 1).commit();
            Robolectric.buildService(NotificationService.class, new Intent(app, NotificationService.class)).create().startCommand(0, 1);
            List<View> shown = awaitWindows(2);
            assertEquals(2, shown.size());
            // Window order is not fixed, so the simple notice is the one that has txt_title.
            View simple = shown.get(0).findViewById(R.id.txt_title) != null ? shown.get(0) : shown.get(1);
            assertEquals("T", ((TextView) simple.findViewById(R.id.txt_title)).getText().toString());
            TextView text = shown.get(shown.get(0) == simple ? 1 : 0).findViewById(R.id.mytview);
            assertEquals(0xFF009FFF, text.getCurrentTextColor()); // no text_color: the default text colour
            assertEquals(0, awaitWindows(0).size()); // gone after notice_duration
            assertTrue(feed.requests.contains("/index.php/control/api/getnotice"));
        }
    }

    @Test
    public void polledNoticeWithoutTransparencyIsShown() throws Exception {
        try (PortalServer feed = new PortalServer(0)) {
            feed.put("/index.php/control/api/getnotice", ("<notices><data id=\"1\" type=\"2\" begin=\"20/01/01 00:00:00\""
                    + " end=\"99/01/01 00:00:00\" title=\"T\" content=\"C\"/></notices>").getBytes("UTF-8")); // no bj_transparency
            app.getSharedPreferences("JS_CONFIG", 0).edit().putString("mainhosturl", "http://127.0.0.1:" + feed.port() + "/").commit();
            Robolectric.buildService(NotificationService.class, new Intent(app, NotificationService.class)).create().startCommand(0, 1);
            // A notice lacking bj_transparency must still be shown.
            List<View> shown = awaitWindows(1);
            assertEquals(1, shown.size());
            assertEquals("T", ((TextView) shown.get(0).findViewById(R.id.txt_title)).getText().toString());
        }
    }

    /** Stand-in push server end: Engine.IO 3 / Socket.IO 2 frames over MockWebServer's WebSocket. */
    private static class PushPeer extends WebSocketListener {
        final BlockingQueue<String> fromDevice = new LinkedBlockingQueue<>();
        volatile WebSocket socket;

        @Override
        public void onOpen(WebSocket s, okhttp3.Response r) {
            // The Engine.IO open packet goes first, then the Socket.IO connect "40". socket is set
            // last, and newMsg runs only after the login has come back.
            s.send("0{\"sid\":\"s1\",\"upgrades\":[],\"pingInterval\":25000,\"pingTimeout\":60000}");
            s.send("40");
            socket = s;
        }

        @Override
        public void onMessage(WebSocket s, String text) {
            fromDevice.add(text);
        }

        void newMsg(String json) { // sent as the server sends it: HTML entities
            // A "42" event frame whose second element is the message as a string, not an object.
            socket.send("42" + new JSONArray().put("new_msg").put(json.replace("\"", "&quot;")));
        }
    }

    // Polls as awaitWindows does until what gives non-null, and gives null after 200 rounds.
    private <T> T await(java.util.concurrent.Callable<T> what) throws Exception {
        T v = null;
        for (int i = 0; i < 200 && (v = what.call()) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }
        return v;
    }

    @Test
    public void pushCommandsAfterLogin() throws Exception {
        List<Integer> keys = ShadowWaeEventSender.keys;
        PushPeer peer = new PushPeer();
        try (MockWebServer push = new MockWebServer()) {
            push.enqueue(new MockResponse().withWebSocketUpgrade(peer));
            push.start(InetAddress.getByName("127.0.0.1"), 0);
            Robolectric.buildService(NotificationService.class, new Intent(app, NotificationService.class)
                    .putExtra("message_server", "http://127.0.0.1:" + push.getPort()).putExtra("session_id", "dev1"))
                    .create().startCommand(0, 1);
            // The device's first frame must be the login carrying the session_id. After 20 s poll
            // gives null and the equality fails.
            assertEquals("42[\"login\",\"dev1\"]", peer.fromDevice.poll(20, TimeUnit.SECONDS));
            ShadowApplication sa = shadowOf(app);
            peer.newMsg("{'cmd':'cast','sender':'p1','msg':'a&amp;b'}".replace('\'', '"'));
            Intent cast = await(() -> sa.getBroadcastIntents().isEmpty() ? null : sa.getBroadcastIntents().get(0));
            assertEquals("com.talmefen.pushmessage", cast.getAction());
            // &amp; comes back as &, so entities inside the message are decoded too.
            assertEquals("a&b", cast.getStringExtra("msg"));
            peer.newMsg("{'cmd':'open','url':'http://x/a.html'}".replace('\'', '"'));
            Intent open = await(sa::getNextStartedActivity);
            assertEquals("com.talmefen.cloud.wae.OPEN", open.getAction());
            assertEquals("http://x/a.html", open.getStringExtra("url"));
            peer.newMsg("{'cmd':'play','url':'http://x/v.m3u8'}".replace('\'', '"'));
            Intent play = await(sa::getNextStartedActivity);
            assertEquals("com.prisavo.player.hvod", play.getAction());
            assertEquals("http://x/v.m3u8", play.getStringExtra("URLS"));
            peer.newMsg("{'cmd':'reboot','sender':'p1'}".replace('\'', '"')); // unknown: ignored
            peer.newMsg("{'cmd':'key','sender':'p1','key':21}".replace('\'', '"')); // not connected: refused
            peer.newMsg("{'cmd':'connect','sender':'p1','info':'phone'}".replace('\'', '"'));
            peer.newMsg("{'cmd':'key','sender':'p1','key':22}".replace('\'', '"'));
            // Key 21 came before connect, so 22 is the first key recorded.
            assertEquals(Integer.valueOf(22), await(() -> keys.isEmpty() ? null : keys.get(0)));
            // A confirm from a new sender raises a dialog. The positive button admits p2, so its
            // key 23 goes through.
            peer.newMsg("{'cmd':'confirm','sender':'p2','info':'tablet'}".replace('\'', '"'));
            AlertDialog confirm = await(() -> (AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            peer.newMsg("{'cmd':'key','sender':'p2','key':23}".replace('\'', '"'));
            assertEquals(Integer.valueOf(23), await(() -> keys.size() < 2 ? null : keys.get(1)));
            assertEquals(List.of(22, 23), keys);
            // Only the cast broadcast and the open and play starts happened. reboot started
            // nothing.
            assertEquals(1, sa.getBroadcastIntents().size());
            assertEquals(null, sa.getNextStartedActivity());
        }
    }

    @Test
    public void launcherBootNetworkAndSettingsScreenStartTheService() {
        // isRunning is static, so it is cleared before the four start paths run.
        NotificationService.isRunning = false;
        Robolectric.buildActivity(TvLauncherActivity.class).setup();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildActivity(NotificationActivity.class).setup();
        int notification = 0;
        // Only starts that resolve to NotificationService count, since the launcher may start
        // other services.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
            if (NotificationService.class.getName().equals(app.getPackageManager().resolveService(started, 0).serviceInfo.name))
                notification++;
        // Four starts: the launcher, boot, connectivity and settings-screen paths.
        assertEquals(4, notification);
    }
}
