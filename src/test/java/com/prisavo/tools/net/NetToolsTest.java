package com.prisavo.tools.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.prisavo.wae.PortalServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.TimeZone;

/** Downloads and plain GETs from a server on this machine; SNTP time from a stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class NetToolsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void downloadsFromLocalServer() throws Exception {
        // 50000 bytes from a fixed seed, so a wrong or short copy shows up in the byte comparison.
        byte[] body = new byte[50000];
        new java.util.Random(7).nextBytes(body);
        try (PortalServer server = new PortalServer(0)) {
            server.put("/app.apk", body);
            server.put("/hello.txt", "hello".getBytes());
            String base = "http://127.0.0.1:" + server.port();
            File dir = tmp.newFolder("d");
            // as the market's Manager downloads an app
            assertTrue(DownloadeUtil.download(app, base + "/app.apk", dir.getPath(), "a.apk", true, new DownloadeUtil.DownloadListener()));
            assertArrayEquals(body, Files.readAllBytes(new File(dir, "a.apk").toPath()));
            // as the Downloader JS object runs it, without a key
            DownloadeUtil util = new DownloadeUtil(base + "/app.apk", dir + "/b.apk");
            // start1 returns true once done, and the rate is then 1.0.
            assertTrue(util.start1());
            assertArrayEquals(body, Files.readAllBytes(new File(dir, "b.apk").toPath()));
            assertEquals(1.0, util.getDownloadRate(), 0);
            assertEquals("hello", HttpUtil.get(base + "/hello.txt"));
            // A missing path gives an empty string, not an exception.
            assertEquals("", HttpUtil.get(base + "/none"));
        }
    }

    @Test
    public void existingFileStaysWithoutOverwrite() throws Exception {
        try (PortalServer server = new PortalServer(0)) {
            server.put("/new.txt", "new".getBytes());
            File dir = tmp.newFolder("d");
            Files.write(new File(dir, "f.txt").toPath(), "old".getBytes());
            String url = "http://127.0.0.1:" + server.port() + "/new.txt";
            // With overwrite false an existing file stays untouched and the call returns false.
            assertFalse(DownloadeUtil.download(app, url, dir.getPath(), "f.txt", false));
            assertEquals("old", new String(Files.readAllBytes(new File(dir, "f.txt").toPath())));
            assertTrue(DownloadeUtil.download(app, url, dir.getPath(), "f.txt", true));
            assertEquals("new", new String(Files.readAllBytes(new File(dir, "f.txt").toPath())));
            // A 404 returns false; the next call shows it left no file, since a no-overwrite
            // download to the same name succeeds.
            assertFalse(DownloadeUtil.download(app, url + "x", dir.getPath(), "g.txt", true));
            assertTrue(DownloadeUtil.download(app, url, dir.getPath(), "g.txt", false));   // the 404 left no file behind
            assertFalse(DownloadeUtil.download(app, url + "x", dir.getPath(), "h.txt", true, new DownloadeUtil.DownloadListener()));
            assertTrue(DownloadeUtil.download(app, url, dir.getPath(), "h.txt", false, new DownloadeUtil.DownloadListener()));
        }
    }

    @Test
    public void ntpTimeFromServerReply() throws Exception {
        final long serverMillis = 1700000000123L;
        final byte[] request = new byte[48];
        try (final DatagramSocket sntp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            Thread answer = new Thread(() -> {
                try {
                    // Answers two requests: one for each NtpUtil call below.
                    for (int i = 0; i < 2; i++) {
                        DatagramPacket in = new DatagramPacket(request, 48);
                        sntp.receive(in);
                        // SNTP reply: mode 4 (server) with version 4, stratum 1.
                        ByteBuffer reply = ByteBuffer.allocate(48).put(0, (byte) 0x24).put(1, (byte) 1);
                        // 2208988800 s lie between the NTP epoch (1900) and the Unix epoch (1970):
                        // 1700000000 + 2208988800 = 3908988800 overflows int, but putInt writes
                        // the same 32 bits, read as unsigned.
                        reply.putInt(40, (int) (serverMillis / 1000 + 2208988800L));
                        // 123 ms × 2^32 / 1000 = 528280977.4, floored to 528280977, which converts
                        // back to 122.99… ms; the +1 makes it 123.
                        reply.putInt(44, (int) (((serverMillis % 1000) << 32) / 1000 + 1));
                        sntp.send(new DatagramPacket(reply.array(), 48, in.getSocketAddress()));
                    }
                } catch (Exception ignored) {
                }
            });
            answer.start();
            java.lang.reflect.Field servers = NtpUtil.class.getDeclaredField("ntpServers");
            servers.setAccessible(true);
            java.util.Arrays.fill((String[]) servers.get(null), "127.0.0.1");
            NtpUtil.ntpPort = sntp.getLocalPort();
            assertEquals(serverMillis, NtpUtil.getNtpTimeOfZone0());
            // The client sent mode 3 (client), version 3, as SNTP requires.
            assertEquals(0x1B, request[0]);
            assertEquals(serverMillis + TimeZone.getDefault().getOffset(serverMillis), NtpUtil.getNtpTimeOfCurZone());
        }
    }
}
