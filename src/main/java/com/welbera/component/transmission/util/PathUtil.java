/*
 * Forwards lookups of the app files directory and the SD card path to the shared utils PathUtil.
 */
package com.welbera.component.transmission.util;

import android.content.Context;

public class PathUtil {
	/** 返回一个应用私有目录 */
	public static String getApplicationFilesPath(Context context) {
		return com.welbera.utils.PathUtil.getApplicationFilesPath(context);
	}
	
	public static String getSDcardPath() {
		return com.welbera.utils.PathUtil.getSDcardPath();
	}
}
