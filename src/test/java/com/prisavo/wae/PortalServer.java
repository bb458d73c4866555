package com.prisavo.wae;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Test helper: a package server on 127.0.0.1 answering set paths and recording each request. */
public class PortalServer implements AutoCloseable {
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final HttpServer server;

    public PortalServer(int port) throws IOException {
        // Port 0 makes the system pick a free port, so tests read the real one from port() instead
        // of fixing it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Every path is recorded before the lookup, 404s included, so tests can assert exactly
            // which files a run fetched.
            requests.add(path);
            byte[] body = files.get(path);
            // A length of -1 sends no body with the 404; a 200 announces the exact body length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null)
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            exchange.close();
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void put(String path, byte[] body) {
        files.put(path, body);
    }

    /** Serves a config naming version and a zip at zipPath holding the given entries. */
    public void putPackage(String configPath, String version, String zipPath, String... nameAndText) throws IOException {
        // The config's url holds only the last path segment of zipPath, e.g. "/pkg/p.zip" gives
        // "p.zip".
        put(configPath, ("<resources><string name=\"portal\" version=\"" + version + "\" url=\""
                + zipPath.substring(zipPath.lastIndexOf('/') + 1) + "\"/></resources>").getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // nameAndText alternates entry name and text; an odd count throws at i + 1.
            for (int i = 0; i < nameAndText.length; i += 2) {
                out.putNextEntry(new ZipEntry(nameAndText[i]));
                out.write(nameAndText[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        put(zipPath, zip.toByteArray());
    }

    @Override
    public void close() {
        // stop(0) does not wait for exchanges still in progress.
        server.stop(0);
    }
}
