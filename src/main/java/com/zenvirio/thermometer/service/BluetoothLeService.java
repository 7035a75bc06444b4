/*
 * Bound service that owns one GATT connection to a thermometer. Reads and writes are queued and
 * run one at a time. Each request is added to the queue, and next starts the head operation unless
 * one is already running. The read or write callback then clears the busy flag and starts the next
 * one. Results go to the registered BlueToothTempInterface by characteristic UUID, and connection
 * changes are sent as broadcasts.
 */
package com.zenvirio.thermometer.service;

import java.util.LinkedList;
import java.util.UUID;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * 体温计的BLE连接，GATT操作逐个排队执行
 */
public class BluetoothLeService extends Service {

	private final IBinder binder = new LocalBinder();
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothGatt bluetoothGatt;
	private String deviceAddress;
	private boolean connected;
	private BlueToothTempInterface tempInterface;

	/** 待执行的操作: {UUID, 写入的数据(读时为null)} */
	private final LinkedList<Object[]> queue = new LinkedList<Object[]>();
	/**
	 * True while a GATT read or write is running. Android allows only one at a time, so next waits
	 * until a callback clears this flag.
	 */
	private volatile boolean busy;

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Must succeed before connect, which uses the adapter without a null check.
	 */
	public boolean initialize() {
		bluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
		return bluetoothAdapter != null;
	}

	public boolean connect(String address) {
		// With the same address and an existing GATT, the old handle reconnects. A different
		// address closes the old handle first, so only one connection is held.
		if (bluetoothGatt != null && address.equals(deviceAddress)) {
			return bluetoothGatt.connect();
		}
		if (bluetoothGatt != null) {
			bluetoothGatt.close();
		}
		// autoConnect false asks for a direct connection, and results arrive in gattCallback.
		bluetoothGatt = bluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
		deviceAddress = address;
		return bluetoothGatt != null;
	}

	public void disconnect() {
		bluetoothGatt.disconnect();
	}

	public boolean isConnected() {
		return connected;
	}

	public void setBlueToothTempInterface(BlueToothTempInterface tempInterface) {
		this.tempInterface = tempInterface;
	}

	public synchronized void readDataByUUID(UUID uuid) {
		queue.add(new Object[] { uuid, null });
		next();
	}

	public synchronized void writeDataByUUID(UUID uuid, byte[] data) {
		queue.add(new Object[] { uuid, data });
		next();
	}

	/** 上一个操作完成后执行下一个 */
	private synchronized void next() {
		// Returns while an operation is running, before a connection exists, or when the queue is
		// empty. Queued items then wait for the next request or callback.
		if (busy || bluetoothGatt == null || queue.isEmpty()) {
			return;
		}
		Object[] op = queue.poll();
		// getService is used without a null check, so services must be discovered before the first
		// request runs.
		BluetoothGattCharacteristic characteristic = bluetoothGatt
				.getService(BlueToothUUID.UUID_THERMOMETER_SERVICE).getCharacteristic((UUID) op[0]);
		busy = true;
		boolean started;
		if (op[1] == null) {
			started = bluetoothGatt.readCharacteristic(characteristic);
		} else {
			characteristic.setValue((byte[]) op[1]);
			started = bluetoothGatt.writeCharacteristic(characteristic);
		}
		// If Android refuses to start the operation, no callback will clear busy. So busy is
		// cleared here and the next item is tried, and the refused operation is dropped.
		if (!started) {
			busy = false;
			next();
		}
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				connected = true;
				sendBroadcast(new Intent("ACTION_GATT_CONNECTED"));
				// next can only find characteristics after discovery; completion is announced with
				// ACTION_GATT_SERVICES_DISCOVERED.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				connected = false;
				// Locks on the service so that clearing does not race with requests adding to or
				// polling the queue. All pending operations are dropped on disconnect.
				synchronized (BluetoothLeService.this) {
					queue.clear();
					busy = false;
				}
				sendBroadcast(new Intent("ACTION_GATT_DISCONNECTED"));
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			sendBroadcast(new Intent("ACTION_GATT_SERVICES_DISCOVERED"));
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
				int status) {
			// busy is cleared before the listener runs, so a request made from the callback can
			// start at once.
			busy = false;
			UUID uuid = characteristic.getUuid();
			if (BlueToothUUID.UUID_TIME_W.equals(uuid)) {
				sendBroadcast(new Intent("com.pgt.bracelet_s2.BluetoothLeService.WRITE_TIME"));
			} else if (BlueToothUUID.UUID_NOTIFY_INTERVAL_R_W.equals(uuid)) {
				sendBroadcast(new Intent("com.pgt.bracelet_s2.BluetoothLeService.WRITE_IMEDIATE"));
			}
			if (tempInterface != null) {
				tempInterface.writeComplete(characteristic);
			}
			next();
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
				int status) {
			busy = false;
			if (tempInterface != null) {
				UUID uuid = characteristic.getUuid();
				byte[] value = characteristic.getValue();
				tempInterface.readComplete(characteristic);
				if (BlueToothUUID.UUID_BATTERY_POWER_R.equals(uuid)) {
					tempInterface.onReceiveBattery(value, true);
				} else if (BlueToothUUID.UUID_IMMEDIATE_TEMPERATURE_R.equals(uuid)) {
					// A two-byte value marks a full live reading; any other length is passed with
					// the flag false.
					tempInterface.onReceiveTemp(value, value.length == 2);
				} else if (BlueToothUUID.UUID_TEMPERATURE_R.equals(uuid)) {
					// A history read of at least 16 bytes is a record; anything shorter marks the
					// end of the history.
					if (value.length >= 16) {
						tempInterface.onReceiveHisTemp(value, true);
					} else {
						tempInterface.readHisTempComplete(characteristic);
					}
				}
			}
			// Runs even when no listener is set, so the queue keeps moving.
			next();
		}
	};
}
