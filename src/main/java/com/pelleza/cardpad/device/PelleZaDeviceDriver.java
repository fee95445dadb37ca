/*
 * Adapts the device interface to a card-reader library: connecting, disconnecting and writing keys
 * are synchronous calls on the instance from Vi218.getInstance and return 0 or -1, while each read
 * request stores the caller's listener, builds a new WelberaPeripheral and queues a Task whose
 * operation chooses what the device does. Every queued task shares the same two callback fields,
 * so results come back through onSucceed or onError. Those callbacks turn the result Bundle into a
 * JSONObject and pass it to whichever listener was stored last. getIDCardInfo stores the photo
 * path before queuing its task because the success handler reads it when the reply arrives.
 */
package com.pelleza.cardpad.device;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.melvitix.jsunion.common.peripheral.BankCardInfoBean;
import com.melvitix.jsunion.common.peripheral.ForeignerIdentityBean;
import com.melvitix.jsunion.common.peripheral.IdentityInfoBean;
import com.melvitix.jsunion.common.peripheral.Task;
import com.welbera.device.WelberaPeripheral;
import com.welbera.interfaces.implement.Vi218;
import com.welbera.utils.States;
import com.welbera.utils.Util;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PelleZaDeviceDriver implements MitPeripheralEquipment {
	private Context context;
	private WelberaPeripheral welbera;
	// 自定义任务
	private Task task;
	/**
	 * Listener of the most recent request; each request method overwrites it and both task
	 * callbacks report only to it.
	 */
	private CilpRetrunListener mCilpRetrunListener;
	/**
	 * Suffix for the bank-card keys in the "1000" reply branch; only the two chip-card reads set
	 * it, so after getRFCardInfo the card number arrives under "cardNo_RF".
	 */
	private String bankCardType = "IC";
	/**
	 * Outcome of fillKey, holding the 0 or -1 returned by the key writers.
	 */
	private int result;
	/**
	 * Destination the ID photo is copied to; onSucceed reads it when the ID reply arrives.
	 */
	private String IDPhotoPath;
	public PelleZaDeviceDriver(Context context) {
		this.context = context;
	}

	@Override
	public int connectDevice(Context context, String name) {
		// A null name skips the Bluetooth lookup and uses the no-argument openBlue.
		if (name == null) {
			Vi218 vi218 = Vi218.getInstance(context);
			return vi218.openBlue() ? 0 : -1;
		} else
		{
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
					.getDefaultAdapter();
			// A disabled adapter returns -1 at once, without asking the device to open.
			if(!mBluetoothAdapter.isEnabled())
			{
				return -1;
			}
			// 获取已配对设备
			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
					.getBondedDevices();
			// Stays null when no bonded device has exactly this name (equals is case-sensitive),
			// and is then passed on to openBlue as null.
			String bluetoothAddress = null;
			if (pairedDevices.size() > 0) {
				for (BluetoothDevice device : pairedDevices) {
					if (name.equals(device.getName())) {
						bluetoothAddress = device.getAddress();
						break;
					}
				}
			}
			Vi218 vi218 = Vi218.getInstance(context);
			return vi218.openBlue(bluetoothAddress) ? 0 : -1;
		}
	}
	
	@Override
	public int disconnectDevice() {
		Vi218 vi218 = Vi218.getInstance(context);
		return vi218.stopdevice() ? 0: -1;
	}
	

	@Override
	public void getICCardInfo(CilpRetrunListener callBack) {
		bankCardType = "IC";
		mCilpRetrunListener = callBack;
		welbera = new WelberaPeripheral(context);
		// The success and error callbacks here are the shared fields, so the reply is decoded by
		// onSucceed's retcode branches.
		task = new Task(Task.Operate.READ_IC_CARD, mISucceedCallback, mIErrorCallback);
		welbera.addTask(task);
	}

	@Override
	public void getRFCardInfo(CilpRetrunListener callBack) {
		// Differs from getICCardInfo only in this suffix; the queued operation is the same.
		bankCardType = "RF";
		mCilpRetrunListener = callBack;
		welbera = new WelberaPeripheral(context);
		task = new Task(Task.Operate.READ_IC_CARD, mISucceedCallback, mIErrorCallback);
		welbera.addTask(task);
	}
	@Override
	public void get55fieldInfo(int cardtype, CilpRetrunListener callBack) {
		mCilpRetrunListener = callBack;
		welbera = new WelberaPeripheral(context);
		// Its reply is decoded by the GET_ARQC_SUCCESS branch, which returns field55, card number,
		// sequence number and track 2.
		task = new Task(Task.Operate.GET_ARQC, mISucceedCallback, mIErrorCallback);
		welbera.addTask(task);
	}
	@Override
	public void execARPCScript(int cardtype, String APDU, String trAppData, CilpRetrunListener callBack) {
		mCilpRetrunListener = callBack;
		welbera = new WelberaPeripheral(context);
		task = new Task(Task.Operate.WRITE_ARPC, mISucceedCallback, mIErrorCallback);
		// The APDU string becomes the task's ARPC value; the "25000" reply branch returns the
		// script result as outField55.
		task.setArpcValue(APDU);
		welbera.addTask(task);
	}

	@Override
	public void getMagCardInfo(CilpRetrunListener callBack) {
		mCilpRetrunListener = callBack;
		welbera = new WelberaPeripheral(context);
		task = new Task(Task.Operate.READ_MAGNETISM, mISucceedCallback, mIErrorCallback);
		welbera.addTask(task);
	}

	@Override
	public void getIDCardInfo(String IDPhotoPath, CilpRetrunListener callBack) {
		// Stored before the task is queued so the copy step in onSucceed has a target.
		this.IDPhotoPath = IDPhotoPath;
		mCilpRetrunListener = callBack;
		welbera = new WelberaPeripheral(context);
		task = new Task(Task.Operate.READ_ID_FINGER, mISucceedCallback, mIErrorCallback);
		welbera.addTask(task);
	}

	@Override
	public void getHWScreen(String picture, CilpRetrunListener callBack) {
		// Fails synchronously on the calling thread through the given callBack, without touching
		// the device or the stored listener.
		Log.e("PelleZa", "未启用该功能");
		// raise error message.
		JSONObject erroObject = new JSONObject();
		String msg = "未启用该功能";
		try {
			erroObject.put("MSG", msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		callBack.onFailure(erroObject);		
	}
	


	@Override
	public void getPasswd(int type, String parameter, CilpRetrunListener callBack) {
		mCilpRetrunListener = callBack;
		welbera = new WelberaPeripheral(context);
		// Type 0 reads with the card number passed in parameter; type 1 reads the password without
		// it.
		if(type==0){
			task = new Task(Task.Operate.READ_TRACK_ENCREPT_PWD, mISucceedCallback, mIErrorCallback);
			task.setCardNo(parameter);
		}
		else if(type==1){
			task = new Task(Task.Operate.READ_PASSWORD, mISucceedCallback, mIErrorCallback);
		}
		welbera.addTask(task);
		
	}

	@Override
	public void getFingerprint(CilpRetrunListener callBack) {
		mCilpRetrunListener = callBack;
		welbera = new WelberaPeripheral(context);
		task = new Task(Task.Operate.FINGERPRINT, mISucceedCallback, mIErrorCallback);
		welbera.addTask(task);
		}
	
	@Override
	public int fillKey(int type, String key) {
		// Type 0 writes the main key and type 1 updates the work key.
		if(type == 0){
			//写入主密钥
			result = writeMainKey(key);
		}else if(type == 1){
			result = updateWorkKey(key);
		}	
		return result;
	}
	
	 public int writeMainKey(String MainKey){
		 Vi218 vi218 = Vi218.getInstance(context); 
		 // The key goes to the device as getBytes() in the platform default charset, and only a
		 // reply equal to the fixed success text gives 0.
		 String result = vi218.writeMainKey(MainKey.getBytes());
		 return result.equals("更新成功") ? 0 :-1;
	 }
	 
	 public int updateWorkKey(String WorkKey) {
		 Vi218 vi218 = Vi218.getInstance(context); 
		 String result = vi218.updateWorkKey(WorkKey.getBytes());
		 return result.equals("更新成功") ? 0 :-1;
	 }

	 @Override
	 public void getUDID(CilpRetrunListener callBack) {
		 mCilpRetrunListener = callBack;
		 welbera = new WelberaPeripheral(context);
		 task = new Task(Task.Operate.DEVICE_SERIALNUMBER, mISucceedCallback, mIErrorCallback);
		 welbera.addTask(task);
	 }
	/**
	 * 成功的回调
	 */
	Task.ISucceedCallback mISucceedCallback = new Task.ISucceedCallback() {
		// Chooses a mapping by the "retcode" string; each branch reads the "data" parcelable or a
		// string extra into fixed keys. A retcode matching no branch still calls onSuccess with an
		// empty object, while any exception thrown while building, such as a failed cast or a null
		// field, calls onFailure with MSG instead.
		@Override
		public void onSucceed(Bundle bundle) {
			// 组装信息返回
			JSONObject successData = new JSONObject();
			String statecode = bundle.getString("retcode");
			try {
				// 读状态为：2000，是身份证信息
				if ("2000".equals(statecode)) {
					// Data in a "2000" reply that is not an IdentityInfoBean is cast to
					// ForeignerIdentityBean in the else branch.
					if(bundle.getParcelable("data")instanceof IdentityInfoBean)
					{
						IdentityInfoBean idcardInfo = ((IdentityInfoBean) bundle.getParcelable("data"));
						successData.put("IDcardName", idcardInfo.fullName);
						successData.put("IDcardNo", idcardInfo.idNo);
						// Sex value 1 maps to the first label and every other value to the second.
						successData.put("IDsex", idcardInfo.sex == 1 ? "男" : "女");
						successData.put("IDnation", idcardInfo.nation);
						// Dates are parsed as yyyyMMdd, so a birthday "19900115" becomes
						// "1990-01-15", and begin "20200101" with end "20300101" gives the
						// validity "2020.01.01-2030.01.01".
						successData.put("IDbirth",changeDateStyle(idcardInfo.birthday , "yyyy-MM-dd"));
						successData.put("IDaddr", idcardInfo.idAddr);
						successData.put("IDissuer", idcardInfo.idOrg);
						successData.put(
								"IDvalidity", changeDateStyle(idcardInfo.beginDate , "yyyy.MM.dd") + "-"
										+ changeDateStyle(idcardInfo.endDate , "yyyy.MM.dd"));
						successData.put("IDcardFingerprint", idcardInfo.fingerInfo);
						try {
							// The photo is read from this fixed file under external storage and
							// copied to the caller's path.
							File file = new File(Environment.getExternalStorageDirectory() + "/wltlib" + "/zp.bmp");
							File dirfile = new File(PelleZaDeviceDriver.this.IDPhotoPath);
							// The parent directory is cut at the last "/"; a path with no "/"
							// makes lastIndexOf -1 so substring throws, and a null path throws
							// too, both landing in the fallback below.
							File filedir=new File(PelleZaDeviceDriver.this.IDPhotoPath.substring(0, PelleZaDeviceDriver.this.IDPhotoPath.lastIndexOf("/")));
							if(!filedir.exists()){filedir.mkdirs();}
							Util.copyFile(file, dirfile);
							successData.put("IDPhotoPath", PelleZaDeviceDriver.this.IDPhotoPath);
							Log.e("12345667", PelleZaDeviceDriver.this.IDPhotoPath);
						} catch (Exception  e) {
							// On any copy failure the fixed source path is returned instead of the
							// requested one.
							successData.put("IDPhotoPath", Environment.getExternalStorageDirectory() + "/wltlib" + "/zp.bmp");// 实际路径，读取本地图片的路径
						}

					}
					else{
						ForeignerIdentityBean idcardInfo = ((ForeignerIdentityBean) bundle.getParcelable("data"));
							successData.put("IDcardName", idcardInfo.CNName);
							successData.put("IDcardVersion", idcardInfo.cardVersion);
							successData.put("IDcardFlag", idcardInfo.cardTypeFlag);
							successData.put("EnglishName", idcardInfo.ENName);
							successData.put("IDcardNo", idcardInfo.cardId);
							successData.put("IDsex", idcardInfo.sex == 1 ? "男" : "女");
							successData.put("IDnation", idcardInfo.country);
							successData.put("IDbirth", changeDateStyle(idcardInfo.birthday , "yyyy-MM-dd"));
							// This card type gives no address, so it is empty, and the issuer is a
							// fixed string.
							successData.put("IDaddr", "");
							successData.put("IDissuer", "公安部");
							successData.put(
						"IDvalidity", changeDateStyle(idcardInfo.startDate , "yyyy.MM.dd") + "-"
								+ changeDateStyle(idcardInfo.endDate , "yyyy.MM.dd"));
							try {
								File file = new File(Environment.getExternalStorageDirectory() + "/wltlib" + "/zp.bmp");
								File dirfile = new File(PelleZaDeviceDriver.this.IDPhotoPath);
								File filedir=new File(PelleZaDeviceDriver.this.IDPhotoPath.substring(0, PelleZaDeviceDriver.this.IDPhotoPath.lastIndexOf("/")));
								if(!filedir.exists()){filedir.mkdirs();}
								Util.copyFile(file, dirfile);
								successData.put("IDPhotoPath", PelleZaDeviceDriver.this.IDPhotoPath);
							} catch (Exception  e) {
								successData.put("IDPhotoPath", Environment.getExternalStorageDirectory() + "/wltlib" + "/zp.bmp");// 实际路径，读取本地图片的路径
							}
					}
				}
				// 读状态为：1000，是借贷记卡信息
				else if ("1000".equals(statecode)) {
					BankCardInfoBean bankcardinfo = ((BankCardInfoBean) bundle.getParcelable("data"));
					// Fields the reader does not supply are filled with the text "null", not a
					// JSON null.
					successData.put("cardNo_"+bankCardType, bankcardinfo.cardNo);
					successData.put("holderName_"+bankCardType, "null");
					successData.put("holderIDType_"+bankCardType, "null");
					successData.put("holderID_"+bankCardType, "null");
					// A null track 1 becomes the text "null", whereas a null track 2 passed to
					// JSONObject.put removes that key instead.
					successData.put("track1_"+bankCardType, bankcardinfo.oneMagneticTrack==null?"null":bankcardinfo.oneMagneticTrack);
					successData.put("track2_"+bankCardType, bankcardinfo.twoMagneticTrack);
					successData.put("expireDate_"+bankCardType, "null");
					successData.put("panSequenceNo_"+bankCardType,bankcardinfo.ICSerialNumber);
					successData.put("singleLimit_"+bankCardType, "null");
					successData.put("balance_"+bankCardType, "null");
					successData.put("balanceUpLimit_"+bankCardType, "null");
					successData.put("currencyCode_"+bankCardType, "null");
				}
				else if ("3000".equals(statecode)) {
					BankCardInfoBean bankcardinfo = ((BankCardInfoBean) bundle.getParcelable("data"));
					successData.put("cardNo_Mag", bankcardinfo.cardNo);
					successData.put("track2_Mag", bankcardinfo.twoMagneticTrack);
					successData.put("track3_Mag", bankcardinfo.threeMagneticTrack==null?"null":bankcardinfo.threeMagneticTrack);
				}else if (States.GET_ARQC_SUCCESS.equals(statecode)) {
					BankCardInfoBean bankcardinfo = ((BankCardInfoBean) bundle
							.getParcelable("data"));
					// The same ICChipData value is returned under both field55 and trAppData.
					successData.put("field55",bankcardinfo.ICChipData);
					successData.put("cardNo",bankcardinfo.cardNo);
					successData.put("panSeqNo",bankcardinfo.ICSerialNumber);
					successData.put("track2",bankcardinfo.twoMagneticTrack);
					successData.put("trAppData", bankcardinfo.ICChipData);
				}
				else if ("13000".equals(statecode)) 
				{ 
					// The "13000" and "4000" replies are handled alike, each returning the
					// "password" extra.
					String mPassword = bundle.getString("password");
					successData.put("password", mPassword);
					}
				else if ("4000".equals(statecode)) 
				{
					String mPassword = bundle.getString("password");
					successData.put("password", mPassword);
				}
				else if ("25000".equals(statecode)) {
					String ScriptResult = bundle.getString("ScriptResult");
					// Status is always 0 in this branch; failures arrive through onError.
					successData.put("status", 0);
					successData.put("outField55", ScriptResult);
				}else if("12000".equals(statecode))
				{
					successData.put("SMG", "写入成功");
				}
				else if("6000".equals(statecode))
				{
					String fingerprintfeature = bundle.getString("fingerprintfeature");
					successData.put("FINGERPRINT", "指纹获取成功");
					successData.put("fingerprint", fingerprintfeature);
				}
				else if("11000".equals(statecode))
				{
					successData.put("UPDATEWORKKEY", "更新工作密钥");
				}
				else if("15000".equals(statecode))
				{
					successData.put("UDID", bundle.getString("deviceSerialNumber"));
				}
			} catch (Exception e) {
				// Guarded separately so a failing put still reaches onFailure.
				try {
					successData.put("MSG", "获取失败");
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				mCilpRetrunListener.onFailure(successData);
				// Returning here keeps the listener from also receiving onSuccess.
				return;
			}
			mCilpRetrunListener.onSuccess(successData);

		}
	};
	/**
	 * 失败的回调
	 */
	Task.IErrorCallback mIErrorCallback = new Task.IErrorCallback() {
		@Override
		public void onError(Bundle errorBundle) {
			// 组装信息返回
			JSONObject erroObject = new JSONObject();
			// 错误代码
			int errorCode = errorBundle.getInt("errorCode");
			// getInt yields 0 when "errorCode" is absent, and 0 falls to the default message.
			String msg = getErrorMessage(errorCode);
			try {
				erroObject.put("MSG", msg);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mCilpRetrunListener.onFailure(erroObject);

		}
	};

	/**
	 * Maps library error codes to message text; codes 3 and 7 share one message, and code 5 gives
	 * the same text as any unlisted code.
	 */
	private String getErrorMessage(int errorCode) {
		String message = "";
		switch (errorCode)
		{
			case 2:
					message = "与设备连接失败";
					break;
			case 7:
					message = "用户取消";
					break;
			case 3:
					message = "用户取消";
					break;
			case 5:
					message = "获取失败";
					break;
			case 21:
					message = "没有插入IC卡";
					break;
			case 22:
					message = "设备不支持接口";
					break;
			case 23:
					message = "文件解析错误";
					break;
			case 24:
					message = "数据解析错误";
					break;
			case 1:
					message = "请求超时";
					break;
			case 9:
					message = "主密钥不存在";
					break;
			case 8:
					message = "工作密钥长度不对！";
					break;
			case 6:
					message = "密码长度不对";
					break;
			case 19:
					message = "公钥不存在";
					break;
			default:
				message = "获取失败";
				break;
		}
		return message;
	}
	
	@SuppressLint("SimpleDateFormat")
	private String changeDateStyle(String time,String type) {
		// The literal "长期" gives an empty string, so a validity starting "20200101" with that end
		// date reads "2020.01.01-"; a null time throws here and onSucceed reports failure.
		if (time.equals("长期")) {
			return "";
		}
		SimpleDateFormat myFmt = new SimpleDateFormat("yyyyMMdd");
		try {
			Date date = myFmt.parse(time);
			SimpleDateFormat myFmt_ = new SimpleDateFormat(type);
			return myFmt_.format(date);
		} catch (ParseException e) {
			// Text that does not parse as yyyyMMdd is returned unchanged.
			return time;
		}
	}
}
