/*
 * Carries user profile fields for an update. Most are free text; birth is a long, and age and
 * height are ints. Each sits behind a plain getter and setter with no checks or conversions. Age
 * and birth are stored separately, so nothing here keeps them consistent with each other.
 */
package com.zenvirio.thermometer.entity;

public class UpdateUserDataEntity {
	private String sex;
	private String email;
	private String qq;
	private long birth;
	private int age;
	private String realName;
	private String province;
	private String city;
	private String nation;
	private String address;
	private String race;
	private String nickName;
	private int height;

	public String getSex() {
		return sex;
	}
	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}

	public String getQq() {
		return qq;
	}
	public void setQq(String qq) {
		this.qq = qq;
	}

	public long getBirth() {
		return birth;
	}
	public void setBirth(long birth) {
		this.birth = birth;
	}

	public int getAge() {
		return age;
	}
	public void setAge(int age) {
		this.age = age;
	}

	public String getRealName() {
		return realName;
	}
	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getProvince() {
		return province;
	}
	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}

	public String getNation() {
		return nation;
	}
	public void setNation(String nation) {
		this.nation = nation;
	}

	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}

	public String getRace() {
		return race;
	}
	public void setRace(String race) {
		this.race = race;
	}

	public String getNickName() {
		return nickName;
	}
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
}
