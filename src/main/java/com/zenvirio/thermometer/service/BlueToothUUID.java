/*
 * Collects the UUIDs of the thermometer service and its characteristics; BluetoothLeService uses
 * them to route reads and writes. All but one are parsed from Constant strings when the class
 * loads.
 */
package com.zenvirio.thermometer.service;

import java.util.UUID;

import com.zenvirio.thermometer.global.Constant;

/**
 * 体温计服务(fff0)中各特征值的UUID
 */
public class BlueToothUUID {

	public static final UUID UUID_THERMOMETER_SERVICE = UUID.fromString(Constant.UUID_THERMOMETER_SERVICE);
	/** 历史温度记录 */
	public static final UUID UUID_TEMPERATURE_R = UUID.fromString(Constant.UUID_THERMOMETER);
	/** 实时温度 */
	public static final UUID UUID_IMMEDIATE_TEMPERATURE_R = UUID.fromString(Constant.UUID_IMMEDIATE_THERMOMETER);
	/**
	 * Notify-interval characteristic; a write to it sends the WRITE_IMEDIATE broadcast.
	 */
	public static final UUID UUID_NOTIFY_INTERVAL_R_W = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
	public static final UUID UUID_BATTERY_POWER_R = UUID.fromString(Constant.UUID_BATTERY_POWER);
	/** 设备时钟 */
	public static final UUID UUID_TIME_W = UUID.fromString(Constant.UUID_TIME);
}
