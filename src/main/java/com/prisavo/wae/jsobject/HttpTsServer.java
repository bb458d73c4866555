/*
 * Serves an HLS live stream to a local player as one continuous MPEG-TS download. Each GET carries
 * the playlist address in its query, and the handler resets the shared segment state and takes a
 * new stream number before streaming. sendMedia then repeatedly asks getSegmentUrl for the next
 * segment, and getSegmentUrl re-reads the playlist through httpgetm3u8 each time before handing
 * out the lowest unsent sequence. Each segment's bytes are copied straight into the open response,
 * so the player sees the segments joined end to end. Shared state (segments, start_seq, mediaUri)
 * is guarded by the instance lock, and a newer request ends an older loop by changing streamId.
 */
package com.prisavo.wae.jsobject;

import android.util.Log;

import com.talmefen.tools.MiniHttpServer;
import com.prisavo.wae.WaeAbstractJsObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;

public class HttpTsServer extends WaeAbstractJsObject {

	@Override
	protected void init() {
	}
	

	
	/**
	 * Segment URIs as written in the playlist, keyed by media sequence number; the sorted map lets
	 * getSegmentUrl drain them lowest first. start_seq is the last sequence handed out, with -1
	 * meaning none yet.
	 */
	TreeMap <Integer,String>segments = new TreeMap <Integer,String>();
	int start_seq = -1;
	// The stream that the newest request plays; an older request's loop ends once it changes.
	volatile int streamId = 0;
	
	MiniHttpServer server = null;
	
	String getMurl(String req)
	{
		final String key = "url=";
		  int i = req.indexOf(key);
		  if(i < 0)
		   return null;
		i += key.length();
		String media_url = req.substring(i);
		
		//filter end 
		final String filter = "/fake.ts";
		 i = media_url.indexOf(filter);
		  if(i > 0)
		  {
			  media_url = media_url.substring(0,i);
		  }
		
		//取得媒体的路径
		Log.d("HttpServer"," media url is : " + media_url);
		return media_url;
	}
	/**
	 * Returns false only when the header write fails; every later exit, including an ended or
	 * failed stream, returns true.
	 */
	boolean sendMedia(OutputStream sink, int stream)
	{
		//发送头字段
		StringBuffer    buf = new StringBuffer();
		buf.append("HTTP/1.0 200\n");
		buf.append("Content-type: application/octet-stream\n");
		buf.append("Server-name: myserver\n");
		buf.append("\n");
		try {
	      sink.write(buf.toString().getBytes());
	    } catch (IOException e) {
	      e.printStackTrace();
	      return false;
	    }
		int errorcount = 0;
		// A newer request increments streamId, so this loop stops at its next check.
		while(stream == streamId)
		{
			String ts_url = getSegmentUrl();
			if(ts_url== null)
			{
				Log.d("TsServer","get one segment url  is null , errorcount: " + errorcount);
				try {  Thread.sleep(2000);  } catch (InterruptedException e) {}
				
				//超时
				if(errorcount++ > 30)
					break;
				continue;
			}
			Log.d("TsServer","get one segment url : " + ts_url);
			errorcount = 0;
			
			try {
				if( !sendSegmentByUrl(sink,ts_url,5) ){
					Log.d("TsServer","sendSegmentByUrl return false");
					sink.close();
					break;
				}
			}
			catch (IOException e) {
				e.printStackTrace();
			      Log.d("TsServer","sendSegmentByUrl meet exception: " + e.getLocalizedMessage());
				try {
					sink.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				break;
			}
		}
		
		return true;
	}
	
	 /**
	  * Connect and read timeouts are timeout_s*1000 ms, so 5 gives 5000 ms. A 200 body is copied
	  * to sink in 100 KB chunks until end of stream; any other status writes nothing and returns
	  * false, and I/O errors propagate to sendMedia.
	  */
	 boolean sendSegmentByUrl(OutputStream sink,String surl,int timeout_s) throws IOException
	{
		
			URL url = new URL(surl);
			
			Log.d("TsServer","sendSegmentByUrl -->" + surl);
			
		     HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		     int tt = timeout_s*1000;
			 conn.setConnectTimeout(tt);
			 conn.setReadTimeout(tt);
			 conn.setRequestMethod("GET");
			 
			 InputStream in;
			 
			 //在通过请求地址获取输入流 得到的就是想要数据
			 //返回响应码 1** 信息，服务器收到请求，需要请求者继续操作
					      //2** 成功，操作被成功接收并处理 206
					      //3** 重定向，需要进一步的操作以完成请求
					      //4** 客户端错误，请求包含语法错误或无法完成请求
					      //5** 服务器错误，服务器在处理请求的过程中发生了错误
			 if(conn.getResponseCode() == 200)
			 {
			      in = conn.getInputStream();
			      
			      byte[]b = new byte[1024*100];
			      
			      int len = in.read(b);
			      while(len != -1){
			    	  sink.write(b,0,len);
			    	  len = in.read(b);
			      }
			      in.close();
			      return true;
			 }
			 return false;
	}
	
	/**
	 * Shares the instance lock with the per-request reset in HandleGet. It refreshes the playlist
	 * first, and a failed fetch is only logged, so already cached segments are still served.
	 * Entries at or below start_seq are removed; the first higher one is removed, returned and
	 * becomes start_seq. Example: start_seq 10 with keys 9, 11 and 12 drops 9, returns 11, sets
	 * start_seq to 11 and leaves 12.
	 */
	synchronized String getSegmentUrl(){
		//在这里解析m3u8文件
		try {
			int cseq= httpgetm3u8(mediaUri,5);
			Log.d("TsServer","get m3u8 , current seq is : " + cseq);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		if(segments.size() > 0)
		{
			Iterator< Map.Entry<Integer, String>> tt = segments.entrySet().iterator();
			while(tt.hasNext() )
			{
				Map.Entry<Integer,String>ent = tt.next();
				
				if(ent.getKey() > start_seq)
				{
					tt.remove();
					start_seq = ent.getKey();
					
					Log.d("TsServer","get m3u8 , push seq is : " + ent.getKey());
					// Playlist entries may be relative, so they are resolved against the
					// playlist's own URI.
					URI ts = mediaUri.resolve(ent.getValue());
					return ts.toString();
				}
				tt.remove();
			}
			
			Map.Entry<Integer,String> ent = segments.firstEntry();
		}
		
		return null;
	}
	
	
	/**
	 * Returns the playlist's media sequence, or -1 for a non-200 reply, a null stream or no
	 * sequence tag. Segment lines are numbered cur_seq + count in order. With start_seq 10 and
	 * sequence 11, the first URI becomes 11 and the second 12. Segments are collected only when
	 * the sequence seen so far is above start_seq.
	 */
	private int httpgetm3u8 (URI fileUrl,int timeout_s) throws IOException
	{
			URL url = new URL(fileUrl.toString());
			
			Log.d("TsServer","URL-->" + fileUrl.toString());
			
		     HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		     int tt = timeout_s*1000;
			 conn.setConnectTimeout(tt);
			 conn.setReadTimeout(tt);
			 conn.setRequestMethod("GET");
			 
			 //在通过请求地址获取输入流 得到的就是想要数据
			 //返回响应码 1** 信息，服务器收到请求，需要请求者继续操作
					      //2** 成功，操作被成功接收并处理 206
					      //3** 重定向，需要进一步的操作以完成请求
					      //4** 客户端错误，请求包含语法错误或无法完成请求
					      //5** 服务器错误，服务器在处理请求的过程中发生了错误
			 if(conn.getResponseCode() == 200)
			 {
			      InputStream in = conn.getInputStream();
			     
			      
			     if(in == null )
			    	 return -1;
			      
			      List<String> lines = IOUtils.readLines(in);
			      
			      in.close();
			      
			      int cur_seq = -1;
			      
			      int count = 0;
			      for(String ppi:lines)
			      {
			    	  if(ppi == null)
			    		  continue;
					  // Lines shorter than two characters are skipped as blank or noise.
					  if(ppi.length() < 2)
						  continue;
					//分片地址
					if(ppi.charAt(0) != '#')
					{
						if(cur_seq > start_seq)
						{
							int cseq = cur_seq+count;
							if(cseq > start_seq)
							{
								segments.put(cseq, ppi);
								Log.d("TsServer", "add new segment " + cseq +":"+ ppi + "!");
							}
							count++;
						}
					}
					//save seq
					else{
						if(ppi.contains("#EXT-X-MEDIA-SEQUENCE:"))
						{
							// The tag "#EXT-X-MEDIA-SEQUENCE:" is 22 characters long, so the
							// number starts at index 22.
							cur_seq = Integer.parseInt(ppi.substring(22));
							// A jump of more than 20 resyncs start_seq just below the playlist.
							// Example: start_seq 5 and sequence 100 set start_seq to 99, so
							// segment 100 is the next one sent. From the initial -1, any sequence
							// above 19 triggers this.
							if(Math.abs(cur_seq - start_seq)> 20)
							{
								Log.d("TsServer", "found current seq " + cur_seq +" is far with old seq " + start_seq + " , so fix it!");
								start_seq = cur_seq - 1;
							}
						}
					}
			      }
			      return cur_seq;
			 }
			 else
			 {
				 return -1;
			 }
	}
	//========================================================================
	public boolean start(final int port){
		 server_port = port;
		
		 // Each GET resets state under the lock, then streams outside it, so a later request can
		 // take the lock, bump streamId and end this loop.
		 server = new MiniHttpServer(port) {
			@Override
			public boolean HandleGet(String page_url,
					ArrayList<String> out_reply_headers,
					OutputStream sink) {
				
				Log.d("HttpServer", " Server meet http request: " + page_url);
				final int stream;
				synchronized (HttpTsServer.this) {
					segments.clear();
					start_seq = -1;
					stream = ++streamId;
					String media_url = HttpTsServer.this.getMurl(page_url);
					if(media_url != null)
					{
						try {
							mediaUri = new URI(media_url );
						} catch (URISyntaxException e) {
							e.printStackTrace();
						}
					}
					// Answers 404 when the request has no "url=" parameter.
					if(media_url == null || mediaUri == null)
					{
						this.sendResponse(sink, 404, "Error, No url found!");
						return false;
					}
				}
				
				return HttpTsServer.this.sendMedia(sink, stream); 
			}
			
		};
		//线程
		server.start();
		
		return true;
	}
	
	/**
	 * Stays -1 until start sets the port used by getLocalUrl.
	 */
	int server_port = -1;
	URI mediaUri = null;
	
	public String getLocalUrl(String origin_url)
	{
		 String to = "http://127.0.0.1:"+server_port+"/hls2ts/t.ts?url="+origin_url+"/fake.ts";
		return to;
	}
}
