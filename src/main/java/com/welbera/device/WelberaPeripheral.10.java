package com.welbera.device;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import com.melvitix.jsunion.common.peripheral.BankCardInfoBean;
import com.melvitix.jsunion.common.peripheral.IFunction;
import com.melvitix.jsunion.common.peripheral.Task;
import com.welbera.interfaces.defined.WelberaBankOperation;
import com.welbera.interfaces.factory.WelberaBankOperationFactory;
import com.welbera.interfaces.implement.Vi218;
import com.welbera.password.BluetoothPasswordOperation;
import com.welbera.password.PasswordOperationFactory;
import com.welbera.utils.LogUtil;
import com.welbera.utils.Util;

public class WelberaPeripheral implements IFunction {

	private static final String TAG = WelberaPeripheral.class.getSimpleName();
	private TaskDispatcher mTaskDispatcher;// 任务执行线程
	private Context context;
	protected Handler handler;


	/**
	 * Builds an operation of kind 1, sends the cancel command, then stops the device, in that
	 * order.
	 */
	private class SendCancerThead implements Runnable {
		public SendCancerThead() {
		}

		@Override
		public void run() {
			WelberaBankOperation operation = WelberaBankOperationFactory.createOpration(context, 1);
			operation.cancerCommd();
			operation.stopdevice();
		}
	}

	/**
	 * Reads a fingerprint feature and reports retcode 6000 on success or 6001 on failure. A
	 * "fail:" reply carries its own error code, any exception maps to 5, and a failed connection
	 * maps to 2. A null MAC address opens the default Bluetooth device.
	 */
	private void readFingerprintFeatureForJxnxFlNew(Task task) {
		WelberaBankOperation operation = getOperation();
		// The cancel flag is cleared both before and after the device call, so a cancel left over
		// from an earlier task cannot abort this one.
		setCancel(false);
		String macAdress = task.getMacAddress();
		boolean isOpen = false;
		if(macAdress == null){
			isOpen = operation.openBlue();
		} else {
			isOpen = operation.openBlue(macAdress);
		}

		if(isOpen){
			try {
				String fingerData = operation.readfingerInfo();
				if(fingerData.startsWith("fail:")){//处理读指纹出错
					Bundle bundle = new Bundle();
					bundle.putString("retcode", "6001");
					int errorCode = getErrorCodeFromErrorStr(fingerData);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("MSG", getErrorMessage(errorCode));
					deliverResult(task, bundle, Result.ERROR);

				}else{
					byte[] finger = Util.hexStringToBytes(fingerData);
					int len1 = finger[7] & 0xFF;
					int len2 = finger[8] & 0xFF;

					int len = len1 + len2 * 256;
					byte[] fingerbyte = new byte[len];
					// The data length is little-endian in bytes 7 and 8, and the feature bytes
					// start at offset 9. For example, finger[7]=0x00 and finger[8]=0x02 give 0 +
					// 2*256 = 512 bytes. A shorter buffer throws, and the catch below reports that
					// as errorCode 5.
					System.arraycopy(finger, 9, fingerbyte, 0, fingerbyte.length);

					byte[] reslen = new byte[2];
					//截取type类型的前2位数据作为长度字节

					System.arraycopy(finger, 9 + len, reslen, 0, 2);
					//将2位长度字节转为字符串后转为10进制，十六进制的长度转为10让进制长度
					int Tlen = Integer.parseInt(Util.bytesToHexString(reslen), 16);

					// The two bytes after the feature data hold the type length, read big-endian
					// through the hex string. For example, 0x00 0x04 gives "0004", which is 4
					// bytes. The type name that follows is decoded as GBK.
					byte[] byteType = new byte[Tlen];
					System.arraycopy(finger, 9 + len + 2, byteType, 0, Tlen);
					String fingerType = new String(byteType, "gbk");

					// Any other type name leaves the feature string empty, yet the result is still
					// reported as success.
					String fingerStr = "";

					if (fingerType.equals("维尔")) {
						fingerStr = HexToString(fingerbyte, len);
					}
					else if (fingerType.equals("方力") || fingerType.equals("方立")) {
						LogUtil.e("llsmdm", Util.byte2HexStr(fingerbyte));
						fingerStr = Base64.encodeToString(fingerbyte, Base64.NO_WRAP);

						// Right-pads the Base64 text with '0' to 512 characters. Text that is
						// already 512 characters or longer is left as it is.
						for (int i = fingerStr.length(); i < 512; i++) {
							fingerStr += "0";
						}
					}
					LogUtil.e("asdd", fingerStr);
					Bundle bundle = new Bundle();
					bundle.putString("retcode", "6000");
					bundle.putString("fingerprintfeature", fingerStr);
					bundle.putString("fingerType", fingerType);
					deliverResult(task, bundle, Result.SUCCEED);
				}

			} catch (Exception e) {
				Bundle bundle = new Bundle();
				bundle.putString("retcode", "6001");
				bundle.putInt("errorCode", 5);
				bundle.putString("MSG", "获取指纹特征码失败");
				deliverResult(task, bundle, Result.ERROR);
			}

		}else{
			Bundle bundle = new Bundle();
			bundle.putString("retcode", "6001");
			bundle.putInt("errorCode", 2);
			bundle.putString("MSG", getErrorMessage(2));
			deliverResult(task, bundle, Result.ERROR);
		}
		setCancel(false);
	}

	/**
	 * 校验ARPC
	 *
	 * @param task
	 */

	private void validateARPC(Task task) {
		WelberaBankOperation operation = getOperation();
		setCancel(false);
		boolean isOpen = operation.openBlue();
		if (isOpen) {
			try {
				String ret = operation.validateARPC(task.getParams());
				Log.d("WelberaPeripheral","--------validateARPC------->"+ret);
				if (ret.startsWith("fail:")) {
					Bundle bundle = new Bundle();
					bundle.putString("retcode", "8001");
					int errorCode = getErrorCodeFromErrorStr(ret);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("MSG", "校验失败");
					deliverResult(task, bundle, Result.ERROR);
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("retcode", "8000");
					bundle.putString("message", ret);
					deliverResult(task, bundle, Result.SUCCEED);
				}

			} catch (Exception e) {
				Bundle bundle = new Bundle();
				bundle.putString("retcode", "8001");
				bundle.putInt("errorCode", 5);
				bundle.putString("MSG", "校验失败");
				deliverResult(task, bundle, Result.ERROR);
			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putString("retcode", "8001");
			bundle.putInt("errorCode", 2);
			bundle.putString("MSG", "与设备连接失败");
			deliverResult(task, bundle, Result.ERROR);
		}
		setCancel(false);
	}

	/**
	 * 更新工作密钥，参数长度须为16或32字节
	 *
	 * @param task
	 */
	private void updataWorkKey(Task task) {
		WelberaBankOperation operation = getOperation();

		if (task.getParams().length != 32 && task.getParams().length != 16) {
			Bundle bundle = new Bundle();
			bundle.putString("retcode", "11001");
			bundle.putInt("errorCode", 8);
			deliverResult(task, bundle, Result.ERROR);
			return;
		}
		String macAdress = task.getMacAddress();
		boolean isOpen = false;
		if(macAdress == null){
			isOpen = operation.openBlue();
		} else {
			isOpen = operation.openBlue(macAdress);
		}
		if (isOpen) {
			try {
				byte[] bytes = task.getParams();
				String result = operation.updateWorkKey(bytes);
				if (result.startsWith("fail:")) {
					Bundle bundle = new Bundle();
					bundle.putString("retcode", "11001");
					int errorCode = getErrorCodeFromErrorStr(result);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("MSG", "更新工作密钥失败");
					deliverResult(task, bundle, Result.ERROR);
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("retcode", "11000");
					deliverResult(task, bundle, Result.SUCCEED);
				}
			} catch (Exception e) {
				Bundle bundle = new Bundle();
				bundle.putString("retcode", "11001");
				bundle.putInt("errorCode", 5);
				bundle.putString("MSG", "更新工作密钥失败");
				deliverResult(task, bundle, Result.ERROR);
			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putString("retcode", "11001");
			bundle.putInt("errorCode", 2);
			bundle.putString("MSG", getErrorMessage(2));
			deliverResult(task, bundle, Result.ERROR);
		}
		setCancel(false);
	}

	/**
	 * 带校验值更新工作密钥，密钥长度须为16、32或48，校验值长度不超过32
	 *
	 * @param task
	 */
	private void updataWorkKeyWithChekValue(Task task) {

		WelberaBankOperation operation = getOperation();

		// Key length is counted in characters here, while updataWorkKey counts bytes. The length
		// check runs before the device is opened, so bad input never touches the device.
		if (task.getPublicKey().length() != 32 && task.getPublicKey().length() != 16
				&& task.getPublicKey().length() != 48) {
			Bundle bundle = new Bundle();
			bundle.putString("retcode", "11001");
			bundle.putInt("errorCode", 8);
			deliverResult(task, bundle, Result.ERROR);
			return;
		}
		if (task.getChekValue() != null && task.getChekValue().length() > 32) {
			Bundle bundle = new Bundle();
			bundle.putString("retcode", "12001");
			bundle.putInt("errorCode", 8);
			bundle.putString("MSG", "校验值长度不对");
			deliverResult(task, bundle, Result.ERROR);
			return;
		}
		setCancel(false);
		boolean isOpen = operation.openBlue();
		if (isOpen) {
			try {
				String key = task.getPublicKey();
				String checkValue = task.getChekValue();
				String lenth = "";
				// Each field is sent as a two-digit hex length followed by the hex of its bytes.
				// For example, a 16-character key becomes "10" followed by 32 hex digits. A check
				// value of 32 characters gives the prefix "20".
				lenth = Util.int2Hex(key.length(), 2);
				key = lenth + Util.byte2HexStr(key.getBytes());
				if (checkValue == null) {
					// A missing check value is sent as a zero length with no data.
					checkValue = "00";
				} else {
					lenth = Util.int2Hex(checkValue.length(), 2);
					checkValue = lenth + Util.byte2HexStr(checkValue.getBytes());
				}
				String publickey = operation.updateWorkKeyWithChekValue(key + checkValue);

				if (publickey.startsWith("fail:")) {
					Bundle bundle = new Bundle();
					int errorCode = getErrorCodeFromErrorStr(publickey);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("retcode", "11001");
					bundle.putString("MSG", "更新工作密钥失败");
					deliverResult(task, bundle, Result.ERROR);
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("workkey", publickey);
					bundle.putString("retcode", "11000");
					deliverResult(task, bundle, Result.SUCCEED);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 5);
				bundle.putString("retcode", "11001");
				bundle.putString("MSG", "更新工作密钥失败");
				deliverResult(task, bundle, Result.ERROR);
			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", 2);
			bundle.putString("retcode", "11001");
			bundle.putString("MSG", "与设备连接失败");
			deliverResult(task, bundle, Result.ERROR);
		}
		setCancel(false);
	}

	/**
	 * 蓝牙设备更新3DES工作密钥
	 *
	 * @param task
	 */
	private void updataBlue3DESWorkKey(Task task) {
		BluetoothPasswordOperation operation = PasswordOperationFactory.createOpration(context, 1);

		// The Bluetooth password device accepts only 32-byte parameters, while the bank operation
		// also accepts 16.
		if (task.getParams().length != 32) {
			Bundle bundle = new Bundle();
			bundle.putString("retcode", "11001");
			bundle.putInt("errorCode", 8);
			deliverResult(task, bundle, Result.ERROR);
			return;
		}
		String macAdress = task.getMacAddress();
		boolean isOpen = false;
		if(macAdress == null){
			isOpen = operation.openBlue();
		} else {
			isOpen = operation.openBlue(macAdress);
		}
		if (isOpen) {
			try {
				byte[] bytes = task.getParams();
				String result = operation.updateWorkKey(bytes);
				if (result.startsWith("fail:")) {
					Bundle bundle = new Bundle();
					bundle.putString("retcode", "11001");
					int errorCode = getErrorCodeFromErrorStr(result);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("MSG", "更新工作密钥失败");
					deliverResult(task, bundle, Result.ERROR);
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("retcode", "11000");
					deliverResult(task, bundle, Result.SUCCEED);
				}
			} catch (Exception e) {
				Bundle bundle = new Bundle();
				bundle.putString("retcode", "11001");
				bundle.putInt("errorCode", 5);
				bundle.putString("MSG", "更新工作密钥失败");
				deliverResult(task, bundle, Result.ERROR);
			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putString("retcode", "11001");
			bundle.putInt("errorCode", 2);
			bundle.putString("MSG", getErrorMessage(2));
			deliverResult(task, bundle, Result.ERROR);
		}
		setCancel(false);
	}

	/**
	 * 获取3DES加密的PIN块
	 *
	 * @param task
	 */
	private void readEncrypt3Des(Task task) {

		WelberaBankOperation operation = getOperation();
		setCancel(false);
		boolean isOpen = operation.openBlue();
		if (isOpen) {
			try {
				Integer timeoutPeriod = task.getTimeoutPeriod();
				Log.d("customTimeoutPeriod", timeoutPeriod + "");
				String pinBlock = operation.getEncryptString3Des(task);
				if (pinBlock.startsWith("fail:")) {
					// This failure bundle has no retcode, unlike the exception and connection
					// paths below, which use 47001.
					Bundle bundle = new Bundle();
					int errorCode = getErrorCodeFromErrorStr(pinBlock);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("MSG", getErrorMessage(errorCode));
					deliverResult(task, bundle, Result.ERROR);
				} else {
					Bundle bundle = new Bundle();

					// A reply that starts with "16" and has at least 18 characters holds a
					// 16-character block after the prefix. A longer reply is read as two blocks,
					// 2..18 and 20..36, with the two characters at 18..19 skipped. A reply shorter
					// than 36 characters here throws, and the catch reports errorCode 5.
					if (pinBlock.length() >= 18 && pinBlock.substring(0, 2).equals("16")) {
						if (pinBlock.length() > 18) {
							bundle.putString("password", "不异或密码——" + pinBlock.substring(2, 18) +
									"\n             异或密码——" + pinBlock.substring(20, 36));
						} else {
							bundle.putString("password", pinBlock.substring(2, pinBlock.length()));
						}
					} else {
						// Any other reply is passed back under "length" with an empty password.
						bundle.putString("password", "");
						bundle.putString("length", pinBlock);
					}
					bundle.putString("retcode", "47000");
					deliverResult(task, bundle, Result.SUCCEED);
				}

			} catch (Exception e) {
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 5);
				bundle.putString("MSG", "获取3des pinblock 失败");
				bundle.putString("retcode", "47001");
				deliverResult(task, bundle, Result.ERROR);
			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", 2);
			bundle.putString("MSG", getErrorMessage(2));
			bundle.putString("retcode", "47001");
			deliverResult(task, bundle, Result.ERROR);
		}
		setCancel(false);
	}


	/**
	 * 解析卡信息，各字段以“|”分隔，“0000”表示该字段为空
	 */
	private static boolean parseBankCardInfo(String data, BankCardInfoBean info) {

		if (!TextUtils.isEmpty(data)) {
			String[] details = data.split("\\u007C");

			if (8 == details.length) {
				// A non-numeric card type throws NumberFormatException to the caller.
				info.cardType = Integer.parseInt(details[7]);
				// 注意：此处是根据交易处理的，若是其它功能，因返回个数不一样故遍历不成功
				if (!"0000".equals(details[0])) {// 卡号信息
					info.cardNo = details[0];
				}
				if (!"0000".equals(details[1])) {// 卡芯片信息
					info.ICChipData = details[1];
				}
				if (!"0000".equals(details[2])) {// 1磁道
					info.oneMagneticTrack = details[2];
				}
				if (!"0000".equals(details[3])) {// 2磁道
					info.twoMagneticTrack = details[3];
				}
				if (!"0000".equals(details[4])) {// 3磁道
					info.threeMagneticTrack = details[4];
				}
				if (!"0000".equals(details[5])) {// IC序列号数
					info.ICSerialNumber = details[5];
				}
				if (!"0000".equals(details[6])) {// UID
					info.UID = details[6];
				}
			} else if (7 == details.length) {
				info.cardType = Integer.parseInt(details[6]);
				if (!"0000".equals(details[0])) {// 卡号信息
					info.cardNo = details[0];
				}
				if (!"0000".equals(details[1])) {// 卡芯片信息
					info.ICChipData = details[1];
				}
				if (!"0000".equals(details[2])) {// 1磁道
					info.oneMagneticTrack = details[2];
				}
				if (!"0000".equals(details[3])) {// 2磁道
					info.twoMagneticTrack = details[3];
				}
				if (!"0000".equals(details[4])) {// 3磁道
					info.threeMagneticTrack = details[4];
				}
				if (!"0000".equals(details[5])) {// IC序列号数
					info.ICSerialNumber = details[5];
				}
			}
			return true;
		} else {
			return false;
		}
	}

	public enum Result {
		SUCCEED, ERROR
	}

	/**
	 * The task's own handler is used when it has one, otherwise the shared handler. Delivery is
	 * posted, so the callback runs on that handler's thread rather than on the worker thread. If
	 * no handler exists, the result is dropped silently.
	 */
	protected void deliverResult(final Task task, final Bundle bundle, final Result result) {

		Handler dispatchHandler;
		if (task.getDispatchHandler() != null) {
			dispatchHandler = task.getDispatchHandler();
		} else {
			dispatchHandler = handler;
		}

		if (dispatchHandler != null && task != null) {

			if (task.operate != null){
				LogUtil.i(TAG, "-----------------------完成执行" + task.operate.toString()
								 + "-----------------------");
			}else {
				LogUtil.i(TAG, "-----------------------完成执行-----------------------");
			}

			//追加操作标志字段
			bundle.putSerializable("operate", task.operate);


			LogUtil.i(TAG, bundle);
			dispatchHandler.post(new Runnable() {
				@Override
				public void run() {
					switch (result) {
					case SUCCEED:
						task.deliverResponse(bundle);
						break;
					case ERROR:
						// A message is filled in from errorCode only when neither "MSG" nor
						// "message" is already set. If errorCode is absent, getInt returns 0.
						if (bundle.getString("MSG") == null && bundle.getString("message") == null) {
							bundle.putString("MSG", getErrorMessage(bundle.getInt("errorCode")));
						}
						task.deliverError(bundle);
						break;
					default:
						break;
					}
				}
			});
		}
	}

	/**
	 * After cancelling, an EMPTY task is queued on the dispatcher.
	 */
	public void cancelTaskDispatcher() {
		if (mTaskDispatcher != null) {
			mTaskDispatcher.cancle();
			Task task = new Task(Task.Operate.EMPTY, null, null);
			addTask(task);
		}
	}

	@Override
	public void completelyStopDevice() {
		// Queued work is cancelled before the device is stopped, and the dispatcher is cancelled
		// once more afterwards. This line assumes mTaskDispatcher is not null.
		cancelTaskDispatcher();
		WelberaBankOperation operation = getOperation();
		operation.stopdevice();
		mTaskDispatcher.cancle();

	}

	/**
	 * 取消线程内指令<br/>
	 */
	@Override
	public boolean cancelComm() {
		// The cancel command runs on a new thread so the caller does not wait on device I/O. The
		// method returns true whether or not a cancel was sent.
		if (isConnected()) {
			Thread thread = new Thread(new SendCancerThead());
			thread.start();
		} else {
			Log.i(TAG, "cancelComm(): 未连接设备");
		}
		return true;
	}

	public void stopConnect() {
		Vi218 vi218 = Vi218.getInstance(context);
		vi218.stopdevice();
	}

	/**
	 * 检查读卡器的连接状态<br>
	 *
	 * @return 连接是否成功
	 */
	@Deprecated
	@Override
	public boolean checkConnect() {
		WelberaBankOperation operation = getOperation();
		boolean result = operation.isConnect();
		return result;
	}

	/**
	 * 检查设备是否已连接
	 */
	public boolean isConnected() {
		WelberaBankOperation operation = getOperation();
		boolean result = operation.isConnected();
		return result;
	}

	/**
	 * 设置取消标记<br/>
	 */
	public void setCancel(boolean isCancel) {
		// The flag is held by the Vi218 instance obtained for this context, so every caller that
		// gets that instance sees the same value.
		Vi218 vi218 = Vi218.getInstance(context);
		vi218.setCancer(isCancel);
	}


}
