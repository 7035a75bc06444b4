/*
 * Serializable record of a user event with an id, user id, integer time, date text, type and name,
 * each with a getter and setter. Nothing in this class sets lastTime, so it reads null on a newly
 * created object.
 */
package com.zenvirio.thermometer.entity;

import java.io.Serializable;

public class Event implements Serializable {
	private int id;
	private int userId;
	private int time;
	private String date;
	private String eventType;
	private String eventName;
	private String lastTime;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}

	public int getUserId() {
		return userId;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getTime() {
		return time;
	}
	public void setTime(int time) {
		this.time = time;
	}

	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}

	public String getEventType() {
		return eventType;
	}
	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public String getEventName() {
		return eventName;
	}
	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	public String getLastTime() {
		return lastTime;
	}
}
