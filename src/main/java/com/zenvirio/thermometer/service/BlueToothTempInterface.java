/*
 * Callbacks that BluetoothLeService calls with the thermometer's GATT results: completed reads and
 * writes, live temperature, battery, and history records until a short read ends the history.
 */
package com.zenvirio.thermometer.service;

import android.bluetooth.BluetoothGattCharacteristic;

public interface BlueToothTempInterface {

	void writeComplete(BluetoothGattCharacteristic characteristic);

	void readComplete(BluetoothGattCharacteristic characteristic);

	/** 实时温度，havaData: 数据有两个字节 */
	void onReceiveTemp(byte[] tempData, boolean havaData);

	void onReceiveBattery(byte[] batteryData, boolean havaData);

	/** 历史温度已读完 */
	void readHisTempComplete(BluetoothGattCharacteristic characteristic);

	void onReceiveHisTemp(byte[] tempHisData, boolean signal);
}
