/*
 * Each supported method creates a Task for one operation and gives it a success callback and an
 * error callback. Where needed it sets parameters on the task, and it queues the task last. The
 * success callbacks turn the task's result keys, such as "password" or "data", into the uppercase
 * keys passed to DeviceOptCallBacks. Apart from openBluetooth, every error path goes through
 * getWelberaErrorMsg. The three 3DES methods have empty bodies, so neither callback ever fires for
 * them.
 */
package com.welbera.peripheral;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;

import com.melvitix.base.DeviceInterface;
import com.melvitix.base.DeviceOptCallBacks;
import com.melvitix.base.IDInfoBeans;
import com.melvitix.jsunion.common.peripheral.BankCardInfoBean;
import com.melvitix.jsunion.common.peripheral.IdentityInfoBean;
import com.melvitix.jsunion.common.peripheral.Task;
import com.welbera.device.WelberaPeripheral;
import com.welbera.interfaces.implement.Vi218;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Adapts the peripheral task API to DeviceInterface. Each call builds a new WelberaPeripheral,
 * queues one Task, and reports through mCallBack with the bundle keys shown; requestCode is never
 * used.
 */
public class WelberaDeviceManagers implements DeviceInterface {

	/**
	 * Both outcomes report a fixed status text under IS_READ_SUCCESS. The task's own result and
	 * error bundles are ignored.
	 */
	@Override
	public void openBluetooth(Context activity, final DeviceOptCallBacks mCallBack,int requestCode) {
		WelberaPeripheral peripheral = new WelberaPeripheral(activity);
		Task task = new Task(Task.Operate.CONNECT_DEVICE, new Task.ISucceedCallback() {
			@Override
			public void onSucceed(Bundle result) {
				Bundle callBacks = new Bundle();
				callBacks.putString("IS_READ_SUCCESS", "连接成功");
				mCallBack.onSucceed(callBacks);
			}
		}, new Task.IErrorCallback() {
			@Override
			public void onError(Bundle error) {
				Bundle callBacks = new Bundle();
				callBacks.putString("IS_READ_SUCCESS", "连接失败");
				mCallBack.onError(callBacks);
			}
		});
		peripheral.addTask(task);
	}

	@Override
	public void closeBluetooth(Context activity) {
		// Closing goes through the Vi218 singleton rather than a new WelberaPeripheral.
		Vi218 vi218 = Vi218.getInstance(activity);
		vi218.stopdevice();
	}

	@Override
	public void setGMMainKey(Context activity,final DeviceOptCallBacks mCallBack, String mainKey,
			int requestCode) {
		WelberaPeripheral peripheral = new WelberaPeripheral(activity);
		// The key goes in through the task's public-key field. On success the "workkey" value is
		// passed back under IS_READ_SUCCESS.
		Task task = new Task(Task.Operate.WRITE_MAINKEY_SM4, new Task.ISucceedCallback() {
			@Override
			public void onSucceed(Bundle result) {
				String res = result.getString("workkey");
				Bundle bundle = new Bundle();
				bundle.putString("IS_READ_SUCCESS", res);
				mCallBack.onSucceed(bundle);
			}
		}, new Task.IErrorCallback() {
			@Override
			public void onError(Bundle error) {
				mCallBack.onError(getWelberaErrorMsg(error));
			}
		});
		task.setPublicKey(mainKey);
		peripheral.addTask(task);
	}

	@Override
	public void setGMWorkKey(Context activity,final DeviceOptCallBacks mCallBack,
			String workKey, String checkValue,int requestCode) {
		WelberaPeripheral peripheral = new WelberaPeripheral(activity);
		// The work key and check value are set together. The success callback reports "workkey" in
		// the same way as the main-key call.
		Task task = new Task(Task.Operate.UPDATE_WORKKEY_SM4, new Task.ISucceedCallback() {
			@Override
			public void onSucceed(Bundle result) {
				String res = result.getString("workkey");
				Bundle bundle = new Bundle();
				bundle.putString("IS_READ_SUCCESS", res);
				mCallBack.onSucceed(bundle);
			}
		}, new Task.IErrorCallback() {
			@Override
			public void onError(Bundle error) {
				mCallBack.onError(getWelberaErrorMsg(error));
			}
		});
		task.setPublicKeyAndCheckValue(workKey, checkValue);
		peripheral.addTask(task);
	}
	
	/**
	 * The body is empty, so mCallBack is never called and a caller waiting on it gets no reply.
	 */
	@Override
	public void set3DESMainKey(Context activity,final DeviceOptCallBacks mCallBack,
			String mainKey,int requestCode) {
		// 不支持
	}

	@Override
	public void set3DESWorkKey(Context activity,final DeviceOptCallBacks mCallBack,
			String workKey, String checkValue,int requestCode) {
		// 不支持
	}



	@Override
	public void readGMPassword(Context activity,final DeviceOptCallBacks mCallBack,
			String cardNo, int requestCode) {
		WelberaPeripheral peripheral = new WelberaPeripheral(activity);
		// The card number is set on the task, and the "password" result comes back as PASSWORD.
		Task task = new Task(Task.Operate.GET_PWD_SM4, new Task.ISucceedCallback() {

			@Override
			public void onSucceed(Bundle result) {
				String pwd = result.getString("password");
				Bundle bundle = new Bundle();
				bundle.putString("PASSWORD", pwd);
				mCallBack.onSucceed(bundle);
			}
		}, new Task.IErrorCallback() {
			@Override
			public void onError(Bundle error) {
				mCallBack.onError(getWelberaErrorMsg(error));
			}
		});
		task.setCardNo(cardNo);
		peripheral.addTask(task);
	}
	
	@Override
	public void readPassword(Context activity,final DeviceOptCallBacks mCallBack, int requestCode) {
		WelberaPeripheral peripheral = new WelberaPeripheral(activity);
		// Maps the result the same way as readGMPassword, but sets no card number on the task.
		Task task = new Task(Task.Operate.READ_PASSWORD, new Task.ISucceedCallback() {

			@Override
			public void onSucceed(Bundle result) {
				String pwd = result.getString("password");
				Bundle bundle = new Bundle();
				bundle.putString("PASSWORD", pwd);
				mCallBack.onSucceed(bundle);
			}
		}, new Task.IErrorCallback() {
			@Override
			public void onError(Bundle error) {
				mCallBack.onError(getWelberaErrorMsg(error));
			}
		});
		peripheral.addTask(task);
	}




	@Override
	public void read3DESPassword(Context activity,final DeviceOptCallBacks mCallBack,
			String cardNo, int requestCode) {
		// 不支持
	}




	@Override
	public void readIDCard(Context activity,final DeviceOptCallBacks mCallBack, int requestCode) {
		WelberaPeripheral peripheral = new WelberaPeripheral(activity);
		Task task = new Task(Task.Operate.READ_IDENTITY, new Task.ISucceedCallback() {
			@Override
			public void onSucceed(Bundle result) {
				// The "data" parcelable is copied field by field into IDInfoBeans and returned
				// under ID_CARD_INFO.
				IdentityInfoBean identityInfo = (IdentityInfoBean) result
						.getParcelable("data");
				IDInfoBeans idInfo = new IDInfoBeans();
				idInfo.setIdNo(identityInfo.idNo);
				idInfo.setFullName(identityInfo.fullName);
				idInfo.setBirthday(identityInfo.birthday);
				idInfo.setNation(identityInfo.nation);
				idInfo.setIcon(identityInfo.icon);
				idInfo.setIdAddr(identityInfo.idAddr);
				// A sex code of 1 becomes 男; any other value, including 0, becomes 女.
				idInfo.setSex(identityInfo.sex == 1 ? "男":"女");
				idInfo.setIdOrg(identityInfo.idOrg);
				idInfo.setBeginDate(identityInfo.beginDate);
				idInfo.setEndDate(identityInfo.endDate);
		        // 成功回调
				Bundle cardInfo = new Bundle();
				cardInfo.putParcelable("ID_CARD_INFO", idInfo);
				mCallBack.onSucceed(cardInfo);
			}
		}, new Task.IErrorCallback() {
			@Override
			public void onError(Bundle error) {
				// 回调失败
				mCallBack.onError(getWelberaErrorMsg(error));
			}
		});
		//picture
		task.setIdPhotoParseFunction(Task.IDPhotoParseFunction.SECOND_GENERATION);
		peripheral.addTask(task);
	}

	@Override
	public void readBankCard(Context activity, final DeviceOptCallBacks mCallBack, int requestCode) {
		WelberaPeripheral peripheral = new WelberaPeripheral(activity);
		Task task = new Task(Task.Operate.READ_IC_CARD, new Task.ISucceedCallback() {
			@Override
			public void onSucceed(Bundle result) {

				// Copies the card number, the IC serial number, the chip data and the three
				// magnetic tracks into string keys.
				BankCardInfoBean bankCardInfo = (BankCardInfoBean) result
						.getParcelable("data");
				Bundle cardInfo = new Bundle();
				cardInfo.putString("BANK_CARD_NO", bankCardInfo.cardNo);
				cardInfo.putString("IC_SERIAL_NUMBER", bankCardInfo.ICSerialNumber);
				cardInfo.putString("IC_CHIP_DATA", bankCardInfo.ICChipData);
				cardInfo.putString("ONE_MAGNETIC_TRACK", bankCardInfo.oneMagneticTrack);
				cardInfo.putString("TWO_MAGNETIC_TRACK", bankCardInfo.twoMagneticTrack);
				cardInfo.putString("THREE_MAGNETIC_TRACK", bankCardInfo.threeMagneticTrack);
				// 成功回调
				mCallBack.onSucceed(cardInfo);
			}
		}, new Task.IErrorCallback() {
			@Override
			public void onError(Bundle error) {
				// 回调失败
				mCallBack.onError(getWelberaErrorMsg(error));
			}
		});
		peripheral.addTask(task);
	}




	@Override
	public void readFigerFeature(Context activity, final DeviceOptCallBacks mCallBack, int requestCode) {

		WelberaPeripheral peripheral = new WelberaPeripheral(activity);
		Task task = new Task(Task.Operate.FINGERPRINT_JXNX_FL_NEW, new Task.ISucceedCallback() {

			@Override
			public void onSucceed(Bundle result) {
		        // 成功回调

				String fingerprintFeature = result.getString("fingerprintfeature");
				Bundle feature = new Bundle();
				feature.putString("FINGER_FEATURE", fingerprintFeature);

				// One fingerType value maps FINGER_DEVICE_NAME to "2", and either of two other
				// values maps it to "4". For any other value the key is left out of the bundle.
				if (result.getString("fingerType").equals("维尔")) {
					feature.putString("FINGER_DEVICE_NAME", "2");
				}else if(result.getString("fingerType").equals("方力")
        				|| result.getString("fingerType").equals("方立")) {
        			feature.putString("FINGER_DEVICE_NAME", "4");
        		}
				mCallBack.onSucceed(feature);
			}
		}, new Task.IErrorCallback() {
			@Override
			public void onError(Bundle error) {
				// 回调失败
				mCallBack.onError(getWelberaErrorMsg(error));
			}
		});
		peripheral.addTask(task);
	}

	@Override
	public void readFigerPicture(final Context activity,final DeviceOptCallBacks mCallBack,
			int requestCode) {
		WelberaPeripheral peripheral = new WelberaPeripheral(activity);
		Task task = new Task(Task.Operate.READ_FINGER_PIC, new Task.ISucceedCallback() {

			@Override
			public void onSucceed(Bundle result) {
				Bundle pictrueBundle = new Bundle();
				// The picture bytes are passed through as they are, under FINGER_PICTURE.
				pictrueBundle.putByteArray("FINGER_PICTURE", result.getByteArray("fingerPic"));

				// 成功回调
				mCallBack.onSucceed(pictrueBundle);
			}
		}, new Task.IErrorCallback() {
			@Override
			public void onError(Bundle error) {
				// 回调失败
				mCallBack.onError(getWelberaErrorMsg(error));
			}
		});
		peripheral.addTask(task);
	}

	 //获取设备序列号
	@Override
	public void getDeviceSerialNumber(Context activity,final DeviceOptCallBacks mCallBack, int requestCode) {

		WelberaPeripheral peripheral = new WelberaPeripheral(activity);
		Task task = new Task(Task.Operate.DEVICE_SERIALNUMBER, new Task.ISucceedCallback() {

			@Override
			public void onSucceed(Bundle result) {
		        // 成功回调

				Bundle feature = new Bundle();
				// The "deviceSerialNumber" result is renamed to DEVICE_SERIAL_NUMBER.
				feature.putString("DEVICE_SERIAL_NUMBER", result.getString("deviceSerialNumber"));
				mCallBack.onSucceed(feature);
			}
		}, new Task.IErrorCallback() {
			@Override
			public void onError(Bundle error) {
				// 回调失败
				mCallBack.onError(getWelberaErrorMsg(error));
			}
		});
		peripheral.addTask(task);
	}
	
	/**
	 * Builds a new bundle that holds only the MSG text, stored as ERROR_MSG. All other keys in
	 * error are dropped, and a missing MSG gives a null value.
	 */
	private Bundle getWelberaErrorMsg(Bundle error) {
		Bundle errorbundle = new Bundle();
		errorbundle.putString("ERROR_MSG", error.getString("MSG"));
		return errorbundle;
	}


}
