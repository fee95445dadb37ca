/*
 * Runs a card session as a set of static steps, each sending one or two APDUs through
 * WelberaBankOperation.apduCommond. Any response that is not a byte array counts as a failure and
 * is rethrown as FailureException. Results go into the shared Bundle under string keys, and later
 * steps read earlier ones: creditForLoadInit reads the balance and upper limit that readBalance
 * stored. If readBalance has not run, Bundle.getInt returns 0 for both keys. powerOn powers the
 * slot off before powering on, and powerOff sends its command and ignores the reply.
 */
package com.welbera.device.process;

import android.os.Bundle;
import android.util.Log;

import com.melvitix.jsunion.common.peripheral.Task;
import com.welbera.device.support.FailureException;
import com.welbera.interfaces.defined.WelberaBankOperation;
import com.welbera.interfaces.param.OneCardSolutionParam;
import com.welbera.interfaces.transportobject.APDU;
import com.welbera.utils.LogUtil;
import com.welbera.utils.SConst;
import com.welbera.utils.StringUtil;
import com.welbera.utils.Util;
import com.welbera.utils.base.ByteUtil;

import java.io.UnsupportedEncodingException;

/**
 * 一卡通流程
 *
 */
public class OCSProcess {
	
	private static final String TAG = OCSProcess.class.getSimpleName();
	
	/**
	 * Extracts a 16-character physical card number from the power-on response. Bytes 6–7 are
	 * joined with bytes 10–15 to give 8 bytes. If byte2HexStr writes two characters per byte, that
	 * is 16 characters, and the closing substring keeps all of them. The response must be at least
	 * 16 bytes long for these copies.
	 */
	public static void powerOn(WelberaBankOperation welberaBankOperation, Task task, Bundle bundle, String title) throws FailureException {
		// Powering off first means every call starts from an unpowered slot. powerOff ignores its
		// response, so a failure there does not stop the power-on attempt.
		powerOff(welberaBankOperation, task, bundle);
		APDU apdu = APDU.getIncetanceForPowerOn("00");
		// A null title sends the plain power-on command with no prompt text or voice attached.
		if (title != null) {
			apdu.setTextAndVoice("01", title, "请插卡", "0C", 0);
		}
		Object responseObj = welberaBankOperation.apduCommond(apdu, task);
		// A String response is parsed into an error code, and codes 3 and 1 throw at once with no
		// retry. Any other non-byte-array result, including one that is not a String, gets exactly
		// one retry.
		if (ByteUtil.notByteArray(responseObj)) {
			if (responseObj instanceof String) {
				int errorCode = SConst.getErrorCodeFromErrorStr((String) responseObj);
				if (errorCode == 3 || errorCode == 1) { // 这两种错误不再重试
					Log.e(TAG, "上电失败");
					throw new FailureException(responseObj);
				}
			}
			LogUtil.e(TAG, "第一次上电失败");
			// The retry builds a fresh power-on APDU without the title prompt. A non-byte-array
			// result here throws.
			responseObj = welberaBankOperation.apduCommond(APDU.getIncetanceForPowerOn("00"), task);
			if (responseObj.getClass().getComponentType() != byte.class) {
				Log.e(TAG, "二次上电失败");
				throw new FailureException(responseObj);
			}
		}
		byte[] responseBytes = (byte[]) responseObj;
		byte[] feature = ByteUtil.arrayCopy(responseBytes, 4, 2); // 一卡通标识
		String featureHex = Util.byte2HexStr(feature);
		LogUtil.e("一卡通标识", featureHex);
		// A mismatched feature value is only logged, and the card number is still extracted.
		if (!"4D54".equals(featureHex)) {
			Log.e(TAG, "一卡通标识不为4D54, 此卡可能不是一卡通");
		}
		byte[] atr = ByteUtil.arrayCopy(responseBytes, 6, 2); // ATR 
		byte[] cardPhyId = ByteUtil.arrayCopy(responseBytes, 10, 6);
		cardPhyId = Util.concat(atr, cardPhyId);
		String cardPhyNo = Util.byte2HexStr(cardPhyId);
		cardPhyNo = cardPhyNo.substring(cardPhyNo.length() - 16, cardPhyNo.length());
		bundle.putString("cardPhyNo", cardPhyNo);
	}
	
	/**
	 * Sends a fixed select command with an 8-byte data field (Lc "08"). Only success is checked:
	 * nothing from the response is kept, and the bundle is not touched.
	 */
	public static void selectElecWalletApp(WelberaBankOperation welberaBankOperation, Task task, Bundle bundle) throws FailureException {
		LogUtil.i(TAG, "选择应用");
		Object responseObj = welberaBankOperation.apduCommond(
				APDU.getIncetanceForSendOCSCommond("00A40400", "08", "A000000632010105",
						null,
						"00"), task);
		if (ByteUtil.notByteArray(responseObj)) {
			Log.e(TAG, "选择卡片应用失败");
			throw new FailureException(responseObj);
		}
	}
	
	/**
	 * Reads two files in sequence; if the first read fails, the second is never sent. From the
	 * first 30-byte read ("1E"), it takes the enable flag at byte 9, the card number at bytes
	 * 10–19, the start date at 20–23 and the subtype at 28–29. From the second read, it takes the
	 * city code at bytes 6–7.
	 */
	public static void readCardBaseInfo(WelberaBankOperation welberaBankOperation, Task task, Bundle bundle) throws FailureException {
		LogUtil.i(TAG, "读取卡片基本信息");
		Object responseObj = welberaBankOperation.apduCommond(
				APDU.getIncetanceForSendOCSCommond("00B09500", null, null,
						"1E",
						"00"), task);
		if (ByteUtil.notByteArray(responseObj)) {
			Log.e(TAG, "读取公共应用信息文件失败");
			throw new FailureException(responseObj);
		}
		byte[] responseBytes = (byte[]) responseObj;
		String cardNo = Util.byte2HexStr(ByteUtil.arrayCopy(responseBytes, 10, 10));
		// Ten bytes give 20 hex characters; dropping the first leaves 19 as the stored card
		// number.
		cardNo = cardNo.substring(1);
		bundle.putString("cardNo", cardNo);
		String cardSubType = Util.byte2HexStr(ByteUtil.arrayCopy(responseBytes, 28, 2));
		bundle.putString("cardSubType", cardSubType);
		String cardStartDate = Util.byte2HexStr(ByteUtil.arrayCopy(responseBytes, 20, 4));
		bundle.putString("cardStartDate", cardStartDate);
		String enableFlag = Util.byte2HexStr(ByteUtil.arrayCopy(responseBytes, 9, 1));
		bundle.putString("enableFlag", enableFlag);
		
		responseObj = welberaBankOperation.apduCommond(
				APDU.getIncetanceForSendOCSCommond("00B09700", null, null,
						"3C",
						"00"), task);
		if (ByteUtil.notByteArray(responseObj)) {
			Log.e(TAG, "读取管理信息文件失败");
			throw new FailureException(responseObj);
		}
		responseBytes = (byte[]) responseObj;
		String cityCode = Util.byte2HexStr(ByteUtil.arrayCopy(responseBytes, 6, 2));
		bundle.putString("cityCode", cityCode);
	}

	/**
	 * Asks for 4 bytes and keeps only the first 8 hex characters, so any bytes after the first
	 * four are dropped.
	 */
	public static void readRanNum(WelberaBankOperation welberaBankOperation, Task task, Bundle bundle) throws FailureException {
		Object responseObj = welberaBankOperation.apduCommond(
				APDU.getIncetanceForSendOCSCommond("00840000", null, null,
						"04",
						"00"), task);
		if (ByteUtil.notByteArray(responseObj)) {
			Log.e(TAG, "读取随机数失败");
			throw new FailureException(responseObj);
		}
		byte[] responseBytes = (byte[]) responseObj;
		String ranNum = Util.byte2HexStr(responseBytes).substring(0, 8);
		bundle.putString("ranNum", ranNum);
	}
	
	/**
	 * 一卡通发售
	 * @param welberaBankOperation
	 * @param task
	 * @param bundle
	 * @param param
	 * @throws FailureException
	 */
	public static void sell(WelberaBankOperation welberaBankOperation, Task task, Bundle bundle, OneCardSolutionParam param) throws FailureException {
		// A null mac, or one of any length other than 8, throws code 38 before anything is sent.
		// The data "01" + mac is 10 hex characters, the 5 bytes declared by Lc "05".
		String mac = param.mac;
		if (mac == null || mac.length() != 8) {
			Log.e(TAG, "mac长度错误, 必须为8位Hex");
			throw new FailureException(38);
		}
		LogUtil.i(TAG, "发售");
		APDU apdu = APDU.getIncetanceForSendOCSCommond("04D69509", "05", "01" + mac,
				null,
				"00");
		// Shows the do-not-remove prompt while the write runs.
		apdu.setTextAndVoice("01", "一卡通发售", "请勿拔卡", "0D", 0);
		Object responseObj = welberaBankOperation.apduCommond(apdu, task);
		
		if (ByteUtil.notByteArray(responseObj)) {
			Log.e(TAG, "发售失败");
			throw new FailureException(responseObj);
		}
	}
	

	/**
	 * 一卡通发售检查
	 * @param welberaBankOperation
	 * @param task
	 * @param bundle
	 * @throws FailureException
	 */
	public static void sellCheck(WelberaBankOperation welberaBankOperation,
			Task task, Bundle bundle) throws FailureException {
		// Repeats the first read of readCardBaseInfo so that the enable flag is checked on the
		// card itself rather than taken from the bundle.
		LogUtil.i(TAG, "发售检查");
		Object responseObj = welberaBankOperation.apduCommond(
				APDU.getIncetanceForSendOCSCommond("00B09500", null, null,
						"1E",
						"00"), task);
		if (ByteUtil.notByteArray(responseObj)) {
			Log.e(TAG, "发售检查失败");
			throw new FailureException(responseObj);
		}
		byte[] responseBytes = (byte[]) responseObj;
		String enableFlag = Util.byte2HexStr(ByteUtil.arrayCopy(responseBytes, 9, 1));
		// Any flag byte other than 01 throws code 34, even though the command itself succeeded.
		if (!enableFlag.equals("01")) {
			Log.e(TAG, "发售检查时发现发售标识还是未发售, 所以判定发售失败");
			throw new FailureException(34);		
		}
	}
	
	/**
	 * 读取持卡人基本信息
	 * @param welberaBankOperation
	 * @param task
	 * @param bundle
	 * @throws FailureException
	 */
	public static void readCardholderInfo(WelberaBankOperation welberaBankOperation,
			Task task, Bundle bundle) throws FailureException, UnsupportedEncodingException {
		// Reads 55 bytes ("37") laid out as: type flag at 0, staff flag at 1, GBK name at 2–21,
		// GBK ID number at 22–53, and ID type at 54.
		LogUtil.i(TAG, "读取持卡人基本信息");
		Object responseObj = welberaBankOperation.apduCommond(
				APDU.getIncetanceForSendOCSCommond("00B09600", null, null,
						"37",
						"00"), task);
		if (ByteUtil.notByteArray(responseObj)) {
			Log.e(TAG, "获取一卡通持卡人基本信息文件失败");
			throw new FailureException(responseObj);
		}
		
		byte[] responseBytes = (byte[]) responseObj;
		bundle.putString("cardTypeFlag", ByteUtil.arrayCopy2Hex(responseBytes, 0, 1));// 卡类型标识
		bundle.putString("ourBankStaffFlag", ByteUtil.arrayCopy2Hex(responseBytes, 1, 1));// 本行职工标识
		// Trailing 0x00 padding is stripped before GBK decoding, so short names come back without
		// padding characters.
		bundle.putString("cardholderName", new String(ByteUtil.removeTail(ByteUtil.arrayCopy(responseBytes, 2, 20), (byte) 0x00), "GBK"));// 持卡人姓名
		bundle.putString("cardholderIdNumber", new String(ByteUtil.removeTail(ByteUtil.arrayCopy(responseBytes, 22, 32), (byte) 0x00), "GBK"));// 持卡人证件号码
		bundle.putString("cardholderIdType", ByteUtil.arrayCopy2Hex(responseBytes, 54, 1));// 持卡人证件类型
	}
	
	public static void checkEnableFlag(Bundle bundle) throws FailureException {
	}
	
	/**
	 * 修改持卡人基本信息
	 * @param welberaBankOperation
	 * @param task
	 * @param bundle
	 * @param param
	 * @throws FailureException
	 */
	public static void modifyChardholderInfo(
			WelberaBankOperation welberaBankOperation, Task task, Bundle bundle, OneCardSolutionParam param)
					throws FailureException, UnsupportedEncodingException {
		// Validates every field before sending anything, and any length error throws code 38. The
		// data sizes add up to Lc "3B" (59 bytes): type 1 + staff 1 + name 20 + ID number 32 + ID
		// type 1 + mac 4. That matches the layout readCardholderInfo parses, with the mac
		// appended.
		LogUtil.i(TAG, "修改持卡人基本信息");
		String mac = param.mac;
		String cardTypeFlag = param.cardTypeFlag;
		String ourBankStaffFlag = param.ourBankStaffFlag;
		// Name and ID number are converted to GBK bytes and then hex before validation, so their
		// limits (40 and 64) are counted in hex characters, which is 20 and 32 bytes. A null input
		// stays null and fails the check further down.
		String cardholderName = param.cardholderName == null ? null : Util.byte2HexStr(param.cardholderName.getBytes("GBK"));
		String cardholderIdNumber = param.cardholderIdNumber == null ? null : Util.byte2HexStr(param.cardholderIdNumber.getBytes("GBK"));
		String cardholderIdType = param.cardholderIdType;
		if (mac == null || mac.length() != 8) {
			Log.e(TAG, "mac长度错误, 必须为8位Hex");
			throw new FailureException(38);
		}
		if (cardTypeFlag == null || cardTypeFlag.length() != 2) {
			Log.e(TAG, "卡类型标识长度错误");
			throw new FailureException(38);
		}
		if (ourBankStaffFlag == null || ourBankStaffFlag.length() != 2) {
			Log.e(TAG, "本行职工标识长度错误");
			throw new FailureException(38);
		}
		if (cardholderIdType == null || cardholderIdType.length() != 2) {
			Log.e(TAG, "持卡人证件类型长度错误");
			throw new FailureException(38);
		}
		if (cardholderName == null || cardholderName.length() > 40) {
			Log.e(TAG, "持卡人姓名长度错误");
			throw new FailureException(38);
		}
		// Padding to exactly 40 characters keeps the ID number and later fields at fixed offsets,
		// whatever the name's length.
		cardholderName = StringUtil.filled(cardholderName, '0', 40);
		if (cardholderIdNumber == null || cardholderIdNumber.length() > 64) {
			Log.e(TAG, "持卡人证件号码长度错误");
			throw new FailureException(38);
		}
		cardholderIdNumber = StringUtil.filled(cardholderIdNumber, '0', 64);
		APDU apdu = APDU.getIncetanceForSendOCSCommond("04D69600", "3B", cardTypeFlag + ourBankStaffFlag + cardholderName
				+ cardholderIdNumber + cardholderIdType + mac,
				null,
				"00");
		apdu.setTextAndVoice("01", "持卡人信息写入", "请勿拔卡", "0D", 0);
		Object responseObj = welberaBankOperation.apduCommond(apdu, task);
		if (ByteUtil.notByteArray(responseObj)) {
			Log.e(TAG, "修改持卡人基本信息文件失败");
			throw new FailureException(responseObj);
		}
	}
	
	/**
	 * 读取余额
	 * @param welberaBankOperation
	 * @param task
	 * @param bundle
	 * @throws FailureException
	 */
	public static void readBalance(WelberaBankOperation welberaBankOperation, Task task, Bundle bundle) throws FailureException {
		// Reads 16 bytes as four 4-byte integers: balance (0–3), balance upper limit (4–7),
		// overdraft (8–11) and overdraft upper limit (12–15). These are stored with putInt so that
		// creditForLoadInit can do arithmetic on them.
		LogUtil.i(TAG, "余额");
		APDU apdu = APDU.getIncetanceForSendOCSCommond("805C0502", null, null,
				"10",
				"00");
		Object responseObj = welberaBankOperation.apduCommond(apdu, task);
		if (ByteUtil.notByteArray(responseObj)) {
			Log.e(TAG, "读取余额失败");
			throw new FailureException(responseObj);
		}
		byte[] responseBytes = (byte[]) responseObj;
		bundle.putInt("balance", ByteUtil.byte2Int(ByteUtil.arrayCopy(responseBytes, 0, 4)));
		bundle.putInt("upperLimitOfBalance", ByteUtil.byte2Int(ByteUtil.arrayCopy(responseBytes, 4, 4)));
		bundle.putInt("overdraft", ByteUtil.byte2Int(ByteUtil.arrayCopy(responseBytes, 8, 4)));
		bundle.putInt("upperLimitOfOverdraft", ByteUtil.byte2Int(ByteUtil.arrayCopy(responseBytes, 12, 4)));
	}
	
	/**
	 * 读取交易记录
	 * @param welberaBankOperation
	 * @param task
	 * @param bundle
	 * @throws FailureException
	 */
	public static void readDealRecode(WelberaBankOperation welberaBankOperation, Task task, Bundle bundle) throws FailureException {
		// Reads a 23-byte record ("17"). It keeps the terminal number at bytes 10–15 and the
		// 7-byte date-time at 16–22, which ends on the record's last byte.
		LogUtil.i(TAG, "读取交易记录");
		Object responseObj = welberaBankOperation.apduCommond(
				APDU.getIncetanceForSendOCSCommond("00B201C4", null, null,
						"17",
						"00"), task);
		if (ByteUtil.notByteArray(responseObj)) {
			Log.e(TAG, "读取交易记录失败");
			throw new FailureException(responseObj);
		}
		byte[] responseBytes = (byte[]) responseObj;
		bundle.putString("lastTermNo", Util.byte2HexStr(ByteUtil.arrayCopy(responseBytes, 10, 6)));// 最近交易终端机编号
		bundle.putString("lastTDTime", Util.byte2HexStr(ByteUtil.arrayCopy(responseBytes, 16, 7)));// 最近交易日期时间
	}
	
	/**
	 * 读取脱机交易计数
	 * @param welberaBankOperation
	 * @param task
	 * @param bundle
	 * @throws FailureException
	 */
	public static void readULTransCount(WelberaBankOperation welberaBankOperation, Task task, Bundle bundle) throws FailureException {
		// The fixed data is 22 hex characters, 11 bytes as Lc "0B" says. It has the same shape as
		// creditForLoadInit's data: a 01 byte, a zero 4-byte amount field and a fixed 6-byte
		// terminal field. The count is taken from response bytes 4–5.
		LogUtil.i(TAG, "读取脱机交易计数");
		Object responseObj = welberaBankOperation.apduCommond(
				APDU.getIncetanceForSendOCSCommond("80500102", "0B", "0100000000111111111111",
						null,
						"00"), task);
		if (ByteUtil.notByteArray(responseObj)) {
			Log.e(TAG, "读取脱机交易计数失败");
			throw new FailureException(responseObj);
		}
		byte[] responseBytes = (byte[]) responseObj;
		bundle.putString("ULTransCount", Util.byte2HexStr(ByteUtil.arrayCopy(responseBytes, 4, 2)));
	}
	
	/**
	 * 圈存初始化
	 * @param welberaBankOperation
	 * @param task
	 * @param bundle
	 * @param param
	 * @throws FailureException
	 */
	public static void creditForLoadInit(WelberaBankOperation welberaBankOperation,
			Task task, Bundle bundle, OneCardSolutionParam param)
					throws FailureException {
		// Checks the top-up against the card's limits, then sends the init command. It stores the
		// transaction count (bytes 4–5), the card random number (8–11) and MAC1 (12–15). Example:
		// balance 5000, payAMT 1000 and limit 10000 give sumAMT 6000, which passes. With a limit
		// of 5500, it throws code 36 instead.
		LogUtil.i(TAG, "圈存初始化");
		int payAMT = param.payAMT;// 充值金额
		String terminalNumber = param.terminalNumber;// 终端机编号
		if (terminalNumber == null || terminalNumber.length() < 12) {
			Log.e(TAG, "终端机编号长度错误, 长度不应小于12");
			throw new FailureException(38);
		} else {
			// Keeps the last 12 characters: "00123456789012" becomes "123456789012". These give
			// the 6-byte terminal field.
			terminalNumber = terminalNumber.substring(terminalNumber.length() - 12, terminalNumber.length());
		}
		int balance = bundle.getInt("balance");
		int upperLimitOfBalance = bundle.getInt("upperLimitOfBalance");
		// Tests for overflow before adding, because balance + payAMT would wrap to a negative
		// number and slip under the limit check.
		if (Integer.MAX_VALUE - payAMT < balance) {
			Log.e(TAG, "余额加上充值金额时, 检测到加法溢出");
			throw new FailureException(37);
		}
		int sumAMT = balance + payAMT;
		if (sumAMT > upperLimitOfBalance) {
			Log.e(TAG, "受余额上限限制, 无法充值");
			throw new FailureException(36);
		}
		// "01", 8 hex characters of amount and 12 of terminal make 22 hex characters, the 11 bytes
		// declared by Lc "0B".
		APDU apdu = APDU.getIncetanceForSendOCSCommond("80500002", "0B", "01" + Util.int2Hex(payAMT, 8) + terminalNumber,
				null,
				"00");
		Object responseObj = welberaBankOperation.apduCommond(apdu, task);
		if (ByteUtil.notByteArray(responseObj)) {
			Log.e(TAG, "圈存初始化失败");
			throw new FailureException(responseObj);
		}
		byte[] responseBytes = (byte[]) responseObj;
		bundle.putString("transCount", Util.byte2HexStr(ByteUtil.arrayCopy(responseBytes, 4, 2)));// 交易计数
		bundle.putString("cardRanNum", Util.byte2HexStr(ByteUtil.arrayCopy(responseBytes, 8, 4)));// 卡片随机数
		bundle.putString("MAC1", Util.byte2HexStr(ByteUtil.arrayCopy(responseBytes, 12, 4)));// MAC1
	}
	
	/**
	 * 圈存
	 * @param welberaBankOperation
	 * @param task
	 * @param bundle
	 * @param param
	 * @throws FailureException
	 */
	public static void creditForLoad(WelberaBankOperation welberaBankOperation,
			Task task, Bundle bundle, OneCardSolutionParam param)
					throws FailureException  {
		LogUtil.i(TAG, "圈存");
		String rechargeTime = param.rechargeTime;
		String mac2 = param.mac2;
		// Reads nothing from the bundle: rechargeTime and mac2 come only from param. Their 14 + 8
		// hex characters make the 11 bytes declared by "0B".
		if (rechargeTime == null || rechargeTime.length() != 14) {
			Log.e(TAG, "充值时间长度错误, 长度应为14");
			throw new FailureException(38);
		}
		if (mac2 == null || mac2.length() != 8) {
			Log.e(TAG, "MAC2长度错误, 长度应为8");
			throw new FailureException(38);
		}
		APDU apdu = APDU.getIncetanceForSendOCSCommond("80520000", "0B", rechargeTime + mac2,
				null,
				"00");
		apdu.setTextAndVoice("01", "充值", "请勿拔卡", "0D", 0);
		Object responseObj = welberaBankOperation.apduCommond(apdu, task);
		if (ByteUtil.notByteArray(responseObj)) { // 圈存失败
			Log.e(TAG, "圈存失败");
			throw new FailureException(responseObj);
		}
		byte[] responseBytes = (byte[]) responseObj;
		// The first 4 response bytes are stored as the TAC.
		bundle.putString("TAC", Util.byte2HexStr(ByteUtil.arrayCopy(responseBytes, 0, 4)));
	}
	
	/**
	 * 下电
	 * @param welberaBankOperation
	 * @param task
	 * @param bundle
	 */
	public static void powerOff(WelberaBankOperation welberaBankOperation, Task task, Bundle bundle) {
		// The response is discarded, so this never throws on a card error, which lets powerOn call
		// it unconditionally.
		welberaBankOperation.apduCommond(APDU.getIncetanceForPowerOff("00"), task);
	}
}
