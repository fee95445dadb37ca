/*
 * Thin wrapper that forwards array joining to ByteUtil.concat unchanged.
 */
package com.welbera.smartposapi.util;

import com.welbera.utils.base.ByteUtil;

public class EmvLibByteUtil {

	/** 拼接两个数组, 任一为null时返回另一个 */
	public static byte[] append(byte[] b1, byte[] b2) {
		return ByteUtil.concat(b1, b2);
	}
}
