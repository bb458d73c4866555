/*
 * Checks whether the app's server answers by building a return.php URL from the stored
 * "mainhosturl" setting, or from the server_url string resource when that is unset, and fetching
 * it through DataService.request. It returns true only when the reply's first character is "1".
 */
package com.prisavo.wae.cloud.launcher.tools;

import android.content.Context;
import android.util.Log;

import com.talmefen.ott.v2017.R;

import java.net.URL;

public class NetWorkUtil {
	private Context mContext;
	public NetWorkUtil(Context context){
		mContext=context;
	}
	
	
	public boolean getNetState(){
		String mainurl = mContext.getSharedPreferences("JS_CONFIG", Context.MODE_MULTI_PROCESS)
				.getString("mainhosturl", "");
		if (mainurl==null||"".equals(mainurl)) {
			mainurl = mContext.getString(R.string.server_url);
		}
		if (mainurl.endsWith("/")) {
			mainurl += "return.php";
		} else
			mainurl += "/return.php";
		try{
			URL mchinfoURL = new URL(mainurl);
			String returnstr = DataService.request(mchinfoURL);
			Log.i("NetWorkUtil", "get content from service is "+returnstr);
			// An empty reply makes substring throw, and the catch turns that into false, as it
			// does for a bad URL or a failed request.
			if(returnstr!=null&&returnstr.substring(0, 1).equals("1")){
				return true;
			}
		}catch(Exception e){
			e.printStackTrace();	
		}
		return false;
	}
}
