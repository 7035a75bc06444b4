/*
 * Draws a wide chart of up to 96 temperature samples, kept as tenths of a degree, as a filled
 * polyline over a grid of vertical guides with hourly time labels. The caller builds it with a
 * left offset, then calls setOnData. setOnData runs init, which trims the data, creates the paints
 * and sets the layout width to 96 columns plus the offset, and then invalidates. onDraw draws the
 * guide lines, then the time labels, then the polyline, so the polyline sits on top. The x
 * position of the first sample above 310 is kept in scrollD for the caller to scroll to.
 */
package com.zenvirio.thermometer.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.View;
import android.view.ViewGroup;

import com.zenvirio.thermometer.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HistoryTempDiagram extends View {
	Canvas c;
	// 刻度间隔的左右距离
	private float tb;
	// 两个竖线的距离
	private float interval_left_right;
	// 竖线到左边的距离
	private float interval_left;
	/**
	 * Set by keepFirst96 to five twelfths of the data's max−min range, and only read or written
	 * through its getter and setter here.
	 */
	private float dotted_text;
	private List<Integer> temps;
	private Paint paint_date;
	private Paint paint_brokenline_big;
	private Paint paint_dottedline;
	private Paint framPanint;
	private Paint paint_brokenLine;
	private Bitmap bitmap_point;
	private Path path;
	// 标记第几个开始有数据
	private int time_index;
	/**
	 * Cleared once the first sample above 310 is found and never set back, so scrollD comes from
	 * the first draw that finds one.
	 */
	boolean isFirst = true;
	int scrollD;

	public float getDotted_text() {
		return dotted_text;
	}

	public void setDotted_text(float dotted_text) {
		this.dotted_text = dotted_text;
	}
	
	

	/**
	 * wids becomes width, the blank left margin added to every x coordinate and to the layout
	 * width.
	 */
	@SuppressLint("NewApi")
	public HistoryTempDiagram(Context context,int wids) {
		super(context);
		width = wids;
	}

	// 初始化画笔和布局宽度
	public void init(List<Integer> temps) {
		// With no data the method returns before any paint is made, and onDraw's own empty check
		// stops the null paints from being used.
		if (temps == null || temps.size() == 0)
			return;
		this.temps = keepFirst96(temps);
		// All spacing comes from tb: columns are 2·tb apart and labels sit tb/2 right of their
		// line. With tb = 10 that is 20 px per column, a 5 px label offset, and a layout width of
		// 96·20 + width = 1920 + width.
		tb = getResources().getDimension(
				R.dimen.historyscore_tb);
		// 两个竖线的距离
		interval_left_right = tb * 2;
		// 画刻度距离间隔的
		interval_left = tb * 0.5f;
		// 时间
		paint_date = new Paint();
		paint_date.setStrokeWidth(tb * 0.1f);
		paint_date.setTextSize(tb * 1.2f);
		paint_date.setColor(fineLineColor);
		// 折线
		paint_brokenLine = new Paint();
		paint_brokenLine.setStrokeWidth(tb * 0.1f);
		paint_brokenLine.setColor(blueLineColor);
		paint_brokenLine.setAntiAlias(true);
		// 虚线
		paint_dottedline = new Paint();
		paint_dottedline.setStyle(Paint.Style.STROKE);
		paint_dottedline.setColor(fineLineColor);
		// 大虚线
		paint_brokenline_big = new Paint();
		paint_brokenline_big.setStrokeWidth(2f);
		paint_brokenline_big.setColor(orangeLineColor);
		paint_brokenline_big.setAntiAlias(true);
		// 填充背景色
		framPanint = new Paint();
		framPanint.setAntiAlias(true);
		framPanint.setStrokeWidth(2);

		path = new Path();
		// 画的点
		bitmap_point = BitmapFactory.decodeResource(getResources(),
				R.drawable.icon_point_blue);
		// 计算布局宽度
		setLayoutParams(new ViewGroup.LayoutParams(
				(int) (96 * interval_left_right) + width,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * 保留前96个数据，其余以46补齐，并计算dotted_text
	 * 
	 * @param temps
	 * @return
	 */
	public List<Integer> keepFirst96(List<Integer> temps) {
		List<Integer> list = new ArrayList<Integer>();

		 // sta is 0, so i < sta never holds. Only indices past 95 are replaced by 46, and the
		 // result keeps the input's length instead of being padded to 96.
		 int sta = 0 ,  end = 95;
		 for (int i = 0; i < temps.size(); i++) {
		 if ( i < sta ||  i > end) {
		 list.add(46);
		 }else{
		 list.add(temps.get(i));
		 }
		 }

		time_index = sta;
		// Computed from the untrimmed input: max 370 and min 310 give 60/12·5 = 25.
		dotted_text = ((float)(Collections.max(temps) - Collections.min(temps))/12)*5;
		return list;
	}

	// 获取需要渲染的数据 传入数据 重新渲染
	public void setOnData(List<Integer> temps) {
		init(temps);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas c) {
		if (temps == null || temps.size() == 0)
			return;
		drawStraightLine(c);
		drawDate(c);
		drawBrokenLine(c);
	}

	int width;
	private int fineLineColor = 0xFF637171;
	private int blueLineColor = 0xFF00FFFF;
	private int orangeLineColor = 0xFFD56F2B;
	/**
	 * 画直线 包括 虚线 和大虚线
	 * 
	 * @param c
	 */
	public void drawStraightLine(Canvas c) {
		paint_dottedline.setColor(fineLineColor);
		int count_line = 0;
		// Draws 96 vertical guides, one per column. Every fourth one (count_line 0) runs the full
		// height. The others start at 1.5·tb, which leaves the top strip free for the time labels
		// drawn at baseline tb.
		for (int i = 0; i < 96; i++) {
			if (count_line == 0)
				c.drawLine(interval_left_right * i + width, 0, interval_left_right * i
						+ width, getHeight(), paint_dottedline);
			if (count_line == 1 || count_line == 3)
				c.drawLine(interval_left_right * i + width, tb * 1.5f,
						interval_left_right * i + width, getHeight(),
						paint_dottedline);
			if (count_line == 2)
				c.drawLine(interval_left_right * i + width, tb * 1.5f,
						interval_left_right * i + width, getHeight(),
						paint_dottedline);
			count_line++;
			if (count_line >= 4)
				count_line = 0;
		}
		// One orange horizontal reference line across the whole view, margin_1 above the vertical
		// middle.
		c.drawLine(0, getHeight() / 2
				- getContext().getResources().getDimension(R.dimen.margin_1),
				getWidth(), getHeight() / 2
						- getContext().getResources().getDimension(
								R.dimen.margin_1), paint_brokenline_big);
	}

	/**
	 * 画折线 渲染当前的刷新的 传入类 重新渲染
	 * 
	 * @param c
	 */
	public void drawBrokenLine(Canvas c) {
		float temp_x = 0;
		float temp_y = 0;
		int index = 0;
		// 设置渐变色 这个渐变色是从上到下
			float base = ((getHeight() - tb * 3)
					/ (Collections.max(temps) - Collections
							.min(temps)));
			// The fill under the polyline fades from alpha 100 at the top to 10 at the bottom, and
			// the fill path starts at the bottom-left corner (width, height).
			Shader mShader = new LinearGradient(0, 0, 0, getHeight(),
					new int[] { Color.argb(100, 0, 255, 255),Color.argb(45, 0, 255, 255), Color.argb(10, 0, 255, 255)},
					null, Shader.TileMode.CLAMP);
			framPanint.setShader(mShader);
			path.reset();
			path.moveTo(width, getHeight());

		// Each pass draws the segment from sample i to i+1, so there are size−1 segments, and a
		// single sample draws nothing.
		for (int i = 0; i < temps.size() - 1; i++) {
			float x = interval_left_right * i + width;
			float y = TempToY(temps.get(i));
			if(temps.get(i) > 310 && isFirst){
				scrollD = (int) (width/2 + x);
				isFirst = false;
			}
			float x2 = interval_left_right * (i + 1) + width;
			float y2 = TempToY(temps.get(i + 1));

			// A next sample whose value times base truncates to 0 opens a gap: the current point
			// is saved and segments are skipped until a nonzero sample comes, whose segment is
			// then drawn from the saved point. For values 350, 0, 0, 360 the passes for i = 0 and
			// 1 draw nothing, and i = 2 draws one line from sample 0 to sample 3.
			if ((int) (temps.get((i + 1)) * base) == 0 && index == 0) {
				index++;
				temp_x = x;
				temp_y = y;
			}
			if ((int) (temps.get((i + 1)) * base) != 0 && index != 0) {
				index = 0;
				x = temp_x;
				y = temp_y;
			}
			if (index == 0) {
				c.drawLine(x, y, x2, y2, paint_brokenLine);

				// The fill path takes each drawn segment's start point. The marker is skipped for
				// i = 0, the chart's left edge.
				path.lineTo(x, y);
				if (i != 0) {
					c.drawBitmap(bitmap_point,
							x - bitmap_point.getWidth() / 2,
							y - bitmap_point.getHeight() / 2, null);
				}
				// On the last segment the path is closed down to the bottom and back to the start,
				// filled with the gradient, and the final sample's marker is drawn.
				if (i == temps.size() - 2) {
					path.lineTo(x2, y2);
					path.lineTo(x2, getHeight());
					path.lineTo(width, getHeight());
					path.close();
					c.drawPath(path, framPanint);
					c.drawBitmap(bitmap_point, x2
							- bitmap_point.getWidth() / 2, y2
							- bitmap_point.getHeight() / 2, null);
				}
			}

		}
	}

	/**
	 * 画时间刻度
	 * 
	 * @param c
	 */
	public void drawDate(Canvas c) {
		// 记录时间格式
		String hour = null;
		String minute = null;
		// time_index is 0 after keepFirst96, so the labels start at 0:00, and an odd index would
		// start on a half hour.
		float temp = (time_index * 0.5f);
		if (temp % 1 == 0.5f) {
			minute = ":30";
			hour = "" + (int) temp;
		} else {
			minute = ":00";
			hour = "" + (int) temp;
		}
		// One label per four columns, 24 in all, each one hour after the last with the same minute
		// part: 0:00, 1:00 … 23:00, so each column stands for 15 minutes.
		for (int i = 0; i < 96; i += 4) {
			paint_date.setStrokeWidth(tb * 2.8f);
			c.drawText(hour + minute,
					interval_left_right * i + interval_left + width, tb * 1f,
					paint_date);
			hour = "" + (Integer.parseInt(hour) + 1);

		}

	}

	/**
	 * 转换Y坐标
	 * 
	 * @param value
	 * @return
	 */
	public int TempToY(int value) {
		// Values run over 110 units of (margin_251 − margin_13)/110 above 310. With bottom =
		// margin_290 − margin_13, 310 maps to bottom and 420 to margin_290 − margin_251, so higher
		// readings sit higher.
		float uintHeight = ((getContext().getResources().getDimension(
				R.dimen.margin_251) - getContext().getResources().getDimension(
				R.dimen.margin_13)) / 110.0f);
		float degree = value - 310;
		return (int) (getContext().getResources().getDimension(
				R.dimen.margin_290)
				- getContext().getResources().getDimension(R.dimen.margin_13) - uintHeight
				* degree);
	}
	/**
	 * Returns 0 until a draw has found a sample above 310.
	 */
	public int getScrollD(){
		return scrollD;
	}

}
