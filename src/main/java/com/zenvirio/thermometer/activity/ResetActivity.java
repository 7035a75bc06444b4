/*
 * Shows a three-page guide in a swipeable pager, with a row of dot indicators that follows the
 * current page. A checkbox stores the "firststart" flag in the "login" preferences: 0 when checked
 * and 1 when unchecked. The back key is swallowed, so the jump button is the only way to close the
 * screen.
 */
package com.zenvirio.thermometer.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zenvirio.thermometer.R;
import com.zenvirio.thermometer.adapter.WelcomeViewPagerAdapter;

import java.util.ArrayList;

public class ResetActivity extends Activity implements View.OnClickListener, ViewPager.OnPageChangeListener{
	
	private ViewPager viewPager;
	private ArrayList<View> views;
	
	private CheckBox checkBox;
	
	private Button btnJunp;

	SharedPreferences preferences;
	
	RadioGroup radioGroup;

	WelcomeViewPagerAdapter pagerAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = getSharedPreferences("login", MODE_PRIVATE);
		
		setContentView(R.layout.activity_welcome);
		
		initView();
    	
    }
    
	private void initView(){
		viewPager = (ViewPager)findViewById(R.id.viewpager);
		initViewPagerData();
		
		radioGroup = (RadioGroup)findViewById(R.id.radio_group_dot);
		// The dot count 3 must match the three pages added in initViewPagerData, because
		// onPageSelected indexes the dots by page number.
		addGuideIntor(radioGroup,3);
		
		pagerAdapter = new WelcomeViewPagerAdapter(views);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);
		
		checkBox = (CheckBox)findViewById(R.id.check_box);
		checkBox.setOnCheckedChangeListener(checkedChangeListener);
		
		btnJunp = (Button)findViewById(R.id.btn_jump);
		
		btnJunp.setOnClickListener(this);
	}
	
	private void initViewPagerData(){
		views = new ArrayList<View>();
		//实例化view到list中
        View layout1 = LayoutInflater.from(ResetActivity.this).inflate(R.layout.welcome_page_one, null);
        View layout2 = LayoutInflater.from(ResetActivity.this).inflate(R.layout.welcome_page_two, null);
        View layout3 = LayoutInflater.from(ResetActivity.this).inflate(R.layout.welcome_page_three, null);

        views.add(layout1);
        views.add(layout2);
        views.add(layout3);
	}
	
	/**
	 * 添加页面指示点
	 */
	private void addGuideIntor(RadioGroup radioGroup,int size){
		radioGroup.removeAllViews();
		for (int i = 0; i < size; i++) {
			RadioButton radioButton = new RadioButton(this);
			// Each dot's id is its index, 0 to size-1; the group keeps only one dot checked at a
			// time.
			radioButton.setId(i);
			radioButton.setButtonDrawable(android.R.color.transparent);
			// Size and margin are raw pixel values, not density-scaled.
			RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(20,
				20);

			params.leftMargin = 10;
			radioButton.setLayoutParams(params);
			radioButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.dot_selector));
			radioGroup.addView(radioButton);
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int index) {
		// Clicking the dot at the page index checks it; for example, swiping to page 2 checks the
		// third dot and unchecks the others.
		radioGroup.getChildAt(index).performClick();
	};
	
	/**
	 * The empty body means the back key has no effect on this screen.
	 */
	@Override
	public void onBackPressed() {
	}
	
	CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Each toggle writes immediately with commit, so the last state shown is the one
			// saved.
			if(isChecked){
				//不显示更新界面
				getSharedPreferences("login", Context.MODE_PRIVATE).edit().putInt("firststart", 0).commit(); 
			}else{
				getSharedPreferences("login", Context.MODE_PRIVATE).edit().putInt("firststart", 1).commit(); 
			}
		}
	};
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_jump:
			// Closes the guide; the checkbox has already saved its preference.
			finish();
			break;
		}
	}
}
