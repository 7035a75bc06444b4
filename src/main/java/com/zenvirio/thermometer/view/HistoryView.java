/*
 * Draws an hourly time axis and a temperature polyline along a very wide canvas, plus a vertical
 * cursor line at the last touch-down position. onTimeAxisData must run first, because it builds
 * the hourly time strings that both onDraw and setLinePoint iterate. Each setLinePoint call places
 * a reading at the x slot of the next axis time with a y from TempToCurY, appends it and redraws.
 * onDraw reports every dot near the cursor to the TempDotListener, so a listener must be set once
 * two points exist.
 */
package com.zenvirio.thermometer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.zenvirio.thermometer.entity.Dot;
import com.zenvirio.thermometer.utils.TimeUtils;
import com.zenvirio.thermometer.utils.WindowUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 绘制折线图的view
 * 
 */
public class HistoryView extends View {
	private Paint paint;
	private Paint paint2;
	private boolean isDrawTimeLine = false;
	/**
	 * These statics are shared by every instance, so lineX, written on touch, moves the cursor in
	 * all of them.
	 */
	private static int curX;
	private static int screenWidth;
	private static int viewHight;
	private static int lineX;
    private boolean isLoaded = false;
    private int pointOffset = 0;
    private int pos = 0;
    private List<Map<String, Integer>> timePointTemps = null;
    Map<Integer, Dot> mapDot = new HashMap<Integer, Dot>();
    ArrayList<String> strTimePoint;
	public HistoryView(Context context) {
		super(context);
		init();
	}

	public HistoryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public HistoryView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {

		screenWidth = new WindowUtils(getContext()).getWindowWidth();
		paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setAntiAlias(true);
		paint.setTextSize(20);
		paint2 = new Paint();
		paint2.setStrokeWidth(3); // 笔刷大小
		paint2.setColor(Color.rgb(65, 182, 200));
		paint2.setAntiAlias(true);
		timePointTemps = new ArrayList<Map<String,Integer>>();
	}
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MAX_VALUE >> 2 (536870911) is forced as an exact width, so the measured size
        // never clips the axis; the height spec passes through unchanged.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.EXACTLY);
        super.onMeasure(expandSpec, heightMeasureSpec);
    }

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		pointOffset = 0;
		pos = 0;
		for(int i = 0;i<strTimePoint.size();i++){
			// Splitting "yyyy-MM-dd HH:mm" on "-" and then on a space gives the month in
			// strTemp[1], the day in strTemp2[0] and the time in strTemp2[1]. Every entry gets its
			// time at height−5, and every third also gets MM/dd at height−20. Slots are
			// screenWidth/3 apart, so a 1080 px screen gives 360 px per hour.
			String[] strTemp = strTimePoint.get(i).split("-");
			String[] strTemp2 = strTemp[2].split(" ");
			if(pos%3==0){
			   canvas.drawText(strTemp[1]+"/"+strTemp2[0], pointOffset, getHeight()-20, paint);
			}
			canvas.drawText(strTemp2[1], pointOffset, getHeight()-5, paint);
			pointOffset += screenWidth/3;
			pos ++;
		}
		// Point i−1 gets a radius-5 circle and a segment to point i, both shifted 2 px right.
		for (int i = 0; i < timePointTemps.size(); i++) {
			if (i > 0) {
				canvas.drawCircle(timePointTemps.get(i - 1).get(X_KEY)+2,
						timePointTemps.get(i - 1).get(Y_KEY),
						5, paint2);
				canvas.drawLine(
						timePointTemps.get(i - 1).get(X_KEY)+2,
						timePointTemps.get(i - 1).get(Y_KEY), timePointTemps
								.get(i ).get(X_KEY)+2, timePointTemps
								.get(i ).get(Y_KEY), paint2);
				// Runs once per segment, so a dot within screenWidth/6 of the cursor is reported
				// to the listener several times per draw.
				for(Integer dotX : mapDot.keySet()){
					if(Math.abs(dotX - lineX) < screenWidth/6){
						dotListener.onSetTempDot(mapDot.get(dotX).getTime(),mapDot.get(dotX).getTemp());
					}
				}
				// Drawn inside the loop, so the cursor appears only once at least two points
				// exist.
				canvas.drawLine(
						lineX,
						0,
						lineX + 2,
						getHeight(), paint2);
			}
		}
	}
	
	/**
     * 数据值变化，重新绘制折线
     * 
     * @param time
     * @param temps
     */
    public void setLinePoint(String time, float temps) {
        Map<String, Integer> temp = new HashMap<String, Integer>();
        Map<String, Integer> xByTime = new HashMap<String, Integer>();
        pointOffset = 0;
		// Rebuilds the same x slots onDraw uses, keyed by time string.
		for(int i = 0;i<strTimePoint.size();i++){
			xByTime.put(strTimePoint.get(i), pointOffset);
			pointOffset += screenWidth/3;
		}
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		for(int i = 0;i<strTimePoint.size();i++){
			try {
				Date d1 = df.parse(time);
				Date d2 =  df.parse(strTimePoint.get(i));
				long diff = d2.getTime() - d1.getTime();//这样得到的差值是毫秒级别
				    // A reading goes to the first axis time strictly after it and within an hour.
				    // With slots 09:00 and 10:00, a reading at 09:20 is 40 minutes before 10:00
				    // and lands in that slot. A reading at exactly 10:00 matches neither, since
				    // both 0 and 60 minutes are excluded.
				    if(diff >0 && diff < 3600000){
				    	int curX = xByTime.get(strTimePoint.get(i));
						temp.put(X_KEY,curX);
						int curY = TempToCurY(temps);
						temp.put(Y_KEY,curY);
						timePointTemps.add(temp);
						Dot dot = new Dot();
						dot.setTemp(temps);
						dot.setTime(strTimePoint.get(i));
						// mapDot is keyed by x, so a later reading in the same slot replaces the
						// earlier dot, while timePointTemps keeps both.
						mapDot.put(curX, dot);
						Log.i("wsq", "当前的值:" + curY + ":"+ temps + ":" + viewHight);
				    }
			} catch (ParseException e) {
				Log.i("wsq", "解析时间出错");
			}
		}
		invalidate();
    }

	private static final String X_KEY = "Xpos";
	private static final String Y_KEY = "Ypos";

	@Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
    }
    
    public void onTimeAxisData(String startTime,String endTime) {
    	strTimePoint = new ArrayList<String>();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		try {
			Date d1 = df.parse(startTime);
			Date d2 =  df.parse(endTime);
			long diff = d2.getTime() - d1.getTime();//这样得到的差值是毫秒级别
			// The span is split into days, hours and minutes and then summed back, which comes to
			// the whole minutes of the difference. 08:00 to 11:30 gives 210 and entries for i = 0,
			// 60, 120, 180. A parse failure leaves the new list empty.
			long days = diff / (24 * 60 * 60 * 1000); 
			long hours = (diff-days*(24 * 60 * 60 * 1000))/(60* 60 * 1000);
			long minutes = (diff-days*(24 * 60 * 60 * 1000)-hours*(60* 60 * 1000))/(60* 1000); 
			long minutes_e = days*24*60+hours*60+minutes;
			for(int i = 0;i<minutes_e;i += 60){
				String time = new TimeUtils().parseTime(i*60, d1);
				strTimePoint.add(time);
			}
		} catch (ParseException e) {
			
		}
    }
    
    /**
     * unit uses integer division, and the result is measured against screenWidth. For width 1080
     * unit is 9, and 36.5 °C gives 10·36.5−310 = 55, so y = 1080 − 495 = 585.
     */
    public int TempToCurY( float temp){
		int unit = screenWidth/110;
		int tempDiff = (int)(10 * temp - 310);//temp *10 -310
		return screenWidth - unit*tempDiff;
	}
    TempDotListener dotListener;
    public void setOnTempDotListener(TempDotListener dotListener) {
        this.dotListener = dotListener;
    }
    
    /**
     * Receives the time string and temperature of a dot near the cursor.
     */
    public interface TempDotListener {
        void onSetTempDot(String time,float temp);
    }
	@Override
	public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Only the down position moves the cursor, but every event triggers a redraw.
			lineX = (int)event.getX() ;
			
			break;

		default:
			break;
		}
        invalidate();
        return super.onTouchEvent(event);
        
        
    }
}
