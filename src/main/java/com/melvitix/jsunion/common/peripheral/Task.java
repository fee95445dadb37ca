/*
 * Describes one device operation: the Operate value picks what to do, the private fields hold its
 * inputs (keys, card data, file, command, timeouts, signature and voice options), and the callback
 * fields hold where results go. A caller builds a Task with a constructor and setters, then hands
 * it to an executor such as IFunction.addTask. The executor reads the inputs through the getters
 * and reports back through the deliver methods, each of which ignores a callback that was never
 * set. Besides this per-task state, the static cmdData string is one value shared by every Task in
 * the process.
 */
package com.melvitix.jsunion.common.peripheral;

import android.os.Bundle;
import android.os.Handler;

import com.welbera.interfaces.param.InterfaceParam;

import java.util.List;

public class Task {
	/**
	 * Selects the operation to perform; any ordinal() taken from this enum changes when entries
	 * are inserted before it, so new values are safest appended at the end.
	 */
	public enum Operate {
		FINGERPRINT_JXNX_FL,
		READ_ALL_ENCRYPT_3DES,
		CONNECT_DEVICE,
		READ_IDENTITY,
		READ_IC_CARD,
        READ_PASSWORD,
        READ_TRACK_ENCREPT_PWD,
        READ_ENCREPT_PWD,
        READ_DEVICEINFO,
        READ_MAGNETISM,
        PRINT_VOUCHER,
        FINGERPRINT,
        FINGERPRINT_BASE64,
        FINGERPRINT_MODLE,
        UPDATE_SECRET_KEY,
        MAIN_SECRET_KEY,
        UPDATE_3DES_MAIN_KEY,
        //空操作
        EMPTY,
        VALIDATE_ARPC,
        DEVICE_SERIALNUMBER,
        SENDCOMMAND,//发送命令
        WRITE_DEVICEINFO,
        ENCRYPT_MIAN_KEY,
        GET_NAME_INPUT,
        READ_IDENTITY_A30,
        READ_BANK_CARD_NINGBO,//蓝牙读取银行卡
        RSA_PUBLIC_KEY,  //读RSA公钥
        READ_RSA_PWD,//读密码
        WRITE_IC_CARD,
        IC_CARD_WRITE,

        UPDATE_MAIN_KEY,        //更新主密钥

        /**
         *（DES）票据写ARPC
         */
        WRITE_ARPC,
        GET_CHECKVALUE,     //获取pubkey
        READ_PWD_AHNX,
        GET_ARQC,

        /**
         * sm2
         */
        READ_GM_PWD,
        GM_PUBLIC_KEY,    //读国密公钥

        /**
         * 读取二磁道
         */
        READ_0015,
        /**
         * 读取三磁道
         */
        READ_0016,
        /**
         * 更新二磁道
         */
        UPDATE_0015,
        /**
         * 更新三磁道
         */
        UPDATE_0016,

        /**
         * 初始化圈存
         */
        INI_LOAD,
        /**
         * 贷记圈存
         */
        CREDIT_LOAD,
        /**
         * 初始化消费
         */
        INI_PUR,
        /**
         * 借记消费
         */
        DEBIT_PUR,

        //读取a30磁条卡
        READ_TRACKCARD_A30,

        /**
         *  版本号
         */
        VERSION_NUMBER,

        /**
         *  新国密公钥
         */
        GET_PUBLICKEY_SM2,      //获取新国密公钥

        /**
         *  新国密工作密钥
         */
        WRITE_WORKKEY_SM4,      //新国密写工作密钥
        GET_PWD_SM4,            //新国密读卡号(读PIN)

        /**
         *  蓝牙设备升级
         */

        UPDATE_DEVICE_PROGRAM,

        /**
         * Deprecated entries stay selectable; the annotation only makes the compiler warn where
         * they are used.
         */
        @Deprecated
        SM2_PUBLIC_KEY,
        READ_SM2_PWD,
        WRITE_MAINKEY_SM4,

        //蓝牙 新国密更新工作密钥
        UPDATE_WORKKEY_SM4,
        /**
         * 蓝牙 新国密更新加磁道密钥
         */
        UPDATE_WORKKEY_SM4_ENCTRACK,

        /**
         * 读取透明密码
         */
        READ_ENCRYPT_3DES_PINBLOCK,
        /**
         * 蓝牙 获取电子签名图片
         */
        SIGNATURE,
        /**
         * 获取单独的电子签名图片
         */
        SIGNATURECOPY,
        /**
         * 蓝牙 修改蓝牙名称
         */
        CHANGE_DEVICE_BLUETOOTH_NAME,
        /**
         * 蓝牙 读取指纹仪设备名称
         */
        READ_FINGERPRINT_DEVICE_NAME,
        /**
         * 蓝牙 更新主密钥
         */
        UPDATE_SM4_MAINKEY,


        //蓝牙
        BLUE_PASSWORD,//3des和sm4读密码通用
        BLUE_3DES, //获取密码、获取硬件版本号、获取固件版本号、消费（写ARPC）、校验Mac（MAC校验）
        BLUE_SM4,//获取密码、获取硬件版本号、获取固件版本号、消费（写ARPC）、校验Mac（MAC校验）
        BLUE_RSA,  //获取密码
        BLUE_SM2,  //获取密码
        BLUE_3DES_PIN, //获取密码
        BLUE_MAINKEY_3DES, //写主密钥（更新密钥）
        BLUE_WORKKEY_3DES, //写工作密钥
        BLUE_PUBLICKEY_RSA,//读公钥
        BLUE_PUBLICKEY_SM2,//读公钥
        BLUE_MAINKEY_SM4, //写主密钥
        BLUE_UPDATE_MAINKEY_SM4, //更新主密钥
        BLUE_WORKKEY_SM4, //写工作密钥

        GET_DEVICE_INFO,

        /**
         * 蓝牙：更新二磁道报文和三磁道报文
         */
        BLUE_BANK_CARD,
        /**
         * 蓝牙：获取交易明细列表
         */
        READ_TRADE_DETAIL,
        /**
         * 蓝牙：获取余额（锁定金额）
         */
        READ_BALANCE,
        /**
         * 蓝牙：获取余额（联机查询）
         */
        READ_BALANCE_TOP,
        /**
         * 蓝牙：获取终端是否装有交通部APP
         */
        JUDGE_SUBWAY_APP_IS_EXIST,

        /**
         * 指纹
         */
        FINGERPRINT_JXNX_FL_NEW,

        /**
         * 展示二维码
         */
        SHOW_QR_CODE,

        /**
         *  实验用蓝牙设备升级
         */
         UPDATE_DEVICE_PROGRAM_FOR_IV,
        /**
         * 模式5中 读取居民身份证+指纹
         */
        // 读取居民身份证+指纹
        READ_ID_FINGER,

        /**
         * 读取指纹图片
         */
        @Deprecated
        READ_FINGER_PIC,

        /**
         * 使用图片进行文件签名
         */
        SHOW_IMAGE_GET_KEY_VALUE,

        /**
         * 显示文字进行文件签名
         */
        SHOW_TEXT_GET_KEY_VALUE,

        SHOW_IMAGE_TEXT_GET_KEY_VALUE,

        /**
         * 获取指纹图片
         */
        GET_FINGER_PRINT_IMAGE_2,

        /**
         * 比对指纹图片
         */
        COMPARE_FINGERPRINT,

        /**
         * 蓝牙 更新3DES磁道密钥
         */
        UPDATE_3DES_TRACK_KEY,

        /**
         * 蓝牙 获取SM2加密的工作密钥
         */
        GET_PROCESS_KEY_ENCRYPTED_BY_SM2,

        /**
         * 蓝牙 通过3DES加密方式读取第二磁道，第三磁道内容
         */
        READ_BANK_CARD_3DES_TRACK_ENCRYPTION,

        /**
         * 蓝牙 通过SM4加密方式读取第二磁道，第三磁道内容
         */
        READ_BANK_CARD_SM4_TRACK_ENCRYPTION,

        //蓝牙 写SM2公钥
        WRITE_SM2_PUBLIC_KEY,

        /**
         * 蓝牙 新的读取银行卡数据接口
         */
        READ_BANK_CARD,


        /**
         * 蓝牙 一卡通数字货币交互
         */
        ONE_CARD_SOLUTION_INTERACTION_FOR_LZYH,

        /**
         * 蓝牙 ETC读卡
         */
        ETC_FOR_LZYH,

        //蓝牙 读取sm4主密钥检查值
        READ_SM4_MAIN_KEY_CHECK_VALUE,

        /**
         * 蓝牙 指纹
         */
        FINGERPRINT_GDNX,

        /**
         * 蓝牙 非接触寻卡读取身份证
         */
        NON_CONTACT_READ_IDCARD,

        /**
         * 蓝牙 读取指纹图片
         */
        READ_FINGERPRINT_IMAGE,

        /**
         * 蓝牙 写MAC密钥(E码制授权文件比对)
         */
        WRITE_MACKEY,

        // 蓝牙 写DES类型的MAC密钥
        WRITE_DES_MAC_KEY,

        //蓝牙 获取SM4Mac值(E码制授权文件比对)
        GET_MAC_VALUE,

        // 蓝牙 获取DES模式SM4Mac值(E码制授权文件比对)
        GET_DES_MAC_VALUE,

        //蓝牙 获取DES模式SM4Mac值(E码制授权文件比对)
        GET_DES_X9_19_MAC_VALUE,

        // 蓝牙 更新json文件
        UPDATE_BLUETOOTH_SETTING_FILE,

        /**
         * 蓝牙 获取空白卡卡号
         */
        GET_EMPTY_CARD_NUMBER,

        /*
        蓝牙 指纹模板比对入参base64编码指纹
         */
        FINGERPRINT_MODLE_BASE64,

        /**
         * 蓝牙 读取中键盘日志内容
         */
        READ_LOG,

        /**
         * 蓝牙 打开蓝牙调试模式
         */
        OPEN_READ_LOG,

        /**
         * 蓝牙 输日志信息到控制台
         */
        OUT_LOG_TO_CONSOLE,

        /**
         * 恢复出厂设置
         */
        Factory_Reset,

        /**
         * 蓝牙3DES读取加密密码
         */
        READ_PASSWORD_QHRC,

        /**
         * 蓝牙3DES读取加密密码
         */
        READ_DES_PASSWORD_GZBANK,

        /**
         * 蓝牙读取使用3des解密身份证信息
         */
        READ_ID_CARD2,

        /**
         * 蓝牙市民卡采集终端-获取指纹
         */
        READ_FINGERPRINT_MPS,

        /**
         * 蓝牙 写主密钥（传入checkValue）
         */
        UPDATE_SECRET_KEY_WITHCHECKVALUE,

        // 获取卡类型通用接口
        GET_CARD_TYPE,

        //数据加密 通用接口
        ENCRYPT_DATA,

        /**
         *填发设备连接指令
         */
        CARD_MACHINE_CONNECT,
        /**
         *填发设备关闭指令
         */
        CARD_MACHINE_DISCONNECT,
        /**
         *填发设备获取蓝牙名称指令
         */
        CARD_MACHINE_GETBLUETOOTHNAME,
        /**
         *填发设备读卡指令
         */
        CARD_MACHINE_READCARD,
        /**
         *填发设备再次读卡指令
         */
        CARD_MACHINE_READCARD_AGAIN,
        /**
         *填发设备弹卡指令
         */
        CARD_MACHINE_EJECT,
        /**
         *填发设备吞卡指令
         */
        CARD_MACHINE_RETAIN,
        /**
         *填发设备获取卡所在位置指令
         */
        CARD_MACHINE_GET_CARD_STATE,
        /**
         *填发设备获取发卡箱状态指令
         */
        CARD_MACHINE_GET_SUPPLY_BIN_STATE,
        /**
         *填发设备获取回收箱状态指令
         */
        CARD_MACHINE_GET_RETAIN_BIN_STATE,
        /**
         *填发设备实时监控设备状态指令
         */
        CARD_MACHINE_MONITOR,
        /**
         *填发设备上电指令
         */
        CARD_MACHINE_POWER_ON,
        /**
         *填发设备下电指令
         */
        CARD_MACHINE_POWER_OFF;
    }
    /**
     * Public and also reassignable through setType, so the operation can change after
     * construction; Task(int) and Task() leave it null, while every other constructor sets it.
     */
    public Operate operate;

    /**
     * Null until set, unlike publicKey, cardNo, mainKey, workKey and chekValue, which start as
     * empty strings.
     */
    private String merchantNumber = null;

    private String terminalNumber = null;

    /**
     * Written by setPublicKey and by setPublicKeyAndCheckValue; whichever runs last wins.
     */
    private String publicKey = "";

    private String cardNo = "";

    /**
     * The list form and the single-string form of IC data are stored separately; setting one does
     * not touch the other.
     */
    private List<String> icDatas;

    private String ICData;

    /**
     * Set by the constructor that takes an address, or by setMacAddress; null otherwise.
     */
    private String macAddress;

    private String mainKey = "";

    private String workKey = "";

    /**
     * Shared by setPublicKeyAndCheckValue and setMKeyAndCkValue, so whichever of the two runs last
     * decides what getChekValue returns.
     */
    private String chekValue = "";

    private String ArpcValue;

    private String filePath;

    private String fileName;

    private String fileType;

    private String command;

    private int pwdLength = 0;

    private String bluetoothName;

    /**
     * Boxed so null can mean not set; Task(int) stores its argument as given, while
     * setTimeoutPeriod clamps it to 1..127.
     */
    private Integer timeoutPeriod;

    /**
     * Boxed like timeoutPeriod; null stays null, and setTimeoutLocal lifts values of zero or less
     * to 1.
     */
    private Integer timeoutLocal;
    //ic卡写数据位置
    private int mIndex = 0;
    /**
     * Both indices start at 0 and are stored as given; no setter checks them against a data length
     * or against each other.
     */
    private int wIndex = 0;
    /**
     * 获取密码时返回密码长度
     */
    private boolean isPwdLengthCallBack = false;
    /**
     * 发送指令消息返回
     */
    private Handler dispatchHandler;

    public void setDispatchHandler(Handler dispatchHandler) {
        this.dispatchHandler = dispatchHandler;
    }

    public Handler getDispatchHandler() {
        return dispatchHandler;
    }

    /**
     * 是否将二代证头像保存到SD卡
     */
    private boolean isSaveIDCardPhotoInSDCard = true;

    //静默签名方式
    private SignatureType signatureType = SignatureType.BASE;

    //设置签名的宽
    private int signatureWidth;

    //设置签名的高
    private int signatureHeight;

    /**
     * 语言提示方式
     */
    private VoiceTypeForGetPwd voiceTypeForGetPwd = VoiceTypeForGetPwd.BASE;

    /**
     * Defaults to FOURTH_GENERATION, so every task that never calls setIdPhotoParseFunction uses
     * that mode.
     */
    private Task.IDPhotoParseFunction idPhotoParseFunction = IDPhotoParseFunction.FOURTH_GENERATION;

    /**
     * Held by reference; getInterfaceParam returns the same instance that was set.
     */
    private InterfaceParam interfaceParam;

    /**
     * Stored by reference: setParams keeps the caller's array and getParams hands back that same
     * array, so later edits by either side are seen by the other.
     */
    private byte[] params;

    /**
     * Bundle-based error callback, invoked only through deliverError.
     */
    private IErrorCallback mIErrorCallback;

    private IProcessCallback mIProcessCallback;

    private ISucceedCallback mISucceedCallback;

    /**
     * String-based callback; no deliver method here calls it, it is only stored by setCallback and
     * returned by getCallback.
     */
    private ICallback mICallback;

    private OnSignedListener mOnSignedListener;

    /**
     * Package-private and without a setter, so the four-argument listener constructor is the only
     * place it is assigned; deliverClear is its sole user here.
     */
    OnClearListener mOnClearListener;

    /**
     * Null until setIdCardReadModule is called; no default such as AUTO is applied.
     */
    private IdCardReadModule idCardReadModule;

    private String encryptdata;

    private EncryptType encryptType = EncryptType.SM4TRACK;

    /**
     * Three encryption modes; the first, SM4TRACK, is the default of encryptType.
     */
    public enum EncryptType {
        //磁道加解密
        SM4TRACK,
        SM2,
        DES
    }

    //定义接口标准
    public interface IErrorCallback {
        /**
         * Receives a Bundle describing a failure; its keys are chosen by whoever calls
         * deliverError.
         */
        void onError(Bundle data);
    }

    public interface IProcessCallback {
        /**
         * Progress notifications between start and finish, delivered through deliverProcess,
         * possibly many times per task.
         */
        void onProcess(Bundle b);
    }

    public interface ISucceedCallback {
        void onSucceed(Bundle data);
    }

    /**
     * Alternative result channel carrying strings, with both outcomes in one interface.
     */
    public interface ICallback {
        void onSucceed(String data);

        void onError(String error);
    }

    /**
     * Minimal form: operation plus success and error callbacks; the progress and signature
     * listeners stay null, so their deliver calls do nothing.
     */
    public Task(Operate operate, ISucceedCallback mISucceedCallback,
            IErrorCallback mIErrorCallback) {
        super();
        this.operate = operate;
        this.mISucceedCallback = mISucceedCallback;
        this.mIErrorCallback = mIErrorCallback;
    }

    /**
     * Same as the minimal form but also registers a progress callback.
     */
    public Task(Operate operate, ISucceedCallback mISucceedCallback,
            IErrorCallback mIErrorCallback, IProcessCallback mIProcessCallback) {
        super();
        this.operate = operate;
        this.mISucceedCallback = mISucceedCallback;
        this.mIErrorCallback = mIErrorCallback;
        this.mIProcessCallback = mIProcessCallback;
    }

    /**
     * Form for tasks that need a target address, which is stored in macAddress alongside the two
     * result callbacks.
     */
    public Task(Operate operate, String macAddress,
                ISucceedCallback mISucceedCallback,
                IErrorCallback mIErrorCallback) {
        super();
        this.operate = operate;
        this.macAddress = macAddress;
        this.mISucceedCallback = mISucceedCallback;
        this.mIErrorCallback = mIErrorCallback;
    }

    /**
     * Form for signing tasks: also takes the signed and clear listeners, and is the only way to
     * set mOnClearListener.
     */
    public Task(Operate operate, ISucceedCallback mISucceedCallback,
            IErrorCallback mIErrorCallback,
            OnSignedListener mOnSignedListener,
            OnClearListener mOnClearListener) {
        super();
        this.operate = operate;
        this.mISucceedCallback = mISucceedCallback;
        this.mIErrorCallback = mIErrorCallback;
        this.mOnSignedListener = mOnSignedListener;
        this.mOnClearListener = mOnClearListener;
    }

    /**
     * Sets only the timeout, without the 1..127 clamp of setTimeoutPeriod, so Task(300) keeps 300
     * while setTimeoutPeriod(300) stores 127; operate and all callbacks stay null until set.
     */
    public Task(int timeoutPeriod) {
        super();
        this.timeoutPeriod = timeoutPeriod;
    }

    /**
     * Empty task: operate and all callbacks are null and every field holds its default, to be
     * filled through setters.
     */
    public Task() {
        super();
    }

    public OnSignedListener getOnSignedListener() {
        return mOnSignedListener;
    }

    public void setOnSignedListener(OnSignedListener mOnSignedListener) {
        this.mOnSignedListener = mOnSignedListener;
    }

    /**
     * Sets the public key and the shared check value together; a later setMKeyAndCkValue
     * overwrites that check value.
     */
    public void setPublicKeyAndCheckValue(String pubkeyModule, String pubkeyCheckValue) {
        this.publicKey = pubkeyModule;
        this.chekValue = pubkeyCheckValue;
    }

    public int getPwdLength() {
        return pwdLength;
    }

    public void setPwdLength(int pwdLength) {
        this.pwdLength = pwdLength;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getArpcValue() {
        return ArpcValue;
    }

    public void setArpcValue(String arpcValue) {
        ArpcValue = arpcValue;
    }

    /**
     * Sets the main key and the same check-value field that setPublicKeyAndCheckValue uses.
     */
    public void setMKeyAndCkValue(String masterKey, String checkValue) {
        this.mainKey = masterKey;
        this.chekValue = checkValue;
    }

    /**
     * Changes only the main key, leaving any earlier check value in place.
     */
    public void setMKey(String masterKey) {
        this.mainKey = masterKey;
    }
    public String getMainKey() {
        return mainKey;
    }

    public String getChekValue() {
        return chekValue;
    }

    public String getWorkKey() {
        return workKey;
    }
    public void setWorkKey(String workKey) {
            this.workKey = workKey;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAdress) {
        this.macAddress = macAdress;
    }

    public String getICData() {
        return ICData;
    }

    public void setICData(String iCData) {
        ICData = iCData;
    }

    public List<String> getIcDatas() {
        return icDatas;
    }

    public void setIcDatas(List<String> icDatas) {
        this.icDatas = icDatas;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getCardNo() {
        return cardNo;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String key) {
        publicKey = key;
    }

    public byte[] getParams() {
        return params;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public void setParams(byte[] params) {
        this.params = params;
    }

    /**
     * Reassigns operate, the same public field the constructors set.
     */
    public void setType(Operate type) {
        this.operate = type;
    }

    public String getMerchantNumber() {
        return merchantNumber;
    }

    public void setMerchantNumber(String merchantNumber) {
        this.merchantNumber = merchantNumber;
    }

    public String getTerminalNumber() {
        return terminalNumber;
    }

    public void setTerminalNumber(String terminalNumber) {
        this.terminalNumber = terminalNumber;
    }

    public void setISucceedCallback(ISucceedCallback mISucceedCallback) {
        this.mISucceedCallback = mISucceedCallback;
    }

    public void setIErrorCallback(IErrorCallback mIErrorCallback) {
        this.mIErrorCallback = mIErrorCallback;
    }

    public void setIProcessCallback(IProcessCallback mIProcessCallback) {
        this.mIProcessCallback = mIProcessCallback;
    }

    /**
     * Registers the string callback, replacing any earlier one.
     */
    public void setCallback(ICallback mICallback) {
        this.mICallback = mICallback;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public ICallback getCallback() {
        return mICallback;
    }


    /**
     * 电子签名回调
     */
    static public interface OnSignedListener {
        public void onSigned(Spot spot);
    }

    static public interface OnClearListener {
        public void onClear(String clear);
    }

    /**
     * Forwards a signature point unchanged to the signed listener, and does nothing when no
     * listener was given.
     */
    public void deliverSigned(Spot spot) {
        if (mOnSignedListener != null) {
            mOnSignedListener.onSigned(spot);
        }
    }

    /**
     * Same null-guarded forwarding for clear events; without the four-argument constructor this
     * always does nothing.
     */
    public void deliverClear(String clear) {
        if (mOnClearListener != null) {
            mOnClearListener.onClear(clear);
        }
    }

    /**
     * Reports success; with no success callback the Bundle is dropped without error, so a task
     * built by Task() or Task(int) reports nothing unless setISucceedCallback is called.
     */
    public void deliverResponse(Bundle data) {
        if (mISucceedCallback != null) {
            mISucceedCallback.onSucceed(data);
        }
    }

    /**
     * Reports failure under the same null guard; nothing here records whether a result was already
     * delivered, so both outcomes can reach one task.
     */
    public void deliverError(Bundle data) {
        if (mIErrorCallback != null) {
            mIErrorCallback.onError(data);
        }
    }

    /**
     * Progress may be delivered any number of times; it is dropped when no progress callback is
     * set.
     */
    public void deliverProcess(Bundle b) {
        if (mIProcessCallback != null) {
            mIProcessCallback.onProcess(b);
        }
    }

    public String getBluetoothName() {
        return bluetoothName;
    }

    public void setBluetoothName(String bluetoothName) {
        this.bluetoothName = bluetoothName;
    }

    /**
     * Clamps to 1..127: 200 becomes 127, 0 or -5 becomes 1, and 30 stays 30. The two checks cover
     * ranges that do not overlap, so their order does not matter.
     */
    public void setTimeoutPeriod(int timeoutPeriod) {
        if (timeoutPeriod > 127) {
            timeoutPeriod = 127;
        }
        if (timeoutPeriod <= 0) {
            timeoutPeriod = 1;
        }
        this.timeoutPeriod = timeoutPeriod;
    }

    public Integer getTimeoutPeriod() {
        return timeoutPeriod;
    }

    /**
     * Null is stored as null, meaning not set; 0 or -3 become 1; there is no upper bound, so 500
     * stays 500.
     */
    public void setTimeoutLocal(Integer timeoutLocal) {
        if (timeoutLocal != null && timeoutLocal <= 0) {
            timeoutLocal = 1;
        }
        this.timeoutLocal = timeoutLocal;
    }

    public Integer getTimeoutLocal() {
        return timeoutLocal;
    }

    /**
     * Boolean shortcut that only chooses between RE_ENTER and BASE; the other VoiceTypeForGetPwd
     * values need setVoiceTypeForGetPwd.
     */
    public void setIsVoicePromptReEnterPassword(boolean isVoicePromptReEnterPassword) {
        if (isVoicePromptReEnterPassword) {
            voiceTypeForGetPwd = VoiceTypeForGetPwd.RE_ENTER;
        } else {
            voiceTypeForGetPwd = VoiceTypeForGetPwd.BASE;
        }
    }

    /**
     * Defaults to true, so the photo flag stays on unless a caller turns it off.
     */
    public boolean getIsSaveIDCardPhotoInSDCard() {
        return isSaveIDCardPhotoInSDCard;
    }

    public void setIsSaveIDCardPhotoInSDCard(boolean isSaveIDCardPhotoInSDCard) {
        this.isSaveIDCardPhotoInSDCard = isSaveIDCardPhotoInSDCard;
    }

    public void setIdCardReadModule(IdCardReadModule idCardReadModule) {
        this.idCardReadModule = idCardReadModule;
    }

    public IdCardReadModule getIdCardReadModule() {
        return idCardReadModule;
    }

    public SignatureType getSignatureType() {
        return signatureType;
    }

    /**
     * 设置电子签名的方式
     */
    public void setSignatureType(SignatureType signatureType) {
        this.signatureType = signatureType;
    }

    /**
     * 设置签名的宽、高
     *
     * @param signatureWidth  宽
     * @param signatureHeight 高
     */
    public void setSignatureWidthAndHeight(int signatureWidth, int signatureHeight) {
        // Both default to 0 until set, and neither value is checked here.
        this.signatureWidth = signatureWidth;
        this.signatureHeight = signatureHeight;
    }

    public int getSignatureWidth() {
        return signatureWidth;
    }

    public int getSignatureHeight() {
        return signatureHeight;
    }

    /**
     * 获取密码时选择语音提示方式
     */
    public void setVoiceTypeForGetPwd(VoiceTypeForGetPwd voiceTypeForGetPwd) {
        // Rejects null with NullPointerException, so getVoiceTypeForGetPwd never returns null;
        // most other setters here accept null.
        if (voiceTypeForGetPwd == null) {
            throw new NullPointerException();
        }
        this.voiceTypeForGetPwd = voiceTypeForGetPwd;
    }

    public VoiceTypeForGetPwd getVoiceTypeForGetPwd() {
        return this.voiceTypeForGetPwd;
    }

    public IDPhotoParseFunction getIdPhotoParseFunction() {
        return idPhotoParseFunction;
    }

    /**
     * 设置身份证头像解码的方式
     */
    public void setIdPhotoParseFunction(IDPhotoParseFunction idPhotoParseFunction) {
        // Accepts null, unlike setVoiceTypeForGetPwd; a null here replaces the FOURTH_GENERATION
        // default.
        this.idPhotoParseFunction = idPhotoParseFunction;
    }

    public InterfaceParam getInterfaceParam() {
        return interfaceParam;
    }

    public void setInterfaceParam(InterfaceParam interfaceParam) {
        this.interfaceParam = interfaceParam;
    }

    public int getmIndex() {
        return mIndex;
    }

    public int getwIndex() {
        return wIndex;
    }

    public void setmIndex(int mIndex) {
        this.mIndex = mIndex;
    }

    public void setwIndex(int wIndex) {
        this.wIndex = wIndex;
    }


    public boolean isPwdLengthCallBack() {
        return isPwdLengthCallBack;
    }

    /**
     * Independent of voiceTypeForGetPwd: setting one does not change the other, even though the
     * LENGTH_CALLBACK values exist there too.
     */
    public void setPwdLengthCallBack(boolean pwdLengthCallBack) {
        isPwdLengthCallBack = pwdLengthCallBack;
    }

    public String getEncryptdata() {
        return encryptdata;
    }

    /**
     * Stored as given, null included; no format or encoding is checked.
     */
    public void setEncryptdata(String encryptdata) {
        this.encryptdata = encryptdata;
    }

    public EncryptType getEncryptType() {
        return encryptType;
    }

    /**
     * Accepts null, which replaces the SM4TRACK default.
     */
    public void setEncryptType(EncryptType encryptType) {
        this.encryptType = encryptType;
    }

    /**
     * 身份证头像解码的方式
     */
    public enum IDPhotoParseFunction {
        /**
         * 第一代 设备
         */
        FIRST_GENERATION,

        /**
         * 第二代 设备
         */
        SECOND_GENERATION,

        /**
         * 第三代 设备
         */
        THIRD_GENERATION,

        /**
         * 第四代 设备
         */
        FOURTH_GENERATION

    }

    /**
     * 语言提示方式
     */
    public enum VoiceTypeForGetPwd {
        /**
         * 正常的语音提示
         */
        BASE,

        /**
         * 语音提示重新输入密码
         */
        RE_ENTER,

        /**
         * 语音提示密码错误
         * 请重新输入密码
         */
        WRONG_PWD,

        /**
         * 语音提示请按确定键
         */
        VERIFICATION_CODE,

        /**
         * 语音提示密码长度
         */
        LENGTH_CALLBACK,

        /**
         * 密码长度+语音重新输入密码
         */
        LENGTH_CALLBACK_INPUTAGAIN,

        /**
         * 密码错误+密码长度
         */
        LENGTH_CALLBACK_WRONG_PWD;

    }

    /**
     * 电子签名的方式
     */
    public enum SignatureType {
        /**
         * 基本签名方式，支持自定义签名大小
         */
        BASE,

        /**
         * 优化签名方式
         */
        OPTIMIZED,

        /**
         * 实时签名方式
         */
        REAL_TIME;
    }

    /**
     * Static, so one value is shared by every Task and every thread in the process; a write made
     * for one task is seen by all others. It starts as the empty string.
     */
    static public String cmdData = "";
}
