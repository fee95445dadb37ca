/*
 * Declares how a device command is built and read back. pack or packEncrypt turns it into bytes,
 * and the index, length and count methods locate the packets of a multi-packet reply. unPack,
 * decriptPacket and parseBasicInstructionResult then turn replies back into data.
 * getNewInstruction builds the instruction for one BasicInstruction kind, with extra arguments
 * passed as varargs.
 */
package com.welbera.component.transmission.define;

import com.welbera.component.transmission.exception.InstructionException;
import com.welbera.component.transmission.exception.TransmissionException;

public interface Instruction {
	void setConnectInfo(ConnectInfo connectInfo);

	byte[] pack();

	byte[] packEncrypt(EncryptAndDecrypt encryptAndDecrypt)
			throws TransmissionException;

	int getPacketLen(int packageIndex);

	int getTotalPackageCount(byte[] packageContent);

	int getCurrentPackageIndex(byte[] packageContent);

	int[] getPacketIndex(byte[] data, int startIndex)
			throws InstructionException;
	
	int[] getPacketTotalLenFieldIndex();

	public byte[] unPackForRetransmission(byte[] packet);
	
	public byte[] unPack(byte[] packet);

	boolean isEnable();

	Object parseBasicInstructionResult(Object basicInstructionResult)
			throws TransmissionException;

	byte[] decriptPacket(byte[] data, EncryptAndDecrypt encryptAndDecrypt)
			throws TransmissionException;

	String parseError(byte[] packet);

	/**
	* 获取ACK位置0/1
	*/
	int getACK(byte[] packet);

	Instruction getNewInstruction(BasicInstruction basicInstruction,
			Object... pars) throws TransmissionException;
	
	/**
	 * 用于CMD/MSG通讯协议指令（适配一包发完多包接收的情况），接收到数据后判断其LEN域是包头还是包尾，并找到其定位
	 * @param encryptedPacket
	 * @param startIndex 搜索起始位置
	 * @return 为null时，表示不是包头/包尾
	 */
	Integer getPacketStartIndex(byte[] encryptedPacket, int startIndex);
	/**
	 * 获取协议头长度，用于通讯协议指令支持数据接收时判断包尾时使用
	 * @return
	 */
	int getHeadLength();
	
	boolean isErrorPacket(byte[] packageContent);
	
	/**
	 * Lists the three basic requests that getNewInstruction accepts from any Instruction
	 * implementation.
	 */
	public enum BasicInstruction {
		GET_DEVICE_APP_VERSION, DATA_RETRANSMISSION, IS_ENCRYPT;
	}

}
