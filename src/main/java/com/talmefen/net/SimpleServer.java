package com.talmefen.net;

import java.io.IOException;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * Echo server: the reply body is the request path without its leading slash.
 */
public class SimpleServer extends NanoHTTPD{

	public SimpleServer() {
		super(18278);
	}
	@Override
	public Response serve(String uri, Method method,
			Map<String, String> headers,
			Map<String, String> parms,
			Map<String, String> files) {
	    // substring(1) drops the leading "/"; "/abc" answers "abc".
	    byte[] data=uri.substring(1).getBytes();
	    int len=data.length;
	    return newFixedLengthResponse(new String(data, 0, len));
	}

	public static void main(String[] args) {
		SimpleServer ss=new SimpleServer();
		try {
			ss.start();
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
