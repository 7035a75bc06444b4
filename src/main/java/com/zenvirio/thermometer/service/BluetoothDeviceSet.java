/*
 * Writes a given date and time to the thermometer's clock as six bytes through the service's write
 * queue.
 */
package com.zenvirio.thermometer.service;

import java.util.Calendar;
import java.util.Date;

public class BluetoothDeviceSet {

	/** 设置体温计时钟: 年-2000, 月, 日, 时, 分, 秒 */
	public static void setCurrentTime(Date date, BluetoothLeService service) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Each field takes one byte. The year is stored as its offset from 2000, and the month is
		// shifted from Calendar's 0-based value to 1-based.
		byte[] time = { (byte) (cal.get(Calendar.YEAR) - 2000), (byte) (cal.get(Calendar.MONTH) + 1),
				(byte) cal.get(Calendar.DAY_OF_MONTH), (byte) cal.get(Calendar.HOUR_OF_DAY),
				(byte) cal.get(Calendar.MINUTE), (byte) cal.get(Calendar.SECOND) };
		service.writeDataByUUID(BlueToothUUID.UUID_TIME_W, time);
	}
}
