/*
 * Defines the app's SQLite database file and its three tables: users, timed events and temperature
 * readings. Android calls onCreate the first time the database is opened, and calls onUpgrade when
 * the stored schema version is lower than the version passed to the constructor. Each DAO in this
 * package builds its own instance and opens the database through it.
 */
package com.zenvirio.thermometer.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class T3DataBase extends SQLiteOpenHelper {
	/**
	 * Passed to SQLiteOpenHelper as the schema version. Raising it makes onUpgrade run on devices
	 * that already have this database, and onUpgrade drops all three tables.
	 */
	private static int version=1;
	private static String name="T3_db";
	  Context context;

	public T3DataBase(Context context) {
		super(context, name, null, version);
		this.context=context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		 // Each INTEGER PRIMARY KEY column is an alias for SQLite's rowid, so inserts that omit it
		 // get a new id assigned. IF NOT EXISTS leaves any table that is already present
		 // unchanged.
		 String sql=" CREATE TABLE IF NOT EXISTS userTable ( userId INTEGER  PRIMARY  KEY,gander INTEGER,weight  REAL,birthday  TEXT,buffer TEXT,userName  TEXT,deviceId  TEXT);";
		    db.execSQL(sql);
		    sql="CREATE TABLE IF NOT EXISTS eventTable (id INTEGER  PRIMARY  KEY,userId INTEGER,time INTEGER,date TEXT,eventType TEXT,lastTime  TEXT,eventName TEXT);";
				 db.execSQL(sql);
				 sql="CREATE TABLE IF NOT EXISTS temperatureTable (id INTEGER  PRIMARY  KEY,userId INTEGER,date TEXT,time INTEGER,temperature REAL);";
					 db.execSQL(sql);
				
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				     // Drops the three tables; the old and new version numbers are not used.
				     String sql="DROP TABLE IF EXISTS userTable";
				     db.execSQL(sql);
				     sql="DROP TABLE IF EXISTS eventTable";
				     db.execSQL(sql);
				     sql="DROP TABLE IF EXISTS temperatureTable";
				     db.execSQL(sql);
	}

}
