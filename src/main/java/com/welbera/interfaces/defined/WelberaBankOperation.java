/*
 * Declares the operations a device driver offers to the back end. They cover key writing and
 * activation, PIN and track encryption, card, ID and finger-vein reads, Bluetooth connection,
 * logs, display and firmware update. Most results come back as String codes or untyped Object
 * values, so callers must know the format each implementation uses. Many methods take a Task, and
 * some declare FailureException; its getErrorObj returns either the supplied object or the int
 * error code. The interface itself sets no order of calls.
 */
package com.welbera.interfaces.defined;

import com.melvitix.jsunion.common.peripheral.Task;
import com.welbera.device.support.FailureException;
import com.welbera.interfaces.transportobject.APDU;

import java.io.IOException;
import java.util.List;

/**
 * 后台操作接口
 *
 */

public interface WelberaBankOperation {
    /**
     * 修改设备蓝牙名称
     *
     * @param name 设备名称
     * @return 结果代码
     */
    String changeDeviceBluetoothName(String name);

    /**
     * Takes a Task and returns a String, the same shape as updateDeviceProgram.
     */
    String updateDeviceProgramForIV(Task task);

    /**
     * 更改设备序列号
     *
     * @param serialNumber 序列号
     * @return 修改结果
     */
    String changeDeviceSerialNumber(String serialNumber);

    /**
     * 获取设备序列号
     */
    String getDeviceSerialNumber(String type);


    /**
     * 激活主密钥和工作密钥
     *
     * @param mainKeyIndex 主密钥索引
     * @param workKeyIndex 工作密钥索引
     * @return 操作结果
     */
    String activeWKey(int mainKeyIndex, int workKeyIndex);


    /**
     * 修改主密钥
     *
     * @param encMainKey      加密后的主密钥
     * @param mainkeyCheckVal 主密钥校验值
     * @return String 结果码
     */
    String updateMainKey(String encMainKey, String mainkeyCheckVal);

    boolean stopdevice();


    /**
     * 写入主密钥
     *
     * @param encMainKey 加密后的主密钥
     * @return 结果码
     */
    String writeMainKey(byte[] encMainKey);

    /**
     * Takes the key as a String, whereas writeMainKey takes a byte array.
     */
    String getEncryptMainKey(String key);

    /**
     * 获取密码
     */
    String getpwd(Task task, String l);

    /**
     * Driven only by the Task, with no length string such as getpwd takes.
     */
    String getTrackEncreptPwd(Task task);

    String getDESEncreptPwdForGZ(Task task);

    /**
     * 打开蓝牙
     */
    boolean openBlue();

    /**
     * 检查蓝牙和连接状态
     *
     * @return 检查结果
     */
    String check();

    /**
     * 执行用户验证 返回用户信息
     *
     * @return 用户信息
     */
    Object getIDInfo(Task task);

    /**
     * 执行用户验证 返回用户信息
     *
     * @return 用户信息
     */
    Object getIDInfo2(Task task);

    /**
     * 获取账号
     */
    String getActNo(String defaultPwd, Task task);

    /**
     * 获取指静脉图像
     */
    @Deprecated
    String getFingerprintImage(String encodeMode);


    /**
     * 获取指静脉特征值
     */
    String getFingerprintFeature(String id);


    /**
     * 获取指定类型指静脉图像特征值
     */
    String getFingerprintFeatureForMPS(String id);

    /**
     * 获取Base64编码的指静脉特征值
     */
    String getFingerprintFeatureEncodeByBase64(String id);

    /**
     * 指静脉建模
     *
     * @return 返回指静脉建模结果
     */
    String createFingerprintModle(Task task);

    /**
     * 向设备写入设备信息及主密钥
     *
     * @param id      应用id
     * @param mainKey 主密钥
     * @return 错误码
     */
    String setDeviceInfo(String id, String mainKey);


    /**
     * 写IC卡
     *
     * @param key 写入的数据列表
     * @return 结果代码
     */
    String writeICcard(List<String> key);

    /**
     * IC卡写入
     *
     * @param pin 写入的数据
     * @return 结果代码
     */
    String ICcardWrite(String pin);


    /**
     * 设置蓝牙连接
     *
     * @param mac mac地址
     * @return 设置是否成功
     */
    boolean openBlue(String mac);

    /**
     * 更新工作密钥
     *
     * @return 返回结果字符串
     */
    String updateWorkKey(byte[] workkey);

    /**
     * Takes raw bytes, whereas writeARPC takes a String; both return a String.
     */
    String validateARPC(byte[] arpc);

    /**
     * Returns a boolean and takes no argument, whereas cancelCommd takes a Task.
     */
    boolean cancerCommd();

    boolean cancelCommd(Task task);


    /**
     * 后台命令发送接口
     *
     * @return 结果数据
     */
    String sendCommand(Task task) throws IOException;


    /**
     * 非接触IC卡读卡
     *
     * @return 交易结果
     */
    boolean NonContact(Task task, String start);

    /**
     * Returns a byte array instead of a String, so any decoding is left to the caller.
     */
    byte[] NonContactsendCommand(Task task, String command);

    /**
     * 获取设备信息
     */
    Object getDeviceInFo(String name);

    /**
     * Takes a String and returns a String, whereas getDeviceInFo returns an untyped Object.
     */
    String ReadDeviceInfo(String type);


    /**
     * 查询设备版本号
     */
    String getVersionNumber(String type);


    /**
     * 返回密码密文
     *
     * @param signtype 密码控件数据
     * @return 密码密文
     */
    String getEncreptPwd(String signtype);

    /**
     * 检测蓝牙连接
     *
     * @return 是否连接成功
     */
    @Deprecated
    boolean isConnect();

    /**
     * Declares FailureException, so a caller must catch it or pass it on; getErrorCode gives the
     * int code, 5 unless set.
     */
    Object openReadLog(Task task) throws FailureException;

    Object readLog(Task task) throws FailureException;

    Object outLogToConsole(Task task) throws FailureException;

    /**
     * Each of these SM4 writes takes its key as a single String and returns a String result.
     */
    String writeMainkeySM4(String key);

    String writeWorkkeySM4(String key);
    
    String writeWorkkeySM4Enctrack(String key);

    /**
     * Takes a Task and a length string, the same argument shape as getpwd.
     */
    String getPwdSM4(Task task, String lendata);

    String getEncryptString3Des(Task task);

    /**
     * 判断蓝牙是否已连接
     *
     * @return true：已连接 false：没有连接
     */
    boolean isConnected();

    String getWriteName(String name);

    String getCheckValue();

    String updateDeviceProgram(Task task);

    String writeMacKey(String key);

    String getMacValue(String key);

    /**
     * Returns an untyped Object and declares FailureException, whereas getMacValue returns a
     * String and declares nothing.
     */
    Object getDesMacValue(Task task) throws FailureException;

    String getMainKey();

    String getRSAPwd(Task task);

    String getSM2Pwd(Task task);

    String getPublickeySM2(String type);

    /**
     * 向设备发送磁道加密公钥
     */
    String writeRSAPublicKey(String rsaIndex, String rsaPublicKey);

    String open0015();

    String getRandom();

    String open0016();


    /**
     * 模糊授权 消息交换
     */
    String msgExechange(String data);

    /**
     * 模糊授权 校验公钥
     */
    String readBankCardInfoForA30(String pri0016);

    /**
     * 模糊授权 关闭串口
     */
    void closeElec();

    String getRSAFlag();

    String getTrDetail();

    String readBalance(Task task);

    String readBalanceTop(Task task);

    String judgeSubwayAppIsExist(Task task);

    String writeARPC(String arqc);


    /**
     * 更新3DES主密钥
     */
    String update3DESMainKey(String key);

    /**
     * 向设备发送3DES工作密钥及校验值
     */
    String updateWorkKeyWithChekValue(String key);

    /**
     * 向设备发送签名
     */
    String startSignature(String script);

    /**
     * Takes a Task and returns an Object, whereas startSignature takes a script String and returns
     * a String.
     */
    Object startSignatureNew(Task task);

    /**
     * 获取IC卡信息
     */
    String getICInfo(String script2, String script, int workindex, String script3);

    /**
     * Takes one more script than getICInfo and puts the work index fifth instead of third, so
     * arguments cannot be carried over in the same order.
     */
    String getICAndARQCInfo(String script, String script2, String script3, int workindex, String script4);

    /**
     * Has the same parameter list as ARPCExeScript, so a call compiles against either; only the
     * method name picks which one runs.
     */
    String getArqc(int workindex, String encpin, String amt, String icdata);

    String ARPCExeScript(int workindex, String encpin, String amt, String icdata);

    /**
     * Takes the two times as ints and also takes a separate time String.
     */
    String getLoadLog(int startTime, int endTime, String time, String signaTure);

    /**
     * readFinger and readFinger2 take the same two String parameters.
     */
    String readFinger(String sign, String type);

    String readFinger2(String sign, String type);

    String readfingerInfo();

    /**
     * Declares FailureException, so callers must handle a failure raised with either an int code
     * or an error object.
     */
    String operateSecretKey(Task task, String data) throws FailureException;


    /**
     * 查询密钥状态
     */
    String GetMKeyStatus(Task task) throws FailureException;


    /**
     * 获取MAC值
     */
    String getMacValueForQHRC(Task task, String MACdata1, String MACdata2) throws FailureException;


    /**
     * 读取密码
     */
    String readPWDForQHRC(Task task, String lenData) throws FailureException;

    /**
     * Takes no Task and declares no FailureException, unlike readPWDForQHRC.
     */
    String readPWDForAHNX();

    /**
     * 初始化PINPAD
     */
    String InitPinPad(Task task, String data1, String data2, int time) throws FailureException;


    /**
     * Takes the enable flag as a String, not a boolean.
     */
    boolean changeBankName(String enable);

    /**
     * 获取指静脉图像
     */
    @Deprecated
    Object getFingerprintImageThreeTimesForGF(Task task);


    /**
     * The mode is an Integer, so it may be null where an int could not be.
     */
    Object getICInfoForGF(String param, String data, int index, Integer mode);


    /**
     * algType is a String but keyType is an int.
     */
    String updateMainkeySM4ForGF(String algType, int keyType);

    /**
     * 获取指静脉设备信息
     */
    String getFingerprintDeviceInfoForGF(Task task);


    /* ---------------社保卡---------------*/

    /**
     * 获取社保卡信息
     */
    Object getSocialCardInfoForGF(Task task);

    /**
     * 修改社保卡密码
     */
    Object modifySocialCardPwdForGF(String oldPwd, String newPwd, String prikeyType, Task task);


    /**
     * 获取社保随机数
     */
    Object getSocialCardRandomDataForGF(Task task);


    /**
     * 校验社保卡密码
     */
    Object verifySocialCardForGF(String script, Task task);


    /**
     * 在线重置社保卡密码
     */
    Object resetSocialCardPwdOnlineForGF(String pwdData, Task task);


    /**
     * 离线重置社保卡密码
     */
    Object resetSocialCardPwdOfflineForGF(String pwdData, String prikeyType, Task task);

    /* ---------------社保卡---------------*/


    /**
     * 获取DES-MAC值（X9-19算法）
     */
    Object getDesX9_19MacValue(Task task) throws FailureException;


    /**
     * 写入DES MAC密钥
     */
    Object writeDesMacKey(Task task) throws FailureException;


    /**
     * Takes a path String and answers with a boolean.
     */
    boolean isAvailableDevice(String path);


    String getConnectedDeviceName();


    /* ---------------新版蓝牙 API---------------*/

    /**
     * 传输apdu命令，根据传入的APDU Task参数类
     * 可以循环发送多条命令
     */
    Object apduCommond(APDU apdu, Task task);

    /**
     * Takes a Task and returns an Object, the same shape as startSignatureNew.
     */
    Object startSignatureCopy(Task task);

    /**
     * 此方法承接字符串格式的旧apdu命令
     */
    Object oldApduCommond(String APDUTask, Task task);

    /**
     * 展示文字内容
     */
    Object showText(Task task);

    /**
     * 展示图片
     */
    Object showImage(Task task);


    /**
     * 获取指静脉图像及特征值
     */
    Object getFingerprintImageAndFeature(Task task);

    /**
     * Returns an untyped Object, so callers must cast to whatever the implementation returns.
     */
    Object compareFingerprint(Task task);


    /**
     * 向设备发送三DES模式下磁道校验值和磁道密钥
     */
    Object update3DESTrackKey(Task task);


    /**
     * 获取SM2加密的过程密钥
     */
    Object getProcessKeyEncryptedBySM2(Task task);

    /**
     * 获取设备地址
     */
    String getDeviceAddr();


    /**
     * The public modifier changes nothing here, since every interface method is public anyway.
     */
    public Object bankCardICDA(Task task);


    /**
     * 读取银行卡信息,磁道以3DES加密
     */
    public Object readBankCard3DESTrackEncryption(Task task);


    /**
     * 读取银行卡信息,磁道以SM4加密
     */
    Object readBankCardSM4TrackEncryption(Task task);

    /**
     * Returns a String, whereas the other bank-card reads here return an Object.
     */
    String readBankCardInfoHaveCardType(String type, Task task);


    /**
     * 读取SM4主密钥校验值
     */
    Object readSM4MainKeyCheckValue(Task task);


    /**
     * 获取指定类型指静脉图像特征值
     */
    String getFingerprintFeatureForGDNX(String id);


    /**
     * 读取指静脉图像
     */
    Object readFingerprintImage(Task task);

    /**
     * Returns a String and takes an extra type argument, whereas readFingerprintImage returns an
     * Object.
     */
    String readFingerprintImage2(Task task, String type);

    /**
     * 设置取消标志
     */
    void setCancel(boolean cancel);


    /**
     * 获取指静脉设备名字
     */
    String readFingerprintDeviceName();


    /**
     * 获取卡类型
     */
    String getCardType(Task task);


    /**
     * 获取密文
     */
    String getciphertext(Task task, String script);

    /**
     * SM4主密钥更新
     */
    String updateMainkeySM4(String key);


    /**
     * Takes only the key String, whereas writeRSAPublicKey also takes an index.
     */
    String writeSM2PublicKey(String sm2PublickKey);


    /**
     * SM2签名
     */
    List<List<Integer>> signature(String script);

    /**
     * 更新蓝牙设置文件
     */
    Object updateBluetoothSettingFile(Task task);


    /**
     * 获取用户信息加指静脉信息
     */
    Object getIDInfoAndFingerIfo(Task task);


    /**
     * 获取空卡号
     */
    Object getEmptyCardNumber(Task task);

    /**
     * 恢复出厂设置
     */
    Object factoryReset(Task task);


}
