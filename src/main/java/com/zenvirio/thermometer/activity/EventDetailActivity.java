/*
 * Shows one stored event passed in the launching intent, lets the user change its type, date-time
 * and medicine name, and then either writes the changes back or deletes the row through the DAO,
 * always keyed by the original event's id. initView fills the widgets from the event, and clicks
 * go through onClick to a date-time picker, an event-type action sheet, the update or the delete.
 * The event's time field holds minutes since midnight. The screen shows it as "yyyy-MM-dd
 * HH:mm:00" text, which updateEvent parses back. A successful update or delete closes the screen;
 * a failure shows a toast and keeps it open.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ab.activity.AbActivity;
import com.zenvirio.thermometer.R;
import com.zenvirio.thermometer.db.dao.EventTableDao;
import com.zenvirio.thermometer.entity.Event;
import com.zenvirio.thermometer.utils.TimeUtils;
import com.zenvirio.thermometer.utils.ToastUtils;
import com.zenvirio.thermometer.widget.DateTimePickerDialog;
import com.zenvirio.thermometer.widget.DateTimePickerDialog.OnDateTimeSetListener;
import com.zenvirio.thermometer.widget.ScrollerNumberPicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class EventDetailActivity extends AbActivity implements OnClickListener {
	private TextView txtOne;
	private TextView txtTwo;
	private TextView txtTip;
	private Button btnUpdate;
	private View dataView = null;
	private RelativeLayout relativeEvent;
	private TextView txtEvent;
	private TextView txtTime;
	private Button btnOk;
	private Button btnCancel;
	private RelativeLayout relativeLayout1;
	private RelativeLayout relativeLayout2;
	private RadioButton radioButton1;
	private RadioButton radioButton2;
	private EditText editOther;
	/**
	 * Read from the intent extra "event"; its id selects the row for both update and delete.
	 */
	Event event;
	EventTableDao dao;
	DatePickerDialog pickerDialog;
	ScrollerNumberPicker scrollerNumberPicker;
	/**
	 * Rebuilt by initPicker each time the action sheet opens; the list order is the picker order.
	 */
	private ArrayList<String> events;
	/**
	 * Holds the medicine choices; the action sheet shows it only when medication is picked.
	 */
	private LinearLayout layoutF;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event_detail);
		initView();

	}

	private void initView() {

		txtTip = (TextView) findViewById(R.id.txt_tip);
		txtTip.setText(getString(R.string.detail));

		txtOne = (TextView) findViewById(R.id.txt_one);
		txtOne.setText(getString(R.string.back));
		txtOne.setOnClickListener(this);

		txtTwo = (TextView) findViewById(R.id.txt_two);
		txtTwo.setText(getString(R.string.del));
		txtTwo.setOnClickListener(this);

		btnUpdate = (Button) findViewById(R.id.btn_update);
		btnUpdate.setOnClickListener(this);

		btnOk = (Button) findViewById(R.id.btn_ok);
		btnOk.setOnClickListener(this);
		btnOk.setVisibility(View.GONE);

		btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(this);
		btnCancel.setVisibility(View.GONE);

		event = (Event) getIntent().getSerializableExtra("event");
		dataView = LayoutInflater.from(this).inflate(
				R.layout.choose_three, null);

		relativeEvent = (RelativeLayout) findViewById(R.id.relative_event);
		relativeEvent.setOnClickListener(this);
		txtEvent = (TextView) findViewById(R.id.txt_event_type);
		String language = Locale.getDefault().getLanguage();
		Log.i("shenyin", event.getEventType());
		// The stored type may be either of two spellings, so both map to the current locale's
		// string, which matches the picker entries; a type matching none leaves the layout's text
		// in place.
		if (event.getEventType().equals("Cold compress")
				|| ((event.getEventType().equals("冷敷")))) {
			txtEvent.setText(getString(R.string.cold_compress));
		} else if (event.getEventType().equals("Gua sha")
				|| (event.getEventType().equals("刮痧"))) {
			txtEvent.setText(getString(R.string.gua_sha));
		} else if (event.getEventType().equals("Medication")
				|| event.getEventType().equals("服药")) {
			txtEvent.setText(getString(R.string.medication));
		}

		txtTime = (TextView) findViewById(R.id.txt_time);
		
		// Worked example: a time of 545 gives hh 9 and mm 5, shown as "09:05:00"; the seconds are
		// always "00".
		int hh = event.getTime() / 60;
		String strHh = "";
				if (hh < 10) {
					strHh = "0" + hh;
				} else {
					strHh = "" + hh;
				}

				int mm = event.getTime() % 60;
				String strMm = "";
				if (mm < 10) {
					strMm = "0" + mm;
				} else {
					strMm = "" + mm;
				}
		// This is the same pattern that showDialog writes and updateEvent parses.
		txtTime.setText(event.getDate()+" " + strHh + ":" + strMm + ":" + "00");

		txtTime.setOnClickListener(this);
		layoutF = (LinearLayout) findViewById(R.id.layout_fuyao);
		radioButton1 = (RadioButton) findViewById(R.id.radio1);
		radioButton2 = (RadioButton) findViewById(R.id.radio2);
		editOther = (EditText) findViewById(R.id.edit_other);
		// A preset name in either spelling is selected by clicking its radio; any other non-empty
		// name goes into the free text field, and a null or empty name selects nothing.
		if (event.getEventName() != null && !event.getEventName().equals("")) {
			if (event.getEventName().equals("GangKang")
					|| event.getEventName().equals("感康")) {
				radioButton1.performClick();

			} else if (event.getEventName().equals("White And Black")
					|| event.getEventName().equals("白加黑")) {
				radioButton2.performClick();
			} else {
				editOther.setText(event.getEventName());
			}
		}

		relativeLayout1 = (RelativeLayout) findViewById(R.id.relative_one);
		relativeLayout2 = (RelativeLayout) findViewById(R.id.relative_two);

		// Picking a preset row clears the free text, and the watcher below ignores that because
		// the length is then 0.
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

		editOther.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Typing any text unchecks both presets, so updateEvent falls through to the free
				// text; clearing the text does not re-check a preset.
				if (s.length() > 0) {
					radioButton1.setChecked(false);
					radioButton2.setChecked(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		dao = new EventTableDao(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txt_time:
			showDialog();
			break;

		case R.id.relative_event:
			showEventDialogh();
			break;
		case R.id.btn_update:
			updateEvent();
			break;

		case R.id.txt_one:
			onBackPressed();
			finish();
			break;
		case R.id.txt_two:
			delEvent();
			break;
		default:
			break;
		}

	}

	/**
	 * The picker opens at the current time from TimeUtils, not at the event's time; the chosen
	 * value is formatted in the pattern updateEvent parses.
	 */
	public void showDialog() {
		DateTimePickerDialog dialog = new DateTimePickerDialog(this,
				TimeUtils.getCurTimeM());
		dialog.setOnDateTimeSetListener(new OnDateTimeSetListener() {
			public void OnDateTimeSet(AlertDialog dialog, long date) {

				SimpleDateFormat format = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				String dateString = format.format(date);
				txtTime.setText(dateString);
			}
		});
		dialog.show();
	}

	private void delEvent() {
		// A count above 0 means the row was removed and the screen closes; otherwise it shows a
		// toast and stays open.
		int flag = dao.delEventBy(event.getId());
		if (flag > 0) {
			finish();
		} else {
			ToastUtils.showToast(getString(R.string.del_fail), this);
		}
	}

	private void updateEvent() {
		// Only the fields set below are filled in; the id comes from the original event in the DAO
		// call.
		Event eventTemp = new Event();

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			// If the text does not parse, the date and time are not set, but the type, user and
			// name are still set and the update still runs.
			Date date = format.parse(txtTime.getText().toString());
			long timeLong = date.getTime();

			// Example: splitting "yyyy-MM-dd 09:05:00" on the space gives the date part, then "09"
			// and "05" give 9*60+5 = 545.
			String[] dateParts = txtTime.getText().toString().split(" ");

			eventTemp.setDate(dateParts[0]);

			// stored time is minutes since midnight
			String[] strTime = dateParts[1].split(":");
			int mm = Integer.parseInt(strTime[0]) * 60
					+ Integer.parseInt(strTime[1]);

			eventTemp.setTime(mm);
			Log.i("shenyin", mm + "");

		} catch (ParseException e) {
			e.printStackTrace();
		}
		// The type is saved as the displayed locale-dependent text, which is why initView accepts
		// both spellings.
		eventTemp.setEventType(txtEvent.getText().toString());

		// A login flag of 1 takes the user id from preferences (default 0); any other value stores
		// -1.
		int userLogin = getSharedPreferences("UserIsLogin", MODE_PRIVATE).getInt(
				"isLogin", 0);
		if (userLogin == 1) {
			int userId = getSharedPreferences("UserLoginMsg",
					MODE_PRIVATE).getInt("userId", 0);
			eventTemp.setUserId(userId);
		} else {
			eventTemp.setUserId(-1);
		}

		// A checked preset wins over the free text, and it is saved as the localized resource
		// string, which initView recognises in either spelling.
		if (radioButton1.isChecked()) {
			eventTemp.setEventName(getString(R.string.gang_kang));
		} else if (radioButton2.isChecked()) {
			eventTemp.setEventName(getString(R.string.white_and_black));
		} else {
			eventTemp.setEventName(editOther.getText().toString());
		}

		// A count above 0 closes the screen; otherwise it shows a toast and the edits stay on
		// screen.
		int flag = dao.updateEventBy(event.getId(), eventTemp);
		if (flag > 0) {
			finish();
		} else {
			ToastUtils.showToast(getString(R.string.update_fail), this);
		}
	}

	private void showEventDialogh() {

		// A bottom action sheet whose very large minimum width makes its content expand across the
		// dialog.
		final Dialog dialog = new Dialog(this, R.style.ActionSheet);
		LinearLayout layout = (LinearLayout) ((LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.dialog_event, null);
		layout.setMinimumWidth(10000);

		// Must run before setData so the picker receives a filled list.
		initPicker();
		scrollerNumberPicker = (ScrollerNumberPicker) layout
				.findViewById(R.id.eventPicker);
		scrollerNumberPicker.setData(events);

		TextView txtCancel = (TextView) layout.findViewById(R.id.txt_cancel);
		TextView txtConfirm = (TextView) layout.findViewById(R.id.txt_confirm);
		txtCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		txtConfirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				txtEvent.setText(scrollerNumberPicker.getSelectedText());

				// The medicine section is shown only when the chosen type is medication and hidden
				// for any other type.
				if (!txtEvent.getText().equals(getString(R.string.medication))) {
					layoutF.setVisibility(View.INVISIBLE);
				} else {
					layoutF.setVisibility(View.VISIBLE);
				}

				dialog.dismiss();
			}
		});

		// Bottom gravity anchors the sheet to the screen's bottom edge; the attributes are applied
		// before the content is set and the dialog is shown.
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.x = 0;
		lp.y = -1000;
		lp.gravity = Gravity.BOTTOM;
		dialog.onWindowAttributesChanged(lp);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(layout);
		dialog.show();
	}

	private void initPicker() {
		events = new ArrayList<String>();
		events.add(getString(R.string.cold_compress));
		events.add(getString(R.string.gua_sha));
		events.add(getString(R.string.medication));

	}
}
