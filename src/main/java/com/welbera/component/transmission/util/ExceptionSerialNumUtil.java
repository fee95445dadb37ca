/*
 * Returns the given exception serial number unchanged, with no mapping applied.
 */
package com.welbera.component.transmission.util;

public class ExceptionSerialNumUtil {

	public static int get(int exceptionSerialNum) {
		return exceptionSerialNum;
	}
}
