/*
 * Carries out the WelberaBankOperation calls on the VI218 pad. Each call builds a hex command
 * string and turns the reply frame into a string, Bundle, bean or Bitmap. Commands built here pass
 * through send, which checks the shared cancel flag, marks the pad busy and calls
 * BlueToothPassword.sendMessage; data, hex, text, frameHex, ack and success then cut the reply
 * down to the form each operation returns. Failures travel as "fail:N" strings in the normal
 * return value, and only methods declared with FailureException turn them into exceptions through
 * throwIfFail. One instance, with its BlueToothPassword connection and cancel flag, serves all
 * callers.
 */
package com.welbera.interfaces.implement;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;

import com.drarito.IdReader.utils.IdCardUtils;
import com.melvitix.jsunion.common.peripheral.ForeignerIdentityBean;
import com.melvitix.jsunion.common.peripheral.HMTIdentityBean;
import com.melvitix.jsunion.common.peripheral.IdentityInfoBean;
import com.melvitix.jsunion.common.peripheral.Task;
import com.welbera.device.SDNXInterface;
import com.welbera.device.support.FailureException;
import com.welbera.interfaces.defined.APDUErrorCode;
import com.welbera.interfaces.defined.Success;
import com.welbera.interfaces.defined.WelberaBankOperation;
import com.welbera.interfaces.param.FingerPrintParam;
import com.welbera.interfaces.param.KeyParam;
import com.welbera.interfaces.param.MapParam;
import com.welbera.interfaces.param.TextParam;
import com.welbera.interfaces.transportobject.APDU;
import com.welbera.middleware.tlv.Tlv;
import com.welbera.utils.Base64Utils;
import com.welbera.utils.DataFormatUtil;
import com.welbera.utils.DataParseUtil;
import com.welbera.utils.DecodeWltUtil;
import com.welbera.utils.LogUtil;
import com.welbera.utils.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * VI218 密码键盘的全部操作。与 BlueToothPassword 共用同一个设备连接和 0A30 协议:
 * 帧为 02 | LEN(2) | 0A 30 CMD SUB 参数 | 03 | LRC, 应答 0A30 成功 / 0B30 失败(第7字节为错误号)。
 * 两者都有的操作交给 BlueToothPassword, 其余指令(应答数据自第7字节起)如下:
 * <pre>
 * 0301 tt          读身份证: 256字节文字 + 1024字节照片
 * 0302 tt          读身份证及指纹: 另加1024字节指纹
 * 0401 tt kk       采指纹特征(kk 特征类型): 特征长度(2, 低位在前) + 特征 + 长度(2) + 指纹模块厂家(GBK)
 * 0402 tt          指纹图像(BMP)
 * 0403 tt          指纹建模                          0404         指纹模块名称
 * 0405 tt LV       指纹比对(01 相符)                 0406         指纹模块信息
 * 0501 tt w(2)h(2) 电子签名(BMP)                     0502 tt      签名轨迹(点数(2) + 每点x(2)y(2))
 * 0503 tt          手写姓名(BMP)                     0504 tt fg bg LV 显示文字取键值
 * 0505 tt i(2)n(2)LV(2) 显示图片取键值: 图片分包(序号, 包数, 每包4096字节), 最后一包应答键值, 之前的包应答 0x11
 * 0603 / 0604 LV   读/写序列号                       0605 / 0606  读/写商户号与终端号(LV LV)
 * 0607 LV          改蓝牙名称                        0608         设备信息
 * 0609             恢复出厂设置                      060A nn      日志: 00 打开 01 读取 02 输出到控制台
 * 060B i(2)n(2)LV(2) 程序升级包                      060C LV(2)   蓝牙设置文件
 * 0701 tt 类型 LV 取IC卡信息(字母标签, 逗号, 55域)   0702 LV(2)   写ARPC及脚本(返回DF31脚本结果)
 * 0703 LV(2)       验证ARPC                          0704 LV..    写IC卡数据
 * 0705             交易明细                          0706         圈存日志
 * 0707 / 0708      电子现金余额 / 余额上限           0709         卡类型
 * 070A             地铁应用                          070B         IC卡DDA认证
 * 070C             空卡卡号                          070D kk      读卡(磁道以 kk 01 3DES / 02 SM4 加密)
 * 070E tt 类型 LV  取ARQC(55域)                      070F LV(2)   ARPC执行脚本(长度(2)+DF31, 长度(2)+终端数据)
 * 0801 LV(2)       社保卡指令(一条APDU, 返回响应)
 * 0901 LV          MAC密钥                           0902 LV(2)   MAC计算
 * 0903 LV(2)       DES MAC                           0904 LV(2)   X9.19 MAC
 * 0905 LV          3DES主密钥                        0906 LV      带校验值的工作密钥
 * 0907 LV          3DES磁道密钥                      0908         SM2加密的过程密钥
 * 0909             SM4主密钥校验值                   090A m w     激活工作密钥
 * 090B LV          SM4主密钥更新                     090C LV      SM4磁道工作密钥
 * 090D LV(2)       数据加密                          1202 tt 06   DES密码(贵州)
 * </pre>
 * 密钥类指令应答第7字节 0x11 表示成功, 其它为密钥错误号。
 */
public class Vi218 implements WelberaBankOperation {
    private static final String TAG = "Vi218";
    /**
     * Fallback timeout, sent as one hex byte (20 is 14) when the task or argument gives none.
     */
    private static final int DEFAULT_TIMEOUT = 20;
    private static final String UNSUPPORTED = "fail:22";
    /**
     * Created on the first getInstance call; the context of that first call is kept and later
     * contexts are ignored.
     */
    private static Vi218 instance;

    /**
     * Used for ID photo decoding and as the files directory in getWriteName, so getWriteName needs
     * the instance to have been created with a non-null context.
     */
    private final Context context;
    /** 设备连接与共有的操作 */
    private final BlueToothPassword pad;

    private Vi218(Context context) {
        this.context = context;
        this.pad = BlueToothPassword.getInstance(context);
    }

    public static synchronized Vi218 getInstance(Context context) {
        // Lazy creation inside a synchronized method, so concurrent first calls still make one
        // instance.
        if (instance == null) {
            instance = new Vi218(context);
        }
        return instance;
    }

    public static Vi218 getInstance() {
        // Passes null, so it only yields a usable context if an earlier call supplied one.
        return getInstance(null);
    }

    // ---------------------------------------------------------------- 静态工具

    public static String decodeSex(int sex) {
        // 1 maps to 男; any other value, including 0, maps to 女.
        return sex == 1 ? "男" : "女";
    }

    /** 将55域拆成 标签 -> 值 */
    public static Map<String, String> parseF55Vale(String f55) {
        Tlv tlv = new Tlv();
        tlv.parse(Util.hexStringToBytes(f55));
        Map<String, String> map = new HashMap<String, String>();
        // Tags come from DataParseUtil.parseF55; each is parsed as a hex number to look it up in
        // the TLV tree, so "9F26" is found as 0x9F26 and its value is stored as hex.
        for (String tag : DataParseUtil.parseF55(f55).keySet()) {
            map.put(tag, Util.bytesToHexString(tlv.find(Integer.parseInt(tag, 16)).getValue()));
        }
        return map;
    }

    public static byte[] string2BinaryDataForFingerprint(String binaryString) {
        return SDNXInterface.string2BinaryDataForFingerprint(binaryString);
    }

    // ---------------------------------------------------------------- 收发

    /** 发送指令; 成功返回应答帧, 失败返回 "fail:N" */
    private Object send(String command, Task task) {
        // While the cancel flag is set, every request returns fail:7 without touching the device.
        if (pad.isCancer()) {
            return "fail:7";
        }
        pad.setIsRuning(true);
        byte[] recv = pad.sendMessage(command, task);
        pad.setIsRuning(false);
        // A null or one-byte reply means the exchange failed; the reason is read from pad.errMsg.
        if (recv == null || recv.length <= 1) {
            return "fail:" + pad.errMsg;
        }
        // Offset 3 is 0A on success and 0B on failure; failures become the error text from
        // pad.parseError.
        if (recv[3] != 0x0A) {
            return pad.parseError(recv);
        }
        return recv;
    }

    /** 应答数据(第7字节至ETX之前), 或 "fail:N" */
    private Object data(String command, Task task) {
        Object r = send(command, task);
        if (r instanceof String) {
            return r;
        }
        byte[] frame = (byte[]) r;
        // Drops the 7 header bytes (02, LEN, LEN, 0A, 30, CMD, SUB) and the trailing ETX and LRC;
        // a 12-byte frame gives payload bytes 7 to 9.
        return Arrays.copyOfRange(frame, 7, frame.length - 2);
    }

    private String hex(String command, Task task) {
        Object r = data(command, task);
        // Failure strings pass through unchanged; payload bytes become hex text.
        return r instanceof String ? (String) r : Util.bytesToHexString((byte[]) r);
    }

    private String text(String command, Task task) {
        Object r = data(command, task);
        // Payload decoded as GBK text; failure strings pass through.
        return r instanceof String ? (String) r : gbk((byte[]) r);
    }

    /** 整个应答帧的十六进制 */
    private String frameHex(String command, Task task) {
        Object r = send(command, task);
        // Keeps the whole frame, header and LRC included, for callers that parse it themselves.
        return r instanceof String ? (String) r : Util.bytesToHexString((byte[]) r);
    }

    /** 应答第7字节为 0x11 时返回 okText, 否则为密钥错误 */
    private String ack(String command, Task task, String okText) {
        Object r = send(command, task);
        if (r instanceof String) {
            return (String) r;
        }
        byte[] frame = (byte[]) r;
        // Key and write commands answer 0x11 at byte 7 for success; any other value is turned into
        // a key error text by pad.parseKeyError.
        return frame[7] == 0x11 ? okText : pad.parseKeyError(frame);
    }

    private Object success(String command, Task task) {
        String r = ack(command, task, "ok");
        // Any ack result starting with "fail:" is returned as is; every other result becomes the
        // Success singleton.
        return r.startsWith("fail:") ? r : Success.getInstance();
    }

    private static String timeout(Task task) {
        // Timeout byte taken from the task, or DEFAULT_TIMEOUT when DataFormatUtil finds none.
        return DataFormatUtil.getTimeoutHex(task, DEFAULT_TIMEOUT);
    }

    private static String lv(String hex) {
        // One-byte length in bytes, that is hex characters / 2, in front of the data: "A1B2C3"
        // becomes "03A1B2C3".
        return Util.int2Hex(hex.length() / 2, 2) + hex;
    }

    private static String lv2(String hex) {
        // Two-byte length prefix for longer data: 300 bytes of data get "012C" in front.
        return Util.int2Hex(hex.length() / 2, 4) + hex;
    }

    private static String gbkHex(String text) {
        try {
            // The checked UnsupportedEncodingException is rethrown as IllegalStateException so
            // callers need not declare it.
            return Util.bytesToHexString(text.getBytes("GBK"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String gbk(byte[] data) {
        try {
            return new String(data, "GBK");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 一字节长度 + 数据 组成的各段 */
    private static List<byte[]> fields(byte[] data) {
        List<byte[]> list = new ArrayList<byte[]>();
        // Walks one-byte-length segments: bytes 02 41 42 01 43 give "AB" and "C". A length that
        // runs past the end gives a segment padded with zero bytes, as copyOfRange pads.
        for (int pos = 0; pos < data.length; pos += 1 + (data[pos] & 0xFF)) {
            list.add(Arrays.copyOfRange(data, pos + 1, pos + 1 + (data[pos] & 0xFF)));
        }
        return list;
    }

    private static String fileHex(String path) throws IOException {
        File file = new File(path);
        // Reads the whole file into memory; the hex result is twice the file size in characters.
        byte[] bytes = new byte[(int) file.length()];
        FileInputStream in = new FileInputStream(file);
        try {
            int read = 0;
            while (read < bytes.length) {
                // read may return fewer bytes than asked, so it loops until the array is full.
                read += in.read(bytes, read, bytes.length - read);
            }
        } finally {
            in.close();
        }
        return Util.bytesToHexString(bytes);
    }

    // ---------------------------------------------------------------- 连接与取消

    @Override
    public boolean openBlue() {
        return pad.openBlue();
    }

    @Override
    public boolean openBlue(String mac) {
        return pad.openBlue(mac);
    }

    @Override
    public boolean stopdevice() {
        return pad.stopdevice();
    }

    @Override
    public String check() {
        return pad.check();
    }

    @Override
    public boolean isConnect() {
        return pad.isConnect();
    }

    @Override
    public boolean isConnected() {
        return pad.isConnected();
    }

    @Override
    public boolean isAvailableDevice(String path) {
        // Only checks that the path exists on the file system; the device is not contacted.
        return path != null && new File(path).exists();
    }

    @SuppressLint("MissingPermission")
    @Override
    public String getConnectedDeviceName() {
        // Null when BlueToothPassword holds no socket, that is when not connected.
        return pad.mBTHSocket == null ? null : pad.mBTHSocket.getRemoteDevice().getName();
    }

    @Override
    public String getDeviceAddr() {
        return pad.mBTHSocket == null ? null : pad.mBTHSocket.getRemoteDevice().getAddress();
    }

    @Override
    public boolean cancerCommd() {
        return pad.cancerCommd();
    }

    @Override
    public boolean cancelCommd(Task task) {
        // The task is not used; this clears the same shared command state as cancerCommd.
        return pad.cancerCommd();
    }

    @Override
    public void setCancel(boolean cancel) {
        // Both setters change the one flag that send checks through pad.isCancer.
        pad.setCancer(cancel);
    }

    public void setCancer(boolean cancel) {
        pad.setCancer(cancel);
    }

    @Override
    public boolean changeBankName(String name) {
        // Always reports true; the result of the rename is not checked.
        pad.changeBankName(name);
        return true;
    }

    @Override
    public String sendCommand(Task task) throws IOException {
        // Sends the task's command exactly as given and returns the whole reply frame as hex.
        return frameHex(task.getCommand(), task);
    }

    // ---------------------------------------------------------------- 密码

    @Override
    public String getpwd(Task task, String l) {
        // l, when given, is used as the length hex as is; otherwise the task's PIN length, or 6
        // when it is not positive, is sent as one byte, so 4 becomes "04". When l is null the task
        // must not be null.
        String length = l != null ? l : Util.int2Hex(task.getPwdLength() > 0 ? task.getPwdLength() : 6, 2);
        return pad.getpwd("0A300201" + timeout(task) + length);
    }

    @Override
    public String getTrackEncreptPwd(Task task) {
        // The task is not passed on; the pad reads the track-encrypted PIN with an empty argument.
        return pad.getTrackEncreptPwd("");
    }

    @Override
    public String getEncreptPwd(String signtype) {
        return pad.getEncreptPwd(signtype);
    }

    @Override
    public String getDESEncreptPwdForGZ(Task task) {
        // 1202 with a fixed length byte 06; the reply payload is returned as hex.
        return hex("0A301202" + timeout(task) + "06", task);
    }

    @Override
    public String getPwdSM4(Task task, String lendata) {
        // Only the card number from the task is passed on.
        return pad.getPwdSM4(cardNo(task));
    }

    @Override
    public String getEncryptString3Des(Task task) {
        return pad.getEncryptString3Des(cardNo(task));
    }

    @Override
    public String getRSAPwd(Task task) {
        return pad.getRSAPwd(cardNo(task));
    }

    @Override
    public String getSM2Pwd(Task task) {
        return pad.getSM2Pwd(cardNo(task));
    }

    private static String cardNo(Task task) {
        // A null task or a null card number gives an empty string, so the pad always gets a
        // non-null card number.
        return task == null || task.getCardNo() == null ? "" : task.getCardNo();
    }

    @Override
    public String readPWDForAHNX() {
        // Fixed default timeout and a 6-digit length, independent of any task.
        String pin = pad.getpwd("0A300201" + Util.int2Hex(DEFAULT_TIMEOUT, 2) + "06");
        // 密码长度, 然后密码
        return pin.startsWith("fail:") ? pin : pin.length() + pin;
    }

    @Override
    public String readPWDForQHRC(Task task, String lenData) throws FailureException {
        return throwIfFail(getpwd(task, lenData));
    }

    @Override
    public String InitPinPad(Task task, String data1, String data2, int time) throws FailureException {
        // Only data1 is written, as the SM4 main key; the result is checked through throwIfFail.
        return throwIfFail(writeMainkeySM4(data1));
    }

    private static String throwIfFail(String result) throws FailureException {
        if (result.startsWith("fail:")) {
            // The text after "fail:" must be a decimal number: "fail:7" throws
            // FailureException(7), while a non-numeric suffix throws NumberFormatException.
            throw new FailureException(Integer.parseInt(result.substring("fail:".length())));
        }
        return result;
    }

    // ---------------------------------------------------------------- 密钥

    @Override
    public String writeMainKey(byte[] encMainKey) {
        return pad.writeMainKey(encMainKey);
    }

    @Override
    public String updateMainKey(String encMainKey, String mainkeyCheckVal) {
        return pad.updateMainKey(encMainKey, mainkeyCheckVal);
    }

    @Override
    public String getEncryptMainKey(String key) {
        return pad.getEncryptMainKey(key);
    }

    @Override
    public String updateWorkKey(byte[] workkey) {
        return pad.updateWorkKey(workkey);
    }

    @Override
    public String getCheckValue() {
        return pad.getCheckValue();
    }

    @Override
    public String getMainKey() {
        return pad.getMainKey();
    }

    @Override
    public String writeMainkeySM4(String key) {
        return pad.writeMainkeySM4(key);
    }

    @Override
    public String writeWorkkeySM4(String key) {
        return pad.writeWorkkeySM4(key);
    }

    @Override
    public String getPublickeySM2(String type) {
        return pad.getPublickeySM2(type);
    }

    @Override
    public String writeSM2PublicKey(String sm2PublickKey) {
        return pad.writeSM2PublicKey(sm2PublickKey);
    }

    @Override
    public String writeRSAPublicKey(String rsaIndex, String rsaPublicKey) {
        return pad.writeRSAPublicKey(rsaIndex, rsaPublicKey);
    }

    @Override
    public String getRSAFlag() {
        return pad.getRSAFlag();
    }

    @Override
    public String activeWKey(int mainKeyIndex, int workKeyIndex) {
        // Main and work key indices go as one byte each: (1, 2) sends "0A30090A0102".
        return ack("0A30090A" + Util.int2Hex(mainKeyIndex, 2) + Util.int2Hex(workKeyIndex, 2), null, "激活成功");
    }

    @Override
    public String update3DESMainKey(String key) {
        return ack("0A300905" + lv(key), null, "更新成功");
    }

    @Override
    public String updateWorkKeyWithChekValue(String key) {
        return ack("0A300906" + lv(key), null, "更新成功");
    }

    @Override
    public String writeWorkkeySM4Enctrack(String key) {
        return ack("0A30090C" + lv(key), null, "写入成功");
    }

    @Override
    public String updateMainkeySM4(String key) {
        return ack("0A30090B" + lv(key), null, "更新成功");
    }

    @Override
    public String updateMainkeySM4ForGF(String algType, int keyType) {
        // algType is sent as the LV key data to the same 090B command as updateMainkeySM4; keyType
        // is not sent.
        return ack("0A30090B" + lv(algType), null, "更新成功");
    }

    @Override
    public String writeMacKey(String key) {
        return ack("0A300901" + lv(key), null, "写入成功");
    }

    @Override
    public String getMacValue(String key) {
        // Uses a two-byte length so MAC input over 255 bytes fits; the MAC comes back as hex.
        return hex("0A300902" + lv2(key), null);
    }

    @Override
    public String getMacValueForQHRC(Task task, String MACdata1, String MACdata2) throws FailureException {
        // Both parts are joined and MACed as one block.
        return throwIfFail(getMacValue(MACdata1 + MACdata2));
    }

    @Override
    public Object getDesMacValue(Task task) throws FailureException {
        return macBundle("0A300903", task);
    }

    @Override
    public Object getDesX9_19MacValue(Task task) throws FailureException {
        return macBundle("0A300904", task);
    }

    /** 计算 MapParam 中 "data" 的 MAC */
    private Object macBundle(String command, Task task) throws FailureException {
        // Needs a MapParam whose "data" entry is a hex String; a device failure becomes a
        // FailureException through throwIfFail.
        String mac = throwIfFail(hex(command + lv2((String) mapParam(task).get("data")), task));
        Bundle bundle = new Bundle();
        bundle.putString("mac", mac);
        return bundle;
    }

    private static Map<String, Object> mapParam(Task task) throws FailureException {
        // The task must not be null; any other parameter type throws FailureException(23).
        if (!(task.getInterfaceParam() instanceof MapParam)) {
            throw new FailureException(23);
        }
        return ((MapParam) task.getInterfaceParam()).map;
    }

    @Override
    public Object writeDesMacKey(Task task) throws FailureException {
        return success("0A300901" + lv(keyOf(task)), task);
    }

    private static String keyOf(Task task) throws FailureException {
        if (!(task.getInterfaceParam() instanceof KeyParam)) {
            throw new FailureException(23);
        }
        KeyParam key = (KeyParam) task.getInterfaceParam();
        // A present check value is appended to the key and sent inside the same LV field.
        return key.key + (key.CheckValue == null ? "" : key.CheckValue);
    }

    @Override
    public Object update3DESTrackKey(Task task) {
        try {
            return success("0A300907" + lv(keyOf(task)), task);
        } catch (FailureException e) {
            // The exception object is returned as the result instead of being thrown.
            return e;
        }
    }

    @Override
    public Object getProcessKeyEncryptedBySM2(Task task) {
        // The reply payload is the process key, returned as hex in Bundle "processKey".
        Object r = data("0A300908", task);
        if (r instanceof String) {
            return r;
        }
        Bundle bundle = new Bundle();
        bundle.putString("processKey", Util.bytesToHexString((byte[]) r));
        return bundle;
    }

    @Override
    public Object readSM4MainKeyCheckValue(Task task) {
        Object r = data("0A300909", task);
        if (r instanceof String) {
            return r;
        }
        Bundle bundle = new Bundle();
        bundle.putString("checkValue", Util.bytesToHexString((byte[]) r));
        return bundle;
    }

    @Override
    public String operateSecretKey(Task task, String data) throws FailureException {
        return throwIfFail(updateMainkeySM4(data));
    }

    @Override
    public String GetMKeyStatus(Task task) throws FailureException {
        // Same 0909 command as readSM4MainKeyCheckValue, but returns plain hex and throws on
        // failure.
        return throwIfFail(hex("0A300909", task));
    }

    @Override
    public String getciphertext(Task task, String script) {
        return hex("0A30090D" + lv2(script), task);
    }

    @Override
    public String setDeviceInfo(String id, String mainKey) {
        // id and mainKey are sent GBK-encoded as the two LV fields of 0606.
        return ack("0A300606" + lv(gbkHex(id)) + lv(gbkHex(mainKey)), null, "写入成功");
    }

    // ---------------------------------------------------------------- 银行卡与IC卡

    /** 读卡, defaultPwd 为完整的读卡指令(如 0A3001010A), 空时按默认超时读卡 */
    @Override
    public String getActNo(String defaultPwd, Task task) {
        // A null or empty defaultPwd gives the default read command; any other value is sent as
        // the full command.
        String command = defaultPwd == null || defaultPwd.length() == 0
                ? "0A300101" + timeout(task) : defaultPwd;
        return pad.getBlueActNo(command, task);
    }

    @Override
    public String readBankCardInfoHaveCardType(String type, Task task) {
        // type is used as the whole read command.
        return getActNo(type, task);
    }

    @Override
    public String readBankCardInfoForA30(String pri0016) {
        // The argument is not sent; this reads with the default command and timeout.
        return getActNo("", null);
    }

    @Override
    public Object readBankCard3DESTrackEncryption(Task task) {
        return encryptedTracks("01", task);
    }

    @Override
    public Object readBankCardSM4TrackEncryption(Task task) {
        return encryptedTracks("02", task);
    }

    /** 应答: LV(卡号) LV(二磁道密文) LV(三磁道密文) */
    private Object encryptedTracks(String algorithm, Task task) {
        // kk 01 asks for 3DES track encryption, 02 for SM4.
        Object r = data("0A30070D" + timeout(task) + algorithm, task);
        if (r instanceof String) {
            return r;
        }
        // The reply must hold at least three LV fields. The card number is decoded with the
        // platform charset and the track ciphertexts are kept as hex.
        List<byte[]> f = fields((byte[]) r);
        com.melvitix.jsunion.common.peripheral.BankCardInfoBean bean = new com.melvitix.jsunion.common.peripheral.BankCardInfoBean();
        bean.cardNo = new String(f.get(0));
        bean.twoMagneticTrack = Util.bytesToHexString(f.get(1));
        bean.threeMagneticTrack = Util.bytesToHexString(f.get(2));
        Bundle bundle = new Bundle();
        // The bean travels as a Parcelable under Bundle key "data".
        bundle.putParcelable("data", bean);
        return bundle;
    }

    @Override
    public String getCardType(Task task) {
        return text("0A300709" + timeout(task), task);
    }

    @Override
    public Object getEmptyCardNumber(Task task) {
        // A failure string is returned as is; otherwise the GBK card number goes into Bundle
        // "cardNo".
        String cardNo = text("0A30070C" + timeout(task), task);
        if (cardNo.startsWith("fail:")) {
            return cardNo;
        }
        Bundle bundle = new Bundle();
        bundle.putString("cardNo", cardNo);
        return bundle;
    }

    /**
     * 取IC卡信息: 应答为 "字母标签数据,55域"。type 1 接触 2 非接 3 磁条;
     * 磁条卡返回 {卡号, 一磁道, 二磁道, 三磁道}
     */
    @Override
    public Object getICInfoForGF(String param, String data, int index, Integer mode) {
        // Index 3 reads a magnetic card with the ordinary read command instead of the IC command.
        if (index == 3) {
            String card = getActNo("0A300101" + DataFormatUtil.getTimeoutHex(mode, DEFAULT_TIMEOUT), null);
            if (card.startsWith("fail:")) {
                return card;
            }
            String[] f = card.split("\\|");
            // The reply is split on "|" and fields 0, 2, 3 and 4 are kept, skipping field 1:
            // "n|x|a|b|c" gives {n, a, b, c}. At least five fields are needed.
            return new String[] {f[0], f[2], f[3], f[4]};
        }
        // IC reads send the tag list from param with empty transaction data.
        return icInfo(param, "", index, DataFormatUtil.getTimeoutHex(mode, DEFAULT_TIMEOUT));
    }

    private String icInfo(String tags, String txData, int icType, String timeoutHex) {
        // 0701 takes timeout, card type as one byte (2 becomes "02"), then tags and transaction
        // data, each GBK-encoded with a one-byte length.
        return text("0A300701" + timeoutHex + Util.int2Hex(icType, 2) + lv(gbkHex(tags)) + lv(gbkHex(txData)), null);
    }

    private static String timeoutOf(String seconds) {
        // Seconds arrive as decimal text, so "30" becomes "1E"; null or empty uses
        // DEFAULT_TIMEOUT, and non-numeric text throws NumberFormatException.
        return Util.int2Hex(seconds == null || seconds.length() == 0 ? DEFAULT_TIMEOUT : Integer.parseInt(seconds), 2);
    }

    @Override
    public String getICInfo(String script2, String script, int workindex, String script3) {
        // script2 holds the tags, workindex the card type and script3 the timeout seconds.
        String info = icInfo(script2, "", workindex, timeoutOf(script3));
        // Keeps only the text before the first comma, the letter-tag data without the 55 field.
        return info.startsWith("fail:") ? info : info.split(",")[0];
    }

    @Override
    public String getICAndARQCInfo(String script, String script2, String script3, int workindex, String script4) {
        // script holds the tags, script3 the transaction data, workindex the card type and script4
        // the timeout; the full "tags,55" text is returned.
        return icInfo(script, script3, workindex, timeoutOf(script4));
    }

    /** 返回整个应答帧, 数据为55域 */
    @Override
    public String getArqc(int workindex, String encpin, String amt, String icdata) {
        // The timeout seconds come from icdata, workindex is the one-byte type and encpin goes
        // GBK-encoded as LV.
        return frameHex("0A30070E" + timeoutOf(icdata) + Util.int2Hex(workindex, 2) + lv(gbkHex(encpin)), null);
    }

    @Override
    public String writeARPC(String arqc) {
        return hex("0A300702" + lv2(arqc), null);
    }

    @Override
    public String validateARPC(byte[] arpc) {
        // The ARPC bytes are sent as hex with a two-byte length; 0x11 at byte 7 gives 验证成功.
        return ack("0A300703" + lv2(Util.bytesToHexString(arpc)), null, "验证成功");
    }

    /** 返回整个应答帧: 长度(2) + 脚本结果(DF31), 长度(2) + 第二次生成应用密文的数据 */
    @Override
    public String ARPCExeScript(int workindex, String encpin, String amt, String icdata) {
        // Only amt is sent, with a two-byte length.
        return frameHex("0A30070F" + lv2(amt), null);
    }

    @Override
    public String writeICcard(List<String> key) {
        // A count byte, then each item with a two-byte length: "AA" and "BBCC" give "0A30070402" +
        // "0001AA" + "0002BBCC".
        StringBuilder command = new StringBuilder("0A300704").append(Util.int2Hex(key.size(), 2));
        for (String item : key) {
            command.append(lv2(item));
        }
        return ack(command.toString(), null, "写入成功");
    }

    @Override
    public String ICcardWrite(String pin) {
        // The same 0704 command with a count of one.
        return ack("0A300704" + "01" + lv2(pin), null, "写入成功");
    }

    @Override
    public Object bankCardICDA(Task task) {
        return success("0A30070B" + timeout(task), task);
    }

    /** 交易明细: 整个应答帧, 数据为GBK文字 4位条数 + 各条 "P012..." */
    @Override
    public String getTrDetail() {
        return frameHex("0A300705", null);
    }

    @Override
    public String getLoadLog(int startTime, int endTime, String time, String signaTure) {
        // Only signaTure is used, as the timeout seconds.
        return frameHex("0A300706" + timeoutOf(signaTure), null);
    }

    /** "货币代码|余额" */
    @Override
    public String readBalance(Task task) {
        return text("0A300707" + timeout(task), task);
    }

    @Override
    public String readBalanceTop(Task task) {
        return text("0A300708" + timeout(task), task);
    }

    @Override
    public String judgeSubwayAppIsExist(Task task) {
        String r = hex("0A30070A" + timeout(task), task);
        // A payload of exactly 01 gives "true", any other payload "false"; failure strings pass
        // through.
        return r.startsWith("fail:") ? r : String.valueOf("01".equals(r));
    }

    // ---------------------------------------------------------------- 接触式卡APDU

    @Override
    public String open0015() {
        return pad.open0015();
    }

    @Override
    public String open0016() {
        return pad.open0016();
    }

    @Override
    public String getRandom() {
        return pad.getRandom();
    }

    @Override
    public String msgExechange(String data) {
        return pad.msgExechange(data);
    }

    @Override
    public void closeElec() {
        pad.closeElec();
    }

    /**
     * 上电返回ATR, 下电返回空数组, 指令在状态字为9000时返回去掉状态字的响应,
     * 否则返回 APDUErrorCode; 设备错误为 "fail:N"
     */
    @Override
    public Object apduCommond(APDU apdu, Task task) {
        Object r;
        try {
            // The command comes from the APDU object; an encoding failure while building it gives
            // fail:23.
            r = data(apdu.generateCommand(), task);
        } catch (UnsupportedEncodingException e) {
            return "fail:23";
        }
        if (r instanceof String) {
            return r;
        }
        byte[] response = (byte[]) r;
        if (APDU.ACTION_POWER_ON.equals(apdu.actionFlag) || APDU.ACTION_POWER_OFF.equals(apdu.actionFlag)) {
            // Power on and off replies go back unchanged: the ATR after power on, an empty payload
            // after power off.
            return response;
        }
        if (response.length < 2) {
            // Too short to hold a status word, so it is reported as error code "0000".
            return new APDUErrorCode("0000");
        }
        // The last two bytes are the status word: payload 12 34 90 00 returns {12, 34}, while
        // ending in 6A 82 returns APDUErrorCode("6A82").
        String sw = Util.bytesToHexString(Arrays.copyOfRange(response, response.length - 2, response.length));
        if (!"9000".equals(sw)) {
            return new APDUErrorCode(sw);
        }
        return Arrays.copyOf(response, response.length - 2);
    }

    @Override
    /**
     * APDUTask 为 APDU.oldGenerateCommand 的格式(0A30B146 tt 卡槽 动作 ...): 上电返回ATR, 下电返回空数组,
     * 指令在状态字为9000时返回去掉状态字的响应(没有响应数据时为 Success), 否则为 "fail:32"
     */
    public Object oldApduCommond(String APDUTask, Task task) {
        Object r = data(APDUTask, task);
        if (r instanceof String) {
            return r;
        }
        byte[] response = (byte[]) r;
        // "0A30B146" is 8 hex characters, the timeout and slot add 2 each, so the action flag sits
        // at characters 12 to 13.
        String action = APDUTask.substring(12, 14);
        if (APDU.ACTION_POWER_ON.equals(action) || APDU.ACTION_POWER_OFF.equals(action)) {
            return response;
        }
        // Compared on the hex text; "9000" holds only digits, so letter case does not matter.
        if (!Util.bytesToHexString(response).endsWith("9000")) {
            return "fail:32";
        }
        // A reply that is only the 9000 status word gives Success.
        return response.length == 2 ? Success.getInstance() : Arrays.copyOf(response, response.length - 2);
    }

    /** 非接读身份证: A000 打开射频场, A001 关闭 */
    @Override
    public boolean NonContact(Task task, String start) {
        // start picks the command: "A000" sends "0A30A00002" plus the timeout. true means a
        // success frame came back.
        return !(send("0A30" + start + "02" + timeout(task), task) instanceof String);
    }

    /** command 为 长度(2) + APDU, 返回卡片响应(含状态字), 失败为 null */
    @Override
    public byte[] NonContactsendCommand(Task task, String command) {
        // The command is sent with no timeout byte; any failure returns null and the error text is
        // lost.
        Object r = data("0A30A00201" + command, task);
        if (r instanceof String) {
            return null;
        }
        byte[] response = (byte[]) r;
        // The first three payload bytes are dropped before the card response is returned.
        return Arrays.copyOfRange(response, 3, response.length);
    }

    // ---------------------------------------------------------------- 社保卡(接触式卡座)

    private static final String SELECT_SSC = "00A404000F7378312E73682EC9E7BBE1B1A3D5CF";

    /** 选社保应用后依次执行指令; 返回最后一条的响应, 失败为 "fail:N" */
    private String socialCard(String... commands) {
        // openFile must return 11, otherwise its code is returned as "fail:N" and the card is not
        // powered down.
        int open = pad.openFile();
        if (open != 11) {
            return "fail:" + open;
        }
        // The application is selected first; later commands run in order and stop at the first
        // result starting with "fail:".
        String r = pad.msgExechange(SELECT_SSC);
        for (int i = 0; i < commands.length && !r.startsWith("fail:"); i++) {
            r = pad.msgExechange(commands[i]);
        }
        // Powered down after every sequence, so each socialCard call opens the card again.
        pad.closeElec();
        return r;
    }

    /** {卡号文字, 卡识别码, 随机数} */
    @Override
    public Object getSocialCardInfoForGF(Task task) {
        // Three separate socialCard sessions, each selecting the application again.
        String number = socialCard("00B208" + "04" + "00");
        String identification = socialCard("00B201" + "04" + "00");
        String random = socialCard("0084000008");
        for (String r : new String[] {number, identification, random}) {
            if (r.startsWith("fail:")) {
                return r;
            }
        }
        List<byte[]> list = new ArrayList<byte[]>();
        // The first four hex characters, two bytes, of each record reply are dropped before
        // conversion; the random reply is converted whole.
        list.add(Util.hexStringToBytes(number.substring(4)));
        list.add(Util.hexStringToBytes(identification.substring(4)));
        list.add(Util.hexStringToBytes(random));
        return list;
    }

    @Override
    public Object getSocialCardRandomDataForGF(Task task) {
        String r = socialCard("0084000008");
        return r.startsWith("fail:") ? r : Util.hexStringToBytes(r);
    }

    private static Object socialResult(String r) {
        return r.startsWith("fail:") ? r : Success.getInstance();
    }

    @Override
    public Object modifySocialCardPwdForGF(String oldPwd, String newPwd, String prikeyType, Task task) {
        // Old and new PIN separated by FF: "123456" and "654321" give "123456FF654321", sent as
        // "07123456FF654321".
        String data = oldPwd + "FF" + newPwd;
        return socialResult(socialCard("805E0100" + lv(data)));
    }

    @Override
    public Object verifySocialCardForGF(String script, Task task) {
        return socialResult(socialCard("00200000" + lv(script)));
    }

    @Override
    public Object resetSocialCardPwdOnlineForGF(String pwdData, Task task) {
        return socialResult(socialCard("805E0000" + lv(pwdData)));
    }

    @Override
    public Object resetSocialCardPwdOfflineForGF(String pwdData, String prikeyType, Task task) {
        // Same command and data layout as the online reset.
        return socialResult(socialCard("805E0000" + lv(pwdData)));
    }

    // ---------------------------------------------------------------- 身份证

    private static final int ID_TEXT = 256;
    /**
     * Text block of 256 bytes, then photo block of 1024 bytes; a reply must hold at least both,
     * 1280 bytes.
     */
    private static final int ID_PHOTO = 1024;

    @Override
    public Object getIDInfo(Task task) {
        return idCard("0A300301", task);
    }

    @Override
    public Object getIDInfoAndFingerIfo(Task task) {
        // 0302 also returns a fingerprint block after the photo.
        return idCard("0A300302", task);
    }

    @Override
    public Object getIDInfo2(Task task) {
        Object bean = getIDInfo(task);
        if (bean instanceof String) {
            return bean;
        }
        Bundle bundle = new Bundle();
        // The bean is stored under Bundle key "data"; failure strings are returned unwrapped.
        bundle.putParcelable("data", (android.os.Parcelable) bean);
        return bundle;
    }

    /** 应答: 256字节文字(UTF-16LE) + 1024字节照片 [+ 1024字节指纹]; 按证件类型返回相应的 bean */
    private Object idCard(String command, Task task) {
        Object r = data(command + timeout(task), task);
        if (r instanceof String) {
            return r;
        }
        byte[] d = (byte[]) r;
        if (d.length < ID_TEXT + ID_PHOTO) {
            // A reply shorter than text plus photo gives fail:24 before any parsing.
            return "fail:24";
        }
        Task.IDPhotoParseFunction generation = task == null ? Task.IDPhotoParseFunction.SECOND_GENERATION
                : task.getIdPhotoParseFunction();
        boolean save = task != null && task.getIsSaveIDCardPhotoInSDCard();
        byte[] wlt = Arrays.copyOfRange(d, ID_TEXT, ID_TEXT + ID_PHOTO);
        Bitmap icon = DecodeWltUtil.decode(context, wlt, save, generation);
        String photodata = Base64Utils.encode(wlt);
        String type = IdCardUtils.byteTransform(d, 248, 2);
        if ("I".equals(type)) {
            ForeignerIdentityBean bean = new ForeignerIdentityBean();
            // Offsets and lengths are in bytes, two per character: 120 bytes here hold 60
            // characters of English name.
            bean.ENName = IdCardUtils.byteTransform(d, 0, 120).trim();
            // Only the low byte of the sex character is compared with '1'.
            bean.sex = d[120] == '1' ? 1 : 0;
            bean.cardId = IdCardUtils.byteTransform(d, 122, 30).trim();
            bean.country = IdCardUtils.byteTransform(d, 152, 6).trim();
            bean.CNName = IdCardUtils.byteTransform(d, 158, 30).trim();
            bean.startDate = IdCardUtils.byteTransform(d, 188, 16);
            bean.endDate = IdCardUtils.byteTransform(d, 204, 16);
            bean.birthday = IdCardUtils.byteTransform(d, 220, 16);
            bean.cardVersion = IdCardUtils.byteTransform(d, 236, 4);
            bean.department = IdCardUtils.byteTransform(d, 240, 8);
            bean.cardTypeFlag = type;
            bean.valid = bean.startDate + "-" + bean.endDate;
            bean.icon = icon;
            bean.photodata = photodata;
            return bean;
        }
        if ("J".equals(type)) {
            HMTIdentityBean bean = new HMTIdentityBean();
            bean.fullName = IdCardUtils.byteTransform(d, 0, 30).trim();
            bean.sex = d[30] == '1' ? 1 : 0;
            bean.birthday = IdCardUtils.byteTransform(d, 36, 16);
            bean.idAddr = IdCardUtils.byteTransform(d, 52, 70).trim();
            bean.idNo = IdCardUtils.byteTransform(d, 122, 36).trim();
            bean.idOrg = IdCardUtils.byteTransform(d, 158, 30).trim();
            bean.beginDate = IdCardUtils.byteTransform(d, 188, 16);
            bean.endDate = IdCardUtils.byteTransform(d, 204, 16);
            bean.passNo = IdCardUtils.byteTransform(d, 220, 18).trim();
            bean.issueCount = IdCardUtils.byteTransform(d, 238, 4);
            bean.icon = icon;
            bean.photodata = photodata;
            return bean;
        }
        // Resident layout: name 0 to 29, sex 30, nation 32 to 35, birth date 36 to 51, address 52
        // to 121, ID number 122 to 157, issuer 158 to 187, valid from 188 and to 204, 16 bytes
        // each.
        IdentityInfoBean bean = new IdentityInfoBean();
        bean.fullName = IdCardUtils.byteTransform(d, 0, 30).trim();
        bean.sex = d[30] == '1' ? 1 : 0;
        bean.nation = IdCardUtils.getEthnic(IdCardUtils.byteTransform(d, 32, 4));
        bean.birthday = IdCardUtils.byteTransform(d, 36, 16);
        bean.idAddr = IdCardUtils.byteTransform(d, 52, 70).trim();
        bean.idNo = IdCardUtils.byteTransform(d, 122, 36).trim();
        bean.idOrg = IdCardUtils.byteTransform(d, 158, 30).trim();
        bean.beginDate = IdCardUtils.byteTransform(d, 188, 16);
        bean.endDate = IdCardUtils.byteTransform(d, 204, 16).trim();
        bean.strValidity = bean.beginDate + "-" + bean.endDate;
        bean.icon = icon;
        bean.photodata = photodata;
        // The saved path is read from DecodeWltUtil only when the photo was saved during decoding.
        if (save) {
            bean.iconPath = DecodeWltUtil.getImagePath();
        }
        // Bytes after the photo, present for 0302 replies, become the fingerprint text.
        if (d.length > ID_TEXT + ID_PHOTO) {
            byte[] finger = Arrays.copyOfRange(d, ID_TEXT + ID_PHOTO, d.length);
            bean.fingerInfo = pad.HexToString(finger, finger.length).trim();
        }
        return bean;
    }

    // ---------------------------------------------------------------- 指纹

    /** 0401 应答中的指纹特征, 或 "fail:N"; id 非空时为超时(十六进制) */
    private Object fingerFeatureBytes(String id, String kind) {
        // A null or empty id uses the default timeout; any other id is sent as the timeout hex as
        // is.
        String timeoutHex = id == null || id.length() == 0 ? Util.int2Hex(DEFAULT_TIMEOUT, 2) : id;
        Object r = data("0A300401" + timeoutHex + kind, null);
        if (r instanceof String) {
            return r;
        }
        byte[] d = (byte[]) r;
        // The feature length is two bytes, low byte first: 00 02 means 512 bytes, copied from
        // offset 2; the vendor name after the feature is not returned.
        return Arrays.copyOfRange(d, 2, 2 + ((d[0] & 0xFF) | (d[1] & 0xFF) << 8));
    }

    /** 指纹特征(按 BlueToothPassword.HexToString 编码) */
    private String fingerFeature(String id, String kind) {
        Object r = fingerFeatureBytes(id, kind);
        // Feature bytes are turned into text by pad.HexToString and trimmed; failure strings pass
        // through.
        return r instanceof String ? (String) r : pad.HexToString((byte[]) r, ((byte[]) r).length).trim();
    }

    @Override
    public String getFingerprintFeature(String id) {
        // Feature type 01; the MPS and GDNX variants below differ only in sending 02 and 03.
        return fingerFeature(id, "01");
    }

    @Override
    public String getFingerprintFeatureForMPS(String id) {
        return fingerFeature(id, "02");
    }

    @Override
    public String getFingerprintFeatureForGDNX(String id) {
        return fingerFeature(id, "03");
    }

    @Override
    public String readfingerInfo() {
        // Default timeout and feature type 01, returned as the whole reply frame in hex.
        return frameHex("0A300401" + Util.int2Hex(DEFAULT_TIMEOUT, 2) + "01", null);
    }

    @Override
    public String readFinger(String sign, String type) {
        // type is used as the timeout hex.
        return fingerFeature(type, "01");
    }

    @Override
    public String getFingerprintFeatureEncodeByBase64(String id) {
        Object r = fingerFeatureBytes(id, "01");
        // The raw feature bytes are Base64-encoded, without the HexToString conversion.
        return r instanceof String ? (String) r : Base64Utils.encode((byte[]) r);
    }

    @Override
    public String createFingerprintModle(Task task) {
        Object r = data("0A300403" + timeout(task), task);
        if (r instanceof String) {
            return (String) r;
        }
        // The task must not be null; its operate value picks Base64 output or HexToString text.
        return task.operate == Task.Operate.FINGERPRINT_MODLE_BASE64 ? Base64Utils.encode((byte[]) r)
                : pad.HexToString((byte[]) r, ((byte[]) r).length).trim();
    }

    /** 指纹图像(BMP)的十六进制 */
    @Override
    public String readFinger2(String sign, String type) {
        // Only null is replaced by the default timeout; any other type is sent as the timeout hex
        // as is.
        return hex("0A300402" + (type == null ? Util.int2Hex(DEFAULT_TIMEOUT, 2) : type), null);
    }

    @Deprecated
    @Override
    public String getFingerprintImage(String encodeMode) {
        // encodeMode is not used; the image comes back as BMP hex with the default timeout.
        return readFinger2(null, null);
    }

    /** 将指纹图像存为 存储卡/test.bmp, 返回其特征 */
    @Override
    public String readFingerprintImage2(Task task, String type) {
        // type is read as decimal seconds.
        String image = readFinger2(null, timeoutOf(type));
        if (image.startsWith("fail:")) {
            return image;
        }
        try {
            // Written to test.bmp at the root of external storage, replacing an earlier file; a
            // write failure gives fail:5.
            FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "test.bmp"));
            try {
                out.write(Util.hexStringToBytes(image));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            LogUtil.e(TAG, e);
            return "fail:5";
        }
        // A second device request, with the default timeout, returns the feature.
        return getFingerprintFeature("");
    }

    private Object imageAndFeature(Task task, String featureKey, boolean base64) {
        // Two separate device requests, image first, then feature; a failure in either is returned
        // as is.
        String image = readFinger2(null, timeout(task));
        if (image.startsWith("fail:")) {
            return image;
        }
        String feature = base64 ? getFingerprintFeatureEncodeByBase64(timeout(task)) : getFingerprintFeature(timeout(task));
        if (feature.startsWith("fail:")) {
            return feature;
        }
        byte[] bmp = Util.hexStringToBytes(image);
        Bundle bundle = new Bundle();
        // The BMP bytes are decoded to a Bitmap for Bundle key "bitmap"; BitmapFactory yields null
        // for bytes it cannot decode.
        bundle.putParcelable("bitmap", BitmapFactory.decodeByteArray(bmp, 0, bmp.length));
        bundle.putString(featureKey, feature);
        return bundle;
    }

    @Override
    public Object getFingerprintImageAndFeature(Task task) {
        return imageAndFeature(task, "fingerPrintBase64", true);
    }

    @Override
    public Object readFingerprintImage(Task task) {
        return imageAndFeature(task, "fingerprintFeature", false);
    }

    /** 三次采集的指纹图像, 各为BMP的Base64 */
    @Override
    public Object getFingerprintImageThreeTimesForGF(Task task) {
        String[] images = new String[3];
        for (int i = 0; i < images.length; i++) {
            // Three separate captures; the first failure ends the loop and is returned alone.
            String image = readFinger2(null, timeout(task));
            if (image.startsWith("fail:")) {
                return image;
            }
            images[i] = Base64Utils.encode(Util.hexStringToBytes(image));
        }
        return images;
    }

    /** 比对 FingerPrintParam 中的特征与按下的手指, Bundle "result" */
    @Override
    public Object compareFingerprint(Task task) {
        if (!(task.getInterfaceParam() instanceof FingerPrintParam)) {
            // Needs a FingerPrintParam; any other parameter type gives fail:23.
            return "fail:23";
        }
        String template = ((FingerPrintParam) task.getInterfaceParam()).fingerprintFeature;
        // The stored template text is turned into binary by SDNXInterface before being sent as hex
        // with a two-byte length.
        byte[] binary = string2BinaryDataForFingerprint(template);
        Object r = data("0A300405" + timeout(task) + lv2(Util.bytesToHexString(binary)), task);
        if (r instanceof String) {
            return r;
        }
        Bundle bundle = new Bundle();
        // Payload byte 0 equal to 01 means the fingers match.
        bundle.putBoolean("result", ((byte[]) r)[0] == 0x01);
        return bundle;
    }

    /** 指纹模块名称; 设备不认识该指令时为 "未定义错误类型" */
    @Override
    public String readFingerprintDeviceName() {
        String name = text("0A300404", null);
        // Any failure, not only an unknown command, is reported as 未定义错误类型.
        return name.startsWith("fail:") ? "未定义错误类型" : name;
    }

    @Override
    public String getFingerprintDeviceInfoForGF(Task task) {
        return text("0A300406", task);
    }

    // ---------------------------------------------------------------- 签名与显示

    private Object bitmap(String command, Task task) {
        Object r = data(command, task);
        if (r instanceof String) {
            return r;
        }
        byte[] bmp = (byte[]) r;
        // The payload is BMP data; BitmapFactory yields null when it cannot be decoded.
        return BitmapFactory.decodeByteArray(bmp, 0, bmp.length);
    }

    private String signatureSize(Task task) {
        // Width 320 and height 160 are used when there is no task or a value is not positive.
        int width = task == null || task.getSignatureWidth() <= 0 ? 320 : task.getSignatureWidth();
        int height = task == null || task.getSignatureHeight() <= 0 ? 160 : task.getSignatureHeight();
        // Two bytes each: 320 by 160 becomes "0140" + "00A0".
        return Util.int2Hex(width, 4) + Util.int2Hex(height, 4);
    }

    /** 签名图片(Bitmap) */
    @Override
    public Object startSignatureNew(Task task) {
        return bitmap("0A300501" + timeout(task) + signatureSize(task), task);
    }

    @Override
    public Object startSignatureCopy(Task task) {
        // Sends the same command as startSignatureNew.
        return bitmap("0A300501" + timeout(task) + signatureSize(task), task);
    }

    /** 签名轨迹: "x,y;x,y;..." */
    @Override
    public String startSignature(String script) {
        List<List<Integer>> points = signature(script);
        // Failure is reported with pad.errMsg, since signature returns only null.
        if (points == null) {
            return "fail:" + pad.errMsg;
        }
        StringBuilder sb = new StringBuilder();
        for (List<Integer> point : points) {
            // Each point ends with ';', including the last: (10, 20) and (11, 22) give
            // "10,20;11,22;".
            sb.append(point.get(0)).append(',').append(point.get(1)).append(';');
        }
        return sb.toString();
    }

    /** 签名轨迹的各点 (x, y), 失败为 null */
    @Override
    public List<List<Integer>> signature(String script) {
        Object r = data("0A300502" + Util.int2Hex(DEFAULT_TIMEOUT, 2), null);
        if (r instanceof String) {
            return null;
        }
        byte[] d = (byte[]) r;
        // The point count and coordinates are big-endian, unlike the low-byte-first fingerprint
        // length.
        int n = ((d[0] & 0xFF) << 8) | (d[1] & 0xFF);
        List<List<Integer>> points = new ArrayList<List<Integer>>();
        for (int i = 0; i < n; i++) {
            int p = 2 + 4 * i;
            // Each point takes four bytes from offset 2: payload 00 01 00 0A 00 14 gives one point
            // (10, 20).
            points.add(Arrays.asList(((d[p] & 0xFF) << 8) | (d[p + 1] & 0xFF), ((d[p + 2] & 0xFF) << 8) | (d[p + 3] & 0xFF)));
        }
        return points;
    }

    /** 手写姓名, 图片存为 应用目录/test.bmp, 返回其路径 */
    @Override
    public String getWriteName(String name) {
        Object r = data("0A300503" + Util.int2Hex(DEFAULT_TIMEOUT, 2), null);
        if (r instanceof String) {
            return (String) r;
        }
        // Written as test.bmp in the app's files directory, replacing an earlier file; the context
        // must not be null.
        File file = new File(context.getFilesDir(), "test.bmp");
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write((byte[]) r);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            LogUtil.e(TAG, e);
            return "fail:5";
        }
        return file.getAbsolutePath();
    }

    private static Object keyValue(Object r) {
        if (r instanceof String) {
            return r;
        }
        Bundle bundle = new Bundle();
        // The key bytes are decoded with the platform default charset.
        bundle.putString("keyValue", new String((byte[]) r));
        return bundle;
    }

    /** 显示 TextParam 的文字, 返回按键 Bundle "keyValue" */
    @Override
    public Object showText(Task task) {
        if (!(task.getInterfaceParam() instanceof TextParam)) {
            // Needs a TextParam; any other parameter type gives fail:23.
            return "fail:23";
        }
        TextParam param = (TextParam) task.getInterfaceParam();
        // Each colour is sent as four bytes, 0x00FF0000 as "00FF0000", then the GBK text with a
        // one-byte length.
        return keyValue(data("0A300504" + timeout(task) + Util.int2Hex(param.textColor, 8)
                + Util.int2Hex(param.backgroundColor, 8) + lv(gbkHex(param.text)), task));
    }

    /** 显示 task 文件路径处的图片, 返回按键 Bundle "keyValue" */
    @Override
    public Object showImage(Task task) {
        String image;
        try {
            // An unreadable file gives fail:23 before anything is sent.
            image = fileHex(task.getFilePath());
        } catch (IOException e) {
            LogUtil.e(TAG, e);
            return "fail:23";
        }
        // Packets are the byte count over 4096, rounded up, at least one: a 10000-byte image gives
        // 3 packets, and an empty file gives one empty packet.
        int total = Math.max(1, (image.length() / 2 + IMAGE_PACKET - 1) / IMAGE_PACKET);
        for (int i = 1; i < total; i++) {
            // Packets before the last must be answered with 0x11; the first other answer stops the
            // upload.
            String r = ack(imagePiece(task, image, i, total), task, "ok");
            if (r.startsWith("fail:")) {
                return r;
            }
        }
        // Only the last packet's reply carries the key value.
        return keyValue(data(imagePiece(task, image, total, total), task));
    }

    /**
     * Packet size in bytes; the hex string is cut at twice this value.
     */
    private static final int IMAGE_PACKET = 4096;

    /** 图片的第 i 包(共 total 包, 每包 4096 字节) */
    private static String imagePiece(Task task, String image, int i, int total) {
        // i counts from 1: packet 2 takes hex characters 8192 to 16383, and the last packet may be
        // shorter.
        String piece = image.substring((i - 1) * IMAGE_PACKET * 2, Math.min(image.length(), i * IMAGE_PACKET * 2));
        return "0A300505" + timeout(task) + Util.int2Hex(i, 4) + Util.int2Hex(total, 4) + lv2(piece);
    }

    // ---------------------------------------------------------------- 设备管理

    @Override
    public String getVersionNumber(String type) {
        return pad.getVersionNumber(type);
    }

    @Override
    public String getDeviceSerialNumber(String type) {
        // type is not sent.
        return text("0A300603", null);
    }

    @Override
    public String changeDeviceSerialNumber(String serialNumber) {
        // The new serial number is sent GBK-encoded with a one-byte length.
        return ack("0A300604" + lv(gbkHex(serialNumber)), null, "修改成功");
    }

    @Override
    public String changeDeviceBluetoothName(String name) {
        return ack("0A300607" + lv(gbkHex(name)), null, "修改成功");
    }

    /** Bundle "merchantNumber", "terminalNumber" */
    @Override
    public Object getDeviceInFo(String name) {
        Object r = data("0A300605", null);
        if (r instanceof String) {
            return r;
        }
        // The reply must hold at least two LV fields: merchant number, then terminal number, both
        // GBK.
        List<byte[]> f = fields((byte[]) r);
        Bundle bundle = new Bundle();
        bundle.putString("merchantNumber", gbk(f.get(0)));
        bundle.putString("terminalNumber", gbk(f.get(1)));
        return bundle;
    }

    @Override
    public String ReadDeviceInfo(String type) {
        return text("0A300608", null);
    }

    @Override
    public Object factoryReset(Task task) {
        return success("0A300609", task);
    }

    private Object log(String action, Task task) throws FailureException {
        // A device failure throws FailureException; otherwise the GBK log text goes into Bundle
        // "log".
        String log = throwIfFail(text("0A30060A" + action, task));
        Bundle bundle = new Bundle();
        bundle.putString("log", log);
        return bundle;
    }

    @Override
    public Object openReadLog(Task task) throws FailureException {
        return log("00", task);
    }

    @Override
    public Object readLog(Task task) throws FailureException {
        return log("01", task);
    }

    @Override
    public Object outLogToConsole(Task task) throws FailureException {
        // log only returns a Bundle or throws, so the cast holds.
        Bundle bundle = (Bundle) log("02", task);
        LogUtil.logI2KOnce(TAG, bundle.getString("log"));
        return bundle;
    }

    /**
     * Upgrade packet size in bytes; the hex string is cut at twice this value.
     */
    private static final int PROGRAM_PACKET = 512;

    /** 按 512 字节分包发送 task 文件路径处的程序文件, 文件类型取 task.getFileType() */
    private String sendProgram(Task task) {
        String program;
        try {
            program = fileHex(task.getFilePath());
        } catch (IOException e) {
            LogUtil.e(TAG, e);
            return "fail:23";
        }
        // 1300 bytes give 3 packets of 512, 512 and 276 bytes; an empty file still sends one empty
        // packet.
        int total = Math.max(1, (program.length() / 2 + PROGRAM_PACKET - 1) / PROGRAM_PACKET);
        // File type 01 is sent when the task gives none.
        String type = task.getFileType() == null ? "01" : task.getFileType();
        for (int i = 0; i < total; i++) {
            String chunk = program.substring(i * PROGRAM_PACKET * 2, Math.min(program.length(), (i + 1) * PROGRAM_PACKET * 2));
            // Packet numbers go as 1-based two-byte values, with the total after them; every
            // packet must be answered with 0x11.
            String r = ack("0A30060B" + type + Util.int2Hex(i + 1, 4) + Util.int2Hex(total, 4) + lv2(chunk), task, "更新成功");
            if (r.startsWith("fail:")) {
                // A failure stops the upload after the packets already accepted, and its text is
                // returned.
                return r;
            }
        }
        return "更新成功";
    }

    @Override
    public String updateDeviceProgram(Task task) {
        return sendProgram(task);
    }

    @Override
    public String updateDeviceProgramForIV(Task task) {
        // Same upload as updateDeviceProgram.
        return sendProgram(task);
    }

    @Override
    public Object updateBluetoothSettingFile(Task task) {
        try {
            // The whole file goes in one command with a two-byte length; read failures give
            // fail:23.
            return success("0A30060C" + lv2(fileHex(task.getFilePath())), task);
        } catch (IOException e) {
            LogUtil.e(TAG, e);
            return "fail:23";
        }
    }
}
