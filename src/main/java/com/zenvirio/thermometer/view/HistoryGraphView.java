/*
 * Collects points as pairs of x and height-from-bottom, and draws each one as a 10-pixel-wide
 * vertical strip of the line_vv image rising from the bottom edge. setLinePoint appends to the
 * shared point list and posts a message to the view's handler. The handler's handleMessage
 * invalidates the view, so onDraw repaints every stored point.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 绘制折线图的view
 * 
 */
public class HistoryGraphView extends View {
	Paint paint;
	Paint bmpPaint;
	boolean isSurfaveCreated = false;
	/**
	 * Each entry holds X_KEY and Y_KEY, and insertion order is drawing order.
	 */
	private List<Map<String, Integer>> listPoint = null;
	private static final String X_KEY = "Xpos";
	private static final String Y_KEY = "Ypos";
	Canvas canvas;
	public HistoryGraphView(Context context) {
		super(context);
		init(context);
	}

	public HistoryGraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HistoryGraphView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context){
		listPoint = new ArrayList<Map<String,Integer>>();
		canvas = new Canvas();
		paint = new Paint();
		bmpPaint = new Paint();
		paint.setColor(Color.rgb(65, 182, 200));
		paint.setAntiAlias(true);//设置是否抗拒齿
		paint.setStrokeWidth(5);//笔刷大小
		bmpPaint.setAntiAlias(true);
		bmpPaint.setStrokeWidth(10);
	}
	
	
	@SuppressLint("DrawAllocation") @Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Point i−1 is drawn only when i > 0, so the newest point appears only after another one
		// is added. The source and destination rectangles are the same, so the bitmap region is
		// copied unscaled: with height 300 and point (50, 120) the strip covers left 50, top 180,
		// right 60, bottom 300.
		for(int i=0;i<listPoint.size();i++){
			if(i>0){
				Bitmap bmpLineV = BitmapFactory.decodeResource(getResources(), R.drawable.line_vv);
	    		canvas.drawBitmap(bmpLineV, new Rect(listPoint.get(i -1 ).get(X_KEY),getHeight()-listPoint.get(i -1 ).get(Y_KEY) ,(listPoint.get(i -1 ).get(X_KEY)+10) , getHeight()),new Rect(listPoint.get(i -1 ).get(X_KEY),getHeight()-listPoint.get(i -1 ).get(Y_KEY) ,(listPoint.get(i -1 ).get(X_KEY)+10) , getHeight()),bmpPaint);
	    		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	/**
	 * The redraw goes through the handler instead of calling invalidate directly. The no-argument
	 * Handler is bound to the looper of the thread that built the view, so invalidate runs on that
	 * thread.
	 */
	public void setLinePoint(int curX,int curY){
		Map<String, Integer> temp= new HashMap<String, Integer>();
		temp.put(X_KEY, curX);
		temp.put(Y_KEY, curY);
		listPoint.add(temp);
		handler.sendEmptyMessage(1);
	}

	boolean flag = false;
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			invalidate();
		}
	};

}
