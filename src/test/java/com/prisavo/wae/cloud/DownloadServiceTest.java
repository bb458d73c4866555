package com.prisavo.wae.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.prisavo.wae.PortalServer;
import com.prisavo.wae.cloud.hlsdownloader.HlsRecorderTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** DownloadService: records the down.info entries whose time window is open, stops removed ones. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    /**
     * Writes status/name/down.info; the tests give starttime in seconds, and downpath is the
     * folder that receives the recording.
     */
    static File info(File status, String name, long start, int total, File down, String url) throws Exception {
        File dir = new File(status, name);
        dir.mkdirs();
        Files.write(new File(dir, "down.info").toPath(), ("{\"runname\":\"" + name + "\",\"starttime\":" + start + ",\"total\":"
                + total + ",\"downpath\":\"" + down + "\",\"churl\":\"" + url + "\"}").getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    @Test
    public void anEmptyDownInfoIsSkippedAndTheNextScanIsScheduled() throws Exception {
        File usb = Files.createTempDirectory("usb").toFile(), status = Files.createTempDirectory("tvarec").toFile();
        new File(usb, "disk").mkdir();
        new File(status, "empty").mkdir();
        new File(status, "empty/down.info").createNewFile();
        // downpool is static and shared across tests, so it is cleared before the scan.
        DownloadService.downpool.clear();
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        // Both paths point the service at the temporary directories instead of its own.
        service.usb_root = usb.getPath();
        service.status_path = status.getPath();
        service.onHandleIntent(new Intent(service, DownloadService.class));
        assertTrue(DownloadService.downpool.isEmpty());
        AlarmManager alarms = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
        // Even with nothing to record, the next scan is scheduled at least 29 s ahead.
        assertTrue(shadowOf(alarms).getNextScheduledAlarm().triggerAtTime >= System.currentTimeMillis() + 29_000);
    }

    @Test
    public void recordsOnlyInsideTheWindowAndStopsWhenTheEntryIsRemoved() throws Exception {
        File usb = Files.createTempDirectory("usb").toFile(), status = Files.createTempDirectory("tvarec").toFile();
        new File(usb, "disk").mkdir();
        long now = System.currentTimeMillis() / 1000;
        DownloadService.downpool.clear();
        try (PortalServer s = new PortalServer(0)) {
            HlsRecorderTest.playlist(s, 1, "a");
            String url = "http://127.0.0.1:" + s.port() + "/live/index.m3u8";
            File open = new File(usb, "open"), later = new File(usb, "later"), over = new File(usb, "over");
            // open started 1 s ago with a total of 600; later starts in 100 s; over started 100 s
            // ago with a total of 10, so it ended 90 s ago.
            File openInfo = info(status, "open", now - 1, 600, open, url);
            info(status, "later", now + 100, 600, later, url);
            info(status, "over", now - 100, 10, over, url);
            open.mkdir();
            DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
            service.usb_root = usb.getPath();
            service.status_path = status.getPath();
            service.onHandleIntent(new Intent(service, DownloadService.class));
            // The pool is keyed by the downpath string, and only the open entry is in it.
            assertEquals("[" + open + "]", DownloadService.downpool.keySet().toString());
            File ts = new File(open, "v.ts");
            // Recording runs on its own thread; waits up to 100 x 50 ms for the first segment.
            for (int i = 0; i < 100 && ts.length() == 0; i++)
                Thread.sleep(50);
            assertEquals("A", new String(Files.readAllBytes(ts.toPath()), StandardCharsets.UTF_8));
            AlarmManager alarms = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
            assertTrue(shadowOf(alarms).getNextScheduledAlarm().triggerAtTime >= System.currentTimeMillis() + 29_000);
            DownloadService.DownThr thr = DownloadService.downpool.get(open.toString());
            // Removing the entry's status folder makes the next scan drop it from the pool and set
            // its worker's stop_flag.
            new File(openInfo, "down.info").delete();
            openInfo.delete();
            service.onHandleIntent(new Intent(service, DownloadService.class));
            assertTrue(DownloadService.downpool.isEmpty() && thr.worker.stop_flag);
        }
    }
}
