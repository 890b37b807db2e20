/*
 * Opens and prepares the local SQLite database that holds the HotspotAp and MetaData tables. open
 * uses the Context database when a context is given; otherwise openInDirectory opens the file at
 * directory plus the database name. Both create the tables if they are absent. Only the directory
 * route runs the version check and sets the static initialized flag. The protected database handle
 * stays null until an open method runs, and becomes null again after close.
 */
package com.norbelix.mobile.lbs.location.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 本地数据库的管理类
 */
class LocationDatabase {

	static boolean initialized = false;

	protected SQLiteDatabase database;

	/** 本地数据库的名字 */
	final String dbName = "location2.db";

	/** 数据库的路径 */
	String directory;

	/**
	 * 设置数据库的保存路径
	 */
	public void setDirectory(String directory) {
		this.directory = directory;
	}

	/**
	 * 打开数据库
	 */
	public void open(Context context) {
		// A second call while the database is open does nothing, and whenever context is non-null
		// the directory setting is ignored.
		if (database == null) {
			if (context == null && directory != null) {
				openInDirectory();
			} else {
				database = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
				createTables();
			}
		}
	}

	/**
	 * 在某文件夹下打开数据库
	 */
	public void openInDirectory() {
		if (database == null) {
			// The directory is joined to the name without a separator, so it must already end with
			// one.
			String dbFullPath = directory + dbName;
			database = SQLiteDatabase.openOrCreateDatabase(dbFullPath, null);
			createTables();
			checkVersion();
			initialized = true;
		}
	}

	/**
	 * 关闭数据库
	 */
	public void close() {
		if (database != null) {
			try {
				database.close();
			} finally {
				// The handle is cleared even if closing throws, so the next open call creates a
				// fresh one.
				database = null;
			}
		}
	}

	/**
	 * 建表
	 */
	private void createTables() {
		database.execSQL("create table if not exists HotspotAp "
				+ "(`bssid` char(64) PRIMARY KEY,`lat` double, `lng` double,`type` tinyint, `accuracy` float, "
				+ "`moveCount` int, `checkCount` int, `lastTime` bigint, `lastMoveTime` bigint, "
				+ "`minLat` double, `minLng` double, `maxLat` double, `maxLng` double)");
		database.execSQL("create table if not exists MetaData " + "(`mykey` char(64), `value` text, primary key (mykey))");
	}

	/**
	 * 删表
	 */
	private void dropTables() {
		database.execSQL("drop table HotspotAp");
		database.execSQL("drop table MetaData");
	}

	/**
	 * 检查版本,如果版本号不对就删表重建
	 */
	private void checkVersion() {
		String version = queryMeta("version");
		// A stored version other than 1.0.1 discards all saved rows by dropping and recreating
		// both tables. A missing version is written below, so a new database gets stamped on its
		// first open.
		if (version != null && !version.equals("1.0.1")) {
			dropTables();
			createTables();
		}
		if (version == null) {
			putMeta("version", "1.0.1");
		}
	}

	/**
	 * 读取数据
	 */
	private String queryMeta(String key) {
		String result = null;
		Cursor cursor = database.rawQuery("SELECT value FROM MetaData where mykey=?", new String[] { key });
		// Returns null when the key has no row.
		if (cursor.moveToNext()) {
			result = cursor.getString(0);
		}
		cursor.close();
		return result;
	}

	/**
	 * 存数据
	 */
	private void putMeta(String key, String value) {
		ContentValues values = new ContentValues();
		values.put("mykey", key);
		values.put("value", value);
		database.insert("MetaData", null, values);
	}

}
