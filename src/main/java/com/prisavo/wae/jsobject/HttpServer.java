/*
 * Runs an embedded HTTP server for script: requests under the script prefix are reported to script
 * as a "Request" message and answered from contentMap, and all others are served as files below
 * webroot. The handler reads webroot, scriptPrefix and contentMap at request time, so the setters
 * take effect on later requests even after startServer.
 */
package com.prisavo.wae.jsobject;

import android.util.Log;

import com.talmefen.tools.MiniHttpServer;
import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class HttpServer extends WaeAbstractJsObject {

	MiniHttpServer server;
	String webroot;
	String scriptPrefix;
	HashMap<String, String> contentMap;
	
	public HttpServer(){
		server = null;
		webroot = null;
		scriptPrefix = null;
		contentMap = new HashMap<String, String> ();
	}
	
	@Override
	protected void init() {
	}

	public void setRoot(String Root){
		webroot = Root;
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved first: with root
	 * /data/www, resource /../x resolves to /data/x, which lacks the /data/www/ prefix and is
	 * rejected. An empty root stands for the filesystem root, and a path that cannot be resolved
	 * counts as outside.
	 */
	private static boolean isInsideRoot(String root, File file) {
		String rootPath = String.valueOf(root);
		try {
			String basePath = new File(rootPath.length() == 0 ? File.separator : rootPath).getCanonicalPath();
			String filePath = file.getCanonicalPath();
			if (filePath.equals(basePath)) {
				return true;
			}
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	public void setScriptPrefix(String scriptPrefix){
		this.scriptPrefix = scriptPrefix;
	}
	
	public void setContentMap(String key, String data){
		contentMap.put(key, data);
	}
	
	public boolean startServer(int port){
		
		final int listeningPort = port;
		server = new MiniHttpServer(listeningPort) {

			public boolean HandleGet(String resource, ArrayList<String> headers,
					OutputStream out) {
				Log.d("HttpServer", " Server meet http request: " + resource);

				if (scriptPrefix != null && resource.startsWith(scriptPrefix)) {
					MessageManager.sendMessage(view, objectId, "Request", resource);
					// Unmapped script requests still get 200 with an empty body.
					if (contentMap.containsKey(resource)) {
						sendResponse(out, 200, contentMap.get(resource));
					} else {
						sendResponse(out, 200, "");
					}
					return true;
				} else {
					File file = new File(webroot + resource);
					Log.d("HttpServer", " Server check file: " + file.getAbsolutePath());
					if (!isInsideRoot(webroot, file) || !file.exists()) {
						sendResponse(out, 404, "Error, No file found!");
						return true;
					}

					String mt = server.getMimeType(resource);
					StringBuffer sbf = new StringBuffer();
					// The header is written by hand, with a MIME type chosen from the resource
					// name.
					sbf.append("HTTP/1.0 200\n")
							.append("Content-type: ").append(mt).append("\n")
							.append("Server-name: myserver\n")
							.append("\n");
					try {
						out.write(sbf.toString().getBytes("UTF-8"));
						FileInputStream fis = new FileInputStream(file);

						// Copies the file in 1024-byte chunks until read returns no more bytes.
						int len = 1024;
						final byte[] buffer = new byte[len];
						int read = fis.read(buffer);
						while (read > 0) {
							out.write(buffer, 0, read);
							read = fis.read(buffer);
						}
						out.close();
						fis.close();
						return true;
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Reached only after an exception, when the header may already be written;
					// false is returned here.
					sendResponse(out, 404, "Error, No file found!");
					return false;
				}
			}
		};
		server.start();
		return true;
	}

}
