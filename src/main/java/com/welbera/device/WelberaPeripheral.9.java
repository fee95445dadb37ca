package com.welbera.device;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import com.melvitix.jsunion.common.peripheral.BankCardInfoBean;
import com.melvitix.jsunion.common.peripheral.IFunction;
import com.melvitix.jsunion.common.peripheral.Task;
import com.welbera.interfaces.defined.WelberaBankOperation;
import com.welbera.interfaces.implement.Printer;
import com.welbera.password.BluetoothPasswordOperation;
import com.welbera.password.PasswordOperationFactory;
import com.welbera.utils.LogUtil;
import com.welbera.utils.Util;

// Private task handlers that read cards, passwords and fingerprint features over a Bluetooth
// device, print over a Bluetooth printer, and report the outcome.
public class WelberaPeripheral implements IFunction {
	private Context context;

	public static enum Result {
		SUCCEED, ERROR
	}

	/**
	 * Opens the Bluetooth device (by MAC address when the task carries one, otherwise the
	 * default), reads the magnetic stripe account and delivers exactly one result: retcode 3000
	 * with a BankCardInfoBean on success, 3001 otherwise. The cancel flag is cleared both before
	 * and after so a stale cancel never aborts or outlives this task.
	 */
	private void readMsr(Task task) {
		WelberaBankOperation operation = getOperation();

		setCancel(false);
		// open bluetooth
		boolean isOpen = false;
		String macAdress = task.getMacAddress();
		if (macAdress == null) {
			isOpen = operation.openBlue();
		} else {
			isOpen = operation.openBlue(macAdress);
		}
		if (isOpen) {
			// Read card infomation
			try {
				String cardInfo = operation.getActNo("0A3001010A", null);
				
				// The device layer reports failure in-band as a string starting with "fail:", from
				// which the numeric error code is parsed; anything else is treated as card data. A
				// null return throws here and is reported by the catch as errorCode 5.
				if (cardInfo.startsWith("fail:")) {
					Bundle bundle = new Bundle();
					int errorCode = getErrorCodeFromErrorStr(cardInfo);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("MSG",
							getErrorMessage(errorCode));
					bundle.putString("retcode", "3001");

					deliverResult(task, bundle, Result.ERROR);
				} else {
					BankCardInfoBean bean = new BankCardInfoBean();
					parseBankCardInfo(cardInfo, bean);

					Bundle bundle = new Bundle();
					bundle.putParcelable("data", bean);
					bundle.putString("retcode", "3000");

					deliverResult(task, bundle, Result.SUCCEED);
				}
			} catch (Exception e) {

				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 5);
				bundle.putString("MSG", "读取磁条卡失败");
				bundle.putString("retcode", "3001");

				deliverResult(task, bundle, Result.ERROR);
			}
		} else {
			// errorCode 2 is used across all handlers for a failed Bluetooth open; errorCode 5
			// marks an exception during the device call.
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", 2);
			bundle.putString("MSG", getErrorMessage(2));
			bundle.putString("retcode", "3001");

			deliverResult(task, bundle, Result.ERROR);
		}

		setCancel(false);
	}

	private void print(Task task) {
		Printer printer = new Printer();
		try {
			boolean isOpen = printer.openBlue();
			if (isOpen) {
				byte[] data = task.getParams();
				if (data == null || data.length == 0) {
					Bundle bundle = new Bundle();
					bundle.putString("retcode","9001");
					bundle.putString("message","打印数据为空！");
					bundle.putString("MSG", "打印数据为空！");

					deliverResult(task, bundle, Result.ERROR);

				} else {
					// Converts the task bytes with the platform default charset, so the printed
					// text depends on the device's default encoding matching how the caller
					// encoded it.
					String result = printer.bluePrint(new String(data, 0,data.length));
					// Task is dereferenced above via getParams, so this check never guards a null
					// task; if result delivery is skipped the printer is still stopped below.
					if (task != null) {
						if (TextUtils.equals("1", result)) {// print success
							Bundle bundle = new Bundle();
							bundle.putString("retcode","9000");
							bundle.putString("message","打印成功！");

							deliverResult(task, bundle, Result.SUCCEED);

						} else {
							Bundle bundle = new Bundle();
							bundle.putString("retcode","9001");
							bundle.putString("message", "打印失败！");
							bundle.putString("MSG", "打印失败！");

							deliverResult(task, bundle, Result.ERROR);
						}
					}
				}

				// Reached only after a successful open; the empty-data, success and failure
				// branches all fall through to here, but an exception thrown by bluePrint skips
				// it.
				printer.stopdevice();
			} else {

				// Connection failure uses retcode 0001, unlike the 9001 used for every other print
				// error, so callers can tell a missing printer from a failed print.
				Bundle bundle = new Bundle();
				bundle.putString("retcode","0001");
				bundle.putString("message", "连接外设失败！");
				bundle.putString("MSG", "连接外设失败！");

				deliverResult(task, bundle, Result.ERROR);
			}
		} catch (Exception e) {

			Bundle bundle = new Bundle();
			bundle.putString("retcode", "9001");
			bundle.putString("message", "打印失败：" + e.getMessage() + "！");
			bundle.putString("MSG", "打印失败：" + e.getMessage() + "！");

			deliverResult(task, bundle, Result.ERROR);
		}
	}

	/**
	 * Same flow as readPWD but the device returns the length as a single leading character, so
	 * lengths above 9 cannot be encoded in this format.
	 */
	private void readPWDForAHNX(Task task) {
		WelberaBankOperation operation = getOperation();

		setCancel(false);
		// open bluetooth
		boolean isOpen = false;
		String macAdress = task.getMacAddress();
		if (macAdress == null) {
			isOpen = operation.openBlue();
		} else {
			isOpen = operation.openBlue(macAdress);
		}
		if (isOpen) {
			// Read password
			try {
				String result = operation.readPWDForAHNX();

				if (result.startsWith("fail:")) {
					Bundle bundle = new Bundle();
					int errorCode = getErrorCodeFromErrorStr(result);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("MSG", getErrorMessage(errorCode));
					bundle.putString("retcode", "4001");

					deliverResult(task, bundle, Result.ERROR);
				} else {
					Bundle bundle = new Bundle();

					// first character holds the password length, the rest is the password
					String length = result.substring(0, 1);
					String pin = result.substring(1);
					bundle.putString(
							"password", pin);
					bundle.putString(
							"length", length);
					bundle.putString("retcode", "4000");

					deliverResult(task, bundle, Result.SUCCEED);
				}

			} catch (Exception e) {
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 5);
				bundle.putString("retcode", "4001");
				bundle.putString("MSG", "获取密码失败");

				deliverResult(task, bundle, Result.ERROR);
			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", 2);
			bundle.putString("MSG", getErrorMessage(2));
			bundle.putString("retcode", "4001");

			deliverResult(task, bundle, Result.ERROR);
		}

		setCancel(false);
	}

	/**
	 * Password read with retcodes 4000/4001; the raw device string is returned unchanged as
	 * "password".
	 */
	private void readPWD(Task task) {
		WelberaBankOperation operation = getOperation();

		setCancel(false);
		// open bluetooth
		boolean isOpen = false;
		String macAdress = task.getMacAddress();
		if (macAdress == null) {
			isOpen = operation.openBlue();
		} else {
			isOpen = operation.openBlue(macAdress);
		}
		if (isOpen) {
			// Read password
			try {
				String pwd = operation.getpwd(task,null);

				if (pwd.startsWith("fail:")) {
					Bundle bundle = new Bundle();
					int errorCode = getErrorCodeFromErrorStr(pwd);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("MSG",
							getErrorMessage(errorCode));
					bundle.putString("retcode", "4001");

					deliverResult(task, bundle, Result.ERROR);
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("password", pwd);
					bundle.putString("retcode", "4000");

					deliverResult(task, bundle, Result.SUCCEED);
				}

			} catch (Exception e) {
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 5);
				bundle.putString("retcode", "4001");
				bundle.putString("MSG", "获取密码失败");

				deliverResult(task, bundle, Result.ERROR);
			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", 2);
			bundle.putString("MSG", getErrorMessage(2));
			bundle.putString("retcode", "4001");

			deliverResult(task, bundle, Result.ERROR);
		}

		setCancel(false);
	}

	/**
	 * Track-encrypted password read with retcodes 13000/13001; the timeout is only logged here,
	 * and the task itself is passed to the device layer.
	 */
	private void readPwdTrackEncrept(Task task) {
		WelberaBankOperation operation = getOperation();

		setCancel(false);
		// open bluetooth
		boolean isOpen = false;
		String macAdress = task.getMacAddress();
		if (macAdress == null) {
			isOpen = operation.openBlue();
		} else {
			isOpen = operation.openBlue(macAdress);
		}
		if (isOpen) {
			// Read password
			try {
				Integer customTimeoutPeriod = task.getTimeoutPeriod();
				Log.d("customTimeoutPeriod", "" + customTimeoutPeriod);
				String pwd = operation.getTrackEncreptPwd(task);

				if (pwd.startsWith("fail:")) {
					Bundle bundle = new Bundle();
					int errorCode = getErrorCodeFromErrorStr(pwd);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("retcode", "13001");
					bundle.putString("MSG",
							getErrorMessage(errorCode));

					deliverResult(task, bundle, Result.ERROR);
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("password", pwd);
					bundle.putString("retcode", "13000");

					deliverResult(task, bundle, Result.SUCCEED);
				}

			} catch (Exception e) {
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 5);
				bundle.putString("MSG", "获取密码失败");
				bundle.putString("retcode", "13001");

				deliverResult(task, bundle, Result.ERROR);
			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", 2);
			bundle.putString("MSG", getErrorMessage(2));
			bundle.putString("retcode", "13001");

			deliverResult(task, bundle, Result.ERROR);
		}

		setCancel(false);
	}
	
	
	/**
	 * Uses a BluetoothPasswordOperation from the factory with type 1 instead of getOperation, but
	 * reports with the same 13000/13001 retcodes as readPwdTrackEncrept so callers see one result
	 * shape. The task timeout is logged but not passed on.
	 */
	private void readBlue3DES(Task task) {
		BluetoothPasswordOperation operation = PasswordOperationFactory
				.createOpration(context, 1);

		setCancel(false);
		// open bluetooth
		boolean isOpen = false;
		String macAdress = task.getMacAddress();
		if (macAdress == null) {
			isOpen = operation.openBlue();
		} else {
			isOpen = operation.openBlue(macAdress);
		}
		if (isOpen) {
			// Read password
			try {
				Integer customTimeoutPeriod = task.getTimeoutPeriod();
				Log.d("customTimeoutPeriod", "" + customTimeoutPeriod);
				String pwd = operation.getTrackEncreptPwd("");

				if (pwd.startsWith("fail:")) {
					Bundle bundle = new Bundle();
					int errorCode = getErrorCodeFromErrorStr(pwd);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("retcode", "13001");
					bundle.putString("MSG",
							getErrorMessage(errorCode));

					deliverResult(task, bundle, Result.ERROR);
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("password", pwd);
					bundle.putString("retcode",
							"13000");

					deliverResult(task, bundle, Result.SUCCEED);
				}

			} catch (Exception e) {
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 5);
				bundle.putString("MSG", "获取密码失败");
				bundle.putString("retcode",
						"13001");

				deliverResult(task, bundle, Result.ERROR);
			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", 2);
			bundle.putString("MSG",
					getErrorMessage(2));
			bundle.putString("retcode",
					"13001");

			deliverResult(task, bundle, Result.ERROR);
		}

		setCancel(false);
	}

	/**
	 * Always opens the default device; the task's MAC address is ignored here. Results carry no
	 * "MSG" key, only errorCode and retcode 10000/10001.
	 */
	private void readPwdEncrept(Task task) {
		WelberaBankOperation operation = getOperation();

		setCancel(false);
		// open bluetooth
		boolean isOpen = operation.openBlue();
		if (isOpen) {
			// Read password
			try {
				String pwd = operation.getEncreptPwd("");
				// Logs only the length so the encrypted password never reaches the log.
				LogUtil.e("readPwdEncrept", (pwd == null ? 0 : pwd.length()) + "==");

				if (pwd.startsWith("fail:")) {
					Bundle bundle = new Bundle();
					int errorCode = getErrorCodeFromErrorStr(pwd);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("retcode", "10001");

					deliverResult(task, bundle, Result.ERROR);
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("password", pwd);
					bundle.putString("retcode", "10000");

					deliverResult(task, bundle, Result.SUCCEED);
				}

			} catch (Exception e) {
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 5);
				bundle.putString("retcode", "10001");

				deliverResult(task, bundle, Result.ERROR);
			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", 2);
			bundle.putString("retcode", "10001");

			deliverResult(task, bundle, Result.ERROR);
		}

		setCancel(false);
	}

	/**
	 * Fingerprint handlers share retcodes 6000/6001 and return the feature under
	 * "fingerprintfeature".
	 */
	private void readFingerprintFeature(Task task) {
		WelberaBankOperation operation = getOperation();

		setCancel(false);
		// open bluetooth
		boolean isOpen = false;
		String macAdress = task.getMacAddress();
		if (macAdress == null) {
			isOpen = operation.openBlue();
		} else {
			isOpen = operation.openBlue(macAdress);
		}
		if (isOpen) {
			// Read fingerprint feature
			try {
				String fp = operation.getFingerprintFeature("");
				if (macAdress != null) {
					// Truncation to 512 characters applies only when a MAC address was given; the
					// default-device path returns the feature uncut. It runs before the "fail:"
					// check, so an error string longer than 512 would also be cut, though the
					// prefix survives.
					if (fp.length() > 512) {
						fp = fp.substring(0, 512);
					}
				}
				if (fp.startsWith("fail:")) {
					Bundle bundle = new Bundle();
					bundle.putString("retcode", "6001");
					int errorCode = getErrorCodeFromErrorStr(fp);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("MSG",
							getErrorMessage(errorCode));

					deliverResult(task, bundle, Result.ERROR);
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("retcode", "6000");
					bundle.putString("fingerprintfeature", fp);

					deliverResult(task, bundle, Result.SUCCEED);
				}
			} catch (Exception e) {
				Bundle bundle = new Bundle();
				bundle.putString("retcode", "6001");
				bundle.putInt("errorCode", 5);
				bundle.putString("MSG", "获取指纹特征码失败");

				deliverResult(task, bundle, Result.ERROR);
			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putString("retcode", "6001");
			bundle.putInt("errorCode", 2);
			bundle.putString("MSG", getErrorMessage(2));

			deliverResult(task, bundle, Result.ERROR);
		}

		setCancel(false);
	}

	private void readFingerprintFeatureEncodeByBase64(Task task) {
		WelberaBankOperation operation = getOperation();

		setCancel(false);
		// open bluetooth
		boolean isOpen = false;
		String macAdress = task.getMacAddress();
		if (macAdress == null) {
			isOpen = operation.openBlue();
		} else {
			isOpen = operation.openBlue(macAdress);
		}
		if (isOpen) {
			// Read fingerprint feature
			try {
				Integer customTimeoutPeriod = task.getTimeoutPeriod();
				Log.d("customTimeoutPeriod", "" + customTimeoutPeriod);

				String fp = "";
				// A null timeout sends an empty string so the device layer uses its own default.
				if (customTimeoutPeriod != null) {
					// timeout is passed as a 2-character hex string
					fp = operation
							.getFingerprintFeatureEncodeByBase64(Util.int2Hex(
									customTimeoutPeriod, 2));
				} else {
					fp = operation.getFingerprintFeatureEncodeByBase64("");
				}

				if (macAdress != null) {
					if (fp.length() > 512) {
						fp = fp.substring(0, 512);
					}
				}
				if (fp.startsWith("fail:")) {
					Bundle bundle = new Bundle();
					bundle.putString("retcode", "6001");
					int errorCode = getErrorCodeFromErrorStr(fp);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("MSG",
							getErrorMessage(errorCode));

					deliverResult(task, bundle, Result.ERROR);
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("retcode", "6000");
					bundle.putString("fingerprintfeature", fp);

					deliverResult(task, bundle, Result.SUCCEED);
				}
			} catch (Exception e) {
				Bundle bundle = new Bundle();
				bundle.putString("retcode", "6001");
				bundle.putInt("errorCode", 5);
				bundle.putString("MSG", "获取指纹特征码失败");

				deliverResult(task, bundle, Result.ERROR);
			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putString("retcode", "6001");
			bundle.putInt("errorCode", 2);
			bundle.putString("MSG", getErrorMessage(2));

			deliverResult(task, bundle, Result.ERROR);
		}

		setCancel(false);
	}

	private void readFingerprintFeatureForMPS(Task task) {
		WelberaBankOperation operation = getOperation();

		setCancel(false);
		// open bluetooth
		boolean isOpen = false;
		String macAdress = task.getMacAddress();
		if (macAdress == null) {
			isOpen = operation.openBlue();
		} else {
			isOpen = operation.openBlue(macAdress);
		}
		if (isOpen) {
			// Read fingerprint feature
			try {
				String fp = operation.getFingerprintFeatureForMPS("");
				if (macAdress != null) {
					if (fp.length() > 512) {
						fp = fp.substring(0, 512);
					}
				}
				if (fp.startsWith("fail:")) {
					Bundle bundle = new Bundle();
					bundle.putString("retcode", "6001");
					int errorCode = getErrorCodeFromErrorStr(fp);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("MSG",
							getErrorMessage(errorCode));

					deliverResult(task, bundle, Result.ERROR);
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("retcode", "6000");
					bundle.putString("fingerprintfeature", fp);

					deliverResult(task, bundle, Result.SUCCEED);
				}
			} catch (Exception e) {
				Bundle bundle = new Bundle();
				bundle.putString("retcode", "6001");
				bundle.putInt("errorCode", 5);
				bundle.putString("MSG", "获取指纹特征码失败");

				deliverResult(task, bundle, Result.ERROR);
			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putString("retcode", "6001");
			bundle.putInt("errorCode", 2);
			bundle.putString("MSG", getErrorMessage(2));

			deliverResult(task, bundle, Result.ERROR);
		}

		setCancel(false);
	}

	/**
	 * Succeeds only if both the feature and the fingerprint device name are read; a "fail:" from
	 * either yields 6001, and the device name is returned as "fingerType".
	 */
	private void readFingerprintFeatureForJxnxFl(Task task) {
		WelberaBankOperation operation = getOperation();

		setCancel(false);
		// open bluetooth
		boolean isOpen = false;
		String macAdress = task.getMacAddress();
		if (macAdress == null) {
			isOpen = operation.openBlue();
		} else {
			isOpen = operation.openBlue(macAdress);
		}
		if (isOpen) {
			// Read fingerprint feature
			try {
				String fp = operation
						.getFingerprintFeatureEncodeByBase64("");

				if (macAdress != null) {
					if (fp.length() > 512) {
						fp = fp.substring(0, 512);
					}
				}
				if (fp.startsWith("fail:")) {
					Bundle bundle = new Bundle();
					bundle.putString("retcode", "6001");
					int errorCode = getErrorCodeFromErrorStr(fp);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("MSG",
							getErrorMessage(errorCode));

					deliverResult(task, bundle, Result.ERROR);
				} else {
					// Read only after the feature succeeded, so a device-name failure discards an
					// already captured feature.
					String fpDType = operation.readFingerprintDeviceName();
					if(fpDType.startsWith("fail:")){
						Bundle bundle = new Bundle();
						bundle.putString("retcode", "6001");
						int errorCode = getErrorCodeFromErrorStr(fpDType);
						bundle.putInt("errorCode", errorCode);
						bundle.putString("MSG",
								getErrorMessage(errorCode));

						deliverResult(task, bundle, Result.ERROR);
						
					}else{
					Bundle bundle = new Bundle();
					bundle.putString("retcode", "6000");
					bundle.putString("fingerprintfeature", fp);
					bundle.putString("fingerType", fpDType);

					deliverResult(task, bundle, Result.SUCCEED);
					}
				}
			} catch (Exception e) {
				Bundle bundle = new Bundle();
				bundle.putString("retcode", "6001");
				bundle.putInt("errorCode", 5);
				bundle.putString("MSG", "获取指纹特征码失败");

				deliverResult(task, bundle, Result.ERROR);
			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putString("retcode", "6001");
			bundle.putInt("errorCode", 2);
			bundle.putString("MSG", getErrorMessage(2));

			deliverResult(task, bundle, Result.ERROR);
		}

		setCancel(false);
	}

}
