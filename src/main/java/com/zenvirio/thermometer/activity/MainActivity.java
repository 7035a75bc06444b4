/*
 * Runs the thermometer app's main screen, where a drawer menu and four bottom tabs swap fragments,
 * and drives a Bluetooth LE link through a bound BluetoothLeService whose broadcasts are handled
 * in gattUpdateReceiver. A saved device address is connected on a connect broadcast or after a
 * search result. Once services are discovered, callbacks decode battery, live and stored readings,
 * rebroadcast them to the fragments and save stored readings to the local temperature table. After
 * the stored readings end, a 60-second timer polls the live reading, then drops the GATT link and
 * falls back to repeated LE scans that take the temperature from the device's advertisement. When
 * the login button shows the logout label, readings and connection status are also posted to the
 * server on background threads, with temperatures going through the single polling MyThread.
 */
package com.zenvirio.thermometer.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvirio.thermometer.R;
import com.zenvirio.thermometer.db.dao.TemperatureTableDao;
import com.zenvirio.thermometer.entity.Temperature;
import com.zenvirio.thermometer.entity.User;
import com.zenvirio.thermometer.fragment.HelpFragment;
import com.zenvirio.thermometer.fragment.HighTempFragment;
import com.zenvirio.thermometer.fragment.HistoryRecordFragment;
import com.zenvirio.thermometer.fragment.MainFragment;
import com.zenvirio.thermometer.global.Constant;
import com.zenvirio.thermometer.service.BlueToothTempInterface;
import com.zenvirio.thermometer.service.BlueToothUUID;
import com.zenvirio.thermometer.service.BluetoothDeviceSet;
import com.zenvirio.thermometer.service.BluetoothLeService;
import com.zenvirio.thermometer.utils.NetUitls;
import com.zenvirio.thermometer.utils.ToastUtils;
import com.zenvirio.thermometer.utils.WebContentUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Handles its own button and layout clicks through View.OnClickListener. Most state lives in
 * fields shared by UI handlers, Bluetooth callbacks and the worker threads started here.
 */
@SuppressLint("NewApi")
public class MainActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * Public and static, so it can be reached without an instance. It is assigned in initView and
	 * is null before that.
	 */
	public static DrawerLayout drawerLayout;
	private Button btnLoginRegister;
	private ImageView imgUserHead;
	private TextView txtUserName;
	private Button btnCurrent;
	private Button btnHigh;
	private Button btnUserRegister;
	private Button btnHistory;
	private Button btnFamilyManager;
	private Button btnSetting;
	private Button btnHelp;

	private LinearLayout layoutCur;
	private LinearLayout layoutHigh;
	private LinearLayout layoutUser;
	private LinearLayout layoutHis;
	private LinearLayout layoutHelp;
	private LinearLayout layoutFamilyManage;
	private LinearLayout layoutSetting;

	private RadioGroup radioGroup;
	private RadioButton radio1;
	private RadioButton radio2;
	private RadioButton radio3;
	private RadioButton radio4;

	/**
	 * Tab fragments at positions 0 to 3, in radio-button order: main, high temperature, history
	 * and help. They are created once in initView and reused by hide and show.
	 */
	private Fragment[] fragments;
	/**
	 * Position of the fragment now shown. It starts at 0, which matches the main fragment that
	 * initView adds.
	 */
	private int currentTabIndex;
	private int index;

	/**
	 * Written only when a GATT connection follows a search result (isSearchMac), and then saved to
	 * the "mac" preferences.
	 */
	private static String currentDeviceMac;
	private String deviceName;

	/**
	 * Last temperature decoded from an LE advertisement by leScanCallback. The live GATT path
	 * declares its own local of the same name and leaves this field untouched.
	 */
	private static int currentTemp;
	BluetoothAdapter bluetoothAdapter;

	/**
	 * Editor for the "mac" preferences, which hold the address and name of the device reached
	 * after a search. BROADCAST_CONNECT reads the address back from there.
	 */
	SharedPreferences.Editor addressEditor;

	public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
	private String deviceAddress = null;

	/**
	 * Becomes true only when a battery reading with data arrives. It is cleared on a GATT
	 * disconnect outside scan mode and on BROADCAST_DISCONNECT, and the 15-second timeout
	 * runnables test it to decide success or failure.
	 */
	private boolean connected = false;
	private boolean isBroast = false;

	BluetoothGattCharacteristic myCharacteristic;

	/**
	 * The single background uploader, started in initView and interrupted in onDestroy.
	 * sendTempToServer hands it work through setData and isPause.
	 */
	MyThread myThread;
	ProgressDialog pd;

	boolean isShowHintDialog = false;

	Dialog dialog;

	/**
	 * Handshake flag with MyThread: false means a temperature upload is pending, true means idle.
	 * The UI side sets it to false after setData, and the worker sets it back to true after
	 * sending.
	 */
	boolean isPause = true;

	User user = null;
	/**
	 * True while the activity is in scan mode after the polling timer ends. It is volatile because
	 * the onScan thread reads it in its loop while the UI thread clears it. While it is true, GATT
	 * disconnect broadcasts are ignored.
	 */
	private volatile boolean isScan = false;
	/**
	 * Set once a device is picked from the search screen. From then on every GATT connect saves
	 * deviceAddress and deviceName to the "mac" preferences.
	 */
	private boolean isSearchMac = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main_layout);



		// BIND_AUTO_CREATE creates the service if needed. bluetoothBleService stays null until
		// onServiceConnected runs, and the receiver branches that call it assume the binding has
		// completed.
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
		// Registered here and unregistered first in onDestroy, so broadcasts are handled for the
		// whole life of the activity, paused or not.
		registerReceiver(gattUpdateReceiver, makeGattUpdateIntentFilter());
		addressEditor = getSharedPreferences("mac", MODE_PRIVATE).edit();
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();
		initView();
		// The "firststart" flag defaults to 1, so ResetActivity opens on every launch until
		// something stores 0 there.
		if (getSharedPreferences("login", MODE_PRIVATE).getInt("firststart", 1) != 0) {
			startActivity(new Intent(this, ResetActivity.class));
		}

	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Same login handling as the USER_LOGIN_RESULTCODE case in onActivityResult, used when a
		// login result arrives as a new intent to this existing activity.
		if (intent.getBooleanExtra("isSuccess", false)) {
			btnLoginRegister.setText(R.string.logout);
			user = new User();
			user.setUserName(intent.getStringExtra("userName"));
			user.setUserId(intent.getIntExtra("userId", 0));
			txtUserName.setText(intent.getStringExtra("userName"));
			SharedPreferences.Editor editor = getSharedPreferences("UserIsLogin", MODE_PRIVATE)
					.edit();
			editor.putInt("isLogin", 1);
			editor.commit();
		}

		super.onNewIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/* 程序销毁的时候执行方法 */
	@Override
	protected void onDestroy() {
		// Teardown order: stop broadcasts and the service binding first, then cancel the polling
		// timer, stop MyThread, end the scan loop by clearing isScan, stop any LE scan in progress
		// and close the hint dialog.
		unregisterReceiver(gattUpdateReceiver);
		unbindService(serviceConnection);
		bluetoothBleService = null;
		countDownTimer.cancel();
		// The interrupt wakes MyThread from sleep, and its catch block returns, which ends the
		// loop.
		myThread.interrupt();
		isScan = false;
		if (bluetoothAdapter != null) {
			bluetoothAdapter.stopLeScan(leScanCallback);
		}
		if (dialog != null) {
			dialog.dismiss();
		}
		// Stops a service addressed by its action name within this package. This class does not
		// start it anywhere.
		stopService(new Intent("com.zenvirio.thermometer.service.ScanService").setPackage(getPackageName()));

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key never reaches super.onKeyDown, so it never finishes the activity on its
		// own; exit() decides instead.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * True during the two seconds after a first back press. A second press inside that window
	 * quits.
	 */
	boolean isExit = false;

	/**
	 * Two-press exit. The first press shows a hint and arms isExit, and a posted runnable resets
	 * it after 2000 ms. A second press at 0.5 s quits, while one at 2.5 s only shows the hint
	 * again.
	 */
	private void exit() {
		if (!isExit) {
			isExit = true;
			Toast.makeText(getApplicationContext(), getString(R.string.exit_hint), Toast.LENGTH_SHORT).show();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					isExit = false;
				}
			}, 2000);
		} else {

			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			// Sends the user to the home screen and then ends the whole process at once.
			System.exit(0);
		}
	}

	private void initView() {
		radioGroup = (RadioGroup) findViewById(R.id.main_radioGroup);
		radioGroup.setOnCheckedChangeListener(checkedChangeListener);

		radio1 = (RadioButton) findViewById(R.id.radio_one);
		radio2 = (RadioButton) findViewById(R.id.radio_two);
		radio3 = (RadioButton) findViewById(R.id.radio_three);
		radio4 = (RadioButton) findViewById(R.id.radio_four);

		MainFragment mainFragment = new MainFragment();
		HighTempFragment highTempFragment = new HighTempFragment();
		HistoryRecordFragment historyRecordFragment = new HistoryRecordFragment();
		HelpFragment helpFragment = new HelpFragment();

		// The order must match the index values set in checkedChangeListener, where radio_one to
		// radio_four map to positions 0 to 3.
		fragments = new Fragment[] { mainFragment, highTempFragment,
				historyRecordFragment, helpFragment };

		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();

		// Only the main fragment is added up front. The other tabs are added on first selection.
		if (!mainFragment.isAdded() && mainFragment != null) {
			ft.add(R.id.content_layout, mainFragment);
			ft.show(mainFragment);
			ft.commit();
		}

		drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
		imgUserHead = (ImageView) findViewById(R.id.img_user_head);
		imgUserHead.setOnClickListener(this);
		txtUserName = (TextView) findViewById(R.id.user_name);
		txtUserName.setText(R.string.p_login);
		// Each creation resets the stored login flag to 0 and the name to the login prompt, so a
		// new activity always starts logged out in the UI.
		SharedPreferences.Editor editor = getSharedPreferences("UserIsLogin", MODE_PRIVATE)
				.edit();
		editor.putInt("isLogin", 0);
		editor.commit();
		btnLoginRegister = (Button) findViewById(R.id.btn_login_register);
		btnLoginRegister.setOnClickListener(this);

		btnCurrent = (Button) findViewById(R.id.btn_current);
		btnCurrent.setOnClickListener(this);
		btnHigh = (Button) findViewById(R.id.btn_high_temp);
		btnHigh.setOnClickListener(this);

		btnUserRegister = (Button) findViewById(R.id.btn_user_register);
		btnUserRegister.setOnClickListener(this);

		btnHistory = (Button) findViewById(R.id.btn_history);
		btnHistory.setOnClickListener(this);

		btnFamilyManager = (Button) findViewById(R.id.btn_familyManager);
		btnFamilyManager.setOnClickListener(this);
		btnSetting = (Button) findViewById(R.id.btn_setting);
		btnSetting.setOnClickListener(this);
		btnHelp = (Button) findViewById(R.id.btn_help);
		btnHelp.setOnClickListener(this);

		layoutCur = (LinearLayout) findViewById(R.id.layout_cur);
		layoutHigh = (LinearLayout) findViewById(R.id.layout_high);
		layoutUser = (LinearLayout) findViewById(R.id.layout_user);
		layoutHis = (LinearLayout) findViewById(R.id.layout_his);
		layoutHelp = (LinearLayout) findViewById(R.id.layout_help);
		layoutFamilyManage = (LinearLayout) findViewById(R.id.layout_familyManager);
		layoutSetting = (LinearLayout) findViewById(R.id.layout_setting);

		layoutCur.setOnClickListener(this);
		layoutHigh.setOnClickListener(this);
		layoutUser.setOnClickListener(this);
		layoutHis.setOnClickListener(this);
		layoutHelp.setOnClickListener(this);
		layoutFamilyManage.setOnClickListener(this);
		layoutSetting.setOnClickListener(this);

		// If the adapter exists but is switched off, the user is prompted to open Bluetooth
		// settings. With no adapter at all, nothing is shown.
		if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
			showHint();
		}

		// MyThread runs for the whole activity life and wakes every second to check for a pending
		// upload.
		myThread = new MyThread();
		myThread.start();

	}

	@Override
	public void onClick(View v) {
		// Drawer entries come in pairs, a layout row and its button, that do the same thing. Tab
		// entries close the drawer and click the matching radio button, so checkedChangeListener
		// swaps the fragment.
		switch (v.getId()) {
		case R.id.img_user_head:
			startActivityForResult(new Intent(this, UserMessageActivity.class), Constant.USER_REGISTER_REQUESTCODE);
			break;
		case R.id.btn_login_register:
			// Login state is read from this button's label: the login_register text means logged
			// out and the logout text means logged in. Other code tests the same label before any
			// server call.
			if (btnLoginRegister.getText().equals(
					getString(R.string.login_register))) {
				Intent intent = new Intent(MainActivity.this,
						LoginActivity.class);

				intent.putExtra("isConnected", connected);
				startActivityForResult(intent, Constant.USER_LOGIN_REQUESTCODE);
			} else if (btnLoginRegister.getText().equals(
					getString(R.string.logout))) {
				Intent intent = new Intent(MainActivity.this,
						LoginActivity.class);
				intent.putExtra("isConnected", connected);
				startActivityForResult(intent, Constant.USER_LOGIN_REQUESTCODE);

				// The logout branch opens LoginActivity at once and, in parallel, posts the logout
				// on a worker thread with the stored userId and token. If none are stored, the
				// defaults 0 and an empty token are sent.
				new Thread() {
					@Override
					public void run() {
						Looper.prepare();
						String url = Constant.USER_SERVICE_IP_PORT + "/logout/";
						int userId = getSharedPreferences("UserLoginMsg",
								MODE_PRIVATE).getInt("userId", 0);
						String userToken = getSharedPreferences("UserLoginMsg",
								MODE_PRIVATE).getString("userToken", "");
						String strJson = new WebContentUtils(MainActivity.this)
								.loginOut(url, userId, userToken);
						JSONObject obj = null;
						try {
							obj = new JSONObject(strJson)
									.getJSONObject("UserResponse");
							boolean flag = obj.getBoolean("isSuccess");
							// Both outcomes post UPDATE_LOGOUT, so the UI returns to logged out
							// whether or not the server accepted, and a failure also toasts the
							// server's message. An exception while reading the reply skips both,
							// and the UI stays as it was.
							if (flag) {
								handler2.sendEmptyMessage(UPDATE_LOGOUT);
							} else {
								handler2.sendEmptyMessage(UPDATE_LOGOUT);
								String msg = obj.getString("messageDescript");
								ToastUtils.showToast(msg, MainActivity.this);
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
						// Looper.loop blocks this thread until its looper is quit;
						// ToastUtils.quitLooperLater is called just before it.
						ToastUtils.quitLooperLater();
						Looper.loop();
					};
				}.start();

			}
			break;
		case R.id.layout_cur:
			// CLOSE_DRAWER goes through handler2, so the drawer closes after this click handler
			// returns.
			handler2.sendEmptyMessage(CLOSE_DRAWER);
			radio1.performClick();
			break;
		case R.id.btn_current:
			handler2.sendEmptyMessage(CLOSE_DRAWER);
			radio1.performClick();
			break;

		case R.id.layout_high:
			handler2.sendEmptyMessage(CLOSE_DRAWER);
			radio2.performClick();
			break;
		case R.id.btn_high_temp:
			handler2.sendEmptyMessage(CLOSE_DRAWER);
			radio2.performClick();
			break;

		case R.id.layout_user:
			handler2.sendEmptyMessage(CLOSE_DRAWER);
			Intent userMsgIntent1 = new Intent(MainActivity.this,
					UserMsgActivity.class);


			// The user screen learns whether someone is logged in through isLogined, set to 0 or 1
			// from the button label.
			if (btnLoginRegister.getText().equals(
					getString(R.string.login_register))) {
				userMsgIntent1.putExtra("isLogined", 0);
			} else {
				userMsgIntent1.putExtra("isLogined", 1);
			}
			startActivity(userMsgIntent1);
			break;

		case R.id.btn_user_register:
			handler2.sendEmptyMessage(CLOSE_DRAWER);
			Intent userMsgIntent = new Intent(MainActivity.this,
					UserMsgActivity.class);


			if (btnLoginRegister.getText().equals(
					getString(R.string.login_register))) {
				userMsgIntent.putExtra("isLogined", 0);
			} else {
				userMsgIntent.putExtra("isLogined", 1);
			}
			startActivity(userMsgIntent);
			break;

		case R.id.layout_his:
			handler2.sendEmptyMessage(CLOSE_DRAWER);
			radio3.performClick();
			break;

		case R.id.btn_history:
			handler2.sendEmptyMessage(CLOSE_DRAWER);
			radio3.performClick();
			break;

		// Unlike the other drawer entries, both family-manager entries open their screen without
		// sending CLOSE_DRAWER.
		case R.id.layout_familyManager:
			Intent family = new Intent(MainActivity.this,
					FamilyManagerActivity.class);


			if (btnLoginRegister.getText().equals(
					getString(R.string.login_register))) {
				family.putExtra("isLogined", 0);
			} else {
				family.putExtra("isLogined", 1);
			}
			startActivity(family);
			break;

		case R.id.btn_familyManager:
			Intent familyIntent = new Intent(MainActivity.this,
					FamilyManagerActivity.class);


			if (btnLoginRegister.getText().equals(
					getString(R.string.login_register))) {
				familyIntent.putExtra("isLogined", 0);
			} else {
				familyIntent.putExtra("isLogined", 1);
			}
			startActivity(familyIntent);
			break;

		case R.id.layout_setting:
			handler2.sendEmptyMessage(CLOSE_DRAWER);
			Intent setting = new Intent(MainActivity.this, SettingActivity.class);
			startActivity(setting);
			break;

		case R.id.btn_setting:
			handler2.sendEmptyMessage(CLOSE_DRAWER);
			Intent settingIntent = new Intent(MainActivity.this,
					SettingActivity.class);
			startActivity(settingIntent);
			break;

		case R.id.layout_help:
			handler2.sendEmptyMessage(CLOSE_DRAWER);
			radio4.performClick();
			break;

		case R.id.btn_help:
			handler2.sendEmptyMessage(CLOSE_DRAWER);
			radio4.performClick();
			break;
		}
	}

	/**
	 * Actions this activity listens for: the GATT actions, three bracelet_s2 service actions, and
	 * the app's own connect and disconnect requests. An action must be added here, or
	 * gattUpdateReceiver never sees it.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTION_GATT_CONNECTED");
		intentFilter.addAction("ACTION_GATT_DISCONNECTED");
		intentFilter
				.addAction("ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("ACTION_DATA_AVAILABLE");
		intentFilter.addAction("ACTION_WRITE_ERROR");
		intentFilter.addAction("EXTRA_DATA");

		intentFilter.addAction("com.pgt.bracelet_s2.BluetoothLeService.CONNECT");
		intentFilter.addAction("com.pgt.bracelet_s2.BluetoothLeService.WRITE_TIME");
		intentFilter.addAction("com.pgt.bracelet_s2.BluetoothLeService.WRITE_IMEDIATE");
		intentFilter.addAction(Constant.BROADCAST_CONNECT);
		intentFilter.addAction(Constant.BROADCAST_DISCONNECT);
		return intentFilter;
	}

	/**
	 * 监听底部导航菜单按钮点击的事件
	 */
	RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Maps the checked radio button to its fragment position. An unknown id leaves index
			// at its previous value.
			switch (checkedId) {
			case R.id.radio_one:
				index = 0;
				break;
			case R.id.radio_two:
				index = 1;
				break;
			case R.id.radio_three:
				index = 2;
				break;
			case R.id.radio_four:
				index = 3;
				break;
			}
			// Hides the current fragment, adds the target on first use, then shows it. Selecting
			// the tab already shown does nothing, and currentTabIndex is updated in both cases.
			if (currentTabIndex != index) {
				FragmentTransaction trx = getSupportFragmentManager()
						.beginTransaction();
				trx.hide(fragments[currentTabIndex]);
				if (!fragments[index].isAdded()) {
					trx.add(R.id.content_layout, (fragments[index]));

				}
				trx.show(fragments[index]).commit();
			}
			currentTabIndex = index;
		}
	};

	/**
	 * Main-thread handler used for the 15-second connect timeouts and the 2-second exit reset.
	 */
	Handler handler = new Handler();

	/**
	 * Timeout check posted 15 s after a connect started by BROADCAST_CONNECT, where connected
	 * decides the outcome. If false, it sends RED_BALL and CONNECT_RESET, reports status 0 when
	 * logged in and online, and toasts a timeout. If true, it sends BLUE_BALL and CONNECT_SUCCESS
	 * and reports status 1.
	 */
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			if (!connected) {
				Intent intent = new Intent(Constant.BROADCAST_RED_BALL);
				sendBroadcast(intent);
				Intent intent2 = new Intent(Constant.BROADCAST_CONNECT_RESET);
				sendBroadcast(intent2);

				if (new NetUitls().isNetworkAvailable(MainActivity.this)) {
					if (btnLoginRegister.getText().equals(getString(R.string.logout))) {
						sendMeasureStatu(0);
					}
				}

				ToastUtils.showToast(getString(R.string.connect_time_out), MainActivity.this);
				// Removes any other still-queued copy of this runnable, so no second check fires.
				handler.removeCallbacks(runnable);
				Log.i("wsq", "连接失败" + connected);
			} else {
				Intent intent = new Intent(Constant.BROADCAST_BLUE_BALL);
				sendBroadcast(intent);
				Intent intent2 = new Intent(Constant.BROADCAST_CONNECT_SUCCESS);
				sendBroadcast(intent2);

				if (new NetUitls().isNetworkAvailable(MainActivity.this)) {
					if (btnLoginRegister.getText().equals(getString(R.string.logout))) {
						sendMeasureStatu(1);
					}
				}

				handler.removeCallbacks(runnable);
				Log.i("wsq", "连接成功" + connected);
			}
		}
	};

	/**
	 * Same check as runnable, but for a connect started from a search result, so it also closes
	 * the progress dialog shown in onActivityResult. DISMISS_PD cancels it early once a battery
	 * reading arrives.
	 */
	Runnable runnable2 = new Runnable() {

		@Override
		public void run() {
			if (!connected) {
				if (pd != null) {
					pd.dismiss();
				}
				Intent intent = new Intent(Constant.BROADCAST_RED_BALL);
				sendBroadcast(intent);
				Intent intent2 = new Intent(Constant.BROADCAST_CONNECT_RESET);
				sendBroadcast(intent2);

				if (new NetUitls().isNetworkAvailable(MainActivity.this)) {
					if (btnLoginRegister.getText().equals(getString(R.string.logout))) {
						sendMeasureStatu(0);
					}
				}
				ToastUtils.showToast(getString(R.string.connect_time_out), MainActivity.this);
				handler.removeCallbacks(runnable2);
				Log.i("wsq", "连接失败" + connected);
			} else {
				if (pd != null) {
					pd.dismiss();
				}
				Intent intent = new Intent(Constant.BROADCAST_BLUE_BALL);
				sendBroadcast(intent);
				Intent intent2 = new Intent(Constant.BROADCAST_CONNECT_SUCCESS);
				sendBroadcast(intent2);

				if (new NetUitls().isNetworkAvailable(MainActivity.this)) {
					if (btnLoginRegister.getText().equals(getString(R.string.logout))) {
						sendMeasureStatu(1);
					}
				}
				handler.removeCallbacks(runnable2);
				Log.i("wsq", "连接成功" + connected);
			}
		}
	};

	/**
	 * Central dispatcher for Bluetooth and app broadcasts. A receiver registered this way runs on
	 * the main thread, so each branch may touch views and the shared fields directly.
	 */
	private BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("ACTION_GATT_CONNECTED".equals(action)) {
				Log.i("wsq", "GATT server 连接成功");

				// Nothing is saved here until a device has been picked from the search screen.
				if (isSearchMac) {
					currentDeviceMac = deviceAddress;
					addressEditor.putString("address", currentDeviceMac);
					addressEditor.putString("deviceName", deviceName);
					addressEditor.commit();
				}

			} else if ("com.pgt.bracelet_s2.BluetoothLeService.WRITE_TIME".equals(action)) {
				// Two-byte payload written to the interval characteristic: byte 0 stays 0 from
				// array initialisation and byte 1 is 0x09.
				byte[] content = new byte[2];
				content[1] = 0x09;
				Log.i("wsq", "开始设置读取历史温度计条数");
				bluetoothBleService.writeDataByUUID(
						BlueToothUUID.UUID_NOTIFY_INTERVAL_R_W, content);

				
			} else if ("com.pgt.bracelet_s2.BluetoothLeService.WRITE_IMEDIATE".equals(action)) {// 设置实时测量体温广播

				// Requests the battery characteristic. onReceiveBattery below handles battery data
				// and then asks for the temperature characteristic.
				bluetoothBleService.readDataByUUID(BlueToothUUID.UUID_BATTERY_POWER_R);
				
		
			} else if ("com.pgt.bracelet_s2.BluetoothLeService.WRITE_MEASURE".equals(action)) {// 设置测量体温广播，不做处理

			} else if ("ACTION_GATT_DISCONNECTED".equals(action)) {
				Log.i("wsq", "GATT server 没有连接");
				// In scan mode the countdown timer drops the link itself after setting isScan, so
				// this disconnect is ignored and connected stays as it was.
				if (!isScan) {
					connected = false;
					Intent intent2 = new Intent(Constant.BROADCAST_CONNECT_RESET);
					sendBroadcast(intent2);
					Intent intent3 = new Intent(Constant.BROADCAST_RED_BALL);
					sendBroadcast(intent3);
					handler.removeCallbacks(runnable);
					showToast(getString(R.string.connect_break));
				}

			} else if ("ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				Log.i("wsq", "发现gatt 服务");


				// Sends the phone's current time to the device before installing the callbacks
				// that decode its readings.
				BluetoothDeviceSet.setCurrentTime(new Date(), bluetoothBleService);

				bluetoothBleService
						.setBlueToothTempInterface(new BlueToothTempInterface() {

							@Override
							public void writeComplete(
									BluetoothGattCharacteristic characteristic) {
								Log.i("wsq", "完成写入数据！");

							}

							@Override
							public void readComplete(BluetoothGattCharacteristic characteristic) {

								// Keeps the temperature characteristic when it is the one read;
								// other reads are not stored.
								if (BlueToothUUID.UUID_TEMPERATURE_R
										.equals(characteristic.getUuid())) {
									myCharacteristic = characteristic;

								}

							}

							@Override
							public void onReceiveTemp(byte[] tempData, boolean havaData) {
								// & binds tighter than ^, so each byte is masked to 0..255 and
								// then XORed with 0xA5, and the hex string round trip gives back
								// the same int. For example, bytes 0xA5 and 0xA4 become 0 and 1,
								// and 0 + 1 + 255 = 256.
								String tempstr = Integer
										.toHexString(tempData[0] & 0xFF ^ 0xA5);
								String tempstr2 = Integer
										.toHexString(tempData[1] & 0xFF ^ 0xA5);

								int currentTemp = Integer.valueOf(tempstr, 16) + Integer.valueOf(tempstr2, 16) + 255;

								// The reading is broadcast only when havaData is true. It is also
								// queued for upload when logged in and online, subject to the
								// 31..42 range check in sendTempToServer.
								if (havaData) {
									Intent intent = new Intent(
											Constant.BROADCAST_CURTEMP);
									intent.putExtra("curTemp", currentTemp);
									sendBroadcast(intent);
									Log.i("wsq", "main:" + currentTemp);
									if (btnLoginRegister
											.getText()
											.equals(getString(R.string.logout))) {
										if (new NetUitls()
												.isNetworkAvailable(MainActivity.this)) {

											sendTempToServer(currentTemp);

										}
									}

								}
							}

							@Override
							public void onReceiveBattery(byte[] batteryData,
									boolean havaData) {
								// Every battery reading reports status 1 when logged in and
								// online, and sends BLUE_BALL and CONNECT_SUCCESS, even when
								// havaData is false.
								if (new NetUitls().isNetworkAvailable(MainActivity.this)) {
									if (btnLoginRegister.getText().equals(
											getString(R.string.logout))) {
										sendMeasureStatu(1);
									}
								}

								Intent intent = new Intent(
										Constant.BROADCAST_BLUE_BALL);
								sendBroadcast(intent);
								Intent intent2 = new Intent(
										Constant.BROADCAST_CONNECT_SUCCESS);
								sendBroadcast(intent2);
								// Masks the first byte to 0..255, and the decimal string round
								// trip leaves it unchanged, so byte 0x64 gives 100.
								int battery = Integer.valueOf(""+(batteryData[0] & 0xFF), 10);

								if (havaData) {
									Intent intent3 = new Intent(
											Constant.BROADCAST_BATTERY);
									intent3.putExtra("battery", battery);
									sendBroadcast(intent3);
									// This is the only place connected becomes true, so the
									// timeout runnables count a link as made only after battery
									// data has arrived.
									connected = true;
									Log.i("wsq", "connected");
								}
								
								// Closes the search progress dialog and cancels its pending
								// timeout, then asks for the temperature characteristic.
								handler2.sendEmptyMessage(DISMISS_PD);
								bluetoothBleService.readDataByUUID(BlueToothUUID.UUID_TEMPERATURE_R);
								
							}

							@Override
							public void readHisTempComplete(BluetoothGattCharacteristic characteristic) {
								Log.i("wsq", "历史数据读完！");
								// The end of the stored readings starts the 60-second live
								// polling.
								countDownTimer.start();
								
							}

							@Override
							public void onReceiveHisTemp(byte[] tempHisData,boolean signal) {
								Log.v("temp", "开始读历史温度");
								// Record layout as read here: bytes 2 and 3 complete a date whose
								// year comes from the phone's current calendar, bytes 4 and 5 form
								// the time, and bytes 6 to 15 hold five value pairs.
								Calendar cal = Calendar.getInstance(TimeZone.getDefault());
								int nYear = cal.get(Calendar.YEAR);
								String date = String.format("%d", nYear);
								date += String.format("-%02d",tempHisData[2]);
								date += String.format("-%02d", tempHisData[3]);
								// Computed as b4 * 60 + b5, so bytes 8 and 30 give 510.
								int time = tempHisData[4] * 60 + tempHisData[5];
								Log.v("temp", "历史温度时间:"+date+":"+time);
								String strTemp = String.format("-%02d", tempHisData[6]);
								strTemp += String.format("-%02d", tempHisData[7]);
								strTemp += String.format("-%02d", tempHisData[8]);
								strTemp += String.format("-%02d", tempHisData[9]);
								strTemp += String.format("-%02d", tempHisData[10]);
								strTemp += String.format("-%02d", tempHisData[11]);
								strTemp += String.format("-%02d", tempHisData[12]);
								strTemp += String.format("-%02d", tempHisData[13]);
								strTemp += String.format("-%02d", tempHisData[14]);
								strTemp += String.format("-%02d", tempHisData[15]);
								Log.v("temp", "历史温度值:"+strTemp);
								int[] num = new int[5];
								// Each pair is summed plus 255 as in the live reading, but here
								// the signed Java bytes are used directly, without the 0xFF mask
								// or the XOR.
								num[0] = tempHisData[6] + tempHisData[7] + 255;
								num[1] = tempHisData[8] + tempHisData[9] + 255;
								num[2] = tempHisData[10] + tempHisData[11] + 255;
								num[3] = tempHisData[12] + tempHisData[13] + 255;
								num[4] = tempHisData[14] + tempHisData[15] + 255;
								Log.v("temp", "历史温度值为:" + num[0] + "-" + num[1] + "-" + num[2] + "-" + num[3] + "-" + num[4]);
								// Integer average of the five values, truncated: 360, 361, 362,
								// 363 and 365 sum to 1811 and give 362.
								int ntemp = (num[0] + num[1] + num[2] + num[3] + num[4]) / 5;
								TemperatureTableDao dao = new TemperatureTableDao(MainActivity.this);
								Temperature temperature = new Temperature();
								temperature.setTemp(ntemp);
								temperature.setDate(date);
								temperature.setTime(time);
								// Stored rows carry user id -1 rather than a logged-in user's id.
								temperature.setUserId(-1);
								dao.InsertTemp(temperature);
								
								// Reads the temperature characteristic again after each stored
								// record.
								bluetoothBleService.readDataByUUID(BlueToothUUID.UUID_TEMPERATURE_R);

							}
						});

			} else if (Constant.BROADCAST_CONNECT.equals(action)) {
				// The literal string "null" marks "not saved", because it is the default passed to
				// getString.
				deviceAddress = getSharedPreferences("mac", Context.MODE_PRIVATE).getString("address", "null");
				if (deviceAddress.equals("null")) {
					Intent intent2 = new Intent(Constant.BROADCAST_RED_BALL);
					sendBroadcast(intent2);
					Intent intent3 = new Intent(Constant.BROADCAST_CONNECT_RESET);
					sendBroadcast(intent3);
					ToastUtils.showToast(getString(R.string.connect_fail), MainActivity.this);
				} else {
					// initialize is called again before each connect. A false result sends
					// RED_BALL and CONNECT_FAIL without any server call.
					if (bluetoothBleService.initialize()) {
						boolean result = bluetoothBleService.connect(deviceAddress);
						if (result) {
							if (connected) {
								Intent intent3 = new Intent(Constant.BROADCAST_BLUE_BALL);
								sendBroadcast(intent3);
								Intent intent2 = new Intent(Constant.BROADCAST_CONNECT_SUCCESS);
								sendBroadcast(intent2);

								if (new NetUitls().isNetworkAvailable(MainActivity.this)) {
									if (btnLoginRegister.getText().equals(getString(R.string.logout))) {
										sendMeasureStatu(1);
									}
								}

							} else {
								// Not yet connected, so runnable decides the outcome 15 s later.
								handler.postDelayed(runnable, 15000);
							}
						} else {
							Intent intent2 = new Intent(Constant.BROADCAST_RED_BALL);
							sendBroadcast(intent2);
							Intent intent3 = new Intent(Constant.BROADCAST_CONNECT_RESET);
							sendBroadcast(intent3);

							if (new NetUitls().isNetworkAvailable(MainActivity.this)) {
								if (btnLoginRegister.getText().equals(getString(R.string.logout))) {
									sendMeasureStatu(0);
								}
							}
						}
					} else {
						Intent intent2 = new Intent(Constant.BROADCAST_RED_BALL);
						sendBroadcast(intent2);
						Intent intent3 = new Intent(Constant.BROADCAST_CONNECT_FAIL);
						sendBroadcast(intent3);
					}
				}
			} else if (Constant.BROADCAST_DISCONNECT.equals(action)) {
				// Manual disconnect: drop the link, leave scan mode, stop the polling timer, and
				// report status 0 when logged in and online.
				if (bluetoothBleService.isConnected()) {
					bluetoothBleService.disconnect();
				}
				connected = false;
				if (isScan) {
					bluetoothAdapter.stopLeScan(leScanCallback);
					isScan = false;
				}

				Intent intent3 = new Intent(Constant.BROADCAST_RED_BALL);
				sendBroadcast(intent3);
				Intent intent2 = new Intent(Constant.BROADCAST_CONNECT_RESET);
				sendBroadcast(intent2);

				
				Log.i("temp", "断开连接");
				countDownTimer.cancel();

				if (new NetUitls().isNetworkAvailable(MainActivity.this)) {
					if (btnLoginRegister.getText().equals(getString(R.string.logout))) {
						sendMeasureStatu(0);
					}
				}

			}
		}
	};

	/**
	 * Fires onTick about once a second for 60 s, so roughly 60 live-temperature reads follow the
	 * end of the stored readings. It is cancelled on BROADCAST_DISCONNECT and in onDestroy.
	 */
	CountDownTimer countDownTimer = new CountDownTimer(60000, 1000) {

		@Override
		public void onTick(long millisUntilFinished) {
			bluetoothBleService.readDataByUUID(BlueToothUUID.UUID_IMMEDIATE_TEMPERATURE_R);
		}

		@Override
		public void onFinish() {
			// isScan is set before disconnect, so a following ACTION_GATT_DISCONNECTED is ignored.
			// Scanning then starts through handler2.
			isScan = true;
			bluetoothBleService.disconnect();
			handler2.sendEmptyMessage(SCAN_BLUETOOTH);
			
		}
	};

	/**
	 * Static reference set by serviceConnection and cleared on service disconnect and in
	 * onDestroy. The receiver, the timer and the callbacks call it directly, so they assume the
	 * binding is in place.
	 */
	public static BluetoothLeService bluetoothBleService;
	private final ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			bluetoothBleService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			bluetoothBleService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			// If Bluetooth cannot be initialised, the activity finishes.
			if (!bluetoothBleService.initialize()) {
				Log.i("wsq", "Unable to initialize Bluetooth");
				finish();
			}

		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Dispatches on resultCode, not requestCode, so each result screen is told apart by the
		// code it returns.
		switch (resultCode) {
		case Constant.USER_REGISTER_RESULTCODE:
			user = new User();
			// The fresh User is replaced by the "user2" extra, which may be null. Only a non-null
			// user updates the avatar, the name and the stored userId.
			user = (User) data.getSerializableExtra("user2");
			if (user != null) {

				// The avatar is decoded from the file path that user.getBuffer() returns.
				Bitmap bitmap = BitmapFactory.decodeFile(user.getBuffer());
				imgUserHead.setImageBitmap(bitmap);
				txtUserName.setText(user.getUserName());
				SharedPreferences.Editor editor = getSharedPreferences("user", MODE_PRIVATE).edit();
				editor.putInt("userId", user.getUserId());
				editor.commit();

			}

			break;

		case Constant.SEARCH_DEVICE_RESULTCODE:
			deviceName = data
					.getStringExtra(MainActivity.EXTRAS_DEVICE_NAME);
			deviceAddress = data
					.getStringExtra(MainActivity.EXTRAS_DEVICE_ADDRESS);
			// Marks the address as picked from search, so ACTION_GATT_CONNECTED saves it for later
			// reconnects.
			isSearchMac = true;
			Log.i("wsq", "准备连接");
			if (bluetoothBleService != null) {
				pd = new ProgressDialog(MainActivity.this);
				pd.setCancelable(false);
				pd.setMessage(getString(R.string.is_to_connect));
				pd.show();
				// If connect returns true and connected is already set, the attempt finishes at
				// once. Otherwise runnable2 decides after 15 s, and the battery callback can end
				// it sooner through DISMISS_PD.
				final boolean result = bluetoothBleService.connect(deviceAddress);
				if (result) {
					if (connected) {
						pd.dismiss();
						Intent intent = new Intent(Constant.BROADCAST_BLUE_BALL);
						sendBroadcast(intent);
						Intent intent2 = new Intent(Constant.BROADCAST_CONNECT_SUCCESS);
						sendBroadcast(intent2);

						if (new NetUitls().isNetworkAvailable(MainActivity.this)) {
							if (btnLoginRegister.getText().equals(getString(R.string.logout))) {
								sendMeasureStatu(1);
							}
						}

					} else {
						handler.postDelayed(runnable2, 15000);
					}
				}
			}
			break;

		case Constant.USER_LOGIN_RESULTCODE:
			if (data.getBooleanExtra("isSuccess", false)) {
				btnLoginRegister.setText(R.string.logout);
				user = new User();
				user.setUserName(data.getStringExtra("userName"));
				user.setUserId(data.getIntExtra("userId", 0));
				txtUserName.setText(data.getStringExtra("userName"));
				SharedPreferences.Editor editor = getSharedPreferences("UserIsLogin", MODE_PRIVATE).edit();
				editor.putInt("isLogin", 1);
				editor.commit();
			}
			break;
		}
	}

	/**
	 * Message codes for handler2, which runs these steps on the main thread for worker threads and
	 * callbacks.
	 */
	private int UPDATE_LOGOUT = 1000;
	private int CLOSE_DRAWER = 1001;
	private int SCAN_BLUETOOTH = 1002;
	private int DISMISS_PD = 1003;

	/**
	 * Created on the main thread, so its messages run there. The logout worker, the timer and the
	 * Bluetooth callbacks use it for UI changes.
	 */
	Handler handler2 = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == UPDATE_LOGOUT) {
				txtUserName.setText(R.string.p_login);
				btnLoginRegister.setText(R.string.login_register);
				SharedPreferences.Editor editor = getSharedPreferences("UserIsLogin", MODE_PRIVATE).edit();
				editor.putInt("isLogin", 0);
				editor.commit();
			} else if (msg.what == CLOSE_DRAWER) {
				drawerLayout.closeDrawers();
			} else if (msg.what == SCAN_BLUETOOTH) {
				onScan();
			} else if(msg.what == DISMISS_PD){
				if (pd != null) {
					pd.dismiss();
				}
				handler.removeCallbacks(runnable2);
				
			}else if(msg.what == 1004){
				// The literal code 1004 stops the LE scan, and code 10 shows the Bluetooth hint.
				bluetoothAdapter.stopLeScan(leScanCallback);
			}else if(msg.what == 10){
				showHint();
			}
		};
	};

	/**
	 * Builds a two-button dialog and keeps it in dialog so onDestroy can dismiss it.
	 */
	protected void showHint() {

		dialog = new Dialog(this);

		AlertDialog.Builder builder = new AlertDialog.Builder(
				MainActivity.this);

		builder.setTitle(R.string.hint);
		builder.setMessage(R.string.hint4);

		// The positive slot carries the cancel label and only closes the dialog. The negative slot
		// carries the ok label and opens the system Bluetooth settings.
		builder.setPositiveButton(R.string.cancelBtn,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});

		builder.setNegativeButton(R.string.okBtn,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
						startActivity(intent);

					}
				});

		// builder.show replaces the plain Dialog created above, so dialog holds the alert actually
		// on screen.
		dialog = builder.show();
	}

	/**
	 * Long-lived worker that sends at most one temperature per second. url, temp and userId are
	 * handed over through setData before isPause is cleared.
	 */
	private class MyThread extends Thread {

		String url;
		float temp;
		int userId;

		public MyThread() {// 无参构造方法

		}

		/**
		 * If called again before the worker has sent, the newer values overwrite the older ones,
		 * so only the latest reading is uploaded.
		 */
		public void setData(String url, float temp, int userId) {
			this.url = url;
			this.temp = temp;
			this.userId = userId;
		}

		/**
		 * Checks isPause every 1000 ms and sends a pending upload with the blocking web call.
		 */
		public void run() {
			while (true) {
				if (isPause == false) {
					String strJson = new WebContentUtils(MainActivity.this)
							.webSendTempToServer(url, temp, userId);
					Log.i("web", "发送体征数据:" + userId + ":" + strJson);
					// Set after the send even when the reply is null or an error, so a failed
					// upload is not retried.
					isPause = true;
				}
				try {
					sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}

			}
		}
	}

	/**
	 * Takes a temperature in tenths and uploads it only when it lies between 31.0 and 42.0
	 * inclusive. For example, 365 becomes 36.5 and is sent, while 425 becomes 42.5 and is dropped.
	 */
	public void sendTempToServer(int temp) {

		float fTemp = (float) (((float) temp) / 10.0);
		if (fTemp > 42 || fTemp < 31) {
			
		} else {
			int userId = getSharedPreferences("UserLoginMsg", MODE_PRIVATE).getInt("userId", 0);
			String userToken = getSharedPreferences("UserLoginMsg", MODE_PRIVATE).getString("userToken", "");
			int type = 0;
			// The server path is /sendSignData/type/userId/token with type fixed at 0. If none are
			// stored, userId 0 and an empty token are used.
			String url = Constant.DATA_SERVICE_IP_PORT + "/sendSignData/" + type + "/" + userId + "/" + userToken;
			// setData must come before clearing isPause, or the worker could send the previous url
			// and value.
			myThread.setData(url, fTemp, userId);
			isPause = false;
		}

	}

	/**
	 * Reports the measuring status to the user service, 1 after a connection is confirmed and 0
	 * after a failure or disconnect, on a fresh thread for each call. The same userId fills both
	 * id slots of the path.
	 */
	public void sendMeasureStatu(int measureStatu) {
		int userId = getSharedPreferences("UserLoginMsg", MODE_PRIVATE).getInt("userId", 0);
		String userToken = getSharedPreferences("UserLoginMsg", MODE_PRIVATE).getString("userToken", "");
		int soureId = userId;
		String url = Constant.USER_SERVICE_IP_PORT + "/updateIsMeasure/" + measureStatu + "/" + soureId + "/" + userId + "/" + userToken;
		// The logged URL leaves out the token.
		Log.i("web", "测量状态url:" + Constant.USER_SERVICE_IP_PORT + "/updateIsMeasure/" + measureStatu + "/" + soureId + "/" + userId);
		new Thread() {
			public void run() {
				// Looper.prepare lets showToast build a Toast on this worker. Looper.loop then
				// blocks the thread until the looper is quit, with ToastUtils.quitLooperLater
				// called just before.
				Looper.prepare();
				String strJson = new WebContentUtils(MainActivity.this).webUpdateMeasureStatu(url);
				Log.i("web", "上传测量状态:" + strJson);
				// A null reply from the web call shows the network-error toast.
				if (strJson == null) {
					showToast(getString(R.string.net_unnormal));
				}
				ToastUtils.quitLooperLater();
				Looper.loop();
			};
		}.start();
	}

	public void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Starts a thread that restarts the LE scan every second while isScan is true, and clearing
	 * isScan ends the loop within about a second. A match in leScanCallback stops the current
	 * scan, but the loop starts it again on its next pass.
	 */
	public void onScan() {

		new Thread() {
			@Override
			public void run() {
				while (isScan) {
					if(isScan){
						// Synchronizes on a string literal, which Java interns, so the lock is
						// shared with any other code in the process that synchronizes on the same
						// literal.
						synchronized ("accessibility") {
							bluetoothAdapter.stopLeScan(leScanCallback);
							bluetoothAdapter.startLeScan(leScanCallback);
						}
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();

	}

	/**
	 * Reads the temperature from the saved device's advertisements while in scan mode, without a
	 * GATT connection.
	 */
	private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

		@SuppressLint("NewApi")
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			Log.i("temp", "广播获取"+device.getAddress()+":"+deviceAddress);
			// Only the device whose address equals deviceAddress counts. deviceAddress is null
			// until a search result or a connect broadcast sets it, and while it is null no
			// address matches.
			if (device.getAddress().equals(deviceAddress)) {
				bluetoothAdapter.stopLeScan(this);
				// Bytes 5 and 6 of the scan record are decoded as in onReceiveTemp: masked, XORed
				// with 0xA5, and summed plus 255.
				String tempstr = Integer.toHexString(scanRecord[5] & 0xFF ^ 0xA5);// 温度1
				String tempstr2 = Integer.toHexString(scanRecord[6] & 0xFF ^ 0xA5);// 温度2

				
				Integer.toHexString(scanRecord[2] & 0xFF);
				Integer.toHexString(scanRecord[3] & 0xFF);
				Integer.toHexString(scanRecord[4] & 0xFF);

				currentTemp = Integer.parseInt(tempstr, 16)
						+ Integer.parseInt(tempstr2, 16) + 255;
				Log.i("temp", "当前广播获取的温度是:"+currentTemp);

				Intent intent = new Intent(Constant.BROADCAST_CURTEMP);
				intent.putExtra("curTemp", currentTemp);
				sendBroadcast(intent);
				// Uploaded only when logged in and online, and still subject to sendTempToServer's
				// range check.
				if (btnLoginRegister.getText().equals(getString(R.string.logout))) {
					if (new NetUitls().isNetworkAvailable(MainActivity.this)) {
						sendTempToServer(currentTemp);
					}
				}
			}
		}
	};

}
