/*
 * Keeps device details as name/value rows in the device_info table, with the same operations as
 * the entries bean but mapping DeviceInfo objects. Each call gets a database from this bean's
 * helper, which creates or upgrades the shared file on first use. Writes key on name, and reads
 * rebuild DeviceInfo from the name and value columns.
 */
package com.prisavo.db.server;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.prisavo.db.domain.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

public class DeviceInfoServiceBean { 
	private DBOpenHelper dbOpenHelper;

    private String table_name = null;
    
    /**
     * The table name chosen here is the only thing that separates this bean's rows from the
     * entries table.
     */
    public DeviceInfoServiceBean(Context context) {
    	dbOpenHelper = new DBOpenHelper(context);
    	table_name = DBOpenHelper.DEVICEINFO_TABLE_NAME;
    }
    
    /**
     * Inserting a name already present replaces that row, because of the UNIQUE ON CONFLICT
     * REPLACE constraint.
     */
    public void save(DeviceInfo param) {
        SQLiteDatabase database = dbOpenHelper.getWritableDatabase(); 
        ContentValues values = new ContentValues(); 
        values.put("name", param.name); 
        // The object's statusDetailInfo goes into the value column, and find and getScrollData
        // pass that column back as the second constructor argument.
        values.put("value", param.statusDetailInfo); 
        database.insert(table_name, null, values); 
    }
    
	public void update(DeviceInfo param) { 
		SQLiteDatabase database = dbOpenHelper.getWritableDatabase(); 
		ContentValues values = new ContentValues(); 
        values.put("value", param.statusDetailInfo);
        database.update(table_name, values, "name=?", new String[]{param.name});
    }
	
    /**
     * Removes the row with that exact name; an unknown name removes nothing.
     */
    public void delete(String key) {
        SQLiteDatabase database = dbOpenHelper.getWritableDatabase(); 
        database.delete(table_name, "name=?",new String[]{key});
    }

    public DeviceInfo find(String key) { 
        SQLiteDatabase database = dbOpenHelper.getReadableDatabase();  
        Cursor cursor = database.query(table_name, new String[] {"name", "value"}, "name=?", new String[] {key}, null, null, null); 
        if(cursor == null){
        	return null;
        }
        try {
	        // moveToNext on a fresh cursor moves to the first row; false means no device entry has
	        // that name.
	        if(cursor.moveToNext()){ 
	            String name = cursor.getString(cursor.getColumnIndex("name")); 
	            String value = cursor.getString(cursor.getColumnIndex("value")); 
	            return new DeviceInfo(name, value); 
	        } 
        }finally{
        	cursor.close();
        }
        return null;
    }

    public List<DeviceInfo> getScrollData(int start, int count) { 
        List<DeviceInfo> params = new ArrayList<DeviceInfo>(); 
        SQLiteDatabase database = dbOpenHelper.getReadableDatabase(); 
        // Paging uses SQLite's LIMIT offset,count form, so start 0 and count 5 read the first five
        // rows returned.
        Cursor cursor = database.query(table_name, new String[] {"name", "value"}, null, null, null, null, null, start +","+ count); 
        if(cursor == null){
        	return null;
        }
        try {
	        while (cursor.moveToNext()) {
	            String name = cursor.getString(cursor.getColumnIndex("name"));
	            String value = cursor.getString(cursor.getColumnIndex("value"));
	            params.add(new DeviceInfo(name, value)); 
	        } 
        }finally{
        	cursor.close();
        }
        return params; 
    }
    
    public long getCount() { 
        SQLiteDatabase database = dbOpenHelper.getReadableDatabase(); 
        Cursor cursor = database.query(table_name, new String[] {"count(*)"}, null, null, null, null, null); 
        if(cursor == null){
        	return 0;
        }
        
        try{
        	// The aggregate query always returns one row, so this reads a total even when the
        	// table is empty.
        	cursor.moveToFirst();
        	return cursor.getLong(0);
        }finally{
        	cursor.close();
        }
    }
}
