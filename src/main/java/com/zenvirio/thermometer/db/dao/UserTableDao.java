/*
 * Reads and inserts rows in userTable through its own T3DataBase helper. getAllUser maps each row
 * into a User. InserUser writes a new User and lets SQLite assign its id.
 */
package com.zenvirio.thermometer.db.dao;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenvirio.thermometer.db.T3DataBase;
import com.zenvirio.thermometer.entity.User;

import java.util.ArrayList;

public class UserTableDao {

	Context context;
	ArrayList<User> users;
	T3DataBase t3DataBase;
	public UserTableDao(Context context) {
		super();
		this.context=context;
		users=new ArrayList<>();
		t3DataBase=new T3DataBase(context);
	}
	@SuppressLint("NewApi")
	public ArrayList<User>  getAllUser(){
		// The returned list is the users field, which this method clears and refills. Earlier
		// callers holding the list will see its contents replaced.
		users.clear();
		SQLiteDatabase db=t3DataBase.getReadableDatabase();
		// The gander column is not selected, so the Users built here do not have it set. Cursor
		// indices follow this projection's order, not the table's.
		Cursor cursor=db.query(false, "userTable", new  String[]{"userId","weight","birthday","buffer","userName","deviceId"}, null, null, null, null, null, null, null);
		while(cursor.moveToNext()){
			User user=new User();
			user.setUserId(cursor.getInt(0));
			user.setWeight(cursor.getFloat(1));
			user.setBirthday(cursor.getString(2));
			user.setBuffer(cursor.getString(3));
			user.setUserName(cursor.getString(4));
			user.setDeviceId(cursor.getString(5));
			users.add(user);
		}
		cursor.close();
		return users;
		
	}
	/**
	 * userId is not put in the values, so SQLite assigns the next rowid to it. Returns the new row
	 * id, or -1 if the insert fails.
	 */
	public long InserUser(User user){
		SQLiteDatabase db=t3DataBase.getWritableDatabase();
		 ContentValues cv=new ContentValues();
		 cv.put("weight",user.getWeight());
		 cv.put("birthday",user.getBirthday());
		 cv.put("buffer",user.getBuffer());
		 cv.put("userName",user.getUserName());
		 cv.put("deviceId",user.getDeviceId());
		 cv.put("gander",user.getGander());
		return db.insert("userTable",null, cv);
	}
}
