/*
 * Builds a single Intent aimed at TvAppActivity in this package, lets script add data, type and
 * extras, and then launches it. The Intent is created once in init and reused, so extras and flags
 * from earlier calls stay on it for later launches. startViewport resolves the url against the
 * current page, and start and open pass a fixed viewport width of 1920.
 */
package com.prisavo.wae.jsobject;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.tvapp.TvAppActivity;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

public class TvApp extends WaeAbstractJsObject {
	protected Intent it = null;

	@Override
	protected void init() {
		it = new Intent();
		it.setComponent(new ComponentName(view.activity.getPackageName(),
				TvAppActivity.class.getName()));
		it.setAction("com.talmefen.cloud.wae.OPEN");
	}
	public void setDataAndType(String data,String type){
		it.setDataAndType(Uri.parse(data), type);
	}
	public void putExtra(String k,String v){
		it.putExtra(k, v);
	}
	public void startViewport(final String url,final int viewwidth) {
		view.activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				String str;
				try {
					String cururl = view.getUrl();
					cururl =cururl.replaceAll("\\?.*$", "");
					URL uri = new URL(cururl);
					str = uri.toURI().resolve(url.replace(" ", "+")).toString();
					it.putExtra("url", str);
					it.putExtra("viewport",viewwidth);
				} catch (URISyntaxException e) {
					Log.d("Tvapp", "set url curl URISyntaxException "+e.getLocalizedMessage());
					e.printStackTrace();
					it.putExtra("url", url);
				}catch (MalformedURLException e1) {
					it.putExtra("url", url);
					e1.printStackTrace();
				}
				Log.d("Tvapp", "start app  " + it);
				view.activity.startActivity(it);
			}
		});
	}
	public void start(final String url) {
		startViewport(url,1920);
	}
	public void open(String url) {
		start(url);
	}
	public void start_app(final String url) {
		view.activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				it.putExtra("url", url);
				// NEW_TASK is added to the shared Intent, so it stays set for any later start call
				// too.
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				view.activity.startActivity(it);
			}
		});
	}
}
