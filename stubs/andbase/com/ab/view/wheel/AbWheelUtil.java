// Stands in for the AndBase library (com.ab.view.wheel.AbWheelUtil): the date and date-time pickers the app calls.
package com.ab.view.wheel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ab.activity.AbActivity;

public class AbWheelUtil {

	/**
	 * 年、月、日三个滚轮，选中的日期以 yyyy-MM-dd 写入 mText（initStart 为 true 时开始就写）
	 */
	public static void initWheelDatePicker(AbActivity activity, final TextView mText, final AbWheelView mWheelViewY,
			final AbWheelView mWheelViewM, final AbWheelView mWheelViewD, Button okBtn, Button cancelBtn,
			int defaultYear, int defaultMonth, int defaultDay, final int startYear, int endYearOffset,
			boolean initStart) {
		mWheelViewY.setItems(range(startYear, startYear + endYearOffset, "%d年"));
		mWheelViewY.setCurrentItem(defaultYear - startYear);
		mWheelViewM.setItems(range(1, 12, "%d月"));
		mWheelViewM.setCurrentItem(defaultMonth - 1);
		Runnable days = new Runnable() {
			@Override
			public void run() {
				Calendar c = Calendar.getInstance();
				c.clear();
				c.set(startYear + mWheelViewY.getCurrentItem(), mWheelViewM.getCurrentItem(), 1);
				mWheelViewD.setItems(range(1, c.getActualMaximum(Calendar.DAY_OF_MONTH), "%d日"));
			}
		};
		days.run();
		mWheelViewD.setCurrentItem(defaultDay - 1);
		mWheelViewY.setOnChange(days);
		mWheelViewM.setOnChange(days);
		init(activity, okBtn, cancelBtn, initStart, new Runnable() {
			@Override
			public void run() {
				mText.setText(String.format("%d-%02d-%02d", startYear + mWheelViewY.getCurrentItem(),
						mWheelViewM.getCurrentItem() + 1, mWheelViewD.getCurrentItem() + 1));
			}
		});
	}

	/**
	 * 月日（defaultYear 年内）、时、分三个滚轮，选中的时间以 yyyy-MM-dd HH:mm 写入 mText（initStart 为 true 时开始就写）
	 */
	public static void initWheelTimePicker(AbActivity activity, final TextView mText, final AbWheelView mWheelViewMD,
			final AbWheelView mWheelViewHH, final AbWheelView mWheelViewMM, Button okBtn, Button cancelBtn,
			final int defaultYear, int defaultMonth, int defaultDay, int defaultHour, int defaultMinute,
			boolean initStart) {
		final Calendar c = Calendar.getInstance();
		c.clear();
		c.set(defaultYear, 0, 1);
		SimpleDateFormat md = new SimpleDateFormat("MM月dd日");
		List<String> days = new ArrayList<String>();
		while (c.get(Calendar.YEAR) == defaultYear) {
			days.add(md.format(c.getTime()));
			c.add(Calendar.DAY_OF_YEAR, 1);
		}
		c.set(defaultYear, defaultMonth - 1, defaultDay);
		mWheelViewMD.setItems(days);
		mWheelViewMD.setCurrentItem(c.get(Calendar.DAY_OF_YEAR) - 1);
		mWheelViewHH.setItems(range(0, 23, "%02d时"));
		mWheelViewHH.setCurrentItem(defaultHour);
		mWheelViewMM.setItems(range(0, 59, "%02d分"));
		mWheelViewMM.setCurrentItem(defaultMinute);
		init(activity, okBtn, cancelBtn, initStart, new Runnable() {
			@Override
			public void run() {
				c.clear();
				c.set(defaultYear, 0, 1 + mWheelViewMD.getCurrentItem(), mWheelViewHH.getCurrentItem(),
						mWheelViewMM.getCurrentItem());
				mText.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(c.getTime()));
			}
		});
	}

	private static List<String> range(int from, int to, String format) {
		List<String> list = new ArrayList<String>();
		for (int i = from; i <= to; i++) {
			list.add(String.format(format, i));
		}
		return list;
	}

	/** 确定：写入并关闭对话框；取消：关闭对话框 */
	private static void init(final AbActivity activity, Button okBtn, Button cancelBtn, boolean initStart,
			final Runnable write) {
		if (initStart) {
			write.run();
		}
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				write.run();
				activity.hideDialog();
			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.hideDialog();
			}
		});
	}
}
