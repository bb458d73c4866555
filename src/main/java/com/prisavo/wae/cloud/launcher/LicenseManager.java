/*
 * Binds a device to a license by hashing a fixed key, a host URL and the device ID into a
 * 40-character SHA-1 hex code. check_hostcfg sets the shared static host_url from the first
 * URL-like line of tva_host.txt found on a system path. getMyCode and checkLicense without a host
 * argument use that value, so it should be set first. load_code looks for tva_code.txt on a
 * mounted volume and, if it lists this device's code, saves the code under the app's files
 * directory; use_server saves the code for a given host without any list. checkLicense later
 * accepts only if the saved code matches a freshly computed one.
 */
package com.prisavo.wae.cloud.launcher;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;

import com.prisavo.tools.DeviceIDUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class LicenseManager {
    /**
     * Name of the file under <filesDir>/tva that holds the saved code; load_code and use_server
     * write it, checkLicense reads it.
     */
    public static String my_code_filename="cur_code.txt";
    /**
     * Set by check_hostcfg and used by the one-argument getMyCode and checkLicense. If it is still
     * null, string concatenation in getMyCode hashes the text "null" in its place.
     */
    public static String host_url;

    public static LicenseManager _manager=null;
    /**
     * Lazily created single instance. Each call replaces the stored activity, so every holder of
     * the manager uses the most recent caller's activity; load_code, checkLicense and
     * check_hostcfg return false when it is null.
     */
    public static LicenseManager getManager(Activity activity){
        if(_manager==null){
            _manager=new LicenseManager();
        }
        _manager.activity=activity;
        return _manager;
    }

    /**
     * List of accepted codes, one per line, looked up on mounted volumes by load_code.
     */
    public  static final String L_CODELIST= "tva_code.txt";
    /**
     * Host configuration file, looked up on the fixed system paths by check_hostcfg.
     */
    public  static final String L_HOSTCFG= "tva_host.txt";


    Activity activity=null;

    /**
     * Reads /proc/mounts, whose second whitespace-separated field is the mount point, and returns
     * the first mount point holding a readable file of this name, or null. For a line like
     * "/dev/block/sda1 /mnt/usb vfat rw 0 0" it tests /mnt/usb/<filename>. Every mount in the
     * table is tried in order, not only USB ones.
     */
    public  String searchPathOnUSB(String filename){
        List<String> mountsInfo=null;
        try {
            FileInputStream fis=new FileInputStream("/proc/mounts");
            mountsInfo=IOUtils.readLines(fis);
            fis.close();
        } catch (IOException e) {
        }
        // A read failure leaves mountsInfo null and ends the search.
        if(mountsInfo==null){
            return null;
        }

        for(String line : mountsInfo ){
            String[] items=line.split("\\s+");
            // Lines with too few fields or an empty mount point are skipped.
            if(items.length>2 && (!items[1].isEmpty())){
                String spath=items[1];
                File f=new File(spath+"/"+filename);
                if(f.canRead()){
                    return spath;
                }
            }
        }

        return null;
    }
    /**
     * Returns the first directory in this fixed list holding a readable file of this name, or
     * null. Every entry except the empty one ends with a slash, which check_hostcfg relies on when
     * it appends the file name directly. The app-files entry is empty when no activity is bound.
     */
    public  String searchPathOnSys(String filename){
        String[] paths={
                Environment.getExternalStorageDirectory().getPath()+"/tva/",
                activity!=null?activity.getFilesDir().getAbsolutePath()+"/tva/":"",
                "/mnt/sdcard/tva/",
                "/mnt/sdcard/",
                "/data/etc/tva/",
                "/syste/etc/tva/",
                "/system/etc/",
        };

        for(String spath : paths ){
            File f=new File(spath+"/"+filename);
            if(f.canRead()){
                return spath;
            }
        }

        return null;
    }
    /**
     * Returns true only when this device's code is listed in tva_code.txt on a mounted volume and
     * has been saved to <filesDir>/tva/cur_code.txt. No volume, no activity, no match, or any I/O
     * failure all return false.
     */
    public boolean load_code(boolean isDebug){
        boolean rst=false;
        String path=null;
        path=searchPathOnUSB(L_CODELIST);
        if(path==null){
            return rst;
        }
        if(activity==null){
            return rst;
        }

        if(isDebug) Log.d("TvaConfig","TvaConfig try load code from path: "+path);

        // Computed with host_url, so check_hostcfg must have run for the code to match a list made
        // for that host.
        String my_code=getMyCode(isDebug);
        FileInputStream fis = null;
        boolean code_ok=false;
        try {
            fis = new FileInputStream(path+"/"+L_CODELIST);
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));

            String strLine;
            try {

                while ((strLine = br.readLine()) != null)   {
                    // Lines are trimmed and compared ignoring case, so "  AB12...  " matches
                    // "ab12..."; blank lines are skipped. If my_code is null, no line matches.
                    strLine=strLine.trim();

                    if(strLine.equalsIgnoreCase(my_code)){
                        code_ok=true;
                        break;
                    }

                }
            } catch (IOException e) {

            }
            // A read error partway through is swallowed, so a match found before it still counts.
            br.close();
            fis.close();


        }catch (java.io.FileNotFoundException e){
            Log.d("TvaConfig","TvaConfig load code failed: " + e.getLocalizedMessage());
            return false;
        } catch (java.io.IOException e) {
            Log.d("TvaConfig","TvaConfig load code failed: "+ e.getLocalizedMessage());
            return false;
        }


        if(code_ok){
            String oldpath=activity.getFilesDir().getAbsolutePath()+"/"+"tva";
            // The mkdir result is ignored; if the directory exists or can't be made, the write
            // below decides success.
            new File(oldpath).mkdir();
            try {
                // Overwrites any previously saved code.
                IOUtils.write(my_code, new FileOutputStream(oldpath+"/"+my_code_filename));
                return true;
            } catch (java.io.FileNotFoundException e){
                Log.d("TvaConfig","TvaConfig write code failed: " +e.getLocalizedMessage());
                return false;
            } catch (IOException e) {
                Log.d("TvaConfig","TvaConfig write code failed: " + e.getLocalizedMessage());
                return false;
            }

        }


        // Reached only when no line matched, so the result is false.
        return rst;
    }
public  String getMyCode(boolean isDebug){
    return getMyCode(host_url,isDebug);
}
    /**
     * Hashes S_KEY + host + device ID with SHA-1 and returns the 20-byte digest as 40 lowercase
     * hex characters, or null if SHA-1 is unavailable. The device ID is lower-cased and its first
     * character dropped, so IDs differing only in case or in that first character give the same
     * code.
     */
    public  String getMyCode(String host,boolean isDebug){
        String my_code=null;

        String id=new DeviceIDUtil(activity).getDeviceID().toLowerCase().substring(1);


        String source=S_KEY+host+id;
        if(isDebug) Log.d("TvaConfig" , "TvaConfig input:  " + source);

        try {
            MessageDigest  sha = MessageDigest.getInstance("SHA-1");
            sha.reset();
            sha.update(source.getBytes());
            byte[] generatedPassword =sha.digest();
            StringBuffer result=new StringBuffer();
            for (int i=0; i<generatedPassword.length; i++) {
                // Masking with 0xFF turns a negative byte into 0 to 255, and single digits get a
                // leading zero: byte -1 becomes "ff" and byte 10 becomes "0a", keeping every byte
                // at two characters.
                String str = Integer.toHexString((int) generatedPassword[i] & 0xFF);
                if (str.length() < 2) {
                    result.append(0);
                }

                result.append(str);
            }

            my_code=result.toString();
            if(isDebug) Log.d("TvaConfig","TvaConfig output: "+my_code);
        } catch (Exception e) {
            Log.d("TvaConfig" , "TvaConfig : system don't support SHA1 , exception is " + e.getLocalizedMessage());
        }

        return my_code;
    }

    public boolean checkLicense(boolean isDebug){
        return checkLicense(host_url,isDebug);
    }
    /**
     * Reads the saved code, trims it, and accepts only if it has at least 40 characters and equals
     * the code computed for host, ignoring case. A missing file, unbound activity, read error,
     * short code or mismatch all return false.
     */
    public boolean checkLicense(String host,boolean isDebug){
        String oldCodePath;
        String old_code;
        if(activity==null){
            return false;
        }
        oldCodePath=activity.getFilesDir().getAbsolutePath()+"/"+"tva/"+my_code_filename;

        try{
            if(isDebug) Log.d("TvaConfig","TvaConfig check code: "+oldCodePath);
            old_code=IOUtils.toString(new  FileInputStream(oldCodePath));

            // Trimming drops surrounding whitespace such as a trailing newline, so the length and
            // equality checks see only the code.
            old_code=(old_code!=null)?old_code.trim():old_code;
            if(isDebug) Log.d("TvaConfig","TvaConfig saved code: "+ old_code);

        }catch (java.io.FileNotFoundException s){
            Log.d("TvaConfig","TvaConfig : cann't read old code , exception is " + s.getLocalizedMessage());
            return false;
        }catch (java.io.IOException s){
            Log.d("TvaConfig","TvaConfig : cann't read old code , exception is " + s.getLocalizedMessage());
            return false;
        }

        // 40 is the length of getMyCode's hex string; longer content passes this check but then
        // fails the equality test.
        if((old_code!=null) && (old_code.length()>=40) ){

            String my_code=getMyCode(host,isDebug);
            if(!my_code.equalsIgnoreCase(old_code)){
                Log.d("TvaConfig","TvaConfig : saved code is invalid");
                return false;
            }

        }else{
            Log.d("TvaConfig","TvaConfig : invalid saved code");
            return false;
        }

        return true;
    }


    /**
     * Fixed prefix of the hashed input; changing it changes every device's code, so all saved
     * codes and code lists stop matching.
     */
    public String S_KEY ="talmefen_config_0712";

    /**
     * Saves the code for host as the current code, creating <filesDir>/tva if needed; errors are
     * only printed. A later checkLicense passes only for this same host, or with host_url equal to
     * it.
     */
    public  void use_server(String host){

        String str=getMyCode(host,false);
        String oldpath=activity.getFilesDir().getAbsolutePath()+"/"+"tva/";
        File f=new File(oldpath);
        if(!f.isDirectory()){
            f.mkdir();
        }
        try {
            FileOutputStream fs=new FileOutputStream(oldpath+my_code_filename);
            fs.write(str.getBytes());
            fs.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    /**
     * Finds tva_host.txt on the system paths, takes the first qualifying line, trims it and stores
     * it in the static host_url. Returns false on no activity, no file, no such line or a read
     * error, and host_url is then left unchanged.
     */
    public boolean check_hostcfg(String public_key,boolean isDebug){
        if(activity==null){
            return false;
        }
        String path=null;
        path=searchPathOnSys(LicenseManager.L_HOSTCFG);
        if(path==null){
            return false;
        }

        FileInputStream fis = null;
        try {
            // No separator is added because searchPathOnSys returns directories ending in a slash.
            fis = new FileInputStream(path+LicenseManager.L_HOSTCFG);
            Log.d("TvaConfig","TvaConfig loaded ");
            List<String> hostInfos=null;
            hostInfos=IOUtils.readLines(fis);
            fis.close();
            String item=null;

            // first line that looks like a URL
            for(int i=0; i< hostInfos.size();i++){
                String line=hostInfos.get(i);
                if(line.indexOf("://")>0){
                    item=line;
                    break;
                }
            }
            if(item==null){
                return false;
            }
            LicenseManager.host_url=item.trim();

        }catch (java.io.FileNotFoundException e){
            return false;
        } catch (IOException e) {
            return false;
        }



        return true;
    }

}
