/*
 * Adapts the SCCBA touch-driver interface to a bank peripheral reached over Bluetooth. Each public
 * method gets an operation object from the factory, opens the Bluetooth link (by address when one
 * is known, otherwise without), runs one device command, and turns the text or object result into
 * a status code followed by data. Device commands signal failure with a string that starts with
 * "fail:" and then a number. Array-returning methods translate that number through changeCode and
 * pair it with a message from getErrorMessage, while the int-returning key methods hand back the
 * raw number. Methods that run a device command first clear the cancel flag on the Vi218 singleton
 * through setCancel, and SCCBA_cancel is the path that asks the device to abort. Hex replies are
 * trimmed at fixed character offsets, then decoded, split and re-framed before they are returned.
 */
package com.welbera.device;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.melvitix.jsunion.common.peripheral.ForeignerIdentityBean;
import com.melvitix.jsunion.common.peripheral.IdentityInfoBean;
import com.melvitix.jsunion.common.peripheral.Task;
import com.siro.touch.lib.drivers.api.SccbaTouchDriversApi;
import com.welbera.interfaces.defined.WelberaBankOperation;
import com.welbera.interfaces.factory.WelberaBankOperationFactory;
import com.welbera.interfaces.implement.Vi218;
import com.welbera.utils.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Driver adapter that forwards each SCCBA call to the WelberaBankOperation from the factory and
 * packs the outcome into a String array. Element 0 is always the status code. "0" means success,
 * and other values come from changeCode, a literal 2 or 5, or "-1" for unsupported calls. Element
 * 1 and later hold data or an error message.
 */
public class Sccba implements SccbaTouchDriversApi {
    /**
     * Result being built by the array-returning call in progress. Each such method replaces it
     * with a fresh list on entry and returns a new array made by toArray, so an array already
     * handed out does not change when a later call fills the list. SCCBA_cancel builds into a
     * local list instead.
     */
    private List<String> list;

    /**
     * 建立蓝牙连接
     *
     * 设备MAC地址为null时不指定地址打开蓝牙，否则按该地址连接
     *
     * array[0]： 返回code，无错时返回0，有错误时返回错误码 array[n]: 当code不为0时，array[1] 为错误信息，array[0]为code值
     *
     * @param device 要连接的蓝牙设备
     */
    @Override
    public String[] SCCBA_Connect(BluetoothDevice device) {
        // A fresh list keeps entries from an earlier call out of this result; the later add(0,
        // ...) just appends because the list starts empty.
        list = new ArrayList<String>();
        // The operation is requested from the factory on every call and kept only in this local,
        // so nothing about the operation carries over between calls through this class.
        WelberaBankOperation operation = WelberaBankOperationFactory
                .createOpration(WelberaBankOperationFactory.VI218);
        // device must not be null: getAddress is called on it directly, so a null device throws
        // NullPointerException, which this method does not catch. A null address selects the
        // openBlue overload that takes no address.
        String macAdress = device.getAddress();
        boolean isOpen = false;
        if (macAdress == null) {
            isOpen = operation.openBlue();
        } else {
            isOpen = operation.openBlue(macAdress);
        }
        // Success yields the one-element array {"0"}; failure to open yields {"2", message}, the
        // same not-connected pair the other device methods return.
        if (isOpen) {
            list.add(0, "0");
            return list.toArray(new String[list.size()]);
        }
        list.add(0, String.valueOf(2));
        list.add("设备未连接");
        return list.toArray(new String[list.size()]);
    }

    /**
     * 蓝牙断开
     *
     * array[0]： 返回code，无错时返回0
     */
    @Override
    public String[] SCCBA_Disconnect() {
        list = new ArrayList<String>();
        // Disconnect goes straight to the Vi218 singleton instead of a factory operation and
        // reports "0" unconditionally, because stopdevice gives back nothing to check.
        Vi218 vi218 = Vi218.getInstance();
        vi218.stopdevice();
        list.add(0, "0");
        return list.toArray(new String[list.size()]);
    }

    /**
     * 获取PIN
     *
     * array[0]： 返回code，无错时返回0，有错误时返回错误码 array[1]：
     * 当code为0时，为设备返回的密码数据 当code不为0时，string为错误信息
     *
     * @param iEncryType 加密类型（1-明文密码 5-SM4）
     * @param iTimes     输入次数（2-重复输入确认，其他-单次）
     * @param iLength    密码最大输入长度
     * @param strVoice   提示音的语音数据
     */
    @Override
    public String[] SCCBA_ReadPin(int iEncryType, int iTimes, int iLength, String strVoice,
                                  int EndType, String strTimes) {
        // The PIN result is built in list and copied to aryRet. iEncryType 1 reads through getpwd
        // and 5 through getPwdSM4. iTimes 2 asks for a second entry that must match the first, and
        // any other value accepts a single entry.
        list = new ArrayList<String>();
        WelberaBankOperation operation = WelberaBankOperationFactory
                .createOpration(WelberaBankOperationFactory.VI218);
        // One Task is shared by both entries and every retry, so voice-type changes made later in
        // the loop stay on it for the next pass.
        Task task = new Task();
        String[] aryRet = null;
        // Within this class the Vi218 flag is only ever set to false, and here that happens before
        // the first command.
        setCancel(false);
        // The address comes from a freshly built Task. When it is null, the openBlue overload
        // without an address is used, the same choice SCCBA_Connect makes for its device.
        String macAdress = task.getMacAddress();
        boolean isOpen = false;
        if (macAdress == null) {
            isOpen = operation.openBlue();
        } else {
            isOpen = operation.openBlue(macAdress);
        }
        if (isOpen) {
            // 按加密类型读取密码
            switch (iEncryType) {
                case 1:
                    try {
                        // The loop repeats only in two-entry mode, when the second entry differs
                        // from the first and does not start with "fail:". Every other outcome sets
                        // aryRet and breaks, and an exception leaves through the catch.
                        while (true) {
                            task.operate = Task.Operate.READ_PASSWORD;
                            // EndType is prefixed with "0": EndType 1 becomes "01", while a
                            // two-digit value such as 12 becomes the three-character "012".
                            String psdText = operation.getpwd(task, "0" + EndType);
                            if (psdText.startsWith("fail:")) {
                                // The text after the "fail:" prefix must be an integer. Anything
                                // else throws NumberFormatException, which the catch below turns
                                // into code -120 (changeCode(5)).
                                int errorCode = Integer.valueOf(psdText.substring("fail:".length()));
                                // 根据错误码转化
                                list.add(0, String.valueOf(changeCode(errorCode)));
                                // Element 1 is the message looked up with the untranslated device
                                // code, while element 0 carries the translated one. For example,
                                // device code 1 gives "-101" plus the message for 1.
                                list.add(1, getErrorMessage(errorCode));
                                aryRet = list.toArray(new String[list.size()]);
                                break;
                            }
                            // 单次
                            if (iTimes != 2) {
                                // Any iTimes other than 2 takes the first entry as the result:
                                // {"0", pin}.
                                list.add(0, "0");
                                list.add(1, psdText);
                                aryRet = list.toArray(new String[list.size()]);
                                break;
                            }

                            // The voice type is RE_ENTER for the second read. After a mismatch it
                            // becomes WRONG_PWD, and nothing resets it, so the next pass's first
                            // read runs with WRONG_PWD.
                            task.setVoiceTypeForGetPwd(Task.VoiceTypeForGetPwd.RE_ENTER);
                            // iTimes 为2 时需再次输入确认
                            String psdTextSecond = operation.getpwd(task, "0" + EndType);

                            // A matching second entry ends the loop with {"0", first entry}.
                            if (psdTextSecond.equals(psdText)) {
                                list.add(0, "0");
                                list.add(1, psdText);
                                aryRet = list.toArray(new String[list.size()]);
                                break;
                            }
                            // A second entry that differs and starts with "fail:" ends the loop
                            // with its translated code. Any other mismatch falls through to the
                            // retry below.
                            if (psdTextSecond.startsWith("fail:")) {
                                int errorCode = Integer
                                        .valueOf(psdTextSecond.substring("fail:".length()));
                                // 根据错误码转化
                                list.add(0, String.valueOf(changeCode(errorCode)));
                                list.add(1, getErrorMessage(errorCode));
                                aryRet = list.toArray(new String[list.size()]);
                                break;
                            }
                            task.setVoiceTypeForGetPwd(Task.VoiceTypeForGetPwd.WRONG_PWD);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any exception in the plain-text branch, including a non-numeric code
                        // after "fail:", reports changeCode(5), which is -120, with a fixed
                        // message.
                        list.add(0, String.valueOf(changeCode(5)));
                        list.add(1, "获取明文密码失败");
                        aryRet = list.toArray(new String[list.size()]);
                    }
                    break;
                case 5:
                    try {
                        while (true) {
                            task.operate = Task.Operate.GET_PWD_SM4;
                            // For SM4 the Task also carries a fixed card number, set again on each
                            // pass. Apart from that and getPwdSM4 replacing getpwd, this branch
                            // handles results exactly like the plain-text case.
                            String cardId = "6200000000000000000";
                            task.setCardNo(cardId);
                            String psdText = operation.getPwdSM4(task, "0" + EndType);
                            if (psdText.startsWith("fail:")) {
                                int errorCode = Integer.valueOf(psdText.substring("fail:".length()));
                                // 根据错误码转化
                                list.add(0, String.valueOf(changeCode(errorCode)));
                                list.add(1, getErrorMessage(errorCode));
                                aryRet = list.toArray(new String[list.size()]);
                                break;
                            }
                            // 单次
                            if (iTimes != 2) {
                                list.add(0, "0");
                                list.add(1, psdText);
                                aryRet = list.toArray(new String[list.size()]);
                                break;
                            }

                            task.setVoiceTypeForGetPwd(Task.VoiceTypeForGetPwd.RE_ENTER);
                            // iTimes 为2 时需再次输入确认
                            String psdTextSecond = operation.getPwdSM4(task, "0" + EndType);

                            // Same success rule as the plain-text branch: a second entry equal to
                            // the first returns the first with code "0".
                            if (psdTextSecond.equals(psdText)) {
                                list.add(0, "0");
                                list.add(1, psdText);
                                aryRet = list.toArray(new String[list.size()]);
                                break;
                            }
                            if (psdTextSecond.startsWith("fail:")) {
                                int errorCode = Integer
                                        .valueOf(psdTextSecond.substring("fail:".length()));
                                // 根据错误码转化
                                list.add(0, String.valueOf(changeCode(errorCode)));
                                list.add(1, getErrorMessage(errorCode));
                                aryRet = list.toArray(new String[list.size()]);
                                break;
                            }
                            task.setVoiceTypeForGetPwd(Task.VoiceTypeForGetPwd.WRONG_PWD);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // SM4 exceptions also report -120 (changeCode(5)), with their own message.
                        list.add(0, String.valueOf(changeCode(5)));
                        list.add(1, "获取SM4密码失败");
                        aryRet = list.toArray(new String[list.size()]);
                    }
                    break;
                default:
                    break;
            }
            // Reached with aryRet set by one of the cases above, or still null when iEncryType is
            // neither 1 nor 5, so an opened device with any other type returns null.
            return aryRet;
        }
        // Not-opened path: {"2", message}, built in the same list.
        list.add(0, String.valueOf(2));
        list.add("设备未连接");
        aryRet = list.toArray(new String[list.size()]);
        return aryRet;

    }

    /**
     * SM4国密初始化： 写入初始主密钥
     *
     * 无错时返回0，有错误时返回错误码
     */
    @Override
    public int SCCBA_InitPinPad() {
        // The int-returning key methods share one shape: open the link, run one command, and
        // return 0 on success. On failure they return the raw number after "fail:" without passing
        // it through changeCode, 5 on any exception, and 2 when the link cannot be opened.
        WelberaBankOperation operation = WelberaBankOperationFactory
                .createOpration(WelberaBankOperationFactory.VI218);
        Task task = new Task();
        setCancel(false);
        String macAdress = task.getMacAddress();
        boolean isOpen = false;
        if (macAdress == null) {
            isOpen = operation.openBlue();
        } else {
            isOpen = operation.openBlue(macAdress);
        }
        if (isOpen) {
            try {
                // The initial master key is a fixed 32-character hex string written in the code,
                // not a parameter.
                String result = operation.writeMainkeySM4("38383838383838383838383838383838");
                if (result.startsWith("fail:")) {
                    // A non-numeric code after "fail:" throws here and becomes the return value 5
                    // from the catch.
                    int errorCode = Integer.valueOf(result.substring("fail:".length()));
                    return errorCode;
                }
                return 0;
            } catch (Exception e) {
                e.printStackTrace();
                return 5;
            }
        }
        return 2;

    }

    /**
     * SM4国密初始化： 更新主密钥
     *
     * 无错时返回0，有错误时返回错误码
     *
     * @param ZmkIndex
     * @param ZmkLength
     * @param Zmk
     * @param CheckValue
     */
    @Override
    public int SCCBA_UpdateMKey(int ZmkIndex, int ZmkLength, String Zmk, String CheckValue) {
        WelberaBankOperation operation = WelberaBankOperationFactory
                .createOpration(WelberaBankOperationFactory.VI218);
        Task task = new Task();
        setCancel(false);
        String macAdress = task.getMacAddress();
        boolean isOpen = false;
        if (macAdress == null) {
            isOpen = operation.openBlue();
        } else {
            isOpen = operation.openBlue(macAdress);
        }
        if (isOpen) {
            try {
                // The index reaches the device as lowercase hex padded to two characters. 10
                // becomes "0a" and 255 becomes "ff", but 256 gives the three-character "100" and a
                // negative index gives eight characters, neither of which is trimmed.
                String zmkIndex = Integer.toHexString(ZmkIndex);
                if (zmkIndex.length() == 1) {
                    zmkIndex = "0" + zmkIndex;
                }
                // The payload is the index, the literal "02", Zmk as given, and the first 16
                // characters of CheckValue. A CheckValue shorter than 16 characters throws
                // StringIndexOutOfBoundsException, which the catch reports as 5.
                String result = operation.updateMainkeySM4(zmkIndex + "02" + Zmk + CheckValue.substring(0, 16));
                if (result.startsWith("fail:")) {
                    int errorCode = Integer.valueOf(result.substring("fail:".length()));
                    return errorCode;
                }
                return 0;
            } catch (Exception e) {
                e.printStackTrace();
                return 5;
            }

        }
        // 2 is returned when the link does not open, matching the "2" the array methods put in
        // element 0 for the same case.
        return 2;

    }

    /**
     * SM4国密初始化： 更新主密钥
     *
     * 无错时返回0，有错误时返回错误码
     *
     * @param ZmkIndex
     * @param ZmkLength
     * @param Zmk
     * @param CheckValue
     * @param channel
     */
    @Override
    public int SCCBA_CommUpdateMKey(int ZmkIndex, int ZmkLength, String Zmk, String CheckValue,
                                    String channel) {
        // channel is dropped, so the call behaves exactly like SCCBA_UpdateMKey, return codes
        // included.
        return SCCBA_UpdateMKey(ZmkIndex, ZmkLength, Zmk, CheckValue);
    }

    /**
     * SM4国密初始化： 下载工作密钥
     *
     * 无错时返回0，有错误时返回错误码
     *
     * @param MKeyIndex
     * @param WKeyIndex
     * @param WKeyLength
     * @param Key
     * @param CheckValues
     */
    @Override
    public int SCCBA_DownLoadWKey(int MKeyIndex, int WKeyIndex, int WKeyLength, String Key,
                                  String CheckValues) {
        WelberaBankOperation operation = WelberaBankOperationFactory
                .createOpration(WelberaBankOperationFactory.VI218);
        Task task = new Task();
        setCancel(false);
        String macAdress = task.getMacAddress();
        boolean isOpen = false;
        if (macAdress == null) {
            isOpen = operation.openBlue();
        } else {
            isOpen = operation.openBlue(macAdress);
        }
        if (isOpen) {
            try {
                // Both indexes get the same two-character hex padding as in SCCBA_UpdateMKey.
                // MKeyIndex 1 and WKeyIndex 2 give the prefix "0102", and 16 and 17 give "1011".
                String mkIndex = Integer.toHexString(MKeyIndex);
                if (mkIndex.length() == 1) {
                    mkIndex = "0" + mkIndex;
                }
                String wkIndex = Integer.toHexString(WKeyIndex);
                if (wkIndex.length() == 1) {
                    wkIndex = "0" + wkIndex;
                }
                // The payload is the master index, the work index, "02", Key, and the first 16
                // characters of CheckValues. A shorter CheckValues ends in the catch with 5.
                String result = operation
                        .writeWorkkeySM4(mkIndex + wkIndex + "02" + Key + CheckValues.substring(0, 16));
                if (result.startsWith("fail:")) {
                    int errorCode = Integer.valueOf(result.substring("fail:".length()));
                    return errorCode;
                }
                return 0;
            } catch (Exception e) {
                e.printStackTrace();
                return 5;
            }

        }
        return 2;
    }

    /**
     * SM4国密初始化： 下载工作密钥
     *
     * 无错时返回0，有错误时返回错误码
     *
     * @param MKeyIndex
     * @param WKeyIndex
     * @param WKeyLength
     * @param Key
     * @param CheckValue
     * @param channel
     */
    @Override
    public int SCCBA_CommDownLoadWKey(int MKeyIndex, int WKeyIndex, int WKeyLength, String Key,
                                      String CheckValue, String channel) {
        // channel is dropped, and the call delegates to SCCBA_DownLoadWKey with the check value
        // passed as CheckValues.
        return SCCBA_DownLoadWKey(MKeyIndex, WKeyIndex, WKeyLength, Key, CheckValue);
    }

    /**
     * SM4国密初始化： 激活工作密钥
     *
     * 无错时返回0，有错误时返回错误码
     */
    @Override
    public int SCCBA_ActiveWKey(int MKeyIndex, int WKeyIndex) {
        WelberaBankOperation operation = WelberaBankOperationFactory
                .createOpration(WelberaBankOperationFactory.VI218);
        Task task = new Task();
        setCancel(false);
        String macAdress = task.getMacAddress();
        boolean isOpen = false;
        if (macAdress == null) {
            isOpen = operation.openBlue();
        } else {
            isOpen = operation.openBlue(macAdress);
        }
        if (isOpen) {
            try {
                // The indexes go to activeWKey as plain ints, without the hex formatting the
                // download methods apply.
                String result = operation.activeWKey(MKeyIndex, WKeyIndex);
                if (result.startsWith("fail:")) {
                    int errorCode = Integer.valueOf(result.substring("fail:".length()));
                    return errorCode;
                }
                return 0;
            } catch (Exception e) {
                e.printStackTrace();
                return 5;
            }

        }
        return 2;

    }

    /**
     * 获取IC卡信息
     *
     * array[0]： 返回code，无错时返回0，有错误时返回错误码 array[1]：当code为0时，IC卡信息 当code不为0时，为错误信息
     *
     * @param ICType     获取IC卡信息类型
     * @param AIDList    AID列表
     * @param tagList    指定TagList清单的值，多个TAG由英文逗号分隔
     * @param strTimeout 超时时间
     */
    @Override
    public String[] SCCBA_GetICCInfo(int ICType, String AIDList, String tagList,
                                     String strTimeout) {
        // From here on, the array methods append in order, so element 0 is the first value added,
        // which is the status code.
        list = new ArrayList<String>();
        Task task = new Task();
        WelberaBankOperation operation = WelberaBankOperationFactory
                .createOpration(WelberaBankOperationFactory.VI218);
        setCancel(false);
        String macAdress = task.getMacAddress();
        boolean isOpen = false;
        if (macAdress == null) {
            isOpen = operation.openBlue();
        } else {
            isOpen = operation.openBlue(macAdress);
        }
        if (isOpen) {
            try {
                // tagList, AIDList, ICType and strTimeout are passed through unchanged, and on
                // success the whole reply becomes element 1 without trimming.
                String information = operation.getICInfo(tagList, AIDList, ICType, strTimeout);
                if (information.startsWith("fail:")) {
                    int errorCode = Integer.valueOf(information.substring("fail:".length()));
                    // Failure codes are translated with changeCode. For example, device code 21
                    // reports "-105", and any code outside the listed cases reports "-120".
                    list.add(String.valueOf(changeCode(errorCode)));
                    list.add(getErrorMessage(errorCode));
                    return list.toArray(new String[list.size()]);
                }
                list.add("0");
                list.add(information);
                return list.toArray(new String[list.size()]);
            } catch (Exception e) {
                e.printStackTrace();
                // Exceptions here report a literal "5", not changeCode(5). So the same kind of
                // failure yields 5 from this method but -120 from SCCBA_ReadPin and the
                // identity-card readers.
                list.add(String.valueOf(5));
                list.add("获取IC卡信息失败");
                return list.toArray(new String[list.size()]);
            }

        }
        // Not-connected pair: {"2", message}.
        list.add(String.valueOf(2));
        list.add("设备未连接");
        return list.toArray(new String[list.size()]);
    }

    /**
     * 获取ARQC
     *
     * array[0]： 返回code，无错时返回0，有错误时返回错误码 array[1]：当code为0时，ARQC信息 当code不为0时，为错误信息
     *
     * @param ICType     IC卡类型
     * @param TxData     交易数据
     * @param AIDList    AID列表
     * @param strTimeout 超时时间，小于16时按20处理
     */
    @Override
    public String[] SCCBA_GetARQC(int ICType, String TxData, String AIDList,String strTimeout) {
        list = new ArrayList<String>();
        Task task = new Task();
        WelberaBankOperation operation = WelberaBankOperationFactory
                .createOpration(WelberaBankOperationFactory.VI218);
        setCancel(false);
        String macAdress = task.getMacAddress();
        boolean isOpen = false;
        if (macAdress == null) {
            isOpen = operation.openBlue();
        } else {
            isOpen = operation.openBlue(macAdress);
        }
        if (isOpen) {
            try {
                // A timeout below 16 is replaced by "20", so "10" becomes "20" while "16" and
                // above pass through. A null or non-numeric timeout throws NumberFormatException
                // here and reports code 5.
                if (Integer.valueOf(strTimeout) < 16) {
                    strTimeout = "20";
                }
                String str = operation.getArqc(ICType, TxData, AIDList, strTimeout);
                if (str.startsWith("fail:")) {
                    int errorCode = Integer.valueOf(str.substring("fail:".length()));
                    list.add(String.valueOf(changeCode(errorCode)));
                    list.add(getErrorMessage(errorCode));
                    return list.toArray(new String[list.size()]);
                }
                list.add("0");
                // The reply is trimmed at fixed offsets, dropping its first 14 and last 4
                // characters. A reply shorter than 18 characters throws and reports 5. On success,
                // an empty third element follows the trimmed text.
                list.add(str.substring(14, str.length() - 4));
                list.add("");
                return list.toArray(new String[list.size()]);
            } catch (Exception e) {
                e.printStackTrace();
                list.add(String.valueOf(5));
                list.add("获取ARQC失败");
                return list.toArray(new String[list.size()]);
            }

        }
        list.add(String.valueOf(2));
        list.add("设备未连接");
        return list.toArray(new String[list.size()]);

    }

    /**
     * 分行号获取ARQC
     *
     * @param channel    分行号
     * @param ICType     IC卡类型
     * @param TxData     交易数据
     * @param AIDList    AID列表
     * @param strTimeout 超时时间
     */
    @Override
    public String[] SCCBA_GetARQCByChannel(String channel, int ICType, String TxData, String AIDList,
                                           String strTimeout) {
        // channel is dropped, and the result is exactly what SCCBA_GetARQC returns for the same
        // arguments.
        return SCCBA_GetARQC(ICType, TxData, AIDList,strTimeout);
    }

    /**
     * ARPC执行脚本
     *
     * array[0]： 返回code，无错时返回0，有错误时返回错误码 当code为0时，array[1]、array[2]为解析出的两段数据
     * 当code不为0时，array[1]为错误信息
     *
     * @param ICType
     * @param Txdata
     * @param ARPC
     * @param CDol2
     */
    @Override
    public String[] SCCBA_ARPCExeScript(int ICType, String Txdata, String ARPC, String CDol2) {
        list = new ArrayList<String>();
        Task task = new Task();
        WelberaBankOperation operation = WelberaBankOperationFactory
                .createOpration(WelberaBankOperationFactory.VI218);
        setCancel(false);
        String macAdress = task.getMacAddress();
        boolean isOpen = false;
        if (macAdress == null) {
            isOpen = operation.openBlue();
        } else {
            isOpen = operation.openBlue(macAdress);
        }
        if (isOpen) {
            try {
                String str = operation.ARPCExeScript(ICType, Txdata, ARPC, "");
                if (str.startsWith("fail:")) {
                    int errorCode = Integer.valueOf(str.substring("fail:".length()));
                    list.add(String.valueOf(changeCode(errorCode)));
                    list.add(getErrorMessage(errorCode));
                    return list.toArray(new String[list.size()]);
                }
                // After its first 14 characters, the reply holds two length-prefixed blocks. Each
                // length is four hex digits counting bytes, so a length of n spans 2n hex
                // characters.
                long total = 0;
                String pbocLog_Data = "";
                // Example: if characters 14 to 18 are "0005", total is 5 and characters 18 to 28
                // form the first block. Its first 6 characters are then dropped, leaving 4. A zero
                // length leaves pbocLog_Data empty.
                total = Integer.parseInt(str.substring(14, 18), 16);
                if (total != 0) {
                    pbocLog_Data = str.substring(18, 18 + (int) (total * 2));
                    pbocLog_Data = pbocLog_Data.substring(6);
                }
                // The rest starts right after the first block, or at 18 when that block is empty.
                // Its first four hex digits give the second block's length in the same way, so
                // "0003" takes the next 6 characters.
                str = str.substring(18 + (int) (total * 2));
                total = Integer.parseInt(str.substring(0, 4), 16);
                String terminal_data = "";
                if (total != 0) {
                    terminal_data = str.substring(4, 4 + (int) (total * 2));
                }
                // Success returns three strings: the code, the first block without its leading 6
                // characters, and the second block, either of which may be empty.
                list.add("0");
                list.add(pbocLog_Data);
                list.add(terminal_data);
                return list.toArray(new String[list.size()]);
            } catch (Exception e) {
                // Any parse failure, such as a reply shorter than its length fields claim or a
                // non-hex length, lands here with code 5.
                e.printStackTrace();
                list.add(String.valueOf(5));
                list.add("获取交易日志失败");
                return list.toArray(new String[list.size()]);
            }

        }
        list.add(String.valueOf(2));
        list.add("设备未连接");
        return list.toArray(new String[list.size()]);
    }

    /**
     * 获取交易日志
     *
     * array[0]： 返回code，无错时返回0，有错误时返回错误码 array[1]：当code为0时，交易日志 当code不为0时，为错误信息
     *
     * @param ICType     IC卡类型
     * @param NOLog      传入0，获取所有交易日志；传入n，获取第n条交易日志
     * @param strTimeout 超时时间
     */
    @Override
    public String[] SCCBA_GetTrDetail(int ICType, int NOLog,String strTimeout) {
        list = new ArrayList<String>();
        Task task = new Task();
        WelberaBankOperation operation = WelberaBankOperationFactory
                .createOpration(WelberaBankOperationFactory.VI218);
        setCancel(false);
        String macAdress = task.getMacAddress();
        boolean isOpen = false;
        if (macAdress == null) {
            isOpen = operation.openBlue();
        } else {
            isOpen = operation.openBlue(macAdress);
        }
        if (isOpen) {
            try {
                // The full log comes back from the device, and NOLog only selects among the
                // records afterwards.
                String str = operation.getTrDetail();
                if (str.startsWith("fail:")) {
                    int errorCode = Integer.valueOf(str.substring("fail:".length()));
                    list.add(String.valueOf(changeCode(errorCode)));
                    list.add(getErrorMessage(errorCode));
                    return list.toArray(new String[list.size()]);
                }
                // Dropping the first 14 and last 4 characters leaves hex text. It is converted to
                // bytes and decoded as GBK before any splitting.
                str = str.substring(14, str.length() - 4);
                str = new String(Util.hexString2Bytes(str), "GBK");
                List<String> tlist = new ArrayList<String>();
                // Records are cut at each "P012" marker, anything before the first marker is
                // dropped, and the marker is put back on each record. For example, "xxP012abP012c"
                // yields "P012ab" and "P012c".
                String[] res = str.split("P012");
                for (int m = 1; m < res.length; m++) {
                    tlist.add("P012" + res[m]);
                }
                String Res = "";
                // NOLog 0 returns every framed record concatenated in order, and zero records give
                // {"0", ""}.
                if (NOLog == 0) {
                    for (int s = 0; s < tlist.size(); s++) {
                        int t = tlist.get(s).length();
                        // Each record is framed with its character length as three decimal digits:
                        // 57 characters give the prefix "057" and 120 give "120". From 1000
                        // upward, t/100 has two digits, so 1234 gives the four-character "1234".
                        Res = Res + String.valueOf(t / 100) + String.valueOf(t % 100 / 10)
                                + String.valueOf(t % 10) + tlist.get(s);
                    }
                    list.add("0");
                    list.add(Res);
                    return list.toArray(new String[list.size()]);
                }
                // Any other NOLog counts from 1. A value outside 1 to the record count throws
                // IndexOutOfBoundsException and reports code 5.
                int t = tlist.get(NOLog - 1).length();
                Res = Res + String.valueOf(t / 100) + String.valueOf(t % 100 / 10)
                        + String.valueOf(t % 10) + tlist.get(NOLog - 1);
                list.add("0");
                list.add(Res);
                return list.toArray(new String[list.size()]);
            } catch (Exception e) {
                e.printStackTrace();
                list.add(String.valueOf(5));
                list.add("获取交易日志失败");
                return list.toArray(new String[list.size()]);
            }

        }
        list.add(String.valueOf(2));
        list.add("设备未连接");
        return list.toArray(new String[list.size()]);

    }

    /**
     * 获取圈存明细
     *
     * array[0]： 返回code，无错时返回0，有错误时返回错误码 array[1]：当code为0时，圈存明细 当code不为0时，为错误信息
     *
     * @param ICType     IC卡类型
     * @param NOLog      日志序号
     * @param AIDList    AID列表
     * @param strTimeout 超时时间，小于16时按20处理
     */
    @Override
    public String[] SCCBA_GetLoadLog(int ICType, int NOLog, String AIDList, String strTimeout) {
        list = new ArrayList<String>();
        Task task = new Task();
        WelberaBankOperation operation = WelberaBankOperationFactory
                .createOpration(WelberaBankOperationFactory.VI218);
        setCancel(false);
        String macAdress = task.getMacAddress();
        boolean isOpen = false;
        if (macAdress == null) {
            isOpen = operation.openBlue();
        } else {
            isOpen = operation.openBlue(macAdress);
        }
        if (isOpen) {
            try {
                if (Integer.valueOf(strTimeout) < 16) {
                    strTimeout = "20";
                }
                // Unlike SCCBA_GetTrDetail, NOLog is passed to the device, and every returned
                // record is framed and concatenated. Trimming, GBK decoding, "P012" splitting and
                // the three-digit length prefix work the same way.
                String str = operation.getLoadLog(ICType, NOLog, AIDList, strTimeout);
                if (str.startsWith("fail:")) {
                    int errorCode = Integer.valueOf(str.substring("fail:".length()));
                    list.add(String.valueOf(changeCode(errorCode)));
                    list.add(getErrorMessage(errorCode));
                    return list.toArray(new String[list.size()]);
                }
                str = str.substring(14, str.length() - 4);
                str = new String(Util.hexString2Bytes(str), "GBK");
                List<String> tlist = new ArrayList<String>();
                String[] res = str.split("P012");
                for (int m = 1; m < res.length; m++) {
                    tlist.add("P012" + res[m]);
                }
                String Res = "";
                for (int s = 0; s < tlist.size(); s++) {
                    int t = tlist.get(s).length();
                    Res = Res + String.valueOf((t) / 100) + String.valueOf((t % 100) / 10)
                            + String.valueOf(t % 10) + tlist.get(s);
                }
                list.add("0");
                list.add(Res);
                return list.toArray(new String[list.size()]);
            } catch (Exception e) {
                e.printStackTrace();
                list.add(String.valueOf(5));
                list.add("获取圈存明细失败");
                return list.toArray(new String[list.size()]);
            }

        }
        list.add(String.valueOf(2));
        list.add("设备未连接");
        return list.toArray(new String[list.size()]);
    }

    /**
     * 读取磁条信息
     *
     * @param readModel  读取模式：23-二、三磁道，2-二磁道，其他-三磁道
     * @param strTimeout 超时时间，小于16时按20处理
     */
    @Override
    public String[] SCCBA_MsfRead(String readModel, String strTimeout) {
        list = new ArrayList<String>();
        Task task = new Task();
        WelberaBankOperation operation = WelberaBankOperationFactory
                .createOpration(WelberaBankOperationFactory.VI218);
        setCancel(false);
        String macAdress = task.getMacAddress();
        boolean isOpen = false;
        if (macAdress == null) {
            isOpen = operation.openBlue();
        } else {
            isOpen = operation.openBlue(macAdress);
        }
        if (isOpen) {
            try {
                if (Integer.valueOf(strTimeout) < 16) {
                    strTimeout = "20";
                }
                // The timeout is sent as lowercase hex without padding: 20 becomes "14", 30
                // becomes "1e", and 300 becomes "12c".
                int mTimeout = Integer.parseInt(strTimeout);
                strTimeout = Integer.toHexString(mTimeout);
                // The fixed command prefix is followed directly by that hex timeout; the second
                // argument is null.
                String information = operation.getActNo("0A300101" + strTimeout, null);
                if (information.startsWith("fail:")) {
                    int errorCode = Integer.valueOf(information.substring("fail:".length()));
                    list.add(String.valueOf(changeCode(errorCode)));
                    list.add(getErrorMessage(errorCode));
                    return list.toArray(new String[list.size()]);
                }
                // The reply is split on the pipe character and must have at least six fields;
                // otherwise indexing throws and the call reports 5. A field equal to "0000" is
                // treated as empty.
                String[] infos = information.split("\\u007C");
                String cardNum = "";
                String chipDataVersion = "";
                String secondData = "";
                String threeData = "";
                String fourData = "";
                String chipId = "";
                if (!"0000".equals(infos[0])) {
                    cardNum = infos[0];
                }
                if (!"0000".equals(infos[1])) {
                    chipDataVersion = infos[1];
                }
                if (!"0000".equals(infos[2])) {
                    secondData = infos[2];
                }
                if (!"0000".equals(infos[3])) {
                    threeData = infos[3];
                }
                if (!"0000".equals(infos[4])) {
                    fourData = infos[4];
                }
                if (!"0000".equals(infos[5])) {
                    chipId = infos[5];
                }
                // The result has four elements: the code, a combined value, and two separate
                // values chosen by readModel. With "23", element 1 joins field 3 and field 4 with
                // "<", so "A" and "B" give "A<B". "2" fills only element 2, with field 3, and any
                // other mode fills only element 3, with field 4. A null readModel throws and
                // reports 5.
                list.add("0");
                if (readModel.equals("23")) {
                    list.add(String.valueOf(threeData) + "<" + String.valueOf(fourData));
                    list.add(threeData);
                    list.add(fourData);
                } else if (readModel.equals("2")) {
                    list.add("");
                    list.add(threeData);
                    list.add("");
                } else {
                    list.add("");
                    list.add("");
                    list.add(fourData);
                }
                return list.toArray(new String[list.size()]);
            } catch (Exception e) {
                e.printStackTrace();
                list.add(String.valueOf(5));
                list.add("获取磁条卡信息失败");
                return list.toArray(new String[list.size()]);
            }

        }
        list.add(String.valueOf(2));
        list.add("设备未连接");
        return list.toArray(new String[list.size()]);
    }

    /**
     * 写磁道，暂不支持
     *
     * @param trackData1
     * @param trackData2
     * @param trackData3
     */
    @Override
    public String[] SCCBA_MsfWrite(String trackData1, String trackData2, String trackData3) {
        list = new ArrayList<String>();
        // Returns without contacting the device: code "0" and a not-supported message.
        list.add("0");
        list.add("暂不支持该功能");
        return list.toArray(new String[list.size()]);
    }

    /**
     * 采集指纹
     *
     * @param fingerImagPath 图片路径
     * @param fingerType     类型
     * @param strTimeout     超时时间
     */
    @Override
    public String[] SCCBA_ReadFinger(String fingerImagPath, String fingerType, String strTimeout) {
        list = new ArrayList<String>();
        Task task = new Task();
        WelberaBankOperation operation = WelberaBankOperationFactory
                .createOpration(WelberaBankOperationFactory.VI218);
        setCancel(false);
        String macAdress = task.getMacAddress();
        boolean isOpen = false;
        if (macAdress == null) {
            isOpen = operation.openBlue();
        } else {
            isOpen = operation.openBlue(macAdress);
        }
        if (isOpen) {
            try {
                // Any file already at the path is deleted first, so if the read then fails, no
                // earlier image remains there. A failed delete is only logged, and the call goes
                // on.
                File outfile = new File(fingerImagPath);
                if (outfile.exists()) {
                    if (!outfile.delete()) {
                        Log.e("warning",
                                "fingerImagPath(" + fingerImagPath + ") delete fail");
                    }
                }
                // The device reply is kept as text and returned as element 3. The image saved to
                // the caller's path comes from a separate file, not from this reply.
                String fingerInfo = operation.readFingerprintImage2(task, strTimeout);
                if (fingerInfo.startsWith("fail:")) {
                    int errorCode = Integer.valueOf(fingerInfo.substring("fail:".length()));
                    list.add(String.valueOf(changeCode(errorCode)));
                    list.add(getErrorMessage(errorCode));
                    return list.toArray(new String[list.size()]);
                }
                Log.e("fingerInfo==", fingerInfo);
                // The bitmap is decoded from test.bmp in the external storage root. decodeFile
                // returns null when it cannot decode the file, compress on null then throws
                // NullPointerException, and the outer catch reports that as 5.
                String imagePath = Environment.getExternalStorageDirectory().getAbsolutePath()
                        + "/test.bmp";
                Bitmap bmp = BitmapFactory.decodeFile(imagePath);
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(outfile);
                    // Re-encoded as PNG at quality 100 into the caller's path, whatever extension
                    // that path has.
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    list.add(String.valueOf(5));
                    list.add("获取指纹信息失败");
                    return list.toArray(new String[list.size()]);
                }
                // Result: {"0", path, file size + "B", reply, reply byte length + "B"}, so a
                // 2048-byte image gives "2048B". The reply length uses getBytes with the platform
                // default charset.
                long size = getFileSize(outfile);
                list.add("0");
                list.add(fingerImagPath);
                list.add(String.valueOf(size) + "B");
                list.add(fingerInfo);
                int len = fingerInfo.getBytes().length;
                list.add(String.valueOf(len) + "B");
                return list.toArray(new String[list.size()]);
            } catch (Exception e) {
                e.printStackTrace();
                list.add(String.valueOf(5));
                list.add("获取指纹信息失败");
                return list.toArray(new String[list.size()]);
            }

        }
        list.add(String.valueOf(2));
        list.add("设备未连接");
        return list.toArray(new String[list.size()]);
    }

    /**
     * 采集指纹 通过分行号
     *
     * @param channel       分行号
     * @param fingerImgPath 图片路径
     * @param fingerType    类型
     * @param strTimeout    超时时间
     */
    @Override
    public String[] SCCBA_ReadFingerByType(String channel, String fingerImgPath,
                                           String fingerType, String strTimeout) {
        String[] sccba_ReadFinger = SCCBA_ReadFinger(fingerImgPath, fingerType, strTimeout);
        return sccba_ReadFinger;
    }

    /**
     * 读取身份证信息
     *
     * @param strPhotoPath 图片路径
     * @param strTimeout   超时时间
     */
    @Override
    public String[] SCCBA_ReadIDFullInfo(String strPhotoPath, String strTimeout) {
        list = new ArrayList<String>();
        Task task = new Task();
        WelberaBankOperation operation = WelberaBankOperationFactory
                .createOpration(WelberaBankOperationFactory.VI218);
        setCancel(false);
        String macAdress = task.getMacAddress();
        boolean isOpen = false;
        if (macAdress == null) {
            isOpen = operation.openBlue();
        } else {
            isOpen = operation.openBlue(macAdress);
        }
        if (isOpen) {
            try {
                // A non-numeric timeout throws here and reports -120 through the catch.
                int mTimeout = Integer.parseInt(strTimeout);
                task.setTimeoutPeriod(mTimeout);
                // getIDInfo returns an Object. A String is taken as a failure reply, a resident
                // identity bean is the success case, and a foreign permanent-resident bean is
                // refused with -120 and a message pointing to the dedicated method.
                Object result = operation.getIDInfo(task);
                if (result instanceof String) {
                    // The String case skips the prefix check and cuts the first five characters
                    // directly. Any string without a numeric code after them throws and ends as
                    // -120.
                    int errorCode = Integer
                            .valueOf(((String) result).substring("fail:".length()));
                    list.add(String.valueOf(changeCode(errorCode)));
                    list.add(getErrorMessage(errorCode));
                    return list.toArray(new String[list.size()]);
                }
                if (result instanceof IdentityInfoBean) {
                    Log.e("Sccba", "进来了");
                    IdentityInfoBean bean = (IdentityInfoBean) result;
                    // The photo is written only when the bean has one. Without it no file is
                    // created, and the text fields are still returned.
                    if (bean.icon != null) {
                        FileOutputStream out = null;
                        File outfile = new File(strPhotoPath);
                        out = new FileOutputStream(outfile);
                        bean.icon.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.close();
                    }
                    // Nine elements: the code, name, decoded sex, nation, birthday, address, ID
                    // number, issuing organisation, and the validity range as beginDate and
                    // endDate joined by "-".
                    list.add(0, "0");
                    list.add(1, bean.fullName);
                    list.add(2, Vi218.decodeSex(bean.sex));
                    list.add(3, bean.nation);
                    list.add(4, bean.birthday);
                    list.add(5, bean.idAddr);
                    list.add(6, bean.idNo);
                    list.add(7, bean.idOrg);
                    list.add(8, bean.beginDate + "-" + bean.endDate);
                    String[] aryRet = list.toArray(new String[list.size()]);
                    // The holder's fields stay out of the system log.
                    Log.e("Sccba", "读取身份证成功");
                    return aryRet;
                } else if (result instanceof ForeignerIdentityBean) {
                    list.add(String.valueOf(changeCode(5)));
                    list.add("外国人永久居留证请用专用接口读取");
                    return list.toArray(new String[list.size()]);
                }
                // Any other result type reports -120 with the class name. A null result throws on
                // getClass and reports -120 with the generic message instead.
                list.add(String.valueOf(changeCode(5)));
                list.add("获取身份证信息失败" + ", 解析获得的数据对象类型为: " + result.getClass().getName());
                return list.toArray(new String[list.size()]);
            } catch (Exception e) {
                e.printStackTrace();
                list.add(String.valueOf(changeCode(5)));
                list.add("获取身份证信息失败");
                return list.toArray(new String[list.size()]);
            }
        }
        list.add(String.valueOf(2));
        list.add("设备未连接");
        return list.toArray(new String[list.size()]);

    }

    /**
     * 读取外国人永久居留证信息
     *
     * @param strPhotoPath 图片路径
     * @param strTimeout   超时时间
     */
    @Override
    public String[] SCCBA_ReadAPRPInfo(String strPhotoPath, String strTimeout) {
        list = new ArrayList<String>();
        Task task = new Task();
        WelberaBankOperation operation = WelberaBankOperationFactory
                .createOpration(WelberaBankOperationFactory.VI218);
        setCancel(false);
        String macAdress = task.getMacAddress();
        boolean isOpen = false;
        if (macAdress == null) {
            isOpen = operation.openBlue();
        } else {
            isOpen = operation.openBlue(macAdress);
        }
        if (isOpen) {
            try {
                int mTimeout = Integer.parseInt(strTimeout);
                task.setTimeoutPeriod(mTimeout);
                // Same getIDInfo call and failure handling as SCCBA_ReadIDFullInfo, including the
                // unchecked five-character cut on a String result.
                Object result = operation.getIDInfo(task);
                if (result instanceof String) {
                    int errorCode = Integer
                            .valueOf(((String) result).substring("fail:".length()));
                    list.add(String.valueOf(changeCode(errorCode)));
                    list.add(getErrorMessage(errorCode));
                    return list.toArray(new String[list.size()]);
                }
                // The reverse of SCCBA_ReadIDFullInfo: here the resident identity bean is refused
                // with -120, and the foreign bean is the success case.
                if (result instanceof IdentityInfoBean) {
                    list.add(String.valueOf(changeCode(5)));
                    list.add("二代身份证请用专用接口读取");
                    return list.toArray(new String[list.size()]);
                } else if (result instanceof ForeignerIdentityBean) {
                    ForeignerIdentityBean bean = (ForeignerIdentityBean) result;
                    // As with the resident card, the photo file is written only when an icon is
                    // present.
                    if (bean.icon != null) {
                        FileOutputStream out = null;
                        File outfile = new File(strPhotoPath);
                        out = new FileOutputStream(outfile);
                        bean.icon.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.close();
                    }
                    // Twelve elements: the code, English name, decoded sex, card number, country,
                    // Chinese name, start date, end date, birthday, card version, issuing
                    // department and card type flag.
                    list.add(0, "0");
                    list.add(1, bean.ENName);
                    list.add(2, Vi218.decodeSex(bean.sex));
                    list.add(3, bean.cardId);
                    list.add(4, bean.country);
                    list.add(5, bean.CNName);
                    list.add(6, bean.startDate);
                    list.add(7, bean.endDate);
                    list.add(8, bean.birthday);
                    list.add(9, bean.cardVersion);
                    list.add(10, bean.department);
                    list.add(11, bean.cardTypeFlag);
                    String[] aryRet = list.toArray(new String[list.size()]);
                    for (int s = 0; s < aryRet.length; s++) {
                    }
                    return aryRet;
                }
                list.add(String.valueOf(changeCode(5)));
                list.add("获取外国人永久居留证信息失败" + ", 解析获得的数据对象类型为: " + result.getClass().getName());
                return list.toArray(new String[list.size()]);
            } catch (Exception e) {
                e.printStackTrace();
                list.add(String.valueOf(changeCode(5)));
                list.add("获取外国人永久居留证信息失败");
                return list.toArray(new String[list.size()]);
            }

        }
        list.add(String.valueOf(2));
        list.add("设备未连接");
        return list.toArray(new String[list.size()]);
    }

    /**
     * 获取签名
     *
     * @param strSignPath 图片路径
     * @param strTime     超时时间
     */
    @Override
    public String[] SCCBA_getSignature(String strSignPath, String strTime) {
        list = new ArrayList<String>();
        Task task = new Task();
        WelberaBankOperation operation = WelberaBankOperationFactory
                .createOpration(WelberaBankOperationFactory.VI218);
        setCancel(false);
        String macAdress = task.getMacAddress();
        boolean isOpen = false;
        if (macAdress == null) {
            isOpen = operation.openBlue();
        } else {
            isOpen = operation.openBlue(macAdress);
        }
        if (isOpen) {
            try {
                // Requests the OPTIMIZED signature type at 540 by 360. The reply is either a
                // String failure reply or a Bitmap.
                task.setSignatureType(Task.SignatureType.OPTIMIZED);
                task.setSignatureWidthAndHeight(540, 360);
                // 调用获取签名接口
                Object result = operation.startSignatureNew(task);
                if (result instanceof String) {
                    String str = (String) result;
                    // As in the card readers, the String is cut after five characters without a
                    // prefix check, so a non-numeric remainder ends as -120.
                    int errorCode = Integer.valueOf(str.substring("fail:".length()));
                    list.add(String.valueOf(changeCode(errorCode)));
                    list.add(getErrorMessage(errorCode));
                    return list.toArray(new String[list.size()]);
                } else if (result instanceof Bitmap) {
                    Bitmap bmp = (Bitmap) result;
                    FileOutputStream out = null;
                    File outfile = new File(strSignPath);
                    // The output file is opened before the null check on bmp, so a path that
                    // cannot be opened throws and reports -120 (changeCode(5)).
                    out = new FileOutputStream(outfile);
                    if (bmp != null) {
                        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    out.close();
                    // Success returns only {"0"}; the image itself is at strSignPath.
                    list.add("0");
                    return list.toArray(new String[list.size()]);
                } else {
                    // Any other result, including null (instanceof is false for null), is reported
                    // as device code 24. changeCode translates that to -120, and the message is
                    // the one for 24.
                    int errorCode = 24;
                    list.add(String.valueOf(changeCode(errorCode)));
                    list.add(getErrorMessage(errorCode));
                    return list.toArray(new String[list.size()]);
                }
            } catch (Exception e) {
                e.printStackTrace();
                list.add(String.valueOf(changeCode(5)));
                list.add("获取签名信息失败");
                return list.toArray(new String[list.size()]);
            }

        }
        list.add(String.valueOf(2));
        list.add("设备未连接");
        return list.toArray(new String[list.size()]);
    }

    /**
     * 设置蓝牙通道上命令的取消标志
     */
    @Override
    public void setCancel(boolean bCancel) {
        // Forwards to the Vi218 singleton's flag. Within this class it is only called with false,
        // before a device command.
        Vi218 vi218 = Vi218.getInstance();
        vi218.setCancer(bCancel);
    }

    /**
     * SCCBA错误状态转义方法
     *
     * @param errorCode
     */
    public int changeCode(int errorCode) {
        // Codes 2, 3, 6, 8 and 9 pass through, 1 becomes -101, and 21 becomes -105. Every other
        // code, including 0 and 5, becomes -120.
        switch (errorCode) {
            case 1:
                return -101;
            case 2:
                return 2;
            case 3:
                return 3;
            case 6:
                return 6;
            case 8:
                return 8;
            case 9:
                return 9;
            case 21:
                return -105;
            default:
                return -120;
        }
    }

    /**
     * 获取指定文件大小
     *
     * @param file
     * @throws Exception
     */
    public static long getFileSize(File file) throws Exception {
        // Returns 0 for a null or missing file. Otherwise it returns the byte count
        // FileInputStream.available reports after opening the file. Open and close failures
        // propagate to the caller.
        long size = 0;
        if (file == null) {
            return size;
        }
        if (file.exists()) {
            FileInputStream fis = null;
            fis = new FileInputStream(file);
            size = fis.available();
            fis.close();
        }
        return size;
    }

    /**
     * Message lookup goes to WelberaPeripheral with the untranslated device code, so the message
     * matches the device code while element 0 carries the changeCode value.
     */
    public String getErrorMessage(int errorCode) {
        return WelberaPeripheral.getErrorMessage(errorCode);
    }

    /**
     * 获取IC卡全部信息
     *
     * array[0]：返回code，无错时返回0，有错误时返回错误码 当code为0时，array[1]、array[2]为返回的信息
     * 当code不为0时，array[1]为错误信息
     *
     * @param ICType     获取IC卡信息类型
     * @param AIDList    AID列表
     * @param tagList    指定TagList清单的值，多个TAG由英文逗号分隔
     * @param TxData     交易数据
     * @param strTimeout 超时时间
     */
    @Override
    public String[] SCCBA_GetICAndARQCInfo(int ICType, String AIDList, String tagList,
                                           String TxData, String strTimeout) {
        list = new ArrayList<String>();
        Task task = new Task();
        WelberaBankOperation operation = WelberaBankOperationFactory
                .createOpration(WelberaBankOperationFactory.VI218);
        setCancel(false);
        String macAdress = task.getMacAddress();
        boolean isOpen = false;
        if (macAdress == null) {
            isOpen = operation.openBlue();
        } else {
            isOpen = operation.openBlue(macAdress);
        }
        if (isOpen) {
            try {
                // Failure replies use the usual "fail:" form. Success is expected as
                // comma-separated text whose first two parts become elements 1 and 2, followed by
                // an empty fourth element.
                String information = operation.getICAndARQCInfo(tagList, AIDList, TxData, ICType,
                        strTimeout);
                if (information.startsWith("fail:")) {
                    int errorCode = Integer.valueOf(information.substring("fail:".length()));
                    list.add(String.valueOf(changeCode(errorCode)));
                    list.add(getErrorMessage(errorCode));
                    return list.toArray(new String[list.size()]);
                }
                // Fewer than two parts throws and reports 5. A trailing comma with nothing after
                // it also counts as a single part, because split drops trailing empty strings.
                String[] str = information.split(",");
                list.add("0");
                list.add(str[0]);
                list.add(str[1]);
                list.add("");
                return list.toArray(new String[list.size()]);
            } catch (Exception e) {
                e.printStackTrace();
                list.add(String.valueOf(5));
                list.add("获取IC卡全部信息失败");
                return list.toArray(new String[list.size()]);
            }

        }
        list.add(String.valueOf(2));
        list.add("设备未连接");
        return list.toArray(new String[list.size()]);

    }

    /**
     * 读取身份证信息或外国人永久居留证信息
     *
     * @param strPhotoPath 图片路径
     * @param strTimeout   超时时间
     */
    @Override
    public String[] SCCBA_ReadIDAndAPRPInfo(String strPhotoPath, String strTimeout) {
        list = new ArrayList<String>();
        Task task = new Task();
        WelberaBankOperation operation = WelberaBankOperationFactory
                .createOpration(WelberaBankOperationFactory.VI218);
        setCancel(false);
        String macAdress = task.getMacAddress();
        boolean isOpen = false;
        if (macAdress == null) {
            isOpen = operation.openBlue();
        } else {
            isOpen = operation.openBlue(macAdress);
        }
        if (isOpen) {
            try {
                // Timeout parsing and failure handling follow the two single-card methods, but
                // both bean types succeed here with their own layouts: nine elements for a
                // resident card and twelve for a foreign one.
                int mTimeout = Integer.parseInt(strTimeout);
                task.setTimeoutPeriod(mTimeout);
                Object result = operation.getIDInfo(task);
                if (result instanceof String) {
                    int errorCode = Integer
                            .valueOf(((String) result).substring("fail:".length()));
                    list.add(String.valueOf(changeCode(errorCode)));
                    list.add(getErrorMessage(errorCode));
                    return list.toArray(new String[list.size()]);
                }
                if (result instanceof IdentityInfoBean) {
                    Log.e("Sccba", "普通身份证");
                    IdentityInfoBean bean = (IdentityInfoBean) result;
                    // Photo handling and the nine-element layout are the same as in
                    // SCCBA_ReadIDFullInfo.
                    if (bean.icon != null) {
                        FileOutputStream out = null;
                        File outfile = new File(strPhotoPath);
                        out = new FileOutputStream(outfile);
                        bean.icon.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.close();
                    }
                    list.add(0, "0");
                    list.add(1, bean.fullName);
                    list.add(2, Vi218.decodeSex(bean.sex));
                    list.add(3, bean.nation);
                    list.add(4, bean.birthday);
                    list.add(5, bean.idAddr);
                    list.add(6, bean.idNo);
                    list.add(7, bean.idOrg);
                    list.add(8, bean.beginDate + "-" + bean.endDate);
                    String[] aryRet = list.toArray(new String[list.size()]);
                    // The holder's fields stay out of the system log.
                    Log.e("Sccba", "读取身份证成功");
                    return aryRet;
                } else if (result instanceof ForeignerIdentityBean) {
                    Log.e("Sccba", "外国人居住证");
                    ForeignerIdentityBean bean = (ForeignerIdentityBean) result;
                    // Photo handling and the twelve-element layout are the same as in
                    // SCCBA_ReadAPRPInfo.
                    if (bean.icon != null) {
                        FileOutputStream out = null;
                        File outfile = new File(strPhotoPath);
                        out = new FileOutputStream(outfile);
                        bean.icon.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.close();
                    }
                    list.add(0, "0");
                    list.add(1, bean.ENName);
                    list.add(2, Vi218.decodeSex(bean.sex));
                    list.add(3, bean.cardId);
                    list.add(4, bean.country);
                    list.add(5, bean.CNName);
                    list.add(6, bean.startDate);
                    list.add(7, bean.endDate);
                    list.add(8, bean.birthday);
                    list.add(9, bean.cardVersion);
                    list.add(10, bean.department);
                    list.add(11, bean.cardTypeFlag);
                    String[] aryRet = list.toArray(new String[list.size()]);
                    for (int s = 0; s < aryRet.length; s++) {
                    }
                    return aryRet;
                }
                // An unrecognised result type reports -120 with its class name, and a null result
                // reaches the catch through getClass.
                list.add(String.valueOf(changeCode(5)));
                list.add("获取证件信息失败" + ", 解析获得的数据对象类型为: " + result.getClass().getName());
                return list.toArray(new String[list.size()]);
            } catch (Exception e) {
                e.printStackTrace();
                list.add(String.valueOf(changeCode(5)));
                list.add("获取证件信息失败");
                return list.toArray(new String[list.size()]);
            }

        }
        list.add(String.valueOf(2));
        list.add("设备未连接");
        return list.toArray(new String[list.size()]);
    }

    /**
     * 取消操作
     * <p>
     * 无错时返回0 有错误时返回错误码
     * </p>
     */
    @Override
    public String[] SCCBA_cancel() {
        WelberaBankOperation operation = WelberaBankOperationFactory
                .createOpration(WelberaBankOperationFactory.VI218);
        setCancel(false);
        // A list of its own, so a read that this cancel ends keeps writing to its own list.
        List<String> list = new ArrayList<String>();
        // This method always opens the link without an address, while the other command methods
        // first try the address from a new Task.
        boolean isOpen = operation.openBlue();
        if (isOpen) {
            Task task = new Task();
            // The cancel command runs with a timeout period of 20 set on its own Task.
            task.setTimeoutPeriod(20);
            // A false from cancelCommd reports -120 (changeCode(5)) with a message, and true
            // returns {"0"}.
            boolean result = operation.cancelCommd(task);
            if (!result) {
                list.add(String.valueOf(changeCode(5)));
                list.add("取消失败");
                return list.toArray(new String[list.size()]);
            }
            list.add(0, "0");
            return list.toArray(new String[list.size()]);
        }
        list.add(String.valueOf(2));
        list.add("设备未连接");
        return list.toArray(new String[list.size()]);

    }

    /**
     * Unsupported: returns {"-1", message} without touching the device. The two methods below do
     * the same.
     */
    @Override
    public String[] SCCBA_Ansi98GetPin(int MKeyIndex, int WkeyIndex, int iTimesint, int iLength,
                                       int pinType, int EndType, String account, String strTimeout) {
        return new String[]{"-1", "尚不支持"};
    }

    @Override
    public String[] SCCBA_CommGetPinPadSN(String channel, String strTimeout) {
        return new String[]{"-1", "尚不支持"};
    }

    @Override
    public String[] SCCBA_DownLoadPublickey(int pinType, int MKeyIndex, String mpublickey,
                                            String strTimeout) {
        return new String[]{"-1", "尚不支持"};
    }

}
