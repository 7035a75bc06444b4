/*
 * Draws a horizontal track with two draggable thumbs that select a sub-range between a fixed min
 * and max. Both selections are held as fractions from 0 to 1 and are converted to values only when
 * read or set. Touch handling moves whichever thumb was grabbed and keeps the lower fraction at or
 * below the upper one. The listener receives the final range on release, and also on every move
 * when notify-while-dragging is on.
 */
package com.zenvirio.thermometer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * 双滑块进度条，选择absoluteMin~absoluteMax之间的一个区间
 */
public class RangeSeekBar<T extends Number> extends View {
	private static final int NONE = 0, MIN = 1, MAX = 2;
	private final double min, max;
	/**
	 * Fractions of the span from min to max; every writer keeps normalizedMin at or below
	 * normalizedMax.
	 */
	private double normalizedMin = 0d, normalizedMax = 1d;
	private final float thumbRadius, lineHeight;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	/**
	 * The thumb the current gesture is dragging, or NONE between gestures; onDraw also reads it to
	 * shade the pressed thumb.
	 */
	private int pressedThumb = NONE;
	private boolean notifyWhileDragging = false;
	private OnRangeSeekBarChangeListener<T> listener;

	public RangeSeekBar(T absoluteMin, T absoluteMax, Context context) {
		super(context);
		min = absoluteMin.doubleValue();
		max = absoluteMax.doubleValue();
		float density = getResources().getDisplayMetrics().density;
		thumbRadius = 12 * density;
		lineHeight = 4 * density;
	}

	public void setNotifyWhileDragging(boolean flag) {
		notifyWhileDragging = flag;
	}

	public T getSelectedMinValue() {
		return toValue(normalizedMin);
	}

	public T getSelectedMaxValue() {
		return toValue(normalizedMax);
	}

	/**
	 * The new min is clamped against the current upper fraction, so call order matters. To move
	 * 0.2–0.4 to 0.6–0.8, setting min first leaves it at 0.4; set max first instead.
	 */
	public void setSelectedMinValue(T value) {
		normalizedMin = Math.max(0d, Math.min(normalizedMax, toNormalized(value)));
		invalidate();
	}

	public void setSelectedMaxValue(T value) {
		normalizedMax = Math.min(1d, Math.max(normalizedMin, toNormalized(value)));
		invalidate();
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		this.listener = listener;
	}

	@SuppressWarnings("unchecked")
	private T toValue(double normalized) {
		// Maps the fraction back through the span and rounds to the nearest whole number. For
		// example, min 30, max 45 and fraction 0.5 give 37.5, which rounds to 38.
		return (T) Integer.valueOf((int) Math.round(min + normalized * (max - min)));
	}

	private double toNormalized(T value) {
		return (value.doubleValue() - min) / (max - min);
	}

	private float toScreenX(double normalized) {
		// Insets the track by one thumb radius on each side so thumbs at 0 and 1 stay fully inside
		// the view. With width 224 px and radius 12, fraction 0.5 lands at 12 + 0.5 × 200 = 112.
		return (float) (thumbRadius + normalized * (getWidth() - 2 * thumbRadius));
	}

	private double screenToNormalized(float x) {
		double width = getWidth() - 2 * thumbRadius;
		// The inverse of toScreenX, clamped so that touches past either end pin the fraction to 0
		// or 1.
		return Math.max(0d, Math.min(1d, (x - thumbRadius) / width));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Falls back to 200 px when the parent leaves the width unspecified; the height requested
		// is the thumb diameter plus 2 px.
		int width = 200;
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			width = MeasureSpec.getSize(widthMeasureSpec);
		}
		setMeasuredDimension(width, resolveSize((int) (thumbRadius * 2 + 2), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cy = getHeight() / 2f;
		// Draws the full grey track first, then the selected part in blue between the two thumb
		// positions, then the thumbs on top.
		rect.set(thumbRadius, cy - lineHeight / 2, getWidth() - thumbRadius, cy + lineHeight / 2);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.GRAY);
		canvas.drawRect(rect, paint);
		float minX = toScreenX(normalizedMin), maxX = toScreenX(normalizedMax);
		rect.left = minX;
		rect.right = maxX;
		paint.setColor(Color.rgb(108, 205, 238));
		canvas.drawRect(rect, paint);
		drawThumb(canvas, minX, cy, pressedThumb == MIN);
		drawThumb(canvas, maxX, cy, pressedThumb == MAX);
	}

	private void drawThumb(Canvas canvas, float x, float y, boolean pressed) {
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(pressed ? Color.LTGRAY : Color.WHITE);
		canvas.drawCircle(x, y, thumbRadius - 1, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.rgb(108, 205, 238));
		canvas.drawCircle(x, y, thumbRadius - 1, paint);
	}

	private int evalPressedThumb(float x) {
		boolean minPressed = Math.abs(x - toScreenX(normalizedMin)) <= thumbRadius;
		boolean maxPressed = Math.abs(x - toScreenX(normalizedMax)) <= thumbRadius;
		// When both thumbs are within reach, a touch on the right half grabs the min thumb and one
		// on the left half grabs the max thumb. This lets thumbs stacked at either end still be
		// pulled apart inward.
		if (minPressed && maxPressed) {
			// 两个滑块重叠时，按触摸位置决定拖动哪一个
			return x / getWidth() > 0.5f ? MIN : MAX;
		}
		return minPressed ? MIN : maxPressed ? MAX : NONE;
	}

	private void trackTouchEvent(MotionEvent event) {
		double value = screenToNormalized(event.getX());
		if (pressedThumb == MIN) {
			// Each thumb is clamped against the other, so dragging min past max stops it at max.
			normalizedMin = Math.min(value, normalizedMax);
		} else {
			normalizedMax = Math.max(value, normalizedMin);
		}
		invalidate();
	}

	private void notifyListener() {
		if (listener != null) {
			listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			pressedThumb = evalPressedThumb(event.getX());
			if (pressedThumb == NONE) {
				// A down event away from both thumbs is not claimed here and goes to the base View
				// instead.
				return super.onTouchEvent(event);
			}
			setPressed(true);
			// Once a thumb is grabbed, this stops parent containers such as scroll views from
			// intercepting the drag.
			getParent().requestDisallowInterceptTouchEvent(true);
			trackTouchEvent(event);
			break;
		case MotionEvent.ACTION_MOVE:
			if (pressedThumb != NONE) {
				trackTouchEvent(event);
				if (notifyWhileDragging) {
					notifyListener();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (pressedThumb != NONE) {
				trackTouchEvent(event);
				setPressed(false);
				pressedThumb = NONE;
				// Release always notifies once with the final range, whether or not the moves
				// notified.
				notifyListener();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			// Cancel drops the grab without notifying; the thumbs stay where the last move left
			// them.
			setPressed(false);
			pressedThumb = NONE;
			invalidate();
			break;
		}
		return true;
	}

	public interface OnRangeSeekBarChangeListener<T> {
		void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
	}
}
