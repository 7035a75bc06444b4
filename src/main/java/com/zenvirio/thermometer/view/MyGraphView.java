/*
 * Plots a temperature trace. setLinePoint turns each reading into a point, using the caller's x
 * and a y from tempToY, stores it in listPoint and messages the handler, which requests a redraw.
 * onDraw joins consecutive points with lines and draws a line_vv strip under each point except the
 * newest.
 */
package com.zenvirio.thermometer.view;

import android.annotation.SuppressLint;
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
import android.util.Log;
import android.view.View;

import com.zenvirio.thermometer.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyGraphView extends View {
	private static final String X_KEY = "Xpos";
	private static final String Y_KEY = "Ypos";
	Canvas canvas;
	Paint paint;
	Paint bmpPaint;
	boolean isSurfaveCreated = false;

	private List<Map<String, Integer>> listPoint = null;
	int removeIndex = 0;

	public MyGraphView(Context context) {
		super(context);
		init(context);

	}

	public MyGraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MyGraphView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		listPoint = new ArrayList<Map<String, Integer>>();
		canvas = new Canvas();
		paint = new Paint();
		bmpPaint = new Paint();
		paint.setColor(Color.rgb(65, 182, 200));
		paint.setAntiAlias(true);
		paint.setStrokeWidth((int) getContext().getResources().getDimension(
				R.dimen.margin_2));
		bmpPaint.setAntiAlias(true);
		bmpPaint.setStrokeWidth(10);

	}

	/**
	 * Created with the no-argument constructor, so it is tied to the looper of the thread that
	 * builds the view; each message only triggers postInvalidate.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			postInvalidate();
		};
	};

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Log.i("shenyin", listPoint.size() + "");
		// Nothing is drawn until there are two points. The line's x values sit 2 px right of the
		// stored x, while each strip starts at the stored x.
		for (int index = 0; index < listPoint.size(); index++) {
			if (index > 0) {
				canvas.drawLine(listPoint.get(index - 1).get(X_KEY) + 2,
						listPoint.get(index - 1).get(Y_KEY),
						listPoint.get(index).get(X_KEY) + 2, listPoint
								.get(index).get(Y_KEY), paint);

				// 从前一个点向下绘制到底部的竖条
				Bitmap bmpLineV = BitmapFactory.decodeResource(getResources(),
						R.drawable.line_vv);
				// Source and destination are the same rectangle, margin_2 wide and running from
				// the previous point down to the view's bottom, so that region of the bitmap is
				// copied unscaled.
				canvas.drawBitmap(
						bmpLineV,
						new Rect(listPoint.get(index - 1).get(X_KEY),
								listPoint.get(index - 1).get(Y_KEY),
								listPoint.get(index - 1).get(X_KEY)
										+ (int) getContext().getResources()
												.getDimension(R.dimen.margin_2),
								getHeight()),
						new Rect(listPoint.get(index - 1).get(X_KEY),
								listPoint.get(index - 1).get(Y_KEY),
								listPoint.get(index - 1).get(X_KEY)
										+ (int) getContext().getResources()
												.getDimension(R.dimen.margin_2),
								getHeight()), bmpPaint);
			}

		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Integer.MAX_VALUE >> 2 fits the 30-bit size field of a MeasureSpec. The default
		// measuring takes an AT_MOST size as it is, so the width ignores the parent, while the
		// height spec passes through unchanged.
		int newWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(
				Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(newWidthMeasureSpec, heightMeasureSpec);
	}

	public void setLinePoint(int curX, float curTemp) {
		Map<String, Integer> temp = new HashMap<String, Integer>();
		temp.put(X_KEY, curX);
		temp.put(Y_KEY, tempToY(curTemp));
		// At 120 points one entry is removed before the add, so the size stays at 120. removeIndex
		// cycles from 0 to 59, so removals step through the older half of the list instead of
		// always taking the first entry.
		if (listPoint.size() == 120) {

			if (removeIndex < 60) {
				listPoint.remove(removeIndex++);
			} else {
				removeIndex = 0;
				listPoint.remove(removeIndex++);
			}

		}
		listPoint.add(temp);
		handler.sendEmptyMessage(1);
	}

	// 将当前的温度值转换为在View(y,height)中的坐标
	public int tempToY(float temp) {
		if (temp >= 41.9) {
			temp = (float) 41.9;
		}
		float uintHeight = (getContext().getResources().getDimension(
				R.dimen.margin_251) - getContext().getResources().getDimension(
				R.dimen.margin_19)) / 110;
		// margin_251 - margin_19 spans 110 tenth-degree steps from 31.0 upward. With a 220 px
		// span, unit is 2 px, and 36.5 gives tempDiff 55 and y = 220 - 110 = 110; the clamp above
		// keeps y at least one unit below the top.
		float tempDiff = temp * 10 - 310;
		return (int) (getContext().getResources().getDimension(
				R.dimen.margin_251)
				- getContext().getResources().getDimension(R.dimen.margin_19) - uintHeight
				* tempDiff);
	}
}
