/*
 * A TextView that applies the shared, cached digital-clock typeface; its only constructor is the
 * one used when it is inflated from layout XML.
 */
package com.zenvirio.thermometer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zenvirio.thermometer.utils.FontUtils;

/**
 * 数码字体的TextView
 */
public class CustonTextView extends TextView {

	public CustonTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(FontUtils.setFont(context));
	}
}
