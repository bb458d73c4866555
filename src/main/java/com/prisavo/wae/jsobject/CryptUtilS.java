/*
 * Encrypts and decrypts strings, files, downloads and served files with DES in CBC mode. The key
 * is the first 8 bytes of an MD5 digest of the caller's key plus a fixed prefix. Each entry point
 * first makes sure the shared static IV spec exists, then builds a fresh Cipher for that call.
 * File and download work encrypts independent 1024-byte plaintext chunks, each finished with
 * doFinal, so the output is a run of 1032-byte ciphertext blocks that decryptFile and the server
 * read back 1032 bytes at a time. The file and download methods return once a background thread
 * starts, write to a ".tmp" sibling, and rename it onto the target only after the whole stream is
 * processed.
 */
package com.prisavo.wae.jsobject;

import android.util.Base64;
import android.util.Log;

import com.talmefen.tools.MiniHttpServer;
import com.prisavo.wae.WaeAbstractJsObject;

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

public class CryptUtilS extends WaeAbstractJsObject {
	/**
	 * The 8 bytes match the DES block size. Every call and every chunk uses this same IV, because
	 * doFinal returns the cipher to its initialized state.
	 */
	private static byte[] iv = {1, 2, 3, 4, 5, 6, 7, 8};
	private static String CipherMode = "DES/CBC/PKCS5Padding";
	/**
	 * Starts as null and is built from iv on first use, which is why every entry point checks it
	 * before creating a cipher.
	 */
	private static IvParameterSpec myIv = null;
	
	/**
	 * Hashes the fixed prefix, a colon and a space, and the key as UTF-8 with MD5, then keeps the
	 * first 8 of the 16 digest bytes as the DES key, so the same key string always gives the same
	 * key bytes. Returns null if MD5 or UTF-8 is unavailable.
	 */
	public static byte[] formatKey(String key) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
			md.reset();
			
			md.update(("talmefen" + ": " + key).getBytes("UTF-8"));
			byte[] b = md.digest();

			byte[] buff = new byte[8];

			System.arraycopy(b, 0, buff, 0, buff.length);
			return buff;
		} catch (NoSuchAlgorithmException e) {
			return null;
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
	
	/**
	 * Encrypts the string's bytes in the platform default charset as one message and returns
	 * Base64 without line breaks. For example, a 5-byte string pads to one 8-byte block, which
	 * gives 12 Base64 characters. Any crypto exception is printed and an empty string is returned.
	 */
	public static String encrypt(String key, String data) {
		if (myIv == null) {
			myIv = new IvParameterSpec(iv);
		}
		try {
			SecretKeySpec keySpec = new SecretKeySpec(formatKey(key), "DES");
			Cipher cp = Cipher.getInstance(CipherMode);
			cp.init(Cipher.ENCRYPT_MODE, keySpec, myIv);
			byte[] pEn = cp.doFinal(data.getBytes());
			return Base64.encodeToString(pEn, Base64.NO_WRAP);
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
	 * Reverses encrypt: it decodes the Base64 (line breaks are accepted), decrypts, and builds a
	 * String in the default charset. A wrong key or damaged data usually ends in
	 * BadPaddingException and an empty result.
	 */
	public static String descrypt(String key, String datas) {
		if (myIv == null) {
			myIv = new IvParameterSpec(iv);
		}
		try {
			SecretKeySpec keySpec = new SecretKeySpec(formatKey(key), "DES");
			Cipher cp = Cipher.getInstance(CipherMode);
			cp.init(Cipher.DECRYPT_MODE, keySpec, myIv);
			byte[] pEn = cp.doFinal(Base64.decode(datas, Base64.DEFAULT));
			String ret = new String(pEn);
			return ret;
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
	 * Encrypts each read of up to 1024 bytes separately, so a full read becomes 1032 output bytes.
	 * Key setup and opening both files happen on the calling thread, where a failure returns
	 * false. Errors after that are only printed by the worker, after true has already been
	 * returned.
	 */
	public static boolean encryptFile(String key, String src, final String tem) {
		if (myIv == null) {
			myIv = new IvParameterSpec(iv);
		}
		try {
			SecretKeySpec keySpec = new SecretKeySpec(formatKey(key), "DES");
			final Cipher cp = Cipher.getInstance(CipherMode);
			cp.init(Cipher.ENCRYPT_MODE, keySpec, myIv);
			String tmpPath = tem + ".tmp";
			File tmp = new File(tmpPath);
			// Removes a stale temp file from an earlier run and creates missing parent directories
			// before the output stream opens the path.
			tmp.delete();
			File dir = tmp.getParentFile();
			if (dir != null) {
				dir.mkdirs();
			}
			final FileInputStream in = new FileInputStream(src);
			final FileOutputStream out = new FileOutputStream(tmpPath);
			Runnable encryWork = new Runnable() {
				public void run() {
					try {
						byte[] buff = new byte[1024];
						int len = in.read(buff);
						while (len > 0) {
							byte[] pEn = cp.doFinal(buff, 0, len);
							out.write(pEn, 0, pEn.length);
							len = in.read(buff);
						}
						out.close();
						in.close();
						File td = new File(tmpPath);
						File cd = new File(tem);
						// The old target is deleted just before the rename, so the target path
						// holds either a finished file or nothing.
						if (cd.exists()) {
							cd.delete();
						}
						td.renameTo(cd);
					} catch (IOException e) {
						e.printStackTrace();
					} catch (IllegalBlockSizeException e) {
						e.printStackTrace();
					} catch (BadPaddingException e) {
						e.printStackTrace();
					}
				}

			};
			new Thread(encryWork).start();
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
		return false;
	}

	/**
	 * Mirrors encryptFile for input laid out as encryptFile and downloadTo write it: it reads 1032
	 * bytes at a time and decrypts each read as its own padded message, with the same temp-file,
	 * threading and return rules.
	 */
	public static boolean decryptFile(String key, String src, final String tem) {
		if (myIv == null) {
			myIv = new IvParameterSpec(iv);
		}
		try {
			SecretKeySpec keySpec = new SecretKeySpec(formatKey(key), "DES");
			final Cipher cp = Cipher.getInstance(CipherMode);
			cp.init(Cipher.DECRYPT_MODE, keySpec, myIv);
			String tmpPath = tem + ".tmp";
			File tmp = new File(tmpPath);
			tmp.delete();
			File dir = tmp.getParentFile();
			if (dir != null) {
				dir.mkdirs();
			}
			final FileInputStream in = new FileInputStream(src);
			final FileOutputStream out = new FileOutputStream(tmpPath);
			Runnable myWork = new Runnable() {

				public void run() {
					try {
						// 1032 is 1024 plaintext bytes plus the full 8-byte block PKCS5 padding
						// adds when the input length is already a multiple of 8.
						byte[] buff = new byte[1032];
						int len = in.read(buff);
						while (len > 0) {
							byte[] pEn = cp.doFinal(buff, 0, len);
							out.write(pEn, 0, pEn.length);
							len = in.read(buff);
						}
						out.close();
						in.close();

						File td = new File(tmpPath);
						File cd = new File(tem);
						if (cd.exists()) {
							cd.delete();
						}
						td.renameTo(cd);
					} catch (IOException e) {
						e.printStackTrace();
					} catch (IllegalBlockSizeException e) {
						e.printStackTrace();
					} catch (BadPaddingException e) {
						e.printStackTrace();
					}
				}

			};
			new Thread(myWork).start();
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

		return false;
	}
	
	/**
	 * Returns the number of bytes placed in buffer, up to length, or -1 if the stream ended before
	 * any byte arrived. For example, network reads of 600 and 424 bytes return 1024 after two
	 * calls. Filling whole 1024-byte chunks keeps the encrypted chunks at the 1032-byte boundaries
	 * that the decrypting readers expect.
	 */
	static int readFully(InputStream in, byte[] buffer, int length) throws IOException {
		int offset = 0;
		// have to loop since not every byte might be arriving
		// as soon as we ask for it.
		for (int nread = in.read(buffer, 0, length); nread >= 0; nread = in
				.read(buffer, offset, length - offset)) {
			offset += nread;
			if (offset >= length) {
				return offset;
			}
		}

		// A short final chunk is returned as it is. The next call then hits end of stream at once
		// and returns -1, which ends the caller's loop.
		if (offset > 0)
			return offset;
		return -1;

	}
	
	/**
	 * Fetches the URL with GET on a new thread and writes the body encrypted, not decrypted, to
	 * dst through dst.tmp. Only failures in key or URL setup make it return false. Network, status
	 * and write problems occur after true has been returned.
	 */
	public static boolean downloadTo(String key, final String mUrl, final String dst) {
		if (myIv == null) {
			myIv = new IvParameterSpec(iv);
		}
		// The temp file is cleared and its directories created on the calling thread, before any
		// network work begins.
		final String tmpName = dst + ".tmp";
		final File tmpFile = new File(tmpName);
		tmpFile.delete();
		File tmp = tmpFile.getParentFile();
		if (tmp != null) {
			tmp.mkdirs();
		}
		
		try {
			SecretKeySpec keySpec = new SecretKeySpec(formatKey(key), "DES");
			final Cipher cp = Cipher.getInstance(CipherMode);
			cp.init(Cipher.ENCRYPT_MODE, keySpec, myIv);
			final URL url = new URL(mUrl);
			Runnable encryWork = new Runnable() {
				public void run() {
					Log.d("Crypt", "Download prepare start ");
					try {
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						conn.setRequestMethod("GET");
						conn.connect();
						Log.d("Crypt", "Download start " + mUrl);
						InputStream in = conn.getInputStream();
						int responseCode = conn.getResponseCode();
						Log.d("Crypt", "Download get code " + responseCode);
						// HttpURLConnection already throws from getInputStream for error statuses,
						// so this check mainly stops 3xx responses that were not followed. Neither
						// the temp file nor dst is touched.
						if (responseCode >= 300) {
							return;
						}
						int fullLen = conn.getContentLength();
						
						FileOutputStream out = new FileOutputStream(tmpFile);
						long curTime = System.currentTimeMillis();
						int ct = 0;
						byte[] buff = new byte[1024];
						int len = readFully(in, buff, buff.length);
						while (len > 0) {
							ct ++;
							byte[] pEn = cp.doFinal(buff, 0, len);
							out.write(pEn, 0, pEn.length);
							len = readFully(in, buff, buff.length);
						}
						out.close();
						in.close();
						File cd = new File(dst);
						if (cd.exists()) {
							cd.delete();
						}
						tmpFile.renameTo(cd);
					} catch (ProtocolException e) {
						e.printStackTrace();
						e.getLocalizedMessage();
					} catch (FileNotFoundException e) {
						e.getLocalizedMessage();
						e.printStackTrace();
					} catch (IOException e) {
						e.getLocalizedMessage();
						e.printStackTrace();
					} catch (IllegalBlockSizeException e) {
						e.getLocalizedMessage();
						e.printStackTrace();
					} catch (BadPaddingException e) {
						e.getLocalizedMessage();
						e.printStackTrace();
					} 
				}

			};
			Log.d("Crypt", "Download prepare " + mUrl);
			new Thread(encryWork).start();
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
		} catch (Exception e) {  
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Holds the most recently started server. Each startServer call replaces it.
	 */
	static MiniHttpServer server = null;

	/**
	 * Compares canonical paths, so ".." segments and symlinks are resolved first. For example,
	 * with root "/data/www", the file "/data/www/../x" becomes "/data/x/", which does not start
	 * with "/data/www/" and is rejected. Any IOException counts as outside.
	 */
	private static boolean isInsideRoot(String root, File file) {
		try {
			String base = new File(root + File.separator).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			// The trailing separator lets the root itself match, and stops a sibling such as
			// "/data/www2" from matching a root of "/data/www".
			String target = file.getCanonicalPath() + File.separator;
			return target.startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Starts a local HTTP server on port that serves files under root and decrypts them on the
	 * fly, so files written by encryptFile or downloadTo are sent as plaintext. The single Cipher
	 * built here is shared by every request.
	 */
	public static boolean startServer(String key, final int port, final String root) {
		if (myIv == null) {
			myIv = new IvParameterSpec(iv);
		}
		try {
			SecretKeySpec keySpec = new SecretKeySpec(formatKey(key), "DES");
			final Cipher cp = Cipher.getInstance(CipherMode);
			cp.init(Cipher.DECRYPT_MODE, keySpec, myIv);
			server = new MiniHttpServer(port) {
				@Override
				public boolean HandleGet(String path, ArrayList<String> reqOptions, OutputStream output) {
					Log.d("Crypt", "Crypt Server meet http request: " + path);
					// The request path is appended to root unchanged. isInsideRoot then rejects
					// any path that resolves outside root.
					File file = new File(root + path);
					Log.d("Crypt", "Crypt Server check file: " + file.getAbsolutePath());
					if (!isInsideRoot(root, file) || !file.exists()) {
						sendResponse(output, 404, "Error, No file found!");
						return true;
					}
					StringBuffer buff;
					// The HTTP/1.0 header has no Content-Length, so the client reads the body
					// until the output is closed.
					buff = new StringBuffer()
							.append("HTTP/1.0 200" + "\n")
							.append("Content-type: application/octet-stream" + "\n")
							.append("Server-name: myserver" + "\n")
							.append("\n");
					
					try {
						output.write(buff.toString().getBytes("UTF-8"));
						
						FileInputStream in = new FileInputStream(file);
						byte[] infile = new byte[1032];

						int len = in.read(infile);
						while (len > 0) {
							// Each 1032-byte read is decrypted as one chunk, matching the layout
							// the encrypting methods write.
							byte[] pEn = cp.doFinal(infile, 0, len);
							output.write(pEn, 0, pEn.length);
							len = in.read(infile);
						}
						output.close();
						in.close();
						return true;
					} catch (java.io.FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (IllegalBlockSizeException e) {
						e.printStackTrace();
					} catch (BadPaddingException e) {
						e.printStackTrace();
					}
					// Reached only after an exception. It sends the 404 text and reports the
					// request as unhandled by returning false.
					sendResponse(output, 404, "Error, No file found!");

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

		return false;
	}

	@Override
	protected void init() {
	}

}
