/*
 * Loads a native library once at class load and exposes its wltToBmp function.
 */
package com.welbera;

public class wltToBmpInterface {
	static {
		System.loadLibrary("welbera.vi218iv.wlttobmpinterface.2.10.0");
	}
	public static native int wltToBmp(String key,byte[] encodeData, byte[] photoBytes);
}
