/*
 * Installs and versions a web applet on local storage, and hands out file URLs into its current
 * version. getPath picks a per-site folder from the MD5 of WaePackage.lastUrl, or uses the debug
 * root when one is set, and every other method builds on that path. update downloads a zip with
 * downloadToBySync and unpacks it into a folder named after the new version number. Only then does
 * it record that number through updateVersion, so getLocalURL keeps pointing at the old version
 * until extraction finishes. Progress and failures reach the script side as MessageManager
 * messages on this object's id.
 */
package com.prisavo.wae.jsobject.WAE;

import android.content.Context;
import android.util.Log;

import com.prisavo.tools.MD5Util;
import com.prisavo.wae.WaeApplication;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.WaeSingletonJsObject;
import com.prisavo.wae.WaeWebChromeClient;
import com.prisavo.wae.pak.WaePackage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

// Manages a locally installed applet: its install path, its version and updates from a zip package
public class TvaApplet extends WaeSingletonJsObject{
	/**
	 * Set this with setAppName before calling getPath; getPath returns "" only when this is null,
	 * not when it is empty.
	 */
	String appname="";
	public void setAppName(String n) {
		appname = n;
	}
	
	public String getAppname() {
		return appname;
	}
	/**
	 * Builds <base>/<appname>, where base is either the debug root or a folder keyed by part of
	 * the MD5 of WaePackage.lastUrl, so two sites with the same applet name get separate copies.
	 * Only the external-home branch creates the base folder.
	 */
	public String getPath() {
		if( appname == null)
			return "";
		
		if(WaePackage.debug_root_path == null)
		{
			File internalDir =  view.activity.getDir(view.activity.getPackageName(), Context.MODE_PRIVATE);
			String url = WaePackage.lastUrl;
			String urlMd5 = MD5Util.getMD5Str(url);
			// Keeps the first 8 of the digest's hex characters as the folder key.
			urlMd5 = urlMd5.substring(0,8);
			log("getPath use base url "+urlMd5 +" : " +url);
			String basePath="";
			if(WaeSettings.s().getHomeType() == WaeSettings.TVA_HOME_TYPE.INTERNAL)
			{
				basePath = internalDir.getAbsolutePath() + "/assets/"+urlMd5 +"/";			
			}
			else
			{
                basePath = WaeSettings.s().getTVAHOME(view.activity)+"/tva"+urlMd5+"/";//each app is put in <tva home>/tva<md5 of base url>/appname
                File destDir = new File(basePath);
                if(!destDir.isDirectory()) destDir.mkdirs();
			}
			return  basePath+"/"+this.appname;
		}
		return WaePackage.debug_root_path + "/"+this.appname;
	}
	
	/**
	 * Cache of the installed version; only positive values are cached, so a parsed 0 or negative
	 * value is read from disk again on every call.
	 */
	int version = 0;
	/**
	 * Reads the decimal number in <path>/version and trims whitespace first, so a file holding
	 * "3\n" yields 3. Returns -1 when the file is missing, empty or not a number.
	 */
	public int getVersion() {
		if(version>0)
			return version;
		
		String path = getPath() + "/version";
		log("getVersion: from file:" +path);
		
		String v = com.prisavo.wae.jsobject.DATA.File.readAll(path);

		log("getVersion: "+v);
		int ver = -1;
		if( v != null && !v.isEmpty() ){
			try{
				version = Integer.parseInt( v.trim() );
				ver = version;
			}catch(NumberFormatException e) {
				e.printStackTrace();
			}
		}
	    return ver;
	}

	/**
	 * Writes the number as decimal text so getVersion can parse it back, and refreshes the cache
	 * so later calls skip the file.
	 */
	public void updateVersion(int v) {
		Integer version = new Integer(v);
		com.prisavo.wae.jsobject.DATA.File.writeAll(getPath() + "/version", version.toString());
		this.version = v;
	}
	
	public String getLocalURL( String url) {
        log("getLocalURL req: "+url);
        if(url.indexOf("..")>=0)
		    return "";
		
		String curURL = "file://" + getPath() + "/" + getVersion() + "/"+url;
		log("getLocalURL get: "+curURL);
		return curURL;
	}

    /**
     * Compares canonical paths, so "." and ".." segments are resolved first. Appending the
     * separator keeps a sibling such as /p/3x from matching base /p/3, while /p/3/a matches.
     */
    static private boolean isWithinDir(File dir, File target) throws IOException
    {
        String base = dir.getCanonicalPath();
        String path = target.getCanonicalPath();
        return path.equals(base) || path.startsWith(base + File.separator);
    }

    static private void log(String log)
    {
        if(!WaeWebChromeClient.isOutputConsoleMessage) return;
        Log.d("TvaApplet", log);
    }
    /**
     * Fetches urlString with a GET into filePath, replacing any existing file and creating its
     * parent folders. Returns true only after a 200 response body is copied; a 301 or 302 is
     * followed by calling itself with the Location header. It reports "Downloaded" with code 0, or
     * "Failure" with -1 for a null stream, the HTTP status for other codes, or -2 plus the
     * exception text for I/O errors.
     */
    public boolean downloadToBySync(String urlString,  String filePath) {
		log("Downloading " + urlString + " into " + filePath);
		
		File file = new File(filePath);
		if(file.exists()) file.delete();
		File parentDir = file.getParentFile();
		if(parentDir != null && !parentDir.exists() ) parentDir.mkdirs();
		File targetFile = new File( filePath );
		String detailMsg="";
		try{
			URL url = new URL(urlString);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setConnectTimeout(30*1000);
			con.setReadTimeout(30*1000);
			con.setRequestMethod("GET");
			con.setInstanceFollowRedirects(true);
			con.setUseCaches(false);
			
			int responseCode = con.getResponseCode();
			log("Downloading " + urlString + " responseCode: "+responseCode);
			if(responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode ==  HttpURLConnection.HTTP_MOVED_PERM){
				String urlLoc = con.getHeaderField("Location");
				return downloadToBySync(new URL(urlLoc).toString(), filePath);
			}else{
				switch (responseCode) {
				case HttpURLConnection.HTTP_OK:
					InputStream is = con.getInputStream();
					if(is == null){
						MessageManager.sendMessage(view, objectId,
								"Failure", urlString, -1, filePath);
						return false;
					}
					FileOutputStream fos = new FileOutputStream(targetFile);
					try{
						IOUtils.copy(is, fos);
						is.close();
						fos.close();
						MessageManager.sendMessage(view, objectId,
								"Downloaded", urlString, 0, filePath);
					} finally {
						is.close();
					}
					return true;
				default:
					MessageManager.sendMessage(view, objectId,
							"Failure", urlString, responseCode, filePath);
					return false;
				}
			}
		} catch (FileNotFoundException e) {
			detailMsg = e.getLocalizedMessage();
		} catch (IOException e) {
			detailMsg = e.getLocalizedMessage();
		}
		
		MessageManager.sendMessage(view, objectId,
				"Failure", urlString, -2, filePath, detailMsg);
		return false;
	}

	/**
	 * The work is handed to WaeApplication.execute as a Runnable, and its outcome reaches the
	 * script only through messages. A failed download ends the job with no message beyond those
	 * downloadToBySync sent.
	 */
	public void update(final String URL, final int newVer) {
		String verId = getPath() + "/" + newVer;
		// The zip is stored in the applet folder next to the version folders, and it is deleted
		// after extraction, whether that succeeds or fails.
		final String downloadfile = getPath() + "/update.bin";
        final String updatePath = verId;
		WaeApplication.execute(new Runnable()
		{

			@Override
			public void run() {
				if (!downloadToBySync(URL, downloadfile)) {
					log("downloaded failed : " + URL);
					return;
				}
				log("downloaded : " + downloadfile);
				
				File d = new File(updatePath);
				if (!d.exists()) {
					d.mkdirs();
					log("mkdirs " + updatePath);
				}
				try {
					final ZipFile zipFile = new ZipFile(downloadfile);
					final ZipInputStream zis = new ZipInputStream(new FileInputStream(downloadfile));
				    final int BUFFER = 10240;
					BufferedInputStream is;  
			        ZipEntry entry;  
			        while((entry = zis.getNextEntry()) != null) {  
			            String filename = entry.getName();
                        String targetName = updatePath + "/" + filename;
			            // Entries whose resolved path falls outside the version folder, such as
			            // "../x", are skipped rather than written.
			            if(!isWithinDir(new File(updatePath), new File(targetName))) {
			            	log("skip - " + filename );
			            	continue;
			            }
			            if(entry.isDirectory()) { 
			            	log("mkdir - " + filename );
			            	File destFile = new File(targetName);
			            	if(!destFile.exists() ) destFile.mkdirs();
			            	continue;
			            }
			            log("extract - " + filename );
			            //创建文件目录
			            String tmpDir = targetName.substring(0, targetName.lastIndexOf("/"));
			            File tmpFile = new File(tmpDir);
			            if(!tmpFile.exists() ) tmpFile.mkdirs();
			            
			            File file = new File(targetName);
			            if(!file.exists()) file.createNewFile();
			            FileOutputStream fout = new FileOutputStream(file);
			            BufferedOutputStream dest = new BufferedOutputStream(fout);  
		                is = new BufferedInputStream(zipFile.getInputStream(entry));  
		                int count;  
		                byte data[] = new byte[BUFFER];  
		                while ((count = is.read(data)) != -1) {  
		                    dest.write(data, 0, count);  
		                }  
		                dest.close();
		                fout.close();
			        }
				    zipFile.close();
				} catch (FileNotFoundException e) {
					log("TvaApplet FileNotFoundException>>>>>>>>>>>>>>"+e.getLocalizedMessage());
					new File(downloadfile).delete();
					return;
				} catch (IOException e) {
					log("TvaApplet IOException "+e.getLocalizedMessage());
					new File(downloadfile).delete();
					return;
				}				
				//删除原文件
				d = new File(downloadfile);
				d.delete();

				// Because the version is recorded only after extraction, getLocalURL never points
				// at a half-filled folder.
				updateVersion(newVer);
				MessageManager.sendMessage(view, objectId, "Update", URL, updatePath);
			}
			
		});
		
	}
	;



	@Override
	protected void init() {
		
	}
}
