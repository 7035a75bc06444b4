/*
 * A menu screen that sends the user to the user data, user query, history and device management
 * screens. initView binds each menu row and the back text to onClick. It also reads the
 * "isLogined" extra, which only the user data screen receives.
 */
package com.zenvirio.thermometer.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvirio.thermometer.R;

public class UserMsgActivity extends Activity implements View.OnClickListener {

	private TextView txtOne,txtTwo,txtTitle;
	private LinearLayout layoutUserData,layoutQuery,layoutLookHis,layoutDeviceManage,layoutUpdatePwd;
	/**
	 * Taken from the launching intent; -1 when the extra is missing.
	 */
	int isLogined;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_user_message2);
		initView();
	}


	private void initView() {
		txtOne = (TextView) findViewById(R.id.txt_one);
		txtOne.setText(R.string.txt_back);
		txtOne.setOnClickListener(this);
		txtTitle = (TextView) findViewById(R.id.txt_tip);
		txtTitle.setText(R.string.user_msg);
		txtTwo = (TextView) findViewById(R.id.txt_two);
		// INVISIBLE rather than GONE keeps the slot's space in the title bar while hiding the
		// unused action.
		txtTwo.setVisibility(View.INVISIBLE);
		
		layoutUserData = (LinearLayout) findViewById(R.id.layout_user_data);
		layoutUserData.setOnClickListener(this);
		layoutQuery = (LinearLayout) findViewById(R.id.layout_query);
		layoutQuery.setOnClickListener(this);
		layoutLookHis = (LinearLayout) findViewById(R.id.layout_look_his);
		layoutLookHis.setOnClickListener(this);
		layoutDeviceManage = (LinearLayout) findViewById(R.id.layout_device_manage);
		layoutDeviceManage.setOnClickListener(this);
		
		// Read once during creation and then forwarded unchanged by onClick.
		isLogined = getIntent().getIntExtra("isLogined", -1);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_user_data:
			Intent intent2 = new Intent(this, UserDataActivity.class);
			// Only this destination receives the login flag; the other screens get a plain intent.
			intent2.putExtra("isLogined", isLogined);
 			startActivity(intent2);
			break;
		case R.id.layout_query:
			// Each destination is started without a request code, so this screen expects no result
			// back.
			Intent intent3 = new Intent(this, QueryUserActivity.class);
 			startActivity(intent3);
			break;
		case R.id.layout_look_his:
			Intent intent = new Intent(this, OnlineHisDataActivity.class);
			startActivity(intent);
			break;
			
		case R.id.layout_device_manage:
			Intent intent4 = new Intent(this, DeviceManageActivity.class);
 			startActivity(intent4);
			break;
		case R.id.txt_one:
			// Back is handled as a system back press, then the screen is closed.
			onBackPressed();
			finish();
			break;
		default:
			break;
		}
	}

}
