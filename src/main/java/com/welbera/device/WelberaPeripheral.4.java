package com.welbera.device;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import com.melvitix.jsunion.common.peripheral.BankCardInfoBean;
import com.melvitix.jsunion.common.peripheral.IFunction;
import com.melvitix.jsunion.common.peripheral.Task;
import com.welbera.interfaces.defined.Success;
import com.welbera.interfaces.defined.WelberaBankOperation;
import com.welbera.password.BluetoothPasswordOperation;
import com.welbera.password.PasswordOperationFactory;
import com.welbera.utils.DataParseUtil;
import com.welbera.utils.Util;
import com.welbera.utils.filter.FileFilter;
import com.welbera.utils.filter.iv.ImageFilterForIV;

/**
 * Each operation follows the same pattern: open the link, run one device call, then map the reply
 * to a Bundle with a paired retcode (…000 for success, …001 for failure) and deliver exactly one
 * result.
 */
public class WelberaPeripheral implements IFunction {

	public enum Result {
		SUCCEED, ERROR
	}

	private Context context;

	// 签名复制接口
	private void startSignatureCopy(Task task) {
		WelberaBankOperation operation = getOperation();
		// The cancel flag is cleared before the device call and again after the result is
		// delivered, so a cancel raised during this run does not carry over to the next task.
		this.setCancel(false);
		boolean isOk = operation.openBlue();
		if (isOk) {
			try {
				Object response = operation.startSignatureCopy(task);
				// A String reply is an error only when it starts with "fail:". Any other String is
				// reported as success with no bitmap attached.
				if (response instanceof String) {
					String errorInfo = (String) response;
					if (errorInfo.startsWith("fail:")) {
						Bundle bdl = new Bundle();
						int errorCode = getErrorCodeFromErrorStr(errorInfo);
						bdl.putInt("errorCode", errorCode);
						bdl.putString("MSG", getErrorMessage(errorCode));
						bdl.putString("retcode", "19001");
						deliverResult(task, bdl, Result.ERROR);
					} else {
						Bundle bdl = new Bundle();
						bdl.putString("retcode", "19000");
						deliverResult(task, bdl, Result.SUCCEED);
					}
				} else if (response instanceof Bitmap) {
					Bundle bdl = new Bundle();
					bdl.putParcelable("bitmap", (Bitmap) response);
					bdl.putString("retcode", "19000");
					deliverResult(task, bdl, Result.SUCCEED);
				} else {
					// 未知错误
					Bundle bdl = new Bundle();
					bdl.putInt("errorCode", 24);
					bdl.putString("retcode", "19001");
					deliverResult(task, bdl, Result.ERROR);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Bundle bdl = new Bundle();
				// 05 is an octal literal and equals 5, the same code the other methods use for an
				// exception during the device call.
				bdl.putInt("errorCode", 05);
				bdl.putString("retcode", "19001");
				deliverResult(task, bdl, Result.ERROR);
			}
		} else {
			Bundle bdl = new Bundle();
			// Error code 2 always means the Bluetooth link could not be opened, and no device
			// command was sent.
			bdl.putInt("errorCode", 2);
			bdl.putString("retcode", "19001");
			bdl.putString("MSG", getErrorMessage(2));
			deliverResult(task, bdl, Result.ERROR);
		}
		this.setCancel(false);
	}
	
	// 签名接口
	private void startSignatureNew(Task task) {
		WelberaBankOperation operation = getOperation();
		this.setCancel(false);
		boolean isOk = operation.openBlue();
		if (isOk) {
			try {
				Object response = operation.startSignatureNew(task);
				// String replies follow the same "fail:" rule as startSignatureCopy: only the
				// prefix marks an error, and any other String is a success without a bitmap.
				if (response instanceof String) {
					String errorInfo = (String) response;
					if (errorInfo.startsWith("fail:")) {
						Bundle bdl = new Bundle();
						int errorCode = getErrorCodeFromErrorStr(errorInfo);
						bdl.putInt("errorCode", errorCode);
						bdl.putString("MSG", getErrorMessage(errorCode));
						bdl.putString("retcode", "19001");
						deliverResult(task, bdl, Result.ERROR);
					} else {
						Bundle bdl = new Bundle();
						bdl.putString("retcode", "19000");
						deliverResult(task, bdl, Result.SUCCEED);
					}
				} else if (response instanceof Bitmap) {
					Bundle bdl = new Bundle();
					bdl.putParcelable("bitmap", (Bitmap) response);
					bdl.putString("retcode", "19000");
					deliverResult(task, bdl, Result.SUCCEED);
				} else {
					// 未知错误
					Bundle bdl = new Bundle();
					bdl.putInt("errorCode", 24);
					bdl.putString("retcode", "19001");
					deliverResult(task, bdl, Result.ERROR);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Bundle bdl = new Bundle();
				bdl.putInt("errorCode", 05);
				bdl.putString("retcode", "19001");
				deliverResult(task, bdl, Result.ERROR);
			}
		} else {
			Bundle bdl = new Bundle();
			bdl.putInt("errorCode", 2);
			bdl.putString("retcode", "19001");
			bdl.putString("MSG", getErrorMessage(2));
			deliverResult(task, bdl, Result.ERROR);
		}
		this.setCancel(false);
	}

	// 在设备上显示图片
	private void showImage(Task task) {
		WelberaBankOperation operation = getOperation();
		FileFilter ff = new ImageFilterForIV();
		String fileFormat = ff.getFileType(task.getFilePath());
		// The file type is checked before any connection is attempted, so an unsupported file
		// fails fast with retcode 34001 and the link is never opened.
		if (fileFormat == null) {
			Bundle bdl = new Bundle();
			// 文件格式错误
			bdl.putString("retcode", "34001");
			bdl.putString("MSG", "文件格式错误");
			deliverResult(task, bdl, Result.ERROR);
			return;
		}
		task.setFileType(fileFormat);
		this.setCancel(false);
		boolean isok = operation.openBlue();
		if (isok) {
			try {
				Object res = operation.showImage(task);
				// Here every String reply is treated as an error, whether or not it has the
				// "fail:" prefix. In the signature methods, a String without the prefix counts as
				// success.
				if (res instanceof String) {// 错误返回
					String errorInfo = (String) res;
					Bundle bdl = new Bundle();
					int errorCode = getErrorCodeFromErrorStr(errorInfo);
					bdl.putInt("errorCode", errorCode);
					deliverResult(task, bdl, Result.ERROR);
				} else if (res instanceof Success) {
					Bundle bdl = new Bundle();
					deliverResult(task, bdl, Result.SUCCEED);
				} else {
					Bundle bdl = new Bundle();
					bdl.putAll((Bundle) res);
					deliverResult(task, bdl, Result.SUCCEED);
				}
			} catch (Exception e) {
				e.printStackTrace();
				callbackOperationFail(task);
			}
		} else {
			Bundle bdl = new Bundle();
			bdl.putInt("errorCode", 2);
			bdl.putString("MSG", "与设备连接失败");
			deliverResult(task, bdl, Result.ERROR);
		}
		this.setCancel(false);
	}

	// 读取IC卡信息
	private void readIcCardInfoBlue(Task task) {
		// The password-keyboard operation object is created per call from the factory with mode 1,
		// not taken from getOperation.
		BluetoothPasswordOperation operation = PasswordOperationFactory
				.createOpration(context, 1);
		this.setCancel(false);
		boolean isok = false;
		String macAddrass = task.getMacAddress();
		// Without a MAC address the operation's default openBlue is used. Otherwise that specific
		// device is targeted.
		if (macAddrass == null) {
			isok = operation.openBlue();
		} else {
			isok = operation.openBlue(macAddrass);
		}
		if (isok) {
			try {
				String cardNo = null;
				Integer timeoutPeriod=task.getTimeoutPeriod();
				Log.d("customTimeoutPeriod", timeoutPeriod+"");
				// A null timeout sends the fixed command unchanged. Any non-null value, including
				// 0, takes the custom branch.
				if(timeoutPeriod==null){
					cardNo =operation.getBlueActNo("0A3001010A",task);
				}else{
					byte[] timeByte =new byte[1];
					timeByte[0]=timeoutPeriod.byteValue();
					// The timeout is narrowed with byteValue, which keeps only its low 8 bits, so
					// 300 is sent as 44 and values from 128 to 255 come out negative. The
					// resulting byte is appended as hex in place of the fixed tail used when no
					// timeout is set.
					cardNo =operation.getBlueActNo("0A30010"+"1"+Util.bytesToHexString(timeByte),task);
				}
				
				// The device reports failure in-band as a string beginning with "fail:". The
				// numeric code is parsed out of that string rather than thrown, so every caller
				// must test the prefix before treating the reply as data.
				if (cardNo.startsWith("fail:")) {
					Bundle bdl = new Bundle();
					int errorCode = getErrorCodeFromErrorStr(cardNo);
					bdl.putInt("errorCode", errorCode);
					bdl.putString("MSG", getErrorMessage(errorCode));
					bdl.putString("retcode", "1001");
					deliverResult(task, bdl, Result.ERROR);
				} else {
					BankCardInfoBean bankcardInfo = new BankCardInfoBean();
					parseBankCardInfo(cardNo, bankcardInfo);
					// The extra leading "0" is added only when the connection was made to an
					// explicit MAC address. Cards read over the default connection keep the serial
					// number exactly as parsed.
					if (macAddrass != null) {
						bankcardInfo.ICSerialNumber = "0"
								+ bankcardInfo.ICSerialNumber;
					}
					Bundle bdl = new Bundle();
					bdl.putParcelable("data", bankcardInfo);
					bdl.putString("retcode", "1000");
					deliverResult(task, bdl, Result.SUCCEED);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Bundle bdl = new Bundle();
				bdl.putInt("errorCode", 5);
				bdl.putString("MSG", "读取IC卡失败");
				bdl.putString("retcode", "1001");
				deliverResult(task, bdl, Result.ERROR);
			}

		} else {
			Bundle bdl = new Bundle();
			bdl.putInt("errorCode", 2);
			bdl.putString("MSG", getErrorMessage(2));
			bdl.putString("retcode", "1001");
			deliverResult(task, bdl, Result.ERROR);
		}
		this.setCancel(false);
	}

	private void getDeviceInfo(Task task) {

		WelberaBankOperation operation = getOperation();
		this.setCancel(false);
		boolean isOk = false;
		String macAddrass = task.getMacAddress();
		if (macAddrass == null) {
			isOk = operation.openBlue();
		} else {
			isOk = operation.openBlue(macAddrass);
		}
		if (isOk) {
			try {
				// No cancel reset follows this method, unlike the other operations, so the flag is
				// left as the device call leaves it.
				String response = operation.ReadDeviceInfo("");
				if (response.startsWith("fail:")) {
					Bundle bdl = new Bundle();
					int errorCode = getErrorCodeFromErrorStr(response);
					bdl.putInt("errorCode", errorCode);
					bdl.putString("MSG", getErrorMessage(errorCode));
					bdl.putString("retcode", "41001");
					deliverResult(task, bdl, Result.ERROR);
				} else {

					Bundle bdl = new Bundle();
					bdl.putString("data", response);
					bdl.putString("retcode", "41000");
					deliverResult(task, bdl, Result.SUCCEED);
				}

			} catch (Exception e) {
				e.printStackTrace();
				Bundle bdl = new Bundle();
				bdl.putInt("errorCode", 5);
				bdl.putString("MSG", "读取设备信息失败");
				bdl.putString("retcode", "41001");
				deliverResult(task, bdl, Result.ERROR);
			}
		} else {
			Bundle bdl = new Bundle();
			bdl.putInt("errorCode", 2);
			bdl.putString("MSG", getErrorMessage(2));
			bdl.putString("retcode", "41001");
			deliverResult(task, bdl, Result.ERROR);
		}
	}

	// 读取蓝牙密码键盘
	private void readBluePassword(Task task) {
		BluetoothPasswordOperation operation = PasswordOperationFactory
				.createOpration(context, 1);
		this.setCancel(false);
		boolean isok = false;
		String macAdress = task.getMacAddress();
		if (macAdress == null) {
			isok = operation.openBlue();
		} else {
			isok = operation.openBlue(macAdress);
		}
		if (isok) {
			try {
				int pwdLenght = task.getPwdLength();
				String password = null;
				String strSendData = "0A3002011406";
				// A length of zero or less keeps the default command. Only a positive length is
				// written into the command string.
				if (pwdLenght > 0) {
					strSendData = "0A300201140" + pwdLenght;
				}
				password = operation.getpwd(strSendData);

				if (password.startsWith("fail:")) {
					Bundle bdl = new Bundle();
					int errorCode = getErrorCodeFromErrorStr(password);
					bdl.putInt("errorCode", errorCode);
					bdl.putString("MSG", getErrorMessage(errorCode));
					bdl.putString("retcode", "4001");
					deliverResult(task, bdl, Result.ERROR);
				} else {
					Bundle bdl = new Bundle();
					bdl.putString("password", password);
					bdl.putString("retcode", "4000");
					deliverResult(task, bdl, Result.SUCCEED);
				}
			} catch (Exception e) {
				Bundle bdl = new Bundle();
				bdl.putInt("errorCode", 5);
				bdl.putString("retcode", "4001");
				bdl.putString("MSG", "获取密码失败");
				deliverResult(task, bdl, Result.ERROR);
			}

		} else {
			Bundle bdl = new Bundle();
			bdl.putInt("errorCode", 2);
			bdl.putString("MSG", getErrorMessage(2));
			bdl.putString("retcode", "4001");
			deliverResult(task, bdl, Result.ERROR);
		}

		this.setCancel(false);
	}

	private void getMacValue(Task task) {
		WelberaBankOperation operation = getOperation();
		this.setCancel(false);
		boolean isOk = operation.openBlue();
		if (isOk) {
			try {
				String key = task.getPublicKey();
				// The public key is passed through hashMacXOR first, and only the derived value is
				// sent to the device.
				String xorKey = DataParseUtil.hashMacXOR(key);
				
				String response = operation.getMacValue(xorKey);
				if (response.startsWith("fail:")) {
					Bundle bdl = new Bundle();
					int errorCode = getErrorCodeFromErrorStr(response);
					bdl.putInt("errorCode", errorCode);
					bdl.putString("retcode", "40001");
					bdl.putString("MSG", "计算mac失败");
					deliverResult(task, bdl, Result.ERROR);
				} else {
					Bundle bdl = new Bundle();
					bdl.putString("macvalue", response);
					bdl.putString("retcode", "40000");
					deliverResult(task, bdl, Result.SUCCEED);
				}

			} catch (Exception e) {
				Bundle bdl = new Bundle();
				bdl.putInt("errorCode", 5);
				bdl.putString("retcode", "40001");
				bdl.putString("MSG", "计算mac失败");
				deliverResult(task, bdl, Result.ERROR);
			}
		} else {
			Bundle bdl = new Bundle();
			bdl.putInt("errorCode", 2);
			bdl.putString("retcode", "40001");
			bdl.putString("MSG", "与设备连接失败");
			deliverResult(task, bdl, Result.ERROR);
		}
		this.setCancel(false);
	}

	private void writeMackey(Task task) {
		WelberaBankOperation operation = getOperation();
		this.setCancel(false);
		boolean isOk = operation.openBlue();
		if (isOk) {
			try {
				String key = task.getPublicKey();
				String checkValue = task.getChekValue();
				// The key and its check value are sent as one concatenated string, key first, so
				// their order must match what the device expects.
				String response = operation.writeMacKey(key + checkValue);
				if (response.startsWith("fail:")) {
					Bundle bdl = new Bundle();
					int errorCode = getErrorCodeFromErrorStr(response);
					bdl.putInt("errorCode", errorCode);
					bdl.putString("retcode", "39001");
					bdl.putString("MSG", "写入MAC密钥失败");
					deliverResult(task, bdl, Result.ERROR);
				} else {
					Bundle bdl = new Bundle();
					bdl.putString("retcode", "39000");
					bdl.putString("MSG", "写入成功！");
					deliverResult(task, bdl, Result.SUCCEED);
				}

			} catch (Exception e) {
				Bundle bdl = new Bundle();
				bdl.putInt("errorCode", 5);
				bdl.putString("retcode", "39001");
				bdl.putString("MSG", "写入MAC密钥失败");
				deliverResult(task, bdl, Result.ERROR);
			}
		} else {
			Bundle bdl = new Bundle();
			bdl.putInt("errorCode", 2);
			bdl.putString("retcode", "39001");
			bdl.putString("MSG", "与设备连接失败");
			deliverResult(task, bdl, Result.ERROR);
		}
		this.setCancel(false);
	}
	
	private void updateMainkeySM4(Task task) {
		WelberaBankOperation operation = getOperation();
		this.setCancel(false);
		boolean isOk = operation.openBlue();
		if (isOk) {
			try {
				String key = task.getPublicKey();
				String checkValue = task.getChekValue();
				// On success the device reply is returned under "workkey", even though this call
				// updates the main key.
				String response = operation.updateMainkeySM4(key + checkValue);
				if (response.startsWith("fail:")) {
					Bundle bdl = new Bundle();
					int errorCode = getErrorCodeFromErrorStr(response);
					bdl.putInt("errorCode", errorCode);
					bdl.putString("retcode", "38001");
					bdl.putString("MSG", "更新SM4主密钥失败");
					deliverResult(task, bdl, Result.ERROR);
				} else {
					Bundle bdl = new Bundle();
					bdl.putString("workkey", response);
					bdl.putString("retcode", "38000");
					deliverResult(task, bdl, Result.SUCCEED);
				}

			} catch (Exception e) {
				Bundle bdl = new Bundle();
				bdl.putInt("errorCode", 5);
				bdl.putString("retcode", "38001");
				bdl.putString("MSG", "写入SM4主密钥失败");
				deliverResult(task, bdl, Result.ERROR);
			}
		} else {
			Bundle bdl = new Bundle();
			bdl.putInt("errorCode", 2);
			bdl.putString("retcode", "38001");
			bdl.putString("MSG", "与设备连接失败");
			deliverResult(task, bdl, Result.ERROR);
		}
		this.setCancel(false);
	}
	
	private void readFingerprintDeviceName(Task task) {
		WelberaBankOperation operation = getOperation();
		this.setCancel(false);
		boolean isOk = operation.openBlue();
		if (isOk) {
			try {
				String response = operation.readFingerprintDeviceName();
				if (response.startsWith("fail:")) {
					Bundle bdl = new Bundle();
					int errorCode = getErrorCodeFromErrorStr(response);
					bdl.putInt("errorCode", errorCode);
					bdl.putString("retcode", "37001");
					bdl.putString("MSG", getErrorMessage(errorCode));
					deliverResult(task, bdl, Result.ERROR);
				} else {
					Bundle bdl = new Bundle();
					bdl.putString("fingerprintDeviceName", response);
					bdl.putString("retcode", "37000");
					deliverResult(task, bdl, Result.SUCCEED);
				}

			} catch (Exception e) {
				Bundle bdl = new Bundle();
				bdl.putInt("errorCode", 5);
				bdl.putString("retcode", "37001");
				bdl.putString("MSG", "获取失败");
				deliverResult(task, bdl, Result.ERROR);
			}
		} else {
			Bundle bdl = new Bundle();
			bdl.putInt("errorCode", 2);
			bdl.putString("retcode", "37001");
			bdl.putString("MSG", "与设备连接失败");
			deliverResult(task, bdl, Result.ERROR);
		}
		this.setCancel(false);
	}
	
	private void updateWorkkeySM4(Task task) {
		WelberaBankOperation operation = getOperation();
		this.setCancel(false);
		boolean isOk = operation.openBlue();
		if (isOk) {
			try {
				String key = task.getPublicKey();
				String checkValue = task.getChekValue();
				String response = operation.writeWorkkeySM4(key + checkValue);
				if (response.startsWith("fail:")) {
					Bundle bdl = new Bundle();
					int errorCode = getErrorCodeFromErrorStr(response);
					bdl.putInt("errorCode", errorCode);
					bdl.putString("retcode", "32001");
					bdl.putString("MSG", "写入SM4工作密钥失败");
					deliverResult(task, bdl, Result.ERROR);
				} else {
					Bundle bdl = new Bundle();
					bdl.putString("workkey", response);
					bdl.putString("retcode", "32000");
					deliverResult(task, bdl, Result.SUCCEED);
				}

			} catch (Exception e) {
				Bundle bdl = new Bundle();
				bdl.putInt("errorCode", 5);
				bdl.putString("retcode", "32001");
				bdl.putString("MSG", "写入SM4工作密钥失败");
				deliverResult(task, bdl, Result.ERROR);
			}
		} else {
			Bundle bdl = new Bundle();
			bdl.putInt("errorCode", 2);
			bdl.putString("retcode", "32001");
			bdl.putString("MSG", "与设备连接失败");
			deliverResult(task, bdl, Result.ERROR);
		}
		this.setCancel(false);
	}

}
