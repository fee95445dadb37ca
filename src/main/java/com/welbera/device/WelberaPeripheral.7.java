package com.welbera.device;

import android.content.Context;
import android.os.Bundle;
import com.melvitix.jsunion.common.peripheral.BankCardInfoBean;
import com.melvitix.jsunion.common.peripheral.IFunction;
import com.melvitix.jsunion.common.peripheral.Task;
import com.welbera.interfaces.defined.WelberaBankOperation;
import com.welbera.password.BluetoothPasswordOperation;
import com.welbera.password.PasswordOperationFactory;
import com.welbera.utils.States;
import java.util.List;

/**
 * 功能,转调sdk接口，处理接口返回结果和抛出异常
 */
public class WelberaPeripheral implements IFunction {

	private Context context;
	
	/**
	 * The outcome flag passed to deliverResult alongside the result bundle.
	 */
	public enum Result{
		SUCCEED, ERROR;
	}

	/**
	 * Writes an SM2 public key through the Bluetooth password operation from the factory, not
	 * through getOperation(). Retcode 28000 means success and 28001 means any failure.
	 */
	private void writeBlueSM2PublicKey(final Task data) {
		BluetoothPasswordOperation  opeartion = PasswordOperationFactory.createOpration(context, 1);
		// The cancel flag is cleared before and after the device call, so each task starts and
		// ends uncancelled, whichever branch ran.
		setCancel(false);
		boolean bool = opeartion.openBlue();
		if (bool) {
			try {
				String keyStr = data.getPublicKey();
				String result= opeartion.writeSM2PublicKey(keyStr);
				// A device failure comes back as a "fail:" string. It is not thrown, so it is
				// converted into an errorCode and message here. Only exceptions reach the catch
				// block, which always reports errorCode 5.
				if(result.startsWith("fail:")){
					Bundle bundle = new Bundle();
					bundle.putString("retcode", "28001");
					
					int errorCode=getErrorCodeFromErrorStr(result);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("MSG", getErrorMessage(errorCode));
					deliverResult(data, bundle, Result.ERROR);
				}else{
					Bundle bundle = new Bundle();
					bundle.putString("retcode", "28000");
					deliverResult(data, bundle, Result.SUCCEED);
				}

			} catch (Exception e) {
				Bundle bundle = new Bundle();
				bundle.putString("retcode", "28001");
				bundle.putInt("errorCode", 5);
				bundle.putString("MSG", getErrorMessage(5));
				deliverResult(data, bundle, Result.ERROR);
			}
		} else {
			// If the Bluetooth connection cannot be opened, errorCode 2 is always reported. This
			// code is shared by every method in this class.
			Bundle bundle = new Bundle();
			bundle.putString("retcode", "28001");
			bundle.putInt("errorCode", 2);
			bundle.putString("MSG", getErrorMessage(2));
			deliverResult(data, bundle, Result.ERROR);

		}
		setCancel(false);

	}
	
	/**
	 * Reads an SM2-encrypted password using the whole Task. Retcode 29000 means success and 29001
	 * means failure.
	 */
	private void readSM2Pwd(final Task data) {
		WelberaBankOperation opeartion = getOperation();
		setCancel(false);
		boolean bool = opeartion.openBlue();
		if (bool) {
			try {
				String password = opeartion.getSM2Pwd(data);
				if (password.startsWith("fail:")) {
					Bundle bundle = new Bundle();
					int errorCode = getErrorCodeFromErrorStr(password);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("retcode", "29001");
					bundle.putString("MSG", getErrorMessage(errorCode));
					deliverResult(data, bundle, Result.ERROR);
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("password", password);
					bundle.putString("retcode", "29000");
					deliverResult(data, bundle, Result.SUCCEED);
				}
			} catch (Exception e) {
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 5);
				bundle.putString("retcode", "29001");
				bundle.putString("MSG", "获取密码失败");
				deliverResult(data, bundle, Result.ERROR);
			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", 2);
			bundle.putString("retcode", "29001");
			bundle.putString("MSG", "与设备连接失败");
			deliverResult(data, bundle, Result.ERROR);
		}
		setCancel(false);
	}
	
	
	/**
	 * Same retcodes as readSM2Pwd, but uses the Bluetooth password operation and passes only the
	 * card number.
	 */
	private void readBlueSM2Pwd(final Task data){
		BluetoothPasswordOperation opeartion = PasswordOperationFactory.createOpration(context, 1);
		setCancel(false);
		boolean bool = opeartion.openBlue();
		if (bool) {
			try {
				String password = opeartion.getSM2Pwd(data.getCardNo());
				if (password.startsWith("fail:")) {
					Bundle bundle = new Bundle();
					int errorCode = getErrorCodeFromErrorStr(password);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("retcode", "29001");
					bundle.putString("MSG", getErrorMessage(errorCode));
					deliverResult(data, bundle, Result.ERROR);
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("password", password);
					bundle.putString("retcode", "29000");
					deliverResult(data, bundle, Result.SUCCEED);
				}
			} catch (Exception e) {
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 5);
				bundle.putString("retcode", "29001");
				bundle.putString("MSG", "获取密码失败");
				deliverResult(data, bundle, Result.ERROR);
			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", 2);
			bundle.putString("retcode", "29001");
			bundle.putString("MSG", "与设备连接失败");
			deliverResult(data, bundle, Result.ERROR);
		}
		setCancel(false);
	}

	/**
	 * Reads the ARQC and parses it into a BankCardInfoBean. The connection goes to the given MAC
	 * when there is one, and otherwise to the default device.
	 */
	private void getArqc(final Task data) {
		WelberaBankOperation oper = getOperation();
		setCancel(false);
		String mac = data.getMacAddress();
		boolean bool = false;
		if(mac==null){
			bool=oper.openBlue();
		}else{
			bool=oper.openBlue(mac);
		}
		if (bool) {// 蓝牙连接成功
			try {
				// The first argument is an empty string and the second is null. Whatever they
				// select on the device side is decided by WelberaBankOperation.
				String result = oper.getActNo("", null);
				// result为fail:错误码这种形式，需要对其进行转换
				if (result.startsWith("fail:")) {
					Bundle bundle = new Bundle();
					int errorCode = getErrorCodeFromErrorStr(result);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("MSG", getErrorMessage(errorCode));
					bundle.putString("retcode", States.GET_ARQC_FAIL);
					deliverResult(data, bundle, Result.ERROR);
				} else {

					BankCardInfoBean cardInfo = new BankCardInfoBean();
					// parseBankCardInfo fills cardInfo in place from the raw result string. A
					// parse exception is reported as errorCode 5.
					parseBankCardInfo(result, cardInfo);

					if(mac!=null){
						// Only when a MAC address was given is the IC serial number prefixed with
						// "0". For example, "01" becomes "001". A connection made without a MAC
						// leaves the number unchanged.
						cardInfo.ICSerialNumber="0"+cardInfo.ICSerialNumber;
					}
					
					Bundle bundle = new Bundle();
					bundle.putParcelable("data", cardInfo);
					bundle.putString("retcode", States.GET_ARQC_SUCCESS);
					deliverResult(data, bundle, Result.SUCCEED);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 5);
				bundle.putString("MSG", "获取ARQC失败");
				bundle.putString("retcode", States.GET_ARQC_FAIL);
				deliverResult(data, bundle, Result.ERROR);
			}
		} else {// 蓝牙连接失败
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", 2);
			bundle.putString("MSG", getErrorMessage(2));
			bundle.putString("retcode", States.GET_ARQC_FAIL);
			deliverResult(data, bundle, Result.ERROR);
		}
		setCancel(false);
	}
	
	/**
	 * Reads the check value. The failure message is the same fixed text whatever errorCode the
	 * device returned.
	 */
	private void getCheckValue(final Task data) {
		WelberaBankOperation oper = getOperation();
		setCancel(false);
		String mac = data.getMacAddress();
		boolean bool = false;
		if(mac==null){
			bool=oper.openBlue();
		}else{
			bool=oper.openBlue(mac);
		}
		if (bool) {// 蓝牙连接成功
			try {

				String result = oper.getCheckValue();
				// result为fail:错误码这种形式，需要对其进行转换
				if (result.startsWith("fail:")) {
					Bundle bundle = new Bundle();
					int errorCode = getErrorCodeFromErrorStr(result);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("retcode", States.GET_CHECKVALUE_FAIL);
					bundle.putString("MSG", "获取校验值失败");
					deliverResult(data, bundle, Result.ERROR);
				} else {

					Bundle b = new Bundle();
					b.putString("checkValue", result);
					b.putString("retcode", States.GET_CHECKVALUE_SUCCESS);

					deliverResult(data, b, Result.SUCCEED);

				}
			} catch (Exception e) {
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 5);
				bundle.putString("retcode", States.GET_CHECKVALUE_FAIL);
				bundle.putString("MSG", "获取校验值失败");
				deliverResult(data, bundle, Result.ERROR);
			}
		} else {// 蓝牙连接失败
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", 2);
			bundle.putString("retcode", States.GET_CHECKVALUE_FAIL);
			bundle.putString("MSG", "与设备连接失败");
			deliverResult(data, bundle, Result.ERROR);
		}
		setCancel(false);
	}

	/**
	 * Executes the ARPC script. Retcode 25000 carries the device result under "ScriptResult", and
	 * 25001 means failure.
	 */
	private void writeARPC(final Task data) {// 执行脚本 arpc

		WelberaBankOperation oper = getOperation();
		setCancel(false);
		String mac = data.getMacAddress();
		boolean bool = false;
		if(mac==null){
			bool=oper.openBlue();
		}else{
			bool=oper.openBlue(mac);
		}

		if (bool) {// 蓝牙连接成功
			try {
				String arpcValue = data.getArpcValue();
				String result = oper.writeARPC(arpcValue);
				if (result.startsWith("fail:")) {// 写入arpc失败
					Bundle b = new Bundle();
					b.putString("retcode", "25001");
					int errorCode=getErrorCodeFromErrorStr(result);
					b.putInt("errorCode", errorCode);
					b.putString("MSG", "执行ARPC脚本失败");
					deliverResult(data, b, Result.ERROR);	
				}else {
					Bundle b = new Bundle();
					b.putString("retcode", "25000");
					b.putString("ScriptResult", result);
					deliverResult(data, b, Result.SUCCEED);
				}
				
			} catch (Exception e) {//异常
				Bundle bundle = new Bundle();
				bundle.putString("retcode", "25001");
				bundle.putInt("errorCode", 5);
				bundle.putString("MSG", "执行ARPC脚本失败");
				deliverResult(data, bundle, Result.ERROR);
			}
		} else {// 蓝牙连接失败
			Bundle bundle = new Bundle();
			bundle.putString("retcode", "25001");
			bundle.putInt("errorCode", 2);
			bundle.putString("MSG", "与设备连接失败");
			deliverResult(data, bundle, Result.ERROR);
		}
		setCancel(false);
	}

	/**
	 * Updates the main key. Length errors use retcode 12001 with errorCode 8. Device and
	 * connection errors use 24001, and success uses 24000.
	 */
	private void updataMainKey(final Task data) {
		WelberaBankOperation opeartion = getOperation();
		// Validation runs before opening Bluetooth, so a bad key fails without touching the
		// device. The main key must be exactly 32 characters and the check value exactly 16. A
		// null main key or check value throws here, outside any try block.
		if (data.getMainKey().length() != 32) {
			Bundle bundle = new Bundle();
			bundle.putString("retcode", "12001");
			bundle.putInt("errorCode", 8);
			bundle.putString("MSG", "主密钥长度不对");
			deliverResult(data, bundle, Result.ERROR);
			return;
		} else if (data.getChekValue().length() != 16) {
			Bundle bundle = new Bundle();
			bundle.putString("retcode", "12001");
			bundle.putInt("errorCode", 8);
			bundle.putString("MSG", "校验值长度不对");
			deliverResult(data, bundle, Result.ERROR);
			return;
		}

		// The cancel flag is cleared only after validation passes. An early return for a bad
		// length leaves the flag as it was.
		setCancel(false);
		String mac = data.getMacAddress();
		boolean bool = false;
		if(mac==null){
			bool=opeartion.openBlue();
		}else{
			bool=opeartion.openBlue(mac);
		}
		if (bool) {
			try {
				String result = opeartion.updateMainKey(data.getMainKey(), data.getChekValue());
				if (result.startsWith("fail:")) {//失败
					Bundle bundle = new Bundle();
					bundle.putString("retcode", "24001");
					int errorCode=getErrorCodeFromErrorStr(result);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("MSG", "更新主密钥失败");
					deliverResult(data, bundle, Result.ERROR);
				}else {
					Bundle bundle = new Bundle();
					bundle.putString("retcode", "24000");
					deliverResult(data, bundle, Result.SUCCEED);
				}
				
				
			} catch (Exception e) {
				Bundle bundle = new Bundle();
				bundle.putString("retcode", "24001");
				bundle.putInt("errorCode", 5);
				bundle.putString("MSG", "更新主密钥失败");
				deliverResult(data, bundle, Result.ERROR);
			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putString("retcode", "24001");
			bundle.putInt("errorCode", 2);
			bundle.putString("MSG", "与设备连接失败");
			deliverResult(data, bundle, Result.ERROR);

		}
		setCancel(false);
	}
	/**
	 * 转调蓝牙写电子现金的接口
	 * @param data
	 */
	private void ICcardWrite(final Task data){
		// Writes electronic-cash data to the IC card. Retcode 23000 returns the device result
		// under "data", and 23001 means failure. No "MSG" text is set on any failure path.
		WelberaBankOperation oper = getOperation();
		setCancel(false);
		boolean bool = oper.openBlue();
		if (bool) {// 蓝牙连接成功
			try {
				String result = oper.ICcardWrite(data.getICData());
				if (result.startsWith("fail:")) {// 写入IC卡失败
					Bundle b = new Bundle();
					b.putString("retcode", "23001");
					int errorCode=getErrorCodeFromErrorStr(result);
					b.putInt("errorCode", errorCode);
					deliverResult(data, b, Result.ERROR);	
				}else {
					Bundle b = new Bundle();
					b.putString("data", result);
					b.putString("retcode", "23000");
					deliverResult(data, b, Result.SUCCEED);
				}
				
			} catch (Exception e) {//异常 
				Bundle bundle = new Bundle();
				bundle.putString("retcode", "23001");
				bundle.putInt("errorCode", 5);
				deliverResult(data, bundle, Result.ERROR);
			}
		} else {// 蓝牙连接失败
			Bundle bundle = new Bundle();
			bundle.putString("retcode", "23001");
			bundle.putInt("errorCode", 2);
			deliverResult(data, bundle, Result.ERROR);
		}
		setCancel(false);
	}

	/**
	 * Writes a list of IC data items in one device call. Retcode 22000 returns the result under
	 * "writeiccard", and 22001 means failure, again without "MSG".
	 */
	private void writeICcard(final Task task) {
		
		WelberaBankOperation oper = getOperation();
		setCancel(false);
		boolean bool = oper.openBlue();
		if (bool) {// 蓝牙连接成功
			try {
				List<String> list = task.getIcDatas();
				String writeiccard = oper.writeICcard(list);
				if (writeiccard.startsWith("fail:")) {// 写入IC卡失败
					Bundle b = new Bundle();
					b.putString("retcode", "22001");
					int errorCode=getErrorCodeFromErrorStr(writeiccard);
					b.putInt("errorCode", errorCode);
					deliverResult(task, b, Result.ERROR);	
				}else {
					Bundle b = new Bundle();
					b.putString("writeiccard", writeiccard);
					b.putString("retcode", "22000");
					deliverResult(task, b, Result.SUCCEED);
				}
				
			} catch (Exception e) {// 异常
				Bundle bundle = new Bundle();
				bundle.putString("retcode", "22001");
				bundle.putInt("errorCode", 5);
				deliverResult(task, bundle, Result.ERROR);
			}
		} else {// 蓝牙连接失败
			Bundle bundle = new Bundle();
			bundle.putString("retcode", "22001");
			bundle.putInt("errorCode", 2);
			deliverResult(task, bundle, Result.ERROR);
		}
		setCancel(false);
	}
	
	/**
	 * Reads an RSA-encrypted password using the whole Task. It shares retcodes 21000 and 21001
	 * with readBlueRSAPwd.
	 */
	private void readRSAPwd(final Task data) {
		WelberaBankOperation opeartion = getOperation();
		setCancel(false);
		boolean bool = opeartion.openBlue();
		if (bool) {
			try {
				String password = opeartion.getRSAPwd(data);
				if(password.startsWith("fail:")){
					Bundle bundle = new Bundle();
					int errorCode = getErrorCodeFromErrorStr(password);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("retcode", "21001");
					bundle.putString("MSG", getErrorMessage(errorCode));
					deliverResult(data, bundle, Result.ERROR);
				}else {
					Bundle bundle = new Bundle();
					bundle.putString("password", password);
					bundle.putString("retcode", "21000");
					deliverResult(data, bundle, Result.SUCCEED);
				}
			} catch (Exception e) {
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 5);
				bundle.putString("retcode", "21001");
				bundle.putString("MSG", "获取密码失败");
				deliverResult(data, bundle, Result.ERROR);
			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", 2);
			bundle.putString("retcode", "21001");
			bundle.putString("MSG", getErrorMessage(2));
			deliverResult(data, bundle, Result.ERROR);
		}
		setCancel(false);
	}
	
	private void readBlueRSAPwd(final Task data){
		// 读取蓝牙rsa密码
		BluetoothPasswordOperation opeartion = PasswordOperationFactory.createOpration(context, 1);
		setCancel(false);
		boolean bool = opeartion.openBlue();
		if (bool) {
			try {
				String password = opeartion.getRSAPwd(data.getCardNo());
				if(password.startsWith("fail:")){
					Bundle bundle = new Bundle();
					int errorCode = getErrorCodeFromErrorStr(password);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("retcode", "21001");
					bundle.putString("MSG", getErrorMessage(errorCode));
					deliverResult(data, bundle, Result.ERROR);
				}else {
					Bundle bundle = new Bundle();
					// 首位为"6"时其后为密码，否则只返回长度
					if(password.substring(0,1).equals("6")){
						bundle.putString("password", password.substring(1));
						bundle.putString("length", "6");
					}else {
						bundle.putString("password", "");
						bundle.putString("length",password);
					}
				
					bundle.putString("retcode", "21000");
					deliverResult(data, bundle, Result.SUCCEED);
				}
			} catch (Exception e) {
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 5);
				bundle.putString("retcode", "21001");
				bundle.putString("MSG", "获取密码失败");
				deliverResult(data, bundle, Result.ERROR);
			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", 2);
			bundle.putString("retcode", "21001");
			bundle.putString("MSG", getErrorMessage(2));
			deliverResult(data, bundle, Result.ERROR);
		}
		setCancel(false);
	}

	/**
	 * Writes an RSA public key through getOperation(). Retcode 20000 means success and 20001 means
	 * failure.
	 */
	private void writeRSAPublicKey(final Task data) {
		WelberaBankOperation opeartion = getOperation();
		setCancel(false);
		boolean bool = opeartion.openBlue();
		if (bool) {
			try {
				String keyStr = data.getPublicKey();
				// The first argument is a fixed string sent with every key write, whatever the
				// task contains.
				String result=opeartion.writeRSAPublicKey("20160406", keyStr);
				if(result.startsWith("fail:")){
					Bundle bundle = new Bundle();
					bundle.putString("retcode", "20001");
					int errorCode=getErrorCodeFromErrorStr(result);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("MSG", "写入RSA公钥失败");
					deliverResult(data, bundle, Result.ERROR);
				}else{
					Bundle bundle = new Bundle();
					bundle.putString("retcode", "20000");
					deliverResult(data, bundle, Result.SUCCEED);
				}
				
			} catch (Exception e) {
				Bundle bundle = new Bundle();
				bundle.putString("retcode", "20001");
				bundle.putInt("errorCode", 5);
				bundle.putString("MSG", "写入RSA公钥失败");
				deliverResult(data, bundle, Result.ERROR);
			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putString("retcode", "20001");
			bundle.putInt("errorCode", 2);
			bundle.putString("MSG", "与设备连接失败");
			deliverResult(data, bundle, Result.ERROR);

		}
		setCancel(false);

	}

}
