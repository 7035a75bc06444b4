/*
 * One point of a temperature series: a time label and a float temperature.
 */
package com.zenvirio.thermometer.entity;

public class Dot {
	private String time;
	private float temp;

	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}

	public float getTemp() {
		return temp;
	}
	public void setTemp(float temp) {
		this.temp = temp;
	}
}
