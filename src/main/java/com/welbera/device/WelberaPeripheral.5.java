package com.welbera.device;

import android.content.Context;
import android.os.Bundle;
import com.melvitix.jsunion.common.peripheral.IFunction;
import com.melvitix.jsunion.common.peripheral.Task;
import com.welbera.interfaces.defined.WelberaBankOperation;
import com.welbera.password.BluetoothPasswordOperation;
import com.welbera.password.PasswordOperationFactory;
import com.welbera.utils.filter.FileFilter;
import com.welbera.utils.filter.ii.UpdateProgramFileFilterForII;
import com.welbera.utils.filter.iv.UpdateProgramFileFilterForIV;

/**
 * Each private method runs one device operation for a Task and reports exactly once through
 * deliverResult. Retcodes follow a pattern within each family: xx000 means success and xx001 means
 * failure. The families are 30 for version, 31 for SM2 public key, 32 for work key, 33 for
 * password, 34 for program update and 35 for main key.
 */
public class WelberaPeripheral implements IFunction {
	private Context context;

	/**
	 * Passed to deliverResult to tell the caller whether the bundle holds a result or an error.
	 */
	public static enum Result {
		SUCCEED, ERROR
	};

	/** 写入SM4磁道加密工作密钥（附校验值） */
	private void updateWorkkeySM4EncTrack(Task task) {
		// The operation object is fetched again on every call rather than kept in a field.
		WelberaBankOperation bankOperation = getOperation();
		// The cancel flag is cleared both before the device call and after all result paths, so
		// every later task starts uncancelled whatever happened here.
		setCancel(false);
		boolean blueState = bankOperation.openBlue();
		if (blueState) {
			try {
				String key = task.getPublicKey();
				String checkValue = task.getChekValue();
				// The check value is appended directly to the key with no separator. If either
				// part is null, Java string concatenation inserts the text "null".
				String password = bankOperation.writeWorkkeySM4Enctrack(key
						+ checkValue);
				// Device failures come back as a normal string with the "fail:" prefix, not as an
				// exception. A null return would throw here and be reported through the catch
				// block as error code 5.
				if (password.startsWith("fail:")) {
					Bundle data = new Bundle();

					// For device-reported failures, the numeric code is taken from the returned
					// text. Fixed codes are used only for exceptions (5) and for connection
					// failure (2).
					int errorCode = getErrorCodeFromErrorStr(password);
					data.putInt("errorCode", errorCode);
					data.putString("retcode", "32001");
					data.putString("MSG", "写入SM4工作密钥失败");
					deliverResult(task, data, Result.ERROR);
				} else {
					Bundle data = new Bundle();
					data.putString("workkey", password);
					data.putString("retcode", "32000");
					deliverResult(task, data, Result.SUCCEED);
				}
			} catch (Exception e) {
				Bundle data = new Bundle();
				// Error code 5 covers any exception thrown during the device exchange, including
				// errors raised while reading the task.
				data.putInt("errorCode", 5);
				data.putString("retcode", "32001");
				data.putString("MSG", "写入SM4工作密钥失败");
				deliverResult(task, data, Result.ERROR);
			}

		} else {
			Bundle data = new Bundle();
			// Error code 2 means openBlue returned false. In that case no device command was sent.
			data.putInt("errorCode", 2);
			data.putString("retcode", "32001");
			data.putString("MSG", "与设备连接失败");
			deliverResult(task, data, Result.ERROR);
		}
		// The flag is reset again on every exit path through the if/else, so a cancellation raised
		// during the exchange does not carry over to the next task.
		setCancel(false);
	}

	/** 获取sm2公钥 */
	private void getPublickeySM2(Task task) {
		WelberaBankOperation bankOperation = getOperation();
		setCancel(false);
		boolean blueState = bankOperation.openBlue();
		if (blueState) {
			try {
				// An empty argument is passed because this call takes no input from the task.
				String publickey = bankOperation.getPublickeySM2("");
				if (publickey.startsWith("fail:")) {
					Bundle data = new Bundle();

					int errorCode = getErrorCodeFromErrorStr(publickey);
					data.putInt("errorCode", errorCode);
					data.putString("retcode", "31001");
					data.putString("MSG", "获取sm2公钥失败");
					deliverResult(task, data, Result.ERROR);
				} else {
					Bundle data = new Bundle();
					data.putString("publickey", publickey);
					data.putString("retcode", "31000");
					deliverResult(task, data, Result.SUCCEED);
				}
			} catch (Exception e) {
				Bundle data = new Bundle();
				data.putInt("errorCode", 5);
				data.putString("retcode", "31001");
				data.putString("MSG", "获取sm2公钥失败");
				deliverResult(task, data, Result.ERROR);
			}

		} else {
			Bundle data = new Bundle();
			data.putInt("errorCode", 2);
			data.putString("retcode", "31001");
			data.putString("MSG", "与设备连接失败");
			deliverResult(task, data, Result.ERROR);
		}
		setCancel(false);
	}

	/** 使用sm4加密密码 */
	private void getPwdSM4(Task task) {
		WelberaBankOperation bankOperation = getOperation();
		setCancel(false);
		boolean blueState = bankOperation.openBlue();
		if (blueState) {
			try {
				// The whole task is handed to the bank operation, which reads what it needs from
				// it. The second argument is passed as null.
				String password = bankOperation.getPwdSM4(task, null);
				if (password.startsWith("fail:")) {
					Bundle data = new Bundle();

					int errorCode = getErrorCodeFromErrorStr(password);
					data.putInt("errorCode", errorCode);
					data.putString("retcode", "33001");
					// Unlike the key-writing methods, the message comes from getErrorMessage, so
					// the text varies with the device error code.
					data.putString("MSG", getErrorMessage(errorCode));
					deliverResult(task, data, Result.ERROR);
				} else {
					Bundle data = new Bundle();
					data.putString("password", password);
					data.putString("retcode", "33000");
					deliverResult(task, data, Result.SUCCEED);
				}
			} catch (Exception e) {
				Bundle data = new Bundle();
				data.putInt("errorCode", 5);
				data.putString("retcode", "33001");
				data.putString("MSG", "获取SM4密码失败");
				deliverResult(task, data, Result.ERROR);
			}

		} else {
			Bundle data = new Bundle();
			data.putInt("errorCode", 2);
			data.putString("retcode", "33001");
			data.putString("MSG", "与设备连接失败");
			deliverResult(task, data, Result.ERROR);
		}
		setCancel(false);
	}

	/** 写入SM4工作密钥 */
	private void writeWorkkeySM4(Task task) {
		WelberaBankOperation bankOperation = getOperation();
		setCancel(false);
		boolean blueState = bankOperation.openBlue();
		if (blueState) {
			try {
				String key = task.getPublicKey();
				String password = bankOperation.writeWorkkeySM4(key);
				if (password.startsWith("fail:")) {
					Bundle data = new Bundle();

					int errorCode = getErrorCodeFromErrorStr(password);
					data.putInt("errorCode", errorCode);
					data.putString("retcode", "32001");
					data.putString("MSG", "写入SM4工作密钥失败");
					deliverResult(task, data, Result.ERROR);
				} else {
					Bundle data = new Bundle();
					data.putString("workkey", password);
					data.putString("retcode", "32000");
					deliverResult(task, data, Result.SUCCEED);
				}
			} catch (Exception e) {
				Bundle data = new Bundle();
				data.putInt("errorCode", 5);
				data.putString("retcode", "32001");
				data.putString("MSG", "写入SM4工作密钥失败");
				deliverResult(task, data, Result.ERROR);
			}

		} else {
			Bundle data = new Bundle();
			data.putInt("errorCode", 2);
			data.putString("retcode", "32001");
			data.putString("MSG", "与设备连接失败");
			deliverResult(task, data, Result.ERROR);
		}
		setCancel(false);
	}

	/** 获取sm4密码 */
	private void getBluePwdSM4(Task task) {
		// This path uses the Bluetooth password operation from the factory instead of
		// getOperation(). It keeps the same retcodes and result keys as getPwdSM4, so callers see
		// the same result shape.
		BluetoothPasswordOperation bluePasswordOperation = PasswordOperationFactory
				.createOpration(context, 1);
		setCancel(false);
		boolean blueState = bluePasswordOperation.openBlue();
		if (blueState) {
			try {
				// Only the card number from the task is sent, not the whole task as in getPwdSM4.
				String password = bluePasswordOperation.getPwdSM4(task
						.getCardNo());
				if (password.startsWith("fail:")) {
					Bundle data = new Bundle();

					int errorCode = getErrorCodeFromErrorStr(password);
					data.putInt("errorCode", errorCode);
					data.putString("retcode", "33001");
					data.putString("MSG", getErrorMessage(errorCode));
					deliverResult(task, data, Result.ERROR);
				} else {
					Bundle data = new Bundle();
					data.putString("password", password);
					data.putString("retcode", "33000");
					deliverResult(task, data, Result.SUCCEED);
				}
			} catch (Exception e) {
				Bundle data = new Bundle();
				data.putInt("errorCode", 5);
				data.putString("retcode", "33001");
				data.putString("MSG", "获取SM4密码失败");
				deliverResult(task, data, Result.ERROR);
			}

		} else {
			Bundle data = new Bundle();
			data.putInt("errorCode", 2);
			data.putString("retcode", "33001");
			data.putString("MSG", "与设备连接失败");
			deliverResult(task, data, Result.ERROR);
		}
		setCancel(false);
	}

	/** 写入SM4主密钥 */
	private void writeMainkeySM4(Task task) {
		WelberaBankOperation bankOperation = getOperation();
		setCancel(false);
		boolean blueState = bankOperation.openBlue();
		if (blueState) {
			try {
				String key = task.getPublicKey();
				String password = bankOperation.writeMainkeySM4(key);
				if (password.startsWith("fail:")) {
					Bundle data = new Bundle();

					int errorCode = getErrorCodeFromErrorStr(password);
					data.putInt("errorCode", errorCode);
					data.putString("retcode", "35001");
					data.putString("MSG", "写入SM4主密钥失败");
					deliverResult(task, data, Result.ERROR);
				} else {
					Bundle data = new Bundle();
					// The main-key result is stored under "workkey", the same key used by the
					// work-key methods. Callers must read "workkey" here too.
					data.putString("workkey", password);
					data.putString("retcode", "35000");
					deliverResult(task, data, Result.SUCCEED);
				}
			} catch (Exception e) {
				Bundle data = new Bundle();
				data.putInt("errorCode", 5);
				data.putString("retcode", "35001");
				data.putString("MSG", "写入SM4主密钥失败");
				deliverResult(task, data, Result.ERROR);
			}

		} else {
			Bundle data = new Bundle();
			data.putInt("errorCode", 2);
			data.putString("retcode", "35001");
			data.putString("MSG", "与设备连接失败");
			deliverResult(task, data, Result.ERROR);
		}
		setCancel(false);
	}

	/** 写入SM4工作密钥，蓝牙方式 */
	private void writeBlueWorkkeySM4(Task task) {
		BluetoothPasswordOperation bluePasswordOperation = PasswordOperationFactory
				.createOpration(context, 1);
		setCancel(false);
		boolean blueState = bluePasswordOperation.openBlue();
		if (blueState) {
			try {
				String key = task.getPublicKey();
				String password = bluePasswordOperation.writeWorkkeySM4(key);
				if (password.startsWith("fail:")) {
					Bundle data = new Bundle();

					int errorCode = getErrorCodeFromErrorStr(password);
					data.putInt("errorCode", errorCode);
					data.putString("retcode", "32001");
					data.putString("MSG", "写入SM4工作密钥失败");
					deliverResult(task, data, Result.ERROR);
				} else {
					Bundle data = new Bundle();
					data.putString("workkey", password);
					data.putString("retcode", "32000");
					deliverResult(task, data, Result.SUCCEED);
				}
			} catch (Exception e) {
				Bundle data = new Bundle();
				data.putInt("errorCode", 5);
				data.putString("retcode", "32001");
				data.putString("MSG", "写入SM4工作密钥失败");
				deliverResult(task, data, Result.ERROR);
			}

		} else {
			Bundle data = new Bundle();
			data.putInt("errorCode", 2);
			data.putString("retcode", "32001");
			data.putString("MSG", "与设备连接失败");
			deliverResult(task, data, Result.ERROR);
		}
		setCancel(false);
	}

	/** 写入SM4工作密钥（附校验值），蓝牙方式 */
	private void updateBlueWorkkeySM4(Task task) {
		BluetoothPasswordOperation bluePasswordOperation = PasswordOperationFactory
				.createOpration(context, 1);
		setCancel(false);
		boolean blueState = bluePasswordOperation.openBlue();
		if (blueState) {
			try {
				String key = task.getPublicKey();
				String checkValue = task.getChekValue();
				// Same concatenation as updateWorkkeySM4, but written through writeWorkkeySM4 on
				// the Bluetooth operation. The plain and check-value variants therefore differ
				// only in the string sent.
				String password = bluePasswordOperation.writeWorkkeySM4(key
						+ checkValue);
				if (password.startsWith("fail:")) {
					Bundle data = new Bundle();

					int errorCode = getErrorCodeFromErrorStr(password);
					data.putInt("errorCode", errorCode);
					data.putString("retcode", "32001");
					data.putString("MSG", "写入SM4工作密钥失败");
					deliverResult(task, data, Result.ERROR);
				} else {
					Bundle data = new Bundle();
					data.putString("workkey", password);
					data.putString("retcode", "32000");
					deliverResult(task, data, Result.SUCCEED);
				}
			} catch (Exception e) {
				Bundle data = new Bundle();
				data.putInt("errorCode", 5);
				data.putString("retcode", "32001");
				data.putString("MSG", "写入SM4工作密钥失败");
				deliverResult(task, data, Result.ERROR);
			}

		} else {
			Bundle data = new Bundle();
			data.putInt("errorCode", 2);
			data.putString("retcode", "32001");
			data.putString("MSG", "与设备连接失败");
			deliverResult(task, data, Result.ERROR);
		}
		setCancel(false);
	}

	/** 写入SM4主密钥，蓝牙方式 */
	private void writeBlueMainkeySM4(Task task) {
		BluetoothPasswordOperation bluePasswordOperation = PasswordOperationFactory
				.createOpration(context, 1);
		setCancel(false);
		boolean blueState = bluePasswordOperation.openBlue();
		if (blueState) {
			try {
				String key = task.getPublicKey();
				String password = bluePasswordOperation.writeMainkeySM4(key);
				if (password.startsWith("fail:")) {
					Bundle data = new Bundle();

					int errorCode = getErrorCodeFromErrorStr(password);
					data.putInt("errorCode", errorCode);
					data.putString("retcode", "35001");
					data.putString("MSG", "写入SM4主密钥失败");
					deliverResult(task, data, Result.ERROR);
				} else {
					Bundle data = new Bundle();
					data.putString("workkey", password);
					data.putString("retcode", "35000");
					deliverResult(task, data, Result.SUCCEED);
				}
			} catch (Exception e) {
				Bundle data = new Bundle();
				data.putInt("errorCode", 5);
				data.putString("retcode", "35001");
				data.putString("MSG", "写入SM4主密钥失败");
				deliverResult(task, data, Result.ERROR);
			}

		} else {
			Bundle data = new Bundle();
			data.putInt("errorCode", 2);
			data.putString("retcode", "35001");
			data.putString("MSG", "与设备连接失败");
			deliverResult(task, data, Result.ERROR);
		}
		setCancel(false);
	}

	/** 获取固件版本 */
	private void getVersionNumber(Task task) {
		WelberaBankOperation bankOperation = getOperation();
		setCancel(false);
		boolean blueState = bankOperation.openBlue();
		if (blueState) {
			try {
				String VersionNumber = bankOperation.getVersionNumber("");
				if (VersionNumber.startsWith("fail:")) {
					Bundle data = new Bundle();

					int errorCode = getErrorCodeFromErrorStr(VersionNumber);
					data.putInt("errorCode", errorCode);
					data.putString("retcode", "30001");
					data.putString("MSG", getErrorMessage(errorCode));
					deliverResult(task, data, Result.ERROR);
				} else {
					Bundle data = new Bundle();
					data.putString("versionNumber", VersionNumber);
					data.putString("retcode", "30000");
					deliverResult(task, data, Result.SUCCEED);
				}
			} catch (Exception e) {
				Bundle data = new Bundle();
				data.putInt("errorCode", 5);
				data.putString("retcode", "30001");
				// The version methods take every message from getErrorMessage, including the fixed
				// codes 5 and 2, rather than from literal text.
				data.putString("MSG", getErrorMessage(5));
				deliverResult(task, data, Result.ERROR);
			}

		} else {
			Bundle data = new Bundle();
			data.putInt("errorCode", 2);
			data.putString("retcode", "30001");
			data.putString("MSG", getErrorMessage(2));
			deliverResult(task, data, Result.ERROR);
		}
		setCancel(false);

	}

	/** 更新背夹程序 */
	private void updateDeviceProgram(Task task) {
		WelberaBankOperation bankOperation = getOperation();
		// The file is checked before Bluetooth is opened, so a file with the wrong format is
		// rejected without touching the device. The II filter and the IV filter below are not
		// interchangeable: each method must keep its own filter.
		FileFilter fileFilter = new UpdateProgramFileFilterForII();
		String fileType = fileFilter.getFileType(task.getFilePath());
		// A null type means the filter did not accept the file. This error bundle carries no
		// "errorCode", unlike every other failure here, and it returns before setCancel is called
		// at all.
		if (fileType == null) {
			Bundle data = new Bundle();
			data.putString("retcode", "34001");
			data.putString("MSG", "背夹程序文件格式错误");
			deliverResult(task, data, Result.ERROR);
			return;
		} else {
			// The detected type is stored on the task because updateDeviceProgram receives only
			// the task and reads it from there.
			task.setFileType(fileType);
		}
		setCancel(false);
		boolean blueState = bankOperation.openBlue();

		if (blueState) {
			try {
				// Any text not starting with "fail:" counts as success, and success returns only
				// retcode 34000 with no payload.
				String result = bankOperation.updateDeviceProgram(task);
				if (result.startsWith("fail:")) {
					Bundle data = new Bundle();
					int errorCode = getErrorCodeFromErrorStr(result);
					data.putString("retcode", "34001");
					data.putInt("errorCode", errorCode);
					data.putString("MSG", "更新背夹程序失败");
					deliverResult(task, data, Result.ERROR);
				} else {
					Bundle data = new Bundle();
					data.putString("retcode", "34000");
					deliverResult(task, data, Result.SUCCEED);
				}
			} catch (Exception e) {
				Bundle data = new Bundle();
				data.putInt("errorCode", 5);
				data.putString("retcode", "34001");
				data.putString("MSG", "更新背夹程序失败");
				deliverResult(task, data, Result.ERROR);
			}
		} else {// 连接失败
			Bundle data = new Bundle();
			data.putInt("errorCode", 2);
			data.putString("retcode", "34001");
			data.putString("MSG", "与设备连接失败");
			deliverResult(task, data, Result.ERROR);
		}
		setCancel(false);
	}

	/** 更新背夹程序（IV型文件格式） */
	private void updateDeviceProgramForIV(Task task) {
		WelberaBankOperation bankOperation = getOperation();
		// Same flow as updateDeviceProgram, but with the IV filter and the IV update call.
		// Retcodes 34000 and 34001 are shared, so callers cannot tell the two variants apart by
		// code.
		FileFilter fileFilter = new UpdateProgramFileFilterForIV();
		String fileType = fileFilter.getFileType(task.getFilePath());
		if (fileType == null) {
			Bundle data = new Bundle();
			data.putString("retcode", "34001");
			data.putString("MSG", "背夹程序文件格式错误");
			deliverResult(task, data, Result.ERROR);
			return;
		} else {
			task.setFileType(fileType);
		}
		setCancel(false);
		boolean blueState = bankOperation.openBlue();

		if (blueState) {
			try {
				String result = bankOperation.updateDeviceProgramForIV(task);
				if (result.startsWith("fail:")) {
					Bundle data = new Bundle();
					int errorCode = getErrorCodeFromErrorStr(result);
					data.putString("retcode", "34001");
					data.putInt("errorCode", errorCode);
					data.putString("MSG", "更新背夹程序失败");
					deliverResult(task, data, Result.ERROR);
				} else {
					Bundle data = new Bundle();
					data.putString("retcode", "34000");
					deliverResult(task, data, Result.SUCCEED);
				}
			} catch (Exception e) {
				Bundle data = new Bundle();
				data.putInt("errorCode", 5);
				data.putString("retcode", "34001");
				data.putString("MSG", "更新背夹程序失败");
				deliverResult(task, data, Result.ERROR);
			}
		} else {// 连接失败
			Bundle data = new Bundle();
			data.putInt("errorCode", 2);
			data.putString("retcode", "34001");
			data.putString("MSG", "与设备连接失败");
			deliverResult(task, data, Result.ERROR);
		}
		setCancel(false);
	}
}
