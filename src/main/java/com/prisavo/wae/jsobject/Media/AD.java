/*
 * Reports the MIME type of a fixed advertisement address by taking that URL's extension and asking
 * Android's MimeTypeMap; init fills a static extension-to-type table shared by every instance, and
 * destory drops it so a later init builds it again.
 */
package com.prisavo.wae.jsobject.Media;

import android.webkit.MimeTypeMap;

import com.prisavo.wae.WaePersistentJsObject;

import java.util.HashMap;

public class AD extends WaePersistentJsObject {

	private static HashMap<String, String> mimeTypes = null;

	@Override
	protected void init() {
		if (mimeTypes == null) {
			mimeTypes = new HashMap<String, String>(20);
		}
		// The emptiness check keeps a repeated init from refilling the shared table.
		if (mimeTypes.isEmpty()) {
			mimeTypes.put("mp4", "video/mp4");
			mimeTypes.put("avi", "video/avi");
			mimeTypes.put("rmvb", "video/rmvb");
			mimeTypes.put("asf", "video/asf");
			mimeTypes.put("flv", "video/flv");
			mimeTypes.put("f4v", "video/f4v");
			mimeTypes.put("mov", "video/mov");
			mimeTypes.put("mpg", "video/mpg");
			mimeTypes.put("mpeg", "video/mpeg");
			mimeTypes.put("m4v", "video/m4v");
			mimeTypes.put("3gp", "video/3gp");
			mimeTypes.put("m3u8", "video/m3u8");
			mimeTypes.put("ts", "video/ts");

			mimeTypes.put("png", "image/3gpp");
			mimeTypes.put("jpg", "image/3gpp");
			mimeTypes.put("jpeg", "image/3gpp");
		}
	}

	public String getADType() {
		String url = this.getADAddr();


		// For the fixed address the extension is mp4; an extension the platform does not know
		// makes the lookup return null.
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	}

	@Override
	public void destory() {
		mimeTypes = null;
		super.destory();
	}

	public String getADAddr(){
		return "file:///sdcard/da.mp4";
	}

}
