/*
 * Settings screen with a back link, a Bluetooth on/off switch and a row that opens
 * UpdatePwdActivity. The switch shows the adapter's state when the screen is created, and flipping
 * it calls enable or disable on the adapter directly.
 */
package com.zenvirio.thermometer.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvirio.thermometer.R;
import com.zenvirio.thermometer.view.SettingSwitchButton;

public class SettingActivity extends Activity implements OnClickListener {
	private TextView txtOne, txtTwo, txtTip;
	private RelativeLayout layoutUpdatePwd;
	BluetoothAdapter bluetoothAdapter;
	SettingSwitchButton bluetoothSwitch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		initView();
	}

	@SuppressLint("NewApi")
	private void initView() {
		txtOne = (TextView) findViewById(R.id.txt_one);
		txtOne.setText(getString(R.string.back));
		txtOne.setOnClickListener(this);
		txtTip = (TextView) findViewById(R.id.txt_tip);
		txtTip.setText(getString(R.string.menu_setting));
		txtTwo = (TextView) findViewById(R.id.txt_two);
		txtTwo.setVisibility(View.INVISIBLE);
		bluetoothSwitch = (SettingSwitchButton) findViewById(R.id.bluetooth_switch);
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		this.bluetoothAdapter = bluetoothManager.getAdapter();
		// The adapter state is read only here, so the switch does not follow Bluetooth changes
		// made elsewhere while this screen is open.
		if (this.bluetoothAdapter.isEnabled()) {
			bluetoothSwitch.setSwitchButton(true);
		} else {
			bluetoothSwitch.setSwitchButton(false);
		}
		bluetoothSwitch
				.setOnChangeListener(new SettingSwitchButton.OnChangeListener() {

					@Override
					public void onChange(SettingSwitchButton sb, boolean state) {
						// enable and disable return at once and the radio changes state
						// asynchronously, so the switch can lead the real state for a moment.
						if (state) {
							SettingActivity.this.bluetoothAdapter.enable();
						} else {
							SettingActivity.this.bluetoothAdapter.disable();
						}
					}
				});
		layoutUpdatePwd = (RelativeLayout) findViewById(R.id.layout_update_pwd);
		layoutUpdatePwd.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.txt_one:
			onBackPressed();
			finish();
			break;
		case R.id.layout_update_pwd:
			// Opens the password change screen on top of this one.
			intent = new Intent(this, UpdatePwdActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}

	}

}
