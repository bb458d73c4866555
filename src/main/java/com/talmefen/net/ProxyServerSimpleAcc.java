package com.talmefen.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.concurrent.Executors;

import net.fs.client.FSClient;
import net.fs.utils.MLog;

/**
 * Channel proxy that sends listed .ts segments to a local accelerator port and everything else
 * straight to the origin.
 */
public class ProxyServerSimpleAcc extends TunnelServerSSL {

	public ProxyServerSimpleAcc(String host, int port) {
		super(host, port);
	}

	public ProxyServerSimpleAcc(int port) {
		super(port);
	}

	public static class DstAccHostInfo {
		/**
		 * Static, so the channel table is shared by every instance in the process.
		 */
		public static HashMap<String, DstAccHostInfo> dstMap = new HashMap<String, DstAccHostInfo>();
		String host;
		int port;
		boolean isSSL;
		String acc_host;
		int acc_port;
		boolean isACC;
		String channame;
		String m3u8str=null;

		public static DstAccHostInfo get(String channame) {
			if (dstMap.containsKey(channame) == false)
				return null;
			return dstMap.get(channame);
		}

		public DstAccHostInfo setDSTInfo(String host, int port, boolean isSSL) {
			this.host = host;
			this.port = port;
			this.isSSL = isSSL;
			return this;

		}

		/**
		 * A null acc_host turns acceleration off for the channel.
		 */
		public DstAccHostInfo setACCInfo(String acc_host, int acc_port) {
			this.acc_host = acc_host;
			this.acc_port = acc_port;
			this.isACC = true;
			if (acc_host == null)
				isACC = false;
			return this;
		}

		/**
		 * Creates a fresh entry and replaces any earlier one for the same channel, dropping its
		 * cached playlist.
		 */
		public static DstAccHostInfo init(String channame) {
			DstAccHostInfo info = new DstAccHostInfo();
			dstMap.put(channame, info);
			return info;
		}

	}

	public DstAccHostInfo initDstInfo(String channame) {
		return DstAccHostInfo.init(channame);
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
			 * the requested file follows it.
			 */
			int readlen = in.read(data);
			String request = new String(data);
			// "GET /tv/x/a.ts HTTP/1.1" splits into ["GET", "tv", "x", "a.ts", "HTTP/1.1..."];
			// index 1 is the channel, index 2 the first name after it.
			String[] sByLASH = request.split("[\\s\\/]+", 5);
			int slashlen = sByLASH.length;
			if (slashlen < 3) {
				safeClose(s);
				return;
			}
			String dstpath = sByLASH[2]; // /tv/9acd3c98abf9bcb6/cctv1hd-index1.ts
			// A relative "./" path leaves "." at index 2, so the file name is taken from the next
			// part.
			if (dstpath.equals(".")) {
				dstpath = sByLASH[3];// ../cctv1hd-index10.ts HTTP/1.1
			}

			DstAccHostInfo dstinfo = DstAccHostInfo.get(sByLASH[1]);
			if (dstinfo == null) {
				safeClose(s);
				return;
			}
			if (dstpath.contains(".m3u8")) {
				// process m3u8 request
				debug("process m3u8 "+dstpath);
				processM3u8Request(s, dstinfo,in, out, data, readlen);
			}else if(dstpath.contains(".ts") && dstinfo.isACC){
				if(dstinfo.m3u8str==null){
					debug("process m3u8 "+dstpath+"  m3u8str is null ");
					processACCRequest(s, dstinfo,in, out, data, readlen);
				}else{
					// segments listed in the last fetched playlist go through the accelerator
					int tspos=dstinfo.m3u8str.indexOf(dstpath);
					// This needs a match past position 0 and at least about one more name's length
					// after it. With "x/a.ts\nx/b.ts\n" (14 chars), "a.ts" at 2 gives 14-2-8+1=5
					// and uses the accelerator, while "b.ts" at 9 gives -2 and goes to the origin.
					if( tspos> 0 && dstinfo.m3u8str.length()-tspos-dstpath.length()*2 +1 > 0)
					{
						processACCRequest(s, dstinfo,in, out, data, readlen);
					}else
						processCommonRequest(s, dstinfo,in, out, data, readlen);
				}
			}else{
				processCommonRequest(s, dstinfo,in, out, data, readlen);
			}
		} catch (IOException e) {
			e.printStackTrace();
			safeClose(s);
			return;
		}
	}

	/**
	 * Fetches the playlist, sends it to the client and records its segment lines.
	 */
	void processM3u8Request(final Socket s, final DstAccHostInfo dstinfo, final InputStream in, final OutputStream out,
			final byte[] predata, final int predatalen) throws IOException {
		Socket sConnectServer = null;
		try {
			sConnectServer = createSocket(dstinfo.host, dstinfo.port, dstinfo.isSSL);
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

		final InputStream rin = sConnectServer.getInputStream();
		final OutputStream rout = sConnectServer.getOutputStream();

		if (rin == null || rout == null) {
			safeClose(sConnectServer);
			safeClose(s);
			return;
		}
		
		if (cachedThreadPool == null)
			cachedThreadPool = Executors.newCachedThreadPool();
		
		final Socket final_proxysocket = s;
		final Socket final_sConnectServer = sConnectServer;

		cachedThreadPool.execute(new Runnable() {
			public void run() {

				byte[] data = new byte[1024*100];
				int readlen;
				try {
					rout.write(predata, 0, predatalen);
					// the answer may come in several reads (over TLS the head and the body come apart):
					// relay them all until the origin closes or, keeping the connection, goes idle
					ByteArrayOutputStream all = new ByteArrayOutputStream();
					try {
						while ((readlen = rin.read(data)) > 0) {
							out.write(data, 0, readlen);
							all.write(data, 0, readlen);
						}
					} catch (SocketTimeoutException e) {
						if (all.size() == 0)
							throw e;
					}
					// remember the segment lines of the m3u8 playlist
					String m3u8str=all.toString();
					String[] lines = m3u8str.split("\\n");
					StringBuffer sb = new StringBuffer();
					for(int i=0;i<lines.length;i++)
					{
						if(lines[i].contains(".ts")){
							sb.append(lines[i]);
							sb.append("\n");
						}
					}
					// Written from a pool thread and read by the accept thread, so a request may
					// still see the previous playlist.
					dstinfo.m3u8str=sb.toString();

					in.close();
					out.close();
					rin.close();
					rout.close();
					safeClose(final_proxysocket);
					safeClose(final_sConnectServer);
				} catch (IOException e) {
				}
			}
		});
	}

	void processCommonRequest(final Socket s, final DstAccHostInfo dstinfo, final InputStream in, final OutputStream out,
			final byte[] data, final int readlen) throws IOException {
		Socket sConnectServer = null;
		try {
			sConnectServer = createSocket(dstinfo.host, dstinfo.port, dstinfo.isSSL);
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

		final InputStream in2 = sConnectServer.getInputStream();
		final OutputStream out2 = sConnectServer.getOutputStream();

		if (in2 == null || out2 == null) {
			safeClose(sConnectServer);
			safeClose(s);
			return;
		}

		out2.write(data, 0, readlen);
		processConnection(in, out, in2, out2, s, sConnectServer);
	}

	/**
	 * The accelerator is always reached over plain TCP, whatever isSSL says for the origin.
	 */
	void processACCRequest(final Socket s, final DstAccHostInfo dstinfo, final InputStream in, final OutputStream out,
			final byte[] data, final int readlen) throws IOException {
		Socket sConnectServer = null;
		try {
			sConnectServer = createSocket( dstinfo.acc_host, dstinfo.acc_port,false);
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

		final InputStream in2 = sConnectServer.getInputStream();
		final OutputStream out2 = sConnectServer.getOutputStream();

		if (in2 == null || out2 == null) {
			safeClose(sConnectServer);
			safeClose(s);
			return;
		}

		out2.write(data, 0, readlen);
		processConnection(in, out, in2, out2, s, sConnectServer);
	}

	public static void main(String[] args) {
		System.out.println("Test Proxy Server!");
		ProxyServerSimpleAcc tunnel = new ProxyServerSimpleAcc(18278);
		MLog.info("new url is "+tunnel.setDstInfoByURL("https://media.stream.example:8279/cctv1s/playlist.m3u8"));
		MLog.info("new url is "+tunnel.setDstInfoByURL("https://203.0.113.8:8279/cna/playlist.m3u8?add=123&ccc=334&ddddd==3334"));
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
	
	/**
	 * Registers the channel from a full URL and returns the local URL to use in its place. The
	 * input is returned unchanged if it cannot be parsed.
	 */
	public String setDstInfoByURL(String strUrl){
		try {
			URL url=new URL(strUrl);
			// "/cctv1s/playlist.m3u8" splits into ["", "cctv1s", "playlist.m3u8"], so the channel
			// is at index 1.
			String chanName = url.getPath().split("/")[1];
			String dstHost= url.getHost();
			int dstPort  = url.getPort();
			boolean issll = url.getProtocol().equalsIgnoreCase("https");
			MLog.info("chan name "+chanName+" : "+dstHost+" : isssl "+issll);
			// Only these exact scheme and port pairs get an accelerator. An URL without a port has
			// getPort() == -1 and never matches.
			if( (!issll && dstPort==8278) || (issll && dstPort==8279))
			{
				int accPort = FSClient.getAccelPort(dstHost);
				// A non-positive port means no accelerator client exists yet for this host.
				if(accPort<=0)
					accPort =FSClient.initAccelClient(dstHost);
				initDstInfo(chanName).setDSTInfo(dstHost, dstPort, issll).setACCInfo("127.0.0.1", accPort);
			}else{
				initDstInfo(chanName).setDSTInfo(dstHost, dstPort, issll).setACCInfo(null, 0);
			}
			if(url.getQuery()==null)
				return "http://127.0.0.1:"+port+url.getPath();
			return "http://127.0.0.1:"+port+url.getPath()+"?"+url.getQuery();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		return strUrl;
	}

}
