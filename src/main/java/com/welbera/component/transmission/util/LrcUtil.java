/*
 * Computes a check byte by XOR-ing a range of bytes. The two shorter overloads delegate to the
 * form that takes an offset and a length.
 */
package com.welbera.component.transmission.util;

public class LrcUtil {
	public static byte calcLRC(byte[] data, int len) {
		return calcLRC(data, 0, len);
	}
	
	public static byte calcLRC(byte[] data, int offset, int len) {
		// Null data or a zero length yields 0, the XOR identity.
		if (data == null || len == 0) {
			return 0;
		}
		byte lrc = 0;
		// len becomes the exclusive end index, so offset 2 with len 3 XORs indexes 2 to 4; for
		// example, bytes 0x01 and 0x03 give 0x02.
		len += offset;
		for (int i = offset; i < len; i++) {
			lrc ^= data[i];
		}
		return lrc;
	}
	
	/** 计算整个数组所有字节的异或校验值 */
	public static byte calcLRC(byte[] data) {
		return calcLRC(data, 0, data.length);
	}
}
