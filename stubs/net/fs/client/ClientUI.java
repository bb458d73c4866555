// Stand-in for the outside "net.fs" UDP acceleration client, which can't be had: a plain TCP relay.
// The real client listens on each map_list listen_port and tunnels over UDP to
// server_address:server_port, whose far side connects to dst_port. This one listens on
// 127.0.0.1:listen_port and connects straight to server_address:dst_port over TCP, piping bytes
// both ways. Only the members FSClient uses are kept.
package net.fs.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import net.fs.utils.MLog;

public class ClientUI {

    public int client_port;

    private final List<ServerSocket> listeners = new CopyOnWriteArrayList<>();
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    private volatile boolean closed = false;

    public ClientUI(String serverConfigJson, String portMapJson) {
        try {
            JSONObject server = new JSONObject(serverConfigJson);
            String address = server.getString("server_address");
            int serverPort = server.optInt("server_port");
            JSONArray maps = new JSONObject(portMapJson).getJSONArray("map_list");
            for (int i = 0; i < maps.length(); i++) {
                JSONObject map = maps.getJSONObject(i);
                int listenPort = map.getInt("listen_port");
                int dstPort = map.getInt("dst_port");
                if (i == 0)
                    client_port = listenPort;
                MLog.info("relay 127.0.0.1:" + listenPort + " -> " + address + ":" + dstPort
                        + " (server_port " + serverPort + " not used by this relay)");
                listen(listenPort, address, dstPort);
            }
        } catch (JSONException e) {
            MLog.info("bad client config: " + e.getLocalizedMessage());
        }
    }

    private void listen(int listenPort, final String address, final int dstPort) {
        final ServerSocket ss;
        try {
            ss = new ServerSocket(listenPort, 50, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            MLog.info("relay cannot listen on " + listenPort + ": " + e.getLocalizedMessage());
            return;
        }
        listeners.add(ss);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!closed && !ss.isClosed()) {
                    try {
                        Socket client = ss.accept();
                        relay(client, address, dstPort);
                    } catch (IOException e) {
                        // the listener was closed by reset()
                    }
                }
            }
        }, "ClientUI-" + listenPort);
        t.setDaemon(true);
        t.start();
    }

    private void relay(final Socket client, final String address, final int dstPort) {
        connections.add(client);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Socket upstream = new Socket();
                connections.add(upstream);
                if (closed) {
                    close(client);
                    close(upstream);
                    return;
                }
                try {
                    upstream.connect(new InetSocketAddress(address, dstPort), 15000);
                } catch (IOException e) {
                    MLog.info("relay cannot reach " + address + ":" + dstPort + ": " + e.getLocalizedMessage());
                    close(client);
                    close(upstream);
                    return;
                }
                Thread back = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        copy(upstream, client);
                    }
                }, "ClientUI-pipe");
                back.setDaemon(true);
                back.start();
                copy(client, upstream);
                try {
                    back.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                close(client);
                close(upstream);
            }
        }, "ClientUI-conn");
        t.setDaemon(true);
        t.start();
    }

    // Copies from -> to until end of stream, then half-closes "to"; on an error both are closed.
    private void copy(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException e) {
            close(from);
            close(to);
        }
    }

    private void close(Socket s) {
        connections.remove(s);
        try {
            s.close();
        } catch (IOException e) {
        }
    }

    public void reset() {
        closed = true;
        for (ServerSocket ss : listeners) {
            try {
                ss.close();
            } catch (IOException e) {
            }
        }
        listeners.clear();
        for (Socket s : connections)
            close(s);
    }
}
