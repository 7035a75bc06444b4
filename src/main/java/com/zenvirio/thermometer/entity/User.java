package com.zenvirio.thermometer.entity;

import java.io.Serializable;

/**
 * Serializable local user profile. It holds an id, name, float weight, birthday text, a buffer
 * string that UserAdapter decodes as a photo file path, a device id and an integer gander value,
 * each with a plain getter and setter.
 */
public class User implements Serializable {
	private int userId;
	private String userName;
	private float weight;
	private String birthday;
	private String buffer;
	private String deviceId;
	private int gander;

	public int getUserId() {
		return userId;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}

	public float getWeight() {
		return weight;
	}
	public void setWeight(float weight) {
		this.weight = weight;
	}

	public String getBirthday() {
		return birthday;
	}
	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getBuffer() {
		return buffer;
	}
	public void setBuffer(String buffer) {
		this.buffer = buffer;
	}

	public String getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public int getGander() {
		return gander;
	}
	public void setGander(int gander) {
		this.gander = gander;
	}
}
