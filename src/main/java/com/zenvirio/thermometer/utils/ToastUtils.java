/*
 * Shows long toasts, and lets a worker thread end its own Looper after a delay.
 */
package com.zenvirio.thermometer.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtils {

	public static void showToast(String msg, Context context){
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	/** 工作线程在 Looper.loop() 之前调用: 留出 Toast 显示和隐藏的时间后结束本线程的 Looper, 线程随之结束 */
	public static void quitLooperLater() {
		final Looper looper = Looper.myLooper();
		new Handler(looper).postDelayed(new Runnable() {
			@Override
			public void run() {
				// Quitting makes Looper.loop() return on that thread.
				looper.quit();
			}
		}, 5000);
	}
}
