/*
 * Holds scanned Bluetooth devices and their latest signal strength in two parallel lists kept at
 * the same index. Each row shows the device name, address and strength in dBm.
 */
package com.zenvirio.thermometer.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvirio.thermometer.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索到的蓝牙设备列表适配器
 */
public class BlueToothListAdapter extends BaseAdapter {

	private Context context;
	private List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
	private List<Integer> rssis = new ArrayList<Integer>();

	public BlueToothListAdapter(Context context) {
		this.context = context;
	}

	public void addDevice(BluetoothDevice device, int rssi) {
		// A device already listed (matched by equals) only has its strength updated, so repeated
		// scan results do not add duplicate rows. This method does not refresh the view, so
		// callers must call notifyDataSetChanged.
		int i = devices.indexOf(device);
		if (i < 0) {
			devices.add(device);
			rssis.add(rssi);
		} else {
			rssis.set(i, rssi);
		}
	}

	public BluetoothDevice getDevice(int position) {
		return devices.get(position);
	}

	/**
	 * Both lists are cleared together so their indexes stay matched.
	 */
	public void clear() {
		devices.clear();
		rssis.clear();
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_blue_tooth, parent, false);
		}
		BluetoothDevice device = devices.get(position);
		((TextView) convertView.findViewById(R.id.txt_device_name)).setText(device.getName());
		((TextView) convertView.findViewById(R.id.txt_device_address)).setText(device.getAddress());
		((TextView) convertView.findViewById(R.id.txt_device_rssi)).setText(rssis.get(position) + "dBm");
		return convertView;
	}
}
