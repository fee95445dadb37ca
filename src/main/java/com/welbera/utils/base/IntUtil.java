/*
 * Converts an int to upper-case hex text or to big-endian bytes. int2Bytes fills from the last
 * index backward, so 0x1234 with length 3 gives 00 12 34. A length under 4 keeps only the low
 * bytes.
 */
package com.welbera.utils.base;

import com.welbera.utils.StringUtil;

public class IntUtil {

	/** 整数转十六进制字符串, 左补0到length个字符 */
	public static String toHexString(int i, int length) {
		return StringUtil.headFilled(Integer.toHexString(i).toUpperCase(), '0', length);
	}

	/** 整数转bytesLen个字节, 大端 */
	public static byte[] int2Bytes(int intValue, int bytesLen) {
		byte[] bytes = new byte[bytesLen];
		for (int i = bytesLen - 1; i >= 0; i--) {
			bytes[i] = (byte) intValue;
			intValue >>= 8;
		}
		return bytes;
	}
}
