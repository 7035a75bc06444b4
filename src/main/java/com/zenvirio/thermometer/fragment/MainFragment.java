/*
 * Hosts the home screen: a header with a menu button, a device icon, a title, and battery and
 * device-id labels, above a ViewPager holding a current-measure page and a trend page. Most UI
 * changes go through one Handler keyed by message codes 1 to 6. Page selection posts 1 or 2 to
 * change the title, the menu button posts 3 to open the drawer, and broadcasts post 4 or 5 to
 * switch pages, or 6 after storing a battery level. The receiver is registered in
 * onActivityCreated and unregistered in onDestroy, so it stays live while the fragment is paused.
 */
package com.zenvirio.thermometer.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvirio.thermometer.R;
import com.zenvirio.thermometer.activity.MainActivity;
import com.zenvirio.thermometer.activity.SearchDeviceDialogActivity;
import com.zenvirio.thermometer.adapter.MyFragmentViewPagerAdapter;
import com.zenvirio.thermometer.global.Constant;

import java.util.ArrayList;
import java.util.List;

/**
 * 主页
 *
 */

@SuppressLint("ValidFragment")
public class MainFragment extends Fragment implements View.OnClickListener{

	private Button btnHome;
	private ImageView imgHead;
	 /**
	  * Static, so it is shared by every instance and points at the ball view from the most recent
	  * initView call.
	  */
	 public static ImageView imgBall;
	private TextView title;
	public TextView txtBattery;

	public TextView txtDeviceId;
	
	
	MyFragmentViewPagerAdapter fragmentViewPagerAdapter;
	private ViewPager viewPager;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_main, container, false);
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// onReceive runs on the main thread, so no broadcast is handled before initView below
		// finishes, even though the receiver is registered first.
		getActivity().registerReceiver(receiver, makeGattUpdateIntentFilter());
		initView();
	}

	
	/**
	 * The list order sets the page indexes: 0 is the current measure and 1 is the trend, which
	 * handler codes 4 and 5 rely on.
	 */
	List<Fragment> fragments = new ArrayList<Fragment>();

	private void initView() {
		btnHome = (Button) getView().findViewById(R.id.btn_home);
		btnHome.setOnClickListener(this);
		imgHead = (ImageView) getView().findViewById(R.id.img_head);
		imgHead.setOnClickListener(this);
		 imgBall = (ImageView) getView().findViewById(R.id.img_ball);
		title = (TextView) getView().findViewById(R.id.txt_tip);
		txtBattery = (TextView) getView().findViewById(R.id.txt_battery);
		txtDeviceId = (TextView) getView().findViewById(R.id.txt_deviceId);
		// The literal string "null" is the default that marks "no device saved yet".
		String macAddress = getActivity().getSharedPreferences("mac", Context.MODE_PRIVATE).getString("address", "null");
		String deviceName = getActivity().getSharedPreferences("mac", Context.MODE_PRIVATE).getString("deviceName", "iDoc");
		if(!macAddress.equals("null")){
			String[] macArray = macAddress.split(":");
			// Takes the last three MAC octets, so the address must split into at least six parts;
			// for example "AA:BB:CC:DD:EE:FF" with the default name gives the label "iDoc-DDEEFF".
			String deviceId = macArray[3] + macArray[4] + macArray[5];
			if(deviceId != null){
				txtDeviceId.setText(deviceName + "-" + deviceId);
			}
		}
		
		CurrentMeasureFragment cFragment = new CurrentMeasureFragment();
		ThermometerTendFragment tFragment = new ThermometerTendFragment();
		fragments.add(cFragment);
		fragments.add(tFragment);
		viewPager = (ViewPager) getView().findViewById(R.id.content_viewpage);
		fragmentViewPagerAdapter = new MyFragmentViewPagerAdapter(getChildFragmentManager(), fragments, viewPager);
		fragmentViewPagerAdapter.setOnExtraChangeListener(new MyFragmentViewPagerAdapter.OnExtraPageChangeListener() {			
			@Override
			public void onExtraPageSelected(int i) {
				// Page 0 maps to code 1 (the measuring title) and page 1 to code 2 (the trend
				// title); other indexes change nothing.
				if(i == 0){
					handler.sendEmptyMessage(1);
				}else if(i == 1){
					handler.sendEmptyMessage(2);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_home:
			handler.sendEmptyMessage(3);
			break;
		case R.id.img_head:
			Intent intent = new Intent(getActivity(), SearchDeviceDialogActivity.class);
			startActivityForResult(intent, Constant.SEARCH_DEVICE_REQUESTCODE);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Constant.BROADCAST_BATTERY.equals(action)) {
				// The level is stored in a field before posting code 6, because the handler reads
				// it from there; a missing extra counts as 0.
				battery = intent.getIntExtra("battery", 0);
				handler.sendEmptyMessage(6);
			} else if (Constant.BROADCAST_RIGHT_ARROW.equals(action)) {
				handler.sendEmptyMessage(4);
			} else if (Constant.BROADCAST_LEFT_ARROW.equals(action)) {
				handler.sendEmptyMessage(5);
			} else if (Constant.BROADCAST_BLUE_BALL.equals(action)) {
				// The ball colour is set directly, without a handler message, since onReceive
				// already runs on the main thread.
				imgBall.setImageResource(R.drawable.blue_ball);
			} else if (Constant.BROADCAST_RED_BALL.equals(action)) {
				imgBall.setImageResource(R.drawable.red_ball);
			}
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		// This pairs with the registration in onActivityCreated; the receiver must be unregistered
		// before the activity goes away.
		getActivity().unregisterReceiver(receiver);
		super.onDestroy();
	}

	int battery;
	/**
	 * Created at construction on the main thread, so messages run on the main looper, where
	 * touching views is allowed.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				title.setText(R.string.temp_measure);
			} else if (msg.what == 2) {
				title.setText(R.string.body_temp_tend);
			} else if (msg.what == 3) {
				// Opens the drawer through MainActivity's static drawerLayout field, so that
				// activity must have set it.
				MainActivity.drawerLayout.openDrawer(Gravity.LEFT);
			} else if (msg.what == 4) {
				viewPager.setCurrentItem(1);
			} else if (msg.what == 5) {
				viewPager.setCurrentItem(0);
				Log.i("wsq", "收到");
			}else if(msg.what == 6){
				txtBattery.setText(battery + "%");
				// Levels below 10 get the low background; for example 9 is low and 10 is high.
				if(battery < 10){
					txtBattery.setBackgroundResource(R.drawable.battery_low);
				}else{
					txtBattery.setBackgroundResource(R.drawable.battery_high);
				}
				// Preferences are read again on each battery update, so the label follows a newly
				// saved device without recreating the fragment.
				String macAddress = getActivity().getSharedPreferences("mac", Context.MODE_PRIVATE).getString("address", "null");
				String deviceName = getActivity().getSharedPreferences("mac", Context.MODE_PRIVATE).getString("deviceName", "iDoc");
				if(!macAddress.equals("null")){
					String[] macArray = macAddress.split(":");
					String deviceId = macArray[3] + macArray[4] + macArray[5];
					txtDeviceId.setText(deviceName + "-" + deviceId);
				}
			}
		}
	};
	
	

	/**
	 * Lists exactly the five actions that the receiver distinguishes.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Constant.BROADCAST_BATTERY);
		intentFilter.addAction(Constant.BROADCAST_RIGHT_ARROW);
		intentFilter.addAction(Constant.BROADCAST_LEFT_ARROW);
		intentFilter.addAction(Constant.BROADCAST_RED_BALL);
		intentFilter.addAction(Constant.BROADCAST_BLUE_BALL);
		return intentFilter;
	}
	
	public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
	
}
