package com.talmefen.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

/**
 * Proxy that picks an upstream host by the first path segment of each HTTP request, so one local
 * port can serve several channels.
 */
public class ProxyServerSimple extends TunnelServerSSL {
	/**
	 * Keyed by channel name; a later setDSTInfo for the same name replaces the earlier entry.
	 */
	HashMap<String, DstHostInfo> dstMap = new HashMap<String, DstHostInfo>();
	
	public static class DstHostInfo {
		String host;
		int port;
		boolean isSSL;
	}

	public ProxyServerSimple(String host, int port) {
		super(host, port);
	}

	public ProxyServerSimple(int port) {
		super(port);
	}
	
	/**
	 * Registers or replaces the upstream for one channel; isSSL chooses a TLS connection to
	 * host:port.
	 */
	public void setDSTInfo(String channame,String host,int port,boolean isSSL){
		DstHostInfo info = new DstHostInfo();
		info.host=host;
		info.port=port;
		info.isSSL=isSSL;
		dstMap.put(channame, info);
	}
	
	/**
	 * Returns null when the channel was never registered.
	 */
	public DstHostInfo getDSTInfo(String channame){
		if(dstMap.containsKey(channame)==false)
			return null;
		return dstMap.get(channame);
		
	}

	@Override
	void processRequest(Socket s) {
		try {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			if (in == null || out == null) {
				safeClose(s);
				return;
			}
			byte[] data = new byte[1024]; // prepare for get command

			/*
			 * The channel name is the first path segment of the request line,
			 * e.g. "GET /channame/playlist.m3u8 HTTP/1.1".
			 */
			int readlen = in.read(data);
			// The string covers all 1024 bytes, so trailing zero bytes end up in the last split
			// part; only the first two parts are used.
			String request = new String(data);
			// "GET /cctv1hd/playlist.m3u8 HTTP/1.1" with limit 3 gives ["GET", "cctv1hd",
			// "playlist.m3u8 HTTP/1.1..."], so the channel is at index 1.
			String[] sByLASH = request.split("[\\s\\/]+", 3);
			int slashlen = sByLASH.length;
			if (slashlen < 2) {
				//error request
				safeClose(s);
				return;
			}
			
			DstHostInfo dstinfo=getDSTInfo(sByLASH[1]);
			if(dstinfo==null){
				//error request
				safeClose(s);
				return;
			}

			Socket sConnectServer = null;
			try {
				sConnectServer = createSocket(dstinfo.host,dstinfo.port,dstinfo.isSSL);
			} catch (KeyManagementException e) {
				e.printStackTrace();
				safeClose(s);
				return;
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				safeClose(s);
				return;
			}
			sConnectServer.setSoTimeout(TIMEOUT);

			InputStream in2 = sConnectServer.getInputStream();
			OutputStream out2 = sConnectServer.getOutputStream();

			if (in2 == null || out2 == null) {
				safeClose(sConnectServer);
				safeClose(s);
				return;
			}

			// The bytes already read from the client are forwarded first, so the upstream sees the
			// request line before the piped rest.
			out2.write(data, 0, readlen);
			
			
			processConnection(in, out, in2, out2, s, sConnectServer);
		} catch (IOException e) {
			e.printStackTrace();
			safeClose(s);
			return;
		}

	}


	public static void main(String[] args) {
		System.out.println("Test Tunnel SSL Server!");
		ProxyServerSimple tunnel = new ProxyServerSimple(18278);
		tunnel.setDSTInfo("cctv1hd", "media.stream.example", 8278, false);
		tunnel.setDSTInfo("cctv1s", "media.stream.example", 8279, true);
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
