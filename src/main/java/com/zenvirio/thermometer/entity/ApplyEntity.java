/*
 * Data holder for one request to join a family: the creator id, creation time, family name, member
 * id and user name. The creator id can be set but has no getter here.
 */
package com.zenvirio.thermometer.entity;

public class ApplyEntity {
	private int createBy;
	private String createTime;
	private String familyName;
	private int memberId;
	private String userName;

	public void setCreateBy(int createBy) {
		this.createBy = createBy;
	}

	public String getCreateTime() {
		return createTime;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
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

	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
}
