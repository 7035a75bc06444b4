/*
 * Draws an on/off switch from three bitmaps and toggles it by a tap or a horizontal drag.
 * onTouchEvent tracks the drag in deltX and decides on release whether to snap back or toggle.
 * Taps fall through to the View's own handling, which calls onClick. Toggles made by the user
 * notify the OnChangeListener, while setSwitchButton changes state silently.
 */
package com.zenvirio.thermometer.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zenvirio.thermometer.R;

public class SettingSwitchButton extends View implements View.OnClickListener {

	private Bitmap bmpSwitchOn;
	private Bitmap bmpSwitchOff;
	private Bitmap bmpSwitchFrame;
	private float currentX = 0;//滑动时X轴
	private boolean isSwitchOn = false;//当前是否打开
	private float lastX = 0;//按下时X轴
	private Rect dest = null;
	private Rect src = null;
	private int deltX = 0;//滑动距离
	/**
	 * Static, so it is shared by every instance and recomputed by each init; it equals the frame
	 * width minus the thumb width.
	 */
	private static int moveLength = 0;//最大可移动距离
	final private int offset = 6;//偏移量，用于纠正位图距离
	private Paint paint = null;
	private OnChangeListener listener = null;
	private boolean flag = false;

	public SettingSwitchButton(Context context) {
		this(context, null);
	}

	public SettingSwitchButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SettingSwitchButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	//初始化
	private void init() {
		Resources res = getResources();
		bmpSwitchOn = BitmapFactory.decodeResource(res, R.drawable.switch_pressed);
		bmpSwitchOff = BitmapFactory.decodeResource(res, R.drawable.switch_normal);
		bmpSwitchFrame = BitmapFactory.decodeResource(res, R.drawable.setting_switch_bg);
		setOnClickListener(this);

		// Returning false passes every touch on to onTouchEvent.
		setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});

		moveLength = bmpSwitchFrame.getWidth() - bmpSwitchOff.getWidth();
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setAlpha(255);
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the parent's specs and takes the frame bitmap's size.
		setMeasuredDimension(bmpSwitchFrame.getWidth(),bmpSwitchFrame.getHeight());
	}

	//绘制动作
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawBitmap(bmpSwitchFrame, 0, 0, null);
		if (!isSwitchOn) {
			canvas.drawBitmap(bmpSwitchOff, offset, (bmpSwitchFrame.getHeight()-bmpSwitchOn.getHeight())/2, paint);
		} else {
			// When on, the thumb sits at deltX - offset; after a toggle to on, deltX equals
			// moveLength, which places the thumb moveLength - 6 px in.
			canvas.drawBitmap(bmpSwitchOn, deltX - offset,(bmpSwitchFrame.getHeight()-bmpSwitchOn.getHeight())/2, paint);
		}
	}
	
	//重载onTouchEvent用于检测滑动
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// DOWN breaks to the code after the switch, which clears deltX and flag and passes the
			// event to the View, so a click can be detected on release.
			lastX = event.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			currentX = event.getX();
			deltX = (int) (currentX - lastX);
			// A drag toward the side already chosen is zeroed and marked in flag. MOVE is consumed
			// without a redraw, so the thumb does not follow the finger.
			if (isSwitchOn && deltX > 0 || (!isSwitchOn && deltX < 0)) {
				flag = true;
				deltX = 0;
			}
			if (Math.abs(deltX) > moveLength) {
				deltX = deltX > 0 ? moveLength : -moveLength;
			}
			return true;
			
		case MotionEvent.ACTION_UP:
			//小于范围时，恢复初始位置
			if (Math.abs(deltX) > 0 && Math.abs(deltX) < moveLength / 2) {
				deltX = isSwitchOn ? moveLength : 0;	//按钮恢复初始位置
				invalidate();
				return true;
			}

			if (Math.abs(deltX) > moveLength / 2 && Math.abs(deltX) <= moveLength) {
				deltX = deltX > 0 ? moveLength : -moveLength;
				isSwitchOn = !isSwitchOn;
				if (null != listener) {
					listener.onChange(this, isSwitchOn);
				}
				invalidate();
				return true;
			}

			// Release after a wrong-direction drag: the state stays the same and the event is
			// consumed, so no click follows.
			if (deltX == 0 && flag) {
				deltX = isSwitchOn ? moveLength : 0;	//按钮恢复初始位置
				flag = false;
				return true;
			}

		default:
			deltX = 0;						//按钮恢复初始位置
			flag = false;
			return super.onTouchEvent(event);
		}
		deltX = 0;
		flag = false;
		return super.onTouchEvent(event);
	}

	//点击时切换开关状态，并使按钮移动到头
	@Override
	public void onClick(View v) {
		deltX = isSwitchOn ? -moveLength : moveLength;
		isSwitchOn = !isSwitchOn;
		if (null != listener) {
			listener.onChange(this, isSwitchOn);
		}
		invalidate();
	}
	
	/**
	 * Sets the state without notifying the listener. deltX becomes moveLength for either state,
	 * and the off drawing does not use deltX.
	 */
	public void setSwitchButton(boolean state) {
		isSwitchOn = state;
		deltX = moveLength;
		invalidate();
	}
	
	public interface OnChangeListener {
		public void onChange(SettingSwitchButton view, boolean isOn);
	}

	public void setOnChangeListener(OnChangeListener listener) {
		this.listener = listener;
	}
}
