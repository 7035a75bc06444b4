/*
 * Serializable family-member record; MemberAdapter reads its names. It holds user and member ids,
 * a family name, several integer status values, a mobile number stored as a long, and a user
 * token. isMeasure can be set but not read here.
 */
package com.zenvirio.thermometer.entity;

import java.io.Serializable;

public class UserEntity implements Serializable {
	private int userId;
	private String userName;
	private String familyName;
	private int memberId;
	private int isMeasure;
	private int state;
	private int opend;
	private int userType;
	/**
	 * Because the mobile number is stored as a long, leading zeros or non-digit characters are not
	 * kept.
	 */
	private long mobil;
	private String userToken;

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

	public String getFamilyName() {
		return familyName;
	}
	public void setFamilyName(String familyName) {
		this.familyName = familyName;
	}

	public int getMemberId() {
		return memberId;
	}
	public void setMemberId(int memberId) {
		this.memberId = memberId;
	}

	public void setIsMeasure(int isMeasure) {
		this.isMeasure = isMeasure;
	}

	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}

	public int getOpend() {
		return opend;
	}
	public void setOpend(int opend) {
		this.opend = opend;
	}

	public int getUserType() {
		return userType;
	}
	public void setUserType(int userType) {
		this.userType = userType;
	}

	public long getMobil() {
		return mobil;
	}
	public void setMobil(long mobil) {
		this.mobil = mobil;
	}

	public String getUserToken() {
		return userToken;
	}
	public void setUserToken(String userToken) {
		this.userToken = userToken;
	}
}
