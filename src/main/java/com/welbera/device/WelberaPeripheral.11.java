package com.welbera.device;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import com.melvitix.jsunion.common.peripheral.BankCardDetailBean;
import com.melvitix.jsunion.common.peripheral.IFunction;
import com.melvitix.jsunion.common.peripheral.Task;
import com.welbera.component.transmission.util.ExceptionSerialNumUtil;
import com.welbera.device.support.FailureException;
import com.welbera.interfaces.defined.APDUErrorCode;
import com.welbera.interfaces.defined.Success;
import com.welbera.interfaces.defined.WelberaBankOperation;
import com.welbera.interfaces.factory.WelberaBankOperationFactory;
import com.welbera.interfaces.param.InterfaceParam;
import com.welbera.interfaces.transportobject.APDU;
import com.welbera.password.BluetoothPasswordOperation;
import com.welbera.password.PasswordOperationFactory;
import com.welbera.utils.SConst;
import com.welbera.utils.Util;
import java.util.Map;

public class WelberaPeripheral implements IFunction {
    
	private static final String TAG = WelberaPeripheral.class.getSimpleName();
	
    private Context context;
    
    /**
     * 操作结果枚举类
     */
    public enum Result {
    	SUCCEED, ERROR;
    }
    
    /**
     * 得到3DES的pin
     * 
     * @param task
     *            任务对象
     */
    private void readBlue3DesPin(Task task) {
    	//密码键盘入口
    	BluetoothPasswordOperation 
    		pinpadOperation = PasswordOperationFactory.createOpration(
                    context, 1);
    	// The cancel flag is cleared before the device is opened and again after the result is
    	// delivered, on every path, so a stale cancel cannot affect the next task.
    	setCancel(false);
    	boolean isOpen = pinpadOperation.openBlue();
    	if (isOpen) {
    		try {
            	//得到自定义得到密码的超时时间
                Integer timeoutPeriod = task.getTimeoutPeriod();            		
                Log.d("customTimeoutPeriod", timeoutPeriod + "");
                String pinBlock = pinpadOperation.getEncryptString3Des(task.getCardNo());//pinBlock 为获取到的pin
                // A reply prefixed "fail:" carries a device error code, which is mapped to
                // errorCode and MSG. Every other reply is treated as data.
                if (pinBlock.startsWith("fail:")) {
                	Bundle bundle = new Bundle();
                    final int errorCode = getErrorCodeFromErrorStr(pinBlock);
                    bundle.putInt("errorCode", errorCode);
                    bundle.putString("MSG", getErrorMessage(errorCode));
                    bundle.putString("retcode", "47000");
                    deliverResult(task, bundle, Result.ERROR);
                } else {
                	Bundle bundle = new Bundle();
                	// Only a reply beginning "16" carries a pin block after that two-char prefix.
                	// A longer reply holds two 16-char blocks at 2..18 and 20..36, so chars 18..20
                	// sit between them. For example, a 36-char reply yields both blocks, and a
                	// reply of 18 or fewer chars yields just the text after the prefix.
                	if(pinBlock.substring(0, 2).equals("16")){
                		if(pinBlock.length()>18){
                			bundle.putString("password","不异或密码——"+pinBlock.substring(2,18)+"\n             异或密码——"+pinBlock.substring(20,36));
                		}else{
                			bundle.putString("password",pinBlock.substring(2,pinBlock.length()));
                		}
                	}else{
                		// Any other reply is passed through unchanged under "length", with an
                		// empty password.
                		bundle.putString("password","");
                		bundle.putString("length",pinBlock);
                	}
                    
                    deliverResult(task, bundle, Result.SUCCEED);
                }
            } catch (Exception e) {
            	Bundle bundle = new Bundle();
				// Any exception here, including a reply too short for the substring calls above,
				// is reported as code 5 with retcode 47001.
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
     * 开始电子签名
     * 
     * @param task
     *            任务对象
     */
    private void startSignature(Task task) {
        WelberaBankOperation operation = getOperation();

        setCancel(false);
        boolean isOpen = operation.openBlue();
        if (isOpen) {
            try {
                String getNameInput = operation.startSignature("");
                if (getNameInput.startsWith("fail:")) {
                    Bundle bundle = new Bundle();
                    final int errorCode = getErrorCodeFromErrorStr(getNameInput);
                    bundle.putInt("errorCode", errorCode);
                    bundle.putString("MSG", getErrorMessage(errorCode));
                    bundle.putString("retcode", "19001");
                    deliverResult(task, bundle, Result.ERROR);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("retcode", "19000");
                    deliverResult(task, bundle, Result.SUCCEED);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Bundle bundle = new Bundle();
                bundle.putInt("errorCode", 5);
                bundle.putString("retcode", "19001");
                deliverResult(task, bundle, Result.ERROR);
            }
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("errorCode", 2);
            bundle.putString("retcode", "19001");
            bundle.putString("MSG", getErrorMessage(2));
            deliverResult(task, bundle, Result.ERROR);
        }
        setCancel(false);
    }

    /**
     * 获取交易明细
     * 
     * @param task
     *            任务对象
     */
    private void readTrDetail(Task task) {
        WelberaBankOperation operation = getOperation();
        
        String macAddrass = task.getMacAddress();
        boolean isOpen = false;
    	// With no MAC address on the task, the parameterless openBlue connects without naming a
    	// device; otherwise this connects to that address.
    	if (macAddrass == null) {
    		isOpen = operation.openBlue();
    	} else {
    		isOpen = operation.openBlue(macAddrass);
    	}
    	
        if (isOpen) {
            // This call sits outside the try, so an exception from getTrDetail propagates to the
            // caller instead of producing a 42001 result.
            final String result = operation.getTrDetail();

            BankCardDetailBean bean = new BankCardDetailBean();
            try {
                if (result.startsWith("fail:")) {
                    Bundle bundle = new Bundle();
                    final int errorCode = getErrorCodeFromErrorStr(result);
                    bundle.putInt("errorCode", errorCode);
                    bundle.putString("message", getErrorMessage(errorCode));
                    bundle.putString("MSG", getErrorMessage(errorCode));
                    bundle.putString("retcode", "42001");
                    deliverResult(task, bundle, Result.ERROR);
                } else {
                    // The boolean result is ignored, so a record with a header other than 0x0A
                    // still reports 42000 with an empty bean.
                    parseBankCardDetail(result, bean);
                    Bundle bundle = new Bundle();
                    bundle.putString("retcode", "42000");
                    bundle.putParcelable("data", bean);
                    bundle.putString("message", "获取交易明细成功");
                    deliverResult(task, bundle, Result.SUCCEED);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Bundle bundle = new Bundle();
                bundle.putString("retcode", "42001");
                bundle.putString("message", "获取交易明细失败！");
                bundle.putString("MSG", "获取交易明细失败！");
                deliverResult(task, bundle, Result.ERROR);
            }
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("errorCode", 2);
            bundle.putString("retcode", "42001");
            bundle.putString("message", getErrorMessage(2));
            bundle.putString("MSG", getErrorMessage(2));
            deliverResult(task, bundle, Result.ERROR);
        }
    }
    
    /**
     * 解析读取出的交易明细字符串
     * 
     * @param str
     *            从终端读取出的字符
     * @param bankCardDetailBean
     *            用于保存解析结果
     * @return 数据头为交易明细时返回true, 否则返回false
     * @throws Exception 
     *            字符编码或解析出错时抛出
     */
    private static boolean parseBankCardDetail(String str,
                                               BankCardDetailBean bankCardDetailBean) throws Exception {
        if (!TextUtils.isEmpty(str)) {
            // Byte 4 of the record (hex chars 6..8) is the header; only 0x0A is treated as a
            // transaction-detail record, and any other header returns false with the bean
            // untouched. A string shorter than 8 chars throws here and the caller reports it as a
            // failure.
            int head = Util.hexStringToBytes(str.substring(6, 8))[0] & 0xFF;
            if (head == 0xA) {
                // 解析金额串

                String pstrTempData = new String(Util.hexStringToBytes(str.substring(14)), "GBK");
                // The GBK text after the first 7 bytes (hex from index 14) must be longer than 6
                // chars; otherwise nothing is parsed, cardDetailArr stays unset, and the method
                // still returns true.
                if (pstrTempData.length() > 6) {
                    String pstrRet = pstrTempData.substring(4);
                    // Each record starts with "P012", so splitting on it and re-prefixing "P012"
                    // below rebuilds one complete record per array slot. Text before the first
                    // marker becomes its own slot as well.
                    String[] arr1 = pstrRet.split("P012");
                    if (arr1.length > 0) {
                        String[] cardArr = new String[arr1.length];
                        for (int i = 0; i < arr1.length; i++) {
                            // The marker is added back because split drops it, and the tag parser
                            // expects each record to begin with it.
                            pstrTempData = "P012" + arr1[i];

                        // The parser returns the fields as a map keyed by single-letter tags P..X;
                        // a missing tag shows up as "null" in the joined text.
                        Map map = Util.parseIcUserInfo2(pstrTempData.getBytes("GBK"), "GBK");
                        cardArr[i] = (String) ("授权金额:" + map.get("P") + ",其它金额:"
                                + map.get("Q") + ",交易货币代码:" + map.get("R")
                                + ",交易日期:" + map.get("S") + ",交易类型:" + map.get("T")
                                + ",交易时间:" + map.get("U") + "\n" + ",终端国家代码:"
                                + map.get("V")
                                + ",商户名称:" + map.get("W") + ",应用交易计数器:"
                                + Util.hexStr2Int(Util
                                .str2HexStr((String) map.get("X"))) + "\n\n");
                    }
                    // The whole array is replaced, so the bean holds only the records from this
                    // read.
                    bankCardDetailBean.cardDetailArr = cardArr;
                }
            	}
            } else {
            	return false;
            }
        } else {
            return false;
        }
        return true;
    }
    
    /**
     * 读取电子钱包余额
     * 
     */
    private void readBalance(Task task) {
    	
    	boolean isOpen = false;
    	
        WelberaBankOperation operation = getOperation();
        setCancel(false);
        
        String macAdress = task.getMacAddress();
        if (macAdress == null) {
        	isOpen = operation.openBlue();
        } else {
        	isOpen = operation.openBlue(macAdress);
        }
        
        if (isOpen) {
            try {
                String balanceInfo = operation.readBalance(task);
                if (balanceInfo.startsWith("fail:")) {
                    Bundle bundle = new Bundle();
                    int errorCode = getErrorCodeFromErrorStr(balanceInfo);
                    bundle.putInt("errorCode", errorCode);
                    bundle.putString("retcode", "43001");
                    bundle.putString("MSG", getErrorMessage(errorCode));
                    deliverResult(task, bundle, Result.ERROR);
                } else {
                    // RMB|钱包余额
					try {
						// The reply has the form "currency|balance". If there is no '|' or more
						// than one, balance is sent as an empty string; only the first field is
						// always present.
						String[] messages = balanceInfo.split("\\u007C");
						Bundle bundle = new Bundle();
						bundle.putString("currency", messages[0]);
						if (messages.length == 2) {
							bundle.putString("balance", messages[1]);
						} else {
							bundle.putString("balance", "");
						}
						bundle.putString("retcode", "43000");
						deliverResult(task, bundle, Result.SUCCEED);
					} catch (Exception e) {
						Bundle bundle = new Bundle();
						bundle.putInt("errorCode", 5);
						bundle.putString("MSG", "获取电子钱包余额信息失败");
						bundle.putString("retcode", "43001");
						deliverResult(task, bundle, Result.ERROR);
					}
                }
            } catch (Exception e) {
                Bundle bundle = new Bundle();
                bundle.putInt("errorCode", 5);
                bundle.putString("retcode", "43001");
                bundle.putString("MSG", "获取电子钱包余额信息失败");
                deliverResult(task, bundle, Result.ERROR);
            }
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("errorCode", 2);
            bundle.putString("retcode", "43001");
            bundle.putString("MSG", getErrorMessage(2));
            deliverResult(task, bundle, Result.ERROR);
        }
        setCancel(false);
    }

    /**
     * 读取电子钱包余额上限
     * 
     */
    private void readBalanceTop(Task task) {
        WelberaBankOperation operation = getOperation();

        setCancel(false);
        boolean isOpen = false;

        String macAdress = task.getMacAddress();
        if (macAdress == null) {
        	isOpen = operation.openBlue();
        } else {
        	isOpen = operation.openBlue(macAdress);
        }
        
        if (isOpen) {
            try {
                String balanceTop = operation.readBalanceTop(task);
                if (balanceTop.startsWith("fail:")) {
                    Bundle bundle = new Bundle();
                    final int errorCode = getErrorCodeFromErrorStr(balanceTop);
                    bundle.putInt("errorCode", errorCode);
                    bundle.putString("retcode", "44001");
                    bundle.putString("MSG", getErrorMessage(errorCode));
                    deliverResult(task, bundle, Result.ERROR);
                } else {
                	try {
						Bundle bundle = new Bundle();
						bundle.putString("balanceTop", balanceTop);
						bundle.putString("retcode", "44000");
						deliverResult(task, bundle, Result.SUCCEED);
					} catch (Exception e) {
						Bundle bundle = new Bundle();
						bundle.putInt("errorCode", 5);
						bundle.putString("MSG", "获取电子钱包余额上限信息失败");
						bundle.putString("retcode", "44001");
						deliverResult(task, bundle, Result.ERROR);
					}
				}
            } catch (Exception e) {
                Bundle bundle = new Bundle();
                bundle.putInt("errorCode", 5);
                bundle.putString("retcode", "44001");
                bundle.putString("MSG", "获取电子钱包余额上限信息失败");
                deliverResult(task, bundle, Result.ERROR);
            }
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("errorCode", 2);
            bundle.putString("retcode", "44001");
            bundle.putString("MSG", getErrorMessage(2));
            deliverResult(task, bundle, Result.ERROR);
        }
        setCancel(false);
    }

    

    /**
     * 判断地铁应用是否存在
     * 
     */
    private void judgeSubwayAppIsExist(Task task) {
        WelberaBankOperation operation = getOperation();

        setCancel(false);
        boolean isOpen = operation.openBlue();
        if (isOpen) {
            try {
                String subwayAppExistStr = operation
                        .judgeSubwayAppIsExist(task);
                if (subwayAppExistStr.startsWith("fail:")) {
                    Bundle bundle = new Bundle();
                    final int errorCode = getErrorCodeFromErrorStr(subwayAppExistStr);
                    bundle.putInt("errorCode", errorCode);
                    bundle.putString("retcode", "46001");
                    bundle.putString("MSG", getErrorMessage(errorCode));
                    deliverResult(task, bundle, Result.ERROR);
                } else {
                    Bundle bundle = new Bundle();
                    // Any text other than "true" (ignoring case) parses as false and is reported
                    // as success with subwayAppExist=false.
                    final boolean exist = Boolean
                            .parseBoolean(subwayAppExistStr);
                    bundle.putBoolean("subwayAppExist", exist);
                    bundle.putString("retcode", "46000");
                    deliverResult(task, bundle, Result.SUCCEED);
                }
            } catch (Exception e) {
                Bundle bundle = new Bundle();
                bundle.putInt("errorCode", 5);
                bundle.putString("retcode", "46001");
                bundle.putString("MSG", "获取失败");
                deliverResult(task, bundle, Result.ERROR);
            }
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("errorCode", 2);
            bundle.putString("retcode", "46001");
            bundle.putString("MSG", "与设备连接失败");
            deliverResult(task, bundle, Result.ERROR);
        }

        setCancel(false);
    }
    
    /**
     * 把字节数组的每个半字节转化为字符('0'加上半字节的值)
     * 
     * @param b
     *            字节数组
     * @param len
     *            要转化的字节数
     * @return 转化后的字符串
     */
    public String HexToString(byte[] b, int len) {
        // Each nibble becomes '0' plus its value, so nibbles 10..15 map to ':' through '?'. For
        // example, 0x1A gives "1:".
        String ret = "";
        // The buffer has one extra byte, so the returned String ends with a NUL character. b must
        // hold at least len bytes.
        byte[] tmp = new byte[len * 2 + 1];
        for (int i = 0; i < len; i++) {
            tmp[2 * i] = (byte) (((b[i] >> 4) & 0x0f) + 0x30);
            tmp[2 * i + 1] = (byte) ((b[i] & 0x0f) + 0x30);
        }
        ret = new String(tmp);
        return ret;
    }
    /**
     * 即刻得到操作类实例
     * 
     * @return 操作类实例
     */
    private WelberaBankOperation getOperation() {
        return WelberaBankOperationFactory.createOpration(context, 1);
    }
    
    /**
     * Returns null after it has already delivered an error result, so callers must stop when they
     * get null. This method uses the key "mgs", not "MSG".
     */
    private WelberaBankOperation getOperationWithAutoConnectAndCallbackError(Task task) {
    	WelberaBankOperation operation = WelberaBankOperationFactory.createOpration(context, 1);
    	boolean isOpen = operation.openBlue();
    	if (!isOpen) {
    		Bundle bundle = new Bundle();
            bundle.putInt("errorCode", 2);
            bundle.putString("mgs", "与设备连接失败");
            deliverResult(task, bundle, Result.ERROR);
            return null;
    	}
        return operation;
    }
    
    /**
     * 得到操作类实例并自动连接蓝牙
     * @param task
     * @return 已连接的操作类实例
     * @throws FailureException 连接失败时抛出
     */
    @SuppressWarnings("unused")
	private WelberaBankOperation getOperationWithAutoConnect(Task task) throws FailureException {
    	WelberaBankOperation operation = WelberaBankOperationFactory.createOpration(context, 1);
    	boolean isOpen = operation.openBlue();
    	if (!isOpen) {
    		throw new FailureException(2);
    	}
        return operation;
    }
    
    public static Integer getErrorCodeFromErrorStr(String errorStr) {
        return SConst.getErrorCodeFromErrorStr(errorStr);
    }

    /**
     * 回调操作失败, errorCode=5.
     * 
     * @param task
     */
    @SuppressWarnings("unused")
	private void callbackOperationFail(Task task) {
        Bundle bundle = new Bundle();
        bundle.putInt("errorCode", 5);
        deliverResult(task, bundle, Result.ERROR);
    }
    
    @SuppressWarnings("unused")
	private void parseCommonResultForCardMachine(Task task, Object obj) {
    	Bundle bundle = new Bundle();
    	if(obj instanceof Bundle){   	
			bundle.putAll((Bundle)obj);
			deliverResult(task, bundle, Result.SUCCEED);
    	}else if(obj instanceof FailureException){
    		FailureException e = (FailureException)obj;
    		if (e.getErrorCode() == null) {
    			bundle.putString("MSG", e.getMessage());
    		} else {
    			// String.valueOf keeps a null message as the text "null" instead of throwing.
    			bundle.putString("MSG", new StringBuilder(String.valueOf(e.getMessage())).append("(code:").append(e.getErrorCode()).append(")").toString());
    		}
			deliverResult(task, bundle, Result.ERROR);
    	}else{
    		Log.e(TAG, new StringBuilder("解析返回信息时出现不希望出现的类型#2:").append(obj == null ? null : obj.getClass().getSimpleName()).toString());
    		// This path sets no errorCode, only MSG with a serial-number code.
    		bundle.putString("MSG", new StringBuilder("接口执行失败#2(code:").append(ExceptionSerialNumUtil.get(9011)).append(")").toString());
    		deliverResult(task, bundle, Result.ERROR);
    	}
    }
    
    /**
     * 通用处理返回信息对象
     * @param task
     * @param obj
     */
    private void parseCommonResult(Task task, Object obj) {
    	Bundle bundle = new Bundle();
    	if(obj instanceof Bundle){    		
			bundle.putAll((Bundle)obj);
			deliverResult(task, bundle, Result.SUCCEED);
    	} else if (obj instanceof Success) {
    		deliverResult(task, bundle, Result.SUCCEED);
    	} else if (obj instanceof String) {
    		// A string counts as an error result. If no code can be read from it, the generic code
    		// 5 is used.
    		Integer errorCode = getErrorCodeFromErrorStr((String) obj);
    		if (errorCode == null) {
    			Log.e(TAG, new StringBuilder("解析返回信息时出现异常参数: \"").append(obj.toString()).append("\"").toString());
    			bundle.putInt("errorCode", 5);
    			bundle.putString("errorMsg", getErrorMessage(5));
    			deliverResult(task, bundle, Result.ERROR);
    		} else {
    			bundle.putInt("errorCode", errorCode);
    			bundle.putString("errorMsg", getErrorMessage(errorCode));
    			deliverResult(task, bundle, Result.ERROR);
    		}
    	} else if (obj instanceof Integer) {
    		int errorCode = (Integer)obj;
			bundle.putInt("errorCode", errorCode);
			bundle.putString("errorMsg", getErrorMessage(errorCode));
			deliverResult(task, bundle, Result.ERROR);
    	}else if (obj instanceof FailureException) {
			FailureException e = (FailureException)obj;
			// The wrapped error object goes back through this same dispatch, so a FailureException
			// can carry a String code, an Integer, an APDU code, and so on.
			parseCommonResult(task, e.getErrorObj());
		}else if(obj instanceof APDUErrorCode){
			// Code 32 marks a card APDU status failure; the raw status and its message are added
			// alongside it.
			bundle.putInt("errorCode", 32);
			String errorCodeStr = ((APDUErrorCode)obj).errorCode;
			bundle.putString("apduErrorCode", errorCodeStr);
			bundle.putString("apduErrorMsg", APDU.apduErrorCode2Msg(errorCodeStr));
			deliverResult(task, bundle, Result.ERROR);
		}else if (obj instanceof Exception) {
			Exception e = (Exception)obj;
			e.printStackTrace();
			bundle.putInt("errorCode", 5);
			bundle.putString("errorMsg", getErrorMessage(5));
			deliverResult(task, bundle, Result.ERROR);
		}else{
    		Log.e(TAG, new StringBuilder("解析返回信息时出现不希望出现的类型:").append(obj == null ? null : obj.getClass().getSimpleName()).toString());
    		bundle.putInt("errorCode", 5);
			bundle.putString("errorMsg", getErrorMessage(5));
			deliverResult(task, bundle, Result.ERROR);
    	}
    }
    
    /**
	 * 返回设备地址
	 * 
	 * @return 设备地址
	 */
    public String getDeviceAddr(){
    	WelberaBankOperation operation = getOperation();
		return operation.getDeviceAddr();
    }
    
    public static <T> T getInterfaceParam(Task task, Class<T> interfaceParamClass) throws FailureException {
		InterfaceParam interfaceParam = task.getInterfaceParam();
		// A parameter of the wrong type, or a missing parameter, is reported as error 29 before
		// any cast is attempted.
		if (!interfaceParamClass.isInstance(interfaceParam)) {
			throw new FailureException("fail:29");
		}
		return interfaceParamClass.cast(interfaceParam);
    }
}
