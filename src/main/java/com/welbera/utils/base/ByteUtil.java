/*
 * Static byte-array helpers for hex encoding and decoding, copying, slicing, shifting, joining,
 * searching and runtime byte-array type checks. Most return new arrays, and the copy, slice and
 * shift paths all end in arrayCopy or System.arraycopy.
 */
package com.welbera.utils.base;

import android.util.Log;

public class ByteUtil {

	private static final String TAG = ByteUtil.class.getSimpleName();

	/**
	 * Decodes two hex digits per byte, case-insensitively; null gives null, while an odd length or
	 * a non-hex character throws. Example: "1a" gives 1 and 10, so 0x1A.
	 */
	public static byte[] parseByteArray(String hexString) {
		if (hexString == null) {
			return null;
		} else if (hexString.length() % 2 == 1) {
			throw new RuntimeException("hexString长度为奇数");
		} else {
			byte[] bytes = new byte[hexString.length() / 2];

			String upcaseStr = "0123456789ABCDEF";

			for (int i = 0; i < hexString.length(); i += 2) {
				int highIndex = upcaseStr.indexOf(Character.toUpperCase(hexString.charAt(i)));
				int lowIndex = upcaseStr.indexOf(Character.toUpperCase(hexString.charAt(i + 1)));
				if ((highIndex == -1) || (lowIndex == -1)) {
					Log.e(TAG, "hexString = " + hexString + ", index = " + i);
					throw new RuntimeException("hexString转byte[]时, 发现hexString中有异常字符");
				} else {
					bytes[i / 2] = (byte) (highIndex << 4 | lowIndex);
				}
			}
			return bytes;
		}
	}

	// 字节数据转成16进制字符串
	public static String toHexString(byte b) {
		return toHexString(new byte[] { b });
	}

	// 字节数据转成16进制字符串
	public static String toHexString(byte[] bytes) {
		return toHexString(bytes, 0, bytes.length);
	}

	public static String toHexString(byte[] bytes, int len) {
		return toHexString(bytes, 0, len);
	}

	// 字节数据转成16进制字符串
	public static String toHexString(byte[] bytes, int begin, int len) {
		StringBuilder lsbHex = new StringBuilder(bytes.length * 2);

		String hexStr = "0123456789ABCDEF";

		int endIndex = begin + len;
		endIndex = (endIndex > bytes.length) ? bytes.length : endIndex;

		for (int i = begin; i < endIndex; i++) {
			// bytes[i] widens with sign extension, so masking after >>> keeps just the high
			// nibble, and -1 gives "FF". The end is clipped to the array, and a begin past it
			// yields "".
			lsbHex.append(hexStr.charAt((bytes[i] >>> 4) & 0x0F));
			lsbHex.append(hexStr.charAt(bytes[i] & 0x0F));
		}

		return lsbHex.toString();
	}

	/**
	 * 去除byte数组尾部的某个字符
	 */
	public static byte[] removeTail(byte[] byteArray, byte tailChar) {
		// Walks back past trailing tailChar bytes and copies the rest; an array made only of
		// tailChar gives an empty one.
		int curIndex = byteArray.length - 1;
		while (curIndex >= 0) {
			if (byteArray[curIndex] == tailChar) {
				curIndex--;
			} else {
				break;
			}
		}

		return arrayCopy(byteArray, curIndex + 1);
	}

	/**
	 * 数组右移指定字节数，空出部分补0
	 */
	public static byte[] rigthShiftArray(byte[] byteArray, int rightShiftByteNumber) {
		return leftShiftArray(byteArray, rightShiftByteNumber * (-1));
	}

	/**
	 * Returns a zero-filled copy of the same length, shifted toward index 0, or to the right for
	 * negative counts. For {1,2,3}, a count of 1 gives {2,3,0} and -1 gives {0,1,2}; counts
	 * reaching the length give all zeros.
	 */
	public static byte[] leftShiftArray(byte[] byteArray, int leftShiftByteNumber) {
		byte[] resultArray = new byte[byteArray.length];

		int absLeftShift = Math.abs(leftShiftByteNumber);

		if (absLeftShift >= byteArray.length) {
			return resultArray;
		}

		if (leftShiftByteNumber >= 0) {
			System.arraycopy(byteArray, leftShiftByteNumber, resultArray, 0, byteArray.length - absLeftShift);
		} else {
			System.arraycopy(byteArray, 0, resultArray, absLeftShift, byteArray.length - absLeftShift);
		}

		return resultArray;
	}

	/**
	 * Treats at most the last four bytes as big-endian: {0x01,0x02} gives 258, and an empty array
	 * gives 0.
	 */
	public static int byte2Int(byte[] src) {
		int res = 0;
		for (int i = src.length - 1, j = 0; i >= 0 && j < 4; --i, ++j) {
			res += (src[i] & 0xFF) << (8 * j);
		}

		return res;
	}

	public static byte[] arrayCopy(byte[] src, int copyLen) {
		return arrayCopy(src, 0, copyLen);
	}

	public static byte[] arrayCopy(byte[] src, int begin, int copyLen) {
		byte[] resultArray = new byte[copyLen];

		System.arraycopy(src, begin, resultArray, 0, copyLen);

		return resultArray;
	}

	/**
	 * end is exclusive: subBytes(src, 1, 3) copies src[1] and src[2].
	 */
	public static byte[] subBytes(byte[] src, int start, int end) {
		return arrayCopy(src, start, end - start);
	}

	public static byte[] subBytes(byte[] src, int start) {
		return subBytes(src, start, src.length);
	}

	public static String arrayCopy2Hex(byte[] src, int begin, int copyLen) {
		byte[] subByte = arrayCopy(src, begin, copyLen);
		return toHexString(subByte);
	}

	/**
	 * True for null and for any object that is not a byte[], including non-arrays, whose component
	 * type is null; isByteArray is its exact opposite.
	 */
	@SuppressWarnings("rawtypes")
	public static boolean notByteArray(Object sourceObj) {
		if (sourceObj == null) {
			return true;
		}

		Class c = sourceObj.getClass().getComponentType();

		if (c != byte.class) {
			return true;
		}

		return false;
	}

	@SuppressWarnings("rawtypes")
	public static boolean isByteArray(Object sourceObj) {
		if (sourceObj == null) {
			return false;
		}

		Class c = sourceObj.getClass().getComponentType();

		if (c == byte.class) {
			return true;
		}

		return false;
	}

	/**
	 * A null side returns the other array itself, not a copy.
	 */
	public static byte[] concat(byte[] b1, byte[] b2) {
		if (b1 == null) {
			return b2;
		} else if (b2 == null) {
			return b1;
		} else {
			byte[] result = new byte[b1.length + b2.length];
			System.arraycopy(b1, 0, result, 0, b1.length);
			System.arraycopy(b2, 0, result, b1.length, b2.length);
			return result;
		}
	}

	/**
	 * Folds from an empty array, so null arguments are skipped, and no arguments or only null ones
	 * give an empty array, never null.
	 */
	public static byte[] concat(byte[]... argBytes) {
		byte[] reulstBytes = new byte[0];

		for (int index = 0; index < argBytes.length; index++) {
			reulstBytes = concat(reulstBytes, argBytes[index]);
		}

		return reulstBytes;
	}

	/**
	 * Checks only the component type, so any byte[][] passes whatever its rows hold.
	 */
	@SuppressWarnings("rawtypes")
	public static boolean is2DByteArray(Object sourceObj) {
		if (sourceObj == null) {
			return false;
		}

		Class c = sourceObj.getClass().getComponentType();

		if (c == byte[].class) {
			return true;
		}

		return false;
	}

	public static int indexOf(byte[] bytes, byte b) {
		int len = bytes.length;
		for (int i = 0; i < len; i++) {
			if (bytes[i] == b) {
				return i;
			}
		}
		return -1;
	}

}
