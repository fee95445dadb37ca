/*
 * Forwards the conversion of an int to a hex string or to a byte array, each with a caller-chosen
 * length, to the shared utils base IntUtil.
 */
package com.welbera.component.transmission.util;

public class IntUtil {
    public static String toHexString(int i, int length) {
        return com.welbera.utils.base.IntUtil.toHexString(i, length);
    }

    public static byte[] int2Bytes(int intValue, int BytesLen) {
        return com.welbera.utils.base.IntUtil.int2Bytes(intValue, BytesLen);
    }
}
