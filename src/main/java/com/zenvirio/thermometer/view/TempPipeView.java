/*
 * Draws a thermometer tube whose red column and value bubble follow curTemp, and animates between
 * readings. onAmotion stores the target in tenths of a degree and starts a Handler chain that
 * steps the shown value by one tenth every 30 ms. Each step calls setCurTemp, which requests a
 * redraw, and onDraw turns the temperature into a y position through tempToY.
 */
package com.zenvirio.thermometer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.zenvirio.thermometer.R;
import com.zenvirio.thermometer.utils.FontUtils;

/**
 * 温度计管道
 */
public class TempPipeView extends View {
	private Paint paint;
	private Paint txtPaint;
	private Paint txtPaint2;
	private Bitmap bmpPipe, bmpBulb, bmpRed, bmpBubble, bmpBubbleLow;
	private int startOffset;
	private int margin8;
	private float tempLong;
	private float curTemp;
	/**
	 * The animation target in tenths of a degree; the handler reads it on every step to choose a
	 * direction and to know when to stop.
	 */
	private int currentTemp;

	public TempPipeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		startOffset = (int) getResources().getDimension(R.dimen.margin_23);
		margin8 = (int) getResources().getDimension(R.dimen.margin_8);
		tempLong = getResources().getDimension(R.dimen.margin_320);
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setStrokeWidth(10);

		txtPaint = new Paint();
		txtPaint.setColor(Color.rgb(108, 205, 238));
		txtPaint.setTextSize(getResources().getDimension(R.dimen.text_size_26));
		txtPaint.setTypeface(FontUtils.setFont(context));

		txtPaint2 = new Paint();
		txtPaint2.setColor(Color.RED);
		txtPaint2.setTextSize(getResources().getDimension(R.dimen.text_size_32));

		bmpPipe = BitmapFactory.decodeResource(getResources(), R.drawable.temp_pipe);
		bmpBulb = BitmapFactory.decodeResource(getResources(), R.drawable.temperature_red_2);
		bmpRed = BitmapFactory.decodeResource(getResources(), R.drawable.temp_pipe_red);
		bmpBubble = BitmapFactory.decodeResource(getResources(), R.drawable.temp_bubble);
		bmpBubbleLow = BitmapFactory.decodeResource(getResources(), R.drawable.temp_bubble1);
	}

	// 动画：每30毫秒走0.1度，直到当前温度
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// msg.what carries the shown value in tenths. Going from 365 to 368, it posts 366, 367
			// and 368, drawing 36.5 through 36.8 over about 90 ms, and stops once what equals the
			// target.
			setCurTemp((float) (msg.what / 10.0));
			if (msg.what != currentTemp) {
				sendEmptyMessageDelayed(msg.what < currentTemp ? msg.what + 1 : msg.what - 1, 30);
			}
		};
	};

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		// Everything drawn after this is compressed to 90% of its height, so positions from
		// tempToY are scaled too.
		canvas.scale(1, 0.9f);
		int left = (getWidth() - bmpPipe.getWidth()) / 2;
		canvas.drawBitmap(bmpPipe, left, 0, paint);
		canvas.drawBitmap(bmpBulb, left, bmpPipe.getHeight() - margin8, paint);
		int redLeft = (getWidth() - bmpRed.getWidth()) / 2;
		// The red column's source skips the bitmap's top 15 px and bottom margin. Its destination
		// top is the temperature's y, so the column grows upward as the value rises.
		canvas.drawBitmap(bmpRed, new Rect(0, 15, bmpRed.getWidth(), bmpRed.getHeight() - margin8),
				new Rect(redLeft, tempToY(curTemp), redLeft + bmpRed.getWidth(), bmpRed.getHeight() - margin8), paint);
		// Below 31.0 the scale has no position, so a fixed low bubble is drawn at tempLong instead
		// of following the column.
		if (curTemp < 31) {
			canvas.drawBitmap(bmpBubbleLow, getWidth() - bmpBubbleLow.getWidth(),
					tempLong - bmpBubbleLow.getHeight() / 2, paint);
			canvas.drawText(getContext().getString(R.string.low),
					getWidth() - bmpBubbleLow.getWidth() + 90, tempLong + 10, txtPaint2);
		} else {
			int y = tempToY(curTemp);
			canvas.drawBitmap(bmpBubble, getWidth() - bmpBubble.getWidth(), y - bmpBubble.getHeight() / 2, paint);
			canvas.drawText(curTemp + "", getWidth() - bmpBubble.getWidth() + 90, y + 10, txtPaint);
		}
		canvas.restore();
	}

	// 将当前的温度值转换为在View中的y坐标（31.0~42.0度）
	private int tempToY(float temp) {
		// The usable height, tempLong minus startOffset at both ends, is split into 110 steps of
		// 0.1 degree. 31.0 gives tempDiff 1, one step above tempLong minus startOffset, and 42.0
		// gives 111.
		float unit = (tempLong - startOffset * 2) / 110;
		float tempDiff = temp * 10 - 310 + 1;
		return (int) (tempLong - startOffset - unit * tempDiff);
	}

	public void setCurTemp(float temp) {
		curTemp = temp;
		// postInvalidate lets this be called from a thread other than the UI thread, as well as
		// from the handler.
		postInvalidate();
	}

	/**
	 * 从上次温度动画到当前温度（单位0.1度）
	 */
	public void onAmotion(int last, int cur) {
		currentTemp = cur;
		// Clearing pending messages stops any animation still running, so the new one starts from
		// last without two chains competing.
		handler.removeCallbacksAndMessages(null);
		handler.sendEmptyMessage(last);
	}
}
