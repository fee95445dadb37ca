/*
 * Wraps a WelberaPeripheral as a callback-based facade for card, identity, fingerprint,
 * serial-number and SM4 key requests. Each public request method stores the caller's listener,
 * builds a Task with one Task.Operate value and the two shared callbacks, and queues it with
 * addTask. When the task finishes, the success callback turns the returned Bundle into a
 * JSONObject chosen by its retcode, and the error callback turns an integer errorCode into a
 * message. Both callbacks deliver to the stored listener. Error code 2 also stops the Vi218
 * device.
 */
package com.welbera.bank.interfaces;

import android.content.Context;
import android.os.Bundle;

import com.melvitix.jsunion.common.peripheral.BankCardInfoBean;
import com.melvitix.jsunion.common.peripheral.IdentityInfoBean;
import com.melvitix.jsunion.common.peripheral.Task;
import com.welbera.device.WelberaPeripheral;
import com.welbera.interfaces.implement.Vi218;

import org.json.JSONException;
import org.json.JSONObject;

public class QZBankInterface {	
	private Context ctx;	
	private WelberaPeripheral welbera;
	
		
	public QZBankInterface(Context ctx) {
		this.ctx = ctx;
		welbera = new WelberaPeripheral(ctx);	
	}
	
	/**
	 * Shared by every request method and both callbacks, and read only when a callback fires. A
	 * second request issued before the first completes therefore sends the first task's result to
	 * the second listener.
	 */
	private QZRetrunListener mQZRetrunListener;
	public void getBankCardInfo(final QZRetrunListener QZRetrunListener) {
		mQZRetrunListener = QZRetrunListener;
		Task task = new Task(Task.Operate.READ_IC_CARD, mISucceedCallback,
				mIErrorCallback);
		welbera.addTask(task);
	}
	public void getIDcardInfo(final QZRetrunListener QZRetrunListener) {
		mQZRetrunListener = QZRetrunListener;
		Task task = new Task(Task.Operate.READ_IDENTITY, mISucceedCallback,
				mIErrorCallback);
		welbera.addTask(task);			
	}
	public void getFingerCode(final QZRetrunListener QZRetrunListener) {
		mQZRetrunListener = QZRetrunListener;
		Task task = new Task(Task.Operate.FINGERPRINT, mISucceedCallback,
				mIErrorCallback);
		welbera.addTask(task);			
	}
    public void getDeviceSerialnumber(final QZRetrunListener QZRetrunListener) {	
    	mQZRetrunListener = QZRetrunListener;
		Task task = new Task(Task.Operate.DEVICE_SERIALNUMBER, mISucceedCallback, mIErrorCallback);
		welbera.addTask(task);	
	}
    
    public void writeMainkeySM4(String MainKeySM4,final QZRetrunListener QZRetrunListener) {
    	mQZRetrunListener = QZRetrunListener;
		Task task = new Task(Task.Operate.WRITE_MAINKEY_SM4, mISucceedCallback, mIErrorCallback);
		// The key string is handed to the task through setPublicKey unchanged.
		task.setPublicKey(MainKeySM4);
		welbera.addTask(task);	
	}
    public void UpdateWorkkeySM4(String workKeySM4,String checkValue,final QZRetrunListener QZRetrunListener) {	
    	mQZRetrunListener = QZRetrunListener;
		Task task = new Task(Task.Operate.WRITE_WORKKEY_SM4, mISucceedCallback, mIErrorCallback);
		// Work key and check value are joined with no separator, so "AB12" and "CD" are sent as
		// "AB12CD".
		task.setPublicKey(workKeySM4+checkValue);
		welbera.addTask(task);
	}
 
    
    public void getPwdSM4(String cardNo,final QZRetrunListener QZRetrunListener) {
    	mQZRetrunListener = QZRetrunListener;
    	Task task = new Task(Task.Operate.GET_PWD_SM4, mISucceedCallback, mIErrorCallback);
		task.setCardNo(cardNo);
		welbera.addTask(task);
	}

	/**
	 * Dispatches on the retcode string, and each branch copies the fields of one kind of result. A
	 * retcode matching no branch still reaches onSuccess, with only the generic MSG.
	 */
	Task.ISucceedCallback mISucceedCallback = new Task.ISucceedCallback() {
		@Override
		public void onSucceed(Bundle b) {
			JSONObject successData = new JSONObject();
			String statecode = b.getString("retcode");
			try {			
				if ("6000".equals(statecode)) {
					String fingerprintfeature = b.getString("fingerprintfeature");
					successData.put("fingerCode", fingerprintfeature);					
					}				
				else if ("2000".equals(statecode)) {
					IdentityInfoBean obj = (IdentityInfoBean) b.getParcelable("data");
					successData.put("IDcardName", obj.fullName);
					successData.put("IDcardNo", obj.idNo);				
					// A sex value of 1 maps to the first label, and any other value, including 0,
					// maps to the second.
					successData.put("IDsex", obj.sex==1?"男":"女");				
					successData.put("IDnation", obj.nation);
					successData.put("IDbirthday", obj.birthday);
					successData.put("IDaddress", obj.idAddr);
					successData.put("IDissuer", obj.idOrg);
					successData.put("IDBeginDate", obj.beginDate);
					successData.put("IDEndDate", obj.endDate);
					successData.put("IDPhoto", obj.icon);					
					
				} else if ("1000".equals(statecode)) {
					BankCardInfoBean obj = (BankCardInfoBean) b.getParcelable("data");
					successData.put("cardNo", obj.cardNo);
					// Null chip and track fields become empty strings, so these five keys are
					// present even when the card lacks that data. With a null value,
					// JSONObject.put would leave the key out.
					successData.put("ICSerialNumber",obj.ICSerialNumber==null?"":obj.ICSerialNumber);					
					successData.put("55fieldinfo",obj.ICChipData==null?"":obj.ICChipData);
					successData.put("track1", obj.oneMagneticTrack==null?"":obj.oneMagneticTrack);
					successData.put("track2", obj.twoMagneticTrack==null?"":obj.twoMagneticTrack);
					successData.put("track3", obj.threeMagneticTrack==null?"":obj.threeMagneticTrack);					
				} else if ("15000".equals(statecode)) {
					String serialNumber = b.getString("deviceSerialNumber");
					successData.put("serialNumber", serialNumber);
				}else if ("35000".equals(statecode)) {
					successData.put("MSG", "写入成功");			        
				}else if ("32000".equals(statecode)) {
					successData.put("MSG", "更新成功");
			        
				}else if ("33000".equals(statecode)) {
					String password = b.getString("password");
					successData.put("password", password);
				}
				
				// The generic message is used only when none of the above set one.
				if (!successData.has("MSG")) {
					successData.put("MSG", "执行成功");
				}
			} catch (JSONException e) {
				// A JSONException from any put reports failure instead. The listener gets the keys
				// already added plus the failure MSG, and the return skips onSuccess.
				try {
					successData.put("MSG", "执行失败");	
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				mQZRetrunListener.onFailure(successData);
				return;
			}
			mQZRetrunListener.onSuccess(successData);	
		}
		
	};
	Task.IErrorCallback mIErrorCallback = new Task.IErrorCallback() {
		@Override
		public void onError(Bundle b) {
			JSONObject failureData = new JSONObject();
			// Bundle.getInt returns 0 when errorCode is absent, and 0 falls to the default
			// message.
			int errorCode = b.getInt("errorCode");
			String msg = getErrorMessage(errorCode);
			try {
				failureData.put("MSG",msg);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mQZRetrunListener.onFailure(failureData);
		}		
	};
	
	public interface QZRetrunListener {
		void onSuccess(JSONObject successData);

		void onFailure(JSONObject failureData);
	}
	
	/**
	 * Codes 3 and 7 give the same text. For code 2, stopConnect runs before the message is
	 * returned, so this lookup is not free of side effects.
	 */
	private String getErrorMessage(int errorCode) {
		String errorInfo = "";
		switch (errorCode) {
		case 1:
			errorInfo = "请求超时！";
			break;
		case 2:
			errorInfo = "连接设备失败！";
			stopConnect();
			break;
		case 3:
			errorInfo = "用户取消！";
			break;
		case 6:
			errorInfo = "密码长度不对！";
			break;
		case 7:
			errorInfo = "用户取消！";
			break;		
		case 19:
			errorInfo = "公钥不存在！";
			break;			
		default:
			errorInfo = "执行失败！";
			break;
		}
		return errorInfo;
	}
	
	/**
	 * Stops the device through the Vi218 singleton obtained with the stored context, not through
	 * the welbera peripheral.
	 */
	public void stopConnect() {
		Vi218 vi218 = Vi218.getInstance(ctx);
		vi218.stopdevice();
	}
}
