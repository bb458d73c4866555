/*
 * Seeds the entries table with default name/value rows. onStartCommand resolves the default server
 * address into a static field and schedules doinit 30 seconds later on a Handler bound to the
 * calling thread's looper. doinit does nothing when no address is known or when the FLAG_INITED
 * preference is not "false". Otherwise it loads rows from the default_server.xml asset, falling
 * back to a fixed list of names that all point at the default address. It then adds a readwrite
 * row, closes the database, stops the service and marks the flag "true".
 */
package com.prisavo.db;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.prisavo.db.server.DBOpenHelper;
import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.cloud.settings.util.DataParaserUtil;
import com.prisavo.wae.cloud.settings.util.PreferencesManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Set;

public class InitDefaultDBService extends Service {
	
	/**
	 * Preference key whose value "false", the default when it is unset, means seeding has not
	 * happened yet.
	 */
	private final String FLAG_INITED = "FLAG_INITED";
	final String ENTIES_TABLE_NAME = "entries";
	
	static public String mDefaultServerUrl = null;

	@Override
	public void onCreate() {
		super.onCreate();
		System.out.println("&&&&&&&&&& InitDefaultDBService onCreate ");

	}

	@Override
	public IBinder onBind(Intent arg0) {
		
		return null;
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The field is static, so the address survives across service instances in the same
        // process and is fetched only while null.
        if (mDefaultServerUrl == null)
            mDefaultServerUrl = WaeActivity.getServerAddr(this);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                doinit();
            }
        }, 30000);
        return 0;
    }
	
	void doinit(){
		// Returning here leaves the flag unset and the service running, so a later start tries
		// again.
		if(mDefaultServerUrl == null){
			
			return;
		}
		if (!"false".equals(PreferencesManager.getString(this, FLAG_INITED, "false"))) {
			return;
		}else{
			Log.d("DBService","InitDefaultDBService onStartCommand  init data!");
		}
		 DBOpenHelper dbo = new DBOpenHelper(InitDefaultDBService.this);
		 SQLiteDatabase db = dbo.getWritableDatabase();
		// 配置文件不可用时使用的默认条目
		String[] names = {
				"mainhosturl",
				"news",
				"music",
				"shop",
				"market",
				"edu",
				"livetv",
				"vctv",
				"tvradiop",
				"vod",
				
				"launcher",
				"errorreport"};
		String mUrl = mDefaultServerUrl;
		// This fallback runs only when the asset could not be read or parsed. Each of the twelve
		// names is then written with the same server address.
		if (!saveDefaultServer(db)) {
			for (int i = 0; i < names.length; i++) {
				String name = names[i];
				ContentValues values = new ContentValues();
				values.put("name", name);
				values.put("value", mUrl);
				// Rows go straight to SQLite rather than through the provider, so no change
				// notification is sent.
				db.insert(ENTIES_TABLE_NAME, "name", values);
				System.out.println("&&&&&&&&&& insert name :"+name + " value:" + mUrl);
			}
		}
		
		ContentValues values = new ContentValues();
		values.put("name", "readwrite");
		values.put("value", 1);
		db.insert(ENTIES_TABLE_NAME, "name", values);
		db.close();
		stopSelf();
		// The flag is written only after every insert, so any earlier return leaves seeding to be
		// retried.
		PreferencesManager.writeString(this, FLAG_INITED, "true");
		
	}

	/**
	 * 从default_server.xml中加载默认的服务器地址
	 */
	private boolean saveDefaultServer(SQLiteDatabase db) {
		// Returns true once the asset is opened and parsed into a map, even an empty one that
		// inserts nothing. An IOException, such as a missing asset, yields false.
		boolean result = false;
		try {
			InputStream is = this.getAssets().open("default_server.xml");
			if (is == null) {
				return result;
			}
			HashMap<String, String> serverMap = DataParaserUtil.getDefaultServerFromXML(is);
			if (serverMap == null) {
				return result;
			}

			Set<String> serverSet = serverMap.keySet();
			
			for (String key : serverSet) {
				Log.i("InitDefaultDBService", "saveDefaultServer ====>>>>" + key + ":" + serverMap.get(key));
				ContentValues values = new ContentValues();
				values.put("name", key);
				values.put("value", serverMap.get(key));
				db.insert(ENTIES_TABLE_NAME, "name", values);
			}

			result = true;
		} catch (IOException e) {

			e.printStackTrace();
		}

		return result;
	}
}
