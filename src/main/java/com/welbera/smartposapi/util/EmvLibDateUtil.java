/*
 * Formats the current time with a new SimpleDateFormat on each call, using the default locale and
 * time zone.
 */
package com.welbera.smartposapi.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EmvLibDateUtil {

	/** 按给定格式返回当前时间, 如 "yyMMdd" */
	public static String getCurDateStr(String format) {
		return new SimpleDateFormat(format, Locale.getDefault()).format(new Date());
	}
}
