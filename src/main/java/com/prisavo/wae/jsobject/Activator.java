/*
 * License provisioning and checking exposed to the web page as a JS object. On init it looks for a
 * host file and device list, first on mounted volumes and then in fixed system directories, and
 * writes a license list with one SHA-1 checksum line per device. The has_* and use_* methods find
 * a license file in the same places, or at a fixed sdcard path. Each use_* method matches the
 * current device ID against it, and on a valid checksum stores the host URL and checksum in the
 * shared "JS_CONFIG" preferences. checkLicense_by_url does the same with a license list fetched
 * over HTTP and reports the outcome back to the page as a message.
 */
package com.prisavo.wae.jsobject;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.prisavo.tools.DeviceIDUtil;
import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.WaeWebChromeClient;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class Activator extends WaeAbstractJsObject {
	/**
	 * Both timeouts are in seconds and are multiplied by 1000 when applied to the connection.
	 */
	int connectTimeout = 5;
	int readTimeout = 5;
	

	/**
	 * Runs license-list generation each time this object is initialized; it does nothing and
	 * returns false when no host file is found.
	 */
	@Override
	protected void init() {
		crypt_license_file();
	}

	/**
	 * Scans /proc/mounts and returns the first mount point that holds a readable file with this
	 * name, or null. For example, the line "/dev/sda1 /mnt/usb vfat rw 0 0" splits into six
	 * fields, so "/mnt/usb" is tested for "/mnt/usb/filename".
	 */
	public String searchPathOnUSB(String filename) {
		final String mstr = "TvaConfig";
		final int mount_point_index = 1;
		List<String> procmounts = null;
		String filepath = null;
		try {
			FileInputStream fprocmounts = new FileInputStream("/proc/mounts");
			procmounts = IOUtils.readLines(fprocmounts);
			fprocmounts.close();
		} catch (FileNotFoundException e) {
			Log.d(mstr, mstr + " searchPathOnUSB: " + e.getLocalizedMessage());
		} catch (IOException e) {
			Log.d(mstr, mstr + " searchPathOnUSB: " + e.getLocalizedMessage());
		}
		
		if (procmounts == null)
			return null;

		for (String procestr : procmounts) {
			String[] fields = procestr.split("\\s+");
			// Field 1 is the mount point; lines with two or fewer fields are skipped.
			if (fields.length <= mount_point_index + 1) {
				continue;
			}
			if (fields[mount_point_index].isEmpty())
				continue;
			String maybePath = fields[mount_point_index] + "/" + filename;
			if (new File(maybePath).canRead()) {
				filepath = fields[mount_point_index];
				break;
			}
		}
		return filepath;
	}
	/**
	 * Returns a 40-character lowercase hex SHA-1 of mac, then "talmefen." with this class's simple
	 * name, then hosturl. It returns null when SHA-1 is unavailable.
	 */
	String chksum(String mac, String hosturl) {
		final String talmefen_ext_chksum = ".";
		String appname = "talmefen" + talmefen_ext_chksum + this.getClass().getSimpleName();
		String chksum_str = mac + appname + hosturl;
		MessageDigest md;
		String mystr = "TvaConfig";
		try {
			md = MessageDigest.getInstance("SHA-1");
			md.reset();
			md.update(chksum_str.getBytes());
			byte[] digest = md.digest();

			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				String str_hex = Integer.toHexString(0xFF & digest[i]);
				// Pads single-digit bytes, so 0x0a is written as "0a" rather than "a", which keeps
				// every byte at two hex characters.
				if (str_hex.length() < 2) {  
					hexString.append(0);  
				}
				hexString.append(str_hex);
			}
			String check_chksum = hexString.toString();
			return check_chksum;

		} catch (Exception e) {
			Log.d((mystr), mystr + " : system don't support SHA1 , exception is " + e.getLocalizedMessage());
			return null;
		}

	}

	/**
	 * Reads the host from tva_host.txt, with all whitespace removed, and the device IDs from
	 * tva_devlist.txt in the same directory. It then writes tva_lic.lst there, with one
	 * "id:checksum:host" line per device. It returns false if any file step fails.
	 */
	public boolean crypt_license_file() {
		String path = searchPathOnUSB("tva_host.txt");
		if (path == null)
			path = searchPathOnSys("tva_host.txt");
		
		if (path == null)
			return false;
		String host = "";
		final String mstr = "TvaConfig";
		try {
			host = IOUtils.toString(new FileInputStream(path + "/tva_host.txt")).replaceAll("\\s+", "");
		} catch (FileNotFoundException e) {
			Log.e(mstr, mstr + ": read hostfile meet " + e.getLocalizedMessage());
			return false;
		} catch (IOException e) {
			Log.e(mstr, mstr + ": read hostfile meet " + e.getLocalizedMessage());
			return false;
		}


		List<String> maclist = null;
		try {
			FileInputStream flist = new FileInputStream(path + "/tva_devlist.txt");
			maclist = IOUtils.readLines(flist);
		} catch (FileNotFoundException e) {
			Log.e(mstr, mstr + ": read maclist meet " + e.getLocalizedMessage());
			return false;
		} catch (IOException e) {
			Log.e(mstr, mstr + ": read maclist meet " + e.getLocalizedMessage());
			return false;
		}

		try {
			FileOutputStream fOut = new FileOutputStream(path + "/tva_lic.lst");

			for (String mac : maclist) {
				// Lines shorter than 4 characters are skipped; others are lowercased and stripped
				// of whitespace before hashing.
				if (mac.length() < 4)
					continue;
				mac = mac.replaceAll("\\s+", "").toLowerCase();
				String check_chksum = chksum(mac, host.toLowerCase());
				String device_info = mac + ":" + check_chksum + ":" + host + "\r\n";
				fOut.write(device_info.getBytes());
			}

			fOut.close();

		} catch (FileNotFoundException e) {
			Log.e(mstr, mstr + ": write out file meet " + e.getLocalizedMessage());
			return false;
		} catch (IOException e) {
			Log.e(mstr, mstr + ": write out file meet " + e.getLocalizedMessage());
			return false;
		}

		return true;
	}
	/**
	 * Returns the first directory, in the listed order, that holds a readable file with this name;
	 * the returned path already ends in "/".
	 */
	public String searchPathOnSys(String filename) {
		String apppath = view.activity.getFilesDir().getAbsolutePath();
		apppath += "/tva/";
		final String[] path = new String[] { Environment.getExternalStorageDirectory().getPath() + "/tva/", apppath, "/mnt/sdcard/tva/",
				"/mnt/sdcard/", "/data/etc/tva/", "/syste/etc/tva/", "/system/etc/" };
		for (String maybePath : path) {
			if (new File(maybePath + "/" + filename).canRead())
				return maybePath;
		}
		return null;
	}

	public boolean has_default_setting() {
		String path = searchPathOnSys("tva_lic.lic");
		Log.e("TvaConfig", "TvaConfig: find licfile at " + path);
		if (path == null)
			return false;
		return true;
	}

	public boolean use_default_setting() {

		String path = searchPathOnSys("tva_lic.lic");
		Log.e("TvaConfig", "TvaConfig: find licfile at " + path);
		if (path == null)
			return false;
		DeviceIDUtil deviceIDUtil = new DeviceIDUtil(view.activity);
		String mac = deviceIDUtil.getDeviceID().toLowerCase().substring(1);
		FileInputStream fis;
		try {
			fis = new FileInputStream(path + "/tva_lic.lic");
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
			String str = reader.readLine();
			while (str != null) {
				if (str.length() < 4) {
					str = reader.readLine();
					continue;
				}
				String subfield[] = str.split("[:\\s]+", 3);
				if (subfield.length < 3) {
					str = reader.readLine();
					continue;
				}
				String srclic = subfield[0];
				// The checksum is recomputed from the line's own ID and host, so the line is
				// accepted only if its second field equals that hash.
				if (mac.startsWith(srclic)) {
					String check_chksum = chksum(subfield[0], subfield[2]);
					if (check_chksum.equals(subfield[1])) {
						String hosturl = subfield[2];
						SharedPreferences sp = view.activity.getSharedPreferences("JS_CONFIG", 4);
						// Each value is committed through its own editor, so the two keys are
						// written one after the other.
						sp.edit().putString("mainhosturl", hosturl).commit();
						sp.edit().putString("auth_chksum", check_chksum).commit();
						reader.close();
						fis.close();
						return true;
					}
				}
				str = reader.readLine();
			}
			try {
				reader.close();
				fis.close();
			} catch (IOException e) {
			}
			return false;

		} catch (FileNotFoundException e) {
			Log.e("TvaConfig", "TvaConfig: open lic file meet " + e.getLocalizedMessage());
			return false;
		} catch (IOException e) {
			Log.e("TvaConfig", "TvaConfig: read lic file meet " + e.getLocalizedMessage());
			return false;
		}

	}

	/**
	 * Sets the host directly and clears auth_chksum to an empty string.
	 */
	public boolean set_serverurl(String hosturl) {
		SharedPreferences sp = view.activity.getSharedPreferences("JS_CONFIG", Activity.MODE_MULTI_PROCESS);
		sp.edit().putString("mainhosturl", hosturl).commit();
		sp.edit().putString("auth_chksum", "").commit();	
		
		return true;
	}

	public boolean set_serverurl_2(String hosturl,String chk) {
		SharedPreferences sp = view.activity.getSharedPreferences("JS_CONFIG", Activity.MODE_MULTI_PROCESS);
		sp.edit().putString("mainhosturl", hosturl).commit();
		sp.edit().putString("auth_chksum", chk).commit();	
		
		return true;
	}
	/**
	 * Stores the marker "onetime" in auth_chksum in place of a computed checksum.
	 */
	public boolean set_serverurl_onetime(String hosturl) {
		SharedPreferences sp = view.activity.getSharedPreferences("JS_CONFIG", Activity.MODE_MULTI_PROCESS);
		sp.edit().putString("mainhosturl", hosturl).commit();		
		sp.edit().putString("auth_chksum", "onetime").commit();	

		return true;
	}

	/**
	 * Looks only on mounted volumes, unlike has_default_setting, which looks in the system
	 * directory list.
	 */
	public boolean has_usb() {
		String path = searchPathOnUSB("tva_lic.lic");
		Log.e("TvaConfig", "TvaConfig: find licfile at " + path);
		if (path == null)
			return false;
		return true;
	}

	public boolean use_usb() {

		String path = searchPathOnUSB("tva_lic.lic");
		Log.e("TvaConfig", "TvaConfig: find licfile at " + path);
		if (path == null)
			return false;
		DeviceIDUtil deviceIDUtil = new DeviceIDUtil(view.activity);
		String mac = deviceIDUtil.getDeviceID().toLowerCase().substring(1);
		FileInputStream fis;
		try {
			fis = new FileInputStream(path + "/tva_lic.lic");
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
			String str = reader.readLine();
			while (str != null) {
				if (str.length() < 4) {
					str = reader.readLine();
					continue;
				}
				String subfield[] = str.split("[:\\s]+", 3);
				if (subfield.length < 3) {
					str = reader.readLine();
					continue;
				}
				String srclic = subfield[0];
				if (mac.startsWith(srclic)) {
					String check_chksum = chksum(subfield[0], subfield[2]);
					if (check_chksum.equals(subfield[1])) {
						String hosturl = subfield[2];
						SharedPreferences sp = view.activity.getSharedPreferences("JS_CONFIG", 4);
						sp.edit().putString("mainhosturl", hosturl).commit();
						sp.edit().putString("auth_chksum", check_chksum).commit();
						reader.close();
						fis.close();
						return true;
					}
				}
				str = reader.readLine();
			}
			try {
				reader.close();
				fis.close();
			} catch (IOException e) {
			}
			return false;

		} catch (FileNotFoundException e) {
			Log.e("TvaConfig", "TvaConfig: open lic file meet " + e.getLocalizedMessage());
			return false;
		} catch (IOException e) {
			Log.e("TvaConfig", "TvaConfig: read lic file meet " + e.getLocalizedMessage());
			return false;
		}

	}
	
	public boolean has_last_lic() {
		String path = "/sdcard/tva/";
		File file = new File(path+"tva_lic.lic");
		return file.exists();
	}
	
	/**
	 * Same matching as use_default_setting, but it reads only the fixed /sdcard/tva/ path and does
	 * no directory search.
	 */
	public boolean use_last_lic() {
		String path = "/sdcard/tva/";
		Log.e("TvaConfig", "TvaConfig: find licfile at " + path+"tva_lic.lic");
		DeviceIDUtil deviceIDUtil = new DeviceIDUtil(view.activity);
		String mac = deviceIDUtil.getDeviceID().toLowerCase().substring(1);
		FileInputStream fis;
		try {
			fis = new FileInputStream(path+"tva_lic.lic");
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
			String str = reader.readLine();
			while (str != null) {
				if (str.length() < 4) {
					str = reader.readLine();
					continue;
				}
				String subfield[] = str.split("[:\\s]+", 3);
				if (subfield.length < 3) {
					str = reader.readLine();
					continue;
				}
				String srclic = subfield[0];
				if (mac.startsWith(srclic)) {
					String check_chksum = chksum(subfield[0], subfield[2]);
					if (check_chksum.equals(subfield[1])) {
						String hosturl = subfield[2];
						SharedPreferences sp = view.activity.getSharedPreferences("JS_CONFIG", 4);
						sp.edit().putString("mainhosturl", hosturl).commit();
						sp.edit().putString("auth_chksum", check_chksum).commit();
						return true;
					}
				}
				str = reader.readLine();
			}
			try {
				reader.close();
				fis.close();
			} catch (IOException e) {
			}
			return false;

		} catch (FileNotFoundException e) {
			Log.e("TvaConfig", "TvaConfig: open lic file meet " + e.getLocalizedMessage());
			return false;
		} catch (IOException e) {
			Log.e("TvaConfig", "TvaConfig: read lic file meet " + e.getLocalizedMessage());
			return false;
		}

	}
	
	/**
	 * Prints only while WaeWebChromeClient.isOutputConsoleMessage is set.
	 */
	public void log(String message)
	{
		 if(!WaeWebChromeClient.isOutputConsoleMessage)
		 return;
		 Log.d("Activator",message);
	}
	/**
	 * The device ID is read on the calling thread, and the download and parsing run on a new
	 * thread, so this returns at once. The result reaches the page as a message: "Success" with
	 * the host URL, "Fail" when the list has no valid line for this device, or "Error" on a
	 * non-200 response, a null body or any I/O failure.
	 */
	public void checkLicense_by_url(String licurl)
	{
		 log("checkLicense_by_url" + licurl);
		 DeviceIDUtil deviceIDUtil = new DeviceIDUtil(view.activity);
    	 String mac = deviceIDUtil.getDeviceID().toLowerCase().substring(1);
    	 Thread workThread = new Thread(new Runnable()	{
    		@Override
    		public void run()	{
				try {
					URL url = new URL(licurl);
					HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setConnectTimeout(1000 * connectTimeout);
					urlConnection.setReadTimeout(1000 * readTimeout);
					urlConnection.setRequestMethod("GET");
					int responseCode = urlConnection.getResponseCode();
					if(responseCode == HttpURLConnection.HTTP_OK){
						InputStream in = urlConnection.getInputStream();
						if (in != null) {
							BufferedReader reader = new BufferedReader(new InputStreamReader(in));
							String str = reader.readLine();
							while (str != null) {
								if (str.length() < 4) {
									str = reader.readLine();
									continue;
								}
								String subfield[] = str.split("[:\\s]+", 3);
								if (subfield.length < 3) {
									str = reader.readLine();
									continue;
								}
								String srclic = subfield[0];
								if (mac.startsWith(srclic)) {
									String check_chksum = chksum(subfield[0], subfield[2]);
									log("TvaConfig: check chksum :" + subfield[1] + ":" + check_chksum + ":" + subfield[2] + ":");
									if (check_chksum.equals(subfield[1])) {
										log("TvaConfig: found lic for " + subfield[0]);
										String hosturl = subfield[2];
										// Stores the host and the checksum computed from that
										// line, the same way use_usb does.
										set_serverurl_2(hosturl, check_chksum);

										 MessageManager.sendMessage(view, objectId, "Success", hosturl);

										reader.close();
										in.close();
										return;
									}
								}
								str = reader.readLine();
							}
							try{
								reader.close();
								in.close();
							}catch(IOException e)
							{
								e.printStackTrace();
							}
							MessageManager.sendMessage(view, objectId, "Fail", "No license for device!");
							return;
						}
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (ProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// Reached only when the 200-response branch did not return, so each call sends
				// exactly one outcome message.
				MessageManager.sendMessage(view, objectId, "Error", "Server connect failed!");
			}
		});
    	workThread.start();
	}
}
