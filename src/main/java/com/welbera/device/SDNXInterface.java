/*
 * Connects callers to a card-reader device and runs each operation asynchronously. Each device
 * operation wraps its work in a ProcessCallback and passes it to OutermostOfTask. OutermostOfTask
 * resets the Vi218 cancel flag and posts the work to one ThreadManager shared by all instances. On
 * the worker, the task opens a WelberaBankOperation through getOperationWithAutoConnect, calls the
 * device, times the call in whole seconds and builds a JSON string. Results leave through
 * onSuccess or onFailure, which post to the Handler created on the constructing thread, so
 * CallbackContext methods run there rather than on the worker. Failures arrive either as strings
 * starting with fail: or as exceptions, which the worker's catch reports as fail:5.
 */
package com.welbera.device;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.melvitix.jsunion.common.peripheral.BankCardInfoBean;
import com.melvitix.jsunion.common.peripheral.ForeignerIdentityBean;
import com.melvitix.jsunion.common.peripheral.IdentityInfoBean;
import com.melvitix.jsunion.common.peripheral.Task;
import com.welbera.device.support.FailureException;
import com.welbera.device.support.multithreading.secondgeneration.MyRunnable;
import com.welbera.device.support.multithreading.secondgeneration.ThreadManager;
import com.welbera.interfaces.defined.Success;
import com.welbera.interfaces.defined.WelberaBankOperation;
import com.welbera.interfaces.factory.WelberaBankOperationFactory;
import com.welbera.interfaces.implement.Vi218;
import com.welbera.interfaces.param.KeyParam;
import com.welbera.utils.Base64Utils;
import com.welbera.utils.BitmapUtils;
import com.welbera.utils.DataParseUtil;
import com.welbera.utils.HexUtil;
import com.welbera.utils.SConst;
import com.welbera.utils.Util;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SDNXInterface {
	/**
	 * Context is passed to the factory on every connect and to Vi218.getInstance, so it must stay
	 * valid for the object's lifetime.
	 */
	private Context context;
	
	/**
	 * Per-instance dispatcher; every queued device operation goes through its execute, so the
	 * cancel flag is reset and a refused post is reported.
	 */
	OutermostOfTask outermostOfTask = new OutermostOfTask();
	/**
	 * Static, so all SDNXInterface instances queue onto the same manager; it is created lazily in
	 * the constructor under the sync lock.
	 */
	private static ThreadManager mThreadManager;
	
	/**
	 * Bound to the looper of the thread that ran the constructor; onSuccess and onFailure post to
	 * it, so callbacks run on that thread.
	 */
	private Handler handler;
	
	/**
	 * Class-wide lock that guards the one-time creation of mThreadManager when several instances
	 * are constructed on different threads.
	 */
	private static Object sync = new Object();
	
	/**
	 * @param context 上下文对象
	 */
	public SDNXInterface(Context context) {
		this.context = context;
		
		// new Handler() needs a looper on the current thread, so one is prepared when the
		// constructing thread has none.
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}
		handler = new Handler();
		
		// Without the lock, two instances built at once on different threads could each create a
		// manager, splitting the shared queue.
		synchronized (sync) {
			if (mThreadManager == null) {
				// Created in the REFUSE mode; when its post returns false, OutermostOfTask reports
				// fail:28 instead of running the task.
				mThreadManager = new ThreadManager(ThreadManager.MultitaskingHandlerMode.REFUSE);
			}
		}
	}
	
	/**
	 * A fresh operation comes from the factory on each call, and openBlue must succeed before any
	 * command is sent. The FailureException thrown on false escapes ProcessCallback.execute, and
	 * the worker's catch then reports it as fail:5, not as code 2.
	 */
	private WelberaBankOperation getOperationWithAutoConnect() throws FailureException {
		
		WelberaBankOperation operation = WelberaBankOperationFactory.createOpration(context, WelberaBankOperationFactory.VI218);
		
		boolean isOpen = operation.openBlue();
		
		if (isOpen) {
			return operation;
		} else {
			throw new FailureException(2);
		}
		
	}
	
	/**
	 * 读卡 读取成功后会执行SDNXInterface# onSuccess(...);
	 * 读取失败会执行SDNXInterface# onFailure;
	 * @param cardType 卡类型
	 * @param outTime 超时时间
	 */
	public void readCard(final int cardType,final int outTime,final String isDownCard,final CallbackContext callbackContext){
		
		// Built outside the task but filled and read only inside it, on the worker thread.
		final JSONObject jsonObject = new JSONObject();
		outermostOfTask.execute(new ProcessCallback() {
			
			@Override
			public void execute() throws FailureException, JSONException {
				// The start time is taken before connecting, so the reported time includes the
				// Bluetooth open as well as the read.
				long startTime = System.currentTimeMillis();
				final WelberaBankOperation operation=  getOperationWithAutoConnect();
				// The cast keeps only the low 8 bits of outTime, so 30 becomes 0x1E while 300
				// becomes 0x2C. The byte is then hex-encoded and appended to the fixed command
				// prefix.
				byte[] b = new byte[1];
				b[0] = (byte) outTime;
				String ba= Util.bytesToHexString(b);
				String cardDataStr = operation.readBankCardInfoHaveCardType("0A300101" + ba, null);
				long endTime = System.currentTimeMillis();
				// Integer division truncates to whole seconds: a 1999 ms read reports 1.
				long time = (endTime - startTime) / 1000;
				BankCardInfoBean bankCardInfoBean = new BankCardInfoBean();
				// Parsing happens before the fail: check, so a failure string that lacks 7 or 8
				// '|'-separated fields leaves the bean empty and is reported below. A non-numeric
				// card-type field throws NumberFormatException, which the worker reports as
				// fail:5.
				parseBankCardInfo(cardDataStr, bankCardInfoBean);
				
				// The check is made on the raw device string, not on the parsed bean.
				if (cardDataStr.startsWith("fail:")) {
					onFailure(callbackContext, cardDataStr);
				} else {
					jsonObject.put("time", time);
					// Fields that parseBankCardInfo left null are omitted, because JSONObject.put
					// with a null value removes the key instead of storing it.
					jsonObject.put("cardNo", bankCardInfoBean.cardNo);
					jsonObject.put("oneMagneticTrack", bankCardInfoBean.oneMagneticTrack);
					jsonObject.put("twoMagneticTrack", bankCardInfoBean.twoMagneticTrack);
					jsonObject.put("threeMagneticTrack", bankCardInfoBean.threeMagneticTrack);
					
					// ICChipData stays null when its field was absent or "0000"; no ICChipData key
					// is written in that case.
					if(bankCardInfoBean.ICChipData != null) {
						// DataParseUtil.parseF55 splits the chip data into a tag-to-value map. The
						// values of the selected tags are then joined in the fixed order below. A
						// tag missing from the map is skipped with no separator, so later values
						// shift position when an earlier one is absent.
						Map<String, String> mapF55 = DataParseUtil.parseF55(bankCardInfoBean.ICChipData);
						
						StringBuilder stringBuilder = new StringBuilder();
						String temp = mapF55.get("5A");		// 卡号
						if (temp != null) {
							stringBuilder.append(temp);
						}
						
						temp = mapF55.get("57");			// 磁道2
						if (temp != null) {
							stringBuilder.append(temp);
						}
						
						temp = mapF55.get("9F26");		// 应用密文
						if (temp != null) {
							stringBuilder.append(temp);
						}
						
						temp = mapF55.get("9F27");		// 密文信息数据
						if (temp != null) {
							stringBuilder.append(temp);
						}
						
						temp = mapF55.get("9F10");		// 发卡行应用数据
						if (temp != null) {
							stringBuilder.append(temp);
						}
						
						temp = mapF55.get("9F37");		// 不可预知数
						if (temp != null) {
							stringBuilder.append(temp);
						}
						
						temp = mapF55.get("9F36");		// 应用交易计数器
						if (temp != null) {
							stringBuilder.append(temp);
						}
						
						temp = mapF55.get("95");			// 终端验证结果
						if (temp != null) {
							stringBuilder.append(temp);
						}
						
						temp = mapF55.get("9A");			// 交易日期
						if (temp != null) {
							stringBuilder.append(temp);
						}
						
						temp = mapF55.get("9C");			// 交易类型 
						if (temp != null) {
							stringBuilder.append(temp);
						}
						
						temp = mapF55.get("9F02");		// 金额授权
						if (temp != null) {
							stringBuilder.append(temp);
						}
						
						temp = mapF55.get("5F2A");		// 交易货币代码
						if (temp != null) {
							stringBuilder.append(temp);
						}
						
						temp = mapF55.get("82");			// 应用交互特性
						if (temp != null) {
							stringBuilder.append(temp);
						}
						
						temp = mapF55.get("9F1A");		// 终端国家代码
						if (temp != null) {
							stringBuilder.append(temp);
						}
						
						temp = mapF55.get("9F03");		// 其它金额
						if (temp != null) {
							stringBuilder.append(temp);
						}
						
						temp = mapF55.get("9F33");		// 终端性能
						if (temp != null) {
							stringBuilder.append(temp);
						}
						
						temp = mapF55.get("9F34");		// CVM结果
						if (temp != null) {
							stringBuilder.append(temp);
						}
						
						temp = mapF55.get("9F35");		// 终端类型
						if (temp != null) {
							stringBuilder.append(temp);
						}
						
						temp = mapF55.get("9F1E");		// 接口设备序列号
						if (temp != null) {
							stringBuilder.append(temp);
						}
						
						temp = mapF55.get("84");			// 专用文件名称
						if (temp != null) {
							stringBuilder.append(temp);
						}
						
						temp = mapF55.get("9F09");		// 应用版本号
						if (temp != null) {
							stringBuilder.append(temp);
						}
						
						temp = mapF55.get("9F41");		// 交易序列计数器
						if (temp != null) {
							stringBuilder.append(temp);
						}
						
						temp = mapF55.get("9F63");		// 卡产品标识信息(PUID)
						if (temp != null) {
							stringBuilder.append(temp);
						}
						
						temp = mapF55.get("5F34");		// 交易货币指数
						if (temp != null) {
							stringBuilder.append(temp);
						}
						
						// Tag 9A is read a second time here. When present, its value appears twice
						// in the joined string: once after 95 and once after 5F34.
						temp = mapF55.get("9A");			// 交易日期
						if (temp != null) {
							stringBuilder.append(temp);
						}
						
						temp = mapF55.get("9F79");		// ICC电子现金余额
						if (temp != null) {
							stringBuilder.append(temp);
						}
						
						// The key is written whenever chip data existed, even if none of the
						// listed tags were found; the value is then an empty string.
						jsonObject.put("ICChipData", stringBuilder.toString());
					}

					// The device's codes 1 and 2 are swapped for the caller, and every other value
					// passes through unchanged. For example, device code 1 is reported as 2.
					if(bankCardInfoBean.cardType==1){
						jsonObject.put("cardType", 2);
					}else if(bankCardInfoBean.cardType==2){
						jsonObject.put("cardType", 1);
					}else{
						jsonObject.put("cardType", bankCardInfoBean.cardType);
					}
					
					jsonObject.put("Serialnum", bankCardInfoBean.ICSerialNumber);
					onSuccess(callbackContext, jsonObject.toString());
				}
				
			}
		},callbackContext);
	}
	
	/**
	 * 读取证件信息。将证件的信息、照片和指纹信息以JSON的形式通过回调返回。
	 * @param outTime 超时时间
	 */
	public void readIdCard(final int outTime,final CallbackContext callbackContext) {
		outermostOfTask.execute(new ProcessCallback() {
			
			@Override
			public void execute() throws FailureException, JSONException {
				long startTime = System.currentTimeMillis();
				WelberaBankOperation operation = getOperationWithAutoConnect();
				// The Task carries the options for the combined ID and fingerprint read: the photo
				// is kept out of storage and the timeout is the constant 20.
				Task task = new Task();
				task.setIsSaveIDCardPhotoInSDCard(false);
				task.setTimeoutPeriod(20);
				// The result is treated as a bean when it is one of the two identity types;
				// otherwise it is cast to String and reported as the error.
				Object o = operation.getIDInfoAndFingerIfo(task);
				long endTime = System.currentTimeMillis();
				long time = (endTime - startTime) / 1000;

				
				JSONObject jsonObject = new JSONObject();
				if ((o instanceof IdentityInfoBean) || (o instanceof ForeignerIdentityBean)) {
					IdentityInfoBean bean = (IdentityInfoBean) o;
					
					jsonObject.put("time", time);
					jsonObject.put("fullName", bean.fullName);
					// Sex code 1 maps to 男; every other code, including 0, maps to 女.
					jsonObject.put("sex", bean.sex == 1 ? "男" : "女");
					jsonObject.put("nation", bean.nation);
					jsonObject.put("idNo", bean.idNo);
					jsonObject.put("birthday", bean.birthday);
					jsonObject.put("idAddr", bean.idAddr);
					jsonObject.put("idOrg", bean.idOrg);
					jsonObject.put("beginDate", bean.beginDate);
					jsonObject.put("endDate", bean.endDate);
					Bitmap bitmap = bean.icon;
					// The photo is PNG-compressed and encoded with Base64Utils.encodeWrap, whereas
					// the fingerprint below and the fingerprint images elsewhere use encode.
					String photo = Base64Utils.encodeWrap(BitmapUtils.bitmap2PngByteArray(bitmap));
					jsonObject.put("photo", photo);
					
					// fingerInfo is a digit string; string2BinaryDataForFingerprint packs it two
					// characters per byte before Base64 encoding.
					byte[] data = string2BinaryDataForFingerprint(bean.fingerInfo);
					
					String Finger = Base64Utils.encode(data);
					jsonObject.put("Finger", Finger);
					onSuccess(callbackContext, jsonObject.toString());
				} else {
					String error = (String) o;
					onFailure(callbackContext, error);
				} 
			}
		},callbackContext);
	}
	
	/**
	 * 写入ARPC和脚本
	 * @param ARPC
	 * @param ScriptStr
	 * @param callbackContext
	 */
	public void writeARPCCard(final String ARPC,final String ScriptStr,final CallbackContext callbackContext) {
		 final JSONObject resultJson = new JSONObject();
		outermostOfTask.execute(new ProcessCallback() {
			
			@Override
			public void execute() throws FailureException, JSONException {
				WelberaBankOperation operation = getOperationWithAutoConnect();
				// 组包
				String sendStr = ARPC  + ScriptStr;
				// The joined ARPC and script are converted to bytes with the platform charset and
				// then hex-encoded by Util.byte2HexStr. The bytes are the characters' charset
				// values: "AB" yields 0x41 and 0x42.
				String reqString = Util.byte2HexStr(sendStr.getBytes());
				// Unlike most operations here, timing starts after the connect, so time covers
				// only writeARPC.
				long startTime = System.currentTimeMillis();	//开始时间
				String result = operation.writeARPC(reqString);
				long endTime = System.currentTimeMillis();
				long time = (endTime - startTime) / 1000;
				
				if (result.startsWith("fail:")) {
					onFailure(callbackContext, result);
				} else {
					resultJson.put("time", time);
					onSuccess(callbackContext, resultJson.toString());
				}
			}
		},callbackContext);
	}
	
	/**
	 * 校验ARPC
	 * @param ARPC
	 * @param callbackContext
	 */
	public void checkARPC(final String ARPC , final CallbackContext callbackContext) {
		 final JSONObject resultJson = new JSONObject();
		outermostOfTask.execute(new ProcessCallback() {
			
			@Override
			public void execute() throws FailureException, JSONException {
				long startTime = System.currentTimeMillis();	//开始时间
				WelberaBankOperation operation = getOperationWithAutoConnect();
				// The ARPC string's charset bytes are passed directly, without the hex step that
				// writeARPCCard applies.
				String result = operation.validateARPC(ARPC.getBytes());
				long endTime = System.currentTimeMillis();
				long time = (endTime - startTime) / 1000;
				
				if (result.startsWith("fail:")) {
					onFailure(callbackContext, result);
				} else {
					resultJson.put("time", time);
					onSuccess(callbackContext, resultJson.toString());
				}
			}
		},callbackContext);
	}
	
	/**
	 * 写入主密钥 
	 * 针对不能使用明文传入密钥所设置, 使用3DES密钥算法
	 * @param mainkey 密钥
	 * @param pinValue 校验值(用于检测是否输入正确的密钥)
	 * @param callbackContext
	 */
	public void updateMainKey(final String mainkey,final String pinValue, final CallbackContext callbackContext) {
		final JSONObject resultJson = new JSONObject();
		outermostOfTask.execute(new ProcessCallback() {

			@Override
			public void execute() throws FailureException, JSONException {
				long startTime = System.currentTimeMillis();	//开始时间
				WelberaBankOperation operation = getOperationWithAutoConnect();
				// 组校验值
				String checkValue = pinValue;
				// The check value goes before the key: pinValue "1234" with mainkey "ABCD" is sent
				// as "1234ABCD".
				checkValue = checkValue + mainkey;
				String result = operation.update3DESMainKey(checkValue);
				long endTime = System.currentTimeMillis();
				long time = (endTime - startTime) / 1000;

				if (result.startsWith("fail:")) {
					onFailure(callbackContext, result);
				} else {
					resultJson.put("time", time);
					onSuccess(callbackContext, resultJson.toString());
				}
				
			}},callbackContext);
		
		
	}
	
	/**
	 * 获取设备编号
	 * @param callbackContext
	 */
	public void readDeviceNum(final CallbackContext callbackContext) {
		outermostOfTask.execute(new ProcessCallback() {
			@Override
			public void execute() throws FailureException, JSONException {
				long startTime = System.currentTimeMillis();	//开始时间
				WelberaBankOperation operation = getOperationWithAutoConnect();
				// An empty argument is passed; a result that is not a failure is returned
				// unchanged as DeviceNumber.
				String result = operation.getDeviceSerialNumber("");
				long endTime = System.currentTimeMillis();
				long time = (endTime - startTime) / 1000;
				
				if (result.startsWith("fail:")) {
					onFailure(callbackContext, result);
				} else {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("time", time);
					jsonObject.put("DeviceNumber", result);
					onSuccess(callbackContext, jsonObject.toString());
				}
			}},callbackContext);
	}
	
	/**
	 * 修改设备编号
	 * @param deviceNum
	 * @param callbackContext
	 */
	public void writeDeviceNum(final String deviceNum,final CallbackContext callbackContext) {
		// Checked on the caller's thread before any task is queued: a 20-character number passes
		// and 21 characters fail. The message carries no fail: code, so onFailure reports code 5
		// unless SConst finds a code in it.
		if (deviceNum.length() > 20) {
			onFailure(callbackContext, "输入的设备编号长度错误");
			return;
		}
		final JSONObject resultJson = new JSONObject();
		outermostOfTask.execute(new ProcessCallback() {

			@Override
			public void execute() throws FailureException, JSONException {
				long startTime = System.currentTimeMillis();	//开始时间
				WelberaBankOperation operation = getOperationWithAutoConnect();
				String result = operation.changeDeviceSerialNumber(deviceNum);
				long endTime = System.currentTimeMillis();
				long time = (endTime - startTime) / 1000;

				if (result.startsWith("fail:")) {
					onFailure(callbackContext, result);
				} else {
					resultJson.put("time", time);
					onSuccess(callbackContext, resultJson.toString());
				}
			}},callbackContext);
	}
	
	/**
	 * 取消操作
	 */
	public void cancelOperation() {
		// Uses its own new thread instead of mThreadManager, and no callback reports the outcome
		// of the cancel.
		Thread thread = new Thread(new SendCancerThead());
		thread.start();
	}
	
	private class SendCancerThead implements Runnable {
		
		@Override
		public void run() {
			WelberaBankOperation operation = 
					WelberaBankOperationFactory.createOpration(context, WelberaBankOperationFactory.VI218);
			// Sends the cancel command through a fresh operation from the factory. The next
			// OutermostOfTask.execute resets the Vi218 cancel flag to false.
			operation.cancerCommd();
		}
	}
	
	/**
	 * 校验设备编号后写入主密钥
	 * @param ComponentsOne 主密钥分量一
	 * @param ComponentsTwo 主密钥分量二
	 * @param devnum		连接蓝牙成功的设备编号
	 * @param callbackContext
	 */
	public void inputMainKey(final String ComponentsOne,final String ComponentsTwo, final String devnum,final CallbackContext callbackContext) {
		// Same length rule as writeDeviceNum, checked before queuing.
		if (devnum.length() > 20) {
			onFailure(callbackContext, "输入的设备编号长度错误");
			return;
		}
		final JSONObject resultJson = new JSONObject();
		outermostOfTask.execute(new ProcessCallback() {
			// Kept as a field of the anonymous callback so that the serial read and the key write
			// use the same operation.
			private WelberaBankOperation operation;
			@Override
			public void execute() throws FailureException, JSONException {
				long startTime = System.currentTimeMillis();	//开始时间
				operation = getOperationWithAutoConnect();
				
				// The connected device's serial is read first, so the key is written only when the
				// device reports the number the caller passed.
				String operationTwo= operation.getDeviceSerialNumber("");
				// A failed read is reported here. The fail string is then compared with devnum
				// below and normally does not match, so the key write is skipped.
				if (operationTwo.startsWith("fail:")) {
					onFailure(callbackContext,operationTwo);
				}
				// The mismatch message is sent only when the read itself succeeded, so a failed
				// read produces one callback, not two.
				if(!operationTwo.startsWith("fail:")){
					if(!devnum.equals(operationTwo)){
						onFailure(callbackContext,"输入的设备系列号错误");
					}
				}
				// The comparison is exact and case-sensitive. Only on a match are the two
				// components combined with HexUtil.xor and the charset bytes of the resulting
				// string written as the main key.
				if(devnum.equals(operationTwo)){				
					String sendStr = HexUtil.xor(ComponentsOne, ComponentsTwo);
					String result = operation.writeMainKey(sendStr.getBytes());
					long endTime = System.currentTimeMillis();
					long time = (endTime - startTime) / 1000;
					if (result.startsWith("fail:")) {
						onFailure(callbackContext, result);
					} else {
						resultJson.put("time", time);
						onSuccess(callbackContext, resultJson.toString());
					}
				} 
			}}, callbackContext);
	}

	/**
	 * 读取指纹
	 * 0用于获取指纹特征值
	 * 1用于获取指纹控件上的图片
	 * 2用于获取指纹控件上的图片和指纹特征值
	 * @param autoType
	 * @param outTime
	 * @param callbackContext
	 */
	public void readFingerprint(final int autoType,final int outTime,final CallbackContext callbackContext){
		// 0 reads the feature value, 1 the image and 2 both. Any other value fails at once on the
		// caller's thread, without queuing a task.
		switch (autoType) {
		case 0:
			readFingerprintFeature(outTime, callbackContext);
			break;
		case 1:
			readFingerprintImage(outTime, callbackContext);
			break;
		case 2:
			readFingerprintFeatureAndFingerprintImage(outTime, callbackContext);
			break;
		default:
			onFailure(callbackContext, "autoType错误, 值为: " + autoType);
			break;
		}
	}
	
	/**
	 * 用于获取指纹控件上的图片和指纹特征值
	 * @param outTime 超时时间
	 * @param callbackContext
	 */
	private void readFingerprintFeatureAndFingerprintImage(final int outTime,final CallbackContext callbackContext) {
		final JSONObject resultJson = new JSONObject();
		outermostOfTask.execute(new ProcessCallback() {
			private WelberaBankOperation operation;

			@Override
			public void execute() throws FailureException, JSONException {
				long startTime = System.currentTimeMillis();
				operation = getOperationWithAutoConnect();
				Task task = new Task();
				task.setTimeoutPeriod(outTime);
				
				// Uses the same readFingerprintImage call as readFingerprintImage, but also
				// returns the Bundle's "fingerprintFeature" entry. A String result is treated as
				// the failure message.
				Object result = operation.readFingerprintImage(task);
				// 函数执行时间记录结束。
				long endTime = System.currentTimeMillis();
				long time = (endTime - startTime) / 1000;
				if (result instanceof String) {
					onFailure(callbackContext, (String)result);
				} else if (result instanceof Bundle) {
					Bundle IdCardImg = (Bundle) result;
					resultJson.put("time", time);
					Bitmap bitmap = (Bitmap) IdCardImg.get("bitmap");
					String fingerprintFeature = (String) IdCardImg.get("fingerprintFeature");
					String photo = Base64Utils.encode(BitmapUtils.bitmap2PngByteArray(bitmap));
					resultJson.put("photo", photo);
					resultJson.put("Finger", fingerprintFeature);
					// res 0 and progress 100 are constants written on every success of this path.
					resultJson.put("res", 0);
					resultJson.put("progress", 100);
					onSuccess(callbackContext, resultJson.toString());
				}
			
			}}, callbackContext);
		
	}

	/**
	 * 获取指纹控件上的图片
	 * @param outTime
	 * @param callbackContext
	 */
	private void readFingerprintImage(final int outTime,final CallbackContext callbackContext) {
		final JSONObject resultJson = new JSONObject();
		outermostOfTask.execute(new ProcessCallback() {
			@Override
			public void execute() throws FailureException, JSONException {
				long startTime = System.currentTimeMillis();
				WelberaBankOperation operation = getOperationWithAutoConnect();
				Task task = new Task();
				task.setTimeoutPeriod(outTime);
				Object result = operation.readFingerprintImage(task);
				// 函数执行时间记录结束。
				long endTime = System.currentTimeMillis();
				long time = (endTime - startTime) / 1000;
				// Two independent checks: a String result is reported as a failure, and a Bundle
				// is reported as a success carrying only the image under photo.
				if (result instanceof String) {
					onFailure(callbackContext, (String)result);
				} 
				if(result instanceof Bundle ){
					Bundle IdCardImg = (Bundle) result;
					resultJson.put("time", time);
					Bitmap bitmap = (Bitmap) IdCardImg.get("bitmap");
					String photo = Base64Utils.encode(BitmapUtils.bitmap2PngByteArray(bitmap));
					resultJson.put("photo", photo);
					onSuccess(callbackContext, resultJson.toString());
				}
			}
		},callbackContext);
	}

	/**
	 * 获取指纹特征值
	 * @param outTime 超时时间
	 * @param callbackContext 
	 */
	private void readFingerprintFeature(final int outTime,final CallbackContext callbackContext) {
		final JSONObject resultJson = new JSONObject();
		outermostOfTask.execute(new ProcessCallback() {
			@Override
			public void execute() throws FailureException, JSONException {
				long startTime = System.currentTimeMillis();	//开始时间
				WelberaBankOperation operation = getOperationWithAutoConnect();
				// An empty argument is passed; a result that is not a failure is returned as
				// Finger unchanged.
				String result = operation.getFingerprintFeature("");
				long endTime = System.currentTimeMillis();
				long time = (endTime - startTime) / 1000;
				if (result.startsWith("fail:")) {
					onFailure(callbackContext, result);
				}else{
					resultJson.put("time", time);
					resultJson.put("Finger", result);
					onSuccess(callbackContext, resultJson.toString());
				}
			}},callbackContext);
	}

	/**
	 * 写入工作密钥
	 * @param workKeyOne	工作密钥分量一
	 * @param workKeyTwo 	工作密钥分量二
	 * @param callbackContext
	 */
	public void inputWorkKey(final String workKeyOne,final String workKeyTwo,final CallbackContext callbackContext) {
		final JSONObject resultJson = new JSONObject();
		outermostOfTask.execute(new ProcessCallback() {
			private WelberaBankOperation operation;
			@Override
			public void execute() throws FailureException, JSONException {
				long startTime = System.currentTimeMillis();	//开始时间
				operation = getOperationWithAutoConnect();
				Task task = new Task();
				// The first component is written through writeDesMacKey, using a KeyParam whose
				// second argument is null.
				task.setInterfaceParam(new KeyParam(workKeyOne, null));
				Object result = operation.writeDesMacKey(task);
				
				if (result instanceof String) {
					onFailure(callbackContext, (String)result);
				} else if (result instanceof Success) {
					String workKeyTwoResult = operation.updateWorkKey(workKeyTwo.getBytes());
					long endTime = System.currentTimeMillis();
					// Time is measured after both writes, so it covers the connect and both key
					// steps.
					long time = (endTime - startTime) / 1000;
					if (workKeyTwoResult.startsWith("fail:")) {
						onFailure(callbackContext, workKeyTwoResult);
					} else {
						resultJson.put("time", time);
						onSuccess(callbackContext, resultJson.toString());
					}
				}
				
			}}, callbackContext);
	}

	/**
	 * 输入密码
	 * @param cardNo 卡号
	 * @param selectType 0x02表示3DES算法, 其他值不做处理
	 * @param outTime
	 * @param callbackContext
	 */
	public void inputPassWord(final String cardNo,final int outTime, final int selectType ,final CallbackContext callbackContext) {
		// Only 0x02 leads to a password entry, which goes through the 3DES path.
		switch (selectType) {
		case 0x02:
			inputPassWord3DES(cardNo, outTime, callbackContext); 
		break;

		default:
			break;
		}
		
	}

	/**
	 * 输入密码3DES
	 * @param cardNo
	 * @param outTime
	 * @param callbackContext
	 */
	private void inputPassWord3DES(final String cardNo,final int outTime, final CallbackContext callbackContext) {
		final JSONObject resultJson = new JSONObject();
		outermostOfTask.execute(new ProcessCallback() {
			@Override
			public void execute() throws FailureException, JSONException {
				long startTime = System.currentTimeMillis();	//开始时间
				WelberaBankOperation operation = getOperationWithAutoConnect();
				Task task = new Task();
				task.setTimeoutPeriod(outTime);  	//超时时间
				task.setCardNo(cardNo);				//卡号
				// Besides the card number and timeout, the prompt voice for PIN entry is set to
				// BASE. The encrypted result is returned as password.
				task.setVoiceTypeForGetPwd(Task.VoiceTypeForGetPwd.BASE);
				String result = operation.getEncryptString3Des(task);
				long endTime = System.currentTimeMillis();
				long time = (endTime - startTime) / 1000;

				if (result.startsWith("fail:")) {
					onFailure(callbackContext, result);
				} else {
					resultJson.put("time", time);
					resultJson.put("password", result);
					onSuccess(callbackContext, resultJson.toString());
				}
				
			}}, callbackContext);
		
	}

	/**
	 * 根据错误码返回错误信息
	 * @param errorCode 错误码
	 * @return 该错误码代表的错误信息
	 */
	public static String getErrorMessage(final int errorCode) {
		// Delegates with a null default, so SConst decides what an unrecognised code yields.
		return getErrorMessage(errorCode, null);
	}
	
	/**
	 * 扫描错误码, 并将扫描到的错误码返回。
	 * @param errorStr 参与扫描的字符串
	 * @return 如果扫描到错误码, 并且错误码在范围内, 则返回该错误码 
	 * 			否则返回null。
	 */
	public static Integer getErrorCodeFromErrorStr(final String errorStr) {
		// Thin delegate to SConst; onFailure uses it to tell a coded fail: string from a plain
		// message.
		return SConst.getErrorCodeFromErrorStr(errorStr);
	}
	
	/**
	 * 根据错误码返回错误信息
	 * @param errorCode 错误码
	 * @param defaultMessage 当错误码无法识别的时候返回的默认错误信息
	 * @return 错误码对应的错误信息, 如果没有错误码对应的消息则返回一个
	 * 			默认的错误信息。
	 */
	public static String getErrorMessage(final int errorCode, final String defaultMessage) {
		return SConst.getErrorMessage(errorCode, defaultMessage);
	}
	
	/**
	 * SNDX访问的内部使用的接口
	 * 处理FailureException. 因为执行过程中会出现异常所以会用try - catch将
	 * 执行过程捕获. 所以使用该接口来处理异常
	 *
	 */
	
	public interface ProcessCallback {
		/**
		 * Implementations may throw; OutermostOfTask's runnable catches any exception and reports
		 * fail:5.
		 */
		void execute() throws FailureException, JSONException;
	}
	
	private class OutermostOfTask {
		
		/**
		 * Runs on the caller's thread: it resets the cancel flag, then queues the callback. The
		 * outer catch covers only these two steps and logs its exception instead of reporting it.
		 */
		public void execute(final ProcessCallback callback, final CallbackContext callbackContext) {
			
			try {
				// Must come before posting, so a cancel left set by an earlier cancelOperation
				// does not stop the new task.
				setCancel(false);// 重置取消标志
				
				boolean isPostSuccess = mThreadManager.post(new MyRunnable() {
					
					@Override
					public void run() {
						try {
							// Runs on a ThreadManager worker; results leave through onSuccess or
							// onFailure, which hop to handler's thread.
							callback.execute();
						} catch (Exception e) {
							// Any exception, including FailureException from a failed connect and
							// JSONException, is reported as fail:5; its detail reaches only the
							// log.
							onFailure(callbackContext, "fail:5");
							e.printStackTrace();
						}
						
					}
				});
				
				if (!isPostSuccess) {
					onFailure( callbackContext, "fail:28");
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	
	public void setCancel(boolean cancel) {
		// The flag is held on the Vi218 object from getInstance, not on this class.
		Vi218 vi218 = Vi218.getInstance(context);
		vi218.setCancer(cancel);
	}
	
	public void onSuccess(final CallbackContext callbackContext ,final String result){
		// Delivery is asynchronous on handler's thread, so the caller's callback does not run on
		// the worker thread.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				callbackContext.onSuccess(result);
				
			}
		});
	}
	
	
	public void onFailure(final CallbackContext callbackContext,String result){
		JSONObject resultJson = new JSONObject();
		// A string such as "fail:28" is scanned by SConst for its code. If none is found, code 5
		// is used and the raw text becomes the message.
		Integer errorCode = getErrorCodeFromErrorStr(result);
		String msg;
		if (errorCode == null) {
			errorCode = 5;
			msg = result;
		} else {
			msg = getErrorMessage(errorCode);
		}
		// A JSONException here is only logged; the JSON is still delivered, without the field that
		// failed.
		try {
			resultJson.put("code", errorCode);
			resultJson.put("message", msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Serialised before posting, so the runnable needs only the final string.
		final String rs = resultJson.toString();
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				callbackContext.onFailure(rs);
				
			}
		});
	}
	
	/**
	 * 
	 * 用于结果回调的类
	 */
public interface CallbackContext {
		
		/**
		 * On this class's success paths, the JSON text always includes time, plus fields that
		 * depend on the operation.
		 */
		public void onSuccess(String result);
		
		/**
		 * Receives the JSON object with code and message that onFailure builds.
		 */
		public void onFailure(String result);
	}

/**
 * Packs pairs of digit characters into bytes: it subtracts '0' from each character and uses the
 * first of each pair as the high nibble. "12" becomes 0x12, and "0907" becomes {0x09, 0x07}. The
 * input length must be even, since index + 1 is read for every pair.
 */
public static byte[] string2BinaryDataForFingerprint(String binaryString) {
	int len = binaryString.length();
	byte[] bt = new byte[len/2];
	int data = 0;
	for (int index = 0; index < len; index += 2) {
		int hi = binaryString.charAt(index) - 48;
		int low = binaryString.charAt(index + 1) - 48;
		data = (hi << 4) | low;
		bt[index/2] = (byte)data;
	}
	return bt;
}

/**
 * 解析SDNX的读取卡信息，并返回BankCardInfoBean的数据
 * @param info	从读卡接口readBankCardInfoHaveCardType的返回值
 * @param beans	传入的BankCardInfoBean对象
 * @return	读卡信息是否读取成功
 */

public static boolean parseBankCardInfo(final String info, BankCardInfoBean beans){

	// Null or empty info returns false and leaves the bean unchanged. Any non-empty string returns
	// true, even when its field count matches neither layout.
	if(!TextUtils.isEmpty(info))
	{
       String[] infos = info.split("\\u007C");
       // Eight fields carry the UID at index 6 and the card type at index 7.
       if(8 == infos.length){ //子cpu卡
			// Parsed before the other fields; a non-numeric type throws NumberFormatException and
			// nothing further is set.
			beans.cardType=Integer.parseInt(infos[7]);
            // "0000" marks an absent field and leaves the bean's value as it was.
            if (!"0000".equals(infos[0]))
            	beans.cardNo = infos[0];
            
            if (!"0000".equals(infos[1]))
            	beans.ICChipData = infos[1];
            
            if (!"0000".equals(infos[2]))
            	beans.oneMagneticTrack = infos[2];
            
            if (!"0000".equals(infos[3]))
            	beans.twoMagneticTrack = infos[3];
            
            if (!"0000".equals(infos[4]))
            	beans.threeMagneticTrack = infos[4];
            
            if (!"0000".equals(infos[5]))
            	beans.ICSerialNumber = infos[5];
            
            if (!"0000".equals(infos[6]))
            	beans.UID = infos[6];
			
       }else if(7 == infos.length){ // IC和磁条
            // Seven fields have no UID and put the card type last, at index 6. For example,
            // "621|0000|0000|t2|0000|01|1" sets cardNo 621, twoMagneticTrack t2, ICSerialNumber 01
            // and cardType 1, and leaves ICChipData and tracks one and three unset.
            beans.cardType=Integer.parseInt(infos[6]);
            if (!"0000".equals(infos[0]))
                beans.cardNo = infos[0];
            
            if (!"0000".equals(infos[1]))
                beans.ICChipData = infos[1];
            
            if (!"0000".equals(infos[2]))
                beans.oneMagneticTrack = infos[2];
            
            if (!"0000".equals(infos[3]))
                beans.twoMagneticTrack = infos[3];
            
            if (!"0000".equals(infos[4]))
            	beans.threeMagneticTrack = infos[4];
            
            if (!"0000".equals(infos[5]))
                beans.ICSerialNumber = infos[5];
        }
		return true;
	}
	else {
		return false;
	}
}
	
}
