package com.welbera.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.beltavex.f6api.F6CardState;
import com.beltavex.f6api.F6DeviceObj;
import com.beltavex.f6api.F6Error;
import com.beltavex.f6api.F6RetainBinState;
import com.beltavex.f6api.F6SupplyBinState;
import com.melvitix.jsunion.common.peripheral.IFunction;
import com.melvitix.jsunion.common.peripheral.Task;
import com.welbera.interfaces.defined.WelberaBankOperation;
import com.welbera.interfaces.implement.Vi218;
import com.welbera.middleware.emvl2lib.EmvStartProcessParam;
import com.welbera.smartposapi.emv2.AsyncEmvCallback;
import com.welbera.smartposapi.emv2.EmvL2;
import com.welbera.smartposapi.util.EmvLibDateUtil;
import com.welbera.smartposapi.util.EmvLibStringUtil;
import com.welbera.utils.LogUtil;
import com.welbera.utils.base.ByteUtil;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;

public class WelberaPeripheral implements IFunction {

    private static final String TAG = WelberaPeripheral.class.getSimpleName();
    private static final String KEY_OPERATE = "operate";
    private static final String KEY_ERROR_CODE = "errorCode";
    private static final String KEY_ERROR_MSG = "errorMsg";
    private static final String KEY_APDU_ERROR_CODE = "apduErrorCode";
    private static final String KEY_APDU_ERROR_MSG = "apduErrorMsg";

    /**
     * Each queue holds at most one task, so a second task offered while one is still waiting is
     * rejected by add() and dropped in addTask rather than queued behind it.
     */
    protected static final ArrayBlockingQueue<Task> taskQueue = new ArrayBlockingQueue<Task>(1);
    /**
     * Card machine operations have their own single-slot queue and dispatcher, so they neither
     * wait behind nor block tasks on the general queue.
     */
    protected static final ArrayBlockingQueue<Task> taskQueueForCardMachine = new ArrayBlockingQueue<Task>(1);

    protected Handler handler;
    private Context context;
    private TaskDispatcher mTaskDispatcher;

    private TaskDispatcherForCardMachine mTaskDispatcherForCardMachine;

    /**
     * The task queues are static and shared by all instances, so constructing a new instance
     * clears tasks queued by earlier ones. Each dispatcher is started only if its thread is not
     * already alive, which assumes getInstance returns a shared thread.
     */
    public WelberaPeripheral(Context context) {
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
        //清理任务队列
        taskQueue.clear();
        taskQueueForCardMachine.clear();
        mTaskDispatcherForCardMachine = TaskDispatcherForCardMachine.getInstance(taskQueueForCardMachine, this, handler);
        mTaskDispatcher = TaskDispatcher.getInstance(taskQueue, this, handler);

        if (mTaskDispatcherForCardMachine != null && !mTaskDispatcherForCardMachine.isAlive()) {
            mTaskDispatcherForCardMachine.start();
        }

        if (mTaskDispatcher != null && !mTaskDispatcher.isAlive()) {
            mTaskDispatcher.start();
        }
    }

    /**
     * This constructor neither clears nor starts the card machine queue and dispatcher, so card
     * machine tasks added through it are only run if another instance has already started that
     * dispatcher.
     */
    public WelberaPeripheral(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        //清理任务队列
        taskQueue.clear();
        mTaskDispatcher = TaskDispatcher.getInstance(taskQueue, this, handler);

        if (mTaskDispatcher != null && !mTaskDispatcher.isAlive()) {
            mTaskDispatcher.start();
        }
    }

    /**
     * A Bluetooth link is opened to the first bonded device the adapter returns, so with several
     * paired devices the chosen one depends on set order. The cancel flag is cleared before and
     * after the command, so a cancel set during the command does not carry over to the next one.
     */
    private void sendCommand(Task task) {
        boolean isOpen = false;
        WelberaBankOperation bankOperation = getOperation();
        setCancel(false);
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on devices without Bluetooth, which makes this line
        // throw.
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        // 取第一个已配对设备
        if (pairedDevices.iterator().hasNext()) {
            // 取得已配对设备之 address ( 每个 Bluetooth Device 都会有唯一的 address )
            BluetoothDevice mDevice = pairedDevices.iterator().next();
            String address = mDevice.getAddress();
            isOpen = bankOperation.openBlue(address);
        }
        if (isOpen) {
            try {
                String data = bankOperation.sendCommand(task);
                // A reply starting with "fail:" is an error whose code is parsed from that string.
                // Every other reply is delivered unchanged as "data".
                if (data.startsWith("fail:")) {
                    Bundle extras = new Bundle();
                    int errorCode = getErrorCodeFromErrorStr(data);
                    extras.putInt(KEY_ERROR_CODE, errorCode);
                    deliverResult(task, extras, Result.ERROR);
                } else {
                    Bundle extras = new Bundle();
                    extras.putString("data", data);
                    deliverResult(task, extras, Result.SUCCEED);
                }
            } catch (Exception e) {
                callbackOperationFail(task);
            }
        } else {
            Bundle extras = new Bundle();
            // Error code 2 is reported when there is no bonded device or the link failed to open.
            extras.putInt(KEY_ERROR_CODE, 2);
            deliverResult(task, extras, Result.ERROR);
        }
        // 重置取消标志
        setCancel(false);
    }

    @Override
    public void addTask(Task task) {
        try {
            // Card machine operations go to their own queue, and every other operation, including
            // a null operate, goes to the general queue. A null operate makes the switch throw
            // NullPointerException, which is not caught here.
            switch (task.operate) {
                case CardMachineConnect:
                case CardMachineDisconnect:
                case CardMachineGetBluetoothName:
                case CardMachineReadCrad:
                case CardMachineReadCrad_4:
                case CardMachineEject:
                case CardMachineEject_12S:
                case CardMachineRetain:
                case CardMachineRetain_4:
                case CardMachineGetCardState:
                case CardMachineGetSupplyBinState:
                case CardMachineGetRetainBinState:
                case CardMachinePowerOn:
                case CardMachinePowerOff:
                    taskQueueForCardMachine.add(task);
                    break;
                default:
                    taskQueue.add(task);
            }

        } catch (IllegalStateException e) {
            // IllegalStateException is what ArrayBlockingQueue.add throws when its single slot is
            // full.
            LogUtil.e("info", "任务队列已满, 本次addTask无效");
        }
    }

    /**
     * Runs card machine tasks, which are taken from taskQueueForCardMachine. A task with a null
     * operate gets an ERROR result with a message. CardMachineEject_12S and CardMachineRetain_4
     * reach the default branch and get no result.
     */
    protected void performanceTaskForCardMachine(Task task) {
        try {
            if (task.operate == null) {
                Bundle extras = new Bundle();
                extras.putString("MSG", "未指定操作接口#2");
                deliverResult(task, extras, Result.ERROR);
                return;
            }

            // 打印本次操作
            LogUtil.i(TAG, "----------------------Start " + task.operate + "----------------------");

            switch (task.operate) {
                case CardMachineConnect:
                    cardMachineConnect(task);
                    break;
                case CardMachineDisconnect:
                    cardMachineDisconnect(task);
                    break;
                case CardMachineGetBluetoothName:
                    cardMachineGetBluetoothName(task);
                    break;
                case CardMachineReadCrad:
                    cardMachineReadCrad(task);
                    break;
                case CardMachineReadCrad_4:
                    cardMachineReadCardAgain(task);
                    break;
                case CardMachineEject:
                    cardmachineEject(task);
                    break;
                case CardMachineRetain:
                    cardMachineRetain(task);
                    break;
                case CardMachineGetCardState:
                    cardMachineGetCardState(task);
                    break;
                case CardMachineGetSupplyBinState:
                    cardMachineGetSupplyBinState(task);
                    break;
                case CardMachineGetRetainBinState:
                    cardMachineGetRetainBinState(task);
                    break;
                case CardMachinePowerOn:
                    cardMachinePowerOn(task);
                    break;
                case CardMachinePowerOff:
                    cardMachinePowerOff(task);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Any non-F6Error exception that escapes a handler, such as a runtime error from
            // cardMachineChipIo, ends up here.
            parseCommonResult(task, e);
        }
    }

    /**
     * Handles CardMachineReadCrad_4. An F6Error here is only printed, and no result is delivered
     * to the task.
     */
    private void cardMachineReadCardAgain(Task task) {

        try {
            F6DeviceObj obj = F6DeviceObj.instance;

            // Only a card at the front position is moved back to the read position. In any other
            // state the chip read is attempted as it is.
            if (obj.getCardState() == F6CardState.CardAtFrontPos) {
                obj.moveToReadPos();
            }
            cardMachineChipIo(task);
        } catch (F6Error e) {
            e.printStackTrace();
        }
    }

    /**
     * The F6Error handlers from here through cardmachineEject only print the error, so a failing
     * task receives no result.
     */
    private void cardMachinePowerOff(Task task) {
        try {
            F6DeviceObj obj = F6DeviceObj.instance;
            obj.cpuPowerOff();
            parseCommonResultForCardMachine(task, new Bundle());
        } catch (F6Error e) {
            e.printStackTrace();
        }
    }

    private void cardMachinePowerOn(Task task) {
        try {

            F6DeviceObj obj = F6DeviceObj.instance;
            byte[] atr = obj.cpuPowerOn();
            Bundle bundle = new Bundle();
            bundle.putString("atr", ByteUtil.toHexString(atr));
            parseCommonResultForCardMachine(task, bundle);
        } catch (F6Error e) {
            e.printStackTrace();
        }
    }

    private void cardMachineGetRetainBinState(Task task) {

        try {
            F6DeviceObj obj = F6DeviceObj.instance;
            F6RetainBinState state = obj.getRetainBinState();
            String stateStr = "";
            // An unlisted state leaves stateStr empty. The enum itself is always put in the bundle
            // as well.
            switch (state) {
                case retained_box_empty:
                    stateStr = "F00039";
                    break;
                case retained_box_full:
                    stateStr = "F00037";
                    break;
                case retained_box_state_unknown:
                    stateStr = "F00038";
                    break;
                default:
                    break;
            }
            Bundle bundle = new Bundle();
            bundle.putSerializable("state", state);
            bundle.putString("stateStr", stateStr);
            parseCommonResultForCardMachine(task, bundle);
        } catch (F6Error e) {
            e.printStackTrace();
        }
    }

    private void cardMachineGetSupplyBinState(Task task) {

        try {
            F6DeviceObj obj = F6DeviceObj.instance;
            F6SupplyBinState state = obj.getSuppBinState();

            String stateStr = "";
            switch (state) {
                case supplied_box_warn:
                    stateStr = "F00033";
                    break;
                case supplied_box_out:
                    stateStr = "F00034";
                    break;
                case supplied_box_moving:
                    stateStr = "F00035";
                    break;
                case supplied_box_state_unknown:
                    stateStr = "F00036";
                    break;
                default:
                    break;
            }
            Bundle bundle = new Bundle();
            bundle.putSerializable("state", state);
            bundle.putString("stateStr", stateStr);
            parseCommonResultForCardMachine(task, bundle);
        } catch (F6Error e) {
            e.printStackTrace();
        }
    }


    private void cardMachineGetCardState(Task task) {

        try {
            F6DeviceObj obj = F6DeviceObj.instance;
            F6CardState state = obj.getCardState();

            String stateStr = "";
            switch (state) {
                case CardAtReadPos:
                    stateStr = "F00028";
                    break;
                case CardAtFrontPos:
                    stateStr = "F00029";
                    break;
                case CardAtICCPos:
                    stateStr = "F00030";
                    break;
                case CardAtRFCardPos:
                    stateStr = "F00031";
                    break;
                case NoCard:
                    stateStr = "F00015";

                    break;
                case CardAtMotorPos:
                    stateStr = "F00032";
                    break;
                default:
                    break;
            }
            Bundle bundle = new Bundle();
            bundle.putSerializable("state", state);
            bundle.putString("stateStr", stateStr);
            parseCommonResultForCardMachine(task, bundle);
        } catch (F6Error e) {
            e.printStackTrace();
        }
    }


    private void cardMachineGetBluetoothName(Task task) {

        try {
            F6DeviceObj obj = F6DeviceObj.instance;
            String name = obj.getBluetoothName();
            Bundle bundle = new Bundle();
            bundle.putString("data", name);
            parseCommonResultForCardMachine(task, bundle);
        } catch (F6Error e) {
            e.printStackTrace();
        }
    }

    private void cardMachineRetain(Task task) {
        try {
            F6DeviceObj obj = F6DeviceObj.instance;
            obj.retain();
            Bundle bundle = new Bundle();
            bundle.putString("retmsg", "F00026");
            parseCommonResultForCardMachine(task, bundle);
        } catch (F6Error e) {
            e.printStackTrace();
        }
    }

    private void cardmachineEject(Task task) {

        try {
            F6DeviceObj obj = F6DeviceObj.instance;
            obj.eject();
            Bundle bundle = new Bundle();
            bundle.putString("retmsg", "F00027");
            parseCommonResultForCardMachine(task, bundle);
        } catch (F6Error e) {
            e.printStackTrace();
        }

    }

    private void cardMachineChipIo(Task task) {
        final Object syncMultithread = new Object();
        final Map<String, Object> map = new HashMap<String, Object>();
        EmvL2 emvl2 = EmvL2.getInstance(context.getApplicationContext(), context.getPackageName());
        EmvStartProcessParam stc = new EmvStartProcessParam();
        // The amount is fixed at 2 for every read, whatever the task carries.
        stc.mTransAmt = 2;
        /**
         * 日期3字节
         */
        stc.mTransDate = EmvLibStringUtil.hexStr2Bytes(EmvLibDateUtil.getCurDateStr("yyMMdd"));
        /**
         * 时间3字节
         */
        stc.mTransTime = EmvLibStringUtil.hexStr2Bytes(EmvLibDateUtil.getCurDateStr("HHmmss"));
        stc.mChannelType = 0;
        stc.mTag9CValue = 0x00;
        stc.mProcType = 0x00;
        stc.mTransCurrCode = EmvLibStringUtil.hexStr2Bytes("0840");//交易货币代码

        emvl2.startProcess(stc, new AsyncEmvCallback() {

            @Override
            public void panConfirm(byte[] track2, EmvL2.PanConfirmHandler panConfirmHandler) {
                // Every 'F' or 'f' is removed, not only trailing padding, so any such character
                // inside the track2 text is also dropped from cardNo.
                String pan = new String(track2).replaceAll("F|f", "");
                LogUtil.i(TAG, "[panConfirm]pan:" + pan);
                map.put("cardNo", pan);
                panConfirmHandler.onPanConfirm(0);
            }

            @Override
            public void getPin(int retCode, int mPinCode, EmvL2.GetPinHandler getPinHandler) {
                LogUtil.i(TAG, "[getPin]type:" + retCode + ", retryTimes:" + mPinCode);
                // Answers with return code 0 and an 8-byte all-zero buffer. No PIN is collected
                // here.
                getPinHandler.onGetPin(0, new byte[8]);
            }

            @Override
            public void aidSelect(String[] items, EmvL2.AidSelectHandler aidSelectHandler) {
                String msg = "";
                for (int i = 0; i < items.length; i++) {
                    msg += i + ":" + items[i] + "\n";
                }
                LogUtil.i(TAG, "[aidSelect]aidNames:" + msg);
                // 不做应用选择, 直接取消
                int aidSelectResp = -1;
                aidSelectHandler.onAidSelect(aidSelectResp);
                LogUtil.i(TAG, "应用选择时, 选择取消");
            }

            @Override
            public void termRiskManager(byte[] cardNo, int panSequenceNo, EmvL2.TermRiskManageHandler handler) {
                LogUtil.i(TAG, "[termRiskManager]pan:" + new String(cardNo) + ", panSn:" + panSequenceNo);
                handler.onTermRiskManager(0, 0);
            }

            @Override
            public void issuerReference(byte[] cardNo, EmvL2.IssuerReferenceHandler handler) {
                LogUtil.i(TAG, "[issuerReference]pan:" + new String(cardNo));
                handler.onIssuerReference(0);
            }

            @Override
            public void accountTypeSelect(EmvL2.AccountTypeSelectHandler accountTypeSelectHandler) {
                LogUtil.i(TAG, "[accountTypeSelect]");
                int acct = 1;
                accountTypeSelectHandler.onAccountType(acct);
            }

            @Override
            public void certConfirm(byte[] certType, byte[] certNo, EmvL2.CertConfirmHandler certConfirmHandler) {
                LogUtil.i(TAG, "[certConfirm]type:" + new String(certType) + ", certNum:" + new String(certNo));
                certConfirmHandler.onCertConfirm(1);
            }

            @Override
            public void lcdMsg(byte[] title, byte[] msg, boolean yn, int timeout, EmvL2.LcdMsgHandler lcdMsgHandler) {
                LogUtil.i(TAG, "[lcdMsg]title:" + new String(title) + ", msg:" + new String(msg) + ", isYesNo:" + yn + ", timeout:" + timeout);
                lcdMsgHandler.onLcdMsg(1);
            }

            @Override
            public void confirmEC(EmvL2.ConfirmEcHandler confirmEcHandler) {
                LogUtil.i(TAG, "[accountTypeSelect]");
                confirmEcHandler.onConfirmEc(0);
            }

            @Override
            public void processResult(int resultCode) {
                LogUtil.i(TAG, "[processResult]ret:" + resultCode);
                // TLV data is fetched only for result codes 0, 1 and 2. Any other code still
                // notifies the waiting thread, which then reports failure #1 because the map has
                // no tlvDataStr.
                if (resultCode == 0 || resultCode == 1 || resultCode == 2) {

                    // The requested tag list is passed as one hex string. A tag that is added here
                    // must also be read back from the parsed map below by the same hex key.
                    byte[] tags = EmvLibStringUtil.hexStr2Bytes("5A5F209F1F575F245F349F269F279F109F379F36959A9F025F2A829F1A9F039F334F00");
                    byte[] tlvData = emvl2.getTLVData(tags);
                    if (tlvData != null) {
                        String str = EmvLibStringUtil.byte2HexStr(tlvData);
                        LogUtil.i(TAG, "[getTLVData1]" + str);
                        map.put("tlvDataStr", str);
                    } else {
                        LogUtil.i(TAG, "[getTLVData]fail");
                    }
                }
                LogUtil.i(TAG, "syncMultithread.notify");
                synchronized (syncMultithread) {
                    syncMultithread.notify();
                }
            }
        });

        //等待回调结果, 最多20秒
        LogUtil.i(TAG, "syncMultithread.wait");
        try {
            synchronized (syncMultithread) {
                // Waits at most 20 seconds for processResult to notify. If the callback has
                // already notified before this wait starts, the notify is lost and the full 20
                // seconds pass before the map is read.
                syncMultithread.wait(1000 * 20);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Both values are filled only by callbacks. An empty or missing value after the wait,
        // whether from a timeout, an interrupt or an unusable result code, is reported as read
        // failure #1.
        String f55 = (String) map.get("tlvDataStr");
        String cardNo = (String) map.get("cardNo");
        if (f55 == null || f55.equals("") || cardNo == null || cardNo.equals("")) {
            LogUtil.e(TAG, "发卡箱读卡失败#1");
            Bundle extras = new Bundle();
            extras.putString("MSG", "发卡箱读卡失败#1");
            deliverResult(task, extras, Result.ERROR);
            return;
        } else {
            Bundle extras = new Bundle();
            extras.putString("f55", f55);
            extras.putString("cardNo", cardNo);
            // The hex is upper-cased before parsing so that the lookups below, with upper-case
            // keys such as "9F1F", "57", "5F34", "5F24" and "5F20", can match. The f55 value
            // placed in extras above keeps its original case.
            f55 = f55.toUpperCase(Locale.getDefault());
            Map<String, String> f55Data = Vi218.parseF55Vale(f55);
            String oneMagneticTrack = f55Data.get("9F1F");
            String twoMagneticTrack = f55Data.get("57");
            if (twoMagneticTrack == null) {
                LogUtil.e(TAG, "发卡箱读卡失败#2");
                Bundle bundle = new Bundle();
                bundle.putString("MSG", "发卡箱读卡失败#2");
                deliverResult(task, bundle, Result.ERROR);
                return;
            } else if (twoMagneticTrack.indexOf("D") == -1) {
                LogUtil.e(TAG, "发卡箱读卡失败#3");
                Bundle bundle = new Bundle();
                bundle.putString("MSG", "发卡箱读卡失败#3");
                deliverResult(task, bundle, Result.ERROR);
                return;
            }
            String icSerialNumber = f55Data.get("5F34");
            String cardExpiryDate = f55Data.get("5F24");
            String cardUserName = f55Data.get("5F20");//原数据是16进制表示的字符串

            if (cardUserName != null) {
                // The value under "5F20" is a hex string and is decoded to bytes with the platform
                // default charset. All spaces are then removed, including spaces between words.
                byte[] bs = ByteUtil.parseByteArray(cardUserName);
                cardUserName = new String(bs);
                cardUserName = cardUserName.replaceAll(" ", "");
            }

            extras.putString("oneMagneticTrack", oneMagneticTrack);
            extras.putString("twoMagneticTrack", twoMagneticTrack);
            extras.putString("icSerialNumber", icSerialNumber);
            extras.putString("cardBalance", null);
            extras.putString("cardBalanceCap", null);
            extras.putString("cardExpiryDate", cardExpiryDate);
            extras.putString("cardUserName", cardUserName);
            parseCommonResultForCardMachine(task, extras);
            return;
        }
    }


    private void cardMachineReadCrad(Task task) {


        try {
            F6DeviceObj obj = F6DeviceObj.instance;
            // Dispenses a card only when none is already at the read or ICC position, so a
            // repeated read reuses the card already in place. Each call to getCardState queries
            // the device separately.
            if (obj.getCardState() != F6CardState.CardAtReadPos && obj.getCardState() != F6CardState.CardAtICCPos) {
                obj.dispense();
            }
            cardMachineChipIo(task);
        } catch (F6Error e) {
            e.printStackTrace();
            Bundle extras = new Bundle();
            extras.putString("MSG", e.getLocalizedMessage());
            deliverResult(task, extras, Result.ERROR);
        }


    }


    /**
     * Unlike most card machine handlers, a failure here is delivered to the task as an ERROR
     * carrying the exception message.
     */
    private void cardMachineDisconnect(Task task) {
        try {
            F6DeviceObj obj = F6DeviceObj.instance;
            obj.disconnect();
            parseCommonResultForCardMachine(task, new Bundle());
        } catch (F6Error e) {
            e.printStackTrace();
            Bundle extras = new Bundle();
            extras.putString("MSG", e.getLocalizedMessage());
            deliverResult(task, extras, Result.ERROR);
        }

    }

    public enum Result {
        SUCCEED,
        ERROR
    }
}
