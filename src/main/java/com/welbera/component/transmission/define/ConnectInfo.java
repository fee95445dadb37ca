package com.welbera.component.transmission.define;

public interface ConnectInfo {
	/**
	 * Application version is held as an int array.
	 */
	public abstract void setDeviceAppVersion(int[] appVersion);

	public abstract int[] getDeviceAppVersion();

	public abstract String getDeviceName();

	/**
	 * Resets the stored connection state.
	 */
	public abstract void clear();

	public abstract Device getDevice();

	public void setEncryptAndDecrypt(EncryptAndDecrypt encryptAndDecrypt);

	public EncryptAndDecrypt getEncryptAndDecrypt();
}
