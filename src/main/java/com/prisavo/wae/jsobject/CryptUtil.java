/*
 * Provides password-based DES/CBC encryption for strings, local files, downloads and an embedded
 * HTTP server. Every operation derives an 8-byte key from the caller's password with formatKey and
 * uses the IV built in init, so data stays interchangeable across methods only when the same
 * password is given. Files are processed in independent chunks: 1024 plaintext bytes become one
 * 1032-byte ciphertext chunk, which is why decryptFile and the server read 1032 bytes at a time.
 * The file and download methods do their I/O on a new thread, return true once it has started, and
 * report the outcome later through MessageManager messages for this object's id.
 */
package com.prisavo.wae.jsobject;

import android.util.Base64;
import android.util.Log;

import com.talmefen.tools.MiniHttpServer;
import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptUtil extends WaeAbstractJsObject {

    /**
     * Shared by every instance; init wraps it in zeroIv, the IV passed to every cipher in this
     * class.
     */
    private static byte[] iv = {1,2, 3, 4, 5, 6, 7,8};
    /**
     * Set in init; init must run before any encrypt, decrypt, download or server call, since each
     * passes this to cipher.init.
     */
    private IvParameterSpec zeroIv;
    /**
     * DES in CBC mode with PKCS5 padding: output is a whole number of 8-byte blocks, and a full
     * extra block is added when the input is already block-aligned.
     */
    private static String CipherMode="DES/CBC/PKCS5Padding";

    /**
     * Holds the server created by startServer; each later call replaces the reference.
     */
    MiniHttpServer server = null;
    @Override
    protected void init() {
    	zeroIv = new IvParameterSpec(iv);
    }

    /**
     * MD5 over a fixed prefix plus the password in UTF-8, keeping the first 8 of the 16 digest
     * bytes because DES takes an 8-byte key; the same password always yields the same key. Returns
     * null if MD5 or UTF-8 is unavailable.
     */
    public byte[]formatKey(String sKey){
        byte[]key;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(("talmefen: "+sKey).getBytes("UTF-8"));
            byte[]tmp = messageDigest.digest();
            key = new byte[8];
            System.arraycopy(tmp, 0, key,0, 8);
            return key;
        } catch (NoSuchAlgorithmException e) {
            return null;
        } catch (UnsupportedEncodingException e) {
            return null;
        }

    }

    /**
     * Encrypts origin's bytes in the platform default charset and returns Base64 text;
     * Base64.DEFAULT wraps lines, so the result may contain newlines. Crypto exceptions give ""
     * instead of propagating.
     */
    public String encrypt(String sKey, String origin){
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(formatKey(sKey), "DES");


                //DES algorithm in CBC mode
                Cipher cipher = Cipher.getInstance(CipherMode);
                cipher.init(Cipher.ENCRYPT_MODE, skeySpec, zeroIv);
                byte[]encrypt = cipher.doFinal(origin.getBytes());
                return Base64.encodeToString(encrypt, Base64.DEFAULT);

        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Inverse of encrypt: Base64-decodes, decrypts with the same derived key and IV, and builds
     * the string with the platform default charset; a wrong password usually ends in
     * BadPaddingException and "".
     */
    public String descrypt(String sKey,String encrypt){

        try {
            SecretKeySpec skeySpec = new SecretKeySpec(formatKey(sKey), "DES");

                //DES algorithm in CBC mode
                Cipher cipher = Cipher.getInstance(CipherMode);
                cipher.init(Cipher.DECRYPT_MODE, skeySpec, zeroIv);
                byte[] origin = cipher.doFinal(Base64.decode(encrypt, Base64.DEFAULT));
                return new String(origin);

        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        return "";
    }

    public boolean encryptFile(String sKey,String input, String out){
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(formatKey(sKey), "DES");

                //DES algorithm in CBC mode
                final Cipher cipher = Cipher.getInstance(CipherMode);
                cipher.init(Cipher.ENCRYPT_MODE, skeySpec, zeroIv);
            // Output goes first to out+".tmp"; a stale temp file is deleted and parent directories
            // created so the output stream below can open.
            final  String tmp = out+".tmp";

            File target = new File(tmp);
            target.delete();
            File parent = target.getParentFile();
            if(parent != null){
                parent.mkdirs();
            }

                // Both streams open on the calling thread, so a missing input or unwritable target
                // surfaces here as FileNotFoundException and leads to the "Error" message and
                // false below.
                final  FileInputStream in = new FileInputStream(input);
                final FileOutputStream out_file = new FileOutputStream(tmp);
                final  String dst = out;
                Runnable runnable = new Runnable() {

                    @Override
                    public void run() {
                        byte[]orgin = new byte[1024];
                        try {
                            int len = in.read(orgin);
                            while(len>0){
                                // Each read gets its own doFinal, which resets the cipher to the
                                // same key and IV, so every chunk is a separately padded
                                // ciphertext. Example: a 2148-byte file reads as 1024, 1024, 100
                                // and writes 1032, 1032, 104 bytes. decryptFile depends on these
                                // 1032-byte borders, so each read must fill the buffer.
                                byte[]encrypt = cipher.doFinal(orgin, 0, len);
                                out_file.write(encrypt, 0, encrypt.length);
                                len = in.read(orgin);
                            }
                            out_file.close();
                            in.close();

                            // The finished temp file replaces dst only after both streams are
                            // closed, so a run that throws leaves dst untouched.
                            File from = new File(tmp);
                            File f = new File(dst);
                            if(f.exists()){
                                f.delete();

                            }
                            from.renameTo(f);


                            MessageManager.sendMessage(view, objectId, "Success","");



                        } catch (IOException e) {
                            e.printStackTrace();
                            MessageManager.sendMessage(view, objectId, "Error",e.getLocalizedMessage());
                        } catch (IllegalBlockSizeException e) {
                            e.printStackTrace();
                            MessageManager.sendMessage(view, objectId, "Error",e.getLocalizedMessage());
                        } catch (BadPaddingException e) {
                            e.printStackTrace();
                            MessageManager.sendMessage(view, objectId, "Error",e.getLocalizedMessage());
                        }


                    }
                };

                // true only means the worker started; completion arrives later as "Success" or
                // "Error" for objectId.
                new Thread(runnable).start();
                return true;



        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // Reached only when setup failed before any thread started; the message text is empty.
        MessageManager.sendMessage(view, objectId, "Error","");
        return false;
    }

    public boolean decryptFile(String sKey,String input, String out){
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(formatKey(sKey), "DES");

                //DES algorithm in CBC mode
                final Cipher cipher = Cipher.getInstance(CipherMode);
                cipher.init(Cipher.DECRYPT_MODE, skeySpec, zeroIv);
                final  String tmp = out+".tmp";

                File target = new File(tmp);
                target.delete();
                File parent = target.getParentFile();
                if(parent != null){
                    parent.mkdirs();
                }

                final  FileInputStream in = new FileInputStream(input);
                final FileOutputStream out_file = new FileOutputStream(tmp);
                final  String dst = out;
                Runnable runnable = new Runnable() {

                    @Override
                    public void run() {
                        //比解码前要大
                    	byte[]orgin = new byte[1032];
                        try {
                            int len = in.read(orgin);
                            while(len>0){
                                byte[]encrypt = cipher.doFinal(orgin, 0, len);
                                out_file.write(encrypt, 0, encrypt.length);
                                len = in.read(orgin);
                            }
                            out_file.close();
                            in.close();

                            File from = new File(tmp);
                            File f = new File(dst);
                            if(f.exists()){
                                f.delete();

                            }
                            from.renameTo(f);

                            MessageManager.sendMessage(view, objectId, "Success","");

                        } catch (IOException e) {
                            e.printStackTrace();

                            MessageManager.sendMessage(view, objectId, "Error",e.getLocalizedMessage());
                        } catch (IllegalBlockSizeException e) {
                            e.printStackTrace();

                            MessageManager.sendMessage(view, objectId, "Error",e.getLocalizedMessage());
                        } catch (BadPaddingException e) {
                            e.printStackTrace();
                            MessageManager.sendMessage(view, objectId, "Error",e.getLocalizedMessage());
                        }


                    }
                };
                new Thread(runnable).start();
                return true;

        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        MessageManager.sendMessage(view, objectId, "Error","");
        return false;
    }

    /**
     * Canonicalizes both paths, resolving ".." and symlinks, then accepts f only when it equals
     * root or starts with root plus a separator. Example: root /data/www accepts /data/www/a.txt
     * but rejects /data/www2/a.txt and /data/www/../x. A null or empty root means the filesystem
     * root; an IOException counts as outside.
     */
    private static boolean isInsideRoot(String root, File f){
        try {
            String base = new File(root == null || root.length() == 0 ? File.separator : root).getCanonicalPath();
            String path = f.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.equals(base) || path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Keeps reading until size bytes are in b or the stream ends, so short network reads still
     * produce full chunks. Example with size 1024: reads of 600 then 424 return 1024; 300 then end
     * of stream return 300; end of stream at once returns -1.
     */
    int readFully(InputStream in,byte[]b,int size)throws IOException{
        int n, total;
        total = 0;

        n = in.read(b, 0, size);
        while(n>=0){
            total +=n;
            if(total >= size){
                return total;
            }
            n = in.read(b, total, size-total);

        }
        if(total>0){
            return total;
        }
        return -1;

    }

    public boolean downloadTo(String sKey, final String mUrl, final String savePath){

        // The temp file is cleared and its directories created on the calling thread before the
        // worker starts.
        final String tmpPath = savePath+".tmp";
        final File tmpfile = new File(tmpPath);
        tmpfile.delete();
        File parent = tmpfile.getParentFile();
        if(parent != null){
            parent.mkdirs();
        }


        try {
            SecretKeySpec skeySpec = new SecretKeySpec(formatKey(sKey), "DES");

                //DES algorithm in CBC mode
                final Cipher cipher = Cipher.getInstance(CipherMode);
                // ENCRYPT mode: the downloaded bytes are stored encrypted in the same 1024-to-1032
                // chunk layout as encryptFile, so decryptFile or the server can read the result.
                cipher.init(Cipher.ENCRYPT_MODE, skeySpec, zeroIv);

                final URL url = new URL(mUrl);
                Runnable r = new Runnable() {

                    @Override
                    public void run() {
                    	Log.d("Crypt", "Download prepare start " );
                    	String errorMessage = "";
						try {
							 HttpURLConnection httpConnection = (HttpURLConnection) url
	                                    .openConnection();
	                            httpConnection.setRequestMethod("GET");
	                            httpConnection.connect();
	                            Log.d("Crypt", "Download start "+mUrl );
	                            InputStream is = httpConnection.getInputStream();
	                            int code = httpConnection.getResponseCode();
	                            Log.d("Crypt", "Download get code "+code );

	                            // Codes of 300 and above send "Error" with url, path and code, and
	                            // stop before any file is written.
	                            if (code >= 300) {
	                                MessageManager.sendMessage(view, objectId, "Error",mUrl,savePath, code);
	                                return;
	                            }

	                            long size = httpConnection.getContentLength();
	                            // The first "Info" carries the Content-Length total, -1 when the
	                            // response has none, and 0 bytes done.
	                            MessageManager.sendMessage(view, objectId,"Info",mUrl,savePath,size, 0);
	                            FileOutputStream outputStream = new FileOutputStream(tmpfile);
	                            long time = System.currentTimeMillis();
	                            byte[]buffer = new byte[1024];
	                            // readFully keeps each plaintext chunk at 1024 bytes regardless of
	                            // how the network splits the data, matching encryptFile's
	                            // chunking.
	                            int len = readFully(is,buffer,1024);
	                            int count =0;
	                            long current = 0;
	                            while (len > 0) {

	                                byte[] deBuf = cipher.doFinal(buffer, 0, len);

	                                outputStream.write(deBuf, 0, deBuf.length);

	                                // current counts downloaded plaintext bytes, not the larger
	                                // encrypted bytes written.
	                                current += len;
	                                // count++ tests the old value, so progress goes out on chunks
	                                // 0, 100, 200 and so on, about every 100 KB of source data,
	                                // with bytes so far and elapsed ms.
	                                if(count++%100==0){
	                                	MessageManager.sendMessage(view, objectId,"Info",mUrl,savePath,size, current, System.currentTimeMillis()- time);

	                                }
	                                len = readFully(is,buffer,1024);



	                            }
	                            outputStream.close();
	                            is.close();

	                            // A last "Info" reports the final byte count before the temp file
	                            // is moved into place and "Success" is sent with total elapsed ms.
	                            MessageManager.sendMessage(view, objectId,"Info",mUrl,savePath,size, current, System.currentTimeMillis()- time);
	                            File target = new File(savePath);
	                            if(target.exists()){
	                                target.delete();
	                            }
	                            tmpfile.renameTo(target);

	                            MessageManager.sendMessage(view, objectId, "Success",mUrl,savePath,System.currentTimeMillis() - time);
	                            return;



						} catch (ProtocolException e) {
							e.printStackTrace();
							errorMessage = e.getLocalizedMessage();
						} catch (FileNotFoundException e) {
                            errorMessage = e.getLocalizedMessage();
                            e.printStackTrace();
                        } catch (IOException e) {
                            errorMessage = e.getLocalizedMessage();
                            e.printStackTrace();
						} catch (IllegalBlockSizeException e) {
							errorMessage = e.getLocalizedMessage();
							e.printStackTrace();
						} catch (BadPaddingException e) {
							errorMessage = e.getLocalizedMessage();
							e.printStackTrace();
						}
						// Every caught failure in the worker ends here, sending the exception's
						// localized message.
						MessageManager.sendMessage(view, objectId, "Error",mUrl,savePath,errorMessage);


                    }
                };
                Log.d("Crypt", "Download prepare "+mUrl );
                new Thread(r).start();

                return true;

        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();

        }catch(Exception e){

            e.printStackTrace();

        }
        // Setup failures such as a malformed URL only return false; unlike encryptFile, no "Error"
        // message is sent.
        return false;
    }

    /**
     * One DECRYPT cipher is built here and shared by every request the server handles.
     */
    public boolean startServer(final String sKey, int port, final String root){

        try {
            SecretKeySpec skeySpec = new SecretKeySpec(formatKey(sKey), "DES");


                final Cipher cipher = Cipher.getInstance(CipherMode);
                cipher.init(Cipher.DECRYPT_MODE, skeySpec, zeroIv);
                server = new MiniHttpServer(port){
                    @Override
                    public boolean HandleGet(String url, ArrayList<String> headers,
                            OutputStream clientOutput) {
                        Log.d("Crypt", "Crypt Server meet http request: "+url);
                        // The request URL is appended to root as is; the isInsideRoot check below
                        // rejects resolved paths such as root+"/../x".
                        File f = new File(root+url);
                        Log.d("Crypt", "Crypt Server check file: "+f.getAbsolutePath());
                        // Out-of-root and missing files get a 404 and true, meaning the request
                        // counts as handled.
                        if(!isInsideRoot(root, f) || !f.exists()){

                            sendResponse(clientOutput, 404, "Error, No file found!");
                            return true;

                        }
                        StringBuffer sb = new StringBuffer();
                        // Plain HTTP/1.0 header with no Content-Length; closing clientOutput marks
                        // the end of the body.
                        sb.append("HTTP/1.0 200\n");
                        sb.append("Content-type: " + "application/octet-stream" + "\n");
                        sb.append("Server-name: myserver\n");
                        sb.append("\n");
                        try {
                            clientOutput.write(sb.toString().getBytes("UTF-8"));
                            FileInputStream in = new FileInputStream(f);
                            // Reads 1032-byte chunks matching the encrypted file layout, so the
                            // client receives decrypted plaintext.
                            byte[]buffer = new byte[1032];
                            int size = in.read(buffer);
                            while(size >0){

                                byte[]encrypt = cipher.doFinal(buffer, 0, size);
                                clientOutput.write(encrypt, 0, encrypt.length);
                                size = in.read(buffer);
                            }

                            clientOutput.close();

                            in.close();
                            return true;

                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (IllegalBlockSizeException e) {
                            e.printStackTrace();
                        } catch (BadPaddingException e) {
                            e.printStackTrace();
                        }
                        // Reached after any exception while streaming; a 404 is sent and false
                        // returned, though the header and part of the body may already have been
                        // written.
                        sendResponse(clientOutput, 404, "Error, No file found!");
                        return false;
                    }
                };
                server.start();
                return true;

        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        // Crypto setup failed before the server was created, so the field keeps its previous
        // value.
        return false;
    }
}
