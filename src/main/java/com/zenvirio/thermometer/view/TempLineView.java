/*
 * Marks a high and a low temperature as two horizontal bitmaps. setTempLine converts both readings
 * to y values with TempToCurY, stores them and requests a redraw. onDraw places line_h1 at the
 * high y and line_h2 at the low y, both at x 0.
 */
package com.zenvirio.thermometer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;
import android.view.View;

import com.zenvirio.thermometer.R;

public class TempLineView extends View {
	private int hX = 0;
	private int hY = 0;
	private int lX = 0;
	private int lY = 0;
	private int startOffset = 26;

	public TempLineView(Context context) {
		super(context);
		this.setFocusable(true);
	}

	public TempLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setFocusable(true);
	}

	public TempLineView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.setFocusable(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Bitmap bmpRed2 = BitmapFactory.decodeResource(getResources(),
				R.drawable.line_h1);
		canvas.drawBitmap(bmpRed2, hX, hY, null);

		Bitmap bmpRed1 = BitmapFactory.decodeResource(getResources(),
				R.drawable.line_h2);
		canvas.drawBitmap(bmpRed1, lX, lY, null);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
	}

	public void setTempLine(float HTemp, float LTemp) {
		hX = 0;
		hY = TempToCurY(HTemp);

		lX = 0;
		lY = TempToCurY(LTemp);
		invalidate();
	}

	/**
	 * Uses the same scale as MyGraphView.tempToY but without clamping: y = span - unit * (temp *
	 * 10 - 310), where span is margin_251 - margin_19. So 31.0 maps to the span's bottom, 42.0 to
	 * 0, and 30.0 to 10 units below the bottom.
	 */
	public int TempToCurY(float temp) {
		float unit = (getContext().getResources().getDimension(
				R.dimen.margin_251) - getContext().getResources().getDimension(
				R.dimen.margin_19)) / 110;
		float tempDiff = temp * 10 - 310;
		float offset = unit * tempDiff;
		return (int) (getContext().getResources().getDimension(
				R.dimen.margin_251)
				- offset
				- getContext().getResources().getDimension(R.dimen.margin_19));
	}

}
