/*
 * Routes error and info logging, including logE2KOnce and logI2KOnce, to the shared utils LogUtil,
 * passing the tag and message unchanged.
 */
package com.welbera.component.transmission.util;

public class LogUtil {
	public static void e(String tag, Object msg) { // 错误信息
		com.welbera.utils.LogUtil.e(tag, msg);
	}

	public static void i(String tag, Object msg) { // 信息
		com.welbera.utils.LogUtil.i(tag, msg);
	}

	public static void logE2KOnce(String tag, String message){
		com.welbera.utils.LogUtil.logE2KOnce(tag, message);
	}
	public static void logI2KOnce(String tag, String message){
		com.welbera.utils.LogUtil.logI2KOnce(tag, message);
	}
}
