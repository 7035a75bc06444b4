/*
 * One temperature reading for a user on a date, with integer time and temperature. The id can be
 * set but has no getter.
 */
package com.zenvirio.thermometer.entity;

public class Temperature {
	private int id;
	private int userId;
	private String date;
	private int time;
	private int temp;

	public void setId(int id) {
		this.id = id;
	}

	public int getUserId() {
		return userId;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}

	public int getTime() {
		return time;
	}
	public void setTime(int time) {
		this.time = time;
	}

	public int getTemp() {
		return temp;
	}
	public void setTemp(int temp) {
		this.temp = temp;
	}
}
