package com.welbera.device;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import com.melvitix.jsunion.common.peripheral.ForeignerIdentityBean;
import com.melvitix.jsunion.common.peripheral.HMTIdentityBean;
import com.melvitix.jsunion.common.peripheral.IFunction;
import com.melvitix.jsunion.common.peripheral.IdentityInfoBean;
import com.melvitix.jsunion.common.peripheral.Task;
import com.welbera.interfaces.defined.WelberaBankOperation;
import com.welbera.password.BluetoothPasswordOperation;
import com.welbera.password.PasswordOperationFactory;
import com.welbera.utils.SConst;

import java.io.File;

/**
 * Each operation opens the Bluetooth link and answers through deliverResult with a paired retcode:
 * one ending in 000 for success and one ending in 001 for failure. The shared errorCode values are
 * 2 when the link fails, 5 when an exception is thrown, and 8 for a bad key length. Codes from the
 * device are taken from its "fail:" reply.
 */
public class WelberaPeripheral implements IFunction{

	/**
	 * Passed to deliverResult to tell a success Bundle from an error Bundle.
	 */
	public enum Result {
        SUCCEED,ERROR
    }
	
	private Context context;
	
	/**
	 * 写入RSA公钥
	 * @param task
	 */
	private void writeBlueRSAPublicKey(Task task) {
		BluetoothPasswordOperation oper = PasswordOperationFactory.createOpration(context, 1);
		// The cancel flag is cleared before the device call and again after it. This way no run
		// starts or ends with a cancel left over from another operation.
		setCancel(false);
		boolean con = oper.openBlue();
		if(con){
			String result = "";
			try {
				String RSAPublicKey = task.getPublicKey();
				// The first argument is a fixed string passed to the device as given.
				result = oper.writeRSAPublicKey("20160406", RSAPublicKey);
				// The device signals failure with a "fail:" prefix. The numeric code is read from
				// the rest of the string.
				if (result.startsWith("fail:")) {
					Bundle bund = new Bundle();
					bund.putString("retcode", "20001");
					int code = getErrorCodeFromErrorStr(result);
					bund.putInt("errorCode", code);
					bund.putString("MSG", "写入RSA公钥失败");
					deliverResult(task, bund, Result.ERROR);
				} else {
					Bundle bund = new Bundle();
					bund.putString("retcode", "20000");
					deliverResult(task, bund, Result.SUCCEED);
				}
			} catch (Exception e) {
				Bundle bund = new Bundle();
				bund.putString("retcode", "20001");
				bund.putInt("errorCode", 5);
				bund.putString("MSG", "写入RSA公钥失败");
				deliverResult(task, bund, Result.ERROR);
			}
		}else {
			Bundle bund = new Bundle();
			bund.putString("retcode", "20001");
			bund.putInt("errorCode", 2);
			bund.putString("MSG", "与设备连接失败");
			deliverResult(task, bund, Result.ERROR);
		}
		setCancel(false);
	}
	
	/**
	 * 采集姓名输入
	 * @param task
	 */
	private void getNameInput(Task task){
			WelberaBankOperation oper = getOperation();
			setCancel(false);
			boolean con = oper.openBlue();
			// Any earlier test.bmp is deleted before capture, so a file left over from a previous
			// run cannot be read as this run's output. The delete happens even when the connection
			// fails.
			String path = context.getApplicationContext().getFilesDir().getAbsolutePath() + "/test.bmp";
			File file = new File(path);
			if (file.exists()) {
				file.delete();
			}
			if(con){
				try {
					String writeName = oper.getWriteName("");
					if (writeName.startsWith("fail:")) {
						Bundle bundle = new Bundle();
						int errorCode = getErrorCodeFromErrorStr(writeName);
						bundle.putInt("errorCode", errorCode);
						bundle.putString("retcode", "19001");
						deliverResult(task, bundle, Result.ERROR);
					} else {
						Bundle bundle = new Bundle();
						bundle.putString("retcode", "19000");
						deliverResult(task, bundle, Result.SUCCEED);
					}
				} catch (Exception e) {
					Bundle bundle = new Bundle();
					bundle.putInt("errorCode", 5);
					bundle.putString("retcode", "19001");
					deliverResult(task, bundle, Result.ERROR);
				}
			}else {
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 2);
				bundle.putString("retcode", "19001");
				deliverResult(task, bundle, Result.ERROR);
			}
			setCancel(false);
	}
	
	/**
	 * 写入设备信息 商户号 终端号
	 * @param task
	 */
	private void writeDeviceInfo(Task task) {

		WelberaBankOperation oper = getOperation();
		setCancel(false);
		boolean con = oper.openBlue();
		if(con){
			
			String result = "";
			try {
				
				// Null numbers are turned into "" here. Because of that, the null tests below can
				// never be true, and only the empty-string test decides.
				String MerchantNumber = task.getMerchantNumber() == null ? "" : task.getMerchantNumber().trim();
				String TerminalNumber = task.getTerminalNumber() == null ? "" : task.getTerminalNumber().trim();
				// errorCode 16 is sent only when both numbers are empty after trimming. If just
				// one is empty, it is still passed to the device as "".
				if (MerchantNumber == null && TerminalNumber == null || "".equals(MerchantNumber) && "".equals(TerminalNumber)) {
					// 商户号与终端号都为空
					Bundle bundle = new Bundle();
					bundle.putInt("errorCode", 16);
					bundle.putString("retcode", "17001");
					deliverResult(task, bundle, Result.ERROR);
				} else {
					result = oper.setDeviceInfo(MerchantNumber, TerminalNumber);
					if (result.startsWith("fail:")) {
						Bundle bund = new Bundle();
						int code = getErrorCodeFromErrorStr(result);
						bund.putInt("errorCode", code);
						bund.putString("retcode", "17001");
						deliverResult(task, bund, Result.ERROR);
					} else {
						Bundle bund = new Bundle();
						bund.putString("retcode", "17000");
						deliverResult(task, bund, Result.SUCCEED);
					}
				}
			} catch (Exception e) {
				Bundle bund = new Bundle();
				bund.putInt("errorCode", 5);
				bund.putString("retcode", "17001");
				deliverResult(task, bund, Result.ERROR);
			}
			
		}else {
			Bundle bund = new Bundle();
			bund.putInt("errorCode", 2);
			bund.putString("retcode", "17001");
			deliverResult(task, bund, Result.ERROR);
		}
		setCancel(false);
	
	}
	
	/**
	 * 获取加密主密钥
	 * @param task
	 */
	private void getEncryptMainKey(Task task){
			WelberaBankOperation oper = getOperation();
			setCancel(false);
			boolean con = oper.openBlue();
			if(con){
				try {
					// 加密主密钥
					String encryptMainKey = oper.getEncryptMainKey("");
					if (encryptMainKey.startsWith("fail:")) {
						Bundle bundle = new Bundle();
						int errorCode = getErrorCodeFromErrorStr(encryptMainKey);
						bundle.putInt("errorCode", errorCode);
						bundle.putString("retcode", "18001");
						deliverResult(task, bundle, Result.ERROR);
					} else {
						Bundle bundle = new Bundle();
						// The key string from the device is returned under the key name
						// "getEncryptMainKey".
						bundle.putString("getEncryptMainKey",encryptMainKey );
						bundle.putString("retcode", "18000");
						deliverResult(task, bundle, Result.SUCCEED);
					}
				} catch (Exception e) {
					Bundle bundle = new Bundle();
					bundle.putInt("errorCode", 5);
					bundle.putString("retcode", "18001");
					deliverResult(task, bundle, Result.ERROR);
				}
			}else {
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 2);
				bundle.putString("retcode", "18001");
				deliverResult(task, bundle, Result.ERROR);
			}
			setCancel(false);
	}
	
	/**
	 * 获取指纹模板
	 * @param task
	 */
	private void createFingerprintModle(Task task) {
			WelberaBankOperation oper = getOperation();
			setCancel(false);
			boolean con = oper.openBlue();
			if(con){
				try {
					// Unlike the other device calls here, this one takes the whole task rather
					// than an empty string.
					String fingerprinterModle = oper.createFingerprintModle(task);
					if (fingerprinterModle.startsWith("fail:")) {
						Bundle bundle = new Bundle();
						int errorCode = getErrorCodeFromErrorStr(fingerprinterModle);
						bundle.putInt("errorCode", errorCode);
						bundle.putString("retcode", "16001");
						deliverResult(task, bundle, Result.ERROR);
					} else {
						Bundle bundle = new Bundle();
						bundle.putString("fingerprinterModle",fingerprinterModle );
						bundle.putString("retcode", "16000");
						deliverResult(task, bundle, Result.SUCCEED);
					}
				} catch (Exception e) {
					Bundle bundle = new Bundle();
					bundle.putInt("errorCode", 5);
					bundle.putString("retcode", "16001");
					deliverResult(task, bundle, Result.ERROR);
				}
			}else {
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 2);
				bundle.putString("retcode", "16001");
				deliverResult(task, bundle, Result.ERROR);
			}
			setCancel(false);
	}
	
	/**
	 * 获取设备序列号
	 * @param task
	 */
	private void getDeviceSerialNumber(Task task) {

		WelberaBankOperation oper = getOperation();
		setCancel(false);
		boolean con = oper.openBlue();
		if(con){
			try {
				String deviceSerialNumber = oper.getDeviceSerialNumber("");
				if (deviceSerialNumber.startsWith("fail:")) {
					Bundle bundle = new Bundle();
					int errorCode = getErrorCodeFromErrorStr(deviceSerialNumber);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("retcode", "15001");
					// The MSG text comes from the error code, so it changes whenever the device
					// returns a different code.
					bundle.putString("MSG", getErrorMessage(errorCode));
					deliverResult(task, bundle, Result.ERROR);
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("deviceSerialNumber",deviceSerialNumber );
					bundle.putString("retcode", "15000");
					deliverResult(task, bundle, Result.SUCCEED);
				}
			} catch (Exception e) {
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 5);
				bundle.putString("retcode", "15001");
				bundle.putString("MSG", "获取失败");
				deliverResult(task, bundle, Result.ERROR);
			}
		}else {
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", 2);
			bundle.putString("retcode", "15001");
			bundle.putString("MSG", "与设备连接失败");
			deliverResult(task, bundle, Result.ERROR);
		}
		setCancel(false);
	}
	
	/**
	 * 写入3DES主密钥
	 * @param task
	 */
	private void writeBlue3DESMainKey(Task task) {
		
		BluetoothPasswordOperation oper = PasswordOperationFactory.createOpration(context, 1);
		// The 32-byte length check runs before openBlue, so a key of the wrong size never opens a
		// connection. It fails with errorCode 8.
		if(task.getParams().length != 32){
			Bundle bund = new Bundle();
			bund.putString("retcode", "12001");
			bund.putInt("errorCode", 8);
			deliverResult(task, bund, Result.ERROR);
			return;
		}
		
		setCancel(false);
		boolean con = oper.openBlue();
		if(con){
			String result = "";
			try {
				byte[] mainkey = task.getParams();
				result = oper.writeMainKey(mainkey);
				if (result.startsWith("fail:")) {
					Bundle bund = new Bundle();
					bund.putString("retcode", "12001");
					int code = getErrorCodeFromErrorStr(result);
					bund.putInt("errorCode", code);
					bund.putString("MSG", "写入失败");
					deliverResult(task, bund, Result.ERROR);
				} else {
					Bundle bund = new Bundle();
					bund.putString("retcode", "12000");
					deliverResult(task, bund, Result.SUCCEED);
				}
			} catch (Exception e) {
				Bundle bund = new Bundle();
				bund.putString("retcode", "12001");
				bund.putInt("errorCode", 5);
				bund.putString("MSG", "写入失败");
				deliverResult(task, bund, Result.ERROR);
			}
		}else {
			Bundle bund = new Bundle();
			bund.putString("retcode", "12001");
			bund.putInt("errorCode", 2);
			bund.putString("MSG", "与设备连接失败");
			deliverResult(task, bund, Result.ERROR);
		}
		setCancel(false);
	}
	
	/**
	 * 写主密钥 256 128
	 * @param task
	 */
	private void writeMainKey(Task task) {
		WelberaBankOperation oper = getOperation();
		
		// Unlike writeBlue3DESMainKey, this accepts either 16 or 32 bytes. Both methods report
		// through the same 12000/12001 retcodes.
		if(task.getParams().length != 32 && task.getParams().length != 16){
			Bundle bund = new Bundle();
			bund.putString("retcode", "12001");
			bund.putInt("errorCode", 8);
			deliverResult(task, bund, Result.ERROR);
			return;
		}
		
		setCancel(false);
		boolean con = oper.openBlue();
		if(con){
			
			String result = "";
			try {
				byte[] mainkey = task.getParams();
				result = oper.writeMainKey(mainkey);
				if (result.startsWith("fail:")) {
					Bundle bund = new Bundle();
					bund.putString("retcode", "12001");
					int code = getErrorCodeFromErrorStr(result);
					bund.putInt("errorCode", code);
					bund.putString("MSG", "写入失败");
					deliverResult(task, bund, Result.ERROR);
				} else {
					Bundle bund = new Bundle();
					bund.putString("retcode", "12000");
					deliverResult(task, bund, Result.SUCCEED);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Bundle bund = new Bundle();
				bund.putString("retcode", "12001");
				bund.putInt("errorCode", 5);
				bund.putString("MSG", "写入失败");
				deliverResult(task, bund, Result.ERROR);
			}
		}else {
			Bundle bund = new Bundle();
			bund.putString("retcode", "12001");
			bund.putInt("errorCode", 2);
			bund.putString("MSG", "与设备连接失败");
			deliverResult(task, bund, Result.ERROR);
		}
		setCancel(false);
	}
	
	/**
	 * 更新3DES主密钥
	 * @param task
	 */
	private void update3DESMainKey(Task task) {

		WelberaBankOperation oper = getOperation();
		setCancel(false);
		boolean con = oper.openBlue();
		if(con){
			String result = "";
			try {
				String pinkey = task.getPublicKey();
				String checkValue = task.getChekValue();
				// A null check value becomes empty so the concatenation below does not append the
				// text "null". For example, pinkey "AB" with no check value sends "AB".
				if (checkValue == null) {
					checkValue = "";
				}
				result = oper.update3DESMainKey(pinkey + checkValue);
				
				if (result.startsWith("fail:")) {
					Bundle bund = new Bundle();
					int code = getErrorCodeFromErrorStr(result);
					bund.putInt("errorCode", code);
					bund.putString("retcode", "45001");
					bund.putString("MSG", "更新3DES主密钥失败");
					deliverResult(task, bund, Result.ERROR);
				} else {
					Bundle bund = new Bundle();
					// On success the device reply is returned under "workkey", not as a separate
					// status.
					bund.putString("workkey", result);
					bund.putString("retcode", "45000");
					deliverResult(task, bund, Result.SUCCEED);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Bundle bund = new Bundle();
				bund.putInt("errorCode", 5);
				bund.putString("retcode", "45001");
				bund.putString("MSG", "写入3DES主密钥失败");
				deliverResult(task, bund, Result.ERROR);
			}
		}else {
			Bundle bund = new Bundle();
			bund.putInt("errorCode", 2);
			bund.putString("retcode", "45001");
			bund.putString("MSG", "与设备连接失败");
			deliverResult(task, bund, Result.ERROR);
		}
		setCancel(false);
	}
	
	/**
	 * 设备信息
	 * @param task
	 */
	private void getDeviceInFo(Task task) {

		WelberaBankOperation oper = getOperation();
		setCancel(false);
		boolean con = false;
		// With no MAC address the default openBlue() is used; otherwise that specific device is
		// opened.
		String macAddress = task.getMacAddress();
		if(macAddress == null){
			con = oper.openBlue();
		}else {
			con = oper.openBlue(macAddress);
		}
		if(con){
			try {
				Object deviceInFo = oper.getDeviceInFo("");
				// A String result from getDeviceInFo means failure. Any other result is cast to
				// Bundle and merged into the reply.
				if (deviceInFo instanceof String) {
					Bundle bundle = new Bundle();
					int errorCode = getErrorCodeFromErrorStr((String)deviceInFo);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("retcode", "14001");
					bundle.putString("MSG", "获取设备号失败");
					deliverResult(task, bundle, Result.ERROR);
				} else {
					Bundle bundle = new Bundle();
					bundle.putAll((Bundle)deviceInFo);
					// This is set after putAll, so it overrides any "retcode" key the device
					// Bundle carried.
					bundle.putString("retcode", "14000");
					deliverResult(task, bundle, Result.SUCCEED);
				}
			} catch (Exception e) {
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 5);
				bundle.putString("retcode", "14001");
				bundle.putString("MSG", "获取设备号失败");
				deliverResult(task, bundle, Result.ERROR);
			}
		}else {
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", 2);
			bundle.putString("retcode", "14001");
			bundle.putString("MSG", "与设备连接失败");
			deliverResult(task, bundle, Result.ERROR);
		}
		setCancel(false);
	}
	
	/**
	 * 蓝牙连接设备
	 * @param task
	 */
	private void connectDevice(Task task) {
		// Unlike the other operations, this one does not touch the cancel flag. Its retcodes are
		// "0000" and "0001", and the reply carries "message" in addition to "MSG".
		WelberaBankOperation oper = getOperation();
		boolean con = false;
		String macAddress = task.getMacAddress();
		if(macAddress == null){
			con = oper.openBlue();
		}else {
			con = oper.openBlue(macAddress);
		}
		if(con){
			Bundle result = new Bundle();
			result.putString("retcode", "0000");
			result.putString("message", "外设连接成功");
			deliverResult(task, result, Result.SUCCEED);
		}else {
			Bundle result = new Bundle();
			result.putString("retcode", "0001");
			result.putString("message", "连接外设失败");
			result.putString("MSG", "连接外设失败");
			deliverResult(task, result, Result.ERROR);
		}
	}
	
	/**
	 * Looks up the text for an error code with no default message; the lookup is left to SConst.
	 */
	public static String getErrorMessage(final int errorCode) {
		return getErrorMessage(errorCode, null);
	}
	
	public static String getErrorMessage(final int errorCode, final String defaultMsg) {
		return SConst.getErrorMessage(errorCode, defaultMsg);
	}
	
	/**
	 * 读取身份证信息
	 * @param task
	 */
	private void readID(Task task) {
		
		WelberaBankOperation oper = getOperation();
		setCancel(false);
		boolean con = false;
		String macAddress = task.getMacAddress();
		if(macAddress == null){
			con = oper.openBlue();
		}else {
			con = oper.openBlue(macAddress);
		}
		if(con){
			try {
				// The timeout is only logged here. oper.getIDInfo receives the whole task.
				Integer customTimeoutPeriod = task.getTimeoutPeriod();
				Log.d("customTimeoutPeriod", customTimeoutPeriod + "");
				Object idInfo = oper.getIDInfo(task);
				if (idInfo instanceof IdentityInfoBean
						|| idInfo instanceof ForeignerIdentityBean
						|| idInfo instanceof HMTIdentityBean) {
					Parcelable data = (Parcelable) idInfo;
					Bundle bundle = new Bundle();
					bundle.putParcelable("data", data);
					bundle.putString("retcode", "2000");
					deliverResult(task, bundle, Result.SUCCEED);
				} else {
					Bundle bundle = new Bundle();
					// Every result that is not one of the three identity beans is taken to be a
					// "fail:<n>" string. Anything else fails the cast or the parse, so the catch
					// below reports errorCode 5. For example, "fail:3" gives errorCode 3.
					int errorCode = Integer.valueOf(((String)idInfo).substring("fail:".length()));
					bundle.putInt("errorCode", errorCode);
					bundle.putString("retcode", "2001");
					bundle.putString("MSG", getErrorMessage(errorCode));
					deliverResult(task, bundle, Result.ERROR);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 5);
				bundle.putString("retcode", "2001");
				bundle.putString("MSG", "读取身份证信息失败");
				deliverResult(task, bundle, Result.ERROR);
			}
		}else {
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", 2);
			bundle.putString("retcode", "2001");
			// Connection failure uses the shared code 2 and looks up its text the same way as
			// device errors.
			bundle.putString("MSG", getErrorMessage(2));
			deliverResult(task, bundle, Result.ERROR);
		}
		setCancel(false);
	}
	
	/**
	 * 读取二代证和指纹特征串
	 * @param task
	 */
	private void readIDAndFinger(Task task) {
		WelberaBankOperation oper = getOperation();
		setCancel(false);
		boolean con = false;
		String macAddress = task.getMacAddress();
		if(macAddress == null){
			con = oper.openBlue();
		}else {
			con = oper.openBlue(macAddress);
		}
		
		if(con){
			try {
				Integer customTimeoutPeriod = task.getTimeoutPeriod();
				Log.d("customTimeoutPeriod", customTimeoutPeriod + "");
				Object idInfo = oper.getIDInfoAndFingerIfo(task);
				if (idInfo instanceof IdentityInfoBean
						|| idInfo instanceof ForeignerIdentityBean
						|| idInfo instanceof HMTIdentityBean) {
					Parcelable data = (Parcelable) idInfo;
					Bundle bundle = new Bundle();
					bundle.putParcelable("data", data);
					bundle.putString("retcode", "2000");
					deliverResult(task, bundle, Result.SUCCEED);
				} else {
					Bundle bundle = new Bundle();
					// As in readID, a result that is not an identity bean must be a "fail:<n>"
					// string. Any other value is caught below and reported as errorCode 5.
					int errorCode = Integer.valueOf(((String)idInfo).substring("fail:".length()));
					bundle.putInt("errorCode", errorCode);
					bundle.putString("retcode", "2001");
					bundle.putString("MSG", getErrorMessage(errorCode));
					deliverResult(task, bundle, Result.ERROR);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 5);
				bundle.putString("retcode", "2001");
				bundle.putString("MSG", "读取身份证信息失败");
				deliverResult(task, bundle, Result.ERROR);
			}
		}else {
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", 2);
			bundle.putString("retcode", "2001");
			bundle.putString("MSG", getErrorMessage(2));
			deliverResult(task, bundle, Result.ERROR);
		}
		setCancel(false);
	}
	
}
