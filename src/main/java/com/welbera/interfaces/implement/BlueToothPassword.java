/*
 * Drives a Bluetooth PIN-pad device over an RFCOMM socket through one shared instance from
 * getInstance. openBlue opens the socket, either by MAC address or by trying the first bonded
 * device whose name matches, registers a receiver for link events and keeps the socket's two
 * streams, which every other method treats as "connected". Each command method builds a hex
 * command string and hands it to sendMessage or one of its variants. That call turns the string
 * into bytes, frames it with packSendBuf, writes it on a background thread, then polls the input
 * stream until a full reply arrives, the TimeOutRunnable watchdog sets isTimeOut, or isCancer is
 * set. The reply parsers check byte 3 for 0x0A, read a length at byte 7 and return hex or text;
 * failures come back as "fail:" plus a numeric code, often taken from errMsg. version_vi218,
 * checked through ChkVer, decides how lengths are framed and how multi-chunk replies are put back
 * together.
 */
package com.welbera.interfaces.implement;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.melvitix.jsunion.common.peripheral.Task;
import com.welbera.password.BluetoothPasswordOperation;
import com.welbera.utils.DeviceDependency;
import com.welbera.utils.LogUtil;
import com.welbera.utils.States;
import com.welbera.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BlueToothPassword implements BluetoothPasswordOperation {

    /**
     * Looked up again with getDefaultAdapter on every openBlue call, so it only reflects the
     * adapter seen by the most recent connect attempt.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Used only by the two socket paths that go through a service record (secure and insecure);
     * the fixed-channel path ignores it and asks for channel 6 directly.
     */
    private static final UUID CUSTOM_UUID = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Assigned by openBlue, and closed and cleared by stopdevice. Other methods never use it
     * directly; they test the two streams taken from it.
     */
    BluetoothSocket mBTHSocket = null;
    private InputStream mmInStream = null;
    private OutputStream mmOutStream = null;

    /**
     * Written by the watchdog thread and read by the polling loop, hence volatile. Every send
     * method sets it back to false before it starts a new watchdog.
     */
    private volatile boolean isTimeOut = false;
    /**
     * Holds a numeric code as text, which callers append to "fail:". Failures set it to 1
     * (timeout), 7 (isCancer) or 5 (stream problems). The success paths of the send methods also
     * set it to "5", so it only means something after a call has returned a one-byte array.
     */
    public String errMsg = "";
    /**
     * Set to 1 on every failure path of the send methods and readBluetoothBuf, and to 0 at the
     * start and on success.
     */
    public int errCode = 0;

    /**
     * Created by the first getInstance call. The Context given then is kept for registering and
     * unregistering the receiver; contexts passed in later calls are ignored.
     */
    public static BlueToothPassword instance = null;

    /**
     * Set to true by cancerCommd, setCancer and sendCancelMessage. Command methods return "fail:7"
     * at once while it is set, and the polling loops leave with errMsg 7. In the shown code only
     * setCancer(false) clears it, so after a cancel every later command fails until a caller
     * resets it.
     */
    private volatile boolean isCancer;
    /**
     * Set to true around each device exchange. cancerCommd sends the cancel frame only while it is
     * true; otherwise it just raises isCancer.
     */
    private boolean isRuning;
    /**
     * Non-null from the moment regist registers it until stopdevice unregisters it. The null check
     * in regist keeps it from being registered twice.
     */
    private BlueToothReceiver blueToothReceiver;
    private Context context;
    /**
     * Starts as "StandardApp_V2.00", which ChkVer accepts. openBlue() replaces it with the version
     * the device reports. packSendBuf, sendMessage and getRSAPwd all pass it through ChkVer to
     * pick their byte layout.
     */
    private String version_vi218 = "StandardApp_V2.00";
    String photoBase64;

    /**
     * 实例化密码键盘对象，此对象只能设置一次
     */
    private BlueToothPassword(Context context) {
        this.context = context;
        isRuning = false;
    }

    /**
     * Returns the same object on every call. The constructor runs only the first time, so the
     * Context stored is the one from that first call.
     */
    public static BlueToothPassword getInstance(Context context) {
        if (instance == null) {
            instance = new BlueToothPassword(context);
        }
        return instance;
    }

    public boolean isCancer() {
        return isCancer;
    }

    public void setCancer(boolean isCancer) {
        this.isCancer = isCancer;
    }

    public void setIsRuning(boolean isRuning) {
        this.isRuning = isRuning;
    }

    @Override
    public boolean stopdevice() {
        // When either stream is already null the socket is taken as closed and true is returned
        // without touching anything, so calling this more than once does no harm.
        if (mmInStream == null || mmOutStream == null) {
            return true;
        }
        // isStop is static and shared. Setting it makes any running watchdog return. It also makes
        // a polling loop in sendMessage leave on its next pass and return the frame gathered so
        // far, which may be null.
        isStop = true;
        // If any close throws, the method returns false before the fields are cleared. In that
        // case the receiver stays registered and States.ConnectState keeps its value.
        try {
            mmOutStream.close();
            mmInStream.close();
            mBTHSocket.close();
            mBTHSocket = null;
            mmInStream = null;
            mmOutStream = null;
        } catch (Exception e1) {
            return false;
        }
        // When unregistering fails, the receiver is still dropped here and again just below, so
        // the next openBlue registers a new one.
        if (blueToothReceiver != null) {
            try {
                if (context != null) {
                    context.unregisterReceiver(blueToothReceiver);
                }
            } catch (Exception e1) {
                blueToothReceiver = null;
            }
        }

        blueToothReceiver = null;
        // Clearing the shared flag makes the next isConnect call try openBlue() again.
        States.ConnectState = false;
        return true;
    }

    /**
     * Registers only while no receiver is held. Of the actions added, BlueToothReceiver acts only
     * on ACL_CONNECTED and ACL_DISCONNECTED.
     */
    private void regist(Context context) {
        if (blueToothReceiver == null) {
            blueToothReceiver = new BlueToothReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");// 设备断开
            filter.addAction("android.bluetooth.device.action.ACL_CONNECTED");// 设备已连上
            filter.addAction("android.bluetooth.device.action.ACL_DISCONNECT_REQUESTED");
            filter.addAction("android.bluetooth.device.action.FOUND");
            filter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
            filter.addAction("android.bluetooth.BluetoothAdapter.STATE_OFF");
            filter.addAction("android.bluetooth.BluetoothAdapter.STATE_ON");
            context.registerReceiver(blueToothReceiver, filter);

        }
    }

    /**
     * 检查连接状态
     *
     * @return 已经连接返回true，否则返回false
     */
    @Override
    public boolean isConnect() {
        // Goes by the static States.ConnectState flag, not by the streams. When that flag is false
        // it calls openBlue(), so this check can block through a whole socket connect and the
        // version query that follows it.
        boolean result = false;
        if (!States.ConnectState) {
            result = openBlue();
        } else {
            return true;
        }
        return result;
    }

    /**
     * Looks only at whether both streams are held and does no I/O. It can therefore differ from
     * isConnect, which relies on States.ConnectState, a flag the receiver also changes.
     */
    public boolean isConnected() {
        if (mmInStream == null || mmOutStream == null) {
            return false;
        }
        return true;
    }

    @Override
    @SuppressLint("NewApi")
    public synchronized boolean openBlue(String macAddr) {

        // The receiver is registered before any check, so even a failed connect leaves it
        // listening.
        if (context != null) {
            regist(context);
        }
        // Already-open streams count as success whatever address was asked for; the method does
        // not check which device they belong to.
        if (mmInStream != null && mmOutStream != null) {
            return true;
        }
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Unlike openBlue(), this path does not try to enable a disabled adapter; it returns false
        // instead.
        if (!mBluetoothAdapter.isEnabled()) {
            return false;
        }

        // getRemoteDevice throws IllegalArgumentException for a malformed address. That call sits
        // outside the try, so the exception reaches the caller instead of turning into false.
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(macAddr);
        try {
            // The socket is made one of three ways, chosen by DeviceDependency. The first calls
            // createInsecureRfcommSocket through reflection with channel 6; the others use the
            // secure or insecure service-record calls with CUSTOM_UUID. Any reflection failure
            // returns false.
            if (DeviceDependency.shouldUseFixChannel()) {
                Method m;
                try {
                    m = device.getClass().getMethod("createInsecureRfcommSocket",
                            new Class[] {int.class});
                    mBTHSocket = (BluetoothSocket) m.invoke(device, 6);
                } catch (SecurityException e1) {
                    return false;
                } catch (NoSuchMethodException e1) {
                    return false;
                } catch (IllegalArgumentException e) {
                    return false;
                } catch (IllegalAccessException e) {
                    return false;
                } catch (InvocationTargetException e) {
                    return false;
                }
            } else if (DeviceDependency.shouldUseSecure()) {
                mBTHSocket = device.createRfcommSocketToServiceRecord(CUSTOM_UUID);
            } else {
                mBTHSocket = device.createInsecureRfcommSocketToServiceRecord(CUSTOM_UUID);
            }

            // connect() blocks until the link is up or throws. Every exception from here on lands
            // in the catch below and returns false. This path does not ask for the version, so
            // version_vi218 keeps its previous value.
            mBTHSocket.connect();
            mmInStream = mBTHSocket.getInputStream();
            mmOutStream = mBTHSocket.getOutputStream();

            if (mmInStream == null || mmOutStream == null) {
                return false;
            }
            States.ConnectState = true;
            Log.e("connect", "..........连接成功..............");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    @SuppressLint("NewApi")
    public synchronized boolean openBlue() {

        if (context != null) {
            regist(context);
        }
        if (mmInStream != null && mmOutStream != null) {
            return true;
        }
        // Searches the bonded devices and stops at the first one whose name passes the test. It
        // returns from inside the loop on both success and failure, so later matching devices are
        // never tried. For example, a bonded "Vi218S-01" passes, "Vi218-01" fails because it has
        // no 'S', and "B-Vi218X" passes through the second prefix.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // 蓝牙设备查找
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        // With no bonded devices at all there is nothing to try, so false is returned.
        if (pairedDevices.size() <= 0) {
            return false;
        }
        for (BluetoothDevice device : pairedDevices) {
            // A bonded device whose name is not known yet is passed over.
            if (device.getName() != null && ((device.getName().startsWith("Vi218") && device.getName().contains("S"))
                    || device.getName().startsWith("B-Vi218"))) {

                try {
                    // BluetoothAdapter.enable() only starts turning the adapter on and does not
                    // wait. If the adapter is not up yet, connect() below can throw, and that ends
                    // in false.
                    if (!mBluetoothAdapter.isEnabled()) {
                        mBluetoothAdapter.enable();
                    }
                    if (DeviceDependency.shouldUseFixChannel()) {
                        Method m;
                        try {
                            m = device.getClass().getMethod("createInsecureRfcommSocket",
                                    new Class[] {int.class});
                            mBTHSocket = (BluetoothSocket) m.invoke(device, 6);
                        } catch (SecurityException e1) {
                            return false;
                        } catch (NoSuchMethodException e1) {
                            return false;
                        } catch (IllegalArgumentException e) {
                            return false;
                        } catch (IllegalAccessException e) {
                            return false;
                        } catch (InvocationTargetException e) {
                            return false;
                        }
                    } else if (DeviceDependency.shouldUseSecure()) {
                        mBTHSocket = device.createRfcommSocketToServiceRecord(CUSTOM_UUID);
                    } else {
                        mBTHSocket = device.createInsecureRfcommSocketToServiceRecord(CUSTOM_UUID);
                    }
                    mBTHSocket.connect();

                    mmInStream = mBTHSocket.getInputStream();
                    mmOutStream = mBTHSocket.getOutputStream();
                    if (mmInStream == null || mmOutStream == null) {
                        return false;
                    }
                    States.ConnectState = true;
                    Log.e("connect", "..........连接成功..............");
                    // A failed query keeps the version assumed so far, not its "fail:" text.
                    String version = getVersionNumber("");
                    if (!version.startsWith("fail:")) {
                        version_vi218 = version;
                    }
                    Log.e("获取的版本号", version_vi218);
                    return true;
                } catch (Exception e) {

                    return false;
                }
            }
        }
        return false;
    }

    /**
     *
     * @Description: 获取版本号
     * @return String
     */
    public String getVersionNumber(String strSendData) {
        // The argument is always replaced by a fixed command. isWriteName is raised before sending
        // because the watchdog reads it when it starts, which picks the long limit for this query.
        isWriteName = true;
        this.isRuning = true;
        strSendData = "0A300601";

        byte[] recvData = null;
        recvData = sendMessage(strSendData, null);
        isWriteName = false;
        this.isRuning = false;

        // A one-byte array is the failure marker that sendMessage returns, so anything longer is
        // handed to the parser.
        if (recvData != null && recvData.length > 1) {
            return getDeviceSerialNumberByBytes(recvData);
        } else {
            return "fail:" + errMsg;
        }
    }

    private String getDeviceSerialNumberByBytes(byte[] data) {

        // A good reply has 0x0A at byte 3 and a length at byte 7, with that many bytes of text
        // from byte 8. For example, if byte 7 is 17, bytes 8 to 24 are decoded with the platform
        // charset. Any other byte 3 gives "fail:5" without looking at the error byte.
        if (data[3] == 0x0A) {
            int len0 = data[7];
            byte[] serialNumber = new byte[len0];
            System.arraycopy(data, 8, serialNumber, 0, len0);
            return new String(serialNumber);
        } else {
            return "fail:" + 5;
        }
    }

    /**
     * 检查与设备设备连接
     *
     * @return 连接可用返回"1"，否则返回"fail:"加错误码
     */
    @Override
    public String check() {
        // Only checks whether both streams are held. On failure it reports errMsg, which is
        // whatever the last exchange left there.
        if (mmInStream != null && mmOutStream != null) {
            return "1";
        } else {
            return "fail:" + errMsg;

        }
    }

    public static String UnicodeToString(String str) {
        Pattern pattern = Pattern.compile("(\\\\u(\\p{XDigit}{4}))");
        Matcher matcher = pattern.matcher(str);
        char ch;
        while (matcher.find()) {
            ch = (char) Integer.parseInt(matcher.group(2), 16);
            str = str.replace(matcher.group(1), ch + "");
        }
        return str;
    }

    /**
     * While this is true, the watchdog sets its count back to 0 on every pass, so it never reaches
     * its limit.
     */
    private boolean isReset = false;
    private static final int TIMEOUT_VALUE = 30; // timeout 30s
    private static final int TIMEOUT_VALUE_GETNAME = 25 * 60; // timeout 1500s
    /**
     * Read once by each watchdog when it starts, and chooses between the two limits. Only
     * getVersionNumber sets it, and it clears it again when the exchange ends.
     */
    private boolean isWriteName = false;
    /**
     * Static, so every watchdog and polling loop shares it. Each send method except
     * sendCancelMessage clears it when it starts and sets it on finishing or failing; that is what
     * makes the watchdog of a finished command return early.
     */
    private static volatile boolean isStop = false;
    /** The number of the newest watchdog; an older one stops once a newer command has started its own. */
    private static volatile int newestWatchdog;

    /**
     * A background countdown started by each send method. The number taken when the object is
     * built makes any older watchdog return as soon as a newer one exists. Each pass checks
     * isStop, being superseded and isCancer, then sleeps one second. Only a watchdog that runs the
     * full limit and is still the newest sets isTimeOut; for a normal command that is about 30 s
     * after it starts.
     */
    class TimeOutRunnable implements Runnable {
        private final int number = ++newestWatchdog;

        @Override
        public void run() {
            int time = 0;
            // The choice is made once on entry; changing isWriteName later does not switch the
            // limit of a watchdog that is already running.
            if (isWriteName) {
                while (time < TIMEOUT_VALUE_GETNAME) {
                    if (isReset) {
                        time = 0;
                    }
                    if (isStop || number != newestWatchdog) {
                        return;
                    }
                    if (isCancer) {
                        return;
                    }
                    try {
                        // time grows only after a full sleep; an interrupted sleep is not counted,
                        // which stretches the limit.
                        Thread.sleep(1000);
                        time++;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
                // A newer command started during the last second keeps its own watchdog.
                if (time >= TIMEOUT_VALUE_GETNAME && number == newestWatchdog) {
                    isTimeOut = true;
                }
            } else {
                while (time < TIMEOUT_VALUE) {
                    if (isReset) {
                        time = 0;
                    }
                    if (isStop || number != newestWatchdog) {
                        return;
                    }
                    if (isCancer) {
                        return;
                    }
                    try {
                        Thread.sleep(1000);
                        time++;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
                if (time >= TIMEOUT_VALUE && number == newestWatchdog) {
                    Log.e("isTimeOut", "isTimeOut");
                    isTimeOut = true;
                }
            }
        }
    }

    /**
     * Returns the index of the first byte equal to 61, 94 or 68, the ASCII codes of '=', '^' and
     * 'D'. The callers use it as the length of the card number at the front of a track. When none
     * is found it returns 0, the same as a match at position 0.
     */
    public int getCardLength(byte[] cardinfobyte) {
        int index = 0;
        for (int i = 0; i < cardinfobyte.length; i++) {
            if (cardinfobyte[i] == 61 || cardinfobyte[i] == 94 || cardinfobyte[i] == 68) {
                index = i;
                return index;
            }
        }
        return index;
    }

    @SuppressLint("DefaultLocale")
    public static String byteToString(byte mByte) {
        // Treats the byte as unsigned and prints it in upper-case hex without zero padding. For
        // example, 0x0A gives "A" and -1 gives "FF".
        int mInt = (mByte >= 0) ? mByte : (256 + mByte);
        String str = Integer.toHexString(mInt);
        return str.toUpperCase();
    }

    // 将设备返回的错误号映射为对外错误码
    public String parseError(byte[] data) {
        String errorMsg = "";
        byte errorId = data[7];
        if (errorId == 0x01) {
            errorMsg = String.valueOf(3);
        } else if (errorId == 0x03) {
            errorMsg = String.valueOf(5);
        } else if (errorId == 0x04) {
            errorMsg = String.valueOf(1);
        } else if (errorId == 0x05) {
            errorMsg = String.valueOf(3);
        } else if (errorId == 0x12) {
            errorMsg = String.valueOf(1);
        } else if (errorId == 0x13) {
            errorMsg = String.valueOf(3);
        } else if (errorId == 0x14) {
            errorMsg = String.valueOf(5);
        } else if (errorId == 0x15) {
            errorMsg = String.valueOf(5);
        } else if (errorId == 0x16) {
            errorMsg = String.valueOf(5);
        } else if (errorId == 0x17) {
            errorMsg = String.valueOf(3);
        } else if (errorId == 0x18) {
            errorMsg = String.valueOf(5);
        } else if (errorId == 0x19) {
            errorMsg = String.valueOf(5);
        } else if (errorId == 0x20) {
            errorMsg = String.valueOf(6);
        } else if (errorId == 0x21) {
            errorMsg = String.valueOf(19);
        } else {
            errorMsg = String.valueOf(5);
        }
        return "fail:" + errorMsg;
    }

    /**
     * 按键盘读取PIN，得到PIN密文
     *
     * @Description:
     * @param strSendData
     * @return String
     */
    @Override
    @SuppressLint("NewApi")
    public String getpwd(String strSendData) {
        // Checked before any I/O, so while isCancer is set no command is sent and the caller gets
        // "fail:7" at once.
        if (this.isCancer) {
            return "fail:" + 7;
        }

        this.isRuning = true;

        byte[] recvData = null;
        // The caller supplies the whole command as hex. The reply's PIN bytes are later written
        // out by getString as decimal numbers.
        recvData = sendMessage(strSendData, null);
        this.isRuning = false;

        if (recvData != null && recvData.length > 1) {
            return getPasswordByBytes(recvData);
        } else {
            return "fail:" + errMsg;
        }
    }

    /**
     * 按键盘读取PIN，得到ATM操作码
     *
     * @param input
     * @return
     */
    @Override
    public String getTrackEncreptPwd(String input) {
        if (this.isCancer) {
            return "fail:" + 7;
        }
        String strSendData = "";

        this.isRuning = true;

        // The input argument is not used; the same fixed command is always sent, and the reply is
        // decoded like getEncreptPwd's.
        strSendData = "0A301301" + "140601";

        byte[] recvData = null;
        recvData = sendMessage(strSendData, null);
        this.isRuning = false;

        if (recvData != null && recvData.length > 1) {
            return getEncreptPwdByBytes(recvData);
        } else {
            return "fail:" + errMsg;
        }
    }

    @Override
    public String getBlueActNo(String input, Task task) {
        if (this.isCancer) {
            return "fail:" + 7;
        }
        String strSendData = "";
        this.isRuning = true;

        // input is sent as the whole command. task is not passed on; sendMessage receives null.
        strSendData = input;
        byte[] receiveData = null;
        receiveData = sendMessage(strSendData, null);
        this.isRuning = false;

        if (receiveData != null && receiveData.length > 1) {
            return getBankCardInfo(receiveData);
        } else {
            return "fail:" + errMsg;
        }
    }

    private String getBankCardInfo(byte[] receiveData) {
        // A 0x0A at byte 3 selects the card-data layout; any other reply is read as an error.
        if (receiveData[3] == 0x0A) {// 1.0协议
            return getBankCardInfo1_0(receiveData);
        } else {
            return parseError(receiveData);
        }
    }

    /**
     * 按键盘读取PIN，得到密文数据
     *
     * @param input
     */
    @Override
    public String getEncreptPwd(String input) {

        if (this.isCancer) {
            return "fail:" + 7;
        }
        String strSendData = "";

        this.isRuning = true;


        // input is not used, and the command is fixed.
        strSendData = "0A301201"+"140601";

        byte[] recvData = null;
        recvData = sendMessage(strSendData, null);
        this.isRuning = false;

        if (recvData != null && recvData.length > 1) {
            return getEncreptPwdByBytes(recvData);
        } else {
            return "fail:" + errMsg;
        }
    }

    @Override
    public String getSM2Pwd(String cardNum) {
        if (this.isCancer) {
            return "fail:" + 7;
        }
        String strSendData = "";

        this.isRuning = true;


        // The card number's length in characters goes into one byte written as two hex digits. For
        // example, a 16-character number gives "10", followed by the number's ASCII bytes as 32
        // hex digits. A number longer than 255 characters would give three digits and shift
        // everything after it.
        String cardNumlength = Integer.toHexString(cardNum.length());

        if (cardNumlength.length() == 1) {
            cardNumlength = "0" + cardNumlength;
        }

        strSendData = "0A30B102"+"FFFF"+"1406" + cardNumlength + Util.bytesToHexString(cardNum.getBytes());
        byte[] recvData = null;
        recvData = sendMessage(strSendData, null);
        this.isRuning = false;

        if (recvData != null && recvData.length > 1) {
            return getSM2PwdByBytes(recvData);
        } else {
            return "fail:" + errMsg;
        }
    }

    private String getSM2PwdByBytes(byte[] data) {
        if (data[3] == 0x0A) {
            // Copies data[7] bytes starting at byte 8 and returns them as hex.
            int numAndTrack2Len = data[7];
            byte[] numAndTrack2Byte = new byte[numAndTrack2Len];
            System.arraycopy(data, 8, numAndTrack2Byte, 0, numAndTrack2Len);
            return Util.bytesToHexString(numAndTrack2Byte);
        } else {
            return parseError(data);
        }
    }

    @Override
    public String getRSAPwd(String cardNum) {
        if (this.isCancer) {
            return "fail:" + 7;
        }
        String strSendData = "";

        this.isRuning = true;


        String cardNumlength = Integer.toHexString(cardNum.length());

        if (cardNumlength.length() == 1) {
            cardNumlength = "0" + cardNumlength;
        }
        // ChkVer picks one of two layouts. For versions it accepts, "01" sits between "1406" and
        // the length; for the others, "FFFF" comes before "1406".
        if (!ChkVer(version_vi218)) {
            strSendData = "0A301901" + "FFFF" + "1406" + cardNumlength + Util.bytesToHexString(cardNum.getBytes());
        } else {
            strSendData = "0A301901" + "1406" + "01" + cardNumlength + Util.bytesToHexString(cardNum.getBytes());
        }

        byte[] recvData = null;
        recvData = sendMessage(strSendData, null);

        this.isRuning = false;

        if (recvData != null && recvData.length > 1) {
            return getRSAPwdByBytes(recvData);
        } else {
            return "fail:" + errMsg;
        }
    }

    private String getRSAPwdByBytes(byte[] data) {
        if (data[3] == 0x0A) {
            // If byte 7 is between 1 and 5, only that number is returned, for example "3".
            // Otherwise the reply from byte 7 onward, minus its last two bytes, is returned as hex
            // behind a "6". For example, a 20-byte reply gives "6" plus bytes 7 to 17. The two
            // bytes dropped are the 0x03 and the byte after it that sendMessage uses to spot the
            // end.
            if (data[7] < 6 && data[7] > 0) {
                int len = data[7];
                return len + "";
            } else {
                byte[] pin = new byte[data.length - 9];
                System.arraycopy(data, 7, pin, 0, data.length - 9);
                return "6" + Util.bytesToHexString(pin);
            }


        } else {
            return parseError(data);
        }
    }

    public String HexToString(byte[] bytes, int len) {
        // Each byte becomes two characters by adding each nibble to '0', so nibbles 10 to 15 come
        // out as ':' through '?'. The array has one slot more than needed and it stays 0, so the
        // string ends with a NUL. For example, {0x12, 0x34} gives "1234" plus '\0'.
        byte[] tmp = new byte[len * 2 + 1];
        for (int i = 0; i < len; i++) {
            tmp[i * 2] = (byte) (((int) (bytes[i] >> 4) & 0xf) + '0');
            tmp[i * 2 + 1] = (byte) (((int) bytes[i] & 0xf) + '0');
        }
        return new String(tmp);
    }

    @Override
    public boolean cancerCommd() {
        Log.e("cancerCommd", "cancerCommd");
        // isCancer is raised first so that a sendMessage loop still running leaves with errMsg 7
        // on its next pass. The flag is never cleared here, so later commands keep failing with
        // "fail:7" until setCancer(false) is called.
        this.isCancer = true;

        if (!this.isRuning) {
            return true;
        }

        String strSendData = "0A30555555";
        byte[] recvData = null;
        // Returns true only if the device answered the cancel frame with more than one byte. A
        // null frame, or the one-byte failure marker from sendCancelMessage, gives false.
        recvData = sendCancelMessage(strSendData);
        if (recvData != null && recvData.length > 1) {
            return true;
        } else {
            return false;
        }
    }

    /***
     *更新工作密钥
     * @param key 加密的工作密钥
     * @return
     */
    @SuppressLint("NewApi")
    @Override
    public String updateWorkKey(byte[] key) {
        String strKey = Util.bytesToHexString(key);
        // Only a 32-byte key is accepted, and its length field is the hex "20" (32). Success is
        // judged by byte 7 being 0x11, without checking byte 3; any other byte 7 goes through
        // parseKeyError. A key of any other length returns "fail:5" without contacting the device.
        if (key.length == 32) {
            String KeyLength = "20";
            String strSendData = "0A301101" + KeyLength + strKey;
            byte[] receive = null;
            isRuning = true;
            receive = sendMessage(strSendData, null);
            isRuning = false;
            if (receive != null && receive.length > 1) {
                if (receive[7] == 0x11) {
                    return "更新成功";
                } else {
                    return parseKeyError(receive);
                }
            } else {
                return "fail:" + errMsg;
            }
        } else {
            return "fail:5";
        }
    }

    @Override
    public String getRSAFlag() {
        String strSendData = "";
        this.isRuning = true;
        strSendData = "0A302101";
        byte[] recvData = null;
        recvData = sendMessage(strSendData, null);
        this.isRuning = false;

        // The flag text is read from the reply by getRSAFlagByBytes, which uses the same
        // length-at-byte-7 layout as the version reply.
        if (recvData != null && recvData.length > 1) {
            return getRSAFlagByBytes(recvData);
        } else {
            return "fail:" + errMsg;
        }
    }

    private String getRSAFlagByBytes(byte[] data) {
        // Decodes data[7] bytes starting at byte 8 as text. Any reply without 0x0A at byte 3
        // becomes "fail:5".
        if (data[3] == 0x0A) {
            int len0 = data[7];
            byte[] rsaflag = new byte[len0];
            System.arraycopy(data, 8, rsaflag, 0, len0);
            return new String(rsaflag);
        } else {
            return "fail:" + 5;
        }
    }

    /***
     * 写入SM2公钥
     * @param key ：解并验证后的公钥,16进制字符串
     * @return 成功返回"写入成功"，其它为失败。
     */
    @Override
    @SuppressLint("DefaultLocale")
    public String writeSM2PublicKey(String key) {
        String strKey = key;
        strKey = strKey.toUpperCase();
        // The length field counts bytes, which is hex characters divided by 2, padded to an even
        // number of hex digits. For example, a 128-character key is 64 bytes, giving "40". A key
        // with an odd number of hex characters makes the whole command odd, so StringToBytes
        // rejects it. sendMessage then returns the failure marker without changing errMsg, and the
        // code reported is the one from the previous exchange.
        String Keylength = Integer.toHexString(strKey.length() / 2);
        if (Keylength.length() % 2 == 1) {
            Keylength = "0" + Keylength;
        }
        String strSendData = "0A30B101" + Keylength + strKey;
        byte[] receive = null;
        isRuning = true;
        receive = sendMessage(strSendData, null);
        isRuning = false;
        if (receive != null && receive.length > 1) {
            if (receive[7] == 0x11) {
                return "写入成功";
            } else {
                return parseKeyError(receive);
            }
        } else {
            return "fail:" + errMsg;
        }
    }

    /**
     * 写入RSA公钥
     *
     * @param keyFlag 密钥标识
     * @param keyValue 密钥值
     * @return
     */
    @SuppressLint("DefaultLocale")
    @Override
    public String writeRSAPublicKey(String keyFlag, String keyValue) {
        String strkeyFlag = Util.bytesToHexString(keyFlag.getBytes());
        // The flag's length takes one byte and the key's length takes two. For example, a
        // 512-character key is 256 bytes, which becomes "100" and is padded to "0100". The flag
        // length counts characters while the flag bytes come from getBytes; the two agree only for
        // single-byte characters.
        String keyFlaglength = Integer.toHexString(keyFlag.length());
        if (keyFlaglength.length() == 1) {
            keyFlaglength = "0" + keyFlaglength;
        }

        String strKey = keyValue;
        strKey = strKey.toUpperCase();
        String Keylength = Integer.toHexString(strKey.length() / 2);
        if (Keylength.length() % 4 == 1) {
            Keylength = "000" + Keylength;
        } else if (Keylength.length() % 4 == 2) {
            Keylength = "00" + Keylength;
        } else if (Keylength.length() % 4 == 3) {
            Keylength = "0" + Keylength;
        }

        String strSendData = "0A301801" + keyFlaglength + strkeyFlag + Keylength + strKey;
        byte[] receive = null;
        isRuning = true;
        receive = sendMessage(strSendData, null);
        isRuning = false;
        if (receive != null && receive.length > 1) {
            if (receive[7] == 0x11) {
                return "写入成功";
            } else {
                return parseKeyError(receive);
            }
        } else {
            return "fail:" + errMsg;
        }
    }

    @Override
    public String writeMainKey(byte[] key) {
        String strKey = Util.bytesToHexString(key);
        // Same length rule and success test as updateWorkKey, with a different command: exactly 32
        // bytes, length "20", and 0x11 at byte 7 means success.
        if (key.length == 32) {
            String KeyLength = "20";
            String strSendData = "0A301401" + KeyLength + strKey;
            byte[] receive = null;
            isRuning = true;
            receive = sendMessage(strSendData, null);
            isRuning = false;
            if (receive != null && receive.length > 1) {
                if (receive[7] == 0x11) {
                    return "更新成功";
                } else {
                    return parseKeyError(receive);
                }
            } else {
                return "fail:" + errMsg;
            }
        } else {

            return "fail:5";
        }
    }

    public String parseKeyError(byte[] data) {
        // Maps byte 7 of a failed key write: 1 gives 20, 2 gives 8, 3 gives 9, 4 gives 10, and
        // anything else gives 5.
        if (data[7] == 0x01) {
            return "fail:20";
        } else if (data[7] == 0x02) {
            return "fail:8";
        } else if (data[7] == 0x03) {
            return "fail:9";

        } else if (data[7] == 0x04) {
            return "fail:10";
        }

        return "fail:5";
    }

    /**
     * 将密文数据进行转换
     *
     * @param data
     * @return
     */
    private String getPasswordByBytes(byte[] data) {

        // Takes data[7] PIN bytes starting at byte 8 and turns them into decimal text through
        // getString.
        if (data[3] == 0x0A) {
            int pinBytesLen = data[7];
            byte[] pinBytes = new byte[pinBytesLen];
            System.arraycopy(data, 8, pinBytes, 0, pinBytesLen);
            return getString(pinBytes);
        } else {
            return parseError(data);
        }
    }

    private String getEncreptPwdByBytes(byte[] data) {
        // Returns data[7] bytes starting at byte 8 as hex; replies without 0x0A at byte 3 go to
        // parseError.
        if (data[3] == 0x0A) {
            int len0 = data[7];
            byte[] pin = new byte[len0];
            System.arraycopy(data, 8, pin, 0, len0);
            return Util.bytesToHexString(pin);
        } else {
            return parseError(data);
        }

    }

    public String getString(byte[] result) {
        int i;
        StringBuilder sb = new StringBuilder();
        // Adds each byte's signed decimal value with no separator. For example, {1, 2, 3} gives
        // "123", but {10} gives "10" and 0xFF gives "-1", so the text is one character per byte
        // only for values 0 to 9.
        for (i = 0; i < result.length; i++) {

            sb.append(result[i]);
        }
        return sb.toString();
    }

    byte[] sendMessage(String strSendData, Task task) {
        // The flags are reset before anything else, because a leftover isTimeOut or isStop from
        // the previous command would end this one at once. task is never used.
        isTimeOut = false;

        isStop = false;
        errCode = 0;
        final byte[] sendData = StringToBytes(strSendData);
        // StringToBytes returns null for odd-length or non-hex input. That returns the failure
        // marker without sending anything and leaves errMsg as it was.
        if (sendData == null) {
            return new byte[1];
        }
        byte[] recvData = null;
        byte[] data = null;
        byte[] frame = null;
        int times = 0;
        int availableDataLength = 0;
        int prePackDataLength = 0;
        // The write runs on its own thread so a blocked write cannot hold up the polling below.
        // Write errors are only printed; they show up later as a timeout or a read failure, not
        // here.
        new Thread() {
            @Override
            public void run() {
                try {
                    mmOutStream.write(packSendBuf(sendData));
                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();

        Log.e("strSendData", "length:" + sendData.length);
        try {
            // The 200 ms pause gives the writer thread time to send before reading starts. The
            // writer never sets errCode, so errCode is 1 here only if another exchange running at
            // the same time failed during the pause.
            Thread.sleep(200);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        if (errCode == 1) {
            Log.e("vi218", "-----------errorcode==1---------------------------");
            return new byte[1];
        }
        // The new watchdog takes the next number, and any older watchdog still running sees that
        // and returns.
        Thread timeOut = new Thread(new TimeOutRunnable());
        timeOut.start();
        while (true) {
            // The checks run in a fixed order on each pass: stop, timeout, isCancer, then the
            // stream. A stop ends the loop and returns the frame gathered so far, which is null if
            // nothing was read yet, so callers must allow for null as well as the one-byte marker.
            if (isStop) {
                break;
            }
            if (isTimeOut) {
                errCode = 1;
                errMsg = String.valueOf(1);
                isStop = true;
                Log.e("vi218", "------------timeout--------------------------");
                return new byte[1];
            }
            // isStop is not set on this path. The watchdog still returns because it tests isCancer
            // itself.
            if (isCancer) {
                errCode = 1;
                errMsg = String.valueOf(7);
                Log.e("vi218", "------------iscancer--------------------------");
                return new byte[1];
            }
            try {
                if (mmInStream == null) {
                    errCode = 1;
                    errMsg = String.valueOf(5);
                    isStop = true;
                    Log.e("vi218", "------------mminstream==null--------------------------");
                    return new byte[1];
                }
                availableDataLength = mmInStream.available();

            } catch (NullPointerException e) {
                errCode = 1;
                errMsg = String.valueOf(5);
                isStop = true;
                Log.e("vi218", "------------nullpointer--------------------------");
                return new byte[1];
            } catch (IOException e) {
                errCode = 1;
                errMsg = String.valueOf(5);
                isStop = true;
                Log.e("vi218", "------------ioe--------------------------" + e);
                return new byte[1];
            } catch (Exception e) {
                e.printStackTrace();
                errCode = 1;
                errMsg = String.valueOf(5);
                isStop = true;
                Log.e("vi218", "-----------exc--------------------------" + e);
                return new byte[1];
            }

            // With nothing to read, the loop sleeps 500 ms, so each pass takes that long until
            // data arrives or the watchdog fires.
            if (availableDataLength == 0) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                data = new byte[1024];
                try {
                    if (mmInStream == null) {
                        errCode = 1;
                        errMsg = String.valueOf(5);
                        isStop = true;
                        Log.e("vi218", "------------mminstream=null2--------------------------");
                        return new byte[1];
                    }
                    // read() fills at most 1024 bytes; a reply longer than that arrives over
                    // several passes and is joined below.
                    times = mmInStream.read(data, 0, data.length);

                } catch (NullPointerException e) {
                    errCode = 1;
                    errMsg = String.valueOf(5);
                    isStop = true;
                    Log.e("vi218", "------------nullp2--------------------------");
                    return new byte[1];
                } catch (IOException e) {
                    errCode = 1;
                    errMsg = String.valueOf(5);
                    isStop = true;
                    Log.e("vi218", "------------ioe2--------------------------" + e);
                    return new byte[1];
                } catch (Exception e) {
                    e.printStackTrace();
                    errCode = 1;
                    errMsg = String.valueOf(5);
                    isStop = true;
                    Log.e("vi218", "------------exc--------------------------" + e);
                    return new byte[1];
                }

                if (times != -1) {
                    frame = new byte[times];
                    LogUtil.logWithInfo("第1包数据长度:" + times, "e", Thread.currentThread().getStackTrace());
                    System.arraycopy(data, 0, frame, 0, times);
                    Log.e("Vi218", "---------return--------->" + frame.length);
                    prePackDataLength = times;

                    if (ChkVer(version_vi218)) {

                        // For versions ChkVer accepts, a chunk shorter than 1024 bytes whose
                        // second-to-last byte is 0x03 is taken as a whole reply. For example, a
                        // 20-byte chunk with 0x03 at index 18 ends the loop at once.
                        if (times >= 2 && times < 1024 && frame[prePackDataLength - 2] == 0x03) {
                            break;
                        } else {
                            LogUtil.logWithInfo("分包接收1", "e",
                                    Thread.currentThread().getStackTrace());
                            // From here on, readBluetoothBuf is called back to back and blocks on
                            // read(). Neither isTimeOut nor isCancer is checked in this part, so
                            // it waits until data arrives or the stream fails.
                            byte[] retData = readBluetoothBuf();
                            if (retData == null) {
                                LogUtil.logWithInfo(errMsg, "e", Thread.currentThread().getStackTrace());
                                return new byte[1];
                            }
                            prePackDataLength = retData.length;
                            frame = Util.concat(frame, retData);
                            LogUtil.logWithInfo(
                                    "第2包数据长度:" + retData.length, "e", Thread.currentThread()
                                    .getStackTrace());

                            int index = 2;
                            // The end is judged by the size of the latest chunk and by the
                            // second-to-last byte of everything joined so far. A zero-length chunk
                            // also ends the loop.
                            while (prePackDataLength > 0) {
                                // 包长不足1024且以0x03结尾时接收完毕
                                if (prePackDataLength < 1024 && frame[frame.length - 2] == 0x03) {

                                    break;

                                }

                                LogUtil.logWithInfo(
                                        "分包接收" + index, "e", Thread.currentThread()
                                                .getStackTrace());
                                ++index;
                                retData = readBluetoothBuf();
                                if (retData == null) {
                                    LogUtil.logWithInfo(errMsg, "e", Thread.currentThread()
                                            .getStackTrace());
                                    return new byte[1];
                                }

                                prePackDataLength = retData.length;

                                LogUtil.logWithInfo(
                                        "第" + (index + 1) + "包数据长度:" + retData.length, "e",
                                        Thread.currentThread().getStackTrace());

                                frame = Util.concat(frame, retData);
                            }
                            break;
                        }

                    } else {
                        // For other versions, the hex text of reply bytes 1 and 2 is parsed as a
                        // decimal number. For example, bytes 0x00 0x25 give "0025", which is 25,
                        // so the device writes the length in decimal digits.
                        int len = Integer.parseInt(Util.bytesToHexString(data).substring(2, 6));

                        Log.e("报文长度", len * 2 + "");
                        // The expected size is counted in hex characters: 25 payload bytes plus 5
                        // framing bytes (0x02, two length bytes, 0x03 and the check byte) is 30
                        // bytes, which is 10 + 25*2 = 60 characters. With a first chunk of 20
                        // bytes, 60 - 40 = 20 is still missing, so more chunks are read.
                        int totallength = 10 + len * 2;

                        int index = 2;
                        Log.e("totalDataLength", totallength + "");
                        Log.e("dataLength", prePackDataLength * 2 + "");
                        Log.e("totalDataLength - dataLength", (totallength - prePackDataLength * 2) + "");

                        while (true) {
                            if (totallength - (prePackDataLength * 2) > 0) {
                                LogUtil.logWithInfo(
                                        "分包接收" + index, "e", Thread.currentThread()
                                                .getStackTrace());
                                byte[] retData = readBluetoothBuf();
                                if (retData == null) {
                                    LogUtil.logWithInfo(errMsg, "e", Thread.currentThread()
                                            .getStackTrace());
                                    return new byte[1];
                                }
                                prePackDataLength += retData.length;
                                LogUtil.logWithInfo(
                                        "第" + (index++) + "包数据长度:" + retData.length, "e",
                                        Thread.currentThread().getStackTrace());
                                frame = Util.concat(frame, retData);
                            } else {
                                break;
                            }
                        }
                        // An exact match ends the reply. If more arrived than the length
                        // announced, the loop pauses and the next outer pass starts a new frame
                        // from the next chunk read, dropping what was gathered.
                        if (totallength - (prePackDataLength * 2) == 0) {
                            break;
                        }
                        // 收到的数据超过报文长度时重新读取
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                } else {

                    // read() returned -1, which means the stream has ended; this is reported like
                    // other stream failures, with code 5.
                    errCode = 1;
                    errMsg = String.valueOf(5);
                    isStop = true;
                    Log.e("vi218", "------------dataLength=-1--------------------------");
                    return new byte[1];
                }
            }
        }

        // errMsg is set to "5" even on success. isStop is raised so that this command's watchdog
        // returns.
        errCode = 0;
        errMsg = String.valueOf(5);
        recvData = frame;
        isStop = true;
        Log.e("背夹返回的数据:", (recvData == null ? 0 : recvData.length) + "");
        return recvData;
    }

    /**
     * The send methods set this field back to 0, but inside them a local variable of the same name
     * holds the read count, so the field does not hold those counts.
     */
    int times = 1;

    @SuppressLint("NewApi")
    private byte[] sendSignatureMessage(String strSendData) {
        times = 0;
        isTimeOut = false;

        isStop = false;
        errCode = 0;
        final byte[] sendData = StringToBytes(strSendData);
        if (sendData == null) {
            return new byte[1];
        }
        byte[] recvData = null;
        byte[] data = null;
        byte[] frame = null;
        int times = 0;
        int availableDataLength = 0;
        int prePackDataLength = 0;
        new Thread() {
            @SuppressLint("NewApi")
            @Override
            public void run() {
                try {
                    Log.e("writewrite", "writewrite");
                    mmOutStream.write(packSendBuf(sendData));

                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (IOException e) {

                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();

        try {
            Thread.sleep(200);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        if (errCode == 1) {
            Log.e("vi218", "-----------errorcode==1---------------------------");
            return new byte[1];
        }
        Thread timeOut = new Thread(new TimeOutRunnable());
        timeOut.start();

        while (true) {
            if (isStop) {
                break;
            }
            if (isTimeOut) {
                errCode = 1;
                errMsg = String.valueOf(1);
                isStop = true;
                Log.e("vi218", "------------timeout--------------------------");
                return new byte[1];
            }
            if (isCancer) {
                errCode = 1;
                errMsg = String.valueOf(7);
                Log.e("vi218", "------------iscancer--------------------------");
                return new byte[1];
            }
            try {
                if (mmInStream == null) {
                    errCode = 1;
                    errMsg = String.valueOf(5);
                    isStop = true;
                    Log.e("vi218", "------------mminstream==null--------------------------");
                    return new byte[1];
                }
                availableDataLength = mmInStream.available();

            } catch (NullPointerException e) {
                errCode = 1;
                errMsg = String.valueOf(5);
                isStop = true;
                Log.e("vi218", "------------nullpointer--------------------------");
                return new byte[1];
            } catch (IOException e) {
                errCode = 1;
                errMsg = String.valueOf(5);
                isStop = true;
                Log.e("vi218", "------------ioe--------------------------" + e);
                return new byte[1];
            } catch (Exception e) {
                e.printStackTrace();
                errCode = 1;
                errMsg = String.valueOf(5);
                isStop = true;
                Log.e("vi218", "-----------exc--------------------------" + e);
                return new byte[1];
            }

            if (availableDataLength == 0) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                data = new byte[1024];
                try {
                    if (mmInStream == null) {
                        errCode = 1;
                        errMsg = String.valueOf(5);
                        isStop = true;
                        Log.e("vi218", "------------mminstream=null2--------------------------");
                        return new byte[1];
                    }
                    times = mmInStream.read(data, 0, data.length);

                } catch (NullPointerException e) {
                    errCode = 1;
                    errMsg = String.valueOf(5);
                    isStop = true;
                    Log.e("vi218", "------------nullp2--------------------------");
                    return new byte[1];
                } catch (IOException e) {
                    errCode = 1;
                    errMsg = String.valueOf(5);
                    isStop = true;
                    Log.e("vi218", "------------ioe2--------------------------" + e);
                    return new byte[1];
                } catch (Exception e) {
                    e.printStackTrace();
                    errCode = 1;
                    errMsg = String.valueOf(5);
                    isStop = true;
                    Log.e("vi218", "------------exc--------------------------" + e);
                    return new byte[1];
                }

                if (times != -1) {
                    frame = new byte[times];
                    LogUtil.logWithInfo("第1包数据长度:" + times, "e", Thread.currentThread().getStackTrace());
                    System.arraycopy(data, 0, frame, 0, times);
                    Log.e("Vi218", "---------return--------->" + Util.bytesToHexString(frame));
                    prePackDataLength = times;

                    // The length is only logged. parseInt runs with no radix and outside any try,
                    // so hex digits A to F in bytes 1 and 2 throw NumberFormatException to the
                    // caller.
                    int len = Integer.parseInt(Util.bytesToHexString(frame).substring(2, 6));

                    Log.e("报文长度", len * 2 + "");

                    if (Util.bytesToHexString(frame).equals("0200050B30B20113039D")) {
                        return frame;
                    }

                    int index = 2;
                    while (true) {
                        // prePackDataLength changes only when a chunk is appended, so this test
                        // ends the loop only after a zero-length read.
                        if (prePackDataLength > 0) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            LogUtil.logWithInfo("分包接收" + index, "e", Thread.currentThread().getStackTrace());
                            byte[] retData = readBluetoothBuf();
                            if (Util.bytesToHexString(retData).equals("0200050B30B20113039D")) {
                                return retData;
                            } else if (Util.bytesToHexString(retData).equals("0200050B30B20111039F")) {
                                break;
                            }
                            if (retData == null) {
                                LogUtil.logWithInfo(errMsg, "e", Thread.currentThread().getStackTrace());
                                break;
                            }
                            LogUtil.logWithInfo(Util.bytesToHexString(retData), "e", Thread.currentThread().getStackTrace());
                            prePackDataLength = retData.length;
                            frame = Util.concat(frame, retData);
                            LogUtil.logWithInfo("第" + index + "包数据长度:" + retData.length, "e", Thread.currentThread().getStackTrace());
                            ++index;
                        } else {
                            break;
                        }
                    }
                    break;

                } else {
                    errCode = 1;
                    errMsg = String.valueOf(5);
                    isStop = true;
                    Log.e("vi218", "------------dataLength=-1--------------------------");
                    return new byte[1];
                }
            }
        }

        errCode = 0;
        errMsg = String.valueOf(5);
        recvData = frame;
        isStop = true;
        Log.e("背夹返回的数据:", Util.bytesToHexString(recvData) + "");
        return recvData;
    }

    @SuppressLint("NewApi")
    private byte[] sendDeviceMessage(String strSendData) {
        times = 0;
        isTimeOut = false;

        isStop = false;
        errCode = 0;
        final byte[] sendData = StringToBytes(strSendData);
        if (sendData == null) {
            return new byte[1];
        }
        byte[] recvData = null;
        byte[] data = null;
        byte[] frame = null;
        int times = 0;
        int availableDataLength = 0;
        int prePackDataLength = 0;
        new Thread() {
            @SuppressLint("NewApi")
            @Override
            public void run() {
                try {
                    Log.e("writewrite", "writewrite");
                    mmOutStream.write(packSendBuf(sendData));

                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (IOException e) {

                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();

        try {
            Thread.sleep(200);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        if (errCode == 1) {
            Log.e("vi218", "-----------errorcode==1---------------------------");
            return new byte[1];
        }
        Thread timeOut = new Thread(new TimeOutRunnable());
        timeOut.start();

        while (true) {
            if (isStop) {
                break;
            }
            if (isTimeOut) {
                errCode = 1;
                errMsg = String.valueOf(1);
                isStop = true;
                Log.e("vi218", "------------timeout--------------------------");
                return new byte[1];
            }
            if (isCancer) {
                errCode = 1;
                errMsg = String.valueOf(7);
                Log.e("vi218", "------------iscancer--------------------------");
                return new byte[1];
            }
            try {
                if (mmInStream == null) {
                    errCode = 1;
                    errMsg = String.valueOf(5);
                    isStop = true;
                    Log.e("vi218", "------------mminstream==null--------------------------");
                    return new byte[1];
                }
                availableDataLength = mmInStream.available();

            } catch (NullPointerException e) {
                errCode = 1;
                errMsg = String.valueOf(5);
                isStop = true;
                Log.e("vi218", "------------nullpointer--------------------------");
                return new byte[1];
            } catch (IOException e) {
                errCode = 1;
                errMsg = String.valueOf(5);
                isStop = true;
                Log.e("vi218", "------------ioe--------------------------" + e);
                return new byte[1];
            } catch (Exception e) {
                e.printStackTrace();
                errCode = 1;
                errMsg = String.valueOf(5);
                isStop = true;
                Log.e("vi218", "-----------exc--------------------------" + e);
                return new byte[1];
            }

            if (availableDataLength == 0) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                data = new byte[1024];
                try {
                    if (mmInStream == null) {
                        errCode = 1;
                        errMsg = String.valueOf(5);
                        isStop = true;
                        Log.e("vi218", "------------mminstream=null2--------------------------");
                        return new byte[1];
                    }
                    times = mmInStream.read(data, 0, data.length);

                } catch (NullPointerException e) {
                    errCode = 1;
                    errMsg = String.valueOf(5);
                    isStop = true;
                    Log.e("vi218", "------------nullp2--------------------------");
                    return new byte[1];
                } catch (IOException e) {
                    errCode = 1;
                    errMsg = String.valueOf(5);
                    isStop = true;
                    Log.e("vi218", "------------ioe2--------------------------" + e);
                    return new byte[1];
                } catch (Exception e) {
                    e.printStackTrace();
                    errCode = 1;
                    errMsg = String.valueOf(5);
                    isStop = true;
                    Log.e("vi218", "------------exc--------------------------" + e);
                    return new byte[1];
                }

                if (times != -1) {
                    frame = new byte[times];
                    LogUtil.logWithInfo("第1包数据长度:" + times, "e", Thread.currentThread().getStackTrace());
                    System.arraycopy(data, 0, frame, 0, times);
                    Log.e("Vi218", "---------return--------->" + Util.bytesToHexString(frame));
                    prePackDataLength = times;

                    // Because of the &&, a 41-byte chunk, or one with 0x0b at byte 3, is returned
                    // on its own.
                    if (times != 41 && frame[3] != 0x0b) {

                        // 只再接收一包
                        for (int index = 2; index < 3; index++) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            LogUtil.logWithInfo("分包接收" + index, "e", Thread.currentThread().getStackTrace());
                            byte[] retData = readBluetoothBuf();
                            if (Util.bytesToHexString(retData).equals("0200050B30B20113039D")) {
                                break;
                            }
                            if (retData == null) {
                                LogUtil.logWithInfo(errMsg, "e", Thread.currentThread().getStackTrace());
                                break;
                            }
                            LogUtil.logWithInfo(Util.bytesToHexString(retData), "e", Thread.currentThread().getStackTrace());
                            prePackDataLength = retData.length;
                            frame = Util.concat(frame, retData);
                            LogUtil.logWithInfo("第" + index + "包数据长度:" + retData.length, "e", Thread.currentThread().getStackTrace());
                        }
                    }
                    break;

                } else {
                    errCode = 1;
                    errMsg = String.valueOf(5);
                    isStop = true;
                    Log.e("vi218", "------------dataLength=-1--------------------------");
                    return new byte[1];
                }
            }
        }

        errCode = 0;
        errMsg = String.valueOf(5);
        recvData = frame;
        isStop = true;
        Log.e("背夹返回的数据:", Util.bytesToHexString(recvData) + "");
        return recvData;
    }

    @SuppressLint("NewApi")
    private byte[] sendCancelMessage(String strSendData) {
        // Unlike the other send methods, this one neither clears isStop nor starts a watchdog. It
        // limits itself with a count of polls.
        isTimeOut = false;

        errCode = 0;
        final byte[] sendData = StringToBytes(strSendData);
        if (sendData == null) {
            return new byte[1];
        }
        byte[] recvData = null;
        byte[] data = null;
        byte[] frame = null;
        int times = 0;
        int availableDataLength = 0;
        int prePackDataLength = 0;
        new Thread() {
            @Override
            public void run() {
                try {
                    mmOutStream.write(packSendBuf(sendData));
                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();

        try {
            // The pause is 1 s here rather than 200 ms before polling starts.
            Thread.sleep(1000);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        times = 0;
        // isCancer is raised again so that a command still waiting gives up. The flag also acts as
        // this loop's own exit: setCancer(false) from another thread makes the loop end and return
        // a null frame.
        isCancer = true;
        // Up to 10 passes, 500 ms apart whenever nothing is waiting, so with no answer this
        // returns a null frame roughly 6 s after it is called.
        while (times < 10) {
            if (!isCancer) {
                break;
            }
            try {
                if (mmInStream == null) {
                    errCode = 1;
                    errMsg = String.valueOf(5);
                    return new byte[1];
                }
                availableDataLength = mmInStream.available();

            } catch (NullPointerException e) {
                errCode = 1;
                errMsg = String.valueOf(5);
                return new byte[1];
            } catch (IOException e) {
                errCode = 1;
                errMsg = String.valueOf(5);
                return new byte[1];
            } catch (Exception e) {
                e.printStackTrace();
                errCode = 1;
                errMsg = String.valueOf(5);
                return new byte[1];
            }
            if (availableDataLength == 0) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                data = new byte[1024];
                try {
                    if (mmInStream == null) {
                        errCode = 1;
                        errMsg = String.valueOf(5);
                        isStop = true;
                        return new byte[1];
                    }
                    prePackDataLength = mmInStream.read(data, 0, data.length);

                } catch (NullPointerException e) {
                    errCode = 1;
                    errMsg = String.valueOf(5);
                    return new byte[1];
                } catch (IOException e) {
                    errCode = 1;
                    errMsg = String.valueOf(5);
                    return new byte[1];
                } catch (Exception e) {
                    e.printStackTrace();
                    errCode = 1;
                    errMsg = String.valueOf(5);
                    return new byte[1];
                }
                if (prePackDataLength != -1) {
                    frame = new byte[prePackDataLength];
                    LogUtil.logWithInfo("第1包数据长度:" + prePackDataLength, "e", Thread.currentThread().getStackTrace());
                    System.arraycopy(data, 0, frame, 0, prePackDataLength);

                    // If the first chunk does not end with 0x03 in its second-to-last byte, chunks
                    // are read until one longer than a single byte has 0x03 there. Testing for a
                    // one-byte chunk first keeps index -1 from being read.
                    if (frame[prePackDataLength - 2] != 0x03) {
                        LogUtil.logWithInfo("分包接收1", "e", Thread.currentThread().getStackTrace());
                        byte[] retData = readBluetoothBuf();
                        if (retData == null) {
                            LogUtil.logWithInfo(errMsg, "e", Thread.currentThread().getStackTrace());
                            return new byte[1];
                        }
                        frame = Util.concat(frame, retData);
                        LogUtil.logWithInfo("第2包数据长度:" + retData.length, "e", Thread.currentThread().getStackTrace());
                        int index = 2;
                        while (retData.length == 1 || retData[retData.length - 2] != 0x03) {
                            LogUtil.logWithInfo("分包接收" + index, "e", Thread.currentThread().getStackTrace());
                            ++index;
                            retData = readBluetoothBuf();
                            if (retData == null) {
                                LogUtil.logWithInfo(errMsg, "e", Thread.currentThread().getStackTrace());
                                return new byte[1];
                            }
                            LogUtil.logWithInfo("第" + (index + 1) + "包数据长度:" + retData.length, "e", Thread.currentThread().getStackTrace());
                            frame = Util.concat(frame, retData);
                        }
                    }
                    break;

                } else {

                    errCode = 1;
                    errMsg = String.valueOf(5);
                    return new byte[1];
                }
            }
            times++;
        }
        errCode = 0;
        errMsg = String.valueOf(5);
        recvData = frame;

        return recvData;
    }

    /**
     * One blocking read of up to 1024 bytes, returned cut to the exact count. Every failure, end
     * of stream included, returns null with errCode 1 and errMsg "5", and callers test for that
     * null.
     */
    private byte[] readBluetoothBuf() {
        byte[] data = new byte[1024];
        int dataLength;
        try {
            if (mmInStream == null) {
                errCode = 1;
                errMsg = String.valueOf(5);
                return null;
            }
            dataLength = mmInStream.read(data, 0, data.length);

        } catch (NullPointerException e) {
            errCode = 1;
            errMsg = String.valueOf(5);
            return null;
        } catch (IOException e) {
            errCode = 1;
            errMsg = String.valueOf(5);
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            errCode = 1;
            errMsg = String.valueOf(5);
            return null;
        }
        if (dataLength != -1) {
            byte[] frame = new byte[dataLength];
            System.arraycopy(data, 0, frame, 0, dataLength);
            return frame;
        }
        errCode = 1;
        errMsg = String.valueOf(5);
        return null;
    }

    @SuppressLint("DefaultLocale")
    public static byte[] StringToBytes(String hexString) {

        // The input is upper-cased and trimmed. Odd length, or any character outside 0-9 and A-F,
        // returns null; the callers read null as "nothing to send". For example, "0a30" gives
        // {0x0A, 0x30}.
        hexString = hexString.toUpperCase().trim();
        if ((hexString.length() % 2) != 0) {
            return null;
        }
        byte[] retData = new byte[hexString.length() / 2];
        int int_ch;  // 两位16进制数转化后的10进制数
        char hex_char1;  // 两位16进制数中的第一位(高位*16)
        int int_ch1;
        char hex_char2;  // 两位16进制数中的第二位(低位)
        int int_ch2;
        for (int i = 0; i < hexString.length(); i++) {
            hex_char1 = hexString.charAt(i);
            if (hex_char1 >= '0' && hex_char1 <= '9') {
                int_ch1 = (hex_char1 - 48) * 16;   // '0' 的 ASCII 为 48
            } else if (hex_char1 >= 'A' && hex_char1 <= 'F') {
                int_ch1 = (hex_char1 - 55) * 16; // 'A' 的 ASCII 为 65
            } else {
                return null;
            }
            // The loop index moves twice per pass, once here and once in the for header. After
            // this increment i points at the second digit, so i / 2 is still the index of the
            // pair; for the pair at 0 and 1, i is 1 and i / 2 is 0.
            hex_char2 = hexString.charAt(++i);
            if (hex_char2 >= '0' && hex_char2 <= '9') {
                int_ch2 = (hex_char2 - 48); // '0' 的 ASCII 为 48
            } else if (hex_char2 >= 'A' && hex_char2 <= 'F') {
                int_ch2 = hex_char2 - 55; // 'A' 的 ASCII 为 65
            } else {
                return null;
            }
            int_ch = int_ch1 + int_ch2;
            retData[i / 2] = (byte) int_ch;// 将转化后的数放入Byte里
        }
        return retData;
    }

    public byte[] packSendBuf(byte[] sendData) {
        int index = 0;
        // The frame is 0x02, two length bytes, the payload, 0x03 and one check byte, which is
        // always payload length plus 5.
        int bufLength = sendData.length + 5;
        int packDataLength = sendData.length;

        byte[] sendBuf = new byte[bufLength];

        sendBuf[index++] = 0x02;

        // The length bytes are chosen in one of three ways. For versions ChkVer rejects, and for
        // payloads whose third byte is below 0x30, the decimal digits of the length go through
        // Util.hexString2Bytes. Payloads shorter than 3 bytes get 0x00 and Util.getNumLow. The
        // rest get Util.getNumHigh and getNumLow. For example, "0A30A002..." has third byte 0xA0
        // and takes the last way.
        if (!ChkVer(version_vi218)) {
            byte[] bLength = Util.hexString2Bytes(packDataLength + "");
            if (bLength.length < 2) {
                sendBuf[index++] = 0x00;
                sendBuf[index++] = bLength[0];
            } else {
                sendBuf[index++] = bLength[0];
                sendBuf[index++] = bLength[1];
            }
        } else {
            if (sendData.length < 3) {
                sendBuf[index++] = 0x00;
                sendBuf[index++] = Util.getNumLow(sendData.length);
            } else {
                // Adding 256 undoes Java's signed byte, so 0xA0 compares as 160 instead of -96.
                int temp = sendData[2];
                if (temp < 0) {
                    temp += 256;
                }
                if (temp < 0x30) {

                    byte[] bLength = Util.hexString2Bytes(packDataLength + "");
                    if (bLength.length < 2) {
                        sendBuf[index++] = 0x00;
                        sendBuf[index++] = bLength[0];
                    } else {
                        sendBuf[index++] = bLength[0];
                        sendBuf[index++] = bLength[1];
                    }

                } else {
                    sendBuf[index++] = Util.getNumHigh(packDataLength);
                    sendBuf[index++] = Util.getNumLow(packDataLength);
                }
            }
        }
        System.arraycopy(sendData, 0, sendBuf, index, packDataLength);
        index += packDataLength;

        sendBuf[index++] = 0x03;
        // lrcData has room for exactly index - 1 bytes (two length bytes, the payload and 0x03),
        // so it holds every byte after the leading 0x02. The check byte then goes in the last
        // slot, which also completes the frame at its planned length.
        byte[] lrcData = new byte[packDataLength + 4];
        System.arraycopy(sendBuf, 1, lrcData, 0, index - 1);

        sendBuf[index] = calcLRC(lrcData, index - 1);
        index++;
        return sendBuf;
    }

    /**
     * XORs the first SendLen bytes. For example, {0x00, 0x04, 0x0A, 0x03} gives 0x04, then 0x0E,
     * then 0x0D. A null buffer or a zero length returns 0.
     */
    byte calcLRC(byte[] SendBuf, int SendLen) {
        int lrc = 0x00;
        if (SendBuf == null || SendLen == 0) {
            return 0;
        }

        for (int i = 0; i < SendLen; i++) {
            lrc ^= SendBuf[i];
        }
        return (byte) lrc;
    }

    /**
     * Follows link events only for devices whose name starts with "Vi218" and contains 'S'.
     * Devices named with the "B-Vi218" prefix, which openBlue() also accepts, do not pass this
     * test, so their link changes leave ConnectState as it is.
     */
    private class BlueToothReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Actions that carry no device give null here, which is why each branch tests device
            // first.
            BluetoothDevice device = intent.getParcelableExtra(
                    BluetoothDevice.EXTRA_DEVICE);
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {

            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                if (device != null && device.getName() != null && device.getName().startsWith("Vi218") && (device.getName().contains("S"))) {
                    States.ConnectState = true;
                }
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {

            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                if (device != null && device.getName() != null && device.getName().startsWith("Vi218") && (device.getName().contains("S"))) {
                    Log.e("ACTION_ACL_DISCONNECTED", "ACTION_ACL_DISCONNECTED");
                    States.ConnectState = false;
                    // stopdevice closes the streams, so a sendMessage still polling fails on its
                    // next available() or read() and returns the failure marker with code 5.
                    stopdevice();
                }
            }
        }
    }

    @Override
    public String getEncryptMainKey(String input) {

        String strSendData = "";

        this.isRuning = true;

        // input is not used; the fixed command asks the device for the data that
        // parseEncryptMainKey then reads.
        strSendData = "0A301601";

        byte[] receiveData = null;
        receiveData = sendMessage(strSendData, null);
        this.isRuning = false;

        if (receiveData != null && receiveData.length > 1) {
            return parseEncryptMainKey(receiveData);
        } else {
            return "fail:" + errMsg;
        }
    }

    private String parseEncryptMainKey(byte[] data) {
        // On success, data[7] bytes starting at byte 8 come back as hex. On error, byte 7 of 1 or
        // 2 gives codes 14 or 15, and anything else gives 5.
        if (data[3] == 0x0A) {
            int len0 = data[7];
            byte[] encryptMainKey = new byte[len0];
            System.arraycopy(data, 8, encryptMainKey, 0, len0);
            String strencryptMainKey = Util.bytesToHexString(encryptMainKey);
            return strencryptMainKey;
        } else if (data[7] == 1) {
            return "fail:" + 14;
        } else if (data[7] == 2) {
            return "fail:" + 15;
        } else {
            return "fail:" + 5;
        }
    }

    @Override
    public String getCheckValue() {

        String strSendData = "";
        this.isRuning = true;
        strSendData = "0A301103";
        byte[] recvData = null;
        recvData = sendMessage(strSendData, null);

        this.isRuning = false;

        if (recvData != null && recvData.length > 1) {
            Log.e("getCheckValue", Util.bytesToHexString(recvData));
            if (recvData[3] == 0x0A) {
                String data = Util.bytesToHexString(recvData);
                // Hex characters 14 to 29 are reply bytes 7 to 14, so exactly 8 bytes come back as
                // 16 hex digits. This assumes the reply is at least 15 bytes long.
                return data.substring(14, 30);

            } else {
                return "fail:" + 5;
            }
        } else {
            return "fail:" + errMsg;
        }
    }

    @Override
    public String updateMainKey(String newMainKey, String checkMainKey) {

        String strSendData = "";
        this.isRuning = true;
        // Both arguments are added as they are, with no length field or check. A reply with 0x11
        // at byte 7 means success, and every other value becomes "fail:5".
        strSendData = "0A301102" + newMainKey + checkMainKey;
        Log.e("strSendData", strSendData.length() + "");
        byte[] recvData = null;
        recvData = sendMessage(strSendData, null);
        this.isRuning = false;
        if (recvData != null && recvData.length > 1) {
            if (recvData[7] == 0x11) {
                return "更新成功";
            } else {
                return "fail:" + 5;
            }
        } else {
            return "fail:" + errMsg;
        }
    }

    public void changeBankName(String bankname) {

        String hexname = null;
        try {
            // If GBK is not supported, hexname stays null and the command ends in the text "null".
            // StringToBytes then rejects 'N', so nothing is sent. The reply, or the failure
            // marker, is thrown away either way.
            hexname = Util.bytesToHexString(bankname.trim().getBytes("gbk"));
        } catch (UnsupportedEncodingException e) {
            // hexname stays null
        }

        String strSendData = "0A300801";

        // The "00" after the name adds a terminating zero byte to the text.
        sendMessage(strSendData + hexname + "00", null);

    }

    public String getBankCardInfo1_0(byte[] data) {
        String cardno = "";
        String cardinfo = "";
        String strAccountSerialNo = "";
        String sField = "";
        // A 0x0A at byte 3 with byte 7 equal to 0 and byte 8 below 12 takes the layout below;
        // every other good reply goes to parseMsrCard. The result is
        // cardno|field|0000|track|0000|serial|0.
        if (data[3] == 0x0A) {
            if (data[7] == 0) {
                if (data[8] < 12) {
                    int bCardInfoLen = data[9];
                    // A length above 20 means bytes 10 onward hold track text. Its trailing zero
                    // bytes are cut off, and the card number is the part before the first '=', '^'
                    // or 'D'. The two-byte field length sits right after the track, at 10 + len
                    // and 11 + len, and the field follows from 12 + len.
                    if (bCardInfoLen > 20) {
                        byte[] bCardInfo = new byte[bCardInfoLen];
                        System.arraycopy(data, 10, bCardInfo, 0, bCardInfo.length);
                        cardinfo = new String(
                                bCardInfo, 0, getTwoMagneticTrackLen(bCardInfo));
                        int len = getCardLength(bCardInfo);

                        byte[] bCardno = new byte[len];
                        System.arraycopy(bCardInfo, 0, bCardno, 0, len);
                        cardno = new String(bCardno, 0, bCardno.length);
                        byte fieldLen1 = data[9 + bCardInfoLen + 1];
                        byte fieldLen2 = data[9 + bCardInfoLen + 2];
                        int v = Util.byte2int2(new byte[] {fieldLen1, fieldLen2});
                        byte[] bField = new byte[v];
                        System.arraycopy(data, 9 + bCardInfoLen + 3, bField, 0, bField.length);
                        sField = Util.bytesToHexString(bField);
                    } else {
                        // A length of 20 or less means bytes 10 onward hold the card number
                        // itself. A length byte and the track follow, with the track given as hex.
                        // The field is everything after the track except the reply's last two
                        // bytes: for a total length T it is T - (11 + len + twolen) - 2 bytes.
                        byte[] acno = new byte[bCardInfoLen];
                        System.arraycopy(data, 10, acno, 0, acno.length);
                        cardno = new String(acno, 0, acno.length);
                        int twolen = data[10 + bCardInfoLen];
                        byte[] two = new byte[twolen];
                        System.arraycopy(data, 11 + bCardInfoLen, two, 0, two.length);
                        cardinfo = Util.bytesToHexString(two);
                        int v = data.length - 9 - bCardInfoLen - twolen - 4;
                        byte[] bField = new byte[v];
                        System.arraycopy(data, 9 + bCardInfoLen + twolen + 2, bField, 0, bField.length);
                        sField = Util.bytesToHexString(bField);
                    }
                } else {
                    String accountdata = parseMsrCard(data); //磁条卡
                    return accountdata;
                }
            } else {
                String accountdata = parseMsrCard(data);//磁条卡
                return accountdata;
            }
            // The serial number is the two hex characters after the tag "5F3401" in the field. If
            // the tag is missing, indexOf gives -1 and the characters at positions 5 and 6 are
            // taken instead.
            if (sField != null) {
                int index = sField.indexOf("5F3401");
                strAccountSerialNo = sField.substring(index + 6, index + 8);
            } else {
                strAccountSerialNo = "01";
            }
            String accountdata =
                    cardno + "|" + sField + "|" + "0000" + "|" + cardinfo + "|" + "0000" + "|"
                            + strAccountSerialNo + "|" + "0";
            return accountdata;

        } else {
            return parseError(data);
        }
    }

    /**
     * Returns the position of the first zero byte, or the full length if there is none, so that
     * padding after the track is not decoded as text.
     */
    private int getTwoMagneticTrackLen(byte[] bTrackData) {
        for (int i = 0; i < bTrackData.length; i++) {
            if (bTrackData[i] == 0) {
                return i;
            }
        }
        return bTrackData.length;
    }

    private String parseMsrCard(byte[] data) {
        String firstCardInfo = "0000";
        String cardno = "0000";
        String cardinfo = "0000";
        String thirdInfo = "0000";
        // Reads three fields, each with its length in front. The first has its length at byte 7
        // and data from 8. The second has its length at 8 + l1 and data from 9 + l1. The third has
        // its length at 9 + l1 + l2 and data from 10 + l1 + l2. For example, with l1 = 0 and l2 =
        // 37 the second field is bytes 9 to 45 and the third length is byte 46.
        byte firstLen1 = data[7];
        if (firstLen1 != 0) {

            byte[] bFirstCardInfo = new byte[firstLen1];
            System.arraycopy(data, 8, bFirstCardInfo, 0, bFirstCardInfo.length);
            firstCardInfo = new String(bFirstCardInfo, 0, bFirstCardInfo.length);
        }
        byte bCardInfoLen = data[8 + firstLen1];
        int cardInfoLen = bCardInfoLen;

        byte[] bCardInfo = new byte[cardInfoLen];

        System.arraycopy(data, 9 + firstLen1, bCardInfo, 0, bCardInfo.length);
        cardinfo = new String(bCardInfo, 0, bCardInfo.length);
        Log.e("cardinfocardinfotiao", cardinfo);
        Log.d("Vi218", bCardInfoLen + "=========" + "0" + "=========>>>" + Util.bytesToHexString(
                bCardInfo));
        // The card number is cut from the second field up to its first '=', '^' or 'D'. Empty
        // first and third fields are shown as "0000", and the result is
        // cardno|0000|first|second|third|0000|1.
        int len = getCardLength(bCardInfo);

        byte[] bCardno = new byte[len];
        System.arraycopy(bCardInfo, 0, bCardno, 0, len);
        cardno = new String(bCardno, 0, bCardno.length);

        int bThirdLen = data[9 + firstLen1 + bCardInfoLen];
        if (bThirdLen > 0) {
            byte[] bThridInfo = new byte[bThirdLen];
            System.arraycopy(data, 10 + firstLen1 + bCardInfoLen, bThridInfo, 0, bThridInfo.length);
            Log.d("Vi218", bThirdLen + "=========" + 1 + "========>>>" + Util.bytesToHexString(
                    bThridInfo));
            thirdInfo = new String(bThridInfo, 0, bThridInfo.length);
        }
        Log.d(
                "Vi218", "========cid==========>>>"
                        + cardno + "|" + firstCardInfo + "|" + cardinfo + "|" + thirdInfo
        );
        String accountdata =
                cardno + "|" + "0000" + "|" + firstCardInfo + "|" + cardinfo + "|" + thirdInfo + "|"
                        + "0000" + "|" + "1";
        return accountdata;
    }

    /**
     * Command strings handed to msgExechange, which adds the byte length and the wrapper prefix.
     * open0015 sends the first three in order, open0016 sends the first and the fourth, and
     * getRandom sends the last.
     */
    private String SELECT_3F00 = "00A40000023F00";
    private String SELECT_1001 = "00A40000021001";
    private String READ_0015 = "00B095002B";
    private String READ_0016 = "00B0960000";
    private String RANDOM = "0084000004";

    /**
     * Maps the status byte of a failed card exchange to an external code; any byte not listed
     * becomes 1000.
     */
    private int parseEtcError(byte bt) {

        if (bt == (byte) 0x80) {
            return 1005;//数据长度错
        } else if (bt == (byte) 0x81) {
            return 1002;//取复位数据失败
        } else if (bt == (byte) 0x82) {
            return 1001;//无卡或卡片接触不良
        } else if (bt == (byte) 0x83) {
            return 1003;//型号不支持
        } else if (bt == (byte) 0x84) {
            return 1004;//数据包格式有错
        } else if (bt == (byte) 0x85) {
            return 4001;//返回数据格式有错
        } else if (bt == (byte) 0x13) {
            return 13;//数据校验错误
        }

        return 1000;//其它错误
    }

    public String open0015() {
        // openFile returns 11 only on success and sets type_flag. The three exchanges that follow
        // stop at the first "fail:" result, and the last one's payload is what comes back.
        int open = openFile();
        if (open != 11) {
            return "fail:" + open;
        }
        String msg = msgExechange(SELECT_3F00);
        if (msg.startsWith("fail:")) {
            return msg;
        }
        msg = msgExechange(SELECT_1001);
        if (msg.startsWith("fail:")) {
            return msg;
        }
        msg = msgExechange(READ_0015);
        return msg;
    }

    public String getRandom() {
        String msg = msgExechange(RANDOM);
        return msg;
    }

    /**
     * Unlike open0015 it does not call openFile first, so it relies on the type_flag and open
     * state left by an earlier open0015.
     */
    public String open0016() {
        String msg = msgExechange(SELECT_3F00);
        if (msg.startsWith("fail:")) {
            return msg;
        }
        msg = msgExechange(READ_0016);
        return msg;
    }

    /**
     * Set by openFile from byte 7 of its reply and placed in every msgExechange command; it stays
     * "00" until openFile succeeds.
     */
    private String type_flag = "00";

    public int openFile() {
        // The int 14 is added as the text "14", so the command sent is "0A30A0000214".
        String command = "0A30A000" + "02" + 14;
        byte[] receive = sendMessage(command, null);
        // A one-byte reply means sendMessage failed, and errMsg is returned as a number: 1 for a
        // timeout, 7 for isCancer, 5 for a stream failure.
        if (receive.length <= 1) {
            // 超时、取消或连接失败
            return Integer.parseInt(errMsg);
        }
        if (receive[3] == 0x0A) {
            if (receive[7] == 0x01) {
                type_flag = "01";
            } else {
                type_flag = "00";
            }
            return 11;
        } else {
            return parseEtcError(receive[7]);
        }
    }

    public String msgExechange(String data) {
        // The command's length in bytes goes into four hex digits. For example, SELECT_3F00 has 14
        // characters, which is 7 bytes, giving "0007". The command sent is "0A30A002", then
        // type_flag, then that length, then the data.
        int length = data.length() / 2;
        String len = Integer.toHexString(length);
        if (len.length() % 4 == 1) {
            len = "000" + len;
        } else if (len.length() % 4 == 2) {
            len = "00" + len;
        } else if (len.length() % 4 == 3) {
            len = "0" + len;
        }
        String send = "0A30A002" + type_flag + len + data;
        byte[] receive = sendMessage(send, null);
        if (receive.length <= 1) {
            return "fail:" + errMsg;
        }
        if (receive[3] == 0x0b) {
            return "fail:" + parseEtcError(receive[7]);
        }
        String receives = Util.bytesToHexString(receive);
        Log.e("receive", "------------------------------" + receives.substring(
                receives.length() - 8, receives.length() - 4));
        // The four hex characters just before the last two bytes are the status word. "9000" is
        // success: bytes 8 and 9 give the length of the answer with its status, and 2 means only
        // the status came back. Otherwise, (length - 2) bytes starting at byte 10 are returned as
        // hex; for example, a length of 45 gives 86 characters.
        if (receives.substring(receives.length() - 8, receives.length() - 4).equals("9000")) {
            int len0 = receive[8];
            int len1 = receive[9];
            int len2 = len0 * 256 + len1;
            Log.e("", "length--------------------" + len2);
            if (len2 == 2) {
                return "9000";
            } else {
                return receives.substring(20, 20 + len2 * 2 - 4);
            }
        } else {
            // On failure the status is read from bytes 10 and 11, the start of the answer; for a
            // reply that carries only a status word, these are the same two bytes as the end test
            // above. A status beginning with "61" sends "00C00000" plus the second status byte as
            // another exchange and returns its result, repeating for as long as the device keeps
            // answering that way.
            String error = receives.substring(20, 24);
            Log.e("error", "etc error----------------" + error);
            if (error.startsWith("61")) {
                String msg = msgExechange("00C00000" + error.substring(2));
                return msg;
            } else if (error.equals("6700")) {
                return "fail:9001";
            } else if (error.equals("6983")) {
                return "fail:9002";
            } else if (error.equals("6988")) {
                return "fail:9003";
            } else if (error.equals("6A82")) {
                return "fail:9004";
            } else if (error.equals("9302")) {
                return "fail:9005";
            } else if (error.equals("6B00")) {
                return "fail:9006";
            } else if (error.equals("9303")) {
                return "fail:9007";
            } else if (error.equals("9401")) {
                return "fail:9008";
            } else if (error.equals("9403")) {
                return "fail:9009";
            } else if (error.equals("9406")) {
                return "fail:9010";
            } else if (error.startsWith("63C")) {
                return "fail:9011";
            } else if (error.equals("6A81")) {
                return "fail:9012";
            } else if (error.equals("6984")) {
                return "fail:9013";
            } else if (error.equals("9403")) {
                return "fail:9014";
            } else if (error.equals("6982")) {
                return "fail:9015";
            } else if (error.equals("6581")) {
                return "fail:9016";
            } else if (error.equals("6A86")) {
                return "fail:9017";
            }
            return "fail:1000";
        }

    }

    public void closeElec() {
        // The reply is only logged; nothing reports to the caller whether the command was
        // accepted.
        String str = "0A30A001" + "02";
        byte[] receive = sendMessage(str, null);
        Log.e("close", Util.bytesToHexString(receive));
    }

    @Override
    public String getPublickeySM2(String input) {
        // input is not used. On success, data[7] bytes starting at byte 8 come back as hex; other
        // replies go to parseError.
        String strSendData = "0A30B100";
        byte[] receive = null;
        this.isRuning = true;
        receive = sendMessage(strSendData, null);
        this.isRuning = false;

        if (receive != null && receive.length > 1) {
            if (receive[3] == 0x0A) {
                int len = receive[7];
                byte[] bpublickey = new byte[len];
                System.arraycopy(receive, 8, bpublickey, 0, len);
                String publickey = Util.bytesToHexString(bpublickey);
                return publickey;
            } else {
                return parseError(receive);
            }
        } else {
            return "fail:" + errMsg;
        }
    }

    @Override
    public String writeWorkkeySM4(String key) {
        String length;
        String strSendData;
        byte[] receive = null;
        // The length counts bytes and is given as two hex digits: a 16-byte key (32 characters)
        // gives "10", and an 8-byte key gives "08". A key longer than 255 bytes gives three
        // digits. A reply with 0x11 at byte 7 means success.
        int len = key.length() / 2;
        if (len < 16) {
            length = "0" + Integer.toHexString(len);
        } else {
            length = Integer.toHexString(len);
        }
        strSendData = "0A30B103" + length + key;
        isRuning = true;
        receive = sendMessage(strSendData, null);
        isRuning = false;
        if (receive != null && receive.length > 1) {
            if (receive[7] == 0x11) {
                return "写入成功";
            } else {
                return parseKeyError(receive);
            }
        } else {
            return "fail:" + errMsg;
        }
    }

    @Override
    public String writeMainkeySM4(String key) {
        String strSendData;
        byte[] receive = null;
        String length;
        // 长度为密钥的字节数, 与写工作密钥相同
        int len = key.length() / 2;
        if (len < 16) {
            length = "0" + Integer.toHexString(len);
        } else {
            length = Integer.toHexString(len);
        }
        // Same length rule and success test as writeWorkkeySM4; only the command differs.
        strSendData = "0A30B106" + length + key;
        isRuning = true;
        receive = sendMessage(strSendData, null);
        isRuning = false;
        if (receive != null && receive.length > 1) {
            if (receive[7] == 0x11) {
                return "写入成功";
            } else {
                return parseKeyError(receive);
            }
        } else {
            return "fail:" + errMsg;
        }
    }

    @Override
    public String getPwdSM4(String cardNum) {
        if (this.isCancer) {
            return "fail:" + 7;
        }
        String strSendData = "";

        this.isRuning = true;


        // Builds the card-number part the same way as getSM2Pwd, with two hex digits for the
        // character count and then the ASCII bytes as hex, behind this method's own command.
        String cardNumlength = Integer.toHexString(cardNum.length());

        if (cardNumlength.length() == 1) {
            cardNumlength = "0" + cardNumlength;
        }
        strSendData = "0A30B104"+"FFFF"+"1406" + cardNumlength + Util.bytesToHexString(cardNum.getBytes());

        byte[] recvData = null;
        recvData = sendMessage(strSendData, null);
        this.isRuning = false;
        if (recvData != null && recvData.length > 1) {
            // The lower-case 0x0a is the same value as 0x0A used elsewhere. data[7] bytes starting
            // at byte 8 come back as hex.
            if (recvData[3] == 0x0a) {
                int len = recvData[7];
                byte[] pin = new byte[len];
                System.arraycopy(recvData, 8, pin, 0, len);
                String pwd_sm4 = Util.bytesToHexString(pin);
                return pwd_sm4;
            } else {
                return parseError(recvData);
            }

        } else {
            return "fail:" + errMsg;
        }
    }

    @Override
    public String getMainKey() {
        String strSendData = null;
        byte[] recvData = null;
        this.isRuning = true;
        // A good reply returns data[7] bytes starting at byte 8 as hex; others go to parseError.
        strSendData = "0A300602";
        recvData = sendMessage(strSendData, null);
        this.isRuning = false;
        if (recvData != null && recvData.length > 1) {
            Log.e("recvDatass", recvData.length + "");
            if (recvData[3] == 0x0A) {
                int len0 = recvData[7];
                byte[] key = new byte[len0];
                System.arraycopy(recvData, 8, key, 0, len0);
                return Util.bytesToHexString(key);
            } else {
                return parseError(recvData);
            }
        } else {
            return "fail:" + errMsg;
        }
    }

    private boolean ChkVer(String version) {
        // Accepts a version when the character just before the first '.' is '1', or when it is
        // exactly the default "StandardApp_V2.00". For example, "StandardApp_V1.05" passes,
        // "StandardApp_V2.00" passes only by equality, and "StandardApp_V3.00" fails. The string
        // must contain a '.' that is not its first character, or charAt throws.
        Boolean b = checkVersion(version);
        if (!b) {
            if (version.equals("StandardApp_V2.00")) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    private boolean checkVersion(String str) {
        int index = str.indexOf(".");
        String v = String.valueOf(str.charAt(index - 1));
        return v.equals("1");
    }

    public String getVersion_vi218() {
        return version_vi218;
    }

    /**
     * The new value takes effect for the next frame built and the next reply put back together,
     * because packSendBuf and sendMessage read it on every call.
     */
    public void setVersion_vi218(String version_vi218) {
        this.version_vi218 = version_vi218;
    }

    @Override
    public String getEncryptString3Des(String pan) {
        if (this.isCancer) {
            return "fail:" + 7;
        }
        String strSendData = "";

        this.isRuning = true;


        // Same card-number layout as getSM2Pwd, with "FFFF" and "1406" in front of the length,
        // behind this method's own command.
        String cardNumlength = Integer.toHexString(pan.length());

        if (cardNumlength.length() == 1) {
            cardNumlength = "0" + cardNumlength;
        }

        strSendData = "0A302401" + "FFFF"+"1406" + cardNumlength + Util.bytesToHexString(pan.getBytes());

        byte[] recvData = null;
        recvData = sendMessage(strSendData, null);

        this.isRuning = false;

        if (recvData != null && recvData.length > 1) {
            return getEncryptString3DesByBytes(recvData);
        } else {
            return "fail:" + errMsg;
        }
    }

    public String getBankCardInfo2_0(byte[] data) {
        String cardno = "";

        if (data[3] == 0x0A) {
            // With byte 7 equal to 0, the card number's length is at byte 9 and the number starts
            // at byte 10. The track length follows at 10 + n and the track at 11 + n. The two-byte
            // field length sits at 11 + n + t and 12 + n + t, and the field follows from 13 + n +
            // t.
            if (data[7] == 0) {
                int bCardnoLen = data[9];
                byte[] bCardno = new byte[bCardnoLen];
                System.arraycopy(data, 10, bCardno, 0, bCardnoLen);
                cardno = new String(bCardno, 0, bCardno.length);

                int bCardInfoLen = data[9 + bCardnoLen + 1];
                byte[] bCardInfo = new byte[bCardInfoLen];
                System.arraycopy(data, 9 + bCardnoLen + 1 + 1, bCardInfo, 0, bCardInfo.length);
                String cardinfo = new String(
                        bCardInfo, 0, getTwoMagneticTrackLen(bCardInfo));
                // A track whose text does not start with the card number is replaced by the first
                // 48 hex characters of its raw bytes, which needs at least 24 bytes.
                if (!cardinfo.startsWith(cardno)) {
                    cardinfo = Util.bytesToHexString(bCardInfo).substring(0, 48);
                }

                byte fieldLen1 = data[9 + bCardnoLen + 1 + bCardInfoLen + 1];
                byte fieldLen2 = data[9 + bCardnoLen + 1 + bCardInfoLen + 2];
                int fieldLen = Util.byte2int2(new byte[] {fieldLen1, fieldLen2});
                byte[] bField = new byte[fieldLen];
                System.arraycopy(data, 9 + bCardnoLen + 1 + bCardInfoLen + 3, bField, 0,
                        bField.length);
                String sField = Util.bytesToHexString(bField);

                String strAccountSerialNo = "";
                if (sField != null) {
                    int index = sField.indexOf("5F3401");
                    strAccountSerialNo = sField.substring(index + 6, index + 8);
                } else {
                    strAccountSerialNo = "01";
                }
                String accountdata =
                        cardno + "|" + sField + "|" + "0000" + "|" + cardinfo + "|" + "0000" + "|"
                                + strAccountSerialNo + "|" + "0";
                return accountdata;
            } else {
                cardno = "0000";
                String firstInfo = "0000";
                String twoInfo = "0000";
                String thirdInfo = "0000";
                // Otherwise, four fields follow, each with its length in front, starting at byte
                // 7: card number, first, second and third. An empty field keeps "0000". For
                // example, with lengths n, f and s, the third field's length is at byte 10 + n + f
                // + s.
                int bCardnoLen = data[7];
                if (bCardnoLen != 0) {
                    byte[] bCardno = new byte[bCardnoLen];
                    System.arraycopy(data, 8, bCardno, 0, bCardnoLen);
                    cardno = new String(bCardno, 0, bCardno.length);
                }
                int firstInfoLen = data[7 + bCardnoLen + 1];
                if (firstInfoLen != 0) {
                    byte[] bfirstInfo = new byte[firstInfoLen];
                    System.arraycopy(data, 7 + bCardnoLen + 2, bfirstInfo, 0, firstInfoLen);
                    firstInfo = new String(bfirstInfo, 0, bfirstInfo.length);

                }
                int twoInfoLen = data[7 + bCardnoLen + 1 + firstInfoLen + 1];
                if (twoInfoLen != 0) {
                    byte[] btwoInfo = new byte[twoInfoLen];
                    System.arraycopy(data, 7 + bCardnoLen + 1 + firstInfoLen + 2, btwoInfo, 0,
                            btwoInfo.length);
                    twoInfo = new String(btwoInfo, 0, btwoInfo.length);
                    if (!twoInfo.startsWith(cardno)) {
                        twoInfo = Util.bytesToHexString(btwoInfo);
                    }
                }
                Log.e("二磁道", twoInfo);
                int thirdInfoLen =
                        data[7 + bCardnoLen + 1 + firstInfoLen + 1 + twoInfoLen + 1];
                if (thirdInfoLen != 0) {
                    byte[] bthirdInfo = new byte[thirdInfoLen];
                    System.arraycopy(data, 7 + bCardnoLen + 1 + firstInfoLen + 1 + twoInfoLen + 2,
                            bthirdInfo, 0, bthirdInfo.length);
                    thirdInfo = new String(bthirdInfo, 0, bthirdInfo.length);
                    // The third field is switched to hex by testing the second field's text, not
                    // its own, so both follow the same card-number check.
                    if (!twoInfo.startsWith(cardno)) {
                        thirdInfo = Util.bytesToHexString(bthirdInfo);
                    }
                    Log.e("三磁道", Util.bytesToHexString(bthirdInfo));
                }
                String accountdata =
                        cardno + "|" + "0000" + "|" + firstInfo + "|" + twoInfo + "|" + thirdInfo
                                + "|" + "0000" + "|" + "1";
                return accountdata;
            }
        } else {
            return parseError(data);
        }
    }

    private String getEncryptString3DesByBytes(byte[] data) {

        if (data[3] == 0x0A) {
            // If byte 7 is between 1 and 7, only that number is returned. Otherwise the reply from
            // byte 8, minus its last two bytes, is returned as hex behind "16". For example, a
            // 30-byte reply gives "16" plus bytes 8 to 27 as 40 hex digits.
            if (data[7] < 8 && data[7] > 0) {
                int len = data[7];
                return len + "";
            } else {
                byte[] pin = new byte[data.length - 10];
                System.arraycopy(data, 8, pin, 0, data.length - 10);
                return 16 + Util.bytesToHexString(pin);
            }

        } else {
            return parseError(data);
        }
    }
}
