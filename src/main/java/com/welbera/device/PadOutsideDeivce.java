/*
 * Bridges a Task to WelberaPeripheral and turns the peripheral's Bundle results into JSON-style
 * strings. addTask keeps the task and its callback, registers this object as the task's success
 * and error callback, then hands the task to the peripheral. When a result arrives, onSucceed or
 * onError stops the peripheral connection first, builds the string from the Bundle's "retcode" and
 * related keys, and forwards it to the kept callback. mTask and mICallback are replaced by every
 * addTask, so a result is forwarded to the callback of the most recently added task.
 */
package com.welbera.device;

import android.content.Context;
import android.os.Bundle;

import com.melvitix.jsunion.common.peripheral.BankCardInfoBean;
import com.melvitix.jsunion.common.peripheral.IdentityInfoBean;
import com.melvitix.jsunion.common.peripheral.Task;

public class PadOutsideDeivce implements Task.IErrorCallback,Task.ISucceedCallback{
	private Context mContext;
	private WelberaPeripheral welbera;
	private Task.ICallback mICallback;
	private Task mTask;
	public PadOutsideDeivce(Context context) {
		this.mContext = context;
		welbera = new WelberaPeripheral(mContext);
	}
	public void addTask(Task task) {
		this.mTask = task;
		// The callback is read before this object installs itself as the success and error
		// callback; onSucceed and onError forward their strings to it.
		mICallback = task.getCallback();
		task.setISucceedCallback(this);
		task.setIErrorCallback(this);
		welbera.addTask(task);
	}

	@Override
	public void onSucceed(Bundle result) {
		stopConnect();
		String statecode = result.getString("retcode");
		// The returncode value is left open here; each matching branch closes it with its own
		// fields and the final brace.
		String jsonResult = "{\"returncode\":\""+statecode; 
		if("6000".equals(statecode)){
			String fingerprintfeature = result.getString("fingerprintfeature");
			jsonResult+="\",\"fingerprintfeature\":\""+fingerprintfeature+"\"}";
		}
		if("1000".equals(statecode)){
	    	// Null track, chip and serial fields become empty strings, so retcode "1000" with a
	    	// null ICChipData yields "55fieldinfo":"" and never the text null; cardNo is not
	    	// replaced.
	    	BankCardInfoBean bean = (BankCardInfoBean)result.getParcelable("data");
	    	String twoMagneticTrack = bean.twoMagneticTrack==null?"":bean.twoMagneticTrack;
	    	String ICChipData =bean.ICChipData==null?"":bean.ICChipData;
	    	String ICSerialNumber =bean.ICSerialNumber==null?"":bean.ICSerialNumber;
	    	jsonResult+="\",\"cardNo_IC\":\""+bean.cardNo+"\",\"55fieldinfo\":\""+ICChipData+
	    			"\",\"track2_IC\":\""+twoMagneticTrack+"\",\"ICSerialNumber\":\""+ICSerialNumber+"\"}";
		}
		if("3000".equals(statecode)){
	    	BankCardInfoBean bean = (BankCardInfoBean)result.getParcelable("data");
	    	String oneMagneticTrack =bean.oneMagneticTrack==null?"":bean.oneMagneticTrack;
	    	String twoMagneticTrack = bean.twoMagneticTrack==null?"":bean.twoMagneticTrack;
	    	String threeMagneticTrack = bean.threeMagneticTrack==null?"":bean.threeMagneticTrack;
	    	jsonResult+="\",\"cardNo_MS\":\""+bean.cardNo+"\",\"track1_MS\":\""+oneMagneticTrack+
	    			"\",\"track2_MS\":\""+twoMagneticTrack+"\",\"track3_MS\":\""+threeMagneticTrack+"\"}";
		}
		if("2000".equals(statecode)){
	    	IdentityInfoBean bean = (IdentityInfoBean)result.getParcelable("data");
	    	// A sex value of 1 maps to "男", and any other value maps to "女".
	    	jsonResult+="\",\"IDcardName\":\""+bean.fullName+"\",\"IDcardNo\":\""+bean.idNo+"\",\"IDsex\":\""+
	    			(bean.sex==1?"男":"女")+"\",\"IDnation\":\""+bean.nation+"\",\"IDbirthday\":\""+bean.birthday+
	    			"\",\"IDaddress\":\""+bean.idAddr+"\",\"IDissuer\":\""+bean.idOrg+"\",\"beginDate\":\""+
	    			bean.beginDate+"\",\"endDate\":\""+bean.endDate+"\",\"iconPath\":\""+bean.iconPath+"\",\"IDPhotoData\":\""+bean.photodata+"\"}";
		}
		if("10000".equals(statecode)){
			String pwd = result.getString("password");
			jsonResult+="\",\"password\":\""+pwd+"\"}";
		}
		// Codes "10000" and "4000" produce the same password field.
		if("4000".equals(statecode)){
			String pwd = result.getString("password");
			jsonResult+="\",\"password\":\""+pwd+"\"}";
		}
		if("15000".equals(statecode)){
			String deviceSerialnumber = result.getString("deviceSerialNumber");
			jsonResult+="\",\"deviceSerialNum\":\""+deviceSerialnumber+"\"}";
		}
		if("11000".equals(statecode)){
			jsonResult+="\",\"successMsg\":\"工作密钥更新成功\"}";
		}
		if("12000".equals(statecode)){
			jsonResult+="\",\"successMsg\":\"主密钥写入成功\"}";
		}
		// The message depends on which task numbers are blank. A blank merchant number gives the
		// terminal-only message, and a blank terminal number gives the merchant-only one. The
		// terminal check runs second, so if both are blank the merchant-only message is used.
		if("17000".equals(statecode)){
			String successMsg = "商户号和终端号写入成功";
			if(mTask.getMerchantNumber()==null||mTask.getMerchantNumber().trim().equals(""))
				successMsg = "终端号写入成功";
			if(mTask.getTerminalNumber()==null||mTask.getTerminalNumber().trim().equals(""))
				successMsg = "商户号写入成功";
			jsonResult+="\",\"successMsg\":\""+successMsg+"\"}";
		}
		if("14000".equals(statecode)){
			String mer = result.getString("merchantNumber");
			mer = mer==null?"":mer;
			String dev = result.getString("terminalNumber");
			dev = dev==null?"":dev;
			jsonResult+="\",\"merchantNum\":\""+mer+"\",\"terminalNum\":\""+dev+"\"}";
		}
		if("8000".equals(statecode)){
			jsonResult+="\",\"successMsg\":\"ARPC校验成功\"}";
		}	
		// The checks are separate ifs, but at most one can match because retcode holds a single
		// value.
		mICallback.onSucceed(jsonResult);
	}
	
	@Override
	public void onError(Bundle error) {
		stopConnect();
		String statecode = error.getString("retcode");
		// errorCode is written unquoted as a number; Bundle.getInt returns 0 when the key is
		// absent. For example, retcode "5" with errorCode 3 gives
		// {"returncode":"5","errorCode":3}.
		int errorCode = error.getInt("errorCode");
		String jsonResult = "{\"returncode\":\""+statecode+"\",\"errorCode\":"+errorCode+"}"; 
		mICallback.onError(jsonResult);
	}
	
	private void stopConnect(){
		if (welbera != null) {
			welbera.stopConnect();
		}
	}
	/**
	 * Cancelling does not stop the connection; that happens only when a result or error comes
	 * back.
	 */
	public void cancelCommand(){
		if(welbera!=null)
			welbera.cancelComm();
	}
}
