/*
 * Draws a vertical list of strings that scrolls under a fixed band in the middle; the item in the
 * band is the selection. Scrolling is one float offset in pixels. select snaps it to a whole item,
 * onDraw places each item relative to it, and touch handling either drags it or turns a tap into
 * an index.
 */
package com.zenvirio.thermometer.widget;

import java.util.ArrayList;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * 滚动选择器：上下拖动字符串列表，停在中间的一项为选中项
 */
public class ScrollerNumberPicker extends View {
	private static final int SHOW_COUNT = 5;
	private ArrayList<String> data = new ArrayList<String>();
	private int selected;
	private float offset;// 列表滚动的距离，offset/itemHeight为选中项
	private float downY, downOffset;
	private boolean moved;
	private final float itemHeight;
	private final int touchSlop;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ScrollerNumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		itemHeight = 40 * density;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setStrokeWidth(density);
	}

	/**
	 * The list is kept by reference, not copied, and the selection resets to its first item.
	 */
	public void setData(ArrayList<String> data) {
		this.data = data;
		select(0);
	}

	public int getSelected() {
		return selected;
	}

	public String getSelectedText() {
		return data.get(selected);
	}

	private void select(int index) {
		// Clamps the index into the list, so -1 gives 0; offset is then set to exactly that item's
		// position.
		selected = Math.max(0, Math.min(data.size() - 1, index));
		offset = selected * itemHeight;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for enough height to show five items.
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize((int) (itemHeight * SHOW_COUNT), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float centerY = getHeight() / 2f;
		// scaledDensity makes the 20 and 16 text sizes follow the user's font scale.
		float density = getResources().getDisplayMetrics().scaledDensity;
		paint.setColor(Color.rgb(108, 205, 238));
		canvas.drawLine(0, centerY - itemHeight / 2, getWidth(), centerY - itemHeight / 2, paint);
		canvas.drawLine(0, centerY + itemHeight / 2, getWidth(), centerY + itemHeight / 2, paint);
		for (int i = 0; i < data.size(); i++) {
			// Item i sits i rows below the centre, minus the scroll, so item offset/itemHeight is
			// centred. Rows more than one item outside the view are skipped.
			float y = centerY + i * itemHeight - offset;
			if (y < -itemHeight || y > getHeight() + itemHeight) {
				continue;
			}
			boolean center = Math.abs(y - centerY) < itemHeight / 2;
			paint.setColor(center ? Color.BLACK : Color.GRAY);
			paint.setTextSize((center ? 20 : 16) * density);
			// Shifting by half of ascent plus descent centres the text vertically on y.
			canvas.drawText(data.get(i), getWidth() / 2f, y - (paint.descent() + paint.ascent()) / 2, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			getParent().requestDisallowInterceptTouchEvent(true);
			downY = event.getY();
			downOffset = offset;
			moved = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Movement must pass the touch slop before it counts as a drag, so small jitter during
			// a tap is ignored.
			if (Math.abs(event.getY() - downY) > touchSlop) {
				moved = true;
			}
			if (moved) {
				// The offset is clamped so that neither the first nor the last item can scroll
				// past the centre band.
				offset = Math.max(0, Math.min((data.size() - 1) * itemHeight, downOffset + downY - event.getY()));
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			// For a tap with itemHeight 80, height 400 and offset 160, a touch at y 280 gives (280
			// − 200 + 160) / 80 = 3, so item 3 is selected.
			if (moved) {
				// 停在最近的一项
				select(Math.round(offset / itemHeight));
			} else {
				// 点击某一项则选中该项
				select(Math.round((event.getY() - getHeight() / 2f + offset) / itemHeight));
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			// On cancel the offset snaps to the nearest item, so it is never left between items.
			select(Math.round(offset / itemHeight));
			break;
		}
		return true;
	}
}
