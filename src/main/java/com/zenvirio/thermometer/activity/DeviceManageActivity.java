/*
 * Shows the names of the user's devices in a SwipeListView, and the header's add label opens
 * AddDeviceActivity. initDevice builds the request and fetches on a worker thread, and
 * initListDevice parses the reply there before handing the name list to the UI thread. This screen
 * has no login check and no progress dialog.
 */
package com.zenvirio.thermometer.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenvirio.thermometer.R;
import com.zenvirio.thermometer.global.Constant;
import com.zenvirio.thermometer.utils.WebContentUtils;
import com.zenvirio.thermometer.widget.SwipeListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备管理
 * 
 * @function 设备管理
 * @project Thermometer
 * @filename DeviceManageActivity.java
 */
public class DeviceManageActivity extends Activity implements android.view.View.OnClickListener {

	private TextView txtOne;
	private TextView txtTitle;
	private TextView txtTwo;

	private SwipeListView listDevice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_manage);
		initView();
	}

	private void initView() {
		txtOne = (TextView) findViewById(R.id.txt_one);
		txtOne.setText(R.string.txt_back);
		txtOne.setOnClickListener(this);
		txtTitle = (TextView) findViewById(R.id.txt_tip);
		txtTitle.setText(R.string.device_manage);
		txtTwo = (TextView) findViewById(R.id.txt_two);
		txtTwo.setText(R.string.add);
		txtTwo.setOnClickListener(this);

		listDevice = (SwipeListView) findViewById(R.id.list_device);

		initDevice();
	}

	private void initDevice() {
		SharedPreferences sharedPreferences = getSharedPreferences("UserLoginMsg", Context.MODE_PRIVATE);
		final int userId = sharedPreferences.getInt("userId", 0);
		final String userToken = getSharedPreferences("UserLoginMsg", Context.MODE_PRIVATE).getString("userToken", "");
		int offset = 0;
		// Offset 0 with a page size of Integer.MAX_VALUE asks for every device in one page, giving
		// ".../getMyDevice/0/2147483647/{userId}/{token}".
		int pagesize = Integer.MAX_VALUE;
		final String url = Constant.DEVICE_SERVICE_IP_PORT + "/getMyDevice" + "/" + offset + "/" + pagesize + "/"
				+ userId + "/" + userToken;
		Log.i("web", "获取所有设备url" + url);
		new Thread() {
			public void run() {
				String strJson = new WebContentUtils(DeviceManageActivity.this).webAllDevice(url);
				Log.i("web", "所有设备" + strJson);
				// A null response leaves the list without an adapter, so nothing is shown.
				if (strJson != null) {
					initListDevice(strJson);
				}
			};
		}.start();

	}

	protected void initListDevice(String strJson) {
		// If parsing throws partway, the names collected before the failure are still shown; a
		// missing "results" yields an empty list.
		final List<String> names = new ArrayList<String>();
		try {
			JSONArray devices = new JSONObject(strJson).getJSONObject("DeviceResponse").getJSONArray("results");
			for (int i = 0; i < devices.length(); i++) {
				names.add(devices.getJSONObject(i).getString("deviceName"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// initListDevice runs on the worker thread, so the adapter must be set through
		// runOnUiThread.
		runOnUiThread(new Runnable() {
			public void run() {
				listDevice.setAdapter(new ArrayAdapter<String>(DeviceManageActivity.this,
						android.R.layout.simple_list_item_1, names));
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txt_one:
			onBackPressed();
			finish();
			break;
		case R.id.txt_two:
			Intent intent = new Intent(this, AddDeviceActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}
	}
}
