/*
 * Declares the prompts the EMV kernel puts to the application. Each method answers by return
 * value: an int code for most, or a result object for PIN entry and terminal risk management.
 */
package com.welbera.middleware.emvl2lib;

/**
 * 内核在交易过程中向应用询问的各个步骤
 */
public interface EmvCallback {
	int panConfirm(byte[] pan);

	EmvCallbackGetPinResult getPin(int type, int retryTimes);

	int deleteOfflineFailRec(byte[] record);

	int issuerReference(byte[] pan);

	int accountTypeSelect();

	int certConfirm(byte[] type, byte[] certNum);

	int aidSelect(String[] terminalAidList);

	int lcdMsg(byte[] id, byte[] msg, boolean result, int wait);

	EmvRiskManageResult termRiskManage(byte[] pan, int panSN);

	int confirmEC();
}
