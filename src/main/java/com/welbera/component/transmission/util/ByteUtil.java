/*
 * Thin facade over the shared utils byte helpers for copying, slicing, hex formatting,
 * concatenation and parsing. Most methods forward their arguments unchanged; fillTail is the one
 * that does its own work, padding an array with a repeated byte.
 */
package com.welbera.component.transmission.util;

import com.welbera.utils.Util;

public class ByteUtil {
	public static byte[] arrayCopy(byte[] src, int len) {
		return com.welbera.utils.base.ByteUtil.arrayCopy(src, len);
	}
	public static byte[] arrayCopy(byte[] src, int srcOffset, int len) {
		return com.welbera.utils.base.ByteUtil.arrayCopy(src, srcOffset, len);
	}
	public static byte[] subBytes(byte[] src, int start, int end) {
		return com.welbera.utils.base.ByteUtil.subBytes(src, start, end);
	}
	public static byte[] subBytes(byte[] src, int start) {
		return com.welbera.utils.base.ByteUtil.subBytes(src, start);
	}
	public static String toHexString(byte[] bytes) {
		return com.welbera.utils.base.ByteUtil.toHexString(bytes);
	}
	public static String toHexString(byte[] bytes, int offset, int len) {
		return com.welbera.utils.base.ByteUtil.toHexString(bytes, offset, len);
	}
	public static String toHexString(byte b) {
		return com.welbera.utils.base.ByteUtil.toHexString(b);
	}
	public static boolean isByteArray(Object obj) {
		return com.welbera.utils.base.ByteUtil.isByteArray(obj);
	}
	public static int byte2Int(byte[] b) {
		return com.welbera.utils.base.ByteUtil.byte2Int(b);
	}
	/**
	 * A call with exactly two arrays binds here rather than to the varargs overload, because Java
	 * prefers fixed arity, so it goes through Util.concat instead of the base ByteUtil.
	 */
	public static byte[] concat(byte[] b1, byte[] b2) {
		return Util.concat(b1, b2);
	}
	public static byte[] concat(byte[]... bytesArray) {
		return com.welbera.utils.base.ByteUtil.concat(bytesArray);
	}
	public static byte[] parseBytes(String strSendData) {
        return com.welbera.utils.base.ByteUtil.parseByteArray(strSendData);
    }

    /** 在数组末尾追加fillCount个fillByte, 返回新数组 */
    public static byte[] fillTail(byte[] bytes, byte fillByte, int fillCount) {
        // The result is always a new array, even when fillCount is 0; for example, bytes of length
        // 3 with fillCount 2 gives length 5.
        byte[] newBytes = new byte[bytes.length + fillCount];
        System.arraycopy(bytes, 0, newBytes, 0, bytes.length);
        // Starting at the old length means only the appended tail is written, so in the example
        // above indexes 3 and 4 get fillByte.
        for (int i = bytes.length; i < newBytes.length; i++) {
            newBytes[i] = fillByte;
        }
        return newBytes;	
    }
}
