/*
 * Wraps a Context and reports the current display width in pixels, reading it from resources on
 * each call.
 */
package com.zenvirio.thermometer.utils;

import android.content.Context;

public class WindowUtils {
	private Context context;

	public WindowUtils(Context context) {
		this.context = context;
	}

	/** 屏幕宽度(px) */
	public int getWindowWidth() {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
