package com.drarito.IdReader.utils;

import com.drarito.IdReader.OnGetDataListener;
import com.drarito.IdReader.controller.NfcController;

/**
 * NFC 读取身份证操作class
 * 
 */
public class ReadCardUtils {

	static {
		// The native library loads on class initialization; startReading can only be used if that
		// load succeeds.
		System.loadLibrary("holy-monster");
	}

	/**
	 * 提供native方法 开始读卡 cardType:卡类型 apdu:apdu指令 getDataListener:read listener
	 */
	public static native void startReading(String cardType, int manycase, String apdu, NfcController nfc, OnGetDataListener getDataListener);
}
