/*
 * Wraps an Android Toast so that show() does nothing except log a line unless the static
 * isShowToast flag is on. The first makeText call runs init(), which sets that flag according to
 * whether a debug file exists at the root of external storage. Later calls reuse that result.
 */
package com.talmefen.tools;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

public class MyToast {
	Toast toast = null;
	public void show() {
		// Returns quietly when no toast was made, for example on a MyToast built with new instead
		// of makeText.
		if(toast == null) return;
		if(!isShowToast) {
			Log.i("ShowToast", "MyToast is disable: "+msg);
			return;
		}
		toast.show();
	}

	String msg;

	static public boolean isShowToast = true;

	static public boolean hasInitized = false;
	static public String MyToastDebugFile = "tva_toast.debug";

	// toasts are shown only when the debug file exists on external storage
	static public void init() {
		synchronized (MyToastDebugFile) {
			File f = new File(Environment.getExternalStorageDirectory().getPath()+"/"+MyToastDebugFile);
			if(f.exists()) isShowToast = true;
			else isShowToast = false;
			hasInitized = true;
		}
	}

	public static MyToast makeText(Context context, String text, int duration) {
		if(!hasInitized) {
			init();
		}
		MyToast ret = new MyToast();
		ret.toast = Toast.makeText(context, text, duration);
		ret.msg = text;
		return ret;
	}
}
