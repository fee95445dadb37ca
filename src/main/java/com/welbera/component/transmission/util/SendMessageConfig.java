/*
 * Holds per-send options as public flags together with a PackageDataListener. The listener stays
 * null after the no-argument constructor until setListener is called.
 */
package com.welbera.component.transmission.util;

public class SendMessageConfig {
	/** 是否统计耗时 */
	public boolean enableStatisticsTime = false;
	/** 当返回错误的ACK包时, 是否抛出异常 */
	public boolean isThrowExceptionForErrorACKPacket = true;
	/** 解析出错时是否继续解析 */
	public boolean isContinueWhileParseError = false;
	/** 是否存在等待后续数据超时 */
	public boolean hasWaitFollowUpDataTimeout = true;
	
	private PackageDataListener listener;
	
	public SendMessageConfig() {}
	public SendMessageConfig(PackageDataListener listener) {
		this.listener = listener;
	}
	
	public void setListener(PackageDataListener listener) {
		this.listener = listener;
	}
	
	public PackageDataListener getListener() {
		return listener;
	}
}
