/*
 * Caches PNG and JPEG images fetched over http or https on local storage for a WebView.
 * initWaeWebviewCache must run first, because it sets the single shared instance and the cache
 * root. getWaeWebviewCache returns null before that, and supportCache needs the root. supportCache
 * picks eligible URLs, and getCachePath maps each URL to a file in one of sixteen subdirectories.
 * getCachedResponse and getCachedUrl serve existing files. loadAndResponse returns a response fed
 * through a pipe, while an ImageDownloader on the shared pool downloads the file and copies it in.
 * ImageUpdater queues URLs and deletes cached files whose size differs from the server's
 * Content-Length.
 */
package com.prisavo.wae;

import android.util.Base64;
import android.util.Log;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;

public class WaeWebviewCache {
	/**
	 * Replaced each time initWaeWebviewCache is called.
	 */
	private static WaeWebviewCache _cache;
	
	private static final String VTAG="WAECACHE";
	/**
	 * -1 means not yet checked, 0 means logging is off, 1 means it is on.
	 */
	private static int logEnabled=-1;
	
	public static WaeWebviewCache initWaeWebviewCache(String cacheRoot){
		_cache=new WaeWebviewCache();
		_cache.setCacheRoot(cacheRoot);
		return _cache;
	}
	
	public static WaeWebviewCache getWaeWebviewCache(){
		return _cache;
	}
	
	private WaeWebviewCache(){
		
	}
	
	public static void logd(String log){
		// The marker file on external storage is checked only on the first call; later calls reuse
		// the stored result.
		if(logEnabled==-1){
			logEnabled=0;
			try{
				File lf=new File("/sdcard/tva/log.webviewcache");
				if(lf.exists()) logEnabled=1;
			}catch(Exception e){}
			
			Log.d(VTAG,"logEnabled: "+logEnabled);
		}
		
		if(logEnabled==0) return;
		
		Log.d(VTAG,log);
	}
	
	//base directory for the storage
	String sCacheRoot;
	
	/**
	 * Names the sixteen subdirectories and picks one for each cached file.
	 */
	static char[] HexDigits={'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
	
	public boolean setCacheRoot(String root){
		root+="/waeimage/";
		File fRoot=new File(root);
		// mkdir creates only the last path level, so the directory passed in must already exist.
		if(!fRoot.exists())
			fRoot.mkdir();
		
		for(int i=0;i<HexDigits.length;i++){
			File subf=new File(root+"/"+HexDigits[i]);
			if(!subf.exists())
				subf.mkdir();
		}
		
		// Returns false and leaves sCacheRoot unchanged when the root is not a writable directory.
		if(fRoot.isDirectory()&fRoot.canWrite()){
			this.sCacheRoot=root;
			return true;
		}
		
		return false;
	}
	
	//if the url if support the local storage, the cached url should be calculated
	//some url should not be handled, such as local file, server side
	public boolean supportCache(String url){
		// Matching is case-insensitive here. getCachePath tests the extension on the URL as given,
		// so "A.PNG" gets no extension in its file name.
		String lowurl=url.toLowerCase();
		if(lowurl.startsWith("file://"))
			return false;
		logd("supportCache for : "+lowurl);
		if(lowurl.startsWith("http://") ||lowurl.startsWith("https://"))
		{
			// Built once from sCacheRoot and kept. new File(null) throws if setCacheRoot never
			// succeeded.
			if(cachePath==null) cachePath=new File(this.sCacheRoot);
			if(cachePath.isDirectory()){
				// A query string after the extension, as in "a.png?v=1", makes the URL ineligible.
				if(lowurl.endsWith(".png") || lowurl.endsWith(".jpg"))
					return true;
				else
					return false;
			}
		}

		return false;
	}
	
	/**
	 * Both timeouts are in seconds and are multiplied by 1000 for HttpURLConnection.
	 */
	private int connectTimeout=10;
	private int readTimeout=3;
	
	//get cache path, some time get path from the url
	private String getCachePath(String url){
		String postfix=null;
		try{
			MessageDigest mdis=MessageDigest.getInstance("MD5");
			byte[] bs=mdis.digest(url.getBytes());
			//better use a hash for file distribution !
			StringBuffer sb=new StringBuffer();
			// The low four bits of the first digest byte pick the subdirectory; & yields 0..15
			// even for negative bytes. For example, 0x3A selects "A/", giving sCacheRoot + "A/" +
			// base64 + ".png".
			char c=HexDigits[(char)(bs[0]&0xf)];
			sb.append(c);
			sb.append('/');
			//url-safe Base64 without padding or wrapping, so no '/' ends up in the file name
			postfix= Base64.encodeToString(bs,11);
			
			sb.append(postfix);

			if(url.endsWith(".png"))
				sb.append(".png");
			else if(url.endsWith(".jpg"))
				sb.append(".jpg");
			
			postfix=sb.toString();
		}catch(NoSuchAlgorithmException e){};
		
		// Used only when MD5 is unavailable. It strips URL punctuation so the string can serve as
		// a file name.
		if(postfix==null) postfix=url.replaceAll("[\\&=+%/:?#]+", "");
		
		return sCacheRoot+postfix;
	}
	
	//download the url and stored to destCache path
	ImageUpdater imageUpdate=null;
	public boolean downloadTo(String url,String destCache){
		try {
			URL sourceUrl=new URL(url);
			logd("waecache download from "+url);
			HttpURLConnection conn=(HttpURLConnection)sourceUrl.openConnection();
			conn.setConnectTimeout(this.connectTimeout*1000);
			conn.setReadTimeout(this.readTimeout*1000);
			conn.setRequestMethod("GET");
			int resc=conn.getResponseCode();
			if(resc==HttpURLConnection.HTTP_OK){
				// Writing to a ".tmp" sibling and renaming it afterwards keeps a partly written
				// file out of the path the readers open. A non-200 reply or any failure returns
				// false.
				File ftemp=new File(destCache+".tmp");
				if(ftemp.exists())
					ftemp.delete();
				FileOutputStream ostream=new FileOutputStream(ftemp);
				InputStream istream=conn.getInputStream();
				try{
					IOUtils.copy(istream, ostream);
					istream.close();
					ostream.close();
					
					ftemp.renameTo(new File(destCache));
					return true;
				}catch(IOException e){
				}
			}
		} catch (IOException e) {
			logd("waecache download meet exception "+e.getLocalizedMessage()+" for "+url);
		}
		return false;
	}
	
	/**
	 * Created lazily by loadAndResponse. ImageUpdater.check does nothing until it exists.
	 */
	public static ExecutorService thrpool=null;
	
	//start a thread to download the source, than return immediately
	public WebResourceResponse loadAndResponse(String url)
  	{
  		// The WebView reads pInStream while ImageDownloader writes into pOutStream on a pool
  		// thread. The whole file is saved first and then copied, and the writer blocks whenever
  		// the pipe's buffer is full until the reader drains it.
  		PipedOutputStream pOutStream=new PipedOutputStream();
  		WebResourceResponse rp=null;
		try {
			PipedInputStream pInStream = new PipedInputStream(pOutStream);
			Runnable r=new ImageDownloader(url,getCachePath(url),this,pOutStream);
			if (thrpool == null)
				thrpool = Executors.newCachedThreadPool();
			thrpool.execute(r);
			
			// For other extensions rp stays null even though the download has already been
			// submitted.
			if(url.toLowerCase().endsWith(".png"))
				rp = new WebResourceResponse("image/png","UTF-8",pInStream);
			else if(url.toLowerCase().endsWith(".jpg"))
				rp=new WebResourceResponse("image/jpeg","UTF-8",pInStream);
			//no support for other type;
		} catch (IOException e) {
			e.printStackTrace();
		}
  		
  		return rp;
  	}
	
	//load cached response from file and return
	public WebResourceResponse getCachedResponse(String url)
	{
		String strpath=getCachePath(url);
		File f=new File(strpath);
		if(f.canRead()){
			logd("WaeResourceResponse: found cached url in "+strpath+" ; for "+url);
			long timc=System.currentTimeMillis();
			long timf=f.lastModified();
			long delta=timc-timf;
			
			logd("WaeResourceResponse: found cached file: "+strpath+" just have "+delta+"ms");
			//files older than 72 hours are checked for update, more likely the older they are
			if(delta>259200000){
				logd("WaeResourceResponse: found cached file: "+strpath+" has outdate "+delta);
				int idelta=(int)(delta/1000L/3600L);

				int rand=(int) (delta%100); 
				int updateTime=idelta-72;
				
				if(updateTime>rand){
					// One ImageUpdater is created lazily and shared with getCachedUrl.
					if(imageUpdate==null)
						this.imageUpdate=new ImageUpdater(this);
					this.imageUpdate.check(url);
				}
			}
			
			FileInputStream fis;
			try {
				fis = new FileInputStream(f);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return null;
			}

			WebResourceResponse rp=null;
			if(url.toLowerCase().endsWith(".png"))
				rp = new WebResourceResponse("image/png","UTF-8",fis);
			else if(url.toLowerCase().endsWith(".jpg"))
				rp=new WebResourceResponse("image/jpeg","UTF-8",fis);
			//no support for other type
			
			return rp;
		}
		
		return null;
	}

	//return the file url if cached, or else return null
	public String getCachedUrl(String url)
	{
		// Every hit queues an update check, whatever the file's age.
		String strpath=getCachePath(url);
		File f=new File(strpath);
		if(f.canRead()){
			if(this.imageUpdate==null)
				this.imageUpdate=new ImageUpdater(this);
			
			this.imageUpdate.check(url);
			
			return "file://"+strpath;
		}
		
		return null;
	}
	
	//a simple Runnable for the download operation
	static class ImageDownloader implements Runnable
	{
		public String url;
		public String path;
		public WaeWebviewCache cache;
		public OutputStream out;
		public boolean res;
		
		public ImageDownloader(String url,String path,WaeWebviewCache cache,OutputStream out){
			this.url=url;
			this.path=path;
			this.cache=cache;
			this.out=out;
		}
		
		@Override
		public void run(){
			WaeWebviewCache.logd("downloader download image: "+this.url);
			// Downloads to the cache file, then copies that file into the pipe.
			res=cache.downloadTo(url,path);
			if(res){
				try{
					InputStream fis=new FileInputStream(path);
					
					IOUtils.copy(fis, out);

					fis.close();
					out.close();
					WaeWebviewCache.logd("Download OK and send to browser for "+url);
					return;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			WaeWebviewCache.logd("Download ["+res+"] and send fail for "+url);

			// Closing the pipe on failure lets the reader see end-of-stream.
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}	
		}
	}
	
	//file update to check the cached file is latest
	static class ImageUpdater implements Runnable
	{
		public WaeWebviewCache cache;

		/**
		 * FIFO queue of URLs. check and run touch it only while holding its lock.
		 */
		public ArrayList<String> updateList=new ArrayList<String>();

		public ImageUpdater(WaeWebviewCache c){
			this.cache=c;
		}
		
		public boolean isUpdating=false;
		
		@Override
		public void run(){
			isUpdating=true;
			while(updateList.size()>0){
				String u=null;
				// Removal happens under the lock so check can add URLs at the same time.
				synchronized(updateList){
					if(updateList.size()>0)
						u=updateList.remove(0);
				}
				
				if(u!=null){
					boolean res=this.checkUpdate(u);
					WaeWebviewCache.logd("checkUpdate with res "+res+" for "+u);
				}
			}
			isUpdating=false;
		}
		
		/**
		 * Sends a HEAD request. Returns false only after deleting the file when a positive
		 * Content-Length differs from the cached size, for example a 2048-byte file against 4096.
		 * A missing file, a non-200 reply, an absent length or an IOException all return true and
		 * keep the file.
		 */
		public boolean checkUpdate(String url)
		{
			String destCache=cache.getCachePath(url);
			
			File cachef=new File(destCache);
			if(!cachef.exists()){
				return true;
			}
			
			try {
				URL sourceUrl=new URL(url);
				HttpURLConnection conn=(HttpURLConnection)sourceUrl.openConnection();
				conn.setConnectTimeout(cache.connectTimeout*1000);
				conn.setReadTimeout(cache.readTimeout*1000);
				conn.setRequestMethod("HEAD");
				int resc=conn.getResponseCode();
				if(resc==HttpURLConnection.HTTP_OK){
					//valuable check, for a content length header, or we can not handle and check the file
					int clen=conn.getContentLength();
					if (clen>0 && cachef.length()!=clen) {
						cachef.delete();
						return false;
					}
				}
			} catch (IOException e) {
			}
			
			return true;
		}
		
		public void check(String url){
			synchronized(updateList){
				this.updateList.add(url);
			}
			
			// If a run is already active or the pool is missing, the URL stays queued for a later
			// run.
			synchronized(this){
				if(isUpdating)
					return;
				if(WaeWebviewCache.thrpool==null)
					return;
				WaeWebviewCache.thrpool.execute(this);
			}
		}
	};
	
	/**
	 * Set once by supportCache and not refreshed if setCacheRoot is called again.
	 */
	File cachePath=null;
}
