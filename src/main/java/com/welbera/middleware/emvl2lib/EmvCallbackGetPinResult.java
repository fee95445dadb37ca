/*
 * Carries a getPin answer as one value, in two final public fields.
 */
package com.welbera.middleware.emvl2lib;

/**
 * 输入PIN的结果: 返回码与PIN数据
 */
public class EmvCallbackGetPinResult {
	public final int ret;
	public final byte[] pin;

	public EmvCallbackGetPinResult(int ret, byte[] pin) {
		this.ret = ret;
		this.pin = pin;
	}
}
