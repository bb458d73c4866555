package com.talmefen.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import net.fs.utils.MLog;

/**
 * Adds an optional TLS connection toward the destination while clients still talk plain TCP.
 */
public class TunnelServerSSL extends TunnelServerNoSSL {
	boolean isSSL=false;
	
	public static class TrustAnyHostnameVerifier implements HostnameVerifier {
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	}
	public static class TrustAnyTrustManager implements X509TrustManager {
		public void checkClientTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
		}

		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[] {};
		}
	}
	public TunnelServerSSL(String host, int port) {
		super(host, port);
	}

	public TunnelServerSSL(int port) {
		super(port);
	}
	
	/**
	 * Overridden so a plain destination also clears any earlier SSL choice.
	 */
	@Override
	public void setDst(String host, int port){
		this.dsthost = host;
		this.dstport = port;
		isSSL = false;
	}
	
	public void setSSLDst(String host, int port){
		this.dsthost = host;
		this.dstport = port;
		isSSL = true;
	}
	
	SocketFactory factory=null;
	/**
	 * A port of 0 or less falls back to 443 for TLS and 80 otherwise.
	 */
	Socket createSocket(String host,int port,boolean isSSl) throws IOException, NoSuchAlgorithmException, KeyManagementException{
		debug("CreateSock "+host+":"+port+":ssl:"+isSSl);
		if (port <= 0) {
			if(isSSl)
				port=443;
			else port=80;
		}
	
		if (isSSl ==false)
			return new Socket(host, port);
		// The factory is built once and shared by later TLS sockets from this instance.
		if(factory ==null){
			SSLContext sslContext = SSLContext.getInstance("SSL");
			sslContext.init(null, null, new SecureRandom());
			factory = sslContext.getSocketFactory();
		}
		Socket sock = factory.createSocket(host, port);
		if (sock instanceof SSLSocket) {
			SSLSocket sslSock = (SSLSocket) sock;
			SSLParameters params = sslSock.getSSLParameters();
			// Turns on HTTPS host name checking for this socket's handshake.
			params.setEndpointIdentificationAlgorithm("HTTPS");
			sslSock.setSSLParameters(params);
		}
		return sock;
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
			Socket sConnectServer =null;
			try {
				// When creation fails, the client socket is closed before returning.
				sConnectServer = createSocket(dsthost, dstport, isSSL);
			} catch (KeyManagementException e) {
				e.printStackTrace();
				safeClose(s);
				return;
			}catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				safeClose(s);
				return;
			}catch (Exception e) {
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

			processConnection(in, out, in2, out2, s, sConnectServer);
		} catch (IOException e) {
			e.printStackTrace();
			safeClose(s);
			return;
		}
		
	}

	/**
	 * Local ports for TLS tunnels start at 18278, the same port the test mains bind.
	 */
	static int sslport_start = 18278;
	static HashMap<String,TunnelServerSSL> server_map;

	/**
	 * Rewrites an https URL to a local plain-http tunnel for its host. http URLs and unparsable
	 * input are returned unchanged.
	 */
	public static String getNoSSLURL(String url){
		try {
			URL newurl = new URL(url);
			if(newurl.getProtocol().equalsIgnoreCase("http")){
				return url;
			}
			
			if(newurl.getProtocol().equalsIgnoreCase("https")){
				if(server_map==null)
					server_map =new HashMap<String,TunnelServerSSL>();
				
				String dstHostStr=newurl.getHost()+":"+(newurl.getPort()<=0?newurl.getDefaultPort():newurl.getPort());
				if( !server_map.containsKey(dstHostStr)){
					TunnelServerSSL ss = new TunnelServerSSL(sslport_start++);
					int port = newurl.getPort();
					// With no explicit port the https default, 443, is used.
					if(port<=0) port = newurl.getDefaultPort();
					ss.setSSLDst(newurl.getHost(), port);
					try {
						ss.start();
					} catch (IOException e) {
						e.printStackTrace();
					}
					server_map.put(dstHostStr, ss);
				}
				String newUrlStr = "http://127.0.0.1:"+server_map.get(dstHostStr).port+newurl.getPath();
				if(newurl.getQuery()==null)
					return newUrlStr;
				return newUrlStr+"?"+newurl.getQuery();
			}
			
		} catch (MalformedURLException e1) {
		}
		return url;
	}

	
	public static void main(String[] args) {
		System.out.println("Test Tunnel SSL Server!");
		MLog.info("new url : "+getNoSSLURL("https://media.stream.example:8279/cctv1s/playlist.m3u8"));
		MLog.info("new url : "+getNoSSLURL("https://203.0.113.8:8279/cna/playlist.m3u8?tid=t000001&ssum=SSUM_PLACEHOLDER"));
		
		try {
			Thread.sleep(1000000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

}
