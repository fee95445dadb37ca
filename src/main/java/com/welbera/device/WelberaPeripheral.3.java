package com.welbera.device;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.melvitix.jsunion.common.peripheral.BankCardInfoBean;
import com.melvitix.jsunion.common.peripheral.IFunction;
import com.melvitix.jsunion.common.peripheral.IdentityInfoBean;
import com.melvitix.jsunion.common.peripheral.Task;
import com.welbera.device.process.ETCProcess;
import com.welbera.device.process.OCSProcess;
import com.welbera.device.support.FailureException;
import com.welbera.interfaces.defined.WelberaBankOperation;
import com.welbera.interfaces.param.BankCardParam;
import com.welbera.interfaces.param.ETCParam;
import com.welbera.interfaces.param.OneCardSolutionParam;
import com.welbera.interfaces.param.TextParam;
import com.welbera.utils.BitmapUtils;
import com.welbera.utils.DataParseUtil;
import com.welbera.utils.LogUtil;
import com.welbera.utils.Util;
import com.drarito.IdReader.utils.IdCardUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Map;

public class WelberaPeripheral implements IFunction{

private static final String TAG = WelberaPeripheral.class.getSimpleName();
	
	public enum Result{
		SUCCEED,ERROR
	}
	
	private Context context;
	
	/**
	 * 主要用于在二代证设备处解析二代证的信息
	 */
	@Override
	public Object parseCardInfo(byte[] data) {
		IdentityInfoBean idBean= new IdentityInfoBean();
		// Every field is read at a fixed byte offset and length in the raw record, so data must
		// reach at least the portrait at offset 265.
		idBean.fullName = IdCardUtils.byteTransform(data, 9, 30);
		// sex is 1 only when the gender text equals "男", and 0 for every other value.
		idBean.sex = IdCardUtils.getGender(data[39]).equals("男")?1:0;
		idBean.nation = IdCardUtils.getEthnic(IdCardUtils.byteTransform(data, 41, 4));
		idBean.birthday = IdCardUtils.byteTransform(data, 45, 16);
		idBean.idAddr = IdCardUtils.byteTransform(data, 61, 70);
		idBean.idNo = IdCardUtils.byteTransform(data, 131, 36);
		idBean.idOrg = IdCardUtils.byteTransform(data, 167, 30);
		idBean.beginDate = IdCardUtils.byteTransform(data, 197, 16);
		idBean.endDate = IdCardUtils.byteTransform(data, 213, 16);
		// Dates are read as yyyyMMdd. For example, begin "20200101" and end "20300101" give
		// "2020.01.01-2030.01.01". Either date shorter than six characters makes substring throw.
		idBean.strValidity = idBean.beginDate.substring(0, 4) + "." + idBean.beginDate.substring(4, 6)+ "." + idBean.beginDate.substring(6) + "-" + idBean.endDate.substring(0, 4) + "."+ idBean.endDate.substring(4, 6) + "." + idBean.endDate.substring(6);
		// The portrait is decoded through context, so context has to be set before this call.
		idBean.icon = IdCardUtils.getPortrait(context, data, 265);
		return idBean;
	}

	private void readFingerprintImage(Task task) throws FailureException{
		WelberaBankOperation operation = getOperationWithAutoConnect(task);
		Object result = operation.readFingerprintImage(task);
		parseCommonResult(task, result);
	}
	
	
	private boolean nonContactPoweroff(Task task){
		boolean poweroffResult=false;
		WelberaBankOperation operation = getOperationWithAutoConnectAndCallbackError(task);
		if(operation == null){
			return false;
		}
		// The cancel flag is cleared before talking to the device, so an earlier cancel does not
		// abort this request.
		setCancel(false);
		try{
			// "A001" is the command sent on the power-off path; nonContactPoweron sends "A000". On
			// an exception the caller is notified and false is returned.
			poweroffResult=operation.NonContact(task, "A001");
			Log.i("SDK powerOffResult",poweroffResult+"");
		}catch(Exception e){
			e.printStackTrace();
			callbackOperationFail(task);
			setCancel(false);
			return false;
		}
		return poweroffResult;
	}
	private boolean nonContactPoweron(Task task){
		boolean poweronResult=false;
		WelberaBankOperation operation = getOperationWithAutoConnectAndCallbackError(task);
		if(operation == null){
			return false;
		}
		setCancel(false);
		try{
			poweronResult=operation.NonContact(task, "A000");
			Log.i("SDK PowerOnResult",poweronResult+"");
		}catch(Exception e){
			e.printStackTrace();
			callbackOperationFail(task);
			setCancel(false);
			return false;
		}
		return poweronResult;
	}
	private Task.Operate readFingerprintFeatureForGDNX(Task task){
		WelberaBankOperation operation = getOperation();
		setCancel(false);
		boolean isOpen = false;
		String macAdress = task.getMacAddress();
		if(macAdress == null){
			isOpen = operation.openBlue();
		}else{
			isOpen = operation.openBlue(macAdress);
		}
		if(isOpen){
			try{
				// If the feature string is null, the calls below throw, and the catch reports
				// errorCode 5.
				String fingerprintfeature = operation.getFingerprintFeatureForGDNX("");
				// Truncation to 512 characters only happens when a MAC address was given. It runs
				// before the "fail:" check, which still matches because that prefix lies inside
				// the first 512 characters.
				if(macAdress!=null && fingerprintfeature.length()>512){
					fingerprintfeature = fingerprintfeature.substring(0, 512);
				}
				if(fingerprintfeature.startsWith("fail:")){
					Bundle bundle = new Bundle();
					bundle.putString("retcode", "6001");
					int errorCode = getErrorCodeFromErrorStr(fingerprintfeature);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("MSG", getErrorMessage(errorCode));
					deliverResult(task, bundle, Result.ERROR);
				}else{
					Bundle bundle = new Bundle();
					bundle.putString("retcode", "6000");
					bundle.putString("fingerprintfeature", fingerprintfeature);
					deliverResult(task, bundle, Result.SUCCEED);
				}
			}catch(Exception e){
				e.printStackTrace();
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
		// The result always goes through deliverResult, so this method always returns null.
		return null;
	}

	private void readSM4MainKeyCheckValue(Task task) throws FailureException {
		WelberaBankOperation operation = getOperationWithAutoConnect(task);
		Object result = operation.readSM4MainKeyCheckValue(task);
		parseCommonResult(task, result);
	}

	
	/** ETC充值 */
	private void etcForLZYH(Task task) throws FailureException{
		setCancel(false);
		ETCParam etcParam = getInterfaceParam(task, ETCParam.class);
		LogUtil.i(TAG, "开始执行action:"+etcParam.action.toString());
		WelberaBankOperation operation = getOperationWithAutoConnect(task);
		Bundle bundle = new Bundle();
		// Each action expects the card state left by the previous one. LOAD_INIT and LOAD assume
		// ETC_INIT already powered on the card and selected MF and DF01, since they do neither.
		switch(etcParam.action){
			case ETC_INIT:
			{
				ETCProcess.powerOn(operation, task, bundle, "ETC充值初始化");
				ETCProcess.selectMF(operation, task, bundle);
				ETCProcess.selectDF01(operation, task, bundle);
				ETCProcess.readCardNo(operation, task, bundle);
				ETCProcess.readBalance(operation, task, bundle);
				break;
			}
			case LOAD_INIT:
			{
				ETCProcess.verifyPin(operation, task, bundle);
				ETCProcess.creditForLoadInit(operation, task, bundle, etcParam);
				break;
			}
			case LOAD:
			{
				ETCProcess.creditForLoad(operation, task, bundle, etcParam);
				break;
			}
			case TRANSACTIONS_CANCEL:
			{
				// Cancelling reuses load initialisation with a zero amount and a fixed terminal
				// number, then powers the card off.
				etcParam.payAMT = 0;
				etcParam.terminalNumber = "111111111111";
				ETCProcess.creditForLoadInit(operation, task, bundle, etcParam);
				ETCProcess.powerOff(operation, task, bundle);
				break;
			}
			// An unknown action still passes the empty bundle to parseCommonResult.
			default:
			{
				break;
			}
		}
		// The result is parsed once, after all steps of the action have written into the same
		// bundle.
		parseCommonResult(task, bundle);
		setCancel(false);
	}
	
	/** 一卡通发售/充值 */
	private void oneCardSolutionInteractionForLZYH(Task task) throws FailureException, UnsupportedEncodingException{
		setCancel(false);
		OneCardSolutionParam oneCardSolutionParam = getInterfaceParam(task, OneCardSolutionParam.class);
		LogUtil.i(TAG,"开始执行action:"+oneCardSolutionParam.action.toString());
		WelberaBankOperation operation = getOperationWithAutoConnect(task);
		Bundle bundle = new Bundle();
		// The action is put into the result so the caller can tell which step this result answers.
		bundle.putSerializable("action", oneCardSolutionParam.action);
		switch(oneCardSolutionParam.action){
			/**
             * 发售初始化
             */
             case SELL_INIT:
            	 OCSProcess.powerOn(operation, task, bundle,"一卡通发售初始化");
	             OCSProcess.selectElecWalletApp(operation, task, bundle);
	             OCSProcess.readCardBaseInfo(operation, task, bundle);
	             OCSProcess.readRanNum(operation, task, bundle);
	             parseCommonResult(task, bundle);
	             break;
             /**
              * 发售并圈存
              */
             case SELL:
            	 OCSProcess.sell(operation, task, bundle,oneCardSolutionParam);
            	 OCSProcess.sellCheck(operation, task, bundle);
            	 LogUtil.i("发售成功", "发售成功");
            	 OCSProcess.powerOff(operation, task, bundle);
            	 parseCommonResult(task, bundle);
            	 break;
             /**
              * 读取卡余额
              */
             case READ_BALANCE:
            	 OCSProcess.powerOn(operation, task, bundle, "读取一卡通余额");
            	 OCSProcess.selectElecWalletApp(operation, task, bundle);
            	 OCSProcess.readBalance(operation, task, bundle);
            	 OCSProcess.powerOff(operation, task, bundle);
            	 parseCommonResult(task, bundle);
            	 break;
             /**
              * 更新持卡人信息文件初始化
              */
             case UPDATE_CARDHOLDER_INIT:
            	 OCSProcess.powerOn(operation, task, bundle,"持卡人信息写入初始化");
            	 OCSProcess.selectElecWalletApp(operation, task, bundle);
            	 OCSProcess.readCardBaseInfo(operation, task, bundle);
            	 OCSProcess.checkEnableFlag(bundle);
            	 OCSProcess.readCardholderInfo(operation, task, bundle);
            	 OCSProcess.readRanNum(operation, task, bundle);
            	 parseCommonResult(task, bundle);
            	 break;
             /**
              * 更新持卡人信息文件内容
              */
             case UPDATE_CARDHOLDER_INFO:
            	 // UPDATE_CARDHOLDER_INFO relies on the card still being powered on and selected
            	 // from UPDATE_CARDHOLDER_INIT, and powers it off when done.
            	 OCSProcess.modifyChardholderInfo(operation, task, bundle,oneCardSolutionParam);
            	 LogUtil.i("修改卡片中持卡人基本信息成功", "修改卡片中持卡人基本信息成功");
            	 OCSProcess.powerOff(operation, task, bundle);
            	 parseCommonResult(task, bundle);
            	 break;
             /**
              * 充值初始化
              */
             case LOAD_INIT:
            	 OCSProcess.powerOn(operation, task, bundle, null);
            	 OCSProcess.selectElecWalletApp(operation, task, bundle);
            	 OCSProcess.readCardBaseInfo(operation, task, bundle);
            	 OCSProcess.checkEnableFlag(bundle);
            	 OCSProcess.readBalance(operation, task, bundle);
            	 OCSProcess.readDealRecode(operation, task, bundle);
            	 OCSProcess.readULTransCount(operation, task, bundle);
            	 OCSProcess.creditForLoadInit(operation, task, bundle, oneCardSolutionParam);
            	 parseCommonResult(task, bundle);
            	 break;
             /**
              * 圈存
              */
             case LOAD:
            	 // LOAD depends on the session opened by LOAD_INIT and does not power the card off
            	 // here.
            	 OCSProcess.creditForLoad(operation, task, bundle, oneCardSolutionParam);
            	 parseCommonResult(task, bundle);
            	 break;
             /**
              * 充值取消
              */
             case LOAD_CANCEL:
            	 // The cancel path, like ETC, runs load initialisation with zero amount and a
            	 // fixed terminal number, then reads the balance before powering off.
            	 OCSProcess.readULTransCount(operation, task, bundle);
            	 oneCardSolutionParam.payAMT = 0;
            	 oneCardSolutionParam.terminalNumber = "111111111111";
            	 OCSProcess.creditForLoadInit(operation, task, bundle, oneCardSolutionParam);	
            	 OCSProcess.readBalance(operation, task, bundle);
            	 OCSProcess.powerOff(operation, task, bundle);
            	 parseCommonResult(task, bundle);
            	 break;
            	 
            default:
            {
            	// An unknown action is reported with error 29, the same code showImageText uses
            	// for a wrong parameter type.
            	parseCommonResult(task, "fail:29");
            	break;
            }
		}
		setCancel(false);
	}
	
	private void readBankCard(Task task){
		// The request falls back to basic card info when no parameter is given, when the parameter
		// is of another type, or when the info kind is not listed.
		if (task.getInterfaceParam() != null
				&& task.getInterfaceParam() instanceof BankCardParam) {
			BankCardParam param = (BankCardParam) task.getInterfaceParam();
			switch (param.info) {
			case BASIC_INFO:
				readBankCardBaseInfo(task);
				break;
			case ELEC_WALLET_INFO:
				readBankCardElecWalletInfo(task);
				break;
			default:
				readBankCardBaseInfo(task);
				break;
			}
		}else{
			readBankCardBaseInfo(task);
		}
	}
	
	private void readBankCardElecWalletInfo(Task task){
		try {
			WelberaBankOperation operation = getOperationWithAutoConnectAndCallbackError(task);
			if(operation == null){
				return;
			}
			setCancel(false);
			// The last argument bounds how long the reader waits for a card.
			Object result = operation.getICInfoForGF("ABCDEFGHIJKLMNO", "", 2, task.getTimeoutPeriod());
			LogUtil.e(TAG, "result = "+result);
			BankCardInfoBean bankCardInfoBean = new BankCardInfoBean();
			
			if(result instanceof String){
				String response = (String) result;
				if(response.startsWith("fail:")){
					Bundle bundle = new Bundle();
					bundle.putInt("errorCode", getErrorCodeFromErrorStr((String) result));
					deliverResult(task, bundle, Result.ERROR);
					return;
				}
				// The response is comma separated. Part 0 holds key/value pairs and part 1 holds
				// the IC chip data. If there is no comma, temp[1] throws and the request is
				// reported as an operation failure.
				String[] temp = response.split(",");

				Map<String, String> map = DataParseUtil.parseMapData(temp[0]);
				LogUtil.e(TAG, "map = "+map);

				bankCardInfoBean.cardNo = map.get("A");
				bankCardInfoBean.twoMagneticTrack = map.get("K");
				// The amount fields arrive in cents and are stored as yuan.
				bankCardInfoBean.balance = DataParseUtil.formatFromCentsToYuan(map.get("E"));
				bankCardInfoBean.balanceUpperLimit = DataParseUtil.formatFromCentsToYuan(map.get("F"));
				bankCardInfoBean.singleTransactionLimit = DataParseUtil.formatFromCentsToYuan(map.get("G"));
				
				bankCardInfoBean.ICChipData = temp[1];
				if(!TextUtils.isEmpty(bankCardInfoBean.ICChipData)){
					// The serial number is the two hex characters after tag "5F3401". For example,
					// "...5F340101..." gives "01".
					int index = bankCardInfoBean.ICChipData.indexOf("5F3401");
					if(index != -1){
						bankCardInfoBean.ICSerialNumber = bankCardInfoBean.ICChipData.substring(index+6, index+8);
					}
					
				}
			}else{
				// Any result that is not a String is treated as a String[] of card number and
				// tracks 1 to 3, so it needs at least four entries.
				String[] temp = (String[]) result;
				bankCardInfoBean.cardNo = temp[0];
				bankCardInfoBean.oneMagneticTrack = temp[1];
				bankCardInfoBean.twoMagneticTrack = temp[2];
				bankCardInfoBean.threeMagneticTrack = temp[3];
			}
			
			Bundle bundle = new Bundle();
			bundle.putParcelable("data", bankCardInfoBean);
			bundle.putString("retcode", "1000");
			deliverResult(task, bundle, Result.SUCCEED);
		} catch (Exception e) {
			e.printStackTrace();
			callbackOperationFail(task);
		}
	}
	
	private void readBankCard3DESTrackEncryption(Task task){
		WelberaBankOperation operation = getOperationWithAutoConnectAndCallbackError(task);
		if(operation == null){
			return;
		}
		setCancel(false);
		try {
			Object result = operation.readBankCard3DESTrackEncryption(task);
			parseCommonResult(task, result);
		} catch (Exception e) {
			e.printStackTrace();
			callbackOperationFail(task);
		}
		setCancel(false);
	}
	
	private void readBankCardSM4TrackEncryption(Task task){
		WelberaBankOperation operation = getOperationWithAutoConnectAndCallbackError(task);
		if(operation == null){
			return;
		}
		setCancel(false);
		try {
			Object result = operation.readBankCardSM4TrackEncryption(task);
			parseCommonResult(task, result);
		} catch (Exception e) {
			e.printStackTrace();
			callbackOperationFail(task);
		}
		setCancel(false);
	}
	
	private void getProcessKeyEncryptedBySM2(Task task){
		WelberaBankOperation operation = getOperationWithAutoConnectAndCallbackError(task);
		if(operation == null){
			return;
		}
		setCancel(false);
		try {
			Object result = operation.getProcessKeyEncryptedBySM2(task);
			parseCommonResult(task, result);
		} catch (Exception e) {
			e.printStackTrace();
			callbackOperationFail(task);
		}
		setCancel(false);
	}
	
	private void update3DESTrackKey(Task task){
		WelberaBankOperation operation = getOperationWithAutoConnectAndCallbackError(task);
		if(operation == null){
			return;
		}
		setCancel(false);
		try {
			Object result = operation.update3DESTrackKey(task);
			parseCommonResult(task, result);
		} catch (Exception e) {
			e.printStackTrace();
			callbackOperationFail(task);
		}
		setCancel(false);
	}
	
	private void compareFingerprint(Task task){
		WelberaBankOperation operation = getOperationWithAutoConnectAndCallbackError(task);
		if(operation == null){
			return;
		}
		setCancel(false);
		try {
			Object result = operation.compareFingerprint(task);
			parseCommonResult(task, result);
		} catch (Exception e) {
			e.printStackTrace();
			callbackOperationFail(task);
		}
		setCancel(false);
	}
	
	private void getFingerprintImageAndFeature(Task task){
		WelberaBankOperation operation = getOperationWithAutoConnectAndCallbackError(task);
		if(operation == null){
			return;
		}
		setCancel(false);
		try {
			Object result = operation.getFingerprintImageAndFeature(task);
			parseCommonResult(task, result);
		} catch (Exception e) {
			e.printStackTrace();
			callbackOperationFail(task);
		}
		setCancel(false);
	}
	
	private void showImageText(Task task){
		WelberaBankOperation operation = getOperationWithAutoConnectAndCallbackError(task);
		if(operation == null){
			return;
		}
		// The TextView cannot be built without a context, so this reports errorCode 5.
		if(context == null){
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", 5);
			deliverResult(task, bundle, Result.ERROR);
			return;
		}
		if(!(task.getInterfaceParam() instanceof TextParam)){
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", 29);
			deliverResult(task, bundle, Result.ERROR);
			return;
		}
		TextParam param = (TextParam) task.getInterfaceParam();
		try {
			TextView txt = new TextView(context);
			txt.setWidth(320);
			txt.setHeight(240);
			txt.setTextColor(param.textColor);
			txt.setBackgroundColor(param.backgroundColor);
			txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, 15);
			txt.setText(param.text);
			// Measuring with UNSPECIFIED sizes the view to its text, so the layout below takes the
			// measured size.
			txt.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			// 布局控件
			txt.layout(0, 0, txt.getMeasuredWidth(), txt.getMeasuredHeight());
			txt.buildDrawingCache();
			Bitmap bitmap = txt.getDrawingCache();
			String path = BitmapUtils.saveBmp(bitmap, "temp1");
			
			task.setFilePath(path);
			// The task is re-targeted so showImage handles it as an image display that waits for a
			// key value.
			task.operate = Task.Operate.SHOW_IMAGE_GET_KEY_VALUE;
			showImage(task);
			
			// The temporary bitmap file is deleted as soon as showImage returns, so nothing may
			// read the path afterwards.
			File f = new File(path);
			f.delete();
			
		} catch (Exception e) {
			e.printStackTrace();
			callbackOperationFail(task);
		}
	}
	
	private void showText(Task task){
		WelberaBankOperation operation = getOperationWithAutoConnectAndCallbackError(task);
		if(operation == null){
			return;
		}
		setCancel(false);
		try {
			Object result = operation.showText(task);
			parseCommonResult(task, result);
		} catch (Exception e) {
			e.printStackTrace();
			callbackOperationFail(task);
		}
		setCancel(false);
	}
	
	@Deprecated
	private void readFingerPic(Task task){
		WelberaBankOperation operation = getOperation();
		// The device is opened at the given MAC address, or through the default openBlue when none
		// is given. If opening fails, errorCode 2 is reported.
		boolean isOpen = false;
		String macAdress = task.getMacAddress();
		if(macAdress == null){
			isOpen = operation.openBlue();
		}else{
			isOpen = operation.openBlue(macAdress);
		}
		if(isOpen){
			String response = null;
			try{
				response = operation.readFinger2(null, "20");

				if(response.startsWith("fail:")){
					Bundle bundle = new Bundle();
					bundle.putString("retcode", "48001");
					int errorCode = getErrorCodeFromErrorStr(response);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("MSG", "获取指纹图片失败");
					deliverResult(task, bundle, Result.ERROR);
				}else{
					// A successful response is a hex string and is delivered as the raw image
					// bytes.
					byte[] fingerprintImage  = Util.hexStringToBytes(response);
					Bundle bundle = new Bundle();
					bundle.putByteArray("fingerPic", fingerprintImage);
					bundle.putString("retcode", "48000");
					deliverResult(task, bundle, Result.SUCCEED);
				}
			}catch(Exception e){
				Bundle bundle = new Bundle();
				bundle.putString("retcode", "48001");
				bundle.putInt("errorCode", 5);
				bundle.putString("MSG", "获取指纹图片失败");
				deliverResult(task, bundle, Result.ERROR);
			}
		}else{
			Bundle bundle = new Bundle();
			bundle.putString("retcode", "48001");
			bundle.putInt("errorCode", 2);
			bundle.putString("MSG", getErrorMessage(2));
			deliverResult(task, bundle, Result.ERROR);
		}
		setCancel(false);
	}
	
	/**
	 * This puts error code, message and retcode into one bundle and delivers it as ERROR.
	 */
	private void deliverError(Task task ,int errorCode,String retcode){
		Bundle bundle = new Bundle();
		bundle.putInt("errorCode", errorCode);
		bundle.putString("MSG", WelberaPeripheral.getErrorMessage(errorCode));
		bundle.putString("retcode", retcode);
		deliverResult(task, bundle, Result.ERROR);
	}
	
}
