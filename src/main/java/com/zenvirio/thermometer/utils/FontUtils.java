/*
 * Loads the digital clock typeface from assets once and returns that same cached Typeface to every
 * later caller.
 */
package com.zenvirio.thermometer.utils;

import android.content.Context;
import android.graphics.Typeface;

public class FontUtils {
	private static Typeface typeface;

	/** 数字时钟字体 assets/fonts/Clockopia.ttf */
	public static Typeface setFont(Context context) {
		// Only the first call's context is used to read the asset; later calls return the cached
		// object.
		if (typeface == null) {
			typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Clockopia.ttf");
		}
		return typeface;
	}
}
