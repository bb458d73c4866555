package com.talmefen.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.WaeWebView;
import com.prisavo.wae.jsobject.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

/** MiniHttpServer as a page starts it through the HttpServer JS object: files go out with their mime type. */
@RunWith(RobolectricTestRunner.class)
public class MiniHttpServerTest {
    @Rule
    public TemporaryFolder root = new TemporaryFolder();

    @Test
    public void servesFileWithItsMimeType() throws Exception {
        // The extension is upper case, yet image/png is still expected.
        Files.write(root.newFile("logo.PNG").toPath(), new byte[] {1, 2, 3});
        // HttpServer is granted under default before the helper creates it.
        WaeSettings.s().permissions.put("default", ":HttpServer:");
        WaeWebView view = new WaeWebView(Robolectric.buildActivity(WaeActivity.class).setup().get());
        HttpServer http = (HttpServer) view.jsObjectHelper._create("HttpServer");
        int port;
        // Binding port 0 finds a free port, which is released on close for the server to take.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        http.setRoot(root.getRoot().getPath());
        http.setScriptPrefix("/cgi/");
        assertTrue(http.startServer(port));
        HttpURLConnection con = null;
        // Up to 50 tries, 100 ms apart, while the server starts. Refused connections are retried.
        for (int i = 0; i < 50 && con == null; i++)
            try {
                con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/logo.PNG").openConnection();
                // getResponseCode forces the connect, so a refusal lands in the catch.
                con.getResponseCode();
            } catch (java.net.ConnectException e) {
                con = null;
                Thread.sleep(100);
            }
        // If every try was refused, con is null here and this line throws.
        assertEquals("image/png", con.getContentType());
        try (InputStream in = con.getInputStream()) {
            assertEquals(3, in.readAllBytes().length);
        }
    }
}
