/*
 * A HorizontalScrollView that passes each new horizontal scroll position to an optional listener
 * after the base class has handled the change.
 */
package com.zenvirio.thermometer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * 报告滚动位置的HorizontalScrollView
 */
public class MyHorizontalScrollView extends HorizontalScrollView {
	private OnScrollListener onScrollListener;

	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollListener(OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollListener != null) {
			// Only the horizontal offset l is passed on; the vertical values are dropped.
			onScrollListener.onScroll(l);
		}
	}

	public interface OnScrollListener {
		void onScroll(int scrollX);
	}
}
