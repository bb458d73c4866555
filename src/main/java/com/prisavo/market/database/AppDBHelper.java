/*
 * Creates and resets the SQLite schema for app data. There is a catalog table keyed by identity, a
 * tag table pairing a tag with a package name, and an app info table whose category column holds a
 * catalog identity. The nested classes hold the table and column names that other code uses to
 * build queries and content values. At schema version 2, any upgrade drops all three tables and
 * recreates them empty, so stored rows are lost.
 */
package com.prisavo.market.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class AppDBHelper extends SQLiteOpenHelper
{
	//table名称和字段
	public static class AppInfo
	{
		public static final String TableName = "appinfo", Category = "category",
				Title = "title", PackageName = "packagename", VersionCode = "versioncode",
				VersionName = "versionname", ImagePath = "imagepath", Description = "description",
				InstallTime = "installtime";
	}
	
	public static class AppCatalog{
		public static final String TableName = "cataloginfo",Identity="identity_cata",Title="title_cata",Description="description_cata";
	}
	
	public static class AppTags{
		public static final String TableName = "apptag",Tag="tag",PkName="pkname";
	}

	public static String DB_NAME = "prisavo_appinfo.db";

	/**
	 * Set only when CreateDatabase runs, so they stay empty until the database file is created or
	 * upgraded in this process.
	 */
	public static String _createCatalogTableSql = "";
	public static String _createAppInfoTableSql = "";
	public static String _createAppTagsTableSql = "";

	public AppDBHelper(Context context)
	{
		super(context, DB_NAME, null, 2);

	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		CreateDatabase(db);
	}

	private void CreateDatabase(SQLiteDatabase db)
	{

		// String.format gets no arguments, so the built string is used as is; the primary key
		// names identity_cata literally, which must stay equal to AppCatalog.Identity.
		_createCatalogTableSql = String.format("Create TABLE "+AppCatalog.TableName+"( ["+ AppCatalog.Identity+"] integer,["+ AppCatalog.Title+"] varchar(50),["+ AppCatalog.Description+"] varchar(128), Primary Key(identity_cata));");
		db.execSQL(_createCatalogTableSql);
		
		_createAppTagsTableSql = String.format("Create TABLE "+AppTags.TableName+"( ["+ AppTags.Tag+"] varchar(50),["+ AppTags.PkName+"] varchar(128));");
		db.execSQL(_createAppTagsTableSql);
		
		// Package name is UNIQUE on its own, so the composite key with version code still allows
		// one row per package; inserts must also supply installtime, which is NOT NULL.
		_createAppInfoTableSql = String.format(
				"Create  TABLE "+AppInfo.TableName+"( " +
				"[" + AppInfo.Category + "] varchar(10)," +
				"[" + AppInfo.Title + "] varchar(128)," +
				"[" + AppInfo.PackageName + "] varchar(128) UNIQUE NOT NULL," +
				"["+ AppInfo.VersionCode+"] integer,[" + AppInfo.VersionName + "] varchar(128),[" +
				AppInfo.ImagePath + "] varchar(512),[" + AppInfo.Description + "] varchar(512)," +
				"["+ AppInfo.InstallTime+"] bigint NOT NULL, Primary Key("+ AppInfo.PackageName+","+ AppInfo.VersionCode+"));");
		Log.d("Test", _createAppInfoTableSql);
		db.execSQL(_createAppInfoTableSql);
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Drop order does not matter because the tables declare no foreign keys.
		db.execSQL("DROP TABLE IF EXISTS "+AppInfo.TableName);
		db.execSQL("DROP TABLE IF EXISTS "+AppCatalog.TableName);
		db.execSQL("DROP TABLE IF EXISTS "+AppTags.TableName);
		onCreate(db);
	}

}
