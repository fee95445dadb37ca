/*
 * Mirrors the EmvCallback prompts, except deleteOfflineFailRec, but every method returns void and
 * takes an EmvL2 handler. The application answers later by calling that handler rather than by
 * returning a value. processResult reports the flow's final result code.
 */
package com.welbera.smartposapi.emv2;

/**
 * EMV流程的异步回调: 在主线程调用, 通过各Handler回答内核
 */
public interface AsyncEmvCallback {
	void processResult(int resultCode);

	void panConfirm(byte[] pan, EmvL2.PanConfirmHandler handler);

	void getPin(int type, int retryTimes, EmvL2.GetPinHandler handler);

	void issuerReference(byte[] pan, EmvL2.IssuerReferenceHandler handler);

	void accountTypeSelect(EmvL2.AccountTypeSelectHandler handler);

	void certConfirm(byte[] certType, byte[] certNo, EmvL2.CertConfirmHandler handler);

	void aidSelect(String[] aidNames, EmvL2.AidSelectHandler handler);

	void lcdMsg(byte[] title, byte[] msg, boolean yesNo, int timeout, EmvL2.LcdMsgHandler handler);

	void termRiskManager(byte[] pan, int panSN, EmvL2.TermRiskManageHandler handler);

	void confirmEC(EmvL2.ConfirmEcHandler handler);
}
