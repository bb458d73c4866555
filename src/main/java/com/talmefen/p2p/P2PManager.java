package com.talmefen.p2p;

import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class P2PManager {
	/**
	 * Directory that holds peerconfig.ini and the extracted .so files; in the shown code it is
	 * assigned only by init2.
	 */
	private String path = null;
	private String deviceID;
	
	/**
	 * Turned on by setDebug, or by initconfig when the /sdcard/vodpeer.debug marker exists; it
	 * gates both log output and the debug-library path in checkLib.
	 */
	boolean _isdebug = false;

	/**
	 * Set by setCachePath, or by initconfig from the first mount (scanning from the end) that has
	 * a talmefen_cache/vodpeer directory.
	 */
	String cachePath = null;
	String precachePath = null;
	String config_path = null;

	/**
	 * Set by checkLib once a library loads, so later checkLib calls return at once; the worker
	 * thread in start refuses to call into native code while it is false.
	 */
	boolean lib_loaded = false;
	boolean lib_mode64 = false;

	private P2PManager() {
	}

	public void log( String msg ) {
		if( _isdebug ) Log.d("p2p vodpeer", msg);
	}
	
	public boolean isDebug() {
		return _isdebug;
	}

	public void setDebug(boolean b) {
		this._isdebug = b;
	}

	public String getCachePath() {
		return cachePath;
	}
	
	public String getPreCachePath() {
		return precachePath;
	}
	
	/**
	 * Overwrites rather than appends to path/peerconfig.ini, and records that path in config_path
	 * for Vkkp2pi.init. Failures are only printed, so config_path can point at a file that was
	 * never written.
	 */
	public void writeconfig( String conf ) {
		FileOutputStream fs;
		try {
			this.config_path = this.path + "/peerconfig.ini";
			fs = new FileOutputStream(this.config_path);
			fs.write( conf.getBytes());
			fs.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Runs only when the debug marker file exists. Any cache section it builds replaces the whole
	 * config file that init2 wrote.
	 */
	public void initconfig() {
		String config = "";
		File f = new File("/sdcard/vodpeer.debug");
		if( f.exists() ) {
			this._isdebug = true;
			try {
				Runtime.getRuntime().exec("chmod 755 " + this.path);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			try {
				List<String> mounts = IOUtils.readLines(new FileInputStream("/proc/mounts") );
				String line;
				// Walks /proc/mounts from the last line down to index 2 and splits each line on
				// whitespace, so field 1 is the mount point.
				for( int i = mounts.size() - 1; i > 1; i -- ) {
					line = mounts.get(i);
					String mountpoint[] = line.split("\\s+");
					if( mountpoint != null && mountpoint.length != 0 ) {
						if( mountpoint[1] != null && new File( mountpoint[1] + "/talmefen_cache/vodpeer/").isDirectory() ) {
							cachePath = mountpoint[1] + "/talmefen_cache/vodpeer/";
							precachePath = mountpoint[1] + "/talmefen_cache/data/";
							break;
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			if( cachePath != null ) {
				config += "\n[cache]\ncache_path=" + cachePath + "\ncache_flag=1\n";
			}
		}

		if( config != "" ) {
			writeconfig( config );
		}
	}
	
	
	private static P2PManager _manager = null;
	/**
	 * Returns null until init2 has run.
	 */
	public static P2PManager get() {
		return _manager;
	}
	
	/**
	 * Each call replaces the shared instance, which drops loaded-state, cache path and port from
	 * the previous one.
	 */
	public static P2PManager init2( String path, String config ) {
		_manager = new P2PManager();
		_manager.path = path;
		_manager.writeconfig(config);
		return _manager;
	}
	
	public void setCachePath( String path ) {
		cachePath = path;
	}
	
	public String getPath() {
		return _manager.path;
	}
	
	/**
	 * Reuses path/vkkp2p.bin.so if it is non-empty; otherwise copies the classpath resource beside
	 * this class, e.g. /com/talmefen/p2p/vkkp2p.bin, in 10 KB chunks.
	 */
	public boolean checkLib32() {
		File libfile = new File(this.path, "vkkp2p.bin" + ".so" );
		log("check lib file " + libfile.length() );
		if( !libfile.exists() || libfile.length() == 0 ) {
			String package_path = "/" + this.getClass().getPackage().getName();
			package_path = package_path.replace(".", "/");
			String lib = package_path + "/" + "vkkp2p.bin";

			InputStream is = P2PManager.class.getResourceAsStream(lib);
			log("read from resource " + lib + " : " + is );
			if( is != null ) try {
				FileOutputStream fos = new FileOutputStream(libfile);
				byte[] buffer = new byte[1024*10];
				int byteCount;
				while( ( byteCount = is.read(buffer) ) > 0  ) {
					fos.write(buffer, 0, byteCount);
				}
				fos.flush();
				fos.close();
				is.close();
			} catch (FileNotFoundException e) {
				log("write lib file meet: " + e.getLocalizedMessage() );
				return false;
			} catch (IOException e) {
				log("write lib file meet: " + e.getLocalizedMessage() );
				return false;
			}
		}
		log("try load " + libfile.getAbsolutePath() );
		try {
			System.load( libfile.getAbsolutePath() ) ;
		} catch(UnsatisfiedLinkError ule) {
			// Deleting the file on a failed load makes the next call extract the resource again
			// instead of reusing the same file.
			log("load lib failed, remove it ");
			libfile.delete();
			return false;
		} catch(Exception e) {
			log("load lib failed, remove it ");
			libfile.delete();
			return false;
		}
		log("try load " + libfile.getAbsolutePath() + " ok!");
		return true;
	}



	/**
	 * Same extract-then-load sequence as checkLib32, but for the vkkp2p64.bin resource and
	 * path/vkkp2p64.bin.so.
	 */
	public boolean checkLib64() {
		File libfile = new File(this.path, "vkkp2p64.bin" + ".so" );
		log("check lib6e file " + libfile.length() );
		if( !libfile.exists() || libfile.length() == 0 ) {
			String package_path = "/" + this.getClass().getPackage().getName();
			package_path = package_path.replace(".", "/");
			String lib = package_path + "/" + "vkkp2p64.bin";

			InputStream is = P2PManager.class.getResourceAsStream(lib);
			log("read from resource " + lib + " : " + is );
			if( is != null ) try {
				FileOutputStream fos = new FileOutputStream(libfile);
				byte[] buffer = new byte[1024*10];
				int byteCount;
				byteCount = is.read(buffer);
				log("read lib file with byte: " + byteCount );
				while( ( byteCount ) > 0  ) {
					fos.write(buffer, 0, byteCount);
					byteCount = is.read(buffer);
				}

				fos.flush();
				fos.close();
				is.close();
			} catch (FileNotFoundException e) {
				log("write lib file meet: " + e.getLocalizedMessage() );
				return false;
			} catch (IOException e) {
				log("write lib file meet: " + e.getLocalizedMessage() );
				return false;
			}
		}
		log("try load " + libfile.getAbsolutePath() );
		try {
			System.load( libfile.getAbsolutePath() ) ;
		} catch(Exception e) {
			log("load lib failed: " + e.getLocalizedMessage() );
			libfile.delete();
			return false;
		} catch(UnsatisfiedLinkError ule) {
			log("load lib failed: " + ule.getLocalizedMessage() );
			libfile.delete();
			return false;
		}
		log("try load " + libfile.getAbsolutePath() + " ok!");
		return true;
	}

	/**
	 * Copies /sdcard/tva/vodpeer_debug.so into path, replacing any earlier copy, then loads it. If
	 * the source is absent, an earlier copy in path is still loaded.
	 */
	public boolean checkDebugLib() {
		File debuglibfile = new File( "/sdcard/tva/", "vodpeer_debug.so" );
		File libfile = new File(this.path, debuglibfile.getName() );

		log("check debug so file " + debuglibfile.getAbsolutePath() );
		if( debuglibfile.exists() && libfile.exists() ) {
			log("libfile exist, try remove it");
			libfile.delete();
		}
		if( debuglibfile.exists() ) {
			log("write debug lib file ");
			try {
				FileInputStream fis = new FileInputStream(debuglibfile);
				FileOutputStream fos = new FileOutputStream(libfile);

				byte[] buffer = new byte[1024*10];
				int byteCount;
				while( ( byteCount = fis.read(buffer) ) > 0  ) {
					fos.write(buffer, 0, byteCount);
				}
				fos.flush();
				fos.close();
				fis.close();
			} catch (FileNotFoundException e) {
				log("write lib file meet: " + e.getLocalizedMessage() );
				return false;
			} catch (IOException e) {
				log("write lib file meet: " + e.getLocalizedMessage() );
				return false;
			}
		}
		if( ! libfile.exists() ) {
			log("debug so file not exist: " + libfile.getAbsolutePath() );
			return false;
		}

		log("try load " + libfile.getAbsolutePath() );
		try {
			System.load( libfile.getAbsolutePath() ) ;
		} catch(Exception e) {
			log("load lib failed: " + e.getLocalizedMessage() );
			libfile.delete();
			return false;
		} catch(UnsatisfiedLinkError ule) {
			log("load lib failed: " + ule.getLocalizedMessage() );
			libfile.delete();
			return false;
		}
		log("try load " + libfile.getAbsolutePath() + " ok!");
		return true;
	}


	/**
	 * Tries, in order: the debug library when debug is on, the 64-bit library if any ABI reported
	 * on SDK 21 or later is arm64-v8a, then 32-bit, then 64-bit again. lib_mode64 records which
	 * one succeeded.
	 */
	public boolean checkLib(){
		if( lib_loaded == true ) {
			return true;
		}

		if( this._isdebug ) {
			log("try load debug lib");
			boolean ok = checkDebugLib();
			if( ok )
			{
				lib_loaded = true;
				lib_mode64 = false;
				return true;
			}
		}

		if (Build.VERSION.SDK_INT >= 21) {
			String[] abis = Build.SUPPORTED_ABIS;
			if( abis != null ) {
				for( String abi : abis ) {
					if ("arm64-v8a".equalsIgnoreCase(abi)) {
						if( checkLib64() ) {
							lib_mode64 = true;
							lib_loaded = true;
							return true;
						}
					}
				}
			}
		}

		log("checkLib  for two mode ");
		boolean checkLib32IsOk = checkLib32() ;
		if (checkLib32IsOk) {
			lib_mode64 = false;
			lib_loaded = true;
			return true;
		}

		log("checkLib  32 is not ok ");
		boolean checkLib64IsOk = checkLib64() ;
		if (checkLib64IsOk) {
			lib_mode64 = true;
			lib_loaded = true;
			return true;
		}
		return false;
	}

	
	/**
	 * Default local port, which start overwrites with whatever value Vkkp2pi.init returns.
	 */
	private int httpPort = 24188;
	 
	public int getHttpPort() {
		return httpPort;
	}

	public String getDeviceID() {
		return deviceID;
	}


	private Runnable errorEvent = null;
	private Runnable successEvent = null;

	public void setErrorEvent(Runnable errorEvent) {
		this.errorEvent = errorEvent;
	}

	public void setSuccessEvent(Runnable successEvent) {
		this.successEvent = successEvent;
	}


	private int responseCode = -1;
	private String message;

	public int getResponseCode() {
		return responseCode;
	}
	public String getMessage() {
		return message;
	}

	
	/**
	 * Raw result of Vkkp2pi.init; it stays 0 until the start thread finishes.
	 */
	int status_code = 0;
	boolean isrunning = false;
	
	public int getStatusCode() {
		return status_code;
	}
	
	/**
	 * Returns true at once, before the native init has run, so callers must poll isRunning or
	 * getStatusCode. checkLib must already have succeeded, or the thread only logs and exits.
	 */
	public boolean start() {
		this.initconfig();

		new Thread(new Runnable() {
			public void run() {
				if( lib_loaded == false ) {
					log( "start p2p failed, lib not loaded ! " );
					return;
				}
				
				status_code = Vkkp2pi.init( path, config_path );
				 
				log( "start p2p at " + path + " : " + config_path );
				
				if( status_code > 0 ) {
					isrunning = true;
				}

				// The init result doubles as the port, so a failed init (0 or below) also leaves a
				// port of 0 or below in every local URL.
				httpPort = status_code;
			}
		}).start();

		return true;	
	}
	
	public void stop() {
		Vkkp2pi.fini();
	}
	
	public boolean isRunning() {
		return isrunning;
	}
	
	/**
	 * True only when a cache path is set and that directory is writable.
	 */
	public boolean isCached() {
		if( cachePath == null ) {
			return false;
		}
		File file = new File(cachePath); 
        if(file.canWrite()) {
        	return true; 
        }
        return false ;
	}

	
	static String seed = "talmefen nginx auth module";
	static int serverTime = -1;

	public void setSeed(String seed) {
		P2PManager.seed = seed;
	}
	
	/**
	 * Expected in seconds; a value of 0 or below makes getSupportedUrl fall back to the device
	 * clock.
	 */
	public void SetServerTime( int time ) {
		serverTime = time;
	}
	
	// Signs the url path with an MD5 over seed, path, device id and day number
	public static String getSupportedUrl(String url, String deviceID) {
		String urlPath;

		urlPath = url.replaceAll("http.*url=", "");
		urlPath = urlPath.replaceAll("http[s]*://.*?/", "/");
		urlPath = urlPath.replaceAll("\\?.*$", "");

		int day;

		// Day number is whole days since the epoch. For example, 172800000 ms becomes 172800 s,
		// and 172800 / 3600 / 24 gives day 2.
		if( P2PManager.serverTime <= 0 ) {
			day = (int)Math.floor( Math.floor( System.currentTimeMillis() / 1000) / 3600 / 24 );
		}
		else {
			day = (int)Math.floor( P2PManager.serverTime / 3600 / 24 );
		}

		String hash_data = seed + urlPath + deviceID + Integer.toString(day);

		MessageDigest digester;
		try {
			digester = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			return url;
		}

		byte[] hash = digester.digest(hash_data.getBytes());
		char[] hexhash = "0123456789abcdef".toCharArray();
		StringBuilder sb = new StringBuilder(hash.length*2);
		// Each byte gives two lowercase hex digits, high nibble first; masking with 0xf drops sign
		// extension, so 32 characters come from the 16 MD5 bytes.
		for( int i = 0; i < hash.length; i ++ ) {
			sb.append(hexhash[(hash[i] >> 4) & 0xf]);
			sb.append(hexhash[(hash[i] >> 0) & 0xf]);
		}

		String suvurl = url;
		suvurl = suvurl.replace("{TID}", deviceID);
		// Parameter names tsum, ssum and isum become tsum, and a {TSUM}, {SSUM} or {ISUM}
		// placeholder takes the hex digest; lowercase placeholders are left as they are.
		suvurl = suvurl.replaceAll("[tsi]sum", "tsum" );
		suvurl = suvurl.replaceAll("\\{[TSI]SUM\\}", sb.toString() );

		// &ct=day is added only when a substitution changed the URL, case aside, so the server can
		// check which day's hash was used.
		if( ! suvurl.equalsIgnoreCase(url) ) {
			suvurl += "&ct=" + day;
		}

		return suvurl;
	}

	public String getPlayedUrl(String url) {
		// The raw URL is appended without encoding, so its own query sits inside this one.
		return "http://127.0.0.1:" + httpPort + "/playlist/play.m3u8?m3u8end=%3f&url=" + url;
	}

	public String getPlayedUrl0(String url, String deviceID) {
		return getSupportedUrl( url, deviceID );
	}

	public String getPlayedUrl1(String url, String deviceID) {
		String surl = getSupportedUrl( url, deviceID );
		return "http://127.0.0.1:" + httpPort + "/playlist/play.m3u8?url=" + surl;
	}

	/**
	 * Hands the signed URL to the engine through cachePath/playlist.def and returns a playlist URL
	 * whose k timestamp differs on each call. If the write fails, it falls back to getPlayedUrl1.
	 */
	public String getPlayedUrl2(String url, String deviceID) {
		String surl = getSupportedUrl( url, deviceID );

		try {
			FileOutputStream fout = new FileOutputStream( cachePath + "/playlist.def" );
			fout.write( surl.getBytes() );
			fout.close();
			return "http://127.0.0.1:" + httpPort + "/playlist/play.m3u8?k=" + System.currentTimeMillis();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return getPlayedUrl1( url, deviceID );
	}

	/**
	 * Argument names are shifted by one against the query: relay0 goes to relay1, relay1 to
	 * relay2, and relay2 to relay3.
	 */
	public String getPrepareUrl(String url, String cid, String relay0, String relay1, String relay2, String deviceID) {
		String surl = getSupportedUrl(url, deviceID);
		return "http://127.0.0.1:" + httpPort + "/playlist/play2a/p.m3u8?use_session=yes&open_only=yes&zap=" + cid  +
				"&relay1=" + relay0 + "&relay2=" + relay1 + "&relay3=" + relay2 + "&url=" + surl;
	}

	/**
	 * Checks run in order on the last match of each extension anywhere past index 0, so a.ts.mp4
	 * maps to down.mp4; URLs with none of the four extensions also default to down.mp4.
	 */
	public String getVodUrl(String url) {
		if( url.lastIndexOf(".mp4") > 0 ) {
			return  "http://127.0.0.1:" + httpPort + "/vttv/down.mp4?url=" + url;
		}

		if( url.lastIndexOf(".flv") > 0 ) {
			return  "http://127.0.0.1:" + httpPort + "/vttv/down.flv?url=" + url;
		}

		if( url.lastIndexOf(".ts") > 0 ) {
			return  "http://127.0.0.1:" + httpPort + "/vttv/down.ts?url=" + url;
		}

		if( url.lastIndexOf(".mkv") > 0 ) {
			return  "http://127.0.0.1:" + httpPort + "/vttv/down.mkv?url=" + url;
		}

		return  "http://127.0.0.1:" + httpPort + "/vttv/down.mp4?url=" + url;
	}


	public String getPreCachePath(String url) {
		if(this.precachePath == null ) {
			return "";
		}
		
		url = url.replace("http://", "");
		url = url.replace("http%3A//", "");
		log("check pre cache path " + this.precachePath + url );
		
		File f = new File( this.precachePath + url );
		if( f.exists() ) {
			log("check pre cache path, found " + url );
			return this.precachePath + url;
		}
		return "";
	}

	/**
	 * Builds the same path as getPreCachePath without checking that the file exists or that
	 * precachePath is set.
	 */
	public String getPossiblePreCachePath(String url) {
		url = url.replace("http://", "");
		url = url.replace("http%3A//", "");

		log("guess pre cache path " + this.precachePath + url );
		return this.precachePath + url;
	}

	public void prepare( String deviceID ) {
	}

	public void pauseDownloading() {
	}

}
