/*
 * Shows the care-reminder screen: onCreate inflates its layout, then initNav sets the back label
 * and title and hides the right-hand nav text. initView has no body, so the screen shows only what
 * the layout defines, and onClick handles the back label.
 */
package com.zenvirio.thermometer.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenvirio.thermometer.R;

/**
 * 描述：关爱提醒页面
 */
public class LoveAlertActivity extends Activity implements View.OnClickListener
{

	private TextView txtOne, txtTwo, txtTip;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_love_alert);
		initNav();
		initView();
	}
	
	/**
	 * 描述：初始化导航栏 
	 */
	private void initNav()
	{
		txtOne = (TextView)findViewById(R.id.txt_one);
		txtOne.setText("返回");
		txtOne.setOnClickListener(this);
		txtTip = (TextView)findViewById(R.id.txt_tip);
		txtTip.setText("关爱提醒");
		txtTwo = (TextView)findViewById(R.id.txt_two);
		txtTwo.setVisibility(View.INVISIBLE);
	}
	
	private void initView()
	{
		
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.txt_one:
			// Calls onBackPressed and then finish to close the screen.
			this.onBackPressed();
			this.finish();
			break;

		default:
			break;
		}
	}
	
}
