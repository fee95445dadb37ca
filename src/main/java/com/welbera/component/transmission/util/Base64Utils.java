/*
 * Forwards Base64 encoding of a byte array to the shared utils Base64Utils.
 */
package com.welbera.component.transmission.util;

public class Base64Utils {
	public static String encode(byte[] input) {
		return com.welbera.utils.Base64Utils.encode(input);
	}
}
