/*
 * Declares reader operations that return int statuses. The APDU exchanges write the card's reply
 * into an array the caller supplies.
 */
package com.welbera.middleware.emvl2lib;

/**
 * 内核访问读卡器的接口: 接触式IC卡与非接卡
 */
public interface EmvDriverCallback {
	int ICCardPresent();

	int ICCPowerOn();

	int ICCPowerDown();

	/** @return 应答长度, 出错时 -1 */
	int ICCApduExchange(byte[] apduSend, byte[] apduReceive);

	int RFApduExchange(byte[] input, byte[] output);

	int RFPowerDown();

	int RFPowerUp();

	int PiccPresent();

	int PiccActivate();

	int PiccDeselect();
}
