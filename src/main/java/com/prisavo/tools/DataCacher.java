/*
 * Caches text by URL in files under the app's root cache folder, with an in-memory table of
 * entries that holds a hit count, a modification time and, for small payloads, the text itself.
 * initCacheData loads up to 200 entries from a SQLite table and opens the write handle.
 * getCacheData and addCacheData then serve and update the table and the files. saveCacheData
 * inserts entries changed since the last load or save, deletes expired entries together with their
 * files, and closes the database. Only URLs present in the table are served, so a file on disk
 * with no table entry is ignored.
 */
package com.prisavo.tools;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.prisavo.tools.file.FileOperateUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.commons.io.IOUtils;

public class DataCacher {
    public Context mContext = null;
    private String cachePath = null;
    private DatabaseHelper databaseHelper = null;
    /**
     * Keyed by URL, with initial capacity 20 and load factor 2, so the table first grows when it
     * reaches 40 entries.
     */
    private final Hashtable<String, CacheData> cacheDatas = 
            new Hashtable<String, CacheData>(20,2f);
    /**
     * Entries last modified longer ago than this are purged by saveCacheData; the default is ten
     * days in milliseconds, 864,000,000.
     */
    private long mLastModefyInterval = 1000 * 60 * 60 * 24 * 10;
	/**
	 * Payloads shorter than this many characters are also kept in memory; longer ones are read
	 * from disk on each hit.
	 */
	private final int MEMORY_CACHE_LENGTH = 32768;
    /**
     * Marks the last load or save; only entries modified after it are written to the database.
     */
    private long classLoadTime = System.currentTimeMillis();
    private SQLiteDatabase write_db = null;
   
    /**
     * Uses the Timestamp's milliseconds as the length of the interval, not as a point in time.
     */
    public void setLastModefyInterval(Timestamp mLastModefyInterval) {
		this.mLastModefyInterval = mLastModefyInterval.getTime();
	}

	
	private static DataCacher mDataCacher;
	/**
	 * One instance per process, built with the first context passed in; contexts passed in later
	 * calls are ignored.
	 */
	public static DataCacher getDataCacher(Context ctx){
		if(mDataCacher == null) mDataCacher = new DataCacher(ctx);
		return mDataCacher;
	}
    
    private DataCacher(Context ctx){
    	this.mContext = ctx;
    	databaseHelper = new DatabaseHelper(mContext);
		FileOperateUtil rootInfo = FileOperateUtil.getFileOperateUtil(mContext);
		// Creates the cache folder up front so later file writes have a place to go.
		cachePath = rootInfo.getRootCachePath();
		File file = new File(cachePath);
		if(!file.exists()){
			file.mkdirs();
		}
    }
    
    public void initCacheData(){
        SQLiteDatabase read_db = databaseHelper.getReadableDatabase();
        // Columns are read by position as url, count and modification time; the stored data column
        // is not loaded.
        Cursor cursor = read_db.rawQuery("select * from CacheData limit 200",null);
        while(cursor.moveToNext()){
        	String url = cursor.getString(0);
        	int count = cursor.getInt(1);
        	long modefyTime = cursor.getLong(2);
        	cacheDatas.put(url, new CacheData(url, modefyTime, count));
        }
        cursor.close();
        read_db.close();
        // The write handle is kept open for saveCacheData.
        write_db = databaseHelper.getWritableDatabase();
    }
    /**
     * Returns null for a URL missing from the table, for one whose file is gone, or when the file
     * can't be read. Each hit on a known URL increments the count, even when the read then fails.
     */
    public String getCacheData(String url){
    	CacheData v = cacheDatas.get(url);
        if(v == null){
        	return null;
        }
        v.count++;
        if(v.data != null) return v.data;
        String data = null;
        // URLEncoder turns the URL into a single file name by escaping slashes; the one-argument
        // form uses the platform default encoding.
        File file = new File(cachePath+"/"+URLEncoder.encode(url));
        if(!file.exists()){
        	return null;
        }
        FileInputStream fileInputStream = null;
        try {
        	fileInputStream = new FileInputStream(file);
        	data = IOUtils.toString(fileInputStream);
        	if(data.length()<MEMORY_CACHE_LENGTH){
        		v.data = data;
        	}
        } catch (FileNotFoundException e) {
        	e.printStackTrace();
        } catch (IOException e) {
        	e.printStackTrace();
        }finally{
			try {
				if (fileInputStream != null) {
					fileInputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
        return data;
    }
    
    /**
     * Writes the data to its file and refreshes the entry's time; a new entry starts with count 1.
     * The in-memory copy is replaced or cleared so it matches the file, and false is returned only
     * when the file write fails, by which point the table is already updated.
     */
    public boolean addCacheData(String url,String data){
        CacheData v = cacheDatas.get(url);
        if(v == null){
            v = new CacheData( url,System.currentTimeMillis(),1);
            cacheDatas.put(url, v);
        }else {
        	v.modefyTime = System.currentTimeMillis();
        }
        if(data.length()<MEMORY_CACHE_LENGTH){
    		v.data = data;
    	}else{
    		v.data = null;
    	}
        try {
            FileWriter fileWriter = new FileWriter(cachePath+"/"+URLEncoder.encode(url));
            fileWriter.write(data);
            fileWriter.close();
			return true;
        } catch (IOException e) {
			e.printStackTrace();
			return false;
		}
    }
    public void saveCacheData(){
        // Reopens the write handle if an earlier save closed it.
        if(write_db == null || !write_db.isOpen()){
        	write_db = databaseHelper.getWritableDatabase();
        }
        // Example: with the ten-day default, an entry last modified eleven days ago is deleted,
        // one modified after the previous save is inserted, and one in between is left alone.
        final long dtLastModefyTime = System.currentTimeMillis() - mLastModefyInterval;         
        ArrayList<CacheData>  deleted = new ArrayList<CacheData >(20);
        ArrayList<CacheData>  insertValue = new ArrayList<CacheData >(20);
        for(CacheData data:cacheDatas.values()){
        	if(data.modefyTime < dtLastModefyTime) {
        		deleted.add(data);
        	}else if(data.modefyTime > classLoadTime){
        		insertValue.add(data);
        	}
        }

        write_db.beginTransaction();
        for(CacheData data:insertValue){
            // The table's conflict clause replaces an existing row with the same url, so inserting
            // a changed entry again acts as an update; the data column is stored as null.
            write_db.execSQL("insert into CacheData values( ?, ? , ?,?);", 
                    new Object[]{data.url,data.count,data.modefyTime,null});
        }
        write_db.setTransactionSuccessful();
        write_db.endTransaction();
        // Entries are removed from cacheDatas while looping over the separate deleted list, so the
        // Hashtable is not changed during its own iteration; each delete runs in its own
        // transaction.
        for(CacheData data:deleted){
        	write_db.beginTransaction();
        	write_db.execSQL("delete  from CacheData where url = ?",new Object[]{data.url});
        	cacheDatas.remove(data.url);
        	File file = new File(cachePath+"/"+URLEncoder.encode(data.url));
        	file.delete();
        	write_db.setTransactionSuccessful();
        	write_db.endTransaction();
        }
                
        write_db.close();
        // Resets the marker so the next save only inserts entries changed after this one.
        classLoadTime = System.currentTimeMillis();
    }
    
    public void clearErrorCacheData(){
    	
    }
    
    
    /**
     * Mutable record for one URL: the url, the last modification time in milliseconds, the hit
     * count, and the cached text when it is short enough.
     */
    class CacheData {
    		public CacheData(String url, long modefyTime, int count) {
				this.url = url;
				this.modefyTime = modefyTime;
				this.count = count;
			}
			
			String url;
			long modefyTime;
			int count;
			String data;
		}
    class DatabaseHelper extends SQLiteOpenHelper {
    	private static final int version = 1;
    	private static final String name = "TALMEFEN";

    	public DatabaseHelper(Context context) {
    		super(context, name, null, version);
    	}

    	@Override
    	public void onCreate(SQLiteDatabase db) {
    		// url is unique without regard to letter case, and ON CONFLICT REPLACE makes an insert
    		// overwrite the existing row rather than fail.
    		db.execSQL("CREATE TABLE [CacheData] ("+
    				"[url] CHAR NOT NULL ON CONFLICT REPLACE,"+
    				"[count] INT,"+
    				"[modefytime] INT64,"+
    				"[data] BLOB_TEXT,"+			
    				" CONSTRAINT [] PRIMARY KEY ([url] COLLATE NOCASE ASC) ON CONFLICT REPLACE"+
    				");");
    	}

    	@Override
    	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    		// Any version change drops the table, discarding every stored entry, and then
    		// recreates it.
    		db.execSQL("DROP TABLE IF EXISTS CacheData");
    		onCreate(db);
    	}
    }
}
