/*
 * Stand-in for the iDoc Bluetooth LE thermometer, a device we don't have. It is played under Robolectric through
 * shadows of BluetoothAdapter and BluetoothGatt (registered in robolectric.properties): it is in range, advertises its
 * current temperature in scan record bytes 5 and 6, and answers the GATT reads and writes of the thermometer service
 * the way the app's BluetoothLeService and MainActivity decode them. Tests and the start set its battery, its current
 * temperature (tenths of a degree) and its stored records, and read back the clock the app wrote.
 */
package com.zenvirio.thermometer.stub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.zenvirio.thermometer.global.Constant;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class Thermometer {

	public static final String NAME = "iDoc-T01";
	public static final String ADDRESS = "00:11:22:33:44:55";

	public static int battery;
	public static int temp;
	public static List<byte[]> records = new ArrayList<byte[]>();
	public static byte[] clock;
	public static byte[] interval;
	public static boolean inRange;

	private static int next;
	private static Gatt gatt;
	/** Counts the tests: a thermometer of an earlier test's adapter stays silent. */
	private static int epoch;

	static {
		reset();
	}

	/** A stored record: month, day, hour, minute and five readings whose average is tenths, laid out as
	 * MainActivity.onReceiveHisTemp reads them (byte pairs a + b + 255, no XOR). */
	public static byte[] record(int month, int day, int hour, int minute, int tenths) {
		byte[] r = new byte[16];
		r[2] = (byte) month;
		r[3] = (byte) day;
		r[4] = (byte) hour;
		r[5] = (byte) minute;
		for (int i = 6; i < 16; i += 2) {
			r[i] = (byte) ((tenths - 255) / 2);
			r[i + 1] = (byte) (tenths - 255 - r[i]);
		}
		return r;
	}

	/** Two bytes that decode to tenths as (b0 ^ 0xA5) + (b1 ^ 0xA5) + 255. */
	public static byte[] encode(int tenths) {
		int a = (tenths - 255) / 2;
		return new byte[] { (byte) (a ^ 0xA5), (byte) ((tenths - 255 - a) ^ 0xA5) };
	}

	public static byte[] advertisement() {
		byte[] t = encode(temp);
		return new byte[] { 2, 1, 6, 3, 0, t[0], t[1], 0 };
	}

	/** The thermometer drops the connection. */
	public static void drop() {
		if (gatt != null) {
			gatt.notifyDisconnection(ADDRESS);
		}
	}

	@Resetter
	public static void reset() {
		battery = 80;
		temp = 372;
		records.clear();
		clock = null;
		interval = null;
		inRange = true;
		gatt = null;
		epoch++;
	}

	/** Robolectric calls no resetter of a shadow given in robolectric.properties: this plugin (META-INF/services)
	 * resets the thermometer before each test. */
	public static class Reset implements TestEnvironmentLifecyclePlugin {
		@Override
		public void onSetupApplicationState() {
			reset();
		}
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	private static BluetoothGattService service() {
		BluetoothGattService service = new BluetoothGattService(UUID.fromString(Constant.UUID_THERMOMETER_SERVICE),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (String c : new String[] { "fff1", "fff2", "fff4", "fff6", "fff7" }) {
			service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("0000" + c
					+ "-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_READ
					| BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ
					| BluetoothGattCharacteristic.PERMISSION_WRITE));
		}
		return service;
	}

	@Implements(BluetoothAdapter.class)
	public static class Adapter extends ShadowBluetoothAdapter {

		private final int born = epoch;

		@Implementation
		protected synchronized BluetoothDevice getRemoteDevice(String address) {
			BluetoothDevice device = super.getRemoteDevice(address);
			if (ADDRESS.equals(address)) {
				ShadowBluetoothDevice shadow = Shadow.extract(device);
				shadow.setName(NAME);
				shadow.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
					@Override
					public void onNewGattConnection(BluetoothGatt bluetoothGatt) {
						if (!inRange) {
							return;
						}
						final Gatt g = Shadow.extract(bluetoothGatt);
						g.addDiscoverableService(service());
						next = 0;
						gatt = g;
						post(new Runnable() {
							@Override
							public void run() {
								g.notifyConnection(ADDRESS);
							}
						});
					}
				});
			}
			return device;
		}

		@Implementation
		protected boolean startLeScan(final BluetoothAdapter.LeScanCallback callback) {
			boolean started = super.startLeScan(callback);
			post(new Runnable() {
				@Override
				public void run() {
					// Reports the thermometer once per scan start, with a fixed RSSI of -60, and
					// only to a callback still registered on an adapter of the current test.
					// Android's LE scan instead keeps reporting each advertisement it hears while
					// the scan runs, each with the measured signal strength.
					if (inRange && born == epoch && getLeScanCallbacks().contains(callback)) {
						callback.onLeScan(getRemoteDevice(ADDRESS), -60, advertisement());
					}
				}
			});
			return started;
		}
	}

	@Implements(BluetoothGatt.class)
	public static class Gatt extends ShadowBluetoothGatt {

		@Implementation
		protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
			if (!isConnected()) {
				return false;
			}
			String uuid = characteristic.getUuid().toString();
			if (uuid.startsWith("0000fff6")) {
				characteristic.setValue(new byte[] { (byte) battery });
			} else if (uuid.startsWith("0000fff2")) {
				characteristic.setValue(encode(temp));
			} else if (uuid.startsWith("0000fff1")) {
				characteristic.setValue(next < records.size() ? records.get(next++) : new byte[0]);
			}
			return super.readCharacteristic(characteristic);
		}

		@Implementation
		protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
			if (!isConnected()) {
				return false;
			}
			String uuid = characteristic.getUuid().toString();
			if (uuid.startsWith("0000fff7")) {
				clock = characteristic.getValue();
			} else if (uuid.startsWith("0000fff4")) {
				interval = characteristic.getValue();
			}
			return super.writeCharacteristic(characteristic);
		}
	}
}
