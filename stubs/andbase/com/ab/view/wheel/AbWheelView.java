// Stands in for the AndBase library (com.ab.view.wheel.AbWheelView): a wheel of text values, the centre one selected.
package com.ab.view.wheel;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class AbWheelView extends View {

	private static final int ROWS = 5;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int rowHeight;
	private List<String> items = new ArrayList<String>();
	private int current, start;
	private float offset, lastY;
	private Drawable centerDrawable;
	private Runnable onChange;

	public AbWheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources()
				.getDisplayMetrics()));
		paint.setTextAlign(Paint.Align.CENTER);
		rowHeight = (int) (paint.getTextSize() * 2);
	}

	public void setCenterSelectDrawable(Drawable drawable) {
		centerDrawable = drawable;
		invalidate();
	}

	public void setItems(List<String> items) {
		this.items = items;
		setCurrentItem(current);
	}

	public void setCurrentItem(int index) {
		current = Math.max(0, Math.min(index, items.size() - 1));
		invalidate();
	}

	public int getCurrentItem() {
		return current;
	}

	/** 松手后选中项变了时调用 */
	public void setOnChange(Runnable onChange) {
		this.onChange = onChange;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(rowHeight * ROWS, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int cy = getHeight() / 2;
		if (centerDrawable != null) {
			centerDrawable.setBounds(0, cy - rowHeight / 2, getWidth(), cy + rowHeight / 2);
			centerDrawable.draw(canvas);
		}
		float base = cy - (paint.descent() + paint.ascent()) / 2;
		for (int i = -ROWS / 2 - 1; i <= ROWS / 2 + 1; i++) {
			int index = current + i;
			if (index >= 0 && index < items.size()) {
				paint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
				canvas.drawText(items.get(index), getWidth() / 2f, base + i * rowHeight + offset, paint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			getParent().requestDisallowInterceptTouchEvent(true);
			start = current;
			break;
		case MotionEvent.ACTION_MOVE:
			offset += event.getY() - lastY;
			while (offset > rowHeight / 2f && current > 0) {
				current--;
				offset -= rowHeight;
			}
			while (offset < -rowHeight / 2f && current < items.size() - 1) {
				current++;
				offset += rowHeight;
			}
			offset = Math.max(-rowHeight / 2f, Math.min(offset, rowHeight / 2f));
			break;
		default:
			// 松手：停在最近的一行
			offset = 0;
			if (current != start && onChange != null) {
				onChange.run();
			}
		}
		lastY = event.getY();
		invalidate();
		return true;
	}
}
