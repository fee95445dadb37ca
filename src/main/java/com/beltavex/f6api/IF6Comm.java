/*
 * Byte transport used by F6DeviceObj; it connects, sends and receives raw bytes within timeouts
 * given in milliseconds.
 */
package com.beltavex.f6api;

public interface IF6Comm {

	/**
	 * 连接通信设备
	 * @throws F6Error
	 */
	void connect() throws F6Error;
	
	void disconnect() throws F6Error;
	
	int sendPackage(byte[] data, int length, int timeoutMilliseconds) throws F6Error;

	/**
	 * recvResponse uses the returned count as the number of bytes already read into data.
	 */
	int recvPackage(byte[] data, int offset, int length, int timeoutMilliseconds) throws F6Error;

	String getBlueToothname();
}
