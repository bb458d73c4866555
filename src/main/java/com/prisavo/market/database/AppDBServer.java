/*
 * Wraps the app database behind query, insert, update and delete calls that pick a table by
 * matching the content URI path against the table names. The constructor builds the helper and
 * seeds the catalog from a fixed category map when the catalog has no rows. In query, a path that
 * matches nothing reads from appinfo. In insert, update and delete, an unmatched path changes
 * nothing and returns 0. The appinfoorder path runs a join of apps with their catalog rows instead
 * of a single-table query.
 */
package com.prisavo.market.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AppDBServer {
	
	private static final String TAG="TalmefenMarketPlugin";
	
	/**
	 * The addURI calls use the literal values of the constants below, so changing a constant means
	 * changing its addURI line too.
	 */
	private static final UriMatcher sUriMatcher;
	public static final int CatagoryInfo_ID = 1;
	public static final int AppInfo_ID = 2;
	public static final int AppinfoOrder = 3;
	public static final int AppTags_ID = 4;
	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI("com.prisavo.wae.market.provider", AppDBHelper.AppInfo.TableName, 2);
		sUriMatcher.addURI("com.prisavo.wae.market.provider", AppDBHelper.AppCatalog.TableName, 1);
		sUriMatcher.addURI("com.prisavo.wae.market.provider", AppDBHelper.AppTags.TableName, 4);
		sUriMatcher.addURI("com.prisavo.wae.market.provider", AppDBHelper.AppInfo.TableName + "order", 3);
	}
	
	/**
	 * Seed rows for the catalog: each key is stored in identity_cata and each value in title_cata.
	 */
	private  static Map<Integer, String> _keyAndContent;
	static
	{
		_keyAndContent=new HashMap<Integer, String>();
		_keyAndContent.put(0, "全部");
		_keyAndContent.put(9, "影音");
		_keyAndContent.put(10, "图像");
		_keyAndContent.put(11, "资讯");
		_keyAndContent.put(12, "工具");
		_keyAndContent.put(13, "社区");
		_keyAndContent.put(14, "游戏");
		_keyAndContent.put(15, "阅读");
		_keyAndContent.put(16, "其他");
	}
	
	private AppDBHelper _dbHelper;
	
	
	public AppDBServer(Context context) {
		_dbHelper = new AppDBHelper(context);
		// Runs after the helper is built, because the seeding check queries through it.
		DeafultCataLog();
	}
	
	private void DeafultCataLog()
	{
		Uri uri = Uri.parse("content://com.prisavo.wae.market.provider/" + AppDBHelper.AppCatalog.TableName);
		Cursor cursor=query(uri, null, null, null, null);
		// A catalog with any rows is left as it is, so seeding runs at most once per database.
		if(cursor!=null&&cursor.getCount()>0)
		{
			Log.d("Test", "Catalog Inserted:");
			cursor.close();
			return;
		}
		SQLiteDatabase db=null;
		try {
			db=_dbHelper.getWritableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
		}
		for(Map.Entry<Integer, String> entry:_keyAndContent.entrySet())
		{
			Integer identification=entry.getKey();
			String title=entry.getValue();
			ContentValues values=new ContentValues();
			values.put("identity_cata", identification);
			values.put("title_cata", title);
			// Each of the nine map entries becomes one catalog row with a null description.
			db.insert(AppDBHelper.AppCatalog.TableName, null, values);
			Log.d("Test", "Catalog New Inserted:"+identification+title);
		}
	}
	
	public Cursor query(Uri uri, String[] projection, String selection,String[] selectionArgs, String sortOrder)
	{
		SQLiteDatabase db = _dbHelper.getReadableDatabase();
		int match = sUriMatcher.match(uri); 
		// Default table, used when the URI matches none of the registered paths.
		String table = "appinfo";
		switch (match) {
		case CatagoryInfo_ID:
			table = "cataloginfo";
			break;
		case AppInfo_ID:
			table = "appinfo";
			break;
		case AppinfoOrder:
			// Only selectionArgs reach this raw query; projection, selection and sortOrder are not
			// applied on this path.
			String sql=GetSqlByOrder();
			Log.i("Test", "sql="+sql);
			Cursor cursor=db.rawQuery(sql, selectionArgs);
			Log.i("Test", "cursor="+cursor.toString());
			return cursor;
			
		case AppTags_ID:
			table="apptag";
			break;
		default:
			break;
		}
		Log.d("Test", table+"  "+selection);
		return db.query(table, projection, selection, selectionArgs, null, null,sortOrder);
	}
	
	public long insert(Uri uri, ContentValues values)
	{
		Set<Map.Entry<String, Object>> valueset = values.valueSet();  
		String uriString = uri.toString();
		Log.v("DB>>>","insert -->" + uriString+"--->"+valueset.toString());
		SQLiteDatabase db = _dbHelper.getWritableDatabase();
		int match = sUriMatcher.match(uri);
		// Stays 0 for an unmatched path; otherwise it holds the new row id, or -1 when SQLite
		// rejects the row, such as a duplicate package name.
		long insert=0;
		switch (match) {
		case CatagoryInfo_ID:
			insert= db.insert(AppDBHelper.AppCatalog.TableName, null, values);
			break;
		
		case AppInfo_ID:
			Log.d(">>>>>>>>>>>>","matched");
			insert= db.insert(AppDBHelper.AppInfo.TableName, null, values);
			break;
		case AppTags_ID:
			insert= db.insert(AppDBHelper.AppTags.TableName, null, values);
			break;
		}
		Log.v("DB>>>","insert="+insert);
		return insert;
	}
	
	
	/**
	 * Only the appinfo and apptag paths delete; a catalog or any other URI returns 0 and leaves
	 * the data unchanged.
	 */
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		SQLiteDatabase db = _dbHelper.getWritableDatabase();
		int match = sUriMatcher.match(uri);
		int deleted=0;
		switch (match) {
		case AppInfo_ID:
			deleted= db.delete(AppDBHelper.AppInfo.TableName, selection, selectionArgs);
			break;
		case AppTags_ID:
			deleted= db.delete(AppDBHelper.AppTags.TableName, selection, selectionArgs);
			break;
		}
		return deleted;
	}
	
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs)
	{
		Set<Map.Entry<String, Object>> valueset = values.valueSet();  
		String uriString = uri.toString();
		Log.v("DB>>>","update -->" + uriString+"--->"+valueset.toString());
		SQLiteDatabase db = _dbHelper.getWritableDatabase();
		int match = sUriMatcher.match(uri);
		// Stays 0 for unmatched paths; otherwise it holds the number of rows db.update changed.
		int update=0;
		switch (match) {
		case CatagoryInfo_ID:
			update= db.update(AppDBHelper.AppCatalog.TableName, values, selection, selectionArgs);
			break;
		case AppInfo_ID:
			update= db.update(AppDBHelper.AppInfo.TableName, values, selection, selectionArgs);
			break;
		case AppTags_ID:
			update= db.update(AppDBHelper.AppTags.TableName, values, selection, selectionArgs);
			break;
		}
		Log.d("DB>>>","update database --->"+update);
		return update;
	}
	
	/**
	 * Produces "Select * From appinfo,cataloginfo WHERE appinfo.[category] =
	 * cataloginfo.[identity_cata] order by cataloginfo.[identity_cata]"; an app whose category has
	 * no catalog row is left out of the result.
	 */
	public String GetSqlByOrder()
	{
		return String.format(
		"Select * From %s,%s" + " WHERE  %s.[%s]" + " = %s.[%s]" + " order by %s.[%s]",
		AppDBHelper.AppInfo.TableName,AppDBHelper.AppCatalog.TableName,
		AppDBHelper.AppInfo.TableName,AppDBHelper.AppInfo.Category,
		AppDBHelper.AppCatalog.TableName,AppDBHelper.AppCatalog.Identity,
		AppDBHelper.AppCatalog.TableName,AppDBHelper.AppCatalog.Identity);
	}
}
