package com.welbera.component.transmission.define;

import com.welbera.component.transmission.exception.TransmissionException;
import com.welbera.component.transmission.util.SendMessageConfig;

/**
 * Lifecycle: connect, send and receive instructions, then stop; timeouts are in milliseconds.
 */
public abstract interface ConnectController {
	public abstract boolean startConnect() throws TransmissionException;

	public abstract boolean startConnect(boolean paramBoolean)
			throws TransmissionException;

	public abstract boolean waitConnect();

	public abstract Object sendMessage(Instruction paramInstruction,
			Integer paramInteger, SendMessageConfig sendMessageConfig) throws Exception;

	public abstract byte[] sendMessage(Instruction paramInstruction,
			Integer paramInteger) throws TransmissionException;

	/**
	 * The boolean selects whether retransmission of lost packets is attempted.
	 */
	public abstract byte[] sendMessageSupportRetransmission(
			Instruction paramInstruction, Integer paramInteger,
			boolean paramBoolean) throws Exception;
	
	/**
	 * Sends without blocking for a reply; the flag says whether a reply is expected.
	 */
	public abstract void sendMessageNotWaitReceive(Instruction instruction,
			boolean hasReplay) throws TransmissionException;

	public abstract boolean stopConnect();

	/**
	 * Being running means the resources are held, which is separate from being connected.
	 */
	public abstract ConnectInfo getConnectInfo();

	public abstract void cancelTask();

	public abstract byte[] receiveMessage(Instruction paramInstruction)
			throws TransmissionException;

	/**连接是否打开
	 * @return
	 */
	public abstract boolean isConnect();

	/**连接资源是否被占用(被占用不代表连接是否打开)
	 * @return
	 */
	public abstract boolean isRunning();

	public abstract void startTask();

	/**获取默认超时
	 * @return 单位 毫秒
	 */
	public abstract int getDefaultTimeout();

	public abstract Device getDevice();

}
