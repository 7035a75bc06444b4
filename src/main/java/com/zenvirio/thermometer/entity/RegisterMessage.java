/*
 * Holds the fields of a registration: user name, password, mobile number as text, and integer
 * status, user type and isopen values. Each has a plain getter and setter, and none is validated.
 */
package com.zenvirio.thermometer.entity;

public class RegisterMessage {
	private String userName;
	private String pwd;
	private String mobil;
	private int status;
	private int userType;
	private int isopen;

	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPwd() {
		return pwd;
	}
	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getMobil() {
		return mobil;
	}
	public void setMobil(String mobil) {
		this.mobil = mobil;
	}

	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}

	public int getUserType() {
		return userType;
	}
	public void setUserType(int userType) {
		this.userType = userType;
	}

	public int getIsopen() {
		return isopen;
	}
	public void setIsopen(int isopen) {
		this.isopen = isopen;
	}
}
