/*
 * Carries one history record: a timestamp as a long, a temperature as a double and a match-result
 * string, with plain getters and setters and no validation.
 */
package com.zenvirio.thermometer.entity;

public class HisDataEntity {
	long dataTime;//日期
	String matchResult;
	double temp;//温度
	
	/**
	 * 日期
	 * */
	public long getDataTime() {
		return dataTime;
	}
	public void setDataTime(long dataTime) {
		this.dataTime = dataTime;
	}
	public String getMatchResult() {
		return matchResult;
	}
	public void setMatchResult(String matchResult) {
		this.matchResult = matchResult;
	}
	/**
	 * 温度
	 * */
	public double getTemp() {
		return temp;
	}
	public void setTemp(double temp) {
		this.temp = temp;
	}
	
}
