/*
 * Shows a fixed list of seven usage instructions, taken from string resources, through an
 * InstructionAdapter, with a back button in the title bar. initView binds the title bar and fills
 * the list through initData before it creates the adapter, so the data exists when the adapter
 * receives it.
 */
package com.zenvirio.thermometer.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvirio.thermometer.R;
import com.zenvirio.thermometer.adapter.InstructionAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * @comment 使用说明界面，以列表显示各条使用说明
 */
public class InstructionActivity extends Activity implements View.OnClickListener {
	private TextView txtOne;// 返回按钮
	private TextView txtTitle;
	private TextView txtTwo;
	private List<String> intructions;
	private ListView listInstruction;// 使用说明列表
	InstructionAdapter instructionAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_instruction);
		initView();
	}

	private void initView() {// 用于界面的初始显示
		txtOne = (TextView) findViewById(R.id.txt_one);
		txtOne.setText(R.string.back);
		txtOne.setOnClickListener(this);
		txtTitle = (TextView) findViewById(R.id.txt_tip);
		txtTitle.setText(R.string.use_declare);
		txtTwo = (TextView) findViewById(R.id.txt_two);
		// The right-hand title button is not used on this screen and stays hidden.
		txtTwo.setVisibility(View.INVISIBLE);
		listInstruction = (ListView) findViewById(R.id.list_instruction);
		initData();
		instructionAdapter = new InstructionAdapter(this, intructions);
		listInstruction.setAdapter(instructionAdapter);// 显示内容
	}

	/**
	 * Builds the instruction texts in display order, from instruction1 to instruction7; another
	 * instruction would need its own lines here.
	 */
	private void initData() {
		intructions = new ArrayList<String>();
		String s1 = getString(R.string.instruction1);
		String s2 = getString(R.string.instruction2);
		String s3 = getString(R.string.instruction3);
		String s4 = getString(R.string.instruction4);
		String s5 = getString(R.string.instruction5);
		String s6 = getString(R.string.instruction6);
		String s7 = getString(R.string.instruction7);
		intructions.add(s1);
		intructions.add(s2);
		intructions.add(s3);
		intructions.add(s4);
		intructions.add(s5);
		intructions.add(s6);
		intructions.add(s7);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txt_one:// 返回
			onBackPressed();
			finish();
			break;
		default:break;
	   }
	}
}
