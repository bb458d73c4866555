/*
 * A minimal HTTP/1.0 server. start() hands the accept loop to a fixed pool of 20 threads, and each
 * accepted socket goes back into that same pool as its own task. HandleRequest reads the request
 * line and the header lines and passes GET requests to HandleGet. Whenever HandleGet does not
 * return true, HandleRequest writes a 400 page and then closes the connection. sendResponse writes
 * a status line, fixed headers and a body to any stream. getMimeType maps a file name's extension
 * to a type, using a static table loaded once from a mime.txt resource.
 */
package com.talmefen.tools;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class MiniHttpServer implements Runnable {

	/**
	 * Twenty pool threads in all; the accept loop in run() holds one of them while it runs, so at
	 * most 19 requests are handled at the same time.
	 */
	private int fNumberOfThreads = 20;
	private Executor fThreadPool = Executors.newFixedThreadPool(fNumberOfThreads);

	int port;
	boolean isRunning = false;
	public MiniHttpServer(int port) {
		this.port = port;
	}

	public void start() {
		// Returns at once, because the server loop runs on a pool thread rather than on the
		// caller's thread.
		fThreadPool.execute(this);
	}

	@Override
	public void run() {
		Log.d("MiniHttpServer", "start server loop ...");
		try {
			// If the port cannot be bound, the IOException goes to the catch below, which logs it
			// and returns without the end-of-loop log line.
			final ServerSocket sock = new ServerSocket(port);
			isRunning = true;
			while(isRunning){
				// accept blocks until a client connects. The socket is final so the anonymous task
				// can capture it.
				final Socket connection = sock.accept();
				Runnable task = new Runnable() {

					@Override
					public void run() {
						HandleRequest(connection);
					}
				};
		        // use the thread pool to reuse the threads
				fThreadPool.execute(task);
			}
			sock.close();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		Log.d("MiniHttpServer", "end server loop ...");
	}

	/**
	 * Content-length is the body's character count, so "Fatal Error!" gives 12. Closing the writer
	 * also closes the underlying stream, so nothing more can be sent after this call. It always
	 * returns true.
	 */
	public boolean sendResponse(OutputStream ostream, int code, String data) {
		PrintWriter output = new PrintWriter(ostream, true);
		output.println("HTTP/1.0 " + code);
		output.println("Content-type: text/html");
		output.println("Server-name: myserver");
		output.println("Content-length: " + data.length());
		output.println("");
		output.println(data);
		output.flush();
		output.close();
		return true;
	}

	// return TRUE when the request is handled and the socket can be closed;
	// return FALSE to send the 400 "Request failed" reply
	public boolean HandleGet(String requestUrl, ArrayList<String> headers, OutputStream ostream) {
		// The URL and headers are ignored, and the answer is always the fixed welcome page with
		// status 200.
		PrintWriter output = new PrintWriter(ostream, true);
		String response = "<html><head><title>Welcome</title></head><h1>Welcome</h1></html>";
		output.println("HTTP/1.0 200");
		output.println("Content-type: text/html");
		output.println("Server-name: myserver");
		output.println("Content-length: " + response.length());
		output.println("");
		output.println(response);
		output.flush();
		output.close();
		return false;
	}
	/**
	 * Suffix-to-type table shared by all instances. It stays null until the first getMimeType call
	 * fills it.
	 */
	public static HashMap<String, String> SuffixMimeType;

   	/**
   	 * Runs on a pool thread for one connection. The finally block closes the socket on every path,
   	 * including after the early return and after exceptions.
   	 */
   	private void HandleRequest(Socket connection) {
		try {
			BufferedReader input = new BufferedReader(new InputStreamReader(
					connection.getInputStream()));

			// read the client request
			String line = input.readLine();
			Log.d("MiniHttpServer", "--- Client request: " + line);
			boolean ret = false;
			// Splits the request line on runs of whitespace, so "GET /index.html HTTP/1.0" gives
			// method, path and version. If the client sends nothing, readLine returns null and
			// split throws, and the general catch below logs it.
			String parts[] = line.split("\\s+");
			if(parts == null || parts.length < 2){
				// A request line with fewer than two tokens, such as a bare "GET", gets a 500
				// reply.
				sendResponse(connection.getOutputStream(), 500, "Fatal Error!");
			} else {
				Log.d("MiniHttpServer", "--- Client request uri : " + parts[1]);
				ArrayList<String> headers = new ArrayList<String>();
				// Reads header lines up to the blank line that ends the header block, or up to end
				// of stream. That last blank line or null is also added, so "Host: a" followed by
				// "" yields ["Host: a", ""].
				while(line != null && line.length() > 0){
					line = input.readLine();
					headers.add(line);
					Log.d("MiniHttpServer", "--- recv header: "+ line);
				}
				// The method is matched case-insensitively, so "get" counts as GET. Any other
				// method falls through to the 400 reply.
				if(parts[0].compareToIgnoreCase("GET") == 0){
					ret = HandleGet(parts[1], headers, connection.getOutputStream());
					if(ret){
						connection.close();
						return;
					}
				}
				// Reached for non-GET methods and whenever HandleGet returns false.
				PrintWriter output = new PrintWriter(connection.getOutputStream(), true);
				String response = "<html><head><title>Fail</title></head><h1>Request failed</h1></html>";
				output.println("HTTP/1.0 400");
				output.println("Content-type: text/html");
				output.println("Server-name: myserver");
				output.println("Content-length: " + response.length());
				output.println("");
				output.println(response);
				output.flush();
				output.close();

				connection.close(); // no keepalive
			}
		} catch (IOException e) {
			e.printStackTrace();
			Log.w("HttpServer", "Failed respond to client request: "
					+ e.getLocalizedMessage());
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("HttpServer", "Failed respond to client request: "
					+ e.getLocalizedMessage());
		} finally {
			if (connection != null)
				try {
					connection.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
    }

	/**
	 * Falls back to application/octet-stream when the name has no usable extension or the
	 * extension is not in the table.
	 */
	public String getMimeType(String fileName) {
		String type = "application/octet-stream";

		// init the file mime hashmap
		if (SuffixMimeType == null) {
			SuffixMimeType = new HashMap<String, String>();

			// The resource is looked up relative to this class's package on the classpath.
			InputStream in = MiniHttpServer.class.getResourceAsStream("mime.txt");
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));

			try {
				String line = reader.readLine();
				while (line != null) {
					//Split mime type by \s+
					String[] parts = line.split("\\s+",2);

					// Lines without a gap, blank lines included, are logged and skipped.
					if (parts.length != 2) {
						Log.d("HttpServer", "HttpServer init mime wrog "
								+parts.length+" : " + line);
					} else {
						Log.d("HttpServer", "HttpServer init mime : " + parts[0] + "=>" + parts[1] + ";");
						// Keys are lowercased to match the lowercased extension in the lookup
						// below. If a suffix appears twice, its last type wins.
						SuffixMimeType.put(parts[0].toLowerCase(), parts[1]);
					}
					line = reader.readLine();
				}

				in.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

		}

		int posS = fileName.lastIndexOf(".");
		// posS > 0 rules out names with no dot and names whose only dot is the first character,
		// such as ".profile". "Index.HTML" gives "html".
		if (posS > 0) {
			String emi = fileName.substring(posS+1);
			emi = emi.toLowerCase();

			if (SuffixMimeType.containsKey(emi)) {
				type = SuffixMimeType.get(emi);
			}
		}
		return type;

	}



}
