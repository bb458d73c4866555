/*
 * Creates and versions the SQLite file that both service beans share, holding two name/value
 * tables keyed by a unique name. Each time the tables are created, on first use or after a version
 * change, it starts a service in the app's own package.
 */
package com.prisavo.db.server;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBOpenHelper extends SQLiteOpenHelper {
	private static final String NAME = "talmefen.db";
	private static final int VERSION = 3;
	
	public static final String DEVICEINFO_TABLE_NAME = "device_info";
	public static final String DATAPARAMS_TABLE_NAME = "entries";
	
	private Context mContext = null;
	
	public DBOpenHelper(Context context) {
		super(context, NAME, null, VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
        // UNIQUE ON CONFLICT REPLACE on name makes an insert with an existing name replace that
        // row instead of failing, so the beans' save acts as an upsert.
        db.execSQL("CREATE TABLE ["
                + DBOpenHelper.DEVICEINFO_TABLE_NAME
                + "] (  [name] CHAR NOT NULL ON CONFLICT REPLACE CONSTRAINT [savekey] UNIQUE ON CONFLICT REPLACE,   [value] CHAR);");
        
        db.execSQL("CREATE TABLE ["
                + DBOpenHelper.DATAPARAMS_TABLE_NAME
                + "] (  [name] CHAR NOT NULL ON CONFLICT REPLACE CONSTRAINT [savekey] UNIQUE ON CONFLICT REPLACE, "
                + "  [value] CHAR,  [type] INT);");
        
        notifyInitDefaultDBService();
   	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
       Log.w(DBOpenHelper.class.getName(), "Upgrading database from version " + oldVersion 
               + " to " + newVersion + ", which will destroy all old data"); 
       // Both tables are dropped whatever the old and new versions are, so every upgrade loses all
       // rows before onCreate rebuilds them and restarts the service.
       db.execSQL("DROP TABLE IF EXISTS " + DATAPARAMS_TABLE_NAME); 
       db.execSQL("DROP TABLE IF EXISTS " + DEVICEINFO_TABLE_NAME); 
       onCreate(db); 
	}
	
	private void notifyInitDefaultDBService() {
		Intent intent = new Intent("com.prisavo.db.INITDEFAULT");
		intent.addCategory("android.intent.category.DEFAULT"); 
		// Limiting the intent to this package means it can only resolve to a service in the app
		// itself.
		intent.setPackage(mContext.getPackageName());
		intent.putExtra("PACKAGE_NAME", mContext.getPackageName());
		mContext.startService(intent);
	}
}
