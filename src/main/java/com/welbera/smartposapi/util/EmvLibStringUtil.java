/*
 * Hex conversions, forwarded unchanged to ByteUtil's toHexString and parseByteArray.
 */
package com.welbera.smartposapi.util;

import com.welbera.utils.base.ByteUtil;

public class EmvLibStringUtil {

	public static String byte2HexStr(byte[] b) {
		return ByteUtil.toHexString(b);
	}

	public static byte[] hexStr2Bytes(String src) {
		return ByteUtil.parseByteArray(src);
	}
}
