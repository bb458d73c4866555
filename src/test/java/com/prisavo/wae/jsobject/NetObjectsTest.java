package com.prisavo.wae.jsobject;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.view.View;

import com.prisavo.view.ProgressView;
import com.prisavo.wae.PortalServer;
import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaeWebView;
import com.prisavo.wae.jsobject.Net.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;

public class NetObjectsTest extends PageTest {

    @Test
    public void httpClientsOverlayIsNotKeptPastItsScreen() throws Exception {
        try (PortalServer server = new PortalServer(0)) {
            server.put("/a.json", "{\"a\":1}".getBytes());
            String url = "http://127.0.0.1:" + server.port() + "/a.json";
            ((HttpClient) create("Net.HttpClient")).getWithSync(url);
            assertSame(activity, activity.getRootView().findViewById(1).getContext());
            controller.pause().stop().destroy();
            View kept = ProgressView.getCreatedProgressView();
            assertTrue("the destroyed screen's overlay is kept", kept == null || kept.getContext() != activity);
            WaeActivity next = Robolectric.buildActivity(WaeActivity.class).setup().get();
            ((HttpClient) new WaeWebView(next).jsObjectHelper._create("Net.HttpClient")).getWithSync(url);
            assertSame(next, next.getRootView().findViewById(1).getContext());
        }
    }

    @Test
    public void httpClientSyncAsyncAndErrors() throws Exception {
        try (PortalServer server = new PortalServer(0)) {
            server.put("/a.json", "{\"a\":1}".getBytes());
            String base = "http://127.0.0.1:" + server.port();
            HttpClient hc = create("Net.HttpClient");
            assertEquals("{\"a\":1}", hc.getWithSync(base + "/a.json"));
            assertFalse(hc.isError());
            assertEquals("", hc.getWithSync(base + "/missing"));
            assertTrue(hc.isError());

            hc.getWithAsync(base + "/a.json");
            String done = awaitJs(".onComplete(");
            assertTrue(done, done.contains(",200,decodeURIComponent(\"%7B%22a%22%3A1%7D\")], type"));
            hc.getWithAsync(base + "/missing");
            assertTrue(awaitJs(".onError(").contains(",404,decodeURIComponent(\"ResponseCode%20Error\")], type"));
            int closed = EngineObjectsTest.freePort();
            hc.getWithAsync("http://127.0.0.1:" + closed + "/x");
            String err = awaitJs(".onError(");
            assertTrue(err, err.matches(".*,-1,decodeURIComponent\\(\"Connection%20Failed\"\\),\\[.+\\]\\], type.*"));

            server.put("/b.txt", "b".getBytes());
            hc.getWithAsync2(base + "/b.txt");
            assertTrue(awaitJs(".onComplete(").contains(",200,'b']"));
            server.put("/b.txt", "new".getBytes());
            hc.getWithAsync2(base + "/b.txt");
            assertTrue(awaitJs(".onComplete(").contains(",0,'b']"));
            assertEquals("{\"a\":1}", hc.sendPostSync(base + "/a.json", "text/plain", "q=1"));
            hc.check(base + "/a.json", 2);
            awaitJs(".onCheckOK(");
            File saved = new File(activity.getCacheDir(), "dl/a.json");
            hc.downloadTo(base + "/a.json", saved.getPath());
            awaitJs(".onSuccess(");
            assertEquals("{\"a\":1}", new String(Files.readAllBytes(saved.toPath())));
        }
    }

    @Test
    public void downloaderAndMirrorChooser() throws Exception {
        try (PortalServer server = new PortalServer(0)) {
            server.put("/live.m3u8", "#EXTM3U\n#EXTINF:10,\nseg1.ts\n".getBytes());
            String base = "http://127.0.0.1:" + server.port();
            Downloader dl = create("Net.Downloader");
            File to = new File(dl.downloadToSharedInnerFlash(base + "/live.m3u8"));
            assertTrue(awaitJs(".onSuccess(").contains("live.m3u8"));
            assertTrue(new String(Files.readAllBytes(to.toPath())).startsWith("#EXTM3U"));
            dl.setKey("k");
            dl.downloadTo(base + "/live.m3u8", to.getPath() + ".enc");
            awaitJs(".onSuccess(");
            assertFalse(new String(Files.readAllBytes(new File(to.getPath() + ".enc").toPath())).contains("EXTM3U"));
            dl.descryptCopy(to.getPath() + ".enc", to.getPath() + ".dec");
            assertEquals(Files.readString(to.toPath()), Files.readString(new File(to.getPath() + ".dec").toPath()));

            HLSChooser ch = create("Net.HLSChooser");
            try (java.net.ServerSocket silent = new java.net.ServerSocket(0)) { // fails by read timeout (1 s), after the live one answered
                ch.add("http://127.0.0.1:" + silent.getLocalPort() + "/live.m3u8");
                ch.add(base + "/live.m3u8");
                ch.choose();
                assertTrue(awaitJs(".onResponse(").contains(",1,"));
                Thread.sleep(1500);
                idle();
                assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains(".onResponse("));
            }
            ch.clear();
            ch.add(base + "/missing.m3u8");
            ch.choose();
            assertTrue(awaitJs(".onError(").contains("'Over'"));
            Thread.sleep(5200); // past the choose's 5 s timeout: one answer only
            idle();
            assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("'Over'"));
        }
    }

    @Test
    public void httpMonitorTellsThePageOfNewItems() throws Exception {
        try (PortalServer server = new PortalServer(0)) {
            server.put("/notes", "{\"data\":{\"list\":[{\"type\":\"news\",\"title\":\"Hello\"},{\"type\":\"ad\",\"title\":\"x\"}]}}".getBytes());
            HttpMonitor mon = create("Net.HttpMonitor");
            mon.setMonitorUrl("http://127.0.0.1:" + server.port() + "/notes");
            mon.setInterval(60);
            mon.start(); // no filter: any change of the document is new
            ShadowAlarmManager am = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
            ShadowAlarmManager.ScheduledAlarm alarm = am.getNextScheduledAlarm();
            assertEquals(60000, alarm.getIntervalMs());
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            Robolectric.buildService(HttpMonitor.HttpMonitorService.class, fired).create().startCommand(0, 1);
            awaitJs(".onNew(");
            assertTrue(mon.hasNew());
            mon.clearNew();
            mon.setJSONFilter("list", "type", "news");
            mon.start();
            Robolectric.buildService(HttpMonitor.HttpMonitorService.class, fired).create().startCommand(0, 1);
            awaitJs(".onNew(");
            assertTrue(mon.hasNew());
        }
    }

    @Test
    public void browserAndNetSpeed() throws Exception {
        Browser b = create("Net.Browser");
        b.setUserAgent("TV/1");
        assertEquals("TV/1", b.userAgent());
        NetSpeed ns = create("Net.NetSpeed");
        ns.setTotalMode(true);
        ns.resetSpeed();
        org.robolectric.shadows.ShadowTrafficStats.setTotalRxBytes(1000000);
        Thread.sleep(1100);
        assertTrue(ns.getDownloadSpeed() > 0);
    }

    @Test
    public void localServersServeFilesAndRelayHls() throws Exception {
        File root = new File(activity.getCacheDir(), "www");
        root.mkdirs();
        Files.write(new File(root, "a.txt").toPath(), "file".getBytes());
        HttpServer hs = create("HttpServer");
        hs.setRoot(root.getPath());
        hs.setScriptPrefix("/api/");
        hs.setContentMap("/api/x", "mapped");
        int port = EngineObjectsTest.freePort();
        assertTrue(hs.startServer(port));
        assertEquals("file", EngineObjectsTest.httpGet(port, "/a.txt"));
        assertTrue(EngineObjectsTest.httpGet(port, "/api/x").contains("mapped"));
        assertTrue(awaitJs(".onRequest(").contains("api"));
        try {
            EngineObjectsTest.httpGet(port, "/../www/../../a.txt");
            fail();
        } catch (java.io.FileNotFoundException expected) {
        }
        HttpServer plain = create("HttpServer"); // no script prefix: every path is a file under the root
        plain.setRoot(root.getPath());
        int plainPort = EngineObjectsTest.freePort();
        assertTrue(plain.startServer(plainPort));
        assertEquals("file", EngineObjectsTest.httpGet(plainPort, "/a.txt"));

        try (PortalServer upstream = new PortalServer(0)) {
            upstream.put("/hls/live.m3u8", "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:5\n#EXTINF:10,\ns5.ts\n#EXTINF:10,\ns6.ts\n".getBytes());
            upstream.put("/hls/s5.ts", "AAAA".getBytes());
            upstream.put("/hls/s6.ts", "BBBB".getBytes());
            HttpTsServer ts = create("HttpTsServer");
            int tsPort = EngineObjectsTest.freePort();
            assertTrue(ts.start(tsPort));
            String local = ts.getLocalUrl("http://127.0.0.1:" + upstream.port() + "/hls/live.m3u8");
            assertTrue(local.startsWith("http://127.0.0.1:" + tsPort + "/hls2ts/t.ts?url="));
            for (int i = 0; i < 50 && !EngineObjectsTest.listening(tsPort); i++)
                Thread.sleep(100);
            try (java.io.InputStream in = new java.net.URL(local).openStream()) {
                assertEquals("AAAABBBB", new String(in.readNBytes(8)));
            }
        }
    }
}
