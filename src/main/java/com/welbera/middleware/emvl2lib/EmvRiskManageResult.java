/*
 * Answer to EmvCallback.termRiskManage. The blacklist flag is an int, not a boolean.
 */
package com.welbera.middleware.emvl2lib;

/**
 * 终端风险管理的结果: 该卡的交易日志金额, 是否在黑名单中
 */
public class EmvRiskManageResult {
	public final long logAmount;
	public final int isInBlack;

	public EmvRiskManageResult(long logAmount, int isInBlack) {
		this.logAmount = logAmount;
		this.isInBlack = isInBlack;
	}
}
