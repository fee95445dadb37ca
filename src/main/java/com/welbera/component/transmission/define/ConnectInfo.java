/*
 * Declares per-connection state: device app version, device name, Device and the EncryptAndDecrypt
 * in use, with clear to reset it.
 */
package com.welbera.component.transmission.define;

public interface ConnectInfo {
	void setDeviceAppVersion(int[] appVersion);

	int[] getDeviceAppVersion();

	String getDeviceName();

	void clear();

	Device getDevice();

	public void setEncryptAndDecrypt(EncryptAndDecrypt encryptAndDecrypt);

	public EncryptAndDecrypt getEncryptAndDecrypt();
}
