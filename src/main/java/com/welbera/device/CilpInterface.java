/*
 * Wraps a card, ID-card, fingerprint and PIN-pad peripheral behind a two-step API. First a setter
 * stores the listener and any key, card number or length in fields. Then start(task) maps the task
 * constant to a Task operation, copies those fields into it and queues it on a new
 * WelberaPeripheral. Results come back through mISucceedCallback, which turns the Bundle's retcode
 * into JSON with status 1, or through mIErrorCallback, which maps errorCode to a message with
 * status 0; both report to the one stored listener. The getCurKeyFlag, getPublickeySM2(),
 * writeWorkkeySM4(String) and putRSAKey methods instead call Vi218 directly, and any reply
 * starting with "fail:" becomes null or false.
 */
package com.welbera.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Base64;

import com.melvitix.jsunion.common.peripheral.BankCardInfoBean;
import com.melvitix.jsunion.common.peripheral.IdentityInfoBean;
import com.melvitix.jsunion.common.peripheral.Task;
import com.melvitix.jsunion.common.peripheral.Task.Operate;
import com.welbera.interfaces.implement.Vi218;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CilpInterface {
	/* 读IC*/
	public static final int CRAD_SEARCH_IC = 100;
	/* 读磁条*/
	public static final int CRAD_SEARCH_MS = 101;
	/* 读身份证*/
	public static final int IDCARD = 102;
	/* 获取指纹特征码*/
	public static final int FINFERGET = 103;
	/* 获取密码*/
	public static final int RSAPWD = 104;
	/* 写公钥*/
	public static final int PUBLICKEY = 105;
	/* 获取公钥SM2*/
	public static final int GET_PUBLICKEY_SM2 = 106;
	/* 下载工作密钥（SM4)*/
	public static final int WIRETE_WORKKEY_SM4 = 107;
	/* 获取数据密码密文(SM4）*/
	public static final int GET_PWD_SM4 = 108;
	/* 下载主密钥（SM4）*/
	public static final int WRITE_MAINKEY_SM4 = 109;
	/* 更新主密钥（SM4）*/
	public static final int UPDATE_MAINKEY_SM4 = 110;
	/* 更新工作密钥（SM4）*/
	public static final int UPDATE_WORKKEY_SM4 = 111;
	/* 写入MAC认证密钥*/
	public static final int WRITE_MAC_KEY = 112;
	/* 获取MAC脉动值密文*/
	public static final int GET_MAC_VALUE = 113;
	/* 获取指纹特征码Base64*/
	public static final int FINFERGET_BASE64 = 114;
	/* 获取密码*/
	public static final int PWD = 115;
	/* 获取设备编号*/
	public static final int DEVICE_SERIAL_NUMBER = 116;
	/**
	 * 交易成功和失败的回调
	 */
	public interface CilpRetrunListener{
		/**
		 * Gets status 1, MSG and the fields added for the retcode; a retcode that no branch
		 * matches yields only status and MSG.
		 */
		public abstract void onSuccess(JSONObject json);
		/**
		 * Gets status 0 and MSG, either from the error callback or when a JSONException interrupts
		 * building a success result.
		 */
		public abstract void onFailure(JSONObject json);
	}
	
	/******************系统所需对象变量************************/
	private CilpRetrunListener mCilpRetrunListener;
	/**
	 * The value "0", after trim, selects READ_RSA_PWD with cardNo; any other value keeps
	 * READ_PWD_AHNX.
	 */
	private String pwdFlag;
	private String cardNo;
	private Handler handler;
	private Context ctx;
	/**
	 * Replaced on every start, so it refers to the peripheral of the latest request only.
	 */
	private WelberaPeripheral welbera;
	private String publicKey;
	/**
	 * Shared by writeWorkkeySM4 and updateWorkkeySM4, so whichever ran last decides what
	 * WIRETE_WORKKEY_SM4 or UPDATE_WORKKEY_SM4 sends.
	 */
	private String work_key_sm4;
	private String main_key_sm4;
	/**
	 * Written by updateMainkeySM4, updateWorkkeySM4 and writeMacKey alike, so the matching setter
	 * should run right before start to avoid sending another request's check value.
	 */
	private String checkValue;
	private String mackey;
	private String value;
	/**
	 * Kept apart from cardNo so getPwdSM4 and getRSAPwd do not overwrite each other's card number.
	 */
	private String cardNo_SM4;
	/**
	 * Stays 0 until getPwd sets it, and only the PWD case reads it.
	 */
	private int pwdlen;
	/*****************初始化***********************************/
	public CilpInterface(Context ctx){
		// Passes a null handler, so the Handler is created on the calling thread.
		this(ctx, null);
	}

	/**
	 * A null handler is replaced with a Handler bound to the calling thread, which must have a
	 * Looper.
	 */
	public CilpInterface(Context ctx,Handler handler)
	{
		this.ctx = ctx;
		if (handler != null){
			this.handler = handler;
		} else{
			this.handler = new Handler();
		}
	}
	
	/**
	 * Every call builds a new WelberaPeripheral and keeps only the latest one, so cancleClip can
	 * only cancel the most recent start. The matching setter (getPwd, getRSAPwd, writeMacKey and
	 * so on) must run first, because each case reads the fields those setters store. A task code
	 * outside the constants queues nothing and never calls the listener.
	 */
	public void start(int task) {
		welbera = new WelberaPeripheral(ctx,handler);
		
		Task t=null;
		switch (task) {
			case CRAD_SEARCH_IC:
				t = new Task(Operate.READ_IC_CARD, mISucceedCallback, mIErrorCallback);
				welbera.addTask(t);
				break;
			case CRAD_SEARCH_MS:
				t = new Task(Operate.READ_MAGNETISM, mISucceedCallback, mIErrorCallback);
				welbera.addTask(t);
				break;
			case IDCARD:
				t = new Task(Operate.READ_IDENTITY, mISucceedCallback, mIErrorCallback);
				welbera.addTask(t);
				break;
			case FINFERGET:
	
				t = new Task(Operate.FINGERPRINT, mISucceedCallback, mIErrorCallback);
				welbera.addTask(t);
				break;
			case RSAPWD:
				// READ_PWD_AHNX is built as the default and replaced only on the "0" flag; for
				// example " 0 " trims to "0" and picks the RSA path, which alone carries the card
				// number.
				t = new Task(Operate.READ_PWD_AHNX, mISucceedCallback, mIErrorCallback);
				if (pwdFlag.trim().equals("0")) {
					t = new Task(Operate.READ_RSA_PWD, mISucceedCallback, mIErrorCallback);
					t.setCardNo(cardNo);
				}
				
				welbera.addTask(t);
				break;
			case PUBLICKEY:
				t = new Task(Operate.RSA_PUBLIC_KEY, mISucceedCallback, mIErrorCallback);
				t.setPublicKey(publicKey);
				welbera.addTask(t);
				break;
			case GET_PUBLICKEY_SM2:
				t = new Task(Operate.GET_PUBLICKEY_SM2, mISucceedCallback, mIErrorCallback);
				welbera.addTask(t);
				break;
			case WIRETE_WORKKEY_SM4:
				t = new Task(Operate.WRITE_WORKKEY_SM4, mISucceedCallback, mIErrorCallback);
				// The SM4 key travels in the Task's public-key slot, as do the main key and the
				// MAC input data below.
				t.setPublicKey(work_key_sm4);
				welbera.addTask(t);
				break;
			case GET_PWD_SM4:
				t = new Task(Operate.GET_PWD_SM4, mISucceedCallback, mIErrorCallback);
				t.setCardNo(cardNo_SM4);
				welbera.addTask(t);
				break;
			case WRITE_MAINKEY_SM4:
				t = new Task(Operate.WRITE_MAINKEY_SM4, mISucceedCallback, mIErrorCallback);
				t.setPublicKey(main_key_sm4);
				welbera.addTask(t);
				break;
			case UPDATE_MAINKEY_SM4:
				t = new Task(Operate.UPDATE_SM4_MAINKEY, mISucceedCallback, mIErrorCallback);
				// Update operations hand the key and its check value to the Task together in one
				// call.
				t.setPublicKeyAndCheckValue(main_key_sm4,checkValue);
				welbera.addTask(t);
				break;
			case UPDATE_WORKKEY_SM4:
				t = new Task(Operate.UPDATE_WORKKEY_SM4, mISucceedCallback, mIErrorCallback);
				t.setPublicKeyAndCheckValue(work_key_sm4,checkValue);
				welbera.addTask(t);
				break;
			case WRITE_MAC_KEY:
				t = new Task(Operate.WRITE_MACKEY, mISucceedCallback, mIErrorCallback);
				t.setPublicKeyAndCheckValue(mackey,checkValue);
				welbera.addTask(t);
				break;
			case GET_MAC_VALUE:
				t = new Task(Operate.GET_MAC_VALUE, mISucceedCallback, mIErrorCallback);
				// The data for the MAC calculation is passed through setPublicKey, not a separate
				// setter.
				t.setPublicKey(value);
				welbera.addTask(t);
				break;
			case FINFERGET_BASE64:
				t = new Task(Operate.FINGERPRINT_BASE64, mISucceedCallback, mIErrorCallback);
				welbera.addTask(t);
				break;
			case PWD:
				t = new Task(Operate.READ_PASSWORD, mISucceedCallback, mIErrorCallback);
				t.setPwdLength(pwdlen);
				welbera.addTask(t);
				break;
			case DEVICE_SERIAL_NUMBER:
				t = new Task(Operate.DEVICE_SERIALNUMBER, mISucceedCallback, mIErrorCallback);
				welbera.addTask(t);
				break;	
		}
		
	}
	
	/**
	 * 获取设备序列号
	 */
	public void getSerialNumber(CilpRetrunListener listener){
		// Only records the listener; the request itself is issued by start(DEVICE_SERIAL_NUMBER).
		this.mCilpRetrunListener = listener;
	}
	/**
	 * 获取IC卡信息
	 */
	public void getICCardInfo(CilpRetrunListener listener){
		this.mCilpRetrunListener = listener;
	}
	
	/**
	 * 获取磁条卡信息
	 */
	public void getMSCardInfo(CilpRetrunListener listener){
		this.mCilpRetrunListener = listener;
	}
	/**
	 * 获取密码
	 */
	public void getPwd(int pwdlen,CilpRetrunListener listener){
		// The listener is stored on the instance, so a later setter call also redirects the
		// callbacks of a request that is still pending.
		this.mCilpRetrunListener = listener;
		this.pwdlen = pwdlen;
	}
	/**
	 * 获取身份证信息
	 */
	public void getIDcardInfo(CilpRetrunListener listener){
		this.mCilpRetrunListener = listener;
	}
	
	/**
	 * 获取指纹值
	 */
	public void getFingerCode(CilpRetrunListener listener){
		this.mCilpRetrunListener = listener;
	}
	
	/**
	 * 获取指纹值
	 */
	public void getFingerBase64(CilpRetrunListener listener){
		this.mCilpRetrunListener = listener;
	}
	
	/**
	 * 获取SM2公钥
	 */
	public void getPublickeySM2(CilpRetrunListener listener){
		this.mCilpRetrunListener = listener;
	}
	
	/**
	 * 下载工作密钥（SM4）
	 */
	public void writeWorkkeySM4(String workkey,CilpRetrunListener listener){
		this.mCilpRetrunListener = listener;
		this.work_key_sm4 = workkey;
	}
	
	/**
	 * 下载主密钥（SM4）
	 */
	public void writeMainkeySM4(String mainkey,CilpRetrunListener listener){
		this.mCilpRetrunListener = listener;
		this.main_key_sm4 = mainkey;
	}
	
	/**
	 * 写入MAC认证密钥
	 */
	public void writeMacKey(String mackey,String checkValue,CilpRetrunListener listener){
		this.mCilpRetrunListener = listener;
		this.mackey = mackey;
		this.checkValue = checkValue;
	}
	
	/**
	 * 计算MAC脉动值密文
	 */
	public void getMacValue(String value,CilpRetrunListener listener){
		this.mCilpRetrunListener = listener;
		this.value = value;
	}

	/**
	 * 更新主密钥（SM4）
	 */
	public void updateMainkeySM4(String mainkey, String checkValue, CilpRetrunListener listener){
		this.mCilpRetrunListener = listener;
		this.checkValue = checkValue;
		this.main_key_sm4 = mainkey;
	}
	/**
	 * 更新工作密钥（SM4）
	 */
	public void updateWorkkeySM4(String workkey,String checkValue,CilpRetrunListener listener){
		this.mCilpRetrunListener = listener;
		this.checkValue = checkValue;
		this.work_key_sm4 = workkey;
	}
	/**
	 * 获取密码，flag为"0"时读取RSA加密密码
	 */
	public void getRSAPwd(String flag,String card,CilpRetrunListener listener){
		this.mCilpRetrunListener = listener;
		// Both values are read only when start(RSAPWD) runs, not here.
		this.cardNo = card;
		this.pwdFlag = flag;
	}
	
	/**
	 * 获取密码（SM4）
	 */
	public void getPwdSM4(String cardNo,CilpRetrunListener listener){
		this.mCilpRetrunListener = listener;
		this.cardNo_SM4 = cardNo;
	}
	
	/**
	 * 打开蓝牙并获取公钥方式标志，失败时返回null
	 */
	public String getCurKeyFlag(){
		// Each synchronous call first opens the connection through openBlue; when that fails, the
		// method returns null without sending anything.
		Vi218 instance = Vi218.getInstance(ctx);
		boolean open = instance.openBlue();
		if(open){
			String str = instance.getRSAFlag();
			// A reply with the "fail:" prefix signals failure and is mapped to null; any other
			// reply is returned unchanged.
			if(str.startsWith("fail:")){
				return null;
			}
			return str;
		}
		return null;
	}
	
	/**
	 * 获取公钥（SM2）
	 */
	public String getPublickeySM2(){
		Vi218 instance = Vi218.getInstance(ctx);
		boolean open = instance.openBlue();
		instance.setCancer(false);  //重新设置
		if(open){
			String str = instance.getPublickeySM2(null);
			if(str.startsWith("fail:")){
				return null;
			}
			else{
				// Drops the first 16 characters, the same trimming the 31000 branch applies, so
				// both paths return the key in the same form; a reply of 16+N characters yields
				// its last N.
				str = str.substring(16);
				return str;
			}
		}
		return null;
	}
	/**
	 * 下载工作密钥（SM4）
	 */
	public boolean writeWorkkeySM4(String str){
		// A null key is rejected before any connection is opened.
		if(str == null){
			return false;
		}
		Vi218 instance = Vi218.getInstance(ctx);
		boolean open = instance.openBlue();
		instance.setCancer(false);  //重新设置
		if(open){
			String data = instance.writeWorkkeySM4(str);
			if(data.startsWith("fail:")){
				return false;
			}
			else{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 根据密钥索引号，导入RSA公钥
	 */
	public boolean putRSAKey(String flag, String key){
		Vi218 instance = Vi218.getInstance(ctx);
		boolean open = instance.openBlue();
		if(open){
			// 截取公钥数据部分
			String key2 = key.substring(18, 530);
			String putKey = instance.writeRSAPublicKey(flag, key2);

			if(putKey.startsWith("fail:")){
				return false;
			}else{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Runs for every successful Task queued by start; the retcode decides which fields are added.
	 */
	Task.ISucceedCallback mISucceedCallback = new Task.ISucceedCallback() {
		
		@Override
		public void onSucceed(Bundle bundle) {
			JSONObject json = new JSONObject();
			String statecode = bundle.getString("retcode");
			try {
				// Status and a generic MSG are set first; the write branches below overwrite MSG.
				json.put("status", 1);
				json.put("MSG", "获取成功");
				if("6000".equals(statecode)){
					String fingerprintfeature = bundle.getString("fingerprintfeature");
					json.put("fingerCode", fingerprintfeature);
				}else if("2000".equals(statecode)){//2000：读身份证
					
					IdentityInfoBean Info = bundle.getParcelable("data");
					json.put("IDcardName", Info.fullName); //姓名
					json.put("IDcardNo", Info.idNo); //身份证号
					// Sex code 1 maps to male and any other value to female.
					json.put("IDsex", Info.sex==1?"男":"女"); //性别
					json.put("IDnation", Info.nation); //民族
					json.put("IDbirth", changeDateStyle(Info.birthday)); //生日
					json.put("IDaddr", Info.idAddr); //地址
					json.put("IDissuer", Info.idOrg); //发证机关
					json.put("IDvalidity", changeDateStyle(Info.beginDate) + "—"+changeDateStyle(Info.endDate)); //有效期
					// Stays empty when the photo file is absent or can't be decoded, so IDPhoto is
					// always present in the JSON.
					String photodata = "";
					// The ID photo is read from a fixed file under external storage, not from the
					// Bundle.
					String path = Environment.getExternalStorageDirectory()+"/wltlib" + "/" +"zp.bmp";
					File f = new File(path);
   					if(f.exists()){
   						Bitmap photo = BitmapFactory.decodeFile(path);
   						photodata = BitmapToStrByBase64(photo);
   					}
					// BitmapToStrByBase64 returns null on failure, so null is mapped to an empty
					// string here.
					json.put("IDPhoto", photodata == null ? "" : photodata); //照片
					
				}else if("1000".equals(statecode)){

					//读IC卡信息
					BankCardInfoBean info = bundle.getParcelable("data");
					// An IC read fills both the IC keys and the magnetic-stripe keys, repeating
					// the card number and track 2, so callers can read either set.
					json.put("cardNo_IC", info.cardNo);  //卡号
					// Missing tracks become empty strings, so each key is present in the JSON.
					json.put("track2_IC", info.twoMagneticTrack==null?"":info.twoMagneticTrack);//二磁道数据
					json.put("ICSerialNumber", info.ICSerialNumber==null?"":info.ICSerialNumber);      //芯片序列号
					json.put("55fieldinfo", info.ICChipData==null?"":info.ICChipData);      //55域数据
					json.put("cardNo_MS", info.cardNo);  //卡号
					json.put("track1_MS", info.oneMagneticTrack==null?"":info.oneMagneticTrack);//一磁道数据
					json.put("track2_MS", info.twoMagneticTrack==null?"":info.twoMagneticTrack);//二磁道数据
					json.put("track3_MS", info.threeMagneticTrack==null?"":info.threeMagneticTrack);//三磁道数据
					
				}else if("3000".equals(statecode)){
					
					//单磁卡信息
					BankCardInfoBean info = bundle.getParcelable("data");
					json.put("cardNo_MS", info.cardNo);  //卡号
					json.put("track1_MS", info.oneMagneticTrack==null?"":info.oneMagneticTrack);//一磁道数据
					json.put("track2_MS", info.twoMagneticTrack==null?"":info.twoMagneticTrack);//二磁道数据
					json.put("track3_MS", info.threeMagneticTrack==null?"":info.threeMagneticTrack);//三磁道数据
				}else if("21000".equals(statecode)){
					
					//获取密码
					String password = bundle.getString("password");
					String length = bundle.getString("length");
					json.put("password", password);
					json.put("len", length);
				}else if("4000".equals(statecode)){
					
					//获取密码
					String password = bundle.getString("password");
					String length = bundle.getString("length");
					json.put("password", password);
					json.put("len", length);
				}else if("20000".equals(statecode)){
					
					//写入公钥
					json.put("MSG", "写入成功");
				}else if("31000".equals(statecode)){ //获取公钥SM2
					String publickey = bundle.getString("publickey");
					// The same 16-character prefix is dropped as in getPublickeySM2().
					json.put("publickey", publickey.substring(16));
				}else if("32000".equals(statecode)){
					
					//写入工作密钥
					json.put("MSG", "写入成功");
				}else if("33000".equals(statecode)){
					
					//获取数据密码密文
					String password = bundle.getString("password");
					json.put("password", password);
				}else if("4000".equals(statecode)){
					
					//获取数据密码密文
					String password = bundle.getString("password");
					json.put("password", password);
				}else if("15000".equals(statecode)){
					
					//获取设备序列号
					String serialnumber = bundle.getString("deviceSerialNumber");
					json.put("serialnumber", serialnumber);
				}else if("40000".equals(statecode)){
					
					//获取Mac值
					String macvalue = bundle.getString("macvalue");
					json.put("macvalue", macvalue);
				}else if("35000".equals(statecode)){
					
					//更新主密钥
					json.put("MSG", "写入成功");
				}else if("38000".equals(statecode)){
					
					//更新工作密钥
					json.put("MSG", "写入成功");
				}else if("39000".equals(statecode)){
					
					//写入MAC认证密钥
					json.put("MSG", "写入成功");
				}
				
				// Reached only when every put succeeded; a JSONException from any branch goes to
				// the catch and turns the result into onFailure.
				mCilpRetrunListener.onSuccess(json);
			} catch (JSONException e) {
				try {
					// The same object may already hold fields from the branch that threw; status
					// and MSG are overwritten on top of them.
					json.put("status", 0);
					json.put("MSG", "获取失败");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				mCilpRetrunListener.onFailure(json);
			}
		}
	};
	
	Task.IErrorCallback mIErrorCallback = new Task.IErrorCallback() {
		
		@Override
		public void onError(Bundle bundle) {			
			JSONObject json = new JSONObject();
			// Bundle.getInt returns 0 when errorCode is absent, which falls to the default
			// message.
			int errorCode = bundle.getInt("errorCode");
			String msg = getErrorMessage(errorCode);
			try {
				json.put("status", 0);
				json.put("MSG", msg);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			mCilpRetrunListener.onFailure(json);
		}
	};
	
	
	/**
	 * Codes 3 and 7 give the same message, as do 16 and any unlisted code.
	 */
	private  String getErrorMessage(int errorCode) {
		String msg = null;
		switch (errorCode) {
		case 1:
			msg = "请求超时！";
			break;

		case 2:
			msg = "连接设备失败！";
			// Code 2 also stops the device, so the next synchronous call has to open the
			// connection again.
			stopConnect();
			break;
		case 16:
			msg = "任务失败！";
			break;
		case 3:
			msg = "用户取消！";
			break;
		case 6:
			msg = "密码长度不对！";
			break;
		case 7:
			msg = "用户取消！";
			break;
		case 19:
			msg = "RSA公钥不存在！";
			break;
		default:
			msg = "任务失败！";
			break;
		}

		return msg;

	}
	
	@SuppressLint("SimpleDateFormat")
	private String changeDateStyle(String oldStr){
		
		SimpleDateFormat myFmt;
		try {
			myFmt = new SimpleDateFormat("yyyyMMdd");
			Date d = myFmt.parse(oldStr);
			myFmt = new SimpleDateFormat("yyyy-MM-dd");
			return myFmt.format(d);
		} catch (ParseException e) {}
		
		return oldStr;
	}
	
	/**
	 * Compresses to JPEG at quality 90 and encodes with Base64.DEFAULT, which inserts line breaks;
	 * any exception, including one caused by a null bitmap from decodeFile, yields null.
	 */
	private String BitmapToStrByBase64(Bitmap bitmap) {   
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();   
        try {   
        	bitmap.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream);   
        	byteArrayOutputStream.flush();   
        	byteArrayOutputStream.close();   
    
        	byte[] byteArray = byteArrayOutputStream.toByteArray();   
    
        	return Base64.encodeToString(byteArray, Base64.DEFAULT);   
        } catch (Exception e) {   
        	return null;   
        }   
    } 
	public void stopConnect(){
		// Acts on the Vi218 instance, not on the queued WelberaPeripheral; cancleClip handles
		// that.
		Vi218 instance = Vi218.getInstance(ctx);
    	instance.stopdevice();
	}
	public void cancleClip(){
		// Before the first start there is no peripheral, so the call does nothing.
		if (welbera != null){
			welbera.cancelComm();
		}
	}
}
