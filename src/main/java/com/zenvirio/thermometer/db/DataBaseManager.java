/*
 * Shares one writable SQLite database among callers through a singleton that counts opens. The
 * first open creates the connection and the matching last close closes it. initializeInstance must
 * run before getInstance, and each openDatabase must be paired with one closeDatabase.
 */
package com.zenvirio.thermometer.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 多线程共用一个数据库连接，按打开次数计数，全部关闭后才真正关闭
 */
public class DataBaseManager {
	private static DataBaseManager instance;
	private SQLiteOpenHelper helper;
	private SQLiteDatabase database;
	private int openCounter;

	public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
		if (instance == null) {
			instance = new DataBaseManager();
		}
		synchronized (instance) {
			// 没有打开的连接时才换用新给的helper
			if (instance.openCounter == 0) {
				instance.helper = helper;
			}
		}
	}

	public static synchronized DataBaseManager getInstance() {
		return instance;
	}

	public synchronized SQLiteDatabase openDatabase() {
		if (openCounter++ == 0) {
			database = helper.getWritableDatabase();
		}
		return database;
	}

	public synchronized void closeDatabase() {
		if (--openCounter == 0) {
			database.close();
		}
	}
}
