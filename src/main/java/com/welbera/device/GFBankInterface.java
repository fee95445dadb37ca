/*
 * Exposes a callback-based API over a bank peripheral operation: each public request wraps its
 * device work in a block and hands it to OutermostOfTask, which posts it to mThreadManager, and
 * the result returns as a JSON object with status "1" or "0" through postSuccess or postError on
 * the handler's looper. Most blocks first get an operation from getOperationWithAutoConnect, which
 * opens the link or fails, then turn the device's reply (a "fail:<code>" string, a Success, raw
 * bytes or a typed bean) into result fields or a FailureException. The cancel methods share one
 * path that cancels through the thread manager and sends the device a cancel command. mTradeType
 * is shared state: getICCardInfo sets it after a successful read and checkArpc appends it to the
 * tag 91 data, so the card read must come first. connectBluetooth alone runs synchronously on the
 * caller's thread and returns a number instead of using a callback.
 */
package com.welbera.device;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.melvitix.jsunion.common.peripheral.ForeignerIdentityBean;
import com.melvitix.jsunion.common.peripheral.IdentityInfoBean;
import com.melvitix.jsunion.common.peripheral.Task;
import com.welbera.device.support.FailureException;
import com.welbera.device.support.InterruptedRuntimeException;
import com.welbera.device.support.multithreading.secondgeneration.MyRunnable;
import com.welbera.device.support.multithreading.secondgeneration.ThreadManager;
import com.welbera.interfaces.defined.Success;
import com.welbera.interfaces.defined.WelberaBankOperation;
import com.welbera.interfaces.factory.WelberaBankOperationFactory;
import com.welbera.utils.Base64Utils;
import com.welbera.utils.BitmapUtils;
import com.welbera.utils.DataFormatUtil;
import com.welbera.utils.DataParseUtil;
import com.welbera.utils.LogUtil;
import com.welbera.utils.Util;
import com.welbera.utils.base.ByteUtil;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GFBankInterface {
	private static final String TAG = GFBankInterface.class.getSimpleName();
	private Handler handler;
	private ThreadManager mThreadManager;
	/**
	 * Single dispatcher shared by every request, so all tasks and cancels go through the same
	 * mThreadManager.
	 */
	private OutermostOfTask outermostOfTask = new OutermostOfTask();
	private Context mContext;
	/**
	 * Trade type hex appended by checkArpc; starts at "33", is reset to "33" at the start of each
	 * getICCardInfo call and takes the caller's value only after a successful IC read.
	 */
	private String mTradeType = "33";

	public GFBankInterface(Context context) {
		// Sets a static field, so it takes effect even when the null-context check below throws.
		LogUtil.sdkClient = "GF";
		mContext = context;
		if (mContext == null) {
			throw new NullPointerException("context can not be null");
		}
		// A Handler needs a Looper that runs: callbacks are delivered on the constructing thread's
		// looper, or on the main looper when that thread has none.
		if (Looper.myLooper() == null) {
			handler = new Handler(Looper.getMainLooper());
		} else {
			handler = new Handler();
		}
		// The thread manager is built in REFUSE mode; when its post returns false,
		// OutermostOfTask.execute reports error code 28 instead of running the task.
		mThreadManager = new ThreadManager(ThreadManager.MultitaskingHandlerMode.REFUSE);
	}

	/**
	 * Results reach these methods on the handler's looper, never on the worker thread, and the
	 * JSON carries "status" as "1" for success or "0" for failure.
	 */
	public interface ResultCallback {
		void onSuccess(JSONObject result);

		void onFailure(JSONObject result);
	}

	/**
	 * Body of a request, run on the worker thread; a thrown FailureException becomes a failure
	 * callback with its message and code.
	 */
	private static interface ExecuteMainTaskCodeBlock {
		void execute() throws JSONException, FailureException;
	}

	/**
	 * A null callback makes this a no-op, so fire-and-forget calls are allowed; postSuccess
	 * follows the same rule.
	 */
	private void postError(final ResultCallback callback, final JSONObject errorResult) {
		if (callback == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.onFailure(errorResult);
			}
		});
	}

	private void postSuccess(final ResultCallback callback, final JSONObject successResult) {
		if (callback == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.onSuccess(successResult);
			}
		});
	}

	/**
	 * Opens the device and sets a fixed bank name on the operation, then reports an empty success.
	 */
	public void init(final ResultCallback callback) {
		outermostOfTask.execute(callback, new ExecuteMainTaskCodeBlock() {
			@Override
			public void execute() throws JSONException, FailureException {
				WelberaBankOperation welberaBankOperation = getOperationWithAutoConnect();
				welberaBankOperation.changeBankName("广发银行");
				postSuccess(callback, getSuccessJSONObject());
			}
		});
	}

	/**
	 * The device reply decides the outcome: a Success is sent as its toString text, a String is
	 * parsed as a "fail:<code>" error, and anything else is treated as a byte array and sent as
	 * hex.
	 */
	public void apdu(final String msg, final int timeOut, final ResultCallback callback) {
		outermostOfTask.execute(callback, new ExecuteMainTaskCodeBlock() {
			@Override
			public void execute() throws JSONException, FailureException {
				WelberaBankOperation welberaBankOperation = getOperationWithAutoConnect();
				Object result = welberaBankOperation.oldApduCommond(msg, new Task(timeOut));
				if (result instanceof Success) {
					postSuccess(callback, getSuccessJSONObject("result", result.toString()));
				} else if (result instanceof String) {
					parseErrorInfoAndThrowFailure((String) result);
				} else {
					String r = Util.byte2HexStr((byte[]) result);
					postSuccess(callback, getSuccessJSONObject("result", r));
				}
			}
		});
	}

	/**
	 * Only icType 1 to 3 is accepted and each is shifted down by one before reaching the device,
	 * so icType 2 is sent as 1; getMSCardInfo uses the next value, 3, for the magnetic stripe.
	 */
	public void getICCardInfo(final int icType, String sysData, String tradeType, final int timeOut, final ResultCallback callback) {
		outermostOfTask.execute(callback, new ExecuteMainTaskCodeBlock() {
			@Override
			public void execute() throws JSONException, FailureException {
				// Resetting here means a failed read leaves "33" for the next checkArpc rather
				// than an older caller value.
				mTradeType = "33";
				if (icType > 3 || icType < 1) {
					throw new FailureException("icType错误, 目前icType为: " + icType);
				}
				int realIcType = icType - 1;
				WelberaBankOperation welberaBankOperation = getOperationWithAutoConnect();
				// The two literal format strings are passed as they stand; the reply is either
				// "fail:<code>" or comma-separated data.
				String result = (String) welberaBankOperation.getICInfoForGF("ABCDEFGHIJKLMNO", "", realIcType, timeOut);
				LogUtil.e(TAG, "result length = " + (result == null ? "null" : String.valueOf(result.length())));
				// For "fail:12" the code is 12; a non-numeric code makes Integer.valueOf throw,
				// which the dispatcher turns into the generic failure message.
				if (result.startsWith("fail:")) {
					String errorCodeStr = result.substring("fail:".length());
					log(errorCodeStr);
					int errorCode = Integer.valueOf(errorCodeStr);
					postError(callback, getFailureJSONObject(errorCode));
				} else {
					// split[0] holds the single-letter keyed fields and split[1] is sent back
					// unchanged as F55.
					String[] split = result.split(",");
					Map<String, String> map = DataParseUtil.parseMapData(split[0]);
					LogUtil.e(TAG, "map keys = " + map.keySet());
					if (map.get("M") == null) {
						map.put("M", "");
					}
					if (map.get("I") == null) {
						map.put("I", "");
					}
					// A three-character J value keeps only its last two characters, so "ABC"
					// becomes "BC"; other lengths pass through.
					String j = map.get("J");
					if (j != null && j.length() == 3) {
						map.put("J", j.substring(1));
					}
					// Builds info_IC from the map in the order given by this literal template,
					// joined by "|".
					String info_IC = DataParseUtil.parseMap2String(map, "EAFGN   KMIOJ", "|");
					postSuccess(callback, getSuccessJSONObject("cardNo_IC", map.get("A"), "track2_IC", map.get("K"), "F55", split[1], "info_IC", info_IC));
					// Stored only after the success callback is queued; a null tradeType falls
					// back to "33".
					mTradeType = tradeType;
					LogUtil.e("tradeType", mTradeType+"");
					if(mTradeType == null) {
						mTradeType  = "33";
					}
				}
			}
		});
	}

	public void cancelReadICCard(int timeOut, final ResultCallback callback) {
		cancel(timeOut, callback);
	}

	/**
	 * Asks the same device call as getICCardInfo with type 3; a String reply is a "fail:<code>"
	 * error and an array reply carries the card number at index 0 and tracks at indices 2 and 3.
	 */
	public void getMSCardInfo(final int timeOut, final ResultCallback callback) {
		outermostOfTask.execute(callback, new ExecuteMainTaskCodeBlock() {
			@Override
			public void execute() throws JSONException, FailureException {
				WelberaBankOperation welberaBankOperation = getOperationWithAutoConnect();
				Object result = welberaBankOperation.getICInfoForGF("ABCDEFGHIJKLMNO", "", 3, timeOut);
				if (result instanceof String) {
					String errorCodeStr = ((String) result).substring("fail:".length());
					log(errorCodeStr);
					int errorCode = Integer.valueOf(errorCodeStr);
					postError(callback, getFailureJSONObject(errorCode));
				} else {
					String[] resultArray = (String[]) result;
					postSuccess(callback, getSuccessJSONObject("cardNo_MS", resultArray[0], "track2_MS", resultArray[2], "track3_MS", resultArray[3]));
				}
			}
		});
	}

	public void cancelReadCardInfo(int timeOut, final ResultCallback callback) {
		cancel(timeOut, callback);
	}

	/**
	 * Takes only the tag 91 value out of the TLV data in arpc and fails if it is absent.
	 */
	public void checkArpc(final String arpc, final int timeOut, final ResultCallback callback) {
		outermostOfTask.execute(callback, new ExecuteMainTaskCodeBlock() {
			@Override
			public void execute() throws JSONException, FailureException {
				WelberaBankOperation welberaBankOperation = getOperationWithAutoConnect();
				String script91 = DataParseUtil.parseF55(arpc).get("91");
				if (script91 == null) {
					throw new FailureException("91脚本不存在");
				}
				// The hex of tag 91 and mTradeType are joined and then converted to bytes, so
				// "1122" plus "33" becomes the bytes 0x11 0x22 0x33.
				String result = welberaBankOperation.validateARPC(Util.hexString2Bytes(script91 + mTradeType));
				if (result.startsWith("fail:")) {
					String errorCodeStr = result.substring("fail:".length());
					log(errorCodeStr);
					int errorCode = Integer.valueOf(errorCodeStr);
					throw new FailureException(errorCode);
				} else {
					postSuccess(callback, getSuccessJSONObject());
				}
			}
		});
	}

	/**
	 * len must equal the character length of F55, otherwise the call fails before the device is
	 * touched.
	 */
	public void writeScript(final int len, final String F55, final int timeOut, final ResultCallback callback) {
		outermostOfTask.execute(callback, new ExecuteMainTaskCodeBlock() {
			@Override
			public void execute() throws JSONException, FailureException {
				if (F55.length() != len) {
					throw new FailureException("arpc长度错误");
				}
				WelberaBankOperation welberaBankOperation = getOperationWithAutoConnect();
				StringBuilder builder = new StringBuilder();
				// Tags 91, 71 and 72 are concatenated in that order, each only if present; if none
				// is present the call fails.
				Map<String, String> scriptMap = DataParseUtil.parseF55(F55);
				String script91 = scriptMap.get("91");
				if (script91 != null) {
					builder.append(script91);
				}
				String script71 = scriptMap.get("71");
				if (script71 != null) {
					builder.append(script71);
				}
				String script72 = scriptMap.get("72");
				if (script72 != null) {
					builder.append(script72);
				}
				String script = builder.toString();
				LogUtil.e("rawData", F55);
				LogUtil.e("processedData", script);
				if (TextUtils.isEmpty(script)) {
					throw new FailureException("不存在可执行脚本");
				}
				// The hex text itself is turned into bytes with the default charset and
				// hex-encoded again, so the characters "91" become "3931".
				String result = welberaBankOperation.writeARPC(Util.byte2HexStr(script.getBytes()));
				if (result.startsWith("fail:")) {
					String errorCodeStr = result.substring("fail:".length());
					log(errorCodeStr);
					int errorCode = Integer.valueOf(errorCodeStr);
					postError(callback, getFailureJSONObject(errorCode));
				} else {
					postSuccess(callback, getSuccessJSONObject());
				}
			}
		});
	}

	/**
	 * The ID photo is not saved to storage and the first-generation photo parser is selected
	 * before reading.
	 */
	public void getIDcardInfo(final int timeOut, final ResultCallback callback) {
		outermostOfTask.execute(callback, new ExecuteMainTaskCodeBlock() {
			@Override
			public void execute() throws JSONException, FailureException {
				WelberaBankOperation welberaBankOperation = getOperationWithAutoConnect();
				Task task = new Task();
				task.setTimeoutPeriod(timeOut);
				task.setIsSaveIDCardPhotoInSDCard(false);
				task.setIdPhotoParseFunction(Task.IDPhotoParseFunction.FIRST_GENERATION);
				Object result = welberaBankOperation.getIDInfo(task);
				if (result instanceof IdentityInfoBean) {
					IdentityInfoBean bean = (IdentityInfoBean) result;
					// 生日格式改为 yyyy-MM-dd
					if (bean.birthday.length() == 8) {
						bean.birthday = bean.birthday.substring(0, 4) + "-" + bean.birthday.substring(4, 6) + "-" + bean.birthday.substring(6, 8);
					}
					// Sex 1 maps to one label and every other value to the other; in the validity
					// text "-" becomes an em dash and "." becomes "-", so "2010.01.01-2020.01.01"
					// becomes "2010-01-01—2020-01-01"; the photo is PNG-encoded then
					// Base64-encoded, or empty when absent.
					postSuccess(callback, getSuccessJSONObject(
							"IDcardName", bean.fullName,
							"IDcardNo", bean.idNo,
							"IDsex", (bean.sex == 1) ? "男" : "女",
							"IDnation", bean.nation,
							"IDbirth", bean.birthday,
							"IDaddr", bean.idAddr,
							"IDissuer", bean.idOrg,
							"IDvalidity", ((bean.strValidity != null) ? bean.strValidity.replace("-", "—").replace('.', '-') : ""),
							"IDPhoto", bean.icon == null ? "" : Base64Utils.encode(BitmapUtils.bitmap2PngByteArray(bean.icon))
					));
				} else if (result instanceof ForeignerIdentityBean) {
					// A foreign permanent-residence card is read successfully by the device but
					// reported as a failure here.
					throw new FailureException("读取的是外国人永久居留证, 并非身份证");
				} else {
					String errorCodeStr = ((String) result).substring("fail:".length());
					log(errorCodeStr);
					int errorCode = Integer.valueOf(errorCodeStr);
					throw new FailureException(errorCode);
				}
			}
		});
	}

	/**
	 * A String reply is a "fail:<code>" error; otherwise the three captured images are returned as
	 * pic1 to pic3 with comInfo as the number 0.
	 */
	public void registerFinger(final int timeOut, final ResultCallback callback) {
		outermostOfTask.execute(callback, new ExecuteMainTaskCodeBlock() {
			@Override
			public void execute() throws JSONException, FailureException {
				WelberaBankOperation welberaBankOperation = getOperationWithAutoConnect();
				Task task = new Task();
				task.setTimeoutPeriod(timeOut);
				Object result = welberaBankOperation.getFingerprintImageThreeTimesForGF(task);
				if (result instanceof String) {
					String errorCodeStr = ((String) result).substring("fail:".length());
					log(errorCodeStr);
					int errorCode = Integer.valueOf(errorCodeStr);
					postError(callback, getFailureJSONObject(errorCode));
				} else {
					String[] strArray = (String[]) result;
					postSuccess(callback, getSuccessJSONObject("pic1", strArray[0], "pic2", strArray[1], "pic3", strArray[2], "comInfo", 0));
				}
			}
		});
	}

	/**
	 * Returns the Base64 feature string from the device as fingerCode, with comInfo as the string
	 * "0".
	 */
	public void getFingerCode(final int timeOut, final ResultCallback callback) {
		outermostOfTask.execute(callback, new ExecuteMainTaskCodeBlock() {
			@Override
			public void execute() throws JSONException, FailureException {
				WelberaBankOperation welberaBankOperation = getOperationWithAutoConnect();
				String result = welberaBankOperation.getFingerprintFeatureEncodeByBase64("");
				if (result.startsWith("fail:")) {
					String errorCodeStr = result.substring("fail:".length());
					log(errorCodeStr);
					int errorCode = Integer.valueOf(errorCodeStr);
					throw new FailureException(errorCode);
				} else {
					postSuccess(callback, getSuccessJSONObject("fingerCode", result, "comInfo", "0"));
				}
			}
		});
	}

	public void fingerMatch(final int timeOut, final ResultCallback callback) {
		outermostOfTask.execute(callback, new ExecuteMainTaskCodeBlock() {
			@Override
			public void execute() throws JSONException, FailureException {
				throw new FailureException("对比失败");
			}
		});
	}

	/**
	 * Returns the device info text unchanged; a "fail:" prefix becomes a FailureException.
	 */
	public void readFingerDev(final int timeOut, final ResultCallback callback) {
		outermostOfTask.execute(callback, new ExecuteMainTaskCodeBlock() {
			@Override
			public void execute() throws JSONException, FailureException {
				WelberaBankOperation welberaBankOperation = getOperationWithAutoConnect();
				Task task = new Task();
				task.setTimeoutPeriod(timeOut);
				String result = welberaBankOperation.getFingerprintDeviceInfoForGF(task);
				if (result.startsWith("fail:")) {
					String errorCodeStr = result.substring("fail:".length());
					log(errorCodeStr);
					int errorCode = Integer.valueOf(errorCodeStr);
					throw new FailureException(errorCode);
				} else {
					postSuccess(callback, getSuccessJSONObject("deviceInfo", result));
				}
			}
		});
	}

	/**
	 * A "fail:" reply throws before the name checks; the two accepted device names map to comInfo
	 * "0" and "1", and any other name is reported as a failure that quotes it.
	 */
	public void getFingerCom(final int timeOut, final ResultCallback callback) {
		outermostOfTask.execute(callback, new ExecuteMainTaskCodeBlock() {
			@Override
			public void execute() throws JSONException, FailureException {
				WelberaBankOperation welberaBankOperation = getOperationWithAutoConnect();
				String result = welberaBankOperation.readFingerprintDeviceName();
				if (result.startsWith("fail:")) {
					parseErrorInfoAndThrowFailure(result);
				}
				if (result.equals("天诚盛业")) {
					postSuccess(callback, getSuccessJSONObject("comInfo", "0"));
				} else if (result.equals("中正")) {
					postSuccess(callback, getSuccessJSONObject("comInfo", "1"));
				} else {
					throw new FailureException("指纹仪厂商是: \"" + result + "\", 并非要求的天诚和中正");
				}
			}
		});
	}

	/**
	 * flag must be 1 or 2 and is passed through to the device with key and chk joined into one
	 * string.
	 */
	public void putZMkey(final int flag, final String key, final String chk, final int timeOut, final ResultCallback callback) {
		outermostOfTask.execute(callback, new ExecuteMainTaskCodeBlock() {
			@Override
			public void execute() throws JSONException, FailureException {
				if (flag != 1 && flag != 2) {
					throw new FailureException("flag错误, 目前flag为: " + flag);
				}
				WelberaBankOperation welberaBankOperation = getOperationWithAutoConnect();
				String result;
				result = welberaBankOperation.updateMainkeySM4ForGF(key + chk, flag);
				if (result.startsWith("fail:")) {
					parseErrorInfoAndThrowFailure(result);
				} else {
					postSuccess(callback, getSuccessJSONObject());
				}
			}
		});
	}

	/**
	 * key and chk are concatenated and written as one value; only the "fail:" prefix decides the
	 * outcome.
	 */
	public void putZPkey(final String key, final String chk, final int timeOut, final ResultCallback callback) {
		outermostOfTask.execute(callback, new ExecuteMainTaskCodeBlock() {
			@Override
			public void execute() throws JSONException, FailureException {
				WelberaBankOperation welberaBankOperation = getOperationWithAutoConnect();
				String result = welberaBankOperation.writeWorkkeySM4(key + chk);
				if (result.startsWith("fail:")) {
					parseErrorInfoAndThrowFailure(result);
				} else {
					postSuccess(callback, getSuccessJSONObject());
				}
			}
		});
	}

	/**
	 * Same pattern as putZPkey, but for the MAC key write.
	 */
	public void putZAkey(final String key, final String chk, final int timeOut, final ResultCallback callback) {
		outermostOfTask.execute(callback, new ExecuteMainTaskCodeBlock() {
			@Override
			public void execute() throws JSONException, FailureException {
				WelberaBankOperation welberaBankOperation = getOperationWithAutoConnect();
				String result = welberaBankOperation.writeMacKey(key + chk);
				if (result.startsWith("fail:")) {
					parseErrorInfoAndThrowFailure(result);
				} else {
					postSuccess(callback, getSuccessJSONObject());
				}
			}
		});
	}

	/**
	 * flag must be 0 or 1; 1 turns on the voice prompt asking for the password to be entered
	 * again.
	 */
	public void getPwd(final int flag, final String cardNo, final int timeOut, final ResultCallback callback) {
		outermostOfTask.execute(callback, new ExecuteMainTaskCodeBlock() {
			@Override
			public void execute() throws JSONException, FailureException {
				if (flag != 0 && flag != 1) {
					throw new FailureException("flag错误, 目前flag为: " + flag);
				}
				WelberaBankOperation welberaBankOperation = getOperationWithAutoConnect();
				Task task = new Task();
				task.setType(Task.Operate.GET_PWD_SM4);
				Log.i("modifySocialCardPwdForGF formatCardNo之前", cardNo + "");
				// The card number is formatted before being set on the task; both forms are
				// logged.
				String number = DataFormatUtil.formatCardNo(cardNo);
				Log.i("modifySocialCardPwdForGF formatCardNo之后", number + "");
				task.setCardNo(number);
				task.setIsVoicePromptReEnterPassword(flag == 1);
				String result = welberaBankOperation.getPwdSM4(task, null);
				if (result.startsWith("fail:")) {
					parseErrorInfoAndThrowFailure(result);
				} else {
					postSuccess(callback, getSuccessJSONObject("pwd", result));
				}
			}
		});
	}

	/**
	 * Returns the device MAC for the given data under the key "mac".
	 */
	public void genMac(final String data, final int timeOut, final ResultCallback callback) {
		outermostOfTask.execute(callback, new ExecuteMainTaskCodeBlock() {
			@Override
			public void execute() throws JSONException, FailureException {
				WelberaBankOperation welberaBankOperation = getOperationWithAutoConnect();
				// data is hex-encoded from its default-charset bytes, so "AB" is sent as "4142".
				String result = welberaBankOperation.getMacValue(Util.byte2HexStr(data.getBytes()));
				if (result.startsWith("fail:")) {
					parseErrorInfoAndThrowFailure(result);
				} else {
					postSuccess(callback, getSuccessJSONObject("mac", result));
				}
			}
		});
	}

	/**
	 * Reads device info and extracts a seven-character serial that starts at the first "XY".
	 */
	public void genSN(final int timeOut, final ResultCallback callback) {
		outermostOfTask.execute(callback, new ExecuteMainTaskCodeBlock() {
			@Override
			public void execute() throws JSONException, FailureException {
				WelberaBankOperation welberaBankOperation = getOperationWithAutoConnect();
				Object result = welberaBankOperation.getDeviceInFo("");
				if (result instanceof String) {
					parseErrorInfoAndThrowFailure((String) result);
				} else {
					Bundle bundle = (Bundle) result;
					// Uppercasing first lets a lowercase "xy" match; fewer than seven characters
					// from "XY" to the end makes substring throw, which ends as the generic
					// failure.
					String terminalNumber = bundle.getString("terminalNumber").toUpperCase(Locale.getDefault());
					int index = terminalNumber.indexOf("XY");
					if (index == -1) {
						throw new FailureException("设备序列不存在，请灌入设备序列号!");
					}
					// For "AB-XY12345Z" the index is 3 and the serial is "XY12345".
					postSuccess(callback, getSuccessJSONObject("SN", terminalNumber.substring(index, index + 7)));
				}
			}
		});
	}

	public void cancelPwd(final int timeOut, final ResultCallback callback) {
		cancel(timeOut, callback);
	}

	/**
	 * Starts an optimized signature capture; a String reply is a "fail:<code>" error.
	 */
	public void getESign(final int timeOut, final ResultCallback callback) {
		outermostOfTask.execute(callback, new ExecuteMainTaskCodeBlock() {
			@Override
			public void execute() throws JSONException, FailureException {
				WelberaBankOperation welberaBankOperation = getOperationWithAutoConnect();
				Task task = new Task();
				task.setSignatureType(Task.SignatureType.OPTIMIZED);
				Object result = welberaBankOperation.startSignatureNew(task);
				if (result instanceof String) {
					String errorCodeStr = ((String) result).substring("fail:".length());
					log(errorCodeStr);
					int errorCode = Integer.valueOf(errorCodeStr);
					throw new FailureException(errorCode);
				} else {
					// The captured bitmap is PNG-encoded then Base64-encoded; gestureSign is
					// always sent empty.
					String imageBase64Data = Base64Utils.encode(BitmapUtils.bitmap2PngByteArray((Bitmap) result));
					postSuccess(callback, getSuccessJSONObject("img", imageBase64Data, "gestureSign", ""));
				}
			}
		});
	}

	public void cancelESign(int timeOut, final ResultCallback callback) {
		cancel(timeOut, callback);
	}

	/**
	 * Runs on the calling thread and returns 1 if already connected, 0 after a successful connect,
	 * and 3 on any failure.
	 */
	public int connectBluetooth(int timeOut) {
		try {
			if (isConnected()) {
				return 1;
			}
			getOperationWithAutoConnect();
			return 0;
		} catch (FailureException e) {
			LogUtil.e(TAG, e.getMessage());
			return 3;
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.e(TAG, "执行中出现异常");
			return 3;
		}
	}

	/**
	 * When connected, getOperationWithAutoConnect is still called to get the operation before
	 * stopdevice; either way success is reported.
	 */
	public void cancelBluetooth(int timeOut, final ResultCallback callback) {
		outermostOfTask.execute(callback, new ExecuteMainTaskCodeBlock() {
			@Override
			public void execute() throws JSONException, FailureException {
				if (!isConnected()) {
					postSuccess(callback, getSuccessJSONObject());
				} else {
					WelberaBankOperation welberaBankOperation = getOperationWithAutoConnect();
					welberaBankOperation.stopdevice();
					postSuccess(callback, getSuccessJSONObject());
				}
			}
		});
	}

	/**
	 * Reports "type" as "1" when connected and "2" when not, without opening the device.
	 */
	public void getBlueConnectStatus(int timeOut, final ResultCallback callback) {
		outermostOfTask.execute(callback, new ExecuteMainTaskCodeBlock() {
			@Override
			public void execute() throws JSONException, FailureException {
				if (!isConnected()) {
					postSuccess(callback, getSuccessJSONObject("type", "2"));
				} else {
					postSuccess(callback, getSuccessJSONObject("type", "1"));
				}
			}
		});
	}

	/**
	 * A Success reply ends in success, a String is a "fail:<code>" error, and a byte array is a
	 * card status word that decides the failure message.
	 */
	public void modifyPwd(final String oldPwd, final String newPwd, final String cardNum, final int timeOut, final ResultCallback callback) {
		outermostOfTask.execute(callback, new ExecuteMainTaskCodeBlock() {
			@Override
			public void execute() throws JSONException, FailureException {
				WelberaBankOperation welberaBankOperation = getOperationWithAutoConnect();
				Object result = welberaBankOperation.modifySocialCardPwdForGF(oldPwd, newPwd, cardNum, new Task(timeOut));
				if (result instanceof Success) {
					postSuccess(callback, getSuccessJSONObject());
				} else if (result instanceof String) {
					String errorCodeStr = ((String) result).substring("fail:".length());
					log(errorCodeStr);
					int errorCode = Integer.valueOf(errorCodeStr);
					throw new FailureException(errorCode);
				} else {
					String cardErrorCode = Util.byte2HexStr((byte[]) result);
					if (cardErrorCode == null) {
						LogUtil.e(TAG, "cardErrorCode == null");
						throw new FailureException("修改密码失败");
					} else if ("6983".equals(cardErrorCode)) {
						throw new FailureException("密码被锁定无法修改");
					} else if (cardErrorCode.startsWith("63C")) {
						// For "63C4" the hex digit after "63C" is 4 and 4 / 2 gives 2 remaining
						// attempts; "63CA" gives 10 / 2 = 5.
						int count = Integer.valueOf(cardErrorCode.substring(3, 4), 16) / 2;
						throw new FailureException("修改密码失败, 再失败" + count + "次, 密码将被锁定");
					} else {
						throw new FailureException("修改密码失败, 卡片返回的错误码: " + cardErrorCode);
					}
				}
			}
		});
	}

	/**
	 * The reply list holds the card number bytes at index 0, the sequence data at index 1 and
	 * random data at index 2.
	 */
	public void getSBCardinfo(final int timeOut, final ResultCallback callback) {
		outermostOfTask.execute(callback, new ExecuteMainTaskCodeBlock() {
			@Override
			public void execute() throws JSONException, FailureException {
				WelberaBankOperation welberaBankOperation = getOperationWithAutoConnect();
				Object result = welberaBankOperation.getSocialCardInfoForGF(new Task(timeOut));
				if (result instanceof String) {
					String errorCodeStr = ((String) result).substring("fail:".length());
					log(errorCodeStr);
					int errorCode = Integer.valueOf(errorCodeStr);
					throw new FailureException(errorCode);
				} else {
					List<byte[]> dataList = (List<byte[]>) result;
					byte[] cardSeqByteArray = dataList.get(1);
					// Only the last 8 bytes of the sequence data are kept, giving 16 hex
					// characters.
					String cardSeq = Util.byte2HexStr(ByteUtil.arrayCopy(cardSeqByteArray, cardSeqByteArray.length - 8, 8));
					postSuccess(callback, getSuccessJSONObject(
							"cardSeq", cardSeq,
							"randomData", Util.byte2HexStr(dataList.get(2)),
							"cardnum", new String(dataList.get(0)))
					);
				}
			}
		});
	}

	/**
	 * Returns the random data from the card as hex under "randomData".
	 */
	public void getSBCardRandom(final int timeOut, final ResultCallback callback) {
		outermostOfTask.execute(callback, new ExecuteMainTaskCodeBlock() {
			@Override
			public void execute() throws JSONException, FailureException {
				WelberaBankOperation welberaBankOperation = getOperationWithAutoConnect();
				Object result = welberaBankOperation.getSocialCardRandomDataForGF(new Task(timeOut));
				if (result instanceof String) {
					parseErrorInfoAndThrowFailure((String) result);
				} else {
					String random = Util.byte2HexStr((byte[]) result);
					postSuccess(callback, getSuccessJSONObject("randomData", random));
				}
			}
		});
	}

	/**
	 * A byte-array reply is a card error code, which is logged and reported with a fixed failure
	 * message rather than its code.
	 */
	public void cardVerify(final String authenticationData, final int timeOut, final ResultCallback callback) {
		outermostOfTask.execute(callback, new ExecuteMainTaskCodeBlock() {
			@Override
			public void execute() throws JSONException, FailureException {
				LogUtil.e("authenticationData", authenticationData + "");
				WelberaBankOperation welberaBankOperation = getOperationWithAutoConnect();
				Object result = welberaBankOperation.verifySocialCardForGF(authenticationData, new Task(timeOut));
				if (result instanceof String) {
					parseErrorInfoAndThrowFailure((String) result);
				} else if (result instanceof Success) {
					postSuccess(callback, getSuccessJSONObject());
				} else {
					String cardErrorCode = Util.byte2HexStr((byte[]) result);
					LogUtil.e(TAG, cardErrorCode);
					throw new FailureException("社保卡验证失败");
				}
			}
		});
	}

	/**
	 * Same reply handling as cardVerify, with its own failure message.
	 */
	public void writePwd(final String pwdData, final int timeOut, final ResultCallback callback) {
		outermostOfTask.execute(callback, new ExecuteMainTaskCodeBlock() {
			@Override
			public void execute() throws JSONException, FailureException {
				// 只记录长度, 不记录密码数据本身
				LogUtil.e("pwdData", pwdData == null ? "null" : "length=" + pwdData.length());
				WelberaBankOperation welberaBankOperation = getOperationWithAutoConnect();
				Object result = welberaBankOperation.resetSocialCardPwdOnlineForGF(pwdData, new Task(timeOut));
				if (result instanceof String) {
					parseErrorInfoAndThrowFailure((String) result);
				} else if (result instanceof Success) {
					postSuccess(callback, getSuccessJSONObject());
				} else {
					String cardErrorCode = Util.byte2HexStr((byte[]) result);
					LogUtil.e(TAG, cardErrorCode);
					throw new FailureException("联机重置密码失败");
				}
			}
		});
	}

	/**
	 * Any reply other than a "fail:" String is treated as success.
	 */
	public void resetPwd(final String cCityFlag, final String pwdData, final String cardNum, final int timeOut, final ResultCallback callback) {
		outermostOfTask.execute(callback, new ExecuteMainTaskCodeBlock() {
			@Override
			public void execute() throws JSONException, FailureException {
				WelberaBankOperation welberaBankOperation = getOperationWithAutoConnect();
				Object result = welberaBankOperation.resetSocialCardPwdOfflineForGF(pwdData, cardNum, new Task(timeOut));
				if (result instanceof String) {
					parseErrorInfoAndThrowFailure((String) result);
				} else {
					postSuccess(callback, getSuccessJSONObject());
				}
			}
		});
	}

	/**
	 * Each call fetches the operation from the factory and clears its cancel flag before opening,
	 * so a cancel flag left by an earlier cancel does not stop a new request; a failed open
	 * becomes a FailureException.
	 */
	private WelberaBankOperation getOperationWithAutoConnect() throws FailureException {
		WelberaBankOperation welberaBankOperation = WelberaBankOperationFactory.createOpration(mContext, WelberaBankOperationFactory.VI218);
		welberaBankOperation.setCancel(false);
		boolean isOpen = welberaBankOperation.openBlue();
		if (isOpen) {
			return welberaBankOperation;
		} else {
			throw new FailureException("连接设备失败");
		}
	}

	/**
	 * Checks the link state only and does not try to open it.
	 */
	private boolean isConnected() {
		WelberaBankOperation welberaBankOperation = WelberaBankOperationFactory.createOpration(mContext, WelberaBankOperationFactory.VI218);
		return welberaBankOperation.isConnected();
	}

	/**
	 * Owns the dispatch of request blocks and of cancels through mThreadManager, mapping
	 * exceptions to failure callbacks.
	 */
	private class OutermostOfTask {
		/**
		 * Reports exactly one result per posted task: code 3 if the runnable was cancelled before
		 * it ran, otherwise the block's own result or a failure mapped from its exception.
		 */
		public void execute(final ResultCallback callback, final ExecuteMainTaskCodeBlock processCallback) {
			boolean isPostSuccess = mThreadManager.post(new MyRunnable() {
				@Override
				public void run() {
					// isCancel belongs to MyRunnable; a cancelled task never runs its block.
					if (isCancel) {
						postError(callback, getFailureJSONObject(3));
					} else {
						try {
							processCallback.execute();
						} catch (FailureException e) {
							postError(callback, getFailureJSONObject(e.getMessage(), e.getErrorCode()));
						} catch (InterruptedRuntimeException e) {
							postError(callback, getFailureJSONObject(3));
						} catch (Exception e) {
							e.printStackTrace();
							postError(callback, getFailureByExceptionJSONObject());
						}
					}
				}
			});
			// Code 28 is the answer when the thread manager does not accept the task.
			if (!isPostSuccess) {
				postError(callback, getFailureJSONObject(28));
			}
		}

		/**
		 * The cancel runnable goes to mThreadManager.cancel and then sends the device a cancel
		 * command and reports how it went.
		 */
		public void cancel(final int timeout, final ResultCallback callback) {
			mThreadManager.cancel(new MyRunnable() {
				@Override
				public void run() {
					Object result = execCancelCommand(timeout);
					// The "success" string from execCancelCommand is the only success case; a
					// FailureException keeps its message and code.
					if (result instanceof String) {
						postSuccess(callback, getSuccessJSONObject());
					} else if (result instanceof FailureException) {
						FailureException exception = (FailureException) result;
						postError(callback, getFailureJSONObject(exception.getMessage(), exception.getErrorCode()));
					} else {
						postError(callback, getFailureByExceptionJSONObject());
					}
				}
			});
		}

		/**
		 * Returns "success", a FailureException or another Exception instead of throwing, so the
		 * caller can pick the callback; a null timeout sends a null task.
		 */
		private Object execCancelCommand(Integer timeout) {
			// Only an InterruptedRuntimeException is swallowed, and the whole connect-and-cancel
			// sequence is then tried again until another outcome occurs.
			while (true) {
				try {
					WelberaBankOperation welberaBankOperation = getOperationWithAutoConnect();
					Task task = null;
					if (timeout != null) {
						task = new Task();
						task.setTimeoutPeriod(timeout);
					}
					boolean result = welberaBankOperation.cancelCommd(task);
					if (result) {
						return "success";
					} else {
						throw new FailureException("取消失败");
					}
				} catch (FailureException e) {
					return e;
				} catch (InterruptedRuntimeException ignored) {
				} catch (Exception e) {
					e.printStackTrace();
					return e;
				}
			}
		}
	}

	/**
	 * Message lookup is delegated to WelberaPeripheral with both the code and the caller's
	 * message.
	 */
	private static String getErrorMessage(int errorCode, String jSMsg) {
		return WelberaPeripheral.getErrorMessage(errorCode, jSMsg);
	}

	private void log(String msg) {
		LogUtil.e(TAG, msg);
	}

	/**
	 * Builds a status "0" object; with a code it adds errorCode and takes msg from
	 * getErrorMessage, without one it uses msg as given, and it returns null if building fails.
	 */
	public static JSONObject getFailureJSONObject(String msg, Integer errorCode) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("status", "0");
			if (errorCode != null) {
				jsonObject.put("errorCode", errorCode);
				jsonObject.put("msg", getErrorMessage(errorCode, msg));
			} else {
				jsonObject.put("msg", msg);
			}
			return jsonObject;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Failure with only a message and no errorCode field.
	 */
	static JSONObject getFailureJSONObject(String msg) {
		return getFailureJSONObject(msg, null);
	}

	/**
	 * Failure with only a code; the message comes from getErrorMessage with a null message.
	 */
	private static JSONObject getFailureJSONObject(int errorCode) {
		return getFailureJSONObject(null, errorCode);
	}

	/**
	 * Fixed message used when an unexpected exception ends a task or a cancel.
	 */
	private static JSONObject getFailureByExceptionJSONObject() {
		return getFailureJSONObject("执行失败, 请重试");
	}

	/**
	 * args must alternate name and value, with each name a String; ("pwd", "x") adds pwd = "x"
	 * next to status "1".
	 */
	private static JSONObject getSuccessJSONObject(Object... args) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("status", "1");
			// An odd count or a non-String name throws inside the try, and null is returned.
			for (int i = 0; i < args.length; i += 2) {
				String name = (String) args[i];
				Object value = args[i + 1];
				jsonObject.put(name, value);
			}
			Log.d(TAG, "success fields: " + jsonObject.names());
			return jsonObject;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The cancel entry points (cancelReadICCard, cancelReadCardInfo, cancelPwd, cancelESign) all
	 * lead here.
	 */
	private void cancel(int timeout, final ResultCallback callback) {
		outermostOfTask.cancel(timeout, callback);
	}

	/**
	 * Assumes the "fail:" prefix and strips its five characters, so "fail:7" throws a
	 * FailureException with code 7.
	 */
	private void parseErrorInfoAndThrowFailure(String result) throws FailureException {
		String errorCodeStr = result.substring("fail:".length());
		log(errorCodeStr);
		int errorCode = Integer.valueOf(errorCodeStr);
		throw new FailureException(errorCode);
	}
}
