package com.welbera.device;

import android.os.Bundle;
import android.util.Log;
import com.melvitix.jsunion.common.peripheral.BankCardInfoBean;
import com.melvitix.jsunion.common.peripheral.IFunction;
import com.melvitix.jsunion.common.peripheral.Task;
import com.welbera.interfaces.defined.WelberaBankOperation;
import com.welbera.utils.States;
import com.welbera.utils.Util;

/**
 * Each public task runs through one of these private handlers, and each delivers exactly one
 * result bundle per call through deliverResult. A success carries a success retcode. A failure
 * carries an int "errorCode" and, in most handlers, a "MSG" text.
 */
public class WelberaPeripheral implements IFunction {

	public enum Result {
		SUCCEED,
		ERROR
	}

	/**
	 * This variant always opens the default link and never reads the task's address. Its result
	 * bundles carry no "MSG" key, only "errorCode" and retcode "1000" or "1001".
	 */
	private void readBankCardInfoForA30(Task task) {

		WelberaBankOperation platformIf = null;
		platformIf = getOperation();
		// The cancel flag is cleared before the exchange and again at the end, so a cancel left
		// over from an earlier task cannot abort this one.
		setCancel(false);
		boolean isOpen = platformIf.openBlue();
		if (isOpen) {

			try {
				// 银行操作读取银行返回
				String bankMessage = platformIf.readBankCardInfoForA30("");
				// A null reply throws NullPointerException here. The catch below reports that as
				// errorCode 5, like any other exception.
				if (bankMessage.startsWith("fail:")) {
					Bundle bundle = new Bundle();
					int errorCode = getErrorCodeFromErrorStr(bankMessage);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("retcode", "1001");
					deliverResult(task, bundle, Result.ERROR);
				} else {
					BankCardInfoBean bankCardData = new BankCardInfoBean();
					parseBankCardInfo(bankMessage, bankCardData);

					Bundle bundle = new Bundle();
					bundle.putParcelable("data", bankCardData);
					bundle.putString("retcode", "1000");
					deliverResult(task, bundle, Result.SUCCEED);
				}

			} catch (Exception e) {
				e.printStackTrace();
				Bundle bundle = new Bundle();
				// In every handler, errorCode 5 means an exception was thrown after the link
				// opened, and errorCode 2 means the link could not be opened.
				bundle.putInt("errorCode", 5);
				bundle.putString("retcode", "1001");
				deliverResult(task, bundle, Result.ERROR);
			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", 2);
			bundle.putString("retcode", "1001");
			deliverResult(task, bundle, Result.ERROR);
		}

		setCancel(false);

	}

	private void readBankCardBaseInfo(Task task) {
		WelberaBankOperation platformIf = null;
		platformIf = getOperation();
		setCancel(false);
		boolean isOpen = false;
		String device = task.getMacAddress();
		// A null address falls back to the default link. Any other value is passed to
		// openBlue(String) as given.
		if(device == null){
			isOpen = platformIf.openBlue();
		}else{
			isOpen = platformIf.openBlue(device);
			
		}
		if (isOpen) {

			try {
				Integer customTimeoutPeriod = task.getTimeoutPeriod();
				Log.d("customTimeoutPeriod", customTimeoutPeriod + "");
				String bankMessage = "";
				if (customTimeoutPeriod == null) {
					// With no custom timeout, the command ends in the byte "0A".
					bankMessage = platformIf
							.getActNo(
									"0A3001" + "01" + "0A", task);
				} else {
					// the last byte of the command carries the timeout
					int time = customTimeoutPeriod;
					bankMessage = platformIf.getActNo(
							"0A3001" + "01" + Util.bytesToHexString(new byte[]{(byte) time}), task);
				}

				if (bankMessage.startsWith("fail:")) {
					Bundle bundle = new Bundle();
					int errorCode = getErrorCodeFromErrorStr(bankMessage);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("MSG", getErrorMessage(errorCode));
					bundle.putString("retcode", "1001");
					deliverResult(task, bundle, Result.ERROR);
				} else {
					BankCardInfoBean bankCardData = new BankCardInfoBean();
					parseBankCardInfo(bankMessage, bankCardData);
					// The extra leading "0" on ICSerialNumber is added only when a specific device
					// address was given, not for the default link.
					if(device != null){
						// If parseBankCardInfo leaves ICSerialNumber null, string concatenation
						// produces "0null" rather than throwing.
						bankCardData.ICSerialNumber = "0"+bankCardData.ICSerialNumber;
					}

					Bundle bundle = new Bundle();
					bundle.putParcelable("data", bankCardData);
					bundle.putString("retcode", "1000");
					deliverResult(task, bundle, Result.SUCCEED);
				}

			} catch (Exception e) {
				e.printStackTrace();
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 5);
				bundle.putString("MSG", "读取IC卡失败");
				bundle.putString("retcode", "1001");
				deliverResult(task, bundle, Result.ERROR);
			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", 2);
			bundle.putString("MSG", getErrorMessage(2));
			bundle.putString("retcode", "1001");
			deliverResult(task, bundle, Result.ERROR);
		}

		setCancel(false);

	}

	/**
	 * This handler sends the task's raw command and returns the reply unparsed under "message".
	 * The retcode constants come from States.
	 */
	private void debitPur(Task task) {

		WelberaBankOperation platformIf = getOperation();
		setCancel(false);
		boolean isOpen = false;
		String device = task.getMacAddress();
		if(device == null){
			isOpen = platformIf.openBlue();
		}else{
			isOpen = platformIf.openBlue(device);
		}
		if (isOpen) {

			try {
				String bankMessage = task.getCommand();
				String arqc = platformIf.msgExechange(bankMessage);
				Bundle bundle = new Bundle();
				if (arqc.startsWith("fail:")) {
					int errorCode = getErrorCodeFromErrorStr(arqc);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("MSG", getErrorMessage(errorCode));
					bundle.putString("retcode", States.GET_ARQC_FAIL);
					deliverResult(task, bundle, Result.ERROR);
				}else{

					// closeElec is called only on the success path, before delivery. A "fail:"
					// reply or an exception leaves it uncalled. iniPur, iniLoad and update0015
					// never call it.
					platformIf.closeElec();

					bundle.putString("message", arqc);
					bundle.putString("retcode", States.GET_ARQC_SUCCESS);
					deliverResult(task, bundle, Result.SUCCEED);
				}

			} catch (Exception e) {
				e.printStackTrace();
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 5);
				bundle.putString("MSG",
						getErrorMessage(5));
				bundle.putString("retcode", States.GET_ARQC_FAIL);
				deliverResult(task, bundle, Result.ERROR);

			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", 2);
			bundle.putString("MSG", getErrorMessage(2));
			bundle.putString("retcode", States.GET_ARQC_FAIL);
			deliverResult(task, bundle, Result.ERROR);
		}

		setCancel(false);

	}

	private void iniPur(Task task) {
		WelberaBankOperation platformIf = getOperation();
		setCancel(false);
		boolean isOpen = false;
		String device = task.getMacAddress();
		if(device == null){
			isOpen = platformIf.openBlue();
		}else{
			isOpen = platformIf.openBlue(device);
		}

		if (isOpen) {

			try {
				String bankMessage = task.getCommand();

				String arqc = platformIf.msgExechange(bankMessage);
				Bundle bundle = new Bundle();
				// Any reply starting with "fail:" is treated as an error whatever follows. The
				// code inside is extracted by getErrorCodeFromErrorStr.
				if (arqc.startsWith("fail:")) {
					int errorCode = getErrorCodeFromErrorStr(arqc);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("MSG", getErrorMessage(errorCode));
					bundle.putString("retcode", States.GET_ARQC_FAIL);
					deliverResult(task, bundle, Result.ERROR);
				}else{


					// The reply is split at fixed offsets and needs at least 30 characters. The
					// fields are 8, 4, 6, 2, 2 and 8 characters long, covering offsets 0–30. A
					// shorter reply throws StringIndexOutOfBoundsException, which is reported as
					// errorCode 5.
					bundle.putString("elebalance", arqc.substring(0, 8));
					bundle.putString("serial", arqc.substring(8, 12));
					bundle.putString("overdraw", arqc.substring(12, 18));
					bundle.putString("keyversion", arqc.substring(18, 20));
					bundle.putString("keyflag", arqc.substring(20, 22));
					bundle.putString("bakrandom", arqc.substring(22, 30));
					bundle.putString("retcode", States.GET_ARQC_SUCCESS);
					deliverResult(task, bundle, Result.SUCCEED);


				}

			} catch (Exception e) {
				e.printStackTrace();
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 5);
				bundle.putString("MSG",
						getErrorMessage(5));
				bundle.putString("retcode", States.GET_ARQC_FAIL);
				deliverResult(task, bundle, Result.ERROR);

			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", 2);
			bundle.putString("MSG", getErrorMessage(2));
			bundle.putString("retcode", States.GET_ARQC_FAIL);
			deliverResult(task, bundle, Result.ERROR);
		}


		setCancel(false);

	}

	private void creaditLoad(Task task) {
		WelberaBankOperation platformIf = getOperation();
		setCancel(false);
		boolean isOpen = false;
		String device = task.getMacAddress();
		if(device == null){
			isOpen = platformIf.openBlue();
		}else{
			isOpen = platformIf.openBlue(device);
		}

		if (isOpen) {

			try {
				String bankMessage = task.getCommand();

				String arqc = platformIf.msgExechange(bankMessage);
				Bundle bundle = new Bundle();
				if (arqc.startsWith("fail:")) {
					int errorCode = getErrorCodeFromErrorStr(arqc);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("MSG", getErrorMessage(errorCode));
					bundle.putString("retcode", States.GET_ARQC_FAIL);
					deliverResult(task, bundle, Result.ERROR);
				}else {

					// As in debitPur, closeElec runs only after a non-failure reply.
					platformIf.closeElec();

					bundle.putString("message", arqc);
					bundle.putString("retcode", States.GET_ARQC_SUCCESS);
					deliverResult(task, bundle, Result.SUCCEED);
				}

			} catch (Exception e) {
				e.printStackTrace();
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 5);
				bundle.putString("MSG",
						getErrorMessage(5));
				bundle.putString("retcode", States.GET_ARQC_FAIL);
				deliverResult(task, bundle, Result.ERROR);

			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", 2);
			bundle.putString("MSG", getErrorMessage(2));
			bundle.putString("retcode", States.GET_ARQC_FAIL);
			deliverResult(task, bundle, Result.ERROR);
		}


		setCancel(false);

	}

	/**
	 * Unlike the load and purchase completions, this step leaves closeElec uncalled after success.
	 */
	private void iniLoad(Task task) {
		WelberaBankOperation platformIf = getOperation();
		setCancel(false);
		boolean isOpen = false;
		String device = task.getMacAddress();
		if(device == null){
			isOpen = platformIf.openBlue();
		}else{
			isOpen = platformIf.openBlue(device);
		}

		if (isOpen) {

			try {
				String bankMessage = task.getCommand();

				String arqc = platformIf.msgExechange(bankMessage);
				Bundle bundle = new Bundle();
				if (arqc.startsWith("fail:")) {
					int errorCode = getErrorCodeFromErrorStr(arqc);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("MSG", getErrorMessage(errorCode));
					bundle.putString("retcode", States.GET_ARQC_FAIL);
					deliverResult(task, bundle, Result.ERROR);
				}else{
					bundle.putString("message", arqc);
					bundle.putString("retcode", States.GET_ARQC_SUCCESS);
					deliverResult(task, bundle, Result.SUCCEED);
				}

			} catch (Exception e) {
				e.printStackTrace();
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 5);
				bundle.putString("MSG",
						getErrorMessage(5));
				bundle.putString("retcode", States.GET_ARQC_FAIL);
				deliverResult(task, bundle, Result.ERROR);

			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", 2);
			bundle.putString("MSG", getErrorMessage(2));
			bundle.putString("retcode", States.GET_ARQC_FAIL);
			deliverResult(task, bundle, Result.ERROR);
		}


		setCancel(false);

	}

	private void update0016(Task task) {
		WelberaBankOperation platformIf = getOperation();
		setCancel(false);
		boolean isOpen = false;
		String device = task.getMacAddress();
		if(device == null){
			isOpen = platformIf.openBlue();
		}else{
			isOpen = platformIf.openBlue(device);
		}

		if (isOpen) {

			try {
				String bankMessage = task.getCommand();

				String arqc = platformIf.msgExechange(bankMessage);
				Bundle bundle = new Bundle();
				if (arqc.startsWith("fail:")) {
					int errorCode = getErrorCodeFromErrorStr(arqc);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("MSG", getErrorMessage(errorCode));
					bundle.putString("retcode", States.GET_ARQC_FAIL);
					deliverResult(task, bundle, Result.ERROR);
				}else{

					platformIf.closeElec();

					bundle.putString("message", arqc);
					bundle.putString("retcode", States.GET_ARQC_SUCCESS);
					deliverResult(task, bundle, Result.SUCCEED);
				}

			} catch (Exception e) {
				e.printStackTrace();
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 5);
				bundle.putString("MSG",
						getErrorMessage(5));
				bundle.putString("retcode", States.GET_ARQC_FAIL);
				deliverResult(task, bundle, Result.ERROR);

			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", 2);
			bundle.putString("MSG", getErrorMessage(2));
			bundle.putString("retcode", States.GET_ARQC_FAIL);
			deliverResult(task, bundle, Result.ERROR);
		}


		setCancel(false);

	}

	private void read0016(Task task) {
		WelberaBankOperation platformIf = getOperation();
		setCancel(false);
		boolean isOpen = false;
		String device = task.getMacAddress();
		if(device == null){
			isOpen = platformIf.openBlue();
		}else{
			isOpen = platformIf.openBlue(device);
		}

		if (isOpen) {

			try {
				// This is a two-step read: the file, then a random. Both must succeed for a
				// SUCCEED result.
				String temp = platformIf.open0016();
				Bundle bundle = new Bundle();
				if (temp.startsWith("fail:")) {
					int errorCode = getErrorCodeFromErrorStr(temp);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("MSG", getErrorMessage(errorCode));
					bundle.putString("retcode", States.GET_ARQC_FAIL);
					deliverResult(task, bundle, Result.ERROR);
					// This early return, like the one after getRandom, leaves the method before
					// the closing setCancel(false). The flag stays as it was set at entry.
					return;
				}
				// The fixed layout needs at least 110 characters. The fields are 2, 2, 40, 64 and
				// 2 characters long, ending at offset 110. A shorter reply is reported as
				// errorCode 5.
				bundle.putString("userflag", temp.substring(0, 2));
				bundle.putString("sysflag", temp.substring(2, 4));
				bundle.putString("username", temp.substring(4, 44));
				bundle.putString("usernum", temp.substring(44, 108));
				bundle.putString("usertype", temp.substring(108, 110));
				String arqc = platformIf.getRandom();
				if (arqc.startsWith("fail:")) {
					int errorCode = getErrorCodeFromErrorStr(arqc);
					// When the random fails, the bundle already holds the parsed file fields. The
					// error result is delivered with those fields still in it.
					bundle.putInt("errorCode", errorCode);
					bundle.putString("MSG", getErrorMessage(errorCode));
					bundle.putString("retcode", States.GET_ARQC_FAIL);
					deliverResult(task, bundle, Result.ERROR);
					return;
				}
				bundle.putString("random", arqc);
				bundle.putString("retcode", States.GET_ARQC_SUCCESS);
				deliverResult(task, bundle, Result.SUCCEED);

			} catch (Exception e) {
				e.printStackTrace();
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 5);
				bundle.putString("MSG",
						getErrorMessage(5));
				bundle.putString("retcode", States.GET_ARQC_FAIL);
				deliverResult(task, bundle, Result.ERROR);

			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", 2);
			bundle.putString("MSG", getErrorMessage(2));
			bundle.putString("retcode", States.GET_ARQC_FAIL);
			deliverResult(task, bundle, Result.ERROR);
		}

		setCancel(false);
	}

	private void update0015(Task task) {
		WelberaBankOperation platformIf = getOperation();
		setCancel(false);
		boolean isOpen = false;
		String device = task.getMacAddress();
		if(device == null){
			isOpen = platformIf.openBlue();
		}else{
			isOpen = platformIf.openBlue(device);
		}

		if (isOpen) {

			try {
				String bankMessage = task.getCommand();

				String arqc = platformIf.msgExechange(bankMessage);
				Bundle bundle = new Bundle();
				if (arqc.startsWith("fail:")) {
					int errorCode = getErrorCodeFromErrorStr(arqc);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("MSG", getErrorMessage(errorCode));
					bundle.putString("retcode", States.GET_ARQC_FAIL);
					deliverResult(task, bundle, Result.ERROR);
				}else {

					bundle.putString("message", arqc);
					bundle.putString("retcode", States.GET_ARQC_SUCCESS);
					deliverResult(task, bundle, Result.SUCCEED);
				}


			} catch (Exception e) {
				e.printStackTrace();
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 5);
				bundle.putString("MSG",
						getErrorMessage(5));
				bundle.putString("retcode", States.GET_ARQC_FAIL);
				deliverResult(task, bundle, Result.ERROR);

			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", 2);
			bundle.putString("MSG", getErrorMessage(2));
			bundle.putString("retcode", States.GET_ARQC_FAIL);
			deliverResult(task, bundle, Result.ERROR);
		}

		setCancel(false);
	}

	/**
	 * This mirrors read0016 with a different file layout, and it also requires getRandom to
	 * succeed after parsing.
	 */
	private void read0015(Task task) {
		WelberaBankOperation platformIf = getOperation();
		setCancel(false);
		boolean isOpen = false;
		String device = task.getMacAddress();
		if(device == null){
			isOpen = platformIf.openBlue();
		}else{
			isOpen = platformIf.openBlue(device);
		}

		if (isOpen) {

			try {
				String temp = platformIf.open0015();
				Bundle bundle = new Bundle();
				if (temp.startsWith("fail:")) {
					int errorCode = getErrorCodeFromErrorStr(temp);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("MSG", getErrorMessage(errorCode));
					bundle.putString("retcode", States.GET_ARQC_FAIL);
					deliverResult(task, bundle, Result.ERROR);
					return;
				}
				// The layout needs at least 86 characters, with fields ending at offsets 16, 18,
				// 20, 24, 40, 48, 56, 80, 82, 84 and 86. A shorter reply is reported as errorCode
				// 5.
				bundle.putString("cardflag", temp.substring(0, 16));
				bundle.putString("cardtype", temp.substring(16, 18));
				bundle.putString("cardversion", temp.substring(18, 20));
				bundle.putString("cardnetnum", temp.substring(20, 24));
				bundle.putString("cardnum", temp.substring(24, 40));
				bundle.putString("cardstart", temp.substring(40, 48));
				bundle.putString("cardend", temp.substring(48, 56));
				bundle.putString("carnum", temp.substring(56, 80));
				bundle.putString("usertype", temp.substring(80, 82));
				bundle.putString("carcolor", temp.substring(82, 84));
				bundle.putString("cartype", temp.substring(84, 86));

				String arqc = platformIf.getRandom();
				if (arqc.startsWith("fail:")) {
					int errorCode = getErrorCodeFromErrorStr(arqc);
					// As in read0016, the error bundle keeps the file fields already parsed above.
					bundle.putInt("errorCode", errorCode);
					bundle.putString("MSG", getErrorMessage(errorCode));
					bundle.putString("retcode", States.GET_ARQC_FAIL);
					deliverResult(task, bundle, Result.ERROR);

					return;
				}
				bundle.putString("random", arqc);
				bundle.putString("retcode", States.GET_ARQC_SUCCESS);
				deliverResult(task, bundle, Result.SUCCEED);

			} catch (Exception e) {
				e.printStackTrace();
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 5);
				bundle.putString("MSG",
						getErrorMessage(5));
				bundle.putString("retcode", States.GET_ARQC_FAIL);
				deliverResult(task, bundle, Result.ERROR);

			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", 2);
			bundle.putString("MSG", getErrorMessage(2));
			bundle.putString("retcode", States.GET_ARQC_FAIL);
			deliverResult(task, bundle, Result.ERROR);
		}

		setCancel(false);

	}

	/**
	 * This handler always opens the default link, even when the task carries an address. Its
	 * retcodes are "28000" for success and "28001" for failure, not the States constants.
	 */
	private void writeSM2PublicKey(Task task) {

		WelberaBankOperation platformIf = null;
		platformIf = getOperation();
		setCancel(false);

		//判断蓝牙状态
		boolean isOpen = false;
		isOpen = platformIf.openBlue();

		if(isOpen){
			//写公钥
			try{
				String key = task.getPublicKey();
				String returnBack = platformIf.writeSM2PublicKey(key);
				// A "fail:" reply and an exception both yield retcode "28001". The two are told
				// apart only by errorCode: the parsed code for a "fail:" reply, and 5 for an
				// exception.
				if(returnBack.startsWith("fail:")){
					Bundle bundle = new Bundle();
					bundle.putString("retcode", "28001");
					int errorCode = getErrorCodeFromErrorStr(returnBack);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("MSG", getErrorMessage(errorCode));

					deliverResult(task, bundle, Result.ERROR);
				}else{
					Bundle bundle = new Bundle();
					bundle.putString("retcode", "28000");
					deliverResult(task, bundle, Result.SUCCEED);
				}



			} catch(Exception e){
				Bundle bundle = new Bundle();
				bundle.putString("retcode", "28001");
				bundle.putInt("errorCode", 5);
				bundle.putString("MSG", getErrorMessage(5));
				deliverResult(task, bundle, Result.ERROR);
			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putString("retcode", "28001");
			bundle.putInt("errorCode", 2);
			bundle.putString("MSG", getErrorMessage(2));
			deliverResult(task, bundle, Result.ERROR);
		}



		setCancel(false);

	}





}
