/*
 * Shows the help screen: once the host activity exists it sets the help tip text, hides two
 * secondary labels and makes the reset and instructions rows clickable. Tapping reset writes
 * firststart = 1 into the "login" preferences and then opens ResetActivity. Tapping instructions
 * opens InstructionActivity.
 */
package com.zenvirio.thermometer.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvirio.thermometer.R;
import com.zenvirio.thermometer.activity.InstructionActivity;
import com.zenvirio.thermometer.activity.ResetActivity;
import com.zenvirio.thermometer.global.PushApplication;

/**
 * 帮助页面
 */

public class HelpFragment extends Fragment implements View.OnClickListener{

	private LinearLayout layoutReset;
	private LinearLayout layoutIns;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_help, container,false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views are looked up here rather than in onCreateView, because both getView() and
		// getActivity() return non-null by this point.
		initView();
	}

	PushApplication application = PushApplication.getInstance();
	
	private TextView txtTip;
	private TextView txtOne;
	private TextView txtTwo;
	private void initView() {
		txtTip = (TextView) getView().findViewById(R.id.txt_tip);
		txtTip.setText(getActivity().getString(R.string.help));
		txtOne = (TextView) getView().findViewById(R.id.txt_one);
		txtOne.setVisibility(View.INVISIBLE);
		txtTwo = (TextView) getView().findViewById(R.id.txt_two);
		txtTwo.setVisibility(View.INVISIBLE);
		layoutReset = (LinearLayout) getView().findViewById(R.id.layout_reset);
		// This fragment is the single listener for both rows, and onClick tells them apart by view
		// id.
		layoutReset.setOnClickListener(this);
		layoutIns = (LinearLayout) getView().findViewById(R.id.layout_instructions);
		layoutIns.setOnClickListener(this);
	}
	
	@SuppressLint("InlinedApi")
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.layout_reset:
			// commit() writes synchronously, so the firststart flag is already persisted when
			// ResetActivity starts and reads it.
			getActivity().getSharedPreferences("login", Context.MODE_PRIVATE).edit().putInt("firststart", 1).commit();
			Intent intent = new Intent(getActivity(),ResetActivity.class);
			startActivity(intent);
			break;
		case R.id.layout_instructions:
			Intent instructionIntent = new Intent(getActivity(), InstructionActivity.class);
			startActivity(instructionIntent);
			break;
		}
	}
}
