/*
 * Shows two swipeable pages for one online user, a current-measurement page and a trend page,
 * under a header whose title follows the selected page. On creation it takes the user name and id
 * from the launching intent, shows the name and saves the id in the "Online_userId" preferences.
 * While the activity is resumed, a broadcast receiver turns the pages on left-arrow and
 * right-arrow broadcasts.
 */
package com.zenvirio.thermometer.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvirio.thermometer.R;
import com.zenvirio.thermometer.adapter.MyFragmentViewPagerAdapter;
import com.zenvirio.thermometer.fragment.OnlineCurrentMeasureFragment;
import com.zenvirio.thermometer.fragment.OnlineThermometerTendFragment;
import com.zenvirio.thermometer.global.Constant;

import java.util.ArrayList;
import java.util.List;

public class OnlineTempratureActivity extends FragmentActivity implements
		View.OnClickListener {
	private Button btnHome;
	private TextView txtBack;
	private ImageView imgHead;
	/**
	 * Static, so it can be reached without a reference to the activity; each onCreate replaces it
	 * with the newest instance's view.
	 */
	public static ImageView imgBall;
	private TextView title;
	public TextView txtBattery;
	public TextView txtDeviceId;

	private ViewPager viewPager;
	/**
	 * Order here fixes the page indexes: 0 is the current measure page and 1 is the trend page,
	 * which the title listener and the broadcast receiver both rely on.
	 */
	List<Fragment> fragments = new ArrayList<Fragment>();

	MyFragmentViewPagerAdapter fragmentViewPagerAdapter;
	int userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_main);
		initView();
	}

	private void initView() {

		// 顶部初始化
		btnHome = (Button) findViewById(R.id.btn_home);
		btnHome.setVisibility(View.INVISIBLE);
		txtBack = (TextView) findViewById(R.id.txt_back);
		txtBack.setVisibility(View.VISIBLE);
		txtBack.setOnClickListener(this);
		imgHead = (ImageView) findViewById(R.id.img_head);
		imgHead.setVisibility(View.INVISIBLE);
		imgBall = (ImageView) findViewById(R.id.img_ball);
		imgBall.setVisibility(View.INVISIBLE);
		title = (TextView) findViewById(R.id.txt_tip);
		txtBattery = (TextView) findViewById(R.id.txt_battery);
		txtBattery.setVisibility(View.INVISIBLE);

		txtDeviceId = (TextView) findViewById(R.id.txt_deviceId);
		txtDeviceId.setText(getIntent().getStringExtra("userName"));

		// Defaults to 0 when the intent carries no "userId" extra, and that 0 is then stored as
		// well.
		userId = getIntent().getIntExtra("userId", 0);
		SharedPreferences.Editor editor = getSharedPreferences(
				"Online_userId", MODE_PRIVATE).edit();
		editor.putInt("userId", userId);
		// commit() writes synchronously, so the id is saved before the pages are built below.
		editor.commit();

		// 下方初始化
		OnlineCurrentMeasureFragment currentMeasureFragment = new OnlineCurrentMeasureFragment();
		OnlineThermometerTendFragment thermometerTendFragment = new OnlineThermometerTendFragment();

		fragments.add(currentMeasureFragment);
		fragments.add(thermometerTendFragment);

		viewPager = (ViewPager) findViewById(R.id.content_viewpage);
		// The adapter is given the pager itself along with the page list.
		fragmentViewPagerAdapter = new MyFragmentViewPagerAdapter(
				getSupportFragmentManager(), fragments, viewPager);
		fragmentViewPagerAdapter
				.setOnExtraChangeListener(new MyFragmentViewPagerAdapter.OnExtraPageChangeListener() {
					// Index 0 sets the measurement title and 1 the trend title; any other index
					// leaves the title unchanged.
					public void onExtraPageSelected(int i) {
						if (i == 0) {
							title.setText(R.string.temp_measure);
						} else if (i == 1) {
							title.setText(R.string.body_temp_tend);
						}
					}
				});
	}

	/**
	 * A right-arrow broadcast moves to page 1 and a left-arrow one to page 0; other actions are
	 * ignored.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (Constant.BROADCAST_RIGHT_ARROW_ONLINE.equals(action)) {
				viewPager.setCurrentItem(1);
			} else if (Constant.BROADCAST_LEFT_ARROW_ONLINE.equals(action)) {
				viewPager.setCurrentItem(0);
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Registered only between onResume and onPause, so broadcasts that arrive while the
		// activity is paused are not received.
		registerReceiver(receiver, makeGattUpdateIntentFilter());
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(receiver);
	}

	/**
	 * Holds exactly the two actions the receiver branches on; a new action added here needs its
	 * own branch there.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Constant.BROADCAST_RIGHT_ARROW_ONLINE);
		intentFilter.addAction(Constant.BROADCAST_LEFT_ARROW_ONLINE);
		return intentFilter;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txt_back:
			onBackPressed();
			finish();
			break;
		}
	}

}
