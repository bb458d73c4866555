package com.talmefen.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fi.iki.elonen.NanoHTTPD;

import net.fs.client.FSClient;

import org.junit.After;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** The tunnels, proxies, SimpleServer and FSClient relaying between 127.0.0.1 sockets on port 0. */
public class ServersTest {
    private final List<ServerSocket> open = new CopyOnWriteArrayList<>();

    /** An HTTP/1.0 origin answering set paths in one write, recording the paths asked for. */
    class Origin {
        final Map<String, String> files = new ConcurrentHashMap<>();
        final List<String> asked = new CopyOnWriteArrayList<>();
        final ServerSocket ss;

        Origin() throws IOException {
            this(new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")));
        }

        Origin(ServerSocket ss) {
            this.ss = ss;
            open.add(ss);
            Thread t = new Thread(() -> {
                while (true)
                    try (Socket s = ss.accept()) {
                        String path = head(s.getInputStream()).split(" ")[1];
                        asked.add(path);
                        String body = files.get(path);
                        s.getOutputStream().write((body == null ? "HTTP/1.0 404 NF\r\n\r\n"
                                : "HTTP/1.0 200 OK\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
                    } catch (IOException e) {
                        if (ss.isClosed())
                            return;
                    }
            });
            t.setDaemon(true);
            t.start();
        }

        int port() {
            return ss.getLocalPort();
        }
    }

    static String head(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && !sb.toString().endsWith("\r\n\r"))
            sb.append((char) c);
        return sb.toString();
    }

    /** GET over a raw socket; the body, or null when the server closed without answering. */
    static String get(int port, String path) throws IOException {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(10000);
            s.getOutputStream().write(("GET " + path + " HTTP/1.0\r\nHost: 127.0.0.1\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            InputStream in = s.getInputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; )
                all.write(buf, 0, n);
            String r = all.toString("UTF-8");
            return r.isEmpty() ? null : r.substring(r.indexOf("\r\n\r\n") + 4);
        }
    }

    private <T extends TunnelServerNoSSL> T started(T t) throws IOException {
        t.start();
        open.add(t.mServerSocket);
        return t;
    }

    @After
    public void close() throws IOException {
        for (ServerSocket s : open)
            s.close();
    }

    @Test
    public void tunnelAndChannelProxyRelay() throws Exception {
        Origin origin = new Origin();
        origin.files.put("/ch/a.txt", "hello");
        TunnelServerNoSSL tunnel = started(new TunnelServerNoSSL("127.0.0.1", 0));
        tunnel.setDst("127.0.0.1", origin.port());
        assertEquals("hello", get(tunnel.mServerSocket.getLocalPort(), "/ch/a.txt"));
        ProxyServerSimple proxy = started(new ProxyServerSimple("127.0.0.1", 0));
        proxy.setDSTInfo("ch", "127.0.0.1", origin.port(), false);
        assertEquals("hello", get(proxy.mServerSocket.getLocalPort(), "/ch/a.txt"));
        assertNull(get(proxy.mServerSocket.getLocalPort(), "/other/a.txt")); // unknown channel: closed
        assertEquals(List.of("/ch/a.txt", "/ch/a.txt"), origin.asked);
    }

    @Test
    public void sslTunnelReachesTlsOriginByName() throws Exception {
        File ks = File.createTempFile("origin", ".p12");
        ks.delete();
        ks.deleteOnExit();
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "o",
                "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype",
                "PKCS12", "-storepass", "secret", "-keystore", ks.getPath()).inheritIO().start().waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        Origin origin = new Origin(tls.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("127.0.0.1")));
        origin.files.put("/s/a.txt", "secure");
        System.setProperty("javax.net.ssl.trustStore", ks.getPath()); // the origin's certificate is the one trusted
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        Provider first = SSLContext.getInstance("SSL").getProvider(); // a Robolectric test before leaves Conscrypt first
        boolean jdk = first.getName().equals("SunJSSE");
        if (!jdk)
            Security.removeProvider(first.getName());
        try {
            TunnelServerSSL tunnel = started(new TunnelServerSSL("127.0.0.1", 0));
            tunnel.setSSLDst("127.0.0.1", origin.port());
            assertEquals("secure", get(tunnel.mServerSocket.getLocalPort(), "/s/a.txt"));
        } finally {
            if (!jdk)
                Security.insertProviderAt(first, 1);
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
    }

    @Test
    public void accProxyCapturesPlaylistAndSendsListedSegmentsToTheAccelerator() throws Exception {
        Origin origin = new Origin(), accel = new Origin();
        origin.files.put("/live/index.m3u8", "#EXTM3U\n#EXTINF:10,\n/live/s1.ts\n#EXTINF:10,\n/live/s2.ts\n");
        origin.files.put("/live/s2.ts", "origin-s2");
        origin.files.put("/vod/v1.ts", "origin-v1");
        accel.files.put("/live/s1.ts", "accel-s1");
        ProxyServerSimpleAcc proxy = started(new ProxyServerSimpleAcc("127.0.0.1", 0));
        int port = proxy.mServerSocket.getLocalPort();
        proxy.initDstInfo("live").setDSTInfo("127.0.0.1", origin.port(), false).setACCInfo("127.0.0.1", accel.port());
        assertEquals("http://127.0.0.1:0/vod/v1.ts?k=1", proxy.setDstInfoByURL("http://127.0.0.1:" + origin.port() + "/vod/v1.ts?k=1"));
        assertEquals("origin-v1", get(port, "/vod/v1.ts")); // no accelerator, no playlist yet: the origin
        assertTrue(get(port, "/live/index.m3u8").endsWith("/live/s2.ts\n"));
        assertEquals("accel-s1", get(port, "/live/s1.ts"));
        assertEquals("origin-s2", get(port, "/live/s2.ts")); // the last listed segment: the origin
    }

    @Test
    public void accProxyRelaysAndRecordsAPlaylistThatComesInParts() throws Exception {
        ServerSocket ss = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        open.add(ss);
        Thread t = new Thread(() -> {
            try (Socket s = ss.accept()) {
                head(s.getInputStream());
                s.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                Thread.sleep(300); // the body comes apart from the head, as over TLS
                s.getOutputStream().write("#EXTM3U\n#EXTINF:10,\n/live/s1.ts\n#EXTINF:10,\n/live/s2.ts\n".getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
            }
        });
        t.setDaemon(true);
        t.start();
        ProxyServerSimpleAcc proxy = started(new ProxyServerSimpleAcc("127.0.0.1", 0));
        proxy.initDstInfo("live").setDSTInfo("127.0.0.1", ss.getLocalPort(), false).setACCInfo("127.0.0.1", 1);
        assertTrue(get(proxy.mServerSocket.getLocalPort(), "/live/index.m3u8").endsWith("/live/s2.ts\n"));
        assertEquals("/live/s1.ts\n/live/s2.ts\n", ProxyServerSimpleAcc.DstAccHostInfo.get("live").m3u8str);
    }

    @Test
    public void accProxyServesOnAfterARequestLineWithoutAFile() throws Exception {
        Origin origin = new Origin();
        origin.files.put("/live/a.ts", "origin-a");
        ProxyServerSimpleAcc proxy = started(new ProxyServerSimpleAcc("127.0.0.1", 0));
        proxy.initDstInfo("live").setDSTInfo("127.0.0.1", origin.port(), false);
        try (Socket s = new Socket("127.0.0.1", proxy.mServerSocket.getLocalPort())) {
            s.getOutputStream().write("GET /live".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("origin-a", get(proxy.mServerSocket.getLocalPort(), "/live/a.ts"));
    }

    @Test
    public void simpleServerEchoesThePath() throws Exception {
        SimpleServer server = new SimpleServer();
        Field port = NanoHTTPD.class.getDeclaredField("myPort");
        port.setAccessible(true);
        port.setInt(server, 0); // its own port is fixed; the test takes a free one
        server.start();
        try {
            assertEquals("hello", get(server.getListeningPort(), "/hello"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void fsClientRewritesUrlsWithTheServedPortList() throws Exception {
        Origin origin = new Origin();
        origin.files.put("/acc_port.txt", "9001 9002\n");
        origin.files.put("/v/a.ts", "segment");
        int saved = FSClient.localport_start;
        try (ServerSocket free = new ServerSocket(0)) {
            FSClient.localport_start = free.getLocalPort();
        }
        String base = "http://127.0.0.1:" + origin.port();
        try {
            String acc = FSClient.getAccURL(base + "/v/a.ts?x=1");
            assertEquals("http://127.0.0.1:" + FSClient.getAccelPort("127.0.0.1") + "/v/a.ts?x=1", acc);
            assertEquals("segment", get(FSClient.getAccelPort("127.0.0.1"), "/v/a.ts"));
            assertEquals(acc, FSClient.getAccURL(base + "/v/a.ts?x=1")); // one client per host
            String other = "http://localhost:" + origin.port() + "/v/a.ts"; // host name not served a port list
            origin.files.remove("/acc_port.txt");
            assertEquals(other, FSClient.getAccURL(other));
            assertEquals(List.of("/acc_port.txt", "/v/a.ts", "/acc_port.txt"), origin.asked);
        } finally {
            FSClient.resetAccURL(base);
            FSClient.localport_start = saved;
        }
    }
}
