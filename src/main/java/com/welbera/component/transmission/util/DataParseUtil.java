/*
 * Forwards parsing of byte data into a list of byte arrays to the shared utils DataParseUtil,
 * taking either one int or an int array.
 */
package com.welbera.component.transmission.util;

import java.util.List;

public class DataParseUtil {

	public static List<byte[]> parseLenDataList(byte[] data, int n) {
		return com.welbera.utils.DataParseUtil.parseLenDataList(data, n);
	}
	
	public static List<byte[]> parseLenDataList(byte[] data, int[] lengthOfLenArray) {
		return com.welbera.utils.DataParseUtil.parseLenDataList(data, lengthOfLenArray);
	}
}
