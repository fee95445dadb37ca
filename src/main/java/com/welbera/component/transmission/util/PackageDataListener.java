/*
 * Defines the callback a caller supplies to turn packaged response bytes into a result object. It
 * also has an error hook that returns null unless a subclass overrides it.
 */
package com.welbera.component.transmission.util;

import com.welbera.component.transmission.exception.TransmissionException;

public abstract class PackageDataListener {
	public static final int ERROR_WAIT_FOLLOW_UP_DATA_TIMEOUT = 1;
	
	public abstract Object callback(byte[] byts, int lenOfRespData) throws TransmissionException;
	
	/**
	 * 打包通讯出错时调用, 默认返回null
	 * @param errorCode 错误码, 如ERROR_WAIT_FOLLOW_UP_DATA_TIMEOUT
	 * @return 出错时传回的对象
	 */
	public Object errorCallback(int errorCode) {
		return null;
	}
}
