/*
 * Shows a dialog-style list of nearby Bluetooth LE devices whose names start with "iDoc" or
 * "COCARE", and returns the chosen device's name and address to the caller. Creation checks for
 * BLE support, switches the adapter on and starts a 30-second scan. Pulling the list down clears
 * it and runs a 5-second scan instead. Both scans share the scanning flag and one scan callback,
 * which adds matching devices to the list adapter on the UI thread. The overridden finish writes
 * the result whenever a device has been picked, so every close path goes through it.
 */
package com.zenvirio.thermometer.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.zenvirio.thermometer.R;
import com.zenvirio.thermometer.adapter.BlueToothListAdapter;
import com.zenvirio.thermometer.global.Constant;
import com.zenvirio.thermometer.utils.TimeUtils;
import com.zenvirio.thermometer.utils.ToastUtils;
import com.zenvirio.thermometer.widget.ListViewForScrollView;
import com.zenvirio.thermometer.widget.pulltofresh.ILoadingLayout;
import com.zenvirio.thermometer.widget.pulltofresh.PullToRefreshBase;
import com.zenvirio.thermometer.widget.pulltofresh.PullToRefreshBase.Mode;
import com.zenvirio.thermometer.widget.pulltofresh.PullToRefreshBase.OnRefreshListener;
import com.zenvirio.thermometer.widget.pulltofresh.PullToRefreshScrollView;

public class SearchDeviceDialogActivity extends Activity implements
		OnClickListener {
	/**
	 * Loaded in initView and started only through messageHandler code 2.
	 */
	Animation animLoad;
	/**
	 * Set only by a list click; finish reads it to decide whether to return a result.
	 */
	BluetoothDevice device = null;
	private ListViewForScrollView listBlueTooth;
	private BlueToothListAdapter adapter;
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * True from startLeScan until the timed or explicit stop. It keeps a pull refresh from
	 * starting a second scan, and tells the item click whether a scan must be stopped.
	 */
	private boolean scanning;
	private Handler handler;

	private static final int REQUEST_ENABLE_BT = 1;
	/**
	 * Length of the first scan in milliseconds, 30000 being 30 seconds; a pull refresh uses a
	 * fixed 5000 instead.
	 */
	private static final long SCAN_PERIOD = 30000;
	private ImageView imgLoad;
	private PullToRefreshScrollView pullRefreshScrollView;
	private Button btnCancel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_search_device);
		// Created on the UI thread, so the delayed scan-stop runnables also run there.
		handler = new Handler();
		initView();
	}

	private void initView() {
		imgLoad = (ImageView) findViewById(R.id.img_load);
		animLoad = AnimationUtils.loadAnimation(this, R.anim.loading_animation);
		messageHandler.sendEmptyMessage(2);
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(this);
		// When BLE is missing this calls finish and returns with bluetoothAdapter still null.
		// finish only schedules the close, so initView goes on, and the null check below is what
		// keeps the scan from starting.
		SearchBlueTooth();
		adapter = new BlueToothListAdapter(this);
		listBlueTooth = (ListViewForScrollView) findViewById(R.id.list_blue_tooth);
		listBlueTooth.setAdapter(adapter);
		listBlueTooth.setOnItemClickListener(itemClickListener);
		if (bluetoothAdapter != null)
			scanLeDevice(true);
		pullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.refreshable_view);
		pullRefreshScrollView.getLoadingLayoutProxy().setPullLabel(
				getString(R.string.pull_to_refresh));
		pullRefreshScrollView.getLoadingLayoutProxy().setRefreshingLabel(
				getString(R.string.refreshing));
		pullRefreshScrollView.getLoadingLayoutProxy().setReleaseLabel(
				getString(R.string.release_to_refresh));
		pullRefreshScrollView.setMode(Mode.PULL_FROM_START);
		pullRefreshScrollView.setOnRefreshListener(new OnRefreshListener<ScrollView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// A new 5-second scan starts only when none is running, otherwise the refresh
				// header is closed at once. The list stays disabled until messageHandler code 3
				// enables it again.
				if (!scanning) {
					adapter.clear();
					adapter.notifyDataSetChanged();
					listBlueTooth.setEnabled(false);
					scanLeDeviceToPull(true);
				} else {
					pullRefreshScrollView.onRefreshComplete();
				}
			}

		});
	}

	@SuppressLint("NewApi")
	private void SearchBlueTooth() {
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, "该手机不支持BLE", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		this.bluetoothAdapter = bluetoothManager.getAdapter();
		if (this.bluetoothAdapter == null) {
			Toast.makeText(this, "你的手机不支持蓝牙", Toast.LENGTH_SHORT).show();
			finish();
			return;
		} else {
			// Switches Bluetooth on without asking the user; onResume still shows the system
			// request if it is off.
			this.bluetoothAdapter.enable();
		}
	}

	OnItemClickListener itemClickListener = new OnItemClickListener() {

		@SuppressLint("NewApi")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// A null device leaves the dialog open and any scan running.
			device = adapter.getDevice(position);
			if (device == null)
				return;
			// The scan is stopped before closing so the callback adds no more devices.
			if (scanning) {
				bluetoothAdapter.stopLeScan(bleScanCallback);
				scanning = false;
			}
			finish();
		}
	};

	@SuppressLint("NewApi")
	private void scanLeDeviceToPull(final boolean enable) {
		if (enable) {
			// The stop runnable is posted before the scan starts. After 5000 ms it clears the
			// flag, stops the scan and sends code 3 to end the pull-refresh UI.
			handler.postDelayed(new Runnable() {

				@SuppressLint("NewApi")
				public void run() {
					scanning = false;
					bluetoothAdapter.stopLeScan(bleScanCallback);
					messageHandler.sendEmptyMessage(3);
				}
			}, 5000);
			scanning = true;
			bluetoothAdapter.startLeScan(bleScanCallback);
		} else {
			scanning = false;
			bluetoothAdapter.stopLeScan(bleScanCallback);
		}
	}

	@SuppressLint("NewApi")
	private void scanLeDevice(final boolean enable) {
		if (enable) {
			// After SCAN_PERIOD ms this stops the first scan and hides the loading image through
			// invalidate.
			handler.postDelayed(new Runnable() {

				@SuppressLint("NewApi")
				public void run() {
					scanning = false;
					bluetoothAdapter.stopLeScan(bleScanCallback);
					invalidate();
				}
			}, SCAN_PERIOD);
			scanning = true;
			bluetoothAdapter.startLeScan(bleScanCallback);
		} else {
			scanning = false;
			bluetoothAdapter.stopLeScan(bleScanCallback);
			invalidate();
		}
	}

	/**
	 * Keeps the loading image in step with the scanning flag. finish reads the INVISIBLE state to
	 * tell that a scan has ended.
	 */
	public void invalidate() {
		if (scanning)
			imgLoad.setVisibility(View.VISIBLE);
		else {
			imgLoad.clearAnimation();
			imgLoad.setVisibility(View.INVISIBLE);
		}
	}

	@SuppressLint("NewApi")
	private BluetoothAdapter.LeScanCallback bleScanCallback = new BluetoothAdapter.LeScanCallback() {

		@SuppressLint("NewApi")
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
				byte[] scanRecord) {
			// Adapter changes are posted with runOnUiThread because the ListView's data may only
			// change on the UI thread.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (device != null && device.getName() != null) {
						// Only names with these prefixes are listed, and the signal strength is
						// passed along with each device.
						if (device.getName().startsWith("iDoc")
								|| device.getName().startsWith("COCARE")) {
							adapter.addDevice(device, rssi);
							adapter.notifyDataSetChanged();
						}
					}
				}
			});
			String name = device.getName();
			// The log line is only written for names of at least four characters, since
			// substring(0, 4) needs them.
			if (name != null && name.length() >= 4) {
				Log.i("wsq", "蓝牙地址:" + name.substring(0, 4));
			}
		}
	};
	/**
	 * Message codes: 1 refreshes the list, 2 starts the loading animation, and 3 ends a pull
	 * refresh. Code 3 also stamps the current time as the last-updated label and enables the list
	 * again.
	 */
	Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				adapter.notifyDataSetChanged();
			} else if (msg.what == 2) {
				imgLoad.startAnimation(animLoad);
			} else if (msg.what == 3) {
				pullRefreshScrollView.onRefreshComplete();
				ILoadingLayout loadingLayoutProxy = pullRefreshScrollView
						.getLoadingLayoutProxy();
				TimeUtils time = new TimeUtils();
				loadingLayoutProxy.setLastUpdatedLabel(time.getCurTimeYMD4());
				listBlueTooth.setEnabled(true);
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// If Bluetooth is still off, the system enable dialog is shown; onActivityResult closes
		// this screen when the user declines.
		if (!bluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the scan and empties the list, so after returning the list stays empty until a
		// pull refresh.
		scanLeDevice(false);
		adapter.clear();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			finish();
			onDestroy();
			break;
		}

	}

	public void finish() {
		// The restart hint appears when closing with no devices found after the scan has ended.
		// The adapter null check covers finish being called from SearchBlueTooth before the
		// adapter exists.
		if (adapter != null && adapter.getCount() == 0 && imgLoad.getVisibility() == View.INVISIBLE) {
			ToastUtils.showToast(getString(R.string.restart_bluetooth), this);
		}
		// Without a picked device no result is set, so the caller sees the default Activity
		// result.
		if (device != null) {
			Intent intent = new Intent();
			intent.putExtra(MainActivity.EXTRAS_DEVICE_NAME, device.getName());
			intent.putExtra(MainActivity.EXTRAS_DEVICE_ADDRESS, device.getAddress());
			this.setResult(Constant.SEARCH_DEVICE_RESULTCODE, intent);
		}
		super.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Declining the Bluetooth enable request closes the dialog.
		if (requestCode == REQUEST_ENABLE_BT
				&& resultCode == Activity.RESULT_CANCELED) {
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

}
