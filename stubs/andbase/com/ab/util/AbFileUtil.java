// Stands in for the AndBase library (com.ab.util.AbFileUtil): just the members the app calls.
package com.ab.util;

import java.io.File;

import android.os.Environment;

public class AbFileUtil {

	/**
	 * 存储卡上下载图片的目录（不存在则创建），存储卡不可用时返回 null
	 */
	public static String getDefaultImageDownPathDir() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		File dir = new File(Environment.getExternalStorageDirectory(), "download/images");
		dir.mkdirs();
		return dir.getAbsolutePath();
	}
}
