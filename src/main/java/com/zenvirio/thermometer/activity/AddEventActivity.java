/*
 * Builds a care-event record and stores it in the local event table. The record holds one of three
 * event types taken from string resources, a date-time, and a medication choice. Clicks on the
 * back label, save label, time field and event row all route through one onClick switch. The time
 * text is both shown to the user and parsed back by save(), so initView and the date-time dialog
 * must write it in the same yyyy-MM-dd HH:mm:ss pattern that save() reads. The medication options
 * are shown or hidden by the picker's confirm, and listeners keep the two radio rows and the
 * free-text field mutually exclusive.
 */
package com.zenvirio.thermometer.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ab.activity.AbActivity;
import com.zenvirio.thermometer.R;
import com.zenvirio.thermometer.db.dao.EventTableDao;
import com.zenvirio.thermometer.entity.Event;
import com.zenvirio.thermometer.entity.User;
import com.zenvirio.thermometer.utils.TimeUtils;
import com.zenvirio.thermometer.widget.DateTimePickerDialog;
import com.zenvirio.thermometer.widget.DateTimePickerDialog.OnDateTimeSetListener;
import com.zenvirio.thermometer.widget.ScrollerNumberPicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * 用药记录添加界面
 * 
 */
public class AddEventActivity extends AbActivity implements OnClickListener {
	private TextView txtTip;
	private TextView txtOne;
	private TextView txtTwo;
	private RelativeLayout relativeEvent;
	private TextView txtEvent;
	private TextView txtTime;
	User user;
	private LinearLayout layoutF;
	private RadioButton radioButton1;
	private RadioButton radioButton2;
	private RelativeLayout relativeLayout1;
	private RelativeLayout relativeLayout2;
	private EditText editOther;
	private ArrayList<String> events;
	ScrollerNumberPicker scrollerNumberPicker;
	private View dataView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_event);
		this.initView();
	}

	DatePickerDialog pickerDialog;

	private void initView() {

		this.txtTip = (TextView) this.findViewById(R.id.txt_tip);
		this.txtTip.setText(this.getString(R.string.add_event));
		this.txtOne = (TextView) this.findViewById(R.id.txt_one);
		this.txtOne.setText(this.getString(R.string.back));
		this.txtOne.setOnClickListener(this);
		this.user = (User) this.getIntent().getSerializableExtra("user");

		this.txtTwo = (TextView) this.findViewById(R.id.txt_two);

		this.txtTwo.setText(this.getString(R.string.save));
		this.txtTwo.setOnClickListener(this);
		// 选择界面
		this.dataView = LayoutInflater.from(this).inflate(R.layout.choose_three, null);
		this.relativeEvent = (RelativeLayout) this.findViewById(R.id.relative_event);
		this.relativeEvent.setOnClickListener(this);
		this.txtEvent = (TextView) this.findViewById(R.id.txt_event);
		this.txtTime = (TextView) this.findViewById(R.id.txt_time);
		this.txtTime.setOnClickListener(this);
		Date curDate = new Date(TimeUtils.getCurTimeM());

		// TimeZone.setDefault changes the default zone for the whole process, so this formatter
		// and every later one without an explicit zone render times in GMT+8.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		txtTime.setText(formatter.format(curDate));
		Log.i("AddEvent", formatter.format(curDate));
		layoutF = (LinearLayout) this.findViewById(R.id.layout_fuyao);
		// 选择服药的种类
		radioButton1 = (RadioButton) this.findViewById(R.id.radio1);
		radioButton2 = (RadioButton) this.findViewById(R.id.radio2);

		relativeLayout1 = (RelativeLayout) this.findViewById(R.id.relative_one);
		relativeLayout2 = (RelativeLayout) this.findViewById(R.id.relative_two);
		editOther = (EditText) this.findViewById(R.id.edit_other);

		// Tapping a row checks its radio, unchecks the other and empties the free-text field. The
		// setText("") fires the watcher with length 0, so the new check is left in place.
		relativeLayout1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				radioButton1.setChecked(true);
				radioButton2.setChecked(false);
				editOther.setText("");
			}
		});

		relativeLayout2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				radioButton1.setChecked(false);
				radioButton2.setChecked(true);
				editOther.setText("");
			}
		});

		// Typing any text clears both radio buttons, so save() falls through to the typed name.
		editOther.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() > 0) {
					radioButton1.setChecked(false);
					radioButton2.setChecked(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	@Override
	public void onClick(View v) {
		// Ids without a case are ignored, since the switch has no default branch.
		switch (v.getId()) {

		case R.id.txt_time:
			this.showDialog();
			break;
		case R.id.relative_event:
			this.showEventDialogh();
			break;

		case R.id.txt_one:
			this.onBackPressed();
			this.finish();
			break;
		case R.id.txt_two:
			this.save();
			break;

		}
	}

	/**
	 * 弹出日期选择的对话框
	 */
	public void showDialog() {

		// The picker opens at the current time, not at the time already shown in txtTime.
		DateTimePickerDialog dateTimePicKDialog = new DateTimePickerDialog(this,
				TimeUtils.getCurTimeM());
		dateTimePicKDialog.setOnDateTimeSetListener(new OnDateTimeSetListener() {
			@Override
			public void OnDateTimeSet(AlertDialog dialog, long date) {
				// This is the same pattern save() parses. If one is changed without the other,
				// save() throws ParseException and the event is stored without a date or minutes.
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String newTime = simpleDateFormat.format(date);
				txtTime.setText(newTime);
			}
		});
		dateTimePicKDialog.show();
	}

	/**
	 * 保存新添加的事件
	 */
	private void save() {
		Event event = new Event();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 设置日期格式
		try {
			Date date = df.parse(txtTime.getText().toString());
			long mill = date.getTime();
			int hour;
			int minute;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");// 设置日期格式
			Date date1 = new Date(mill);
			// The date part is stored as yyyy-MM-dd text, and the time of day is stored separately
			// as minutes since midnight.
			event.setDate(sdf.format(date1));

			TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
			SimpleDateFormat formatter = new SimpleDateFormat("HH-mm-ss");
			Date curDate = new Date(mill);
			// getHours and getMinutes read the time in the default zone set just above; for 14:35
			// the stored time is 14 * 60 + 35 = 875.
			hour = curDate.getHours();
			minute = curDate.getMinutes();
			int minutes = hour * 60 + minute;

			event.setTime(minutes);

		} catch (ParseException e) {
			// On a parse failure, save continues with neither the date nor the time set on the
			// event.
			e.printStackTrace();
		}

		event.setEventType(this.txtEvent.getText().toString());
		int userId;
		// Signed-in users (isLogin == 1) get their stored id, which is 0 if absent; anyone else
		// gets -1.
		if (getSharedPreferences("UserIsLogin", Context.MODE_PRIVATE).getInt("isLogin", 0) == 1) {
			userId = getSharedPreferences("UserLoginMsg", Context.MODE_PRIVATE).getInt("userId", 0);

			event.setUserId(userId);

		} else {
			userId = -1;
			event.setUserId(userId);

		}
		// A checked radio wins; with neither checked, the typed text is used, and it may be empty.
		if (radioButton1.isChecked()) {
			event.setEventName(this.getString(R.string.gang_kang));
		} else if (radioButton2.isChecked()) {
			event.setEventName(this.getString(R.string.white_and_black));
		} else {
			event.setEventName(this.editOther.getText().toString());
		}
		EventTableDao eventTableDao = new EventTableDao(this);
		Log.i("AddEvent", "userId:" + userId);
		long rowId = eventTableDao.InsertEvent(event);// 将事件插入数据库中，并赋予rowId
		// The insert result picks the message. A result of -1 shows the already-exists text, a
		// positive row id shows success and closes the screen, and any other value shows failure.
		if (rowId == -1) {
			Toast.makeText(AddEventActivity.this, this.getString(R.string.existed),
					Toast.LENGTH_LONG).show();

		} else if (rowId > 0) {
			Toast.makeText(AddEventActivity.this, this.getString(R.string.save_success),
					Toast.LENGTH_LONG).show();
			this.finish();
		} else {
			Toast.makeText(AddEventActivity.this, this.getString(R.string.fail_to_save),
					Toast.LENGTH_LONG).show();

		}
	}

	/**
	 * 显示事件选择对话框
	 */
	private void showEventDialogh() {
		final Dialog dialog = new Dialog(this, R.style.ActionSheet);

		LinearLayout layout = (LinearLayout) ((LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_event,
				null);
		// 设置布局的最小宽度
		layout.setMinimumWidth(10000);
		// 封装选择框对应的数据
		this.initPicker();

		// initPicker runs just before this and rebuilds the three-entry list on every opening, so
		// the picker always receives a fresh list.
		scrollerNumberPicker = (ScrollerNumberPicker) layout.findViewById(R.id.eventPicker);
		scrollerNumberPicker.setData(this.events);

		final TextView txtCancel = (TextView) layout.findViewById(R.id.txt_cancel);
		final TextView txtConfirm = (TextView) layout.findViewById(R.id.txt_confirm);
		txtCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}
		});
		txtConfirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// 选中服药时才显示服药选项
				txtEvent.setText(scrollerNumberPicker.getSelectedText());
				// The options block is visible only when the chosen text equals the medication
				// string; INVISIBLE still keeps its space in the layout.
				if (!txtEvent.getText().equals(AddEventActivity.this.getString(R.string.medication))) {
					layoutF.setVisibility(View.INVISIBLE);
				} else {
					layoutF.setVisibility(View.VISIBLE);
				}
				dialog.dismiss();

			}
		});

		// The window is anchored to the bottom, and outside touches don't cancel it, so only the
		// cancel or confirm label closes the sheet.
		Window w = dialog.getWindow();
		WindowManager.LayoutParams lp = w.getAttributes();
		lp.x = 0;
		lp.y = -1000;
		lp.gravity = Gravity.BOTTOM;
		dialog.onWindowAttributesChanged(lp);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(layout);
		dialog.show();

	}

	/**
	 * 事件选择框对应的数据
	 */
	private void initPicker() {
		// The insertion order here is the order the picker displays.
		events = new ArrayList<String>();
		this.events.add(this.getString(R.string.cold_compress));
		this.events.add(this.getString(R.string.gua_sha));
		this.events.add(this.getString(R.string.medication));
	}
}
