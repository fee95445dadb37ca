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
	 * 提供native方法 开始读卡 host:服务器地址 port:端口 device:设备信息(JSON) nfc:读卡通道 getDataListener:read listener
	 */
	public static native void startReading(String host, int port, String device, NfcController nfc, OnGetDataListener getDataListener);
}
