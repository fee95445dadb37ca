/*
 * Declares the operations of one device connection: opening it, sending an Instruction with an
 * optional timeout and config, receiving replies, cancelling a task and closing it. isConnect and
 * isRunning are kept apart, since an occupied connection need not be open.
 */
package com.welbera.component.transmission.define;

import com.welbera.component.transmission.exception.TransmissionException;
import com.welbera.component.transmission.util.SendMessageConfig;

public interface ConnectController {
	boolean startConnect() throws TransmissionException;

	boolean startConnect(boolean autoJudgeAndUpdate)
			throws TransmissionException;

	boolean waitConnect();

	/**
	 * The timeout is a boxed Integer, so callers can pass null and leave its handling to the
	 * implementation.
	 */
	Object sendMessage(Instruction instruction,
			Integer timeout, SendMessageConfig sendMessageConfig) throws Exception;

	byte[] sendMessage(Instruction instruction,
			Integer timeout) throws TransmissionException;

	byte[] sendMessageSupportRetransmission(
			Instruction instruction, Integer timeout,
			boolean hasWaitFollowUpDataTimeout) throws Exception;
	
	void sendMessageNotWaitReceive(Instruction instruction,
			boolean hasReplay) throws TransmissionException;

	boolean stopConnect();

	ConnectInfo getConnectInfo();

	void cancelTask();

	byte[] receiveMessage(Instruction instruction)
			throws TransmissionException;

	/**连接是否打开
	 * @return
	 */
	boolean isConnect();

	/**连接资源是否被占用(被占用不代表连接是否打开)
	 * @return
	 */
	boolean isRunning();

	void startTask();

	/**获取默认超时
	 * @return 单位 毫秒
	 */
	int getDefaultTimeout();

	Device getDevice();

}
