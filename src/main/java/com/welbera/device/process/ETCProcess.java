/*
 * Runs a card session as static steps over WelberaBankOperation.apduCommond. Each step builds an
 * APDU and sends it with the running task. Any response that is not a byte array is a failure and
 * is rethrown inside a FailureException. On success, fixed slices of the response are stored in
 * the caller's Bundle. The steps share that Bundle, so creditForLoadInit's "balance" overwrites
 * one stored by readBalance. Bad ETCParam values raise FailureException(38) before any command is
 * sent.
 */
package com.welbera.device.process;

import android.os.Bundle;
import android.util.Log;

import com.melvitix.jsunion.common.peripheral.Task;
import com.welbera.device.support.FailureException;
import com.welbera.interfaces.defined.WelberaBankOperation;
import com.welbera.interfaces.param.ETCParam;
import com.welbera.interfaces.transportobject.APDU;
import com.welbera.utils.LogUtil;
import com.welbera.utils.SConst;
import com.welbera.utils.Util;
import com.welbera.utils.base.ByteUtil;

public class ETCProcess {
	private static final String TAG = ETCProcess.class.getSimpleName();

	/**
	 * 先下电再上电并提示插卡；首次上电失败时（错误码1、3除外）重试一次
	 */
	public static void powerOn(WelberaBankOperation ins, Task runTask,
			Bundle result, String cardType) throws FailureException {
		// powerOff never throws and its response is ignored, so powering on always starts from a
		// power-off attempt.
		powerOff(ins, runTask, result);
		APDU cmd = APDU.getIncetanceForPowerOn("00");
		cmd.setTextAndVoice("01", cardType, "请插卡", "0C", 0);
		Object resp = ins.apduCommond(cmd, runTask);
		// Errors that map to code 1 or 3 fail at once. Any other failure, including a non-string
		// response, gets one retry.
		if (ByteUtil.notByteArray(resp)) {
			if (resp instanceof String) {
				int errorCode = SConst.getErrorCodeFromErrorStr((String) resp);
				if (errorCode == 3 || errorCode == 1) {
					Log.e(TAG, "上电失败");
					throw new FailureException(resp);
				}
			}
			LogUtil.e(TAG, "第一次上电失败");
			// The retry command carries no text or voice prompt.
			cmd = APDU.getIncetanceForPowerOn("00");
			resp = ins.apduCommond(cmd, runTask);
			// The retry succeeds only when the response is a byte array.
			if (resp.getClass().getComponentType() != byte.class) {
				Log.e(TAG, "二次上电失败");
				throw new FailureException(resp);
			}
		}
	}

	public static void selectMF(WelberaBankOperation ins, Task runTask,
			Bundle result) throws FailureException {
		// Like selectDF01, this step only checks the response type and writes nothing to the
		// result.
		APDU cmd = APDU.getIncetanceForSendETCCommond("00A40000", "02", "3F00",
				null, "00");
		Object resp = ins.apduCommond(cmd, runTask);
		if (ByteUtil.notByteArray(resp)) {
			Log.e(TAG, "选择主文件失败");
			throw new FailureException(resp);
		}
	}

	public static void selectDF01(WelberaBankOperation ins, Task runTask,
			Bundle result) throws FailureException {
		APDU cmd = APDU.getIncetanceForSendETCCommond("00A40000", "02", "1001",
				null, "00");
		Object resp = ins.apduCommond(cmd, runTask);
		if (ByteUtil.notByteArray(resp)) {
			Log.e(TAG, "选择联网收费应用目录失败");
			throw new FailureException(resp);
		}
	}

	public static void readCardNo(WelberaBankOperation ins, Task runTask,
			Bundle result) throws FailureException {
		LogUtil.i(TAG, "读取卡号");
		APDU cmd = APDU.getIncetanceForSendETCCommond("00B09500", null, null,
				"2B", "00");
		Object resp = ins.apduCommond(cmd, runTask);
		if (ByteUtil.notByteArray(resp)) {
			Log.e(TAG, "读取卡号失败");
			throw new FailureException(resp);
		}
		byte[] buf = (byte[]) resp;
		// The slice is hex-encoded and stored as "cardNo".
		String cardNo = Util.byte2HexStr(ByteUtil.arrayCopy(buf, 10, 10));
		result.putString("cardNo", cardNo);
	}

	public static void readBalance(WelberaBankOperation ins, Task runTask,
			Bundle result) throws FailureException {
		LogUtil.i(TAG, "读取余额");
		APDU cmd = APDU.getIncetanceForSendETCCommond("805C0002", null, null,
				"04", "00");
		Object resp = ins.apduCommond(cmd, runTask);
		if (ByteUtil.notByteArray(resp)) {
			Log.e(TAG, "读取余额失败");
			throw new FailureException(resp);
		}
		byte[] buf = (byte[]) resp;
		// The balance is stored as an int, overwriting any earlier "balance" in the same Bundle.
		int money = ByteUtil.byte2Int(ByteUtil.arrayCopy(buf, 4));
		result.putInt("balance", money);
	}

	public static void verifyPin(WelberaBankOperation ins, Task runTask,
			Bundle result) throws FailureException {
		LogUtil.i(TAG, "验证口令");
		APDU cmd = APDU.getIncetanceForSendETCCommond("00200000", "06",
				"313233343536", null, "00");
		// The prompt is attached to the PIN command, so it is shown while the card is being
		// verified.
		cmd.setTextAndVoice("01", "充值", "请勿拔卡", "0D", 0);
		Object resp = ins.apduCommond(cmd, runTask);
		if (ByteUtil.notByteArray(resp)) {
			Log.e(TAG, "验证口令");
			throw new FailureException(resp);
		}
	}

	public static void creditForLoadInit(WelberaBankOperation ins,
			Task runTask, Bundle result, ETCParam param)
			throws FailureException {
		LogUtil.i(TAG, "圈存初始化");
		int transAMT = param.payAMT;
		String terminalNo = param.terminalNumber;
		// Only the last 12 characters are sent, so the data fits the declared 0x0B bytes (01 +
		// 4-byte amount + 6-byte terminal).
		if (terminalNo == null || terminalNo.length() < 12) {
			Log.e(TAG, "终端机编号长度错误, 长度不应小于12");
			throw new FailureException(38);
		}
		// A 16-character terminal number such as 0000123456789012 is sent as 123456789012, and
		// shorter values are rejected above.
		terminalNo = terminalNo.substring(terminalNo.length() - 12);
		String data = "01" + Util.int2Hex(transAMT, 8) + terminalNo;
		APDU cmd = APDU.getIncetanceForSendETCCommond("80500002", "0B", data,
				null, "00");
		Object resp = ins.apduCommond(cmd, runTask);
		if (ByteUtil.notByteArray(resp)) {
			Log.e(TAG, "圈存初始化失败");
			throw new FailureException(resp);
		}
		byte[] buf = (byte[]) resp;
		// The response is read as fixed slices at offsets 0, 4, 8 and 12; bytes 6 and 7 are not
		// stored.
		int balance = ByteUtil.byte2Int(ByteUtil.arrayCopy(buf, 0, 4));
		String transCount = Util.byte2HexStr(ByteUtil.arrayCopy(buf, 4, 2));
		String ranNum = Util.byte2HexStr(ByteUtil.arrayCopy(buf, 8, 4));
		String mac1 = Util.byte2HexStr(ByteUtil.arrayCopy(buf, 12, 4));
		result.putInt("balance", balance);
		result.putString("transCount", transCount);
		result.putString("cardRanNum", ranNum);
		result.putString("MAC1", mac1);
	}

	public static void creditForLoad(WelberaBankOperation ins, Task runTask,
			Bundle result, ETCParam param) throws FailureException {
		LogUtil.i(TAG, "圈存");
		String time = param.rechargeTime;
		String mac2 = param.mac2;
		// Null is checked before length, so missing values raise code 38 rather than a null
		// dereference. The 14-character time plus the 8-character MAC2 gives 22 hex characters,
		// which is 0x0B bytes.
		if (time == null || time.length() != 14) {
			Log.e(TAG, "充值时间长度错误, 长度应为14");
			throw new FailureException(38);
		}
		if (mac2 == null || mac2.length() != 8) {
			Log.e(TAG, "MAC2长度错误, 长度应为8");
			throw new FailureException(38);
		}
		String data = time + mac2;
		APDU cmd = APDU.getIncetanceForSendETCCommond("80520000", "0B", data,
				null, "00");
		Object resp = ins.apduCommond(cmd, runTask);
		if (ByteUtil.notByteArray(resp)) {
			Log.e(TAG, "圈存失败");
			throw new FailureException(resp);
		}
		byte[] buf = (byte[]) resp;
		// Only the first slice of the response is kept, as the TAC hex string.
		String tac = Util.byte2HexStr(ByteUtil.arrayCopy(buf, 0, 4));
		result.putString("TAC", tac);
	}

	public static void powerOff(WelberaBankOperation ins, Task runTask,
			Bundle result) {
		APDU cmd = APDU.getIncetanceForPowerOff("00");
		ins.apduCommond(cmd, runTask);
	}

}
