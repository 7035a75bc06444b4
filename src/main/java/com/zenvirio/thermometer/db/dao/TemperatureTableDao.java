/*
 * Reads and writes temperatureTable. Each reading holds a userId, a date string, an integer time
 * and a temperature. Most methods open the database through this object's own T3DataBase helper.
 * InsertTemp is the exception: it goes through the shared DataBaseManager and pairs openDatabase
 * with closeDatabase on both of its branches. Query helpers return all readings, the first or last
 * reading, readings in a time range, daily minimum or maximum values, or whether a date and time
 * already has a reading.
 */
package com.zenvirio.thermometer.db.dao;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zenvirio.thermometer.db.DataBaseManager;
import com.zenvirio.thermometer.db.T3DataBase;
import com.zenvirio.thermometer.entity.Temperature;

import java.util.ArrayList;

public class TemperatureTableDao {
Context context;
ArrayList<Temperature> temperatures;
T3DataBase t3DataBase;
public TemperatureTableDao(Context context) {
	super();
	this.context=context;
	temperatures=new ArrayList<>();
	t3DataBase=new T3DataBase(context);
}
@SuppressLint("NewApi")
public ArrayList<Temperature>  getAllTemp(){
	Log.i("wsq", "查找数据库");
	// The list is a field that is cleared and refilled here. Callers therefore get the same list
	// object each time, and a later call replaces its contents.
	temperatures.clear();
	
	SQLiteDatabase db=t3DataBase.getReadableDatabase();
	// No WHERE clause and no ORDER BY, so every row is returned in whatever order SQLite produces.
	Cursor cursor=db.query(false, "temperatureTable", new  String[]{"id","userId","date","time","temperature"}, null, null, null, null, null, null, null);
	while(cursor.moveToNext()){
		Temperature temperature=new Temperature();
		temperature.setId(cursor.getInt(0));
		temperature.setUserId(cursor.getInt(1));
		temperature.setDate(cursor.getString(2));
		temperature.setTime(cursor.getInt(3));
		temperature.setTemp(cursor.getInt(4));
		temperatures.add(temperature);
		 Log.i("dao", "历史温度数据库时间:"+cursor.getInt(0)+";"+cursor.getString(1)+";"+cursor.getString(2)+";"+cursor.getInt(3)+";"+cursor.getInt(4));
	}
	cursor.close();
	return temperatures;
	
}
public boolean isOpned(){
	 SQLiteDatabase db=t3DataBase.getReadableDatabase();
	 return db.isOpen();
}
/**
 * Returns 0 without inserting when a row with the same date and time already exists. The check
 * matches date and time only, not userId. Otherwise returns db.insert's result: the new row id, or
 * -1 on failure.
 */
public long InsertTemp(Temperature temperature){
	   long result=0;
		String sql = "select temperature from temperatureTable where date=? and time="+temperature.getTime(); 
		  // The database is opened through DataBaseManager rather than t3DataBase. Each branch
		  // below closes the cursor and then calls closeDatabase, so every openDatabase is matched
		  // by one close.
		  DataBaseManager.initializeInstance(t3DataBase);  
		  SQLiteDatabase db =DataBaseManager.getInstance().openDatabase();
		 ContentValues cv=new ContentValues();
		 cv.put("userId",temperature.getUserId());
		 cv.put("date",temperature.getDate());
		 cv.put("time",temperature.getTime());
		 cv.put("temperature",temperature.getTemp());
		 Cursor cursor=db.rawQuery(sql, new String[]{String.valueOf(temperature.getDate())});
		 if (cursor.getCount()==0) {
			 
			result= db.insert("temperatureTable", null, cv);
			cursor.close();
			DataBaseManager.getInstance().closeDatabase();
		} else {
			cursor.close();
			DataBaseManager.getInstance().closeDatabase();
		}
		 
		return result;
	}
   /**
    * 获取最后一个温度数据
    * @return
    */
	@SuppressLint("NewApi")
	public Temperature getLastData() {
		SQLiteDatabase db=t3DataBase.getReadableDatabase();
		Cursor cursor=db.query(false, "temperatureTable", new  String[]{"id","userId","date","time","temperature"}, null, null, null, null, null, null, null);
		Temperature temperature=new Temperature();
		
		if (cursor.moveToLast()) {
			temperature.setId(cursor.getInt(0));
			temperature.setUserId(cursor.getInt(1));
			temperature.setDate(cursor.getString(2));
			temperature.setTime(cursor.getInt(3));
			temperature.setTemp(cursor.getInt(4));
		}
		cursor.close();
		
		return temperature;
	}
	/**
	 * 获取第一个温度数据
	 * @return
	 */
	@SuppressLint("NewApi")
	public Temperature getFirstData() {
		SQLiteDatabase db=t3DataBase.getReadableDatabase();
		Cursor cursor=db.query(false, "temperatureTable", new  String[]{"id","userId","date","time","temperature"}, null, null, null, null, null, null, null);
		Temperature temperature=new Temperature();
		if (cursor.moveToFirst()) {
			temperature.setId(cursor.getInt(0));
			temperature.setUserId(cursor.getInt(1));
			temperature.setDate(cursor.getString(2));
			temperature.setTime(cursor.getInt(3));
			temperature.setTemp(cursor.getInt(4));
		}
		cursor.close();
		return temperature;
	}
	/**
	 * 依据用户id删除其对应的温度数据
	 * @param userId
	 */
	public void DelAllData(int userId){
			SQLiteDatabase db=t3DataBase.getReadableDatabase();
			String userId_="";
			userId_=userId+"";
			String[] strings={userId_};
			db.delete("temperatureTable", "userId=?", strings);
		
	
	}
/**
 * Matches the half-open range min <= time < max for one user on one date. The list can be empty.
 */
public ArrayList<Integer>   getBetweenBy(int min,int max,String date,int userId) {
	ArrayList<Integer> temps = new ArrayList<>();
	String sql = "select temperature from temperatureTable where time>="+min+" and time<"+max+" and date=? and userId="+userId;
	SQLiteDatabase db = t3DataBase.getReadableDatabase();
	Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(date)});
	Log.i("wsq", "数据范围值:"+sql);
	while (cursor.moveToNext()) {
		temps.add(cursor.getInt(0));
	}
	cursor.close();
	return temps;
}
/**
 * The aggregate query returns a single row, so the loop sets result once. Result starts at 0.
 */
public int getMaxTempByDate(String date,int userId){
	int result = 0;
	String sql = "select max(temperature) from temperatureTable where date=? and userId=" + userId;
	SQLiteDatabase db = t3DataBase.getReadableDatabase();
	Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(date)});
	while (cursor.moveToNext()) {
		result = cursor.getInt(0);
	}
	cursor.close();
	return result;
}

/**
 * Ignores userId. The method is true when any reading exists for this date and time.
 */
public boolean isExist(String date,int time){
	 
	 String sql = "select temperature from temperatureTable where date=? and time=" + time;
	 synchronized (sql) {
		 boolean flag = false;
		 SQLiteDatabase db = t3DataBase.getReadableDatabase();
		 Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(date)});
			 if (cursor.moveToNext()) {
				 flag = true;
				 cursor.close();

			 }else{
				 cursor.close();
			 }
			 
		 

		 return flag;

	 }
}
/**
 * Works the same way as getMaxTempByDate but uses min(temperature).
 */
public int getMinTempByDate(String date,int userId){
	int result = 0;
	String sql = "select min(temperature) from temperatureTable where date=? and userId=" + userId;
	SQLiteDatabase db = t3DataBase.getReadableDatabase();
	Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(date)});
	while (cursor.moveToNext()) {
		result = cursor.getInt(0);
	}
	cursor.close();
	return result;
}
/**
 * Finds the highest temperature recorded at one exact time value on the given date for the given
 * user.
 */
public int getMaXTempByTimeDate(int time,String date,int userId){
	int result = 0;
	String sql = "select max(temperature) from temperatureTable where time=" + time+" and date=? and userId=" + userId;
	SQLiteDatabase db = t3DataBase.getReadableDatabase();
	Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(date)});
	while (cursor.moveToNext()) {
		result = cursor.getInt(0);
	}
	cursor.close();
	return result;
}
}
