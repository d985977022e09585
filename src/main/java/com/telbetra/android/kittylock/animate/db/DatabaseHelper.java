/*
 * Keeps a local SQLite store of purchase records, download tokens, content packages, the images
 * belonging to each package, and favourite images. Every public method opens the database, does
 * one insert, query or delete, and closes it again, so no connection is held between calls. The
 * query methods read columns by position, which ties them to the column order written in onCreate.
 * Raising the version makes onUpgrade drop and recreate every table, so all stored rows are lost.
 */
package com.telbetra.android.kittylock.animate.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME = "hellokittystore.db"; 
	/**
	 * Changing this number runs onUpgrade on existing installs, which wipes every table.
	 */
	private static final int DATABASE_VERSION = 1;
	
	/**
	 * Column and table names are package-private so other classes in this package can build
	 * queries with the same strings.
	 */
	static final String colOrderId 			= "ORDER_ID";
	static final String colPackageName 		= "PACKAGE_NAME";
	static final String colProductId 		= "PRODUCT_ID"; 
	static final String colPurchaseTime 	= "PURCHASE_TIME"; 
	static final String colPurchaseState	= "PURCHASE_STATE"; 
	static final String colDeveloperPayload= "DEVELOPER_PAYLOAD";
	static final String colResponseCode 	= "RESPONSE_CODE";
	static final String colResponseMessage 	= "RESPONSE_MESSAGE";
	static final String colPurchaseToken	= "PURCHASE_TOKEN";
	
	static final String purchaseLogTable 	= "PURCHASE_LOG";
	
	static final String colToken 			= "TOKEN";
	static final String colUrlToken 		= "URL_TOKEN";
	
	static final String downloadLogTable 	= "DOWNLOAD_LOG";

	static final String colImagePreview 	= "IMAGE_PREVIEW";
	static final String colImagePreviewPath = "IMAGE_PREVIEW_PATH";
	static final String colDescription 		= "DESCRIPTION";
	static final String colId 				= "ID";
	static final String colTitle 			= "TITLE";
	static final String contentLogTable 	= "CONTENT_LOG";
	
	static final String colPackageId 		= "PACKAGE_ID";
	static final String colImagePath 		= "IMAGE_PATH";
	static final String colImageName 		= "IMAGE_NAME";
	static final String colImageUrl 		= "IMAGE_URL";
	static final String contentImageLogTable= "CONTENT_IMAGE_LOG";
	static final String imageLogIndex 		= "IMAGE_LOG_INDEX";
	static final String colAppsClassName 	= "CLASS_NAME";
	/**
	 * Has the same text as colPackageName; the two never clash because the purchase log uses one
	 * and the image log the other.
	 */
	static final String colAppsPackageName 	= "PACKAGE_NAME";
	
	static final String contentImageFavoriteTable= "CONTENT_IMAGE_FAVORITE";
	static final String imageNameIndex 		= "IMAGE_NAME_INDEX";
	

	
	/**
	 * Shared by the purchase and download tables, which both record which device a row came from.
	 */
	static final String colDeviceId 		= "DEVICE_ID";
	
	public DatabaseHelper(Context context) 
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		// The order of columns here fixes positions 0 to 10 read back in the purchase queries.
		// Because ORDER_ID is the key, a second insert with the same order id is rejected.
		db.execSQL("CREATE TABLE " + purchaseLogTable + " (" + 
				colOrderId 				+ " TEXT PRIMARY KEY, " + 
				colResponseCode 		+ " TEXT, " + 
				colResponseMessage 		+ " TEXT, " + 
				colPackageName 			+ " TEXT, " + 
				colProductId 			+ " TEXT, " +  
				colPurchaseTime 		+ " INTEGER, " +
				colPurchaseState 		+ " TEXT, " + 
				colDeveloperPayload 	+ " TEXT, " + 
				colPurchaseToken 		+ " TEXT, " + 
				colDeviceId				+ " TEXT, " +
				colPackageId			+ " TEXT" +
				")");
		
		// TOKEN is the key, so each token can be stored only once; positions 0 to 3 are read back
		// in getDownloadLogByPackageId.
		db.execSQL("CREATE TABLE " + downloadLogTable + " (" + 
				colToken 				+ " TEXT PRIMARY KEY, " + 
				colUrlToken 			+ " TEXT, " + 
				colDeviceId				+ " TEXT, " +
				colPackageId			+ " TEXT" +
				")");
		
		
		// PACKAGE_ID is the key, so there is at most one content row per package.
		db.execSQL("CREATE TABLE " + contentLogTable + " (" + 
				colPackageId 			+ " TEXT PRIMARY KEY, " + 
				colTitle 				+ " TEXT, " + 
				colDescription 			+ " TEXT, " + 
				colImagePreview 		+ " TEXT, " + 
				colImagePreviewPath 	+ " TEXT" + 
				")");
		
		// ID is filled in automatically and sits at position 0, which the image readers skip or
		// read as text.
		db.execSQL("CREATE TABLE " + contentImageLogTable + " (" + 
				colId 					+ " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				colPackageId 			+ " TEXT, " + 
				colImageName 			+ " TEXT, " + 
				colImageUrl 			+ " TEXT, " + 
				colImagePath 			+ " TEXT, " + 
				colAppsClassName 		+ " TEXT, " +
				colAppsPackageName 		+ " TEXT " +
				")");
		
		// The unique index applies across all packages, so an image name already stored under one
		// package cannot be inserted under another.
		db.execSQL("CREATE UNIQUE INDEX " + imageLogIndex+ " ON " + contentImageLogTable + "(" + colImageName + " ASC)");
		
		db.execSQL("CREATE TABLE " + contentImageFavoriteTable + " (" + 
				colId 					+ " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				colPackageId 			+ " TEXT, " + 
				colImageName 			+ " TEXT, " + 
				colImageUrl 			+ " TEXT, " + 
				colImagePath 			+ " TEXT" + 
				")");
		
		// The same rule applies to favourites: the same image name can be favourited only once,
		// and a repeat insert fails.
		db.execSQL("CREATE UNIQUE INDEX " + imageNameIndex+ " ON " + contentImageFavoriteTable + "(" + colImageName + " ASC)");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Dropping then recreating discards all purchases, downloads, content and favourites
		// regardless of the old and new versions.
		db.execSQL("DROP TABLE IF EXISTS " + purchaseLogTable);
		db.execSQL("DROP TABLE IF EXISTS " + downloadLogTable);
		db.execSQL("DROP TABLE IF EXISTS " + contentLogTable);
		db.execSQL("DROP TABLE IF EXISTS " + contentImageLogTable);
		db.execSQL("DROP TABLE IF EXISTS " + contentImageFavoriteTable);
		onCreate(db);
	}
	
	public long insertPurchaseLogInfo(PurchaseLogInfo purchaseLogInfo)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(colOrderId, purchaseLogInfo.getOrderId());
		cv.put(colResponseCode, purchaseLogInfo.getResponseCode());
		cv.put(colResponseMessage, purchaseLogInfo.getResponseMessage());
		cv.put(colPackageName, purchaseLogInfo.getPackageName());
		cv.put(colProductId, purchaseLogInfo.getProductId());
		cv.put(colPurchaseTime, purchaseLogInfo.getPurchaseTime());
		cv.put(colPurchaseState, purchaseLogInfo.getPurchaseState());
		cv.put(colDeveloperPayload, purchaseLogInfo.getDeveloperPayload());
		cv.put(colPurchaseToken, purchaseLogInfo.getPurchaseToken());
		cv.put(colDeviceId, purchaseLogInfo.getDeviceId());
		cv.put(colPackageId, purchaseLogInfo.getPackageId());

		// SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, for example
		// on a duplicate order id.
		long result = db.insert(purchaseLogTable, colOrderId, cv);
		// The database is closed after each call, so callers get back only the result and never an
		// open handle.
		db.close();
		return result;
	}
	
	public ArrayList<PurchaseLogInfo> getAllPurchaseLog()
	{
		ArrayList<PurchaseLogInfo> resultList = null;
		SQLiteDatabase db = this.getWritableDatabase();
		// SELECT * depends on the onCreate column order, because the loop below reads columns by
		// index.
		Cursor cur = db.rawQuery("SELECT * FROM " + purchaseLogTable, null);
		if (cur != null)
		{
			resultList = new ArrayList<PurchaseLogInfo>();
			// On an empty table moveToFirst finds nothing and isAfterLast is already true, so the
			// method returns an empty list, not null.
			for(cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext())
			{
				PurchaseLogInfo info = new PurchaseLogInfo();
				info.setOrderId(cur.getString(0));
				info.setResponseCode(cur.getString(1));
				info.setResponseMessage(cur.getString(2));
				info.setPackageName(cur.getString(3));
				info.setProductId(cur.getString(4));
				// Read as long to match the INTEGER column that stores purchase time.
				info.setPurchaseTime(cur.getLong(5));
				info.setPurchaseState(cur.getString(6));
				info.setDeveloperPayload(cur.getString(7));
				info.setPurchaseToken(cur.getString(8));
				info.setDeviceId(cur.getString(9));
				info.setPackageId(cur.getString(10));
				resultList.add(info);
			}
		}
		cur.close();
		db.close();
		return resultList;
	}
	
	/**
	 * Matches on both device id and package id. If several rows match, each loop pass replaces
	 * info, so the last row is returned; with no match the result is null.
	 */
	public PurchaseLogInfo getPurchaseLogByDeviceIdAndPackageId(String deviceId, String packageId)
	{
		PurchaseLogInfo info = null;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cur = db.rawQuery("SELECT * FROM " + purchaseLogTable + " WHERE " 
				+ colDeviceId +" =? AND " + colPackageId + "=?", 
				new String[] {deviceId, packageId});
		if (cur != null)
		{
			for(cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext())
			{
				info = new PurchaseLogInfo();
				info.setOrderId(cur.getString(0));
				info.setResponseCode(cur.getString(1));
				info.setResponseMessage(cur.getString(2));
				info.setPackageName(cur.getString(3));
				info.setProductId(cur.getString(4));
				info.setPurchaseTime(cur.getLong(5));
				info.setPurchaseState(cur.getString(6));
				info.setDeveloperPayload(cur.getString(7));
				info.setPurchaseToken(cur.getString(8));
				info.setDeviceId(cur.getString(9));
				info.setPackageId(cur.getString(10));
			}
		}
		cur.close();
		db.close();
		return info;
	}
	
	public long insertDownloadLogInfo(DownloadLogInfo downloadLogInfo)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(colToken, downloadLogInfo.getToken());
		cv.put(colUrlToken, downloadLogInfo.getUrlToken());
		cv.put(colDeviceId, downloadLogInfo.getDeviceId());
		cv.put(colPackageId, downloadLogInfo.getPackageId());

		// A token already present fails the key constraint and gives -1.
		long result = db.insert(downloadLogTable, colToken, cv);
		db.close();
		return result;
	}
	
	public long insertContentLogInfo(ContentLogInfo contentLogInfo)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(colPackageId, contentLogInfo.getPackageId());
		cv.put(colTitle, contentLogInfo.getTitle());
		cv.put(colDescription, contentLogInfo.getDescription());
		cv.put(colImagePreview, contentLogInfo.getImagePreview());
		cv.put(colImagePreviewPath, contentLogInfo.getImagePreviewPath());

		// A second row for the same package id is rejected with -1 rather than replacing the
		// first; call deleteContentLog first to overwrite one.
		long result = db.insert(contentLogTable, colPackageId, cv);
		db.close();
		return result;
	}
	
	public long insertContentImageLogInfo(ContentImageLogInfo contentImageLogInfo)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(colPackageId, contentImageLogInfo.getPackageId());
		cv.put(colImageName, contentImageLogInfo.getImageName());
		cv.put(colImageUrl, contentImageLogInfo.getImageUrl());
		cv.put(colImagePath, contentImageLogInfo.getImagePath());
		cv.put(colAppsClassName, contentImageLogInfo.getAppsClassName());
		cv.put(colAppsPackageName, contentImageLogInfo.getAppsPackageName());

		// ID is left out so SQLite assigns it, and the returned row id equals that ID. A duplicate
		// image name gives -1.
		long result = db.insert(contentImageLogTable, colId, cv);
		db.close();
		return result;
	}
	
	/**
	 * PACKAGE_ID is not unique here, so when several downloads share a package the last row read
	 * wins; with no match the result is null.
	 */
	public DownloadLogInfo getDownloadLogByPackageId(String packageId)
	{
		DownloadLogInfo info = null;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cur = db.rawQuery("SELECT * FROM " + downloadLogTable + " WHERE " 
				+ colPackageId +"=?", 
				new String[] {packageId});
		if (cur != null)
		{
			for(cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext())
			{
				info = new DownloadLogInfo();
				info.setToken(cur.getString(0));
				info.setUrlToken(cur.getString(1));
				info.setDeviceId(cur.getString(2));
				info.setPackageId(cur.getString(3));
			}
		}
		cur.close();
		db.close();
		return info;
	}
	
	public ArrayList<ContentLogInfo> getAllContentLog()
	{
		ArrayList<ContentLogInfo> resultList = null;
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cur = db.rawQuery("SELECT * FROM " + contentLogTable, null);
		if (cur != null)
		{
			resultList = new ArrayList<ContentLogInfo>();
			for(cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext())
			{
				ContentLogInfo info = new ContentLogInfo();
				info.setPackageId(cur.getString(0));
				info.setTitle(cur.getString(1));
				info.setDescription(cur.getString(2));
				info.setImagePreview(cur.getString(3));
				info.setImagePreviewPath(cur.getString(4));
				resultList.add(info);
			}
		}
		cur.close();
		db.close();
		return resultList;
	}
	
	/**
	 * PACKAGE_ID is this table's key, so the loop sets info at most once, and the result is null
	 * when the package is unknown.
	 */
	public ContentLogInfo getContentLogByPackageId(String packageId)
	{
		ContentLogInfo info = null;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cur = db.rawQuery("SELECT * FROM " + contentLogTable + " WHERE " 
				+ colPackageId +"=?", 
				new String[] {packageId});
		if (cur != null)
		{
			for(cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext())
			{
				info = new ContentLogInfo();
				info.setPackageId(cur.getString(0));
				info.setTitle(cur.getString(1));
				info.setDescription(cur.getString(2));
				info.setImagePreview(cur.getString(3));
				info.setImagePreviewPath(cur.getString(4));
			}
		}
		cur.close();
		db.close();
		return info;
	}
	
	/**
	 * Returns every image row stored for the package, or an empty list when there are none.
	 */
	public ArrayList<ContentImageLogInfo> getContentImageLogByPackageId(String packageId)
	{
		ArrayList<ContentImageLogInfo> resultList = null;
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cur = db.rawQuery("SELECT * FROM " + contentImageLogTable + " WHERE " + colPackageId + "=?", 
				new String[] {packageId});
		if (cur != null)
		{
			resultList = new ArrayList<ContentImageLogInfo>();
			for(cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext())
			{
				ContentImageLogInfo info = new ContentImageLogInfo();
				// getString turns the integer ID into text to match the setter.
				info.setId(cur.getString(0));
				info.setPackageId(cur.getString(1));
				info.setImageName(cur.getString(2));
				info.setImageUrl(cur.getString(3));
				info.setImagePath(cur.getString(4));
				info.setAppsClassName(cur.getString(5));
				info.setAppsPackageName(cur.getString(6));
				resultList.add(info);
			}
		}
		cur.close();
		db.close();
		return resultList;
	}
	
	/**
	 * Keeps rows whose class name is a non-empty string. In SQL, NULL <> '' is not true, so rows
	 * with a NULL class name are left out as well as empty ones.
	 */
	public ArrayList<ContentImageLogInfo> getContentImageLogApkList()
	{
		ArrayList<ContentImageLogInfo> resultList = null;
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cur = db.rawQuery("SELECT * FROM " + contentImageLogTable + " WHERE " + colAppsClassName + "<>?", 
				new String[] {""});
		if (cur != null)
		{
			resultList = new ArrayList<ContentImageLogInfo>();
			for(cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext())
			{
				ContentImageLogInfo info = new ContentImageLogInfo();
				info.setId(cur.getString(0));
				info.setPackageId(cur.getString(1));
				info.setImageName(cur.getString(2));
				info.setImageUrl(cur.getString(3));
				info.setImagePath(cur.getString(4));
				info.setAppsClassName(cur.getString(5));
				info.setAppsPackageName(cur.getString(6));
				resultList.add(info);
			}
		}
		cur.close();
		db.close();
		return resultList;
	}
	
	public long insertContentImageFavoriteInfo(ContentImageLogInfo contentImageFavoriteInfo)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(colPackageId, contentImageFavoriteInfo.getPackageId());
		cv.put(colImageName, contentImageFavoriteInfo.getImageName());
		cv.put(colImageUrl, contentImageFavoriteInfo.getImageUrl());
		cv.put(colImagePath, contentImageFavoriteInfo.getImagePath());

		long result = db.insert(contentImageFavoriteTable, colId, cv);
		db.close();
		return result;
	}
	
	/**
	 * Returns every favourite; column 0 (ID) is not read, so the returned objects carry no id.
	 */
	public ArrayList<ContentImageLogInfo> getAllContentImageFavorite()
	{
		ArrayList<ContentImageLogInfo> resultList = null;
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cur = db.rawQuery("SELECT * FROM " + contentImageFavoriteTable, null);
		if (cur != null)
		{
			resultList = new ArrayList<ContentImageLogInfo>();
			for(cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext())
			{
				ContentImageLogInfo info = new ContentImageLogInfo();
				info.setPackageId(cur.getString(1));
				info.setImageName(cur.getString(2));
				info.setImageUrl(cur.getString(3));
				info.setImagePath(cur.getString(4));
				resultList.add(info);
			}
		}
		cur.close();
		db.close();
		return resultList;
	}
	
	public long deleteContentImageLog(String packageId)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		// delete returns the number of rows removed. String.valueOf turns a null packageId into
		// the text "null", so a null argument only matches rows storing that literal text.
		long result = db.delete(contentImageLogTable, colPackageId + " = ?", new String[] {String.valueOf(packageId)});
		db.close();
		return result;
	}
	
	public long deleteContentLog(String packageId)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		long result = db.delete(contentLogTable, colPackageId + " = ?", new String[] {String.valueOf(packageId)});
		db.close();
		return result;
	}
	
	public long deleteDownloadLog(String packageId)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		long result = db.delete(downloadLogTable, colPackageId + " = ?", new String[] {String.valueOf(packageId)});
		db.close();
		return result;
	}
	
	/**
	 * Deletes by image name alone; because of the unique index on that column, at most one
	 * favourite is removed, and the count returned is 0 or 1.
	 */
	public long deleteContentImageFavoriteInfo(ContentImageLogInfo contentImageInfo)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		long result = db.delete(contentImageFavoriteTable, colImageName + " = ?", new String[] {String.valueOf(contentImageInfo.getImageName())});
		db.close();
		return result;
	}
}
