/*
 * Holds a family member's name or alias and a free-text detail string, exposed through plain
 * getters and setters.
 */
package com.zenvirio.thermometer.entity;

public class AddFamilyMemberMsg {
	private String familyName;//家庭成员的名字或者代称
	private String info;//详细信息
	
	public String getFamilyName() {
		return familyName;
	}
	public void setFamilyName(String familyName) {
		this.familyName = familyName;
	}

	public String getInfo() {
		return info;
	}
	public void setInfo(String info) {
		this.info = info;
	}
}
