/*
 * Links a user to a family through a member id, a user id and a family name, with plain getters
 * and setters.
 */
package com.zenvirio.thermometer.entity;

public class MemberEntity {
	private int memberId;
	private int userId;
	private String familyName;

	public int getMemberId() {
		return memberId;
	}
	public void setMemberId(int memberId) {
		this.memberId = memberId;
	}

	public int getUserId() {
		return userId;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getFamilyName() {
		return familyName;
	}
	public void setFamilyName(String familyName) {
		this.familyName = familyName;
	}
}
