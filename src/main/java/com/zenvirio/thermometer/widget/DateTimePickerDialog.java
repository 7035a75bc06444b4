/*
 * Wraps an AlertDialog that holds a date picker above a 24-hour time picker, both seeded from a
 * millisecond timestamp in the default time zone. On confirm it reads both pickers into one
 * Calendar and passes the resulting millis to the listener; cancel just closes the dialog.
 */
package com.zenvirio.thermometer.widget;

import java.util.Calendar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

/**
 * 日期时间选择对话框，确定时把选中的时刻（毫秒）交给监听器
 */
public class DateTimePickerDialog {
	private final AlertDialog dialog;
	private final DatePicker datePicker;
	private final TimePicker timePicker;
	private OnDateTimeSetListener listener;

	public DateTimePickerDialog(Context context, long date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(date);
		datePicker = new DatePicker(context);
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), null);
		timePicker = new TimePicker(context);
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(datePicker);
		layout.addView(timePicker);
		ScrollView scrollView = new ScrollView(context);
		// The ScrollView keeps both pickers reachable on short screens.
		scrollView.addView(layout);

		dialog = new AlertDialog.Builder(context).setTitle("设置日期和时间").setView(scrollView)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						// Clearing focus makes each picker commit any value still being typed
						// before it is read.
						datePicker.clearFocus();
						timePicker.clearFocus();
						Calendar c = Calendar.getInstance();
						// clear() resets every field, so seconds and milliseconds are zero and the
						// result falls exactly on the chosen minute.
						c.clear();
						c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
								timePicker.getCurrentHour(), timePicker.getCurrentMinute());
						// setOnDateTimeSetListener must be called before the user can confirm,
						// because the listener is called directly here.
						listener.OnDateTimeSet(dialog, c.getTimeInMillis());
					}
				}).setNegativeButton("取消", null).create();
	}

	public void setOnDateTimeSetListener(OnDateTimeSetListener listener) {
		this.listener = listener;
	}

	public void show() {
		dialog.show();
	}

	public interface OnDateTimeSetListener {
		void OnDateTimeSet(AlertDialog dialog, long date);
	}
}
