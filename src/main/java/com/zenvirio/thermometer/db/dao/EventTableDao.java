/*
 * Stores, reads, updates and deletes rows in eventTable through its own T3DataBase helper.
 * InsertEvent allows at most one event per user, per date, in each 15-unit slot of the time value.
 * getEvent reads back one event that falls in a time range. The delete and update methods find a
 * row by its id.
 */
package com.zenvirio.thermometer.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zenvirio.thermometer.db.T3DataBase;
import com.zenvirio.thermometer.entity.Event;

import java.util.ArrayList;

public class EventTableDao {
	Context context;
	ArrayList<Event> events;
	public EventTableDao(Context context) {
		super();
		this.context=context;
		events=new ArrayList<>();
		t3DataBase=new T3DataBase(context);
	}
	T3DataBase t3DataBase;
	/**
	 * Rounds the event's time down to its 15-unit slot and looks for an existing row in that slot.
	 * For example, time 47 gives min 3 and max 4, so the query checks the range 45 to 60. Returns
	 * -1 if the slot is already taken. Otherwise returns the result of db.insert, which is the new
	 * row id, or -1 if the insert fails.
	 */
	public long InsertEvent(Event event){
		long result=0;
		int minute=event.getTime();
		int min=minute/15;
		int max=min+1;
		// The date is passed as a bound ? argument. The slot bounds and userId are joined into the
		// SQL text as numbers.
		String  sql = "select * from eventTable where date=? and time>="+min*15+" and time<"+max*15+" and userId="+event.getUserId(); 
		Log.i("shenyin", sql+":"+min+":"+max);
		SQLiteDatabase db=t3DataBase.getWritableDatabase();
		ContentValues cv=new ContentValues();
		 cv.put("userId",event.getUserId());
		 cv.put("time",event.getTime());
		 cv.put("date",event.getDate());
		 cv.put("eventType",event.getEventType());
		 cv.put("eventName",event.getEventName());
		 cv.put("lastTime", event.getLastTime());
		 Cursor cursor=db.rawQuery(sql, new String[]{String.valueOf(event.getDate())});
		 if (cursor.getCount()==0) {
			 cursor.close();
			 result = db.insert("eventTable", null, cv);
		}else{
			cursor.close();
			result=-1;
		}
		
		return result;
	}
	/**
	 * 查询特定事件事件
	 * @param date
	 * @param mintime
	 * @param maxTime
	 * @param userId
	 * @return
	 */
	public Event getEvent(String date,int mintime,int maxTime,int userId) {
		String sql = "select * from eventTable where date=? and time>="+mintime+" and time<"+maxTime+" and userId="+userId; 
		  Log.i("shenyin", sql);
		  SQLiteDatabase db=t3DataBase.getReadableDatabase();
			 Event event=null;
			 Cursor cursor=db.rawQuery(sql, new String[]{String.valueOf(date)});
			 if (cursor.getCount()!=0) {
				event=new Event();
				 while(cursor.moveToNext()){
					 event.setId(cursor.getInt(0));
					 event.setUserId(cursor.getInt(1));
					 event.setTime(cursor.getInt(2));
					 event.setDate(cursor.getString(3));
					 event.setEventType(cursor.getString(4));
					 event.setEventName(cursor.getString(6));
			 }
				 cursor.close();
				return event;
			}
			 cursor.close();
			
		
		
		return event;
	}
	/**
	 * 删除特定id事件
	 * @param id
	 * @return
	 */
	public int delEventBy(int id){
		int rows=0;
		SQLiteDatabase db=t3DataBase.getWritableDatabase();
		String id_="";
		id_=id+"";
		String[] string={id_};
		rows=db.delete("eventTable", "id=?", string);
		return rows;
	}
	/**更新温度时间事件
	 * 
	 * @param id
	 * @param event
	 * @return
	 */
	public int updateEventBy(int id,Event event){
		int row=0;
		SQLiteDatabase db=	t3DataBase.getWritableDatabase();
		String id_="";
		id_=id+"";
		String[] strings={id_};
		ContentValues cv=new ContentValues();
	 cv.put("userId",event.getUserId());
	 cv.put("time",event.getTime());
	 cv.put("date",event.getDate());
	 cv.put("eventType",event.getEventType());
	 cv.put("eventName",event.getEventName());
	 row=db.update("eventTable", cv, "id=?", strings);
		return row;
	}
	public void getAllData(){
		String sql = "select * from eventTable"; 
		 SQLiteDatabase db=t3DataBase.getReadableDatabase();
		 Cursor cursor=db.rawQuery(sql, null);
		 while (cursor.moveToNext()) {
			String date=cursor.getString(3);
			int time=cursor.getInt(2);
			
			
		}
		 cursor.close();
	}


}
