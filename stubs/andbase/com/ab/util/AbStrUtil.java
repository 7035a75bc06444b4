// Stands in for the AndBase library (com.ab.util.AbStrUtil): just the members the app calls.
package com.ab.util;

public class AbStrUtil {

	/** null 或去掉空白后为空 */
	public static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}
}
