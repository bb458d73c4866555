package com.talmefen.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Plain TCP forwarder: every accepted connection is piped to one fixed dsthost:dstport.
 */
public class TunnelServerNoSSL {
	public static int TIMEOUT = 5000;
	String host = null;
	ServerSocket mServerSocket = null;
	ExecutorService cachedThreadPool = null;
	int port;
	// Connect Server
	String dsthost;
	int dstport;
	
	/**
	 * Next local port for tunnels made by getHiddenURL; it increases by one for each new host.
	 */
	static int port_start = 28278;
	static HashMap<String,TunnelServerNoSSL> hostport_map;
	

	public TunnelServerNoSSL(int port) {
		this.host = null;
		this.port = port;
	}

	public TunnelServerNoSSL(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public void start() throws IOException {
		mServerSocket = new ServerSocket();
		if (host != null)
			mServerSocket.bind(new InetSocketAddress(host, port));
		else
			mServerSocket.bind(new InetSocketAddress(port));
		Thread t = new Thread(new Runnable() {

			public void run() {
				runloop();
			}
		});
		t.setDaemon(true);
		t.setName("TunnelServer");
		t.start();
	}

	public void runloop() {
		// Connections are handled one at a time on this thread up to the hand-off to the pipe
		// threads.
		while (!mServerSocket.isClosed()) {
			try {
				Socket s = mServerSocket.accept();
				// TIMEOUT is in milliseconds; a read idle that long throws, which ends its pipe.
				s.setSoTimeout(TIMEOUT);
				processRequest(s);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void setDst(String host, int port) {
		this.dsthost = host;
		this.dstport = port;
	}

	protected final static void safeClose(Socket s) {
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	final static void debug(String str) {
		System.out.println(str);
	}

	void processRequest(Socket s) {
		// Port validations
		if (dstport < 0 || dstport > 65535) {
			return;
		}
		try {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();

			if (in == null || out == null) {
				safeClose(s);
				return;
			}

			Socket sConnectServer = new Socket(dsthost, dstport);
			sConnectServer.setSoTimeout(TIMEOUT);

			InputStream in2 = sConnectServer.getInputStream();
			OutputStream out2 = sConnectServer.getOutputStream();

			if (in2 == null || out2 == null) {
				safeClose(sConnectServer);
				safeClose(s);
				return;
			}

			processConnection(in, out, in2, out2, s, sConnectServer);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		safeClose(s);
	}

	/**
	 * Starts two pipe threads, client to server and server to client. Only the server-to-client
	 * side closes both sockets when it ends.
	 */
	void processConnection(final InputStream in, final OutputStream out, final InputStream rin,
			final OutputStream rout, final Socket s, final Socket rs) {
		if (cachedThreadPool == null)
			cachedThreadPool = Executors.newCachedThreadPool();
		cachedThreadPool.execute(new Runnable() {
			public void run() {
				int i;
				byte[] data = new byte[1024*100];
				try {
					i = in.read(data);
					// read returns -1 at end of stream; 0 also stops the loop.
					while (i > 0) {
						rout.write(data, 0, i);
						i = in.read(data);
					}
					in.close();
					rout.close();
				} catch (IOException e) {
				}
			}
		});
		cachedThreadPool.execute(new Runnable() {
			public void run() {
				int i;
				byte[] data = new byte[1024*100];
				try {
					i = rin.read(data);
					while (i > 0) {
						out.write(data, 0, i);
						i = rin.read(data);
					}
					rin.close();
					out.close();
				} catch (IOException e) {
				}
				safeClose(s);
				safeClose(rs);
			}
		});
	}
	
	/**
	 * Maps an http URL to a local tunnel for its host and rewrites it to 127.0.0.1. Other schemes
	 * and unparsable input come back unchanged.
	 */
	public static String getHiddenURL(String url){
		try {
			URL newurl = new URL(url);
			if(newurl.getProtocol().equalsIgnoreCase("http")){
				if(hostport_map==null)
					hostport_map =new HashMap<String,TunnelServerNoSSL>();
				
				String dstHostStr=newurl.getHost()+":"+(newurl.getPort()<=0?newurl.getDefaultPort():newurl.getPort());
				// Keyed by host and port, so each destination port on a host gets its own tunnel.
				if( !hostport_map.containsKey(dstHostStr)){
					TunnelServerNoSSL tunnel = new TunnelServerNoSSL(port_start++);
					int port = newurl.getPort();
					// getPort() is -1 when the URL has no port, so the scheme default (80) is
					// used.
					if(port<=0) port = newurl.getDefaultPort();
					tunnel.setDst(newurl.getHost(), port);
					try {
						tunnel.start();
					} catch (IOException e) {
						e.printStackTrace();
					}
					hostport_map.put(dstHostStr, tunnel);
				}
				String newUrlStr = "http://127.0.0.1:"+hostport_map.get(dstHostStr).port+newurl.getPath();
				if(newurl.getQuery()==null)
					return newUrlStr;
				return newUrlStr+"?"+newurl.getQuery();
			}
		} catch (MalformedURLException e1) {
		}
		return url;
	}

	public static void main(String[] args) {
		System.out.println("Test Tunnel Server!");
		TunnelServerNoSSL tunnel = new TunnelServerNoSSL(18278);
		tunnel.setDst("media.stream.example", 8278);
		try {
			tunnel.start();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			Thread.sleep(1000000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

}
