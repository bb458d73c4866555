package com.prisavo.wae.jsobject;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.prisavo.wae.PortalServer;
import com.prisavo.wae.WaeEventSender;
import com.prisavo.wae.jsobject.Utils.Alarm2;
import com.prisavo.wae.jsobject.Utils.Utils;
import com.prisavo.wae.tvapp.TvAppActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The Engine objects are created the way the page creates them, and their answers to the page are
 * awaited as script text.
 */
public class EngineObjectsTest extends PageTest {

    @Test
    public void activatorRefusesWithoutValidLicence() throws Exception {
        Activator act = create("Activator");
        assertFalse(act.has_default_setting());
        assertFalse(act.use_default_setting());
        File dir = new File(activity.getFilesDir(), "tva");
        dir.mkdirs();
        // The licence line keys on the device ID, lowercased and without its first character.
        String id = new com.prisavo.tools.DeviceIDUtil(activity).getDeviceID().toLowerCase().substring(1);
        // A licence line for this device in the id:40-hex:url form, whose hex part was not issued
        // for it. It must be refused both from the file and from a served list.
        String forged = id + ":0123456789abcdef0123456789abcdef01234567:http://127.0.0.1/\n";
        Files.write(new File(dir, "tva_lic.lic").toPath(), forged.getBytes());
        // has_default_setting only sees that a licence file is there. use_default_setting still
        // refuses the line in it.
        assertTrue(act.has_default_setting());
        assertFalse(act.use_default_setting());
        try (PortalServer licences = new PortalServer(0)) {
            licences.put("/lic.lst", forged.getBytes());
            act.checkLicense_by_url("http://127.0.0.1:" + licences.port() + "/lic.lst");
            // A served list holding the same line ends in onFail, with a message naming the
            // licence.
            assertTrue(awaitJs(".onFail(").contains("license"));
            // A list the server does not have ends in onError, not onFail.
            act.checkLicense_by_url("http://127.0.0.1:" + licences.port() + "/none.lst");
            awaitJs(".onError(");
        }
        // No check above may store auth_chksum. Only set_serverurl_onetime stores it, as
        // "onetime".
        assertEquals("", activity.getSharedPreferences("JS_CONFIG", 0).getString("auth_chksum", ""));
        assertTrue(act.set_serverurl_onetime("http://127.0.0.1:1/"));
        assertEquals("onetime", activity.getSharedPreferences("JS_CONFIG", 0).getString("auth_chksum", ""));
    }

    @Test
    public void applicationAndAppManagerDescribeApps() throws Exception {
        Application app = create("Application");
        android.content.pm.PackageManager pm = activity.getPackageManager();
        // getIconPath writes the app's icon to a file, so the package manager needs an icon to
        // hand out.
        shadowOf(pm).setApplicationIcon(activity.getPackageName(), activity.getDrawable(com.talmefen.ott.v2017.R.drawable.app_icon));
        assertEquals("com.talmefen.ott.v2017", app.getPackageName());
        assertEquals("5.0.31", app.versionName());
        assertEquals("TV Launcher", app.getAppName());
        assertTrue(new File(app.getIconPath()).length() > 0);
        // The result reaches the caller under the "CONTENT" extra, and the activity finishes once
        // the looper runs.
        app.finishWithResult("bye");
        idle();
        assertTrue(activity.isFinishing());
        assertEquals("bye", shadowOf(activity).getResultIntent().getStringExtra("CONTENT"));

        AppManager apps = create("AppManager");
        assertTrue(apps.isInstalled("com.talmefen.ott.v2017"));
        assertFalse(apps.isInstalled("no.such.app"));
        // The package manager here knows only this app, so it is entry 0 and the count is 1.
        assertEquals(1, apps.getInstalledAppCount());
        assertEquals("com.talmefen.ott.v2017", new JSONObject(apps.getInstalledAppInfo(0)).getString("apk_name"));
        assertTrue(apps.getInstalledApps().contains("com.talmefen.ott.v2017"));
    }

    @Test
    public void appStatusOutsideTheLauncherAndAfterBoot() throws Exception {
        AppStatus st = create("AppStatus");
        assertFalse(st.isLoading());
        // Outside the launcher, waitLoad answers the page with onFail.
        st.waitLoad();
        awaitJs(".onFail(");
        // isFirstLoadAfterBoot is true once only: the second call is false.
        assertTrue(st.isFirstLoadAfterBoot());
        assertFalse(st.isFirstLoadAfterBoot());
    }

    @Test
    public void cryptUtilsRoundTripAndServeDecrypted() throws Exception {
        CryptUtil c = create("CryptUtil");
        String secret = c.encrypt("k", "hello tv");
        assertNotEquals("hello tv", secret);
        assertEquals("hello tv", c.descrypt("k", secret));
        assertEquals("hello tv", CryptUtilS.descrypt("k", CryptUtilS.encrypt("k", "hello tv")));
        // CryptUtilS's methods are static. Creating it only checks that the page may create it.
        create("CryptUtilS");

        File plain = new File(activity.getCacheDir(), "plain.txt"), enc = new File(activity.getCacheDir(), "www/enc.bin");
        Files.write(plain.toPath(), "stream body".getBytes());
        // encryptFile returns true on starting and reports the end to the page with onSuccess.
        assertTrue(c.encryptFile("k", plain.getPath(), enc.getPath()));
        awaitJs(".onSuccess(");
        assertFalse(new String(Files.readAllBytes(enc.toPath())).contains("stream"));
        int port = freePort();
        // The server decrypts with the key as it serves the files under the directory, so a GET
        // returns the plain text.
        assertTrue(c.startServer("k", port, enc.getParent()));
        assertEquals("stream body", httpGet(port, "/enc.bin"));
        try (PortalServer origin = new PortalServer(0)) {
            origin.put("/movie.ts", "movie bytes".getBytes());
            assertTrue(c.downloadTo("k", "http://127.0.0.1:" + origin.port() + "/movie.ts", enc.getParent() + "/movie.ts"));
            // onSuccess carries the target path, then a number.
            assertTrue(awaitJs(".onSuccess(").matches(".*movie.ts\"\\),\\d+\\], type.*"));
        }
        // The downloaded file is served back through the server started with the same key, so it
        // reads as the origin's bytes.
        assertEquals("movie bytes", httpGet(port, "/movie.ts"));

        File s = new File(enc.getParent(), "s.bin");
        assertTrue(CryptUtilS.encryptFile("k2", plain.getPath(), s.getPath()));
        // CryptUtilS sends the page no event, so this waits up to 50 × 20 ms = 1 s for the file to
        // appear.
        for (int i = 0; i < 50 && !s.exists(); i++)
            Thread.sleep(20);
        int port2 = freePort();
        assertTrue(CryptUtilS.startServer("k2", port2, enc.getParent()));
        assertEquals("stream body", httpGet(port2, "/s.bin"));
    }

    @Test
    public void devicesDescribeThisBox() throws Exception {
        Devices d = create("Devices");
        assertTrue(new JSONObject(d.getSystemDisplayInfo()).getInt("width") > 0);
        assertEquals("1.3.0", d.getWaeVersion());
        // The ID starts with its type letter. After the "WLAN" type is chosen, L no longer starts
        // it.
        assertTrue(d.getDeviceID().matches("[LWA].*"));
        d.setDeivceIDType("WLAN");
        assertTrue(d.getDeviceID().matches("[WA].*"));
        assertTrue(d.getStatusBarHeight() > 0);
        // isWifiUp is called only to show it does not throw. Its answer depends on the host.
        d.isWifiUp();
        assertNotNull(d.getWifiIP());
    }

    @Test
    public void keysReachThePage() throws Exception {
        EventListener el = create("EventListener");
        // The key code is passed as a decimal string.
        el.add("" + KeyEvent.KEYCODE_0);
        // true means the view consumed the key, which it does for a listened key.
        assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0)));
        assertTrue(awaitJs(".onKeyEvent(").contains("[" + KeyEvent.KEYCODE_0 + "]"));

        RawKey raw = create("RawKey");
        raw.listen(KeyEvent.KEYCODE_0);
        assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0)));
        assertTrue(awaitJs(".onKeyDown(").contains("[" + KeyEvent.KEYCODE_0 + "]"));
        EventTransition tr = create("EventTransition");
        tr.addKeyTransition(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2);
        // With these transitions set, a touch down reaches the page as a DPAD_CENTER key.
        tr.setKongshuTransition();
        el.add("" + KeyEvent.KEYCODE_DPAD_CENTER);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(awaitJs(".onKeyEvent(").contains("[" + KeyEvent.KEYCODE_DPAD_CENTER + "]"));
        // The transitions are cleared so they do not carry into later dispatches of this view.
        tr.clear();
    }

    @Test
    public void touchesReachTheView() throws Exception {
        final List<Integer> actions = new ArrayList<>();
        view.setOnTouchListener((v, e) -> actions.add(e.getAction()));
        EventSender es = create("EventSender");
        es.sendClickLocal(10, 10);
        EventTest et = create("EventTest");
        et.sendViewClick(20, 20);
        idle();
        // Each click is a down then an up (ACTION_DOWN 0, ACTION_UP 1): one click from
        // EventSender, one from EventTest.
        assertEquals(List.of(0, 1, 0, 1), actions);
    }

    /** Test host: Robolectric drops input injected through Instrumentation, so what the sender is asked for is recorded
     *  (by a sender of this test's own, leaving the app's shared one to other tests). */
    @Implements(WaeEventSender.class)
    public static class RecordingEventSender {
        /**
         * Static, so the shadow's instances and the test share the record.
         */
        static final List<String> posted = new ArrayList<>();
        @Implementation protected static WaeEventSender getEventSender() { return new WaeEventSender(); }
        /**
         * Only the first key of the array is recorded.
         */
        @Implementation protected void postKeyEvent(int[] keys) { posted.add("key " + keys[0]); }
        @Implementation protected void postLongPressPointerEvent(int x, int y) { posted.add("press " + x + "," + y); }
        @Implementation protected void postPointerEvent(int x, int y, int w, int h) { posted.add("move " + x + "," + y + "," + w + "," + h); }
    }

    @Test
    @Config(shadows = RecordingEventSender.class, instrumentedPackages = "com.prisavo.wae.WaeEventSender")
    public void inputEventInjectsKeysAndTouches() {
        InputEvent in = create("InputEvent");
        in.sendKey(KeyEvent.KEYCODE_0);
        in.sendTouchClick(5, 6);
        in.sendTouchMove(1, 2, 3, 4);
        // KEYCODE_0 is 7, so sendKey(KEYCODE_0) records "key 7".
        assertEquals(List.of("key 7", "press 5,6", "move 1,2,3,4"), RecordingEventSender.posted);
    }

    @Test
    public void sensorsReportValues() {
        SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager ssm = shadowOf(sm);
        Sensor acc = org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        ssm.addSensor(acc);
        GSenser g = create("GSenser");
        // create takes the sensor type as a decimal string and returns true once it is listening.
        assertTrue(g.create("" + Sensor.TYPE_ACCELEROMETER));
        ssm.sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder(acc, new float[] { 1f, 2f, 9.5f }).build());
        // The z value is the third of the event's values {1, 2, 9.5}.
        assertEquals(9.5f, g.getAccelerometerValueZ(), 0f);
    }

    @Test
    public void idleAlarmFiresAfterIdleSeconds() throws Exception {
        IdleChecker ic = create("IdleChecker");
        assertTrue(ic.setIdleAlarm(5));
        // The idle time is reckoned from lastActivedSecond, so moving it back 6 s makes 6 s of
        // idleness pass the 5 s alarm.
        activity.lastActivedSecond -= 6; // no input for 6 s of wall-clock time
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // The alarm event's first argument is false.
        assertTrue(awaitJs(".onIdleAlarm(").contains("[false,"));
        assertTrue(ic.getIdleTime() >= 5);
        ic.showExitDialog();
        // The exit dialog is left unanswered. After 31 s of looper time the activity is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tvAppOpensTheWebApp() {
        TvApp tv = create("TvApp");
        tv.startViewport("app/index.html", 1280);
        idle();
        Intent it = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.talmefen.cloud.wae.OPEN", it.getAction());
        assertEquals(TvAppActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(1280, it.getIntExtra("viewport", 0));
        TvAppActivity app = org.robolectric.Robolectric.buildActivity(TvAppActivity.class, it).create().get();
        // The relative page path is loaded from the app's assets under html/init.
        assertEquals("file:/android_asset/html/init/app/index.html", shadowOf(app.views.getFirst()).getLastLoadedUrl());
    }

    @Test
    public void mediaEventsAndAlarms() throws Exception {
        Intent mount = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///mnt/usb1"));
        int receivers = shadowOf(activity.getApplication()).getReceiversForIntent(mount).size();
        create("mediaEvent");
        create("mediaEvent"); // the page's last mediaEvent is the one that hears
        // Two creations add one receiver, so the earlier mediaEvent no longer listens.
        assertEquals(receivers + 1, shadowOf(activity.getApplication()).getReceiversForIntent(mount).size());
        activity.sendBroadcast(mount);
        assertTrue(awaitJs(".onMounted(").contains("usb1"));

        create("Utils.Utils");
        assertEquals("9dd4e461268c8034f5c8564e155c67a6", Utils.md5("x"));
        Alarm2 alarm = create("Utils.AlarmEvent");
        alarm.setIntentByPackageAndClass(activity.getPackageName(), "com.prisavo.wae.jsobject.Utils.AlarmEvent$AlarmEventReceiver");
        alarm.setPendingBroadcast();
        assertTrue(alarm.startInternval(60));
        ShadowAlarmManager am = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // startInternval takes seconds: 60 s repeats every 60000 ms.
        assertEquals(60000, am.getNextScheduledAlarm().getIntervalMs());
        com.prisavo.wae.jsobject.Utils.Alarm later = create("Utils.Alarm");
        later.putExtra("k", "v");
        later.startDelayed(30);
        // startDelayed schedules an RTC_WAKEUP alarm.
        assertEquals(AlarmManager.RTC_WAKEUP, am.peekNextScheduledAlarm().type);
        com.prisavo.wae.jsobject.Utils.Intent2 now = create("Utils.Intent2");
        now.setIntentByAction("com.talmefen.cloud.wae.OPEN");
        assertTrue(now.putExtra("url", "u"));
        assertTrue(now.start());
        // The extra put on Intent2 reaches the started activity.
        assertEquals("u", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
    }

    static int freePort() throws Exception {
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static boolean listening(int port) {
        try (java.net.Socket s = new java.net.Socket("127.0.0.1", port)) {
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    static String httpGet(int port, String path) throws Exception {
        // Servers start on other threads, so a refused connection is retried every 100 ms. The
        // 52nd refusal (about 5 s) is thrown, and other I/O errors are not retried.
        for (int i = 0; ; i++) {
            try {
                java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + port + path).openConnection();
                return new String(c.getInputStream().readAllBytes());
            } catch (java.net.ConnectException e) {
                if (i > 50) throw e;
                Thread.sleep(100);
            }
        }
    }
}
