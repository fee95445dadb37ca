package com.welbera.device;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import com.beltavex.f6api.F6DeviceObj;
import com.beltavex.f6api.F6Error;
import com.melvitix.jsunion.common.peripheral.IFunction;
import com.melvitix.jsunion.common.peripheral.IdentityInfoBean;
import com.melvitix.jsunion.common.peripheral.Task;
import com.welbera.device.support.FailureException;
import com.welbera.interfaces.defined.WelberaBankOperation;
import com.welbera.utils.LogUtil;
import com.welbera.utils.Util;
import com.drarito.IdReader.OnGetDataListener;
import com.drarito.IdReader.controller.NfcController;
import com.drarito.IdReader.utils.ReadCardUtils;
import java.util.Set;
import java.util.UUID;

public class WelberaPeripheral implements IFunction {

    private static final String TAG = WelberaPeripheral.class.getSimpleName();

    private Context context;

    private static int[] $SWITCH_TABLE$com$csii$jsunion$common$peripheral$Task$Operate;

    public enum Result {
        SUCCEED, ERROR
    }

    /**
     * Looks only among already bonded devices and takes the first one whose name has either
     * prefix. Set iteration order decides which one wins when several match.
     */
    private void cardMachineConnect(Task task) {
        BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
        BluetoothDevice currentDevice = null;
        for (BluetoothDevice device : pairedDevices) {
            if (device != null && device.getName() != null
                    && (device.getName().startsWith("SYDCM")
                    || device.getName().startsWith("NX_BLE"))) {
                currentDevice = device;
                break;
            }
        }
        // With no matching device, an error is delivered and no BLE connection is attempted.
        if (currentDevice == null) {
            Bundle bundle = new Bundle();
            bundle.putString("MSG", "未找到发卡箱设备");
            deliverResult(task, bundle, WelberaPeripheral.Result.ERROR);
            return;
        }
        try {
            F6DeviceObj.instance.connectBLE(context, currentDevice.getAddress());
            // Success is reported only after connectBLE returns without throwing F6Error.
            parseCommonResultForCardMachine(task, new Bundle());
        } catch (F6Error ex) {
            Bundle bundle = new Bundle();
            bundle.putString("MSG", ex.getLocalizedMessage());
            deliverResult(task, bundle, WelberaPeripheral.Result.ERROR);
            return;
        }
    }

    protected void performanceTask(final Task task) {
        try {
            // A null task only changes the log line. The switch below then throws, and the outer
            // catch handles that.
            if (task == null || task.operate == null) {
                LogUtil.i(TAG, "-----------------------开始执行-----------------------");
            } else {
                LogUtil.i(TAG, "-----------------------开始执行" + task.operate.toString() + "-----------------------");
            }
            // The cancel flag is cleared before every dispatch, so a cancel left over from an
            // earlier task cannot abort this one.
            setCancel(false);
            // case labels are the switch table's indices for Task.Operate
            switch ($SWITCH_TABLE$com$csii$jsunion$common$peripheral$Task$Operate()[task.operate.ordinal()]) {
                case 1:
                    readFingerprintFeatureForJxnxFl(task);
                    break;
                case 3:
                    connectDevice(task);
                    break;
                case 4:
                    readID(task);
                    break;
                case 5:
                case 97:
                    readBankCard(task);
                    break;
                case 6:
                    readPWD(task);
                    break;
                case 7:
                    readPwdTrackEncrept(task);
                    break;
                case 8:
                    readPwdEncrept(task);
                    break;
                case 9:
                    getDeviceInFo(task);
                    break;
                case 10:
                    readMsr(task);
                    break;
                case 11:
                    print(task);
                    break;
                case 12:
                    readFingerprintFeature(task);
                    break;
                case 13:
                    readFingerprintFeatureEncodeByBase64(task);
                    break;
                case 14:
                case 111:
                    createFingerprintModle(task);
                    break;
                case 15:
                    updataWorkKey(task);
                    break;
                case 16:
                    writeMainKey(task);
                    break;
                case 17:
                    update3DESMainKey(task);
                    break;
                case 19:
                    validateARPC(task);
                    break;
                case 20:
                    getDeviceSerialNumber(task);
                    break;
                case 21:
                    sendCommand(task);
                    break;
                case 22:
                    writeDeviceInfo(task);
                    break;
                case 23:
                    getEncryptMainKey(task);
                    break;
                case 24:
                    getNameInput(task);
                    break;
                case 26:
                    readBankCardBaseInfo(task);
                    break;
                case 27:
                    writeRSAPublicKey(task);
                    break;
                case 28:
                    readRSAPwd(task);
                    break;
                case 29:
                    writeICcard(task);
                    break;
                case 30:
                    ICcardWrite(task);
                    break;
                case 31:
                    updataMainKey(task);
                    break;
                case 32:
                    writeARPC(task);
                    break;
                case 33:
                    getCheckValue(task);
                    break;
                case 34:
                    readPWDForAHNX(task);
                    break;
                case 35:
                    getArqc(task);
                    break;
                case 38:
                    read0015(task);
                    break;
                case 39:
                    update0015(task);
                    break;
                case 40:
                    read0016(task);
                    break;

                case 41:
                    update0016(task);
                    break;
                case 42:
                    iniLoad(task);
                    break;
                case 43:
                    creaditLoad(task);
                    break;
                case 44:
                    iniPur(task);
                    break;
                case 45:
                    debitPur(task);
                    break;
                case 46:
                    readBankCardInfoForA30(task);
                    break;
                case 47:
                    getVersionNumber(task);
                    break;
                case 48:
                    getPublickeySM2(task);
                    break;
                case 49:
                    writeWorkkeySM4(task);
                    break;
                case 50:
                    getPwdSM4(task);
                    break;
                case 51:
                    updateDeviceProgram(task);
                    break;
                case 52:
                case 96:
                    writeSM2PublicKey(task);
                    break;
                case 53:
                    readSM2Pwd(task);
                    break;
                case 54:
                    writeMainkeySM4(task);
                    break;
                case 55:
                    updateWorkkeySM4(task);
                    break;
                case 56:
                    updateWorkkeySM4EncTrack(task);
                    break;
                case 57:
                    readEncrypt3Des(task);
                    break;
                case 58:
                    // Only BASE goes to the original signature flow. OPTIMIZED and REAL_TIME share
                    // the new flow, and any other type is reported as error 5 with code 19001.
                    Task.SignatureType base_type = task.getSignatureType();
                    if (base_type == Task.SignatureType.BASE) {
                        startSignature(task);
                    } else if (base_type == Task.SignatureType.OPTIMIZED || base_type == Task.SignatureType.REAL_TIME) {
                        startSignatureNew(task);
                    } else {
                        deliverError(task, 5, "19001");
                    }
                    break;
                case 59:
                    startSignatureCopy(task);
                    break;
                case 61:
                    readFingerprintDeviceName(task);
                    break;
                case 62:
                    updateMainkeySM4(task);
                    break;
                case 63: //蓝牙读密码
                    readBluePassword(task);
                    break;
                case 64: //蓝牙读密文
                    readBlue3DES(task);
                    break;
                case 65: //蓝牙读密码(SM4)
                    getBluePwdSM4(task);
                    break;
                case 66: //蓝牙读密码(RSA)
                    readBlueRSAPwd(task);
                    break;
                case 67: //蓝牙读密码(SM2)
                    readBlueSM2Pwd(task);
                    break;
                case 68:
                    readBlue3DesPin(task);
                    break;
                case 69: //蓝牙更新主密钥(DES)
                    writeBlue3DESMainKey(task);
                    break;
                case 70: //蓝牙更新工作密钥(DES)
                    updataBlue3DESWorkKey(task);
                    break;
                case 71: //蓝牙下载主密钥(RSA)
                    writeBlueRSAPublicKey(task);
                    break;
                case 72: //蓝牙更新主密钥(SM2)
                    writeBlueSM2PublicKey(task);
                    break;
                case 73: //蓝牙更新主密钥(SM4)
                    writeBlueMainkeySM4(task);
                    break;
                case 75: //蓝牙更新工作密钥(SM4)
                    updateBlueWorkkeySM4(task);
                    break;
                case 76: //获取硬件信息
                    getDeviceInfo(task);
                    break;
                case 77: //读交通ic卡信息(蓝牙)
                    readIcCardInfoBlue(task);
                    break;
                case 78: //读取交通流水
                    readTrDetail(task);
                    break;
                case 79: //读取账户余额
                    readBalance(task);
                    break;
                case 80:
                    readBalanceTop(task);
                    break;
                case 81:
                    judgeSubwayAppIsExist(task);
                    break;
                case 82:
                    readFingerprintFeatureForJxnxFlNew(task);
                    break;
                case 83:
                case 87:
                    showImage(task);
                    break;
                case 84:
                    updateDeviceProgramForIV(task);
                    break;
                case 85:
                    readIDAndFinger(task);
                    break;
                case 86:
                    readFingerPic(task);
                    break;
                case 88:
                    showText(task);
                    break;
                case 89:
                    showImageText(task);
                    break;
                case 90:
                    getFingerprintImageAndFeature(task);
                    break;
                case 91:
                    compareFingerprint(task);
                    break;
                case 92://下载3des track
                    update3DESTrackKey(task);
                    break;
                case 93://取sm2公钥加密的过程密钥
                    getProcessKeyEncryptedBySM2(task);
                    break;
                case 94:
                    readBankCard3DESTrackEncryption(task);
                    break;
                case 95:
                    readBankCardSM4TrackEncryption(task);
                    break;
                case 98:
                    oneCardSolutionInteractionForLZYH(task);
                    break;
                case 99://ETC
                    etcForLZYH(task);
                    break;
                case 100:
                    readSM4MainKeyCheckValue(task);
                    break;
                case 101:
                    readFingerprintFeatureForGDNX(task);
                    break;
                case 102:
                    nonContactReadIDcard(task);
                    break;
                case 103://获取指纹图像
                    readFingerprintImage(task);
                    break;
                case 104:
                    writeMackey(task);
                    break;
                case 105:
                    writeDesMacKey(task);
                    break;
                case 106:
                    getMacValue(task);
                    break;
                case 107:
                    getDesMacValue(task);
                    break;
                case 108:
                    getDesX9_19MacValue(task);
                    break;
                case 109:
                    updateBluetoothSettingFile(task);
                    break;
                case 110:
                    getEmptyCardNumber(task);
                    break;
                case 112:
                    readLog(task);
                    break;
                case 113:
                    openReadLog(task);
                    break;
                case 114:
                    outLogToConsole(task);
                    break;
                case 115:
                    factoryReset(task);
                    break;
                case 117:
                    readDESpwd(task);
                    break;
                case 118:
                    readidcard2(task);
                    break;
                case 119:
                    readFingerprintFeatureForMPS(task);
                    break;
                case 120:
                    updataWorkKeyWithChekValue(task);
                    break;
                case 121:
                    getcardtype(task);
                    break;
                case 122:
                    encryptdata(task);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            parseCommonResult(task, e);
        }
    }

    /**
     * Same shape as getcardtype and readDESpwd. It connects over Bluetooth, either to the task's
     * MAC address or to the default device, then maps the device reply to a result bundle. Success
     * uses retcode 52000 and every failure path uses 52001.
     */
    private void encryptdata(Task task) {
        WelberaBankOperation operation = getOperation();
        setCancel(false);
        String macAdress = task.getMacAddress();
        boolean flag = false;
        if (macAdress == null) {
            flag = operation.openBlue();
        } else {
            flag = operation.openBlue(macAdress);
        }
        if (flag) {
            try {
                String data = task.getEncryptdata();
                String Ciphertext = operation.getciphertext(task, data);
                // The device layer signals failure in-band with a "fail:" prefix. The numeric
                // error code is parsed out of that string and then mapped to a message.
                if (Ciphertext.startsWith("fail:")) {
                    Bundle bundle = new Bundle();
                    int  errorCode = getErrorCodeFromErrorStr(Ciphertext);
                    bundle.putInt("errorCode", errorCode);
                    bundle.putString("retcode", "52001");
                    bundle.putString("MSG", getErrorMessage(errorCode));
                    deliverResult(task, bundle, Result.ERROR);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("Ciphertext", Ciphertext);
                    bundle.putString("retcode", "52000");
                    deliverResult(task, bundle, Result.SUCCEED);
                }
            } catch (Exception e) {
                Bundle bundle = new Bundle();
                bundle.putInt("errorCode", 5);
                bundle.putString("MSG", "获取密文失败");
                bundle.putString("retcode", "52001");
                deliverResult(task, bundle, Result.ERROR);
            }
        } else {
            // errorCode 2 means the Bluetooth connection could not be opened. The device is never
            // asked for data in that case.
            Bundle bundle = new Bundle();
            bundle.putInt("errorCode", 2);
            bundle.putString("MSG", getErrorMessage(2));
            bundle.putString("retcode", "52001");
            deliverResult(task, bundle, Result.ERROR);
        }
        // The flag is cleared again on the way out, so a cancel raised during this call does not
        // affect the next task.
        setCancel(false);


    }

    /**
     * Card-type query with the same connect, "fail:" and exception handling as encryptdata. It
     * uses retcodes 51000 and 51001.
     */
    private void getcardtype(Task task) {
        WelberaBankOperation operation = getOperation();
        setCancel(false);
        String macAdress = task.getMacAddress();
        boolean flag = false;
        if (macAdress == null) {
            flag = operation.openBlue();
        } else {
            flag = operation.openBlue(macAdress);
        }
        if (flag) {
            try {
                Integer customTimeoutPeriod = task.getTimeoutPeriod();
                // The timeout is only logged here. Any use of it happens inside getCardType
                // through the task.
                Log.d("customTimeoutPeriod", "" + customTimeoutPeriod);
                String data = operation.getCardType(task);
                if (data.startsWith("fail:")) {
                    Bundle bundle = new Bundle();
                    int  errorCode = getErrorCodeFromErrorStr(data);
                    bundle.putInt("errorCode", errorCode);
                    bundle.putString("retcode", "51001");
                    bundle.putString("MSG", getErrorMessage(errorCode));
                    deliverResult(task, bundle, Result.ERROR);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("cardtype", data);
                    bundle.putString("retcode", "51000");
                    deliverResult(task, bundle, Result.SUCCEED);
                }
            } catch (Exception e) {
                Bundle bundle = new Bundle();
                bundle.putInt("errorCode", 5);
                bundle.putString("MSG", "获取卡片类型失败");
                bundle.putString("retcode", "51001");
                deliverResult(task, bundle, Result.ERROR);
            }
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("errorCode", 2);
            bundle.putString("MSG", getErrorMessage(2));
            bundle.putString("retcode", "51001");
            deliverResult(task, bundle, Result.ERROR);
        }
        setCancel(false);

    }

    /**
     * The auto-connect helper throws FailureException on connection failure. performanceTask
     * catches it, so these thin wrappers add no handling of their own.
     */
    private void readidcard2(Task task) throws FailureException {
        WelberaBankOperation operation = getOperationWithAutoConnect(task);
        Object obj = operation.getIDInfo2(task);
        parseCommonResult(task, obj);
    }

    /**
     * Reads a DES-encrypted PIN with the same flow as encryptdata. It uses retcodes 50000 and
     * 50001, and the result goes under "password".
     */
    private void readDESpwd(Task task) {
        WelberaBankOperation operation = getOperation();
        setCancel(false);
        String macAdress = task.getMacAddress();
        boolean flag = false;
        if (macAdress == null) {
            flag = operation.openBlue();
        } else {
            flag = operation.openBlue(macAdress);
        }
        if (flag) {
            try {
                Integer customTimeoutPeriod = task.getTimeoutPeriod();
                Log.d("customTimeoutPeriod", "" + customTimeoutPeriod);
                String data = operation.getDESEncreptPwdForGZ(task);
                if (data.startsWith("fail:")) {
                    Bundle bundle = new Bundle();
                    int  errorCode = getErrorCodeFromErrorStr(data);
                    bundle.putInt("errorCode", errorCode);
                    bundle.putString("retcode", "50001");
                    bundle.putString("MSG", getErrorMessage(errorCode));
                    deliverResult(task, bundle, Result.ERROR);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("password", data);
                    bundle.putString("retcode", "50000");
                    deliverResult(task, bundle, Result.SUCCEED);
                }
            } catch (Exception e) {
                Bundle bundle = new Bundle();
                bundle.putInt("errorCode", 5);
                bundle.putString("MSG", "获取密码失败");
                bundle.putString("retcode", "50001");
                deliverResult(task, bundle, Result.ERROR);
            }
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("errorCode", 2);
            bundle.putString("MSG", getErrorMessage(2));
            bundle.putString("retcode", "50001");
            deliverResult(task, bundle, Result.ERROR);
        }
        setCancel(false);

    }


    private void factoryReset(Task task) throws FailureException {
        WelberaBankOperation operation = getOperationWithAutoConnect(task);
        Object obj = operation.factoryReset(task);
        parseCommonResult(task, obj);
    }

    private void outLogToConsole(Task task) throws FailureException {
        WelberaBankOperation operation = getOperationWithAutoConnect(task);

        Object obj = operation.outLogToConsole(task);
        parseCommonResult(task, obj);
    }

    private void openReadLog(Task task) throws FailureException {
        WelberaBankOperation operation = getOperationWithAutoConnect(task);
        Object obj = operation.openReadLog(task);
        parseCommonResult(task, obj);
    }

    @SuppressLint("SimpleDateFormat")
    private void readLog(Task task) throws FailureException {
        WelberaBankOperation operation = getOperationWithAutoConnect(task);
        Object obj = operation.readLog(task);
        parseCommonResult(task, obj);
    }

    private void getDesX9_19MacValue(Task task) throws FailureException {
        WelberaBankOperation operation = getOperationWithAutoConnect(task);
        Object obj = operation.getDesX9_19MacValue(task);
        parseCommonResult(task, obj);
    }

    private void getEmptyCardNumber(Task task) throws FailureException {
        WelberaBankOperation operation = getOperationWithAutoConnect(task);

        Object obj = operation.getEmptyCardNumber(task);
        parseCommonResult(task, obj);
    }

    private void updateBluetoothSettingFile(Task task) throws FailureException {
        WelberaBankOperation operation = getOperationWithAutoConnect(task);

        Object obj = operation.updateBluetoothSettingFile(task);
        parseCommonResult(task, obj);
    }

    private void getDesMacValue(Task task) throws FailureException {
        WelberaBankOperation operation = getOperationWithAutoConnect(task);
        Object obj = operation.getDesMacValue(task);
        parseCommonResult(task, obj);
    }

    private void writeDesMacKey(Task task) throws FailureException {
        WelberaBankOperation operation = getOperationWithAutoConnect(task);

        Object obj = operation.writeDesMacKey(task);
        parseCommonResult(task, obj);
    }

    /**
     * Sends two fixed APDU strings in order and returns only the second reply. The first reply is
     * just logged. It returns null when no connection could be made, and in that case the error
     * has already been delivered to the task.
     */
    private byte[] nonContactReadIDcardTransceive(Task task) {
        WelberaBankOperation operation = getOperationWithAutoConnectAndCallbackError(task);
        if (operation == null) {
            return null;
        }
        byte[] data = operation.NonContactsendCommand(task, "000700A40000026002");
        Log.i("SGLSendCommand", Util.byte2HexStr(data));
        byte[] newData = operation.NonContactsendCommand(task, "000580B0000020");
        Log.i("SGLFinalResult--", Util.byte2HexStr(newData));
        return newData;
    }

    /**
     * 非接触式读身份证
     */
    private void nonContactReadIDcard(final Task task) {
        StringBuffer sb = new StringBuffer();
        sb.append("{\"device\":\"" + Build.MODEL.trim() + "\",");
        sb.append("\"serial\":\"" + Build.SERIAL.trim() + "\",");
        sb.append("\"transId\":\"AX20120815000018\",");
        // The pseudo ID is 32 characters, and dropping 5 more leaves 27 characters in the "mac"
        // field.
        sb.append("\"mac\":\"" + getUniquePsuedoID().substring(5) + "\",");
        sb.append("\"os\":\"" + Build.VERSION.RELEASE.trim() + "\"}");
        // The reader library drives the card through this controller: open and close power the
        // contactless field, and transceive carries each exchange. The result arrives
        // asynchronously in onGetData.
        ReadCardUtils.startReading("117.144.172.8", 25801, sb.toString(), new NfcController(null) {
            boolean isOpen = false;

            @Override
            public boolean open() {
                boolean poweron = nonContactPoweron(task);
                isOpen = true;
                return poweron;
            }

            @Override
            public boolean close() {
                isOpen = false;
                boolean poweroff = nonContactPoweroff(task);
                return poweroff;
            }

            @Override
            public boolean hasOpen() {
                Log.i("NFCTag", "hasOepn");
                return isOpen;
            }

            // The bytes passed in from the library are not forwarded. Each call sends the same two
            // fixed commands.
            @Override
            public byte[] transceive(byte[] s) {
                byte[] getData = nonContactReadIDcardTransceive(task);
                //检测查询返回的数据是否需要补足返回
                byte[] result = Util.getFinalData(getData);
                return result;
            }
        }, new OnGetDataListener() {
            @Override
            public void onGetData(int r, byte[] data) {
                // Only r == 0 means success, and that result is delivered with retcode 2000. -2
                // and -3 get distinct log messages, but every non-zero code is reported to the
                // task as error 5.
                if (r == 0) {
                    IdentityInfoBean bean = (IdentityInfoBean) parseCardInfo(data);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("data", bean);
                    bundle.putString("retcode", "2000");
                    deliverResult(task, bundle, Result.SUCCEED);
                } else {
                    switch (r) {
                        case -2:
                            Log.e(TAG, "网络连接超时");
                            break;
                        case -3:
                            Log.e(TAG, "没有找到设备");
                            break;
                        default:
                            Log.e(TAG, "其他错误");
                            break;
                    }
                    parseCommonResult(task, 5);
                }
            }
        });
    }

    /**
     * Return pseudo unique ID
     *
     * @return ID
     */
    private String getUniquePsuedoID() {
        // "35" followed by seven digits, each the length of one build field modulo 10. For
        // example, a BOARD of 12 characters contributes 2, so the result is always a 9-character
        // string.
        String m_szDevIDShort = "35"
                + Build.BOARD.length() % 10
                + Build.BRAND.length() % 10
                + Build.CPU_ABI.length() % 10
                + Build.DEVICE.length() % 10
                + Build.MANUFACTURER.length() % 10
                + Build.MODEL.length() % 10
                + Build.PRODUCT.length() % 10;
        String serial = null;
        try {
            serial = Build.class.getField("SERIAL").get(null).toString();
            // Both halves come from hashCode values, so the same build properties and serial
            // always give the same ID. The UUID string is 36 characters; dropping the first 4
            // leaves 32.
            String sstr = new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
            return sstr.substring(4, sstr.length());
        } catch (Exception e) {
            // If SERIAL cannot be read, the fixed text "serial" is hashed instead, so every such
            // device shares the second UUID half.
            serial = "serial";
            String sstr = new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
            return sstr.substring(4, sstr.length());
        }
    }
}
