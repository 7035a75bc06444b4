/*
 * Draws a marker image and a temperature label at the height that matches the current reading on a
 * 31–42 °C scale. setCurTempLine stores the value, turns it into a y offset with tempToY and asks
 * for a redraw. onDraw then paints the label and the line image at that y.
 */
package com.zenvirio.thermometer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.zenvirio.thermometer.R;

/**
 * 绘制当前温度线的view
 *
 */
public class CurrentTempLineView extends View {
	private int x;
	private int y;
	private float temp;
	Paint paint;
	public CurrentTempLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CurrentTempLineView(Context context) {
		super(context);
		init();
	}

	public CurrentTempLineView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	
	/**
	 * Each of the three constructors calls this, so the paint gets the dimension-based text size
	 * and the Clockopia font loaded from assets.
	 */
	private void init(){
		paint = new Paint();
		paint.setTextSize(getContext().getResources().getDimension(R.dimen.text_size_20));// 设置字体的大小 
		paint.setTypeface(Typeface.createFromAsset(getContext().getAssets(),"fonts/Clockopia.ttf")); // 设置字体样式
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		/** 加载温度线图片 */
		Bitmap back = BitmapFactory.decodeResource(getResources(),R.drawable.line1);
		// At exactly 31 an empty string is drawn, so only the line image shows. Above 41.4 the
		// label's baseline moves down by the width of "10", so the text stays below a marker near
		// the top. The image's left edge is field x, which this class never assigns, so it sits at
		// 0.
		if(temp == 31){
			 
			 canvas.drawText("",getContext().getResources().getDimension(R.dimen.margin_180), y, paint);
			 canvas.drawBitmap(back, x,  y, null);
		}else if(temp > 41.4){// 温度接近上限时文字下移
			 canvas.drawText(String.valueOf(temp) + "℃",getContext().getResources().getDimension(R.dimen.margin_180), y + paint.measureText("10"), paint);
			 canvas.drawBitmap(back, x,  y, null);
		}else{
			 canvas.drawText(String.valueOf(temp) + "℃",getContext().getResources().getDimension(R.dimen.margin_180), y , paint);
			 canvas.drawBitmap(back, x,  y, null);
		}
	}
	/**
	 * 画当前点的曲线
	 * @param temp
	 */
	public void setCurTempLine(float temp){
		this.temp = temp;
		this.y = tempToY(temp);
		invalidate();
	}
	/**
	 * 根据温度计算Y坐标
	 * @param temp
	 * 
	 */
	public int  tempToY(float temp){
		// 31度 -- 42度，共110个刻度
		float uintHeight = ((getContext().getResources().getDimension(R.dimen.margin_251) - getContext().getResources().getDimension(R.dimen.margin_19))/110.0f);
		// Each tenth of a degree above 31 is one unit, and y is measured down from the top of the
		// span. With span = margin_251 − margin_19, 31.0 gives y = span, 36.5 gives degree 55 and
		// y = span/2, and 42.0 gives y = 0.
		float degree = temp*10 - 310; 
		return (int)(getContext().getResources().getDimension(R.dimen.margin_251) - getContext().getResources().getDimension(R.dimen.margin_19) - uintHeight *degree );
	}
}
