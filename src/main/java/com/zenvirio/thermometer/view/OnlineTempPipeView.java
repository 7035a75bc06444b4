/*
 * Draws a thermometer pipe whose red column and value bubble follow curTemp, and animates changes
 * between readings. onAmotion stores a start and an end value in tenths of a degree and raises
 * isPlay. A worker thread started on attach then steps through those values every 30 ms, posting
 * each one to handler2. handler2 sets curTemp and, through handler, requests onDraw. tempToY maps
 * a temperature to a pipe y and also sets tempLong, which onDraw reads.
 */
package com.zenvirio.thermometer.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.zenvirio.thermometer.R;
import com.zenvirio.thermometer.utils.FontUtils;

public class OnlineTempPipeView extends View {
	private Paint paint;
	private Paint txtPaint;
	private Paint txtPaint2;
	/**
	 * Field initializers run after the View constructor, so getContext already works here.
	 */
	private int startOffset = (int) getContext().getResources().getDimension(
			R.dimen.margin_23);
	private float tempLong = 0;
	/**
	 * Static, so every instance of this view draws the same value; it starts at 0, which shows the
	 * low bubble.
	 */
	private static float curTemp;
	private int lastTemp;
	private int currentTemp;
	
	/**
	 * Volatile because onAmotion writes it on the caller's thread while MyThread reads it.
	 */
	private volatile boolean isPlay = false;
	private Thread thread; //动画线程，贴到窗口时运行
	public OnlineTempPipeView(Context context) {
		super(context);
		init();
	}

	public OnlineTempPipeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public OnlineTempPipeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(10);

		BitmapFactory.decodeResource(getResources(), R.drawable.temp_pipe);
		
		txtPaint = new Paint();
		txtPaint.setColor(Color.rgb(108, 205, 238));
		txtPaint.setTextSize(getContext().getResources().getDimension(
				R.dimen.text_size_26));
		txtPaint.setTypeface(FontUtils.setFont(getContext()));
		
		txtPaint2 = new Paint();
		txtPaint2.setColor(Color.RED);
		txtPaint2.setTextSize(getContext().getResources().getDimension(
				R.dimen.text_size_32));
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		thread = new Thread(new MyThread());
		thread.start();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Interrupting makes the worker's sleep throw; the catch blocks set the flag again, so the
		// loop condition ends the thread.
		thread.interrupt();
		super.onDetachedFromWindow();
	}
	
	private class MyThread implements Runnable{

		@Override
		public void run() {
			while (!Thread.currentThread().isInterrupted()) {
				// Example: onAmotion(365, 370) posts 365 through 370, shown as 36.5 through 37.0
				// over about 180 ms. Equal start and end values post a single step through the
				// else branch.
				if(isPlay){
					isPlay = false;
					if(lastTemp<currentTemp){
						for (int i = lastTemp; i <=currentTemp; i++) {
							handler2.sendEmptyMessage(i);
							try {
								Thread.sleep(30);
							} catch (InterruptedException e) {
								e.printStackTrace();
								Thread.currentThread().interrupt();
							}
						}
						
					}else{
						for (int i = lastTemp; i >=currentTemp; i--) {
							handler2.sendEmptyMessage(i);
							try {
								Thread.sleep(30);
							} catch (InterruptedException e) {
								e.printStackTrace();
								Thread.currentThread().interrupt();
							}
						}
					}
				}
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
		
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			OnlineTempPipeView.this.invalidate();
		};
	};
	Handler handler2 = new Handler() {
		public void handleMessage(Message msg) {
			// msg.what carries tenths of a degree, so 372 becomes 37.2.
			setCurTemp((float)(msg.what/10.0));
		};
	};

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		// Everything is drawn at 90% height; save and restore keep the scale from reaching later
		// drawing.
		canvas.scale(1, 0.9f);
		Bitmap bmp = BitmapFactory.decodeResource(getResources(),
				R.drawable.temp_pipe);
		canvas.drawBitmap(bmp, (getWidth() - bmp.getWidth()) / 2, 0, paint);
		Bitmap bmpB = BitmapFactory.decodeResource(getResources(),
				R.drawable.temperature_red_2);
		canvas.drawBitmap(bmpB, (getWidth() - bmp.getWidth()) / 2,
				bmp.getHeight() - getContext().getResources().getDimension(R.dimen.margin_8), paint);
		Bitmap bmp1 = BitmapFactory.decodeResource(getResources(),
				R.drawable.temp_pipe_red);
		// The source skips the bitmap's top 15 px and its bottom margin_8. The destination starts
		// at the temperature's y, so the red column is stretched to fill from the reading down to
		// the bulb.
		canvas.drawBitmap(
				bmp1,
				new Rect(0, 15, bmp1.getWidth(), bmp1.getHeight()
						- (int) getContext().getResources().getDimension(
								R.dimen.margin_8)),
				new Rect(
						(getWidth() - bmp1.getWidth()) / 2,
						tempToY(curTemp),
						(getWidth() - bmp1.getWidth()) / 2 + bmp1.getWidth(),
						bmp1.getHeight()
								- (int) getContext().getResources()
										.getDimension(R.dimen.margin_8)), paint);

		// Below 31 the bubble shows the low text at tempLong, the full pipe length set by the
		// tempToY call above. That call must come first, or tempLong would still be 0 on the first
		// draw.
		if (curTemp < 31) {
			Bitmap bmp2 = BitmapFactory.decodeResource(getResources(),
					R.drawable.temp_bubble1);
			canvas.drawBitmap(bmp2, getWidth() - bmp2.getWidth(), tempLong
					- bmp2.getHeight() / 2, paint);
			canvas.drawText(getContext().getString(R.string.low), getWidth()
					- bmp2.getWidth() + 90, tempLong + 10, txtPaint2);

		} else {
			Bitmap bmp2 = BitmapFactory.decodeResource(getResources(),
					R.drawable.temp_bubble);
			canvas.drawBitmap(bmp2, getWidth() - bmp2.getWidth(), tempToY(curTemp)
					- bmp2.getHeight() / 2, paint);
			canvas.drawText(curTemp + "", getWidth() - bmp2.getWidth() + 90,
					tempToY(curTemp) + 10, txtPaint);
		}
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		canvas.restore();
	}

	// 将当前的温度值转换为在View(y,height)中的坐标
	public int tempToY(float temp) {
		tempLong = getContext().getResources().getDimension(R.dimen.margin_320);
		float unit = (tempLong - startOffset * 2) / 110;
		// The +1 shifts values up by one tenth. 31.0 gives tempDiff 1 and y = tempLong -
		// startOffset - unit, while 41.9 gives 110 and y = startOffset, the top of the range.
		float tempDiff = temp * 10 - 310 + 1;
		return (int) (tempLong - startOffset - unit * tempDiff);
	}

	public void setCurTemp(float temp) {
		OnlineTempPipeView.curTemp = temp;
		handler.sendEmptyMessage(1);
	}
	
	/**
	 * Both arguments are in tenths of a degree; the worker picks them up on its next 30 ms poll.
	 */
	public void onAmotion(int last,int cur){
		lastTemp = last;
		currentTemp = cur;
		isPlay = true;
	}
}
