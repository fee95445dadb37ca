/*
 * Writes the connection flag into the shared static States.ConnectState and defines the
 * error-result prefix constant; both device-type methods have empty bodies.
 */
package com.welbera.component.transmission.util;

import com.welbera.utils.States;

/** 保存一些全局状态的工具类 */
public class StateUtil {
	
	public static final String ERROR_RESULT_FLAG = "fail:";

	public static void setConnectState(boolean isConnect) {
		States.ConnectState = isConnect;
	}

	/**
	 * 当确定当前连接的是VI218
	 */
	public static void currentConenctDeviceIsVi218() {
	}

	/**
	 * 当确定当前连接的是VI528
	 */
	public static void currentConenctDeviceIsVi528() {
	}
}
