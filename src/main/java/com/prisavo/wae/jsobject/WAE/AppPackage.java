package com.prisavo.wae.jsobject.WAE;

import com.prisavo.wae.WaeApplication;
import com.prisavo.wae.WaeSingletonJsObject;
import com.prisavo.wae.pak.WaePackage;

public class AppPackage extends WaeSingletonJsObject {
	public void setHome(String path) {		
		// Writes APPHOME into the TVA_APP_CONF preferences with mode 0 and a synchronous commit.
		view.activity.getSharedPreferences("TVA_APP_CONF", 0).edit().putString("APPHOME", path).commit();
	}
	
	public int count() {
		return 0;
	}
	
	public int getUpdateTime(){
		return WaePackage.getUpdateTime();
	}
	
	public int getIdleTime(){
		return WaePackage.getIdleTime();
	}
	
	public String getUpdateError(){
		return WaePackage.errorMessage;
	}
	
	public String getUpdateUrl(){
		return WaePackage.lastUrl;
	}
	
	public int getUpdateRate(){
		return WaePackage.update_rate;
	}

	public String getAppAt(int i) {
		return "";
	}
	
	@Override
	protected void init() {

	}
	
	public void checkUpdate(final String aUrl) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				String url = aUrl;
				int sharp = url.indexOf('#');
				if (sharp > 0) {
					url = aUrl.substring(0, sharp);
					String appName = aUrl.substring(sharp + 1);
					if (appName != null && appName.startsWith("#") == true) {
						appName = appName.substring(1);
					}
				}
					
				String realUrl = url.replace("tva://", "http://").replace("tvas://", "https://");
				WaePackage pak = new WaePackage(view.activity, realUrl,aUrl);
				
				boolean ret = pak.needUpdate();
				MessageManager.sendMessage(view, objectId, "CheckUpdate", ret);
			}
		};
		// The check runs inside the Runnable handed to WaeApplication.execute. Its answer is
		// therefore not returned but sent as a CheckUpdate event with one boolean argument.
		WaeApplication.execute(r);
	}
	
	public void updataOnBG(final String aUrl) {
		String url = aUrl;
		int sharp = url.indexOf('#');
		if (sharp > 0) {
			url = aUrl.substring(0, sharp);
			String appName = aUrl.substring(sharp + 1);
			if (appName != null && appName.startsWith("#") == true) {
				appName = appName.substring(1);
			}
		}
		String realUrl = url.replace("tva://", "http://").replace("tvas://", "https://");
		WaePackage pak = new WaePackage(view.activity,realUrl,aUrl);
		// Unlike checkUpdate, the URL is parsed on the calling thread. The activity's UI handler
		// and the view's updateOverRunnable are passed on to updateOnBg.
		pak.updateOnBg(view.activity.uiHandler, view.updateOverRunnable);
	}
}
