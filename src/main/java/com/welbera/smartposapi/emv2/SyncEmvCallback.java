/*
 * Return-value counterpart of AsyncEmvCallback. It reuses the emvl2lib result types for PIN entry
 * and risk management, and adds onOnlineProc for the online step. PAN confirmation goes under the
 * spelling panCofirm.
 */
package com.welbera.smartposapi.emv2;

import com.welbera.middleware.emvl2lib.EmvCallbackGetPinResult;
import com.welbera.middleware.emvl2lib.EmvRiskManageResult;

/**
 * EMV流程的同步回调: 在内核线程调用, 各方法阻塞直到得到回答
 */
public interface SyncEmvCallback {
	void processResult(int resultCode);

	/** 需要联机时调用, 返回联机结果 */
	EmvOnlineResult onOnlineProc();

	EmvCallbackGetPinResult getPin(int type, int retryTimes);

	int issuerReference(byte[] pan);

	int accountTypeSelect();

	int certConfirm(byte[] certType, byte[] certNo);

	int aidSelect(String[] aidNames);

	int lcdMsg(byte[] title, byte[] msg, boolean yesNo, int timeout);

	EmvRiskManageResult termRiskManager(byte[] pan, int panSN);

	int panCofirm(byte[] pan);

	int confirmEC();
}
