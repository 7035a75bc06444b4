/*
 * Data holder for a family, as shown by FamilyAdapter and passed on by id to the detail screen. It
 * holds the id, creator id, name, info, address, creation time, and a user id and nickname. Every
 * field has a getter and setter except createTime, which can be set but not read back here.
 */
package com.zenvirio.thermometer.entity;

public class FamilyEntity {
	private int familyId;
	private int createBy;
	private String familyName;
	private String familyInfo;
	private String familyAddress;
	private String createTime;
	private int userId;
	private String nickName;

	public int getFamilyId() {
		return familyId;
	}
	public void setFamilyId(int familyId) {
		this.familyId = familyId;
	}

	public int getCreateBy() {
		return createBy;
	}
	public void setCreateBy(int createBy) {
		this.createBy = createBy;
	}

	public String getFamilyName() {
		return familyName;
	}
	public void setFamilyName(String familyName) {
		this.familyName = familyName;
	}

	public String getFamilyInfo() {
		return familyInfo;
	}
	public void setFamilyInfo(String familyInfo) {
		this.familyInfo = familyInfo;
	}

	public String getFamilyAddress() {
		return familyAddress;
	}
	public void setFamilyAddress(String familyAddress) {
		this.familyAddress = familyAddress;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public int getUserId() {
		return userId;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getNickName() {
		return nickName;
	}
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
}
