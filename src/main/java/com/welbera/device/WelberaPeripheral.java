/*
 * Runs peripheral operations that arrive as Task objects, and reports each outcome back through
 * the task as a result Bundle. addTask puts each task into one of two static single-slot queues,
 * one for card-machine operations and one for everything else. The constructors hand these queues
 * and this object to the dispatcher threads they start. performanceTaskForCardMachine and
 * performanceTask are the protected entry points that run one task by switching on task.operate to
 * its handler. Most handlers open a Bluetooth link through an operation object from a factory,
 * make one device call, and turn its reply into a bundle: a string starting with "fail:" becomes
 * an error code, and any other reply becomes a success. Results leave the class through
 * deliverResult, which posts to the task's own handler or the shared one and calls deliverResponse
 * or deliverError.
 */
package com.welbera.device;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import com.beltavex.f6api.F6CardState;
import com.beltavex.f6api.F6DeviceObj;
import com.beltavex.f6api.F6Error;
import com.beltavex.f6api.F6RetainBinState;
import com.beltavex.f6api.F6SupplyBinState;
import com.drarito.IdReader.OnGetDataListener;
import com.drarito.IdReader.controller.NfcController;
import com.drarito.IdReader.utils.IdCardUtils;
import com.drarito.IdReader.utils.ReadCardUtils;
import com.melvitix.jsunion.common.peripheral.BankCardDetailBean;
import com.melvitix.jsunion.common.peripheral.BankCardInfoBean;
import com.melvitix.jsunion.common.peripheral.ForeignerIdentityBean;
import com.melvitix.jsunion.common.peripheral.HMTIdentityBean;
import com.melvitix.jsunion.common.peripheral.IFunction;
import com.melvitix.jsunion.common.peripheral.IdentityInfoBean;
import com.melvitix.jsunion.common.peripheral.Task;
import com.welbera.component.transmission.util.ExceptionSerialNumUtil;
import com.welbera.device.process.ETCProcess;
import com.welbera.device.process.OCSProcess;
import com.welbera.device.support.FailureException;
import com.welbera.interfaces.defined.APDUErrorCode;
import com.welbera.interfaces.defined.Success;
import com.welbera.interfaces.defined.WelberaBankOperation;
import com.welbera.interfaces.factory.WelberaBankOperationFactory;
import com.welbera.interfaces.implement.Printer;
import com.welbera.interfaces.implement.Vi218;
import com.welbera.interfaces.param.BankCardParam;
import com.welbera.interfaces.param.ETCParam;
import com.welbera.interfaces.param.InterfaceParam;
import com.welbera.interfaces.param.OneCardSolutionParam;
import com.welbera.interfaces.param.TextParam;
import com.welbera.interfaces.transportobject.APDU;
import com.welbera.middleware.emvl2lib.EmvStartProcessParam;
import com.welbera.password.BluetoothPasswordOperation;
import com.welbera.password.PasswordOperationFactory;
import com.welbera.smartposapi.emv2.AsyncEmvCallback;
import com.welbera.smartposapi.emv2.EmvL2;
import com.welbera.smartposapi.util.EmvLibDateUtil;
import com.welbera.smartposapi.util.EmvLibStringUtil;
import com.welbera.utils.BitmapUtils;
import com.welbera.utils.DataParseUtil;
import com.welbera.utils.LogUtil;
import com.welbera.utils.SConst;
import com.welbera.utils.States;
import com.welbera.utils.Util;
import com.welbera.utils.base.ByteUtil;
import com.welbera.utils.filter.FileFilter;
import com.welbera.utils.filter.ii.UpdateProgramFileFilterForII;
import com.welbera.utils.filter.iv.ImageFilterForIV;
import com.welbera.utils.filter.iv.UpdateProgramFileFilterForIV;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;



public class WelberaPeripheral implements IFunction {

    private static final String TAG = WelberaPeripheral.class.getSimpleName();
    /**
     * Bundle keys shared by the result paths. deliverResult stores the task's operate under
     * KEY_OPERATE in each bundle it posts. parseCommonResult writes its message under
     * KEY_ERROR_MSG, while most handlers write theirs under the literal "MSG". deliverResult's
     * fallback message only looks at "MSG" and "message". KEY_ERROR_CODE has the same text as the
     * literal "errorCode" used by the handlers, so both end up under one key.
     */
    private static final String KEY_OPERATE = "operate";
    private static final String KEY_ERROR_CODE = "errorCode";
    private static final String KEY_ERROR_MSG = "errorMsg";
    private static final String KEY_APDU_ERROR_CODE = "apduErrorCode";
    private static final String KEY_APDU_ERROR_MSG = "apduErrorMsg";

    /**
     * Both queues are static with capacity 1, so every instance shares them and at most one task
     * can wait in each. addTask uses add(), which throws IllegalStateException when the slot is
     * taken. addTask catches that and only logs it, so the second task is dropped and never gets a
     * result. The constructors clear the queues, which also discards anything an earlier instance
     * left waiting.
     */
    protected static final ArrayBlockingQueue<Task> taskQueue = new ArrayBlockingQueue<Task>(1);
    protected static final ArrayBlockingQueue<Task> taskQueueForCardMachine = new ArrayBlockingQueue<Task>(1);

    /**
     * This is the fallback target for deliverResult when a task carries no dispatch handler of its
     * own. The one-argument constructor points it at the main looper, so results are then handled
     * on the UI thread.
     */
    protected Handler handler;
    private Context context;
    /**
     * This is the dispatcher for taskQueue. cancelTaskDispatcher and completelyStopDevice call
     * cancle() on it.
     */
    private TaskDispatcher mTaskDispatcher;

    /**
     * This is the dispatcher for taskQueueForCardMachine. Only the one-argument constructor sets
     * it.
     */
    private TaskDispatcherForCardMachine mTaskDispatcherForCardMachine;

    /**
     * The queues are cleared before the dispatchers are fetched, so a freshly started or reused
     * dispatcher does not pick up a task meant for an earlier instance. getInstance receives the
     * queue, this object and the handler, and a thread is started only when isAlive() reports
     * false. This keeps start() from being called on a thread that is still running, which Thread
     * would reject.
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
     * This constructor lets the caller choose where results are posted. It clears and starts only
     * the general queue and its dispatcher. mTaskDispatcherForCardMachine stays null, and
     * taskQueueForCardMachine is neither cleared nor given a dispatcher here.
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
     * Sends the task's raw command over the bonded Bluetooth link and returns the reply string
     * under "data". A reply starting with "fail:" becomes an ERROR whose code comes from
     * getErrorCodeFromErrorStr. An exception becomes error 5 through callbackOperationFail. If no
     * link was opened, the result is error 2.
     */
    private void sendCommand(Task task) {
        boolean isOpen = false;
        WelberaBankOperation bankOperation = getOperation();
        // Clears the cancel flag kept on the shared Vi218 instance, so a flag left set by an
        // earlier operation does not affect this command. The same call at the end leaves the flag
        // cleared for the next task.
        setCancel(false);
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Only one bonded device is tried: whichever comes first from the Set's iterator. If
        // nothing is bonded, isOpen stays false and the task gets error 2 without any connection
        // attempt.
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
                // Across this class, device operations report failure in-band as a string starting
                // with "fail:". The code after the prefix is read by getErrorCodeFromErrorStr,
                // which delegates to SConst.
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
            // Error code 2 is what this class reports whenever the Bluetooth connection could not
            // be opened. Elsewhere it is paired with the connection-failed message.
            extras.putInt(KEY_ERROR_CODE, 2);
            deliverResult(task, extras, Result.ERROR);
        }
        // 重置取消标志
        setCancel(false);
    }

    /**
     * Routes a task by its operate. The twelve CARD_MACHINE_* values go to the card-machine queue,
     * and every other value goes to the general queue. Both queues hold one task, so a task added
     * while one is still waiting is dropped after a log line, and no result is ever delivered for
     * it.
     */
    @Override
    public void addTask(Task task) {
        try {
            switch (task.operate) {
                case CARD_MACHINE_CONNECT:
                case CARD_MACHINE_DISCONNECT:
                case CARD_MACHINE_GETBLUETOOTHNAME:
                case CARD_MACHINE_READCARD:
                case CARD_MACHINE_READCARD_AGAIN:
                case CARD_MACHINE_EJECT:
                case CARD_MACHINE_RETAIN:
                case CARD_MACHINE_GET_CARD_STATE:
                case CARD_MACHINE_GET_SUPPLY_BIN_STATE:
                case CARD_MACHINE_GET_RETAIN_BIN_STATE:
                case CARD_MACHINE_POWER_ON:
                case CARD_MACHINE_POWER_OFF:
                    taskQueueForCardMachine.add(task);
                    break;
                default:
                    taskQueue.add(task);
            }

        } catch (IllegalStateException e) {
            // This catch covers only a full queue. The caller is not told, so it has to rely on
            // its own timeout, or on not submitting again until a result arrives.
            LogUtil.e("info", "任务队列已满, 本次addTask无效");
        }
    }

    /**
     * Runs card machine tasks, which are taken from taskQueueForCardMachine. A task with a null
     * operate gets an ERROR result with a message.
     */
    protected void performanceTaskForCardMachine(Task task) {
        // A task with a null operate is answered at once with an ERROR and message #2, before
        // anything reaches the switch below.
        try {
            if (task.operate == null) {
                Bundle extras = new Bundle();
                extras.putString("MSG", "未指定操作接口#2");
                deliverResult(task, extras, Result.ERROR);
                return;
            }

            // 打印本次操作
            LogUtil.i(TAG, "----------------------Start " + task.operate + "----------------------");

            // Each card-machine handler catches F6Error itself and turns it into an error result.
            // Other operate values fall to the empty default, which delivers no result at all.
            switch (task.operate) {
                case CARD_MACHINE_CONNECT:
                    cardMachineConnect(task);
                    break;
                case CARD_MACHINE_DISCONNECT:
                    cardMachineDisconnect(task);
                    break;
                case CARD_MACHINE_GETBLUETOOTHNAME:
                    cardMachineGetBluetoothName(task);
                    break;
                case CARD_MACHINE_READCARD:
                    cardMachineReadCrad(task);
                    break;
                case CARD_MACHINE_READCARD_AGAIN:
                    cardMachineReadCardAgain(task);
                    break;
                case CARD_MACHINE_EJECT:
                    cardmachineEject(task);
                    break;
                case CARD_MACHINE_RETAIN:
                    cardMachineRetain(task);
                    break;
                case CARD_MACHINE_GET_CARD_STATE:
                    cardMachineGetCardState(task);
                    break;
                case CARD_MACHINE_GET_SUPPLY_BIN_STATE:
                    cardMachineGetSupplyBinState(task);
                    break;
                case CARD_MACHINE_GET_RETAIN_BIN_STATE:
                    cardMachineGetRetainBinState(task);
                    break;
                case CARD_MACHINE_POWER_ON:
                    cardMachinePowerOn(task);
                    break;
                case CARD_MACHINE_POWER_OFF:
                    cardMachinePowerOff(task);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Any other exception ends here. parseCommonResult reports a FailureException through
            // its error object and any other Exception as error code 5.
            parseCommonResult(task, e);
        }
    }

    /** Handles CARD_MACHINE_READCARD_AGAIN. */
    private void cardMachineReadCardAgain(Task task) {

        // Reading again needs the card back inside the machine. A card waiting at the front
        // position is first pulled back to the read position, and in any other state the chip
        // exchange starts directly.
        try {
            F6DeviceObj obj = F6DeviceObj.instance;

            if (obj.getCardState() == F6CardState.CardAtFrontPos) {
                obj.moveToReadPos();
            }
            // cardMachineChipIo delivers its own success or failure result, so nothing further is
            // done here after it returns.
            cardMachineChipIo(task);
        } catch (F6Error e) {
            e.printStackTrace();
            deliverF6Error(task, e);
        }
    }

    /**
     * Cuts power to the card's CPU. An empty bundle on success means the caller only learns that
     * the call did not throw.
     */
    private void cardMachinePowerOff(Task task) {
        try {
            F6DeviceObj obj = F6DeviceObj.instance;
            obj.cpuPowerOff();
            parseCommonResultForCardMachine(task, new Bundle());
        } catch (F6Error e) {
            e.printStackTrace();
            deliverF6Error(task, e);
        }
    }

    private void cardMachinePowerOn(Task task) {
        try {

            F6DeviceObj obj = F6DeviceObj.instance;
            // The answer-to-reset bytes from power-on are returned as a hex string under "atr".
            // Callers that need the raw bytes must decode them again.
            byte[] atr = obj.cpuPowerOn();
            Bundle bundle = new Bundle();
            bundle.putString("atr", ByteUtil.toHexString(atr));
            parseCommonResultForCardMachine(task, bundle);
        } catch (F6Error e) {
            e.printStackTrace();
            deliverF6Error(task, e);
        }
    }

    /**
     * Returns the retain bin state twice: the enum itself under "state" (it travels as a
     * Serializable) and a status code string under "stateStr".
     */
    private void cardMachineGetRetainBinState(Task task) {

        try {
            F6DeviceObj obj = F6DeviceObj.instance;
            F6RetainBinState state = obj.getRetainBinState();
            String stateStr = "";
            switch (state) {
                case Empty:
                    stateStr = "F00039";
                    break;
                case Full:
                    stateStr = "F00037";
                    break;
                // States without a case of their own leave stateStr as the empty string, so
                // callers must not assume it is filled in.
                default:
                    break;
            }
            Bundle bundle = new Bundle();
            bundle.putSerializable("state", state);
            bundle.putString("stateStr", stateStr);
            parseCommonResultForCardMachine(task, bundle);
        } catch (F6Error e) {
            e.printStackTrace();
            deliverF6Error(task, e);
        }
    }

    /**
     * Same shape as the retain-bin query: the enum under "state" and a status string under
     * "stateStr". Three states are mapped, and any other state gives an empty string.
     */
    private void cardMachineGetSupplyBinState(Task task) {

        try {
            F6DeviceObj obj = F6DeviceObj.instance;
            F6SupplyBinState state = obj.getSuppBinState();

            String stateStr = "";
            switch (state) {
                case Low:
                    stateStr = "F00033";
                    break;
                case Empty:
                    stateStr = "F00034";
                    break;
                case NotPresent:
                    stateStr = "F00035";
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
            deliverF6Error(task, e);
        }
    }


    /**
     * Maps the card's position in the machine to a status string. Six positions are mapped, and
     * any other state gives an empty "stateStr". The enum is returned beside it under "state".
     */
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
                case NotPresent:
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
            deliverF6Error(task, e);
        }
    }


    /**
     * Reads the machine's Bluetooth name and returns it under "data". A failure arrives as F6Error
     * and is reported with its message.
     */
    private void cardMachineGetBluetoothName(Task task) {

        try {
            F6DeviceObj obj = F6DeviceObj.instance;
            String name = obj.getBluetoothName();
            Bundle bundle = new Bundle();
            bundle.putString("data", name);
            parseCommonResultForCardMachine(task, bundle);
        } catch (F6Error e) {
            e.printStackTrace();
            deliverF6Error(task, e);
        }
    }

    /**
     * Retains the card in the machine and returns a fixed status string under "retmsg" on success.
     */
    private void cardMachineRetain(Task task) {
        try {
            F6DeviceObj obj = F6DeviceObj.instance;
            obj.retain();
            Bundle bundle = new Bundle();
            bundle.putString("retmsg", "F00026");
            parseCommonResultForCardMachine(task, bundle);
        } catch (F6Error e) {
            e.printStackTrace();
            deliverF6Error(task, e);
        }
    }

    /**
     * Ejects the card and returns a fixed status string under "retmsg" on success. The string
     * differs from the one cardMachineRetain returns.
     */
    private void cardmachineEject(Task task) {

        try {
            F6DeviceObj obj = F6DeviceObj.instance;
            obj.eject();
            Bundle bundle = new Bundle();
            bundle.putString("retmsg", "F00027");
            parseCommonResultForCardMachine(task, bundle);
        } catch (F6Error e) {
            e.printStackTrace();
            deliverF6Error(task, e);
        }

    }

    /** A failed card-machine task gets its error, "MSG" being the F6Error's message. */
    private void deliverF6Error(Task task, F6Error e) {
        Bundle extras = new Bundle();
        extras.putString("MSG", e.getLocalizedMessage());
        deliverResult(task, extras, Result.ERROR);
    }

    /**
     * Runs an EMV kernel transaction on the card in the machine and turns the collected tags into
     * a card-data result. startProcess is asynchronous. Its callbacks fill the shared map, and
     * processResult sets processed[0] and notifies under syncMultithread. This thread then waits
     * up to 20 seconds and reads the map.
     */
    private void cardMachineChipIo(Task task) {
        // Lock object shared by this thread and the processResult callback, used for the wait and
        // the notify below.
        final Object syncMultithread = new Object();
        // One-element array so the anonymous callback can set the flag while the local variable
        // stays final. The flag lets the wait be skipped when processResult finishes first.
        final boolean[] processed = new boolean[1];
        // Filled by the callbacks: "cardNo" from panConfirm and "tlvDataStr" from processResult. A
        // missing entry after the wait is what sends the method into its failure branches.
        final Map<String, Object> map = new HashMap<String, Object>();
        EmvL2 emvl2 = EmvL2.getInstance(context.getApplicationContext(), context.getPackageName());
        // Transaction parameters handed to the kernel. The date and time below are six-digit
        // strings turned into 3 bytes, two digits per byte; for example a time of "093015" becomes
        // 0x09 0x30 0x15.
        EmvStartProcessParam stc = new EmvStartProcessParam();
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

            // These callbacks answer every kernel prompt at once with a fixed reply, so the
            // transaction runs without user input. Only panConfirm and processResult record
            // anything; the others just log.
            @Override
            public void panConfirm(byte[] track2, EmvL2.PanConfirmHandler panConfirmHandler) {
                // The track bytes are read as text and every 'F' or 'f' is removed; for example
                // "1234567F" becomes "1234567". The result is stored as the card number.
                String pan = new String(track2).replaceAll("F|f", "");
                LogUtil.i(TAG, "[panConfirm]pan:" + pan);
                map.put("cardNo", pan);
                panConfirmHandler.onPanConfirm(0);
            }

            @Override
            public void getPin(int retCode, int mPinCode, EmvL2.GetPinHandler getPinHandler) {
                // Replies with status 0 and eight zero bytes instead of a PIN that the user
                // entered.
                LogUtil.i(TAG, "[getPin]type:" + retCode + ", retryTimes:" + mPinCode);
                getPinHandler.onGetPin(0, new byte[8]);
            }

            @Override
            public void aidSelect(String[] items, EmvL2.AidSelectHandler aidSelectHandler) {
                // Builds one "index:name" line per candidate application, used only for the log
                // line below.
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
                // TLV data is read only for result codes 0, 1 and 2. Any other code leaves
                // "tlvDataStr" unset, and the caller then reports read failure #1.
                if (resultCode == 0 || resultCode == 1 || resultCode == 2) {

                    // A fixed list of EMV tag identifiers, concatenated as hex. getTLVData returns
                    // the card's values for these tags as one TLV byte block.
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
                // The notify is reached for every result code, so the waiting thread wakes as soon
                // as the kernel finishes, whatever the outcome.
                synchronized (syncMultithread) {
                    processed[0] = true;
                    syncMultithread.notify();
                }
            }
        });

        //等待回调结果, 最多20秒
        LogUtil.i(TAG, "syncMultithread.wait");
        try {
            synchronized (syncMultithread) {
                // Waits at most 20 seconds for processResult to notify, unless it has already
                // run before this wait starts.
                if (!processed[0]) {
                    syncMultithread.wait(1000 * 20);
                }
            }
        } catch (InterruptedException e) {
            // An interrupted wait is only printed. The method goes on to read the map, which may
            // then be incomplete and lead to failure #1.
            e.printStackTrace();
        }

        // Reaching this point after the full 20 seconds with no callback leaves the map empty.
        // That case fails here the same way as an unsuccessful kernel result.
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
            // The tag keys looked up below are written in upper case, and the TLV string is
            // upper-cased before parsing to match them.
            f55 = f55.toUpperCase(Locale.getDefault());
            Map<String, String> f55Data = Vi218.parseF55Vale(f55);
            // Tag values are picked out of the map parsed from the TLV string. A tag the card did
            // not supply comes back as null and is passed on as a null extra.
            String oneMagneticTrack = f55Data.get("9F1F");
            String twoMagneticTrack = f55Data.get("57");
            // Track 2 data is required, and it must contain a 'D'. Without either, the result is
            // error #2 or #3 rather than success.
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
            // The name tag holds hex text. It is turned into bytes and then a string in the
            // platform's default charset, and spaces are removed; for example "412042" becomes "A
            // B" and then "AB".
            String cardUserName = f55Data.get("5F20");//原数据是16进制表示的字符串

            if (cardUserName != null) {
                byte[] bs = ByteUtil.parseByteArray(cardUserName);
                cardUserName = new String(bs);
                cardUserName = cardUserName.replaceAll(" ", "");
            }

            extras.putString("oneMagneticTrack", oneMagneticTrack);
            extras.putString("twoMagneticTrack", twoMagneticTrack);
            extras.putString("icSerialNumber", icSerialNumber);
            // The balance keys are present but hold null, so callers that test with containsKey
            // see them even though they carry no value.
            extras.putString("cardBalance", null);
            extras.putString("cardBalanceCap", null);
            extras.putString("cardExpiryDate", cardExpiryDate);
            extras.putString("cardUserName", cardUserName);
            // The success bundle holds the raw "f55" TLV string, "cardNo", and the tracks and
            // fields taken from the tags.
            parseCommonResultForCardMachine(task, extras);
            return;
        }
    }


    /**
     * Dispenses a new card unless one is already at the read or chip position, then runs the chip
     * exchange. An F6Error from dispense stops the read before the chip exchange starts.
     */
    private void cardMachineReadCrad(Task task) {


        try {
            F6DeviceObj obj = F6DeviceObj.instance;
            if (obj.getCardState() != F6CardState.CardAtReadPos && obj.getCardState() != F6CardState.CardAtICCPos) {
                obj.dispense();
            }
            cardMachineChipIo(task);
        } catch (F6Error e) {
            e.printStackTrace();
            deliverF6Error(task, e);
        }


    }


    /**
     * Disconnects from the machine and reports an empty success bundle.
     */
    private void cardMachineDisconnect(Task task) {
        try {
            F6DeviceObj obj = F6DeviceObj.instance;
            obj.disconnect();
            parseCommonResultForCardMachine(task, new Bundle());
        } catch (F6Error e) {
            e.printStackTrace();
            deliverF6Error(task, e);
        }

    }

    /**
     * Outcome of one task. deliverResult calls deliverResponse for SUCCEED and deliverError for
     * ERROR.
     */
    public enum Result {
        SUCCEED,
        ERROR
    }

    /**
     * Looks for the first bonded Bluetooth device whose name starts with one of two fixed
     * prefixes. Devices with a null name are skipped. The first match, in the Set's iteration
     * order, is used.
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
        // With no matching bonded device, no connection is attempted and the task fails with a
        // not-found message.
        if (currentDevice == null) {
            Bundle bundle = new Bundle();
            bundle.putString("MSG", "未找到发卡箱设备");
            deliverResult(task, bundle, WelberaPeripheral.Result.ERROR);
            return;
        }
        try {
            // A BLE connection is made to the address of the chosen device. Success is reported
            // with an empty bundle.
            F6DeviceObj.instance.connectBLE(context, currentDevice.getAddress());
            parseCommonResultForCardMachine(task, new Bundle());
        } catch (F6Error ex) {
            deliverF6Error(task, ex);
            return;
        }
    }

    /**
     * Runs one general task. A log line marks the start, the cancel flag is cleared, and the
     * switch calls the handler for task.operate. Each handler delivers its own result. Operates
     * without a case fall to the default branch, which delivers nothing.
     */
    protected void performanceTask(final Task task) {
        try {
            if (task == null || task.operate == null) {
                LogUtil.i(TAG, "-----------------------开始执行-----------------------");
            } else {
                LogUtil.i(TAG, "-----------------------开始执行" + task.operate.toString() + "-----------------------");
            }
            // Cleared before the handler runs so a cancel left over from an earlier task cannot
            // stop this one.
            setCancel(false);
            switch (task.operate) {
                case FINGERPRINT_JXNX_FL:
                    readFingerprintFeatureForJxnxFl(task);
                    break;
                case CONNECT_DEVICE:
                    connectDevice(task);
                    break;
                case READ_IDENTITY:
                    readID(task);
                    break;
                case READ_IC_CARD:
                case READ_BANK_CARD:
                    readBankCard(task);
                    break;
                case READ_PASSWORD:
                    readPWD(task);
                    break;
                case READ_TRACK_ENCREPT_PWD:
                    readPwdTrackEncrept(task);
                    break;
                case READ_ENCREPT_PWD:
                    readPwdEncrept(task);
                    break;
                case READ_DEVICEINFO:
                    getDeviceInFo(task);
                    break;
                case READ_MAGNETISM:
                    readMsr(task);
                    break;
                case PRINT_VOUCHER:
                    print(task);
                    break;
                case FINGERPRINT:
                    readFingerprintFeature(task);
                    break;
                case FINGERPRINT_BASE64:
                    readFingerprintFeatureEncodeByBase64(task);
                    break;
                case FINGERPRINT_MODLE:
                case FINGERPRINT_MODLE_BASE64:
                    createFingerprintModle(task);
                    break;
                case UPDATE_SECRET_KEY:
                    updataWorkKey(task);
                    break;
                case MAIN_SECRET_KEY:
                    writeMainKey(task);
                    break;
                case UPDATE_3DES_MAIN_KEY:
                    update3DESMainKey(task);
                    break;
                case VALIDATE_ARPC:
                    validateARPC(task);
                    break;
                case DEVICE_SERIALNUMBER:
                    getDeviceSerialNumber(task);
                    break;
                case SENDCOMMAND:
                    sendCommand(task);
                    break;
                case WRITE_DEVICEINFO:
                    writeDeviceInfo(task);
                    break;
                case ENCRYPT_MIAN_KEY:
                    getEncryptMainKey(task);
                    break;
                case GET_NAME_INPUT:
                    getNameInput(task);
                    break;
                case READ_BANK_CARD_NINGBO:
                    readBankCardBaseInfo(task);
                    break;
                case RSA_PUBLIC_KEY:
                    writeRSAPublicKey(task);
                    break;
                case READ_RSA_PWD:
                    readRSAPwd(task);
                    break;
                case WRITE_IC_CARD:
                    writeICcard(task);
                    break;
                case IC_CARD_WRITE:
                    ICcardWrite(task);
                    break;
                case UPDATE_MAIN_KEY:
                    updataMainKey(task);
                    break;
                case WRITE_ARPC:
                    writeARPC(task);
                    break;
                case GET_CHECKVALUE:
                    getCheckValue(task);
                    break;
                case READ_PWD_AHNX:
                    readPWDForAHNX(task);
                    break;
                case GET_ARQC:
                    getArqc(task);
                    break;
                case READ_0015:
                    read0015(task);
                    break;
                case READ_0016:
                    read0016(task);
                    break;
                case UPDATE_0015:
                    update0015(task);
                    break;

                case UPDATE_0016:
                    update0016(task);
                    break;
                case INI_LOAD:
                    iniLoad(task);
                    break;
                case CREDIT_LOAD:
                    creaditLoad(task);
                    break;
                case INI_PUR:
                    iniPur(task);
                    break;
                case DEBIT_PUR:
                    debitPur(task);
                    break;
                case READ_TRACKCARD_A30:
                    readBankCardInfoForA30(task);
                    break;
                case VERSION_NUMBER:
                    getVersionNumber(task);
                    break;
                case GET_PUBLICKEY_SM2:
                    getPublickeySM2(task);
                    break;
                case WRITE_WORKKEY_SM4:
                    writeWorkkeySM4(task);
                    break;
                case GET_PWD_SM4:
                    getPwdSM4(task);
                    break;
                case UPDATE_DEVICE_PROGRAM:
                    updateDeviceProgram(task);
                    break;
                case SM2_PUBLIC_KEY:
                case WRITE_SM2_PUBLIC_KEY:
                    writeSM2PublicKey(task);
                    break;
                case READ_SM2_PWD:
                    readSM2Pwd(task);
                    break;
                case WRITE_MAINKEY_SM4:
                    writeMainkeySM4(task);
                    break;
                case UPDATE_WORKKEY_SM4:
                    updateWorkkeySM4(task);
                    break;
                case UPDATE_WORKKEY_SM4_ENCTRACK:
                    updateWorkkeySM4EncTrack(task);
                    break;
                case READ_ENCRYPT_3DES_PINBLOCK:
                    readEncrypt3Des(task);
                    break;
                case SIGNATURE:
                    // SIGNATURE picks its handler from the task's signature type. BASE uses
                    // startSignature, and OPTIMIZED or REAL_TIME use startSignatureNew.
                    Task.SignatureType base_type = task.getSignatureType();
                    if (base_type == Task.SignatureType.BASE) {
                        startSignature(task);
                    } else if (base_type == Task.SignatureType.OPTIMIZED || base_type == Task.SignatureType.REAL_TIME) {
                        startSignatureNew(task);
                    } else {
                        // A signature type outside those three is answered with error 5 and
                        // retcode 19001, without contacting the device.
                        deliverError(task, 5, "19001");
                    }
                    break;
                case SIGNATURECOPY:
                    startSignatureCopy(task);
                    break;
                case READ_FINGERPRINT_DEVICE_NAME:
                    readFingerprintDeviceName(task);
                    break;
                case UPDATE_SM4_MAINKEY:
                    updateMainkeySM4(task);
                    break;
                case BLUE_PASSWORD: //蓝牙读密码
                    readBluePassword(task);
                    break;
                case BLUE_3DES: //蓝牙读密文
                    readBlue3DES(task);
                    break;
                case BLUE_SM4: //蓝牙读密码(SM4)
                    getBluePwdSM4(task);
                    break;
                case BLUE_RSA: //蓝牙读密码(RSA)
                    readBlueRSAPwd(task);
                    break;
                case BLUE_SM2: //蓝牙读密码(SM2)
                    readBlueSM2Pwd(task);
                    break;
                case BLUE_3DES_PIN:
                    readBlue3DesPin(task);
                    break;
                case BLUE_MAINKEY_3DES: //蓝牙更新主密钥(DES)
                    writeBlue3DESMainKey(task);
                    break;
                case BLUE_WORKKEY_3DES: //蓝牙更新工作密钥(DES)
                    updataBlue3DESWorkKey(task);
                    break;
                case BLUE_PUBLICKEY_RSA: //蓝牙下载主密钥(RSA)
                    writeBlueRSAPublicKey(task);
                    break;
                case BLUE_PUBLICKEY_SM2: //蓝牙更新主密钥(SM2)
                    writeBlueSM2PublicKey(task);
                    break;
                case BLUE_MAINKEY_SM4: //蓝牙更新主密钥(SM4)
                    writeBlueMainkeySM4(task);
                    break;
                case BLUE_WORKKEY_SM4: //蓝牙更新工作密钥(SM4)
                    updateBlueWorkkeySM4(task);
                    break;
                case GET_DEVICE_INFO: //获取硬件信息
                    getDeviceInfo(task);
                    break;
                case BLUE_BANK_CARD: //读交通ic卡信息(蓝牙)
                    readIcCardInfoBlue(task);
                    break;
                case READ_TRADE_DETAIL: //读取交通流水
                    readTrDetail(task);
                    break;
                case READ_BALANCE: //读取账户余额
                    readBalance(task);
                    break;
                case READ_BALANCE_TOP:
                    readBalanceTop(task);
                    break;
                case JUDGE_SUBWAY_APP_IS_EXIST:
                    judgeSubwayAppIsExist(task);
                    break;
                case FINGERPRINT_JXNX_FL_NEW:
                    readFingerprintFeatureForJxnxFlNew(task);
                    break;
                case SHOW_QR_CODE:
                case SHOW_IMAGE_GET_KEY_VALUE:
                    showImage(task);
                    break;
                case UPDATE_DEVICE_PROGRAM_FOR_IV:
                    updateDeviceProgramForIV(task);
                    break;
                case READ_ID_FINGER:
                    readIDAndFinger(task);
                    break;
                case READ_FINGER_PIC:
                    readFingerPic(task);
                    break;
                case SHOW_TEXT_GET_KEY_VALUE:
                    showText(task);
                    break;
                case SHOW_IMAGE_TEXT_GET_KEY_VALUE:
                    showImageText(task);
                    break;
                case GET_FINGER_PRINT_IMAGE_2:
                    getFingerprintImageAndFeature(task);
                    break;
                case COMPARE_FINGERPRINT:
                    compareFingerprint(task);
                    break;
                case UPDATE_3DES_TRACK_KEY://下载3des track
                    update3DESTrackKey(task);
                    break;
                case GET_PROCESS_KEY_ENCRYPTED_BY_SM2://取sm2公钥加密的过程密钥
                    getProcessKeyEncryptedBySM2(task);
                    break;
                case READ_BANK_CARD_3DES_TRACK_ENCRYPTION:
                    readBankCard3DESTrackEncryption(task);
                    break;
                case READ_BANK_CARD_SM4_TRACK_ENCRYPTION:
                    readBankCardSM4TrackEncryption(task);
                    break;
                case ONE_CARD_SOLUTION_INTERACTION_FOR_LZYH:
                    oneCardSolutionInteractionForLZYH(task);
                    break;
                case ETC_FOR_LZYH://ETC
                    etcForLZYH(task);
                    break;
                case READ_SM4_MAIN_KEY_CHECK_VALUE:
                    readSM4MainKeyCheckValue(task);
                    break;
                case FINGERPRINT_GDNX:
                    readFingerprintFeatureForGDNX(task);
                    break;
                case NON_CONTACT_READ_IDCARD:
                    nonContactReadIDcard(task);
                    break;
                case READ_FINGERPRINT_IMAGE://获取指纹图像
                    readFingerprintImage(task);
                    break;
                case WRITE_MACKEY:
                    writeMackey(task);
                    break;
                case WRITE_DES_MAC_KEY:
                    writeDesMacKey(task);
                    break;
                case GET_MAC_VALUE:
                    getMacValue(task);
                    break;
                case GET_DES_MAC_VALUE:
                    getDesMacValue(task);
                    break;
                case GET_DES_X9_19_MAC_VALUE:
                    getDesX9_19MacValue(task);
                    break;
                case UPDATE_BLUETOOTH_SETTING_FILE:
                    updateBluetoothSettingFile(task);
                    break;
                case GET_EMPTY_CARD_NUMBER:
                    getEmptyCardNumber(task);
                    break;
                case READ_LOG:
                    readLog(task);
                    break;
                case OPEN_READ_LOG:
                    openReadLog(task);
                    break;
                case OUT_LOG_TO_CONSOLE:
                    outLogToConsole(task);
                    break;
                case Factory_Reset:
                    factoryReset(task);
                    break;
                case READ_DES_PASSWORD_GZBANK:
                    readDESpwd(task);
                    break;
                case READ_ID_CARD2:
                    readidcard2(task);
                    break;
                case READ_FINGERPRINT_MPS:
                    readFingerprintFeatureForMPS(task);
                    break;
                case UPDATE_SECRET_KEY_WITHCHECKVALUE:
                    updataWorkKeyWithChekValue(task);
                    break;
                case GET_CARD_TYPE:
                    getcardtype(task);
                    break;
                case ENCRYPT_DATA:
                    encryptdata(task);
                    break;
                // Unknown or unhandled operates, including EMPTY from cancelTaskDispatcher, end
                // here and produce no result for the task.
                default:
                    break;
            }
        } catch (Exception e) {
            // Exceptions from handlers that throw end here: FailureException(2) from
            // getOperationWithAutoConnect when the link cannot be opened, and FailureException(29)
            // from getInterfaceParam when the parameter type is wrong. parseCommonResult turns
            // them into error results.
            parseCommonResult(task, e);
        }
    }

    /**
     * Encrypts the task's data on the device and returns it under "Ciphertext" with retcode 52000.
     * Failures use retcode 52001. A MAC address on the task picks the device to connect to;
     * without one, openBlue() uses its default.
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
                // A device-side failure keeps its own code and message. An exception is reported
                // as code 5, and a connection failure as code 2.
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
            Bundle bundle = new Bundle();
            bundle.putInt("errorCode", 2);
            bundle.putString("MSG", getErrorMessage(2));
            bundle.putString("retcode", "52001");
            deliverResult(task, bundle, Result.ERROR);
        }
        setCancel(false);


    }

    /**
     * Asks the device for the type of the presented card and returns it under "cardtype" with
     * retcode 51000. The task's timeout is only logged here; the operation receives the whole task
     * and reads what it needs from it.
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
                // getTimeoutPeriod may return null. String concatenation prints that as "null", so
                // the log line is safe either way.
                Integer customTimeoutPeriod = task.getTimeoutPeriod();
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
     * Reads ID card data through the auto-connect helper. A failed connection throws
     * FailureException(2), which performanceTask's catch turns into the error result. Whatever
     * getIDInfo2 returns is classified by parseCommonResult.
     */
    private void readidcard2(Task task) throws FailureException {
        WelberaBankOperation operation = getOperationWithAutoConnect(task);
        Object obj = operation.getIDInfo2(task);
        parseCommonResult(task, obj);
    }

    /**
     * Reads an encrypted password and returns it under "password" with retcode 50000. Failures use
     * retcode 50001, with the device's code, or 5 on exception, or 2 when the link fails.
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


    /**
     * Asks the device to restore factory settings. The reply object is classified by
     * parseCommonResult: a Bundle or Success means success, and error forms become error codes.
     */
    private void factoryReset(Task task) throws FailureException {
        WelberaBankOperation operation = getOperationWithAutoConnect(task);
        Object obj = operation.factoryReset(task);
        parseCommonResult(task, obj);
    }

    /**
     * Switches the device's log output to the console. Like the other auto-connect handlers, it
     * throws FailureException when the link cannot be opened.
     */
    private void outLogToConsole(Task task) throws FailureException {
        WelberaBankOperation operation = getOperationWithAutoConnect(task);

        Object obj = operation.outLogToConsole(task);
        parseCommonResult(task, obj);
    }

    /**
     * Opens log reading on the device. The device call returns an object that parseCommonResult
     * turns into the delivered result.
     */
    private void openReadLog(Task task) throws FailureException {
        WelberaBankOperation operation = getOperationWithAutoConnect(task);
        Object obj = operation.openReadLog(task);
        parseCommonResult(task, obj);
    }

    /**
     * Reads the device log. The outcome depends on the type of the returned object, as handled in
     * parseCommonResult.
     */
    @SuppressLint("SimpleDateFormat")
    private void readLog(Task task) throws FailureException {
        WelberaBankOperation operation = getOperationWithAutoConnect(task);
        Object obj = operation.readLog(task);
        parseCommonResult(task, obj);
    }

    /**
     * Computes a DES MAC by the variant the operation's method is named for. Parameters come from
     * the task inside the operation.
     */
    private void getDesX9_19MacValue(Task task) throws FailureException {
        WelberaBankOperation operation = getOperationWithAutoConnect(task);
        Object obj = operation.getDesX9_19MacValue(task);
        parseCommonResult(task, obj);
    }

    /**
     * Queries the empty-card count from the device. A reply Bundle is copied into the result as it
     * is.
     */
    private void getEmptyCardNumber(Task task) throws FailureException {
        WelberaBankOperation operation = getOperationWithAutoConnect(task);

        Object obj = operation.getEmptyCardNumber(task);
        parseCommonResult(task, obj);
    }

    /**
     * Sends a Bluetooth settings file to the device. The task supplies what the operation needs.
     */
    private void updateBluetoothSettingFile(Task task) throws FailureException {
        WelberaBankOperation operation = getOperationWithAutoConnect(task);

        Object obj = operation.updateBluetoothSettingFile(task);
        parseCommonResult(task, obj);
    }

    /**
     * Computes a DES MAC value on the device and reports it through parseCommonResult.
     */
    private void getDesMacValue(Task task) throws FailureException {
        WelberaBankOperation operation = getOperationWithAutoConnect(task);
        Object obj = operation.getDesMacValue(task);
        parseCommonResult(task, obj);
    }

    /**
     * Writes a DES MAC key to the device. Connection failure throws, and any device error comes
     * back as an object for parseCommonResult.
     */
    private void writeDesMacKey(Task task) throws FailureException {
        WelberaBankOperation operation = getOperationWithAutoConnect(task);

        Object obj = operation.writeDesMacKey(task);
        parseCommonResult(task, obj);
    }

    /**
     * Sends the reader library's command to the card through the PIN pad and returns the card's
     * reply. It returns null when no connection could be made, and in that case the error has
     * already been delivered to the task.
     */
    private byte[] nonContactReadIDcardTransceive(Task task, byte[] command) {
        // A connection failure has already delivered error 2 at this point, and the null returned
        // goes back to the reader library's transceive. The prefix in front of the command is its
        // byte length, so a 5-byte command goes out behind a length field worth 5.
        WelberaBankOperation operation = getOperationWithAutoConnectAndCallbackError(task);
        if (operation == null) {
            return null;
        }
        // 两字节长度加上读卡库给出的指令
        byte[] newData = operation.NonContactsendCommand(task, Util.int2Hex(command.length, 4) + Util.byte2HexStr(command));
        // Logs the raw reply as hex before it is returned. This runs once per exchange with the
        // card.
        Log.i("SGLFinalResult--", Util.byte2HexStr(newData));
        return newData;
    }

    /**
     * 非接触式读身份证
     */
    private void nonContactReadIDcard(final Task task) {
        // Reads an ID card without contact through a reader library that talks to a remote
        // service. The JSON below describes this phone: model, serial, a fixed transaction id,
        // part of a pseudo-unique ID, and the OS release. Card traffic goes through the PIN pad by
        // way of the NfcController overrides, and the library's final answer arrives in onGetData.
        StringBuffer sb = new StringBuffer();
        sb.append("{\"device\":\"" + Build.MODEL.trim() + "\",");
        sb.append("\"serial\":\"" + Build.SERIAL.trim() + "\",");
        sb.append("\"transId\":\"AX20120815000018\",");
        // getUniquePsuedoID already drops 4 characters of a 36-character UUID string, and
        // substring(5) drops 5 more. The value sent is therefore the last 27 characters, starting
        // just after the UUID's first hyphen.
        sb.append("\"mac\":\"" + getUniquePsuedoID().substring(5) + "\",");
        sb.append("\"os\":\"" + Build.VERSION.RELEASE.trim() + "\"}");
        ReadCardUtils.startReading("117.144.172.8", 25801, sb.toString(), new NfcController(null) {
            // hasOpen reports this flag. open sets it after the power-on attempt, whatever that
            // attempt returned, and close clears it before powering off.
            boolean isOpen = false;

            // Opening the reader means powering up the contactless field on the PIN pad. The
            // boolean from nonContactPoweron is handed back to the library.
            @Override
            public boolean open() {
                boolean poweron = nonContactPoweron(task);
                isOpen = true;
                return poweron;
            }

            // Closing powers the field down through nonContactPoweroff and hands that call's
            // boolean to the library.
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

            // Each command the library passes in is sent to the card as it is.
            @Override
            public byte[] transceive(byte[] s) {
                byte[] getData = nonContactReadIDcardTransceive(task, s);
                //检测查询返回的数据是否需要补足返回
                byte[] result = Util.getFinalData(getData);
                // Util.getFinalData decides whether the reply needs completing before the library
                // sees it, as the Chinese comment above describes.
                return result;
            }
        }, new OnGetDataListener() {
            @Override
            public void onGetData(int r, byte[] data) {
                // Zero means the library decoded the card. parseCardInfo turns its data into an
                // IdentityInfoBean, which is returned under "data" with retcode 2000.
                if (r == 0) {
                    IdentityInfoBean bean = (IdentityInfoBean) parseCardInfo(data, task);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("data", bean);
                    bundle.putString("retcode", "2000");
                    deliverResult(task, bundle, Result.SUCCEED);
                } else {
                    // Non-zero codes are only logged by kind: -2 and -3 get their own messages and
                    // the rest a generic one. The caller receives error 5 in every case.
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
        // Builds a 9-character string: "35" followed by seven digits, each the length of a Build
        // field modulo 10. For example a board name of length 7 adds '7'. Together with the
        // serial, this string seeds the UUID below.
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
            // SERIAL is read by reflection so that a missing or inaccessible field lands in the
            // catch. The catch then seeds the UUID from the text "serial" instead.
            serial = Build.class.getField("SERIAL").get(null).toString();
            // The UUID comes from the two String hash codes, so the same device fields always give
            // the same ID.
            String sstr = new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
            // A UUID string has 36 characters, so dropping the first 4 leaves 32.
            return sstr.substring(4, sstr.length());
        } catch (Exception e) {
            serial = "serial";
            String sstr = new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
            return sstr.substring(4, sstr.length());
        }
    }
	
	/**
	 * 主要用于在二代证设备处解析二代证的信息
	 */
	public Object parseCardInfo(byte[] data, Task task) {
		// Fills the bean from fixed offsets in the card data block. Each byteTransform call takes
		// a start offset and a byte count, for example name from offset 9 for 30 bytes and ID
		// number from 131 for 36. The offsets follow one another, so the block must be long enough
		// for the portrait read at 265.
		IdentityInfoBean idBean= new IdentityInfoBean();
		idBean.fullName = IdCardUtils.byteTransform(data, 9, 30);
		// sex is 1 when the gender lookup for byte 39 returns the male label, and 0 for anything
		// else.
		idBean.sex = IdCardUtils.getGender(data[39]).equals("男")?1:0;
		idBean.nation = IdCardUtils.getEthnic(IdCardUtils.byteTransform(data, 41, 4));
		idBean.birthday = IdCardUtils.byteTransform(data, 45, 16);
		idBean.idAddr = IdCardUtils.byteTransform(data, 61, 70);
		idBean.idNo = IdCardUtils.byteTransform(data, 131, 36);
		idBean.idOrg = IdCardUtils.byteTransform(data, 167, 30);
		idBean.beginDate = IdCardUtils.byteTransform(data, 197, 16);
		idBean.endDate = IdCardUtils.byteTransform(data, 213, 16);
		// Rebuilds the validity period as "yyyy.MM.dd-yyyy.MM.dd" from the start and end strings,
		// splitting each after 4 and 6 characters. Both strings must hold at least 6 characters,
		// or substring throws.
		idBean.strValidity = idBean.beginDate.substring(0, 4) + "." + idBean.beginDate.substring(4, 6)+ "." + idBean.beginDate.substring(6) + "-" + idBean.endDate.substring(0, 4) + "."+ idBean.endDate.substring(4, 6) + "." + idBean.endDate.substring(6);
		// The portrait is decoded from offset 265 onward with the decoding function the task
		// carries.
		idBean.icon = IdCardUtils.getPortrait(context, data, 265, task.getIdPhotoParseFunction());
		return idBean;
	}

	/**
	 * Reads a fingerprint image. A failed connection throws FailureException(2), and the device's
	 * reply object goes through parseCommonResult.
	 */
	private void readFingerprintImage(Task task) throws FailureException{
		WelberaBankOperation operation = getOperationWithAutoConnect(task);
		Object result = operation.readFingerprintImage(task);
		parseCommonResult(task, result);
	}
	
	
	/**
	 * Powers down the contactless field with a fixed command string sent through NonContact. A
	 * failed connection or an exception delivers an error result from here and returns false to
	 * the reader library. Any later result from onGetData is delivered separately.
	 */
	private boolean nonContactPoweroff(Task task){
		boolean poweroffResult=false;
		WelberaBankOperation operation = getOperationWithAutoConnectAndCallbackError(task);
		if(operation == null){
			return false;
		}
		setCancel(false);
		try{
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
	/**
	 * Powers up the contactless field with a fixed command string. The handling mirrors
	 * nonContactPoweroff: errors are delivered from here and false goes back to the caller.
	 */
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
	/**
	 * Reads a fingerprint feature string and returns it under "fingerprintfeature" with retcode
	 * 6000. The method always returns null, and performanceTask ignores the return value.
	 */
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
				String fingerprintfeature = operation.getFingerprintFeatureForGDNX("");
				// When a MAC address picked the device, the feature is cut to its first 512
				// characters before the "fail:" test.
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
		return null;
	}

	private void readSM4MainKeyCheckValue(Task task) throws FailureException {
		WelberaBankOperation operation = getOperationWithAutoConnect(task);
		Object result = operation.readSM4MainKeyCheckValue(task);
		parseCommonResult(task, result);
	}

	
	/** ETC充值 */
	private void etcForLZYH(Task task) throws FailureException{
		// The action in the task's ETCParam picks which step of the card operation runs.
		// getInterfaceParam throws FailureException(29) when the parameter is missing or of
		// another type.
		setCancel(false);
		ETCParam etcParam = getInterfaceParam(task, ETCParam.class);
		LogUtil.i(TAG, "开始执行action:"+etcParam.action.toString());
		WelberaBankOperation operation = getOperationWithAutoConnect(task);
		// Each ETCProcess step adds its outputs to this bundle. A step that throws skips the steps
		// after it, and the exception reaches performanceTask's catch.
		Bundle bundle = new Bundle();
		// Each action expects the card state left by the previous one. CREDIT_FOR_LOAD_INIT and
		// CREDIT_FOR_LOAD assume READ_BASE_INFO already powered on the card and selected MF and
		// DF01, since they do neither.
		switch(etcParam.action){
			case READ_BASE_INFO:
			{
				ETCProcess.powerOn(operation, task, bundle, "ETC充值初始化");
				ETCProcess.selectMF(operation, task, bundle);
				ETCProcess.selectDF01(operation, task, bundle);
				ETCProcess.readCardNo(operation, task, bundle);
				ETCProcess.readBalance(operation, task, bundle);
				break;
			}
			case CREDIT_FOR_LOAD_INIT:
			{
				ETCProcess.verifyPin(operation, task, bundle);
				ETCProcess.creditForLoadInit(operation, task, bundle, etcParam);
				break;
			}
			case CREDIT_FOR_LOAD:
			{
				ETCProcess.creditForLoad(operation, task, bundle, etcParam);
				break;
			}
			case CREDIT_FOR_LOAD_AFTER:
			{
				// This action runs the load initialisation again with amount 0 and a fixed
				// terminal number, then powers the card off. The caller's ETCParam object is
				// changed in place.
				etcParam.payAMT = 0;
				etcParam.terminalNumber = "111111111111";
				ETCProcess.creditForLoadInit(operation, task, bundle, etcParam);
				ETCProcess.powerOff(operation, task, bundle);
				break;
			}
			default:
			{
				break;
			}
		}
		// A completed action delivers the bundle as a success. The default branch also ends here,
		// with an empty bundle.
		parseCommonResult(task, bundle);
		setCancel(false);
	}
	
	/** 一卡通发售/充值 */
	private void oneCardSolutionInteractionForLZYH(Task task) throws FailureException, UnsupportedEncodingException{
		setCancel(false);
		// Like the ETC flow, the action comes from a typed parameter, and a missing or wrong
		// parameter type throws FailureException(29).
		OneCardSolutionParam oneCardSolutionParam = getInterfaceParam(task, OneCardSolutionParam.class);
		LogUtil.i(TAG,"开始执行action:"+oneCardSolutionParam.action.toString());
		WelberaBankOperation operation = getOperationWithAutoConnect(task);
		Bundle bundle = new Bundle();
		// The action is stored in the result so the caller can tell which step the bundle answers.
		bundle.putSerializable("action", oneCardSolutionParam.action);
		switch(oneCardSolutionParam.action){
			/**
             * 发售初始化
             */
             case SELL_INIT:
            	 // Sale initialisation powers the card on, selects the wallet application, reads
            	 // base data and a random number, and leaves the card powered for the SELL step.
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
            	 // SELL relies on the card still being powered and selected from SELL_INIT. It
            	 // writes the sale, checks it, and then powers off.
            	 OCSProcess.sell(operation, task, bundle,oneCardSolutionParam);
            	 OCSProcess.sellCheck(operation, task, bundle);
            	 LogUtil.i("发售成功", "发售成功");
            	 OCSProcess.powerOff(operation, task, bundle);
            	 parseCommonResult(task, bundle);
            	 break;
             /**
              * 读取卡余额
              */
             case BALANCE:
            	 // The balance query opens and closes its own session, so it does not depend on
            	 // any earlier step.
            	 OCSProcess.powerOn(operation, task, bundle, "读取一卡通余额");
            	 OCSProcess.selectElecWalletApp(operation, task, bundle);
            	 OCSProcess.readBalance(operation, task, bundle);
            	 OCSProcess.powerOff(operation, task, bundle);
            	 parseCommonResult(task, bundle);
            	 break;
             /**
              * 更新持卡人信息文件初始化
              */
             case MODIFY_CARDHOLDER_INFO_INIT:
            	 OCSProcess.powerOn(operation, task, bundle,"持卡人信息写入初始化");
            	 OCSProcess.selectElecWalletApp(operation, task, bundle);
            	 OCSProcess.readCardBaseInfo(operation, task, bundle);
            	 // checkEnableFlag works only on what readCardBaseInfo put in the bundle, so it
            	 // must run after that step.
            	 OCSProcess.checkEnableFlag(bundle);
            	 OCSProcess.readCardholderInfo(operation, task, bundle);
            	 OCSProcess.readRanNum(operation, task, bundle);
            	 parseCommonResult(task, bundle);
            	 break;
             /**
              * 更新持卡人信息文件内容
              */
             case MODIFY_CARDHOLDER_INFO:
            	 // MODIFY_CARDHOLDER_INFO relies on the card still being powered on and selected
            	 // from MODIFY_CARDHOLDER_INFO_INIT, and powers it off when done.
            	 OCSProcess.modifyChardholderInfo(operation, task, bundle,oneCardSolutionParam);
            	 LogUtil.i("修改卡片中持卡人基本信息成功", "修改卡片中持卡人基本信息成功");
            	 OCSProcess.powerOff(operation, task, bundle);
            	 parseCommonResult(task, bundle);
            	 break;
             /**
              * 充值初始化
              */
             case CREDIT_FOR_LOAD_INIT:
            	 // Load initialisation reads balance, transaction record and counters before
            	 // creditForLoadInit, leaving the card open for CREDIT_FOR_LOAD.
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
             case CREDIT_FOR_LOAD:
            	 // CREDIT_FOR_LOAD depends on the session opened by CREDIT_FOR_LOAD_INIT and does not
            	 // power the card off here.
            	 OCSProcess.creditForLoad(operation, task, bundle, oneCardSolutionParam);
            	 parseCommonResult(task, bundle);
            	 break;
             /**
              * 充值取消
              */
             case CREDIT_FOR_LOAD_AFTER:
            	 OCSProcess.readULTransCount(operation, task, bundle);
            	 // As in the ETC flow, load initialisation is repeated with amount 0 and a fixed
            	 // terminal number, changing the caller's parameter object.
            	 oneCardSolutionParam.payAMT = 0;
            	 oneCardSolutionParam.terminalNumber = "111111111111";
            	 OCSProcess.creditForLoadInit(operation, task, bundle, oneCardSolutionParam);	
            	 OCSProcess.readBalance(operation, task, bundle);
            	 OCSProcess.powerOff(operation, task, bundle);
            	 parseCommonResult(task, bundle);
            	 break;
            	 
            default:
            {
            	// An action without a case is reported as error 29 by passing the "fail:29" string
            	// to parseCommonResult.
            	parseCommonResult(task, "fail:29");
            	break;
            }
		}
		setCancel(false);
	}
	
	private void readBankCard(Task task){
		// Only a BankCardParam can ask for the electronic-wallet read. No parameter, any other
		// parameter type, or an info value other than ELECTRONIC_WALLET reads base card data.
		if (task.getInterfaceParam() != null
				&& task.getInterfaceParam() instanceof BankCardParam) {
			BankCardParam param = (BankCardParam) task.getInterfaceParam();
			switch (param.info) {
			case BASE:
				readBankCardBaseInfo(task);
				break;
			case ELECTRONIC_WALLET:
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
	
	/**
	 * Reads wallet data from a card. A String reply is "key-value part,chip data". The key-value
	 * part is parsed into a letter-keyed map: A is the card number, K is track 2, and E, F and G
	 * are amounts converted from cents to yuan. A reply of any other type is treated as a String[]
	 * of card number and three tracks.
	 */
	private void readBankCardElecWalletInfo(Task task){
		try {
			WelberaBankOperation operation = getOperationWithAutoConnectAndCallbackError(task);
			if(operation == null){
				return;
			}
			setCancel(false);
			// The arguments are fixed apart from the task's timeout, which may be null.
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
				// A reply without a comma gives a one-element array, so temp[1] throws. The outer
				// catch then reports error 5.
				String[] temp = response.split(",");

				Map<String, String> map = DataParseUtil.parseMapData(temp[0]);
				LogUtil.e(TAG, "map = "+map);

				bankCardInfoBean.cardNo = map.get("A");
				bankCardInfoBean.twoMagneticTrack = map.get("K");
				bankCardInfoBean.balance = DataParseUtil.formatFromCentsToYuan(map.get("E"));
				bankCardInfoBean.balanceUpperLimit = DataParseUtil.formatFromCentsToYuan(map.get("F"));
				bankCardInfoBean.singleTransactionLimit = DataParseUtil.formatFromCentsToYuan(map.get("G"));
				
				bankCardInfoBean.ICChipData = temp[1];
				if(!TextUtils.isEmpty(bankCardInfoBean.ICChipData)){
					// The IC serial number is the two characters after the marker "5F3401". For
					// example "...5F340101..." gives "01". Chip data without the marker leaves
					// ICSerialNumber unset.
					int index = bankCardInfoBean.ICChipData.indexOf("5F3401");
					if(index != -1){
						bankCardInfoBean.ICSerialNumber = bankCardInfoBean.ICChipData.substring(index+6, index+8);
					}
					
				}
			}else{
				// Any non-String reply is cast to String[] and must have at least four entries, or
				// the catch reports error 5.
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
	
	/**
	 * Reads card data with 3DES track encryption. The callback helper has already delivered error
	 * 2 when the link is down. An exception becomes error 5, and any other reply goes through
	 * parseCommonResult.
	 */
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
	
	/**
	 * Same flow as the 3DES track read, using the device's SM4 track-encryption call instead.
	 */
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
	
	/**
	 * Gets a process key that the device encrypts with an SM2 public key. The reply object decides
	 * success or error in parseCommonResult.
	 */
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
	
	/**
	 * Downloads a 3DES track key. Connection failure is delivered inside
	 * getOperationWithAutoConnectAndCallbackError, so this method just returns.
	 */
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
	
	/**
	 * Compares fingerprints on the device. Inputs come from the task inside the operation, and the
	 * result is classified by parseCommonResult.
	 */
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
	
	/**
	 * Captures a fingerprint image together with its feature data and reports the reply object
	 * through parseCommonResult.
	 */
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
	
	/**
	 * Shows text on the device by turning it into an image. The text is drawn into a TextView, the
	 * drawing cache is saved as a bitmap file, and showImage sends that file. The link is checked
	 * first, and a missing context or a non-TextParam parameter fail with codes 5 and 29.
	 */
	private void showImageText(Task task){
		WelberaBankOperation operation = getOperationWithAutoConnectAndCallbackError(task);
		if(operation == null){
			return;
		}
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
			// setWidth and setHeight fix the view at 320 by 240 pixels. The measure and layout
			// below therefore produce that size however long the text is.
			txt.setWidth(320);
			txt.setHeight(240);
			txt.setTextColor(param.textColor);
			txt.setBackgroundColor(param.backgroundColor);
			// Text size is given in raw pixels, so the image does not scale with screen density.
			txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, 15);
			txt.setText(param.text);
			txt.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			// 布局控件
			txt.layout(0, 0, txt.getMeasuredWidth(), txt.getMeasuredHeight());
			// A view that is never attached to a window draws nothing until it has been measured
			// and laid out, so those calls must come before buildDrawingCache.
			txt.buildDrawingCache();
			Bitmap bitmap = txt.getDrawingCache();
			String path = BitmapUtils.saveBmp(bitmap, "temp1");
			
			task.setFilePath(path);
			// The task is switched to SHOW_IMAGE_GET_KEY_VALUE before it is reused. The delivered
			// bundle therefore carries that operate, not SHOW_IMAGE_TEXT_GET_KEY_VALUE.
			task.operate = Task.Operate.SHOW_IMAGE_GET_KEY_VALUE;
			showImage(task);
			
			// showImage runs synchronously and has delivered its result by now, so the temporary
			// bitmap file can be removed.
			File f = new File(path);
			f.delete();
			
		} catch (Exception e) {
			e.printStackTrace();
			callbackOperationFail(task);
		}
	}
	
	/**
	 * Sends text straight to the device's display call, with no image conversion, and reports the
	 * reply through parseCommonResult.
	 */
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
	
	/**
	 * Reads a fingerprint image as hex and returns it as raw bytes under "fingerPic" with retcode
	 * 48000. Failures use retcode 48001 with the device code, or 5 on exception, or 2 when the
	 * link fails.
	 */
	@Deprecated
	private void readFingerPic(Task task){
		WelberaBankOperation operation = getOperation();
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
					// The hex reply is converted to bytes before delivery, so callers receive
					// binary image data.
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
	 * Builds a standard error bundle whose message comes from the code's lookup text. Only the
	 * unsupported signature type uses it.
	 */
	private void deliverError(Task task ,int errorCode,String retcode){
		Bundle bundle = new Bundle();
		bundle.putInt("errorCode", errorCode);
		bundle.putString("MSG", WelberaPeripheral.getErrorMessage(errorCode));
		bundle.putString("retcode", retcode);
		deliverResult(task, bundle, Result.ERROR);
	}

	// 签名复制接口
	private void startSignatureCopy(Task task) {
		// Copies a signature. The reply decides the result: a "fail:" String is an error, any
		// other String is a success without data, a Bitmap is a success under "bitmap", and
		// anything else is error 24.
		WelberaBankOperation operation = getOperation();
		this.setCancel(false);
		// This handler always connects without a MAC address, whatever the task holds.
		boolean isOk = operation.openBlue();
		if (isOk) {
			try {
				Object response = operation.startSignatureCopy(task);
				if (response instanceof String) {
					String errorInfo = (String) response;
					if (errorInfo.startsWith("fail:")) {
						Bundle bdl = new Bundle();
						int errorCode = getErrorCodeFromErrorStr(errorInfo);
						bdl.putInt("errorCode", errorCode);
						bdl.putString("MSG", getErrorMessage(errorCode));
						bdl.putString("retcode", "19001");
						deliverResult(task, bdl, Result.ERROR);
					} else {
						Bundle bdl = new Bundle();
						bdl.putString("retcode", "19000");
						deliverResult(task, bdl, Result.SUCCEED);
					}
				} else if (response instanceof Bitmap) {
					Bundle bdl = new Bundle();
					bdl.putParcelable("bitmap", (Bitmap) response);
					bdl.putString("retcode", "19000");
					deliverResult(task, bdl, Result.SUCCEED);
				} else {
					// 未知错误
					Bundle bdl = new Bundle();
					// Code 24 is used for a reply of an unexpected type, as the Chinese comment
					// above notes.
					bdl.putInt("errorCode", 24);
					bdl.putString("retcode", "19001");
					deliverResult(task, bdl, Result.ERROR);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Bundle bdl = new Bundle();
				bdl.putInt("errorCode", 5);
				bdl.putString("retcode", "19001");
				deliverResult(task, bdl, Result.ERROR);
			}
		} else {
			Bundle bdl = new Bundle();
			bdl.putInt("errorCode", 2);
			bdl.putString("retcode", "19001");
			bdl.putString("MSG", getErrorMessage(2));
			deliverResult(task, bdl, Result.ERROR);
		}
		this.setCancel(false);
	}
	
	// 签名接口
	private void startSignatureNew(Task task) {
		// Captures a signature with the same reply handling as startSignatureCopy: an error
		// string, a data-less success string, a Bitmap, or error 24 for other types.
		WelberaBankOperation operation = getOperation();
		this.setCancel(false);
		boolean isOk = operation.openBlue();
		if (isOk) {
			try {
				Object response = operation.startSignatureNew(task);
				if (response instanceof String) {
					String errorInfo = (String) response;
					if (errorInfo.startsWith("fail:")) {
						Bundle bdl = new Bundle();
						int errorCode = getErrorCodeFromErrorStr(errorInfo);
						bdl.putInt("errorCode", errorCode);
						bdl.putString("MSG", getErrorMessage(errorCode));
						bdl.putString("retcode", "19001");
						deliverResult(task, bdl, Result.ERROR);
					} else {
						Bundle bdl = new Bundle();
						bdl.putString("retcode", "19000");
						deliverResult(task, bdl, Result.SUCCEED);
					}
				} else if (response instanceof Bitmap) {
					Bundle bdl = new Bundle();
					bdl.putParcelable("bitmap", (Bitmap) response);
					bdl.putString("retcode", "19000");
					deliverResult(task, bdl, Result.SUCCEED);
				} else {
					// 未知错误
					Bundle bdl = new Bundle();
					bdl.putInt("errorCode", 24);
					bdl.putString("retcode", "19001");
					deliverResult(task, bdl, Result.ERROR);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Bundle bdl = new Bundle();
				bdl.putInt("errorCode", 5);
				bdl.putString("retcode", "19001");
				deliverResult(task, bdl, Result.ERROR);
			}
		} else {
			Bundle bdl = new Bundle();
			bdl.putInt("errorCode", 2);
			bdl.putString("retcode", "19001");
			bdl.putString("MSG", getErrorMessage(2));
			deliverResult(task, bdl, Result.ERROR);
		}
		this.setCancel(false);
	}

	// 在设备上显示图片
	private void showImage(Task task) {
		// Sends an image file to the device display. The file type check runs before any
		// connection, and an unrecognised type fails with retcode 34001.
		WelberaBankOperation operation = getOperation();
		FileFilter ff = new ImageFilterForIV();
		// ImageFilterForIV returns null for a path whose type it does not accept. Otherwise the
		// type is stored on the task for the operation to use.
		String fileFormat = ff.getFileType(task.getFilePath());
		if (fileFormat == null) {
			Bundle bdl = new Bundle();
			// 文件格式错误
			bdl.putString("retcode", "34001");
			bdl.putString("MSG", "文件格式错误");
			deliverResult(task, bdl, Result.ERROR);
			return;
		}
		task.setFileType(fileFormat);
		this.setCancel(false);
		boolean isok = operation.openBlue();
		if (isok) {
			try {
				Object res = operation.showImage(task);
				// Here any String reply is an error, with no "fail:" check. A Success is an empty
				// success, and any other reply is cast to Bundle and copied into the result.
				if (res instanceof String) {// 错误返回
					String errorInfo = (String) res;
					Bundle bdl = new Bundle();
					int errorCode = getErrorCodeFromErrorStr(errorInfo);
					bdl.putInt("errorCode", errorCode);
					deliverResult(task, bdl, Result.ERROR);
				} else if (res instanceof Success) {
					Bundle bdl = new Bundle();
					deliverResult(task, bdl, Result.SUCCEED);
				} else {
					Bundle bdl = new Bundle();
					bdl.putAll((Bundle) res);
					deliverResult(task, bdl, Result.SUCCEED);
				}
			} catch (Exception e) {
				e.printStackTrace();
				callbackOperationFail(task);
			}
		} else {
			Bundle bdl = new Bundle();
			bdl.putInt("errorCode", 2);
			bdl.putString("MSG", "与设备连接失败");
			deliverResult(task, bdl, Result.ERROR);
		}
		this.setCancel(false);
	}

	// 读取IC卡信息
	private void readIcCardInfoBlue(Task task) {
		// Reads bank card data through the PIN-pad operation object rather than the bank operation
		// object used by the other card reads.
		BluetoothPasswordOperation operation = PasswordOperationFactory
				.createOpration(context, PasswordOperationFactory.VI218);
		this.setCancel(false);
		boolean isok = false;
		String macAddrass = task.getMacAddress();
		if (macAddrass == null) {
			isok = operation.openBlue();
		} else {
			isok = operation.openBlue(macAddrass);
		}
		if (isok) {
			try {
				String cardNo = null;
				Integer timeoutPeriod=task.getTimeoutPeriod();
				Log.d("customTimeoutPeriod", timeoutPeriod+"");
				// Without a timeout, a fixed command is sent. With one, the last command byte is
				// the timeout's low 8 bits, so a timeout of 300 is sent as 44 (0x2C).
				if(timeoutPeriod==null){
					cardNo =operation.getBlueActNo("0A3001010A",task);
				}else{
					byte[] timeByte =new byte[1];
					timeByte[0]=timeoutPeriod.byteValue();
					cardNo =operation.getBlueActNo("0A30010"+"1"+Util.bytesToHexString(timeByte),task);
				}
				
				if (cardNo.startsWith("fail:")) {
					Bundle bdl = new Bundle();
					int errorCode = getErrorCodeFromErrorStr(cardNo);
					bdl.putInt("errorCode", errorCode);
					bdl.putString("MSG", getErrorMessage(errorCode));
					bdl.putString("retcode", "1001");
					deliverResult(task, bdl, Result.ERROR);
				} else {
					BankCardInfoBean bankcardInfo = new BankCardInfoBean();
					// The reply is split into card fields by parseBankCardInfo.
					parseBankCardInfo(cardNo, bankcardInfo);
					// When a MAC address picked the device, the IC serial number gets a leading
					// "0", so "1" becomes "01".
					if (macAddrass != null) {
						bankcardInfo.ICSerialNumber = "0"
								+ bankcardInfo.ICSerialNumber;
					}
					Bundle bdl = new Bundle();
					bdl.putParcelable("data", bankcardInfo);
					bdl.putString("retcode", "1000");
					deliverResult(task, bdl, Result.SUCCEED);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Bundle bdl = new Bundle();
				bdl.putInt("errorCode", 5);
				bdl.putString("MSG", "读取IC卡失败");
				bdl.putString("retcode", "1001");
				deliverResult(task, bdl, Result.ERROR);
			}

		} else {
			Bundle bdl = new Bundle();
			bdl.putInt("errorCode", 2);
			bdl.putString("MSG", getErrorMessage(2));
			bdl.putString("retcode", "1001");
			deliverResult(task, bdl, Result.ERROR);
		}
		this.setCancel(false);
	}

	private void getDeviceInfo(Task task) {

		// Reads the device's hardware information string and returns it under "data" with retcode
		// 41000. Failures use 41001, with the device code, or 5 on exception, or 2 when the link
		// fails.
		WelberaBankOperation operation = getOperation();
		this.setCancel(false);
		boolean isOk = false;
		String macAddrass = task.getMacAddress();
		if (macAddrass == null) {
			isOk = operation.openBlue();
		} else {
			isOk = operation.openBlue(macAddrass);
		}
		if (isOk) {
			try {
				String response = operation.ReadDeviceInfo("");
				if (response.startsWith("fail:")) {
					Bundle bdl = new Bundle();
					int errorCode = getErrorCodeFromErrorStr(response);
					bdl.putInt("errorCode", errorCode);
					bdl.putString("MSG", getErrorMessage(errorCode));
					bdl.putString("retcode", "41001");
					deliverResult(task, bdl, Result.ERROR);
				} else {

					Bundle bdl = new Bundle();
					bdl.putString("data", response);
					bdl.putString("retcode", "41000");
					deliverResult(task, bdl, Result.SUCCEED);
				}

			} catch (Exception e) {
				e.printStackTrace();
				Bundle bdl = new Bundle();
				bdl.putInt("errorCode", 5);
				bdl.putString("MSG", "读取设备信息失败");
				bdl.putString("retcode", "41001");
				deliverResult(task, bdl, Result.ERROR);
			}
		} else {
			Bundle bdl = new Bundle();
			bdl.putInt("errorCode", 2);
			bdl.putString("MSG", getErrorMessage(2));
			bdl.putString("retcode", "41001");
			deliverResult(task, bdl, Result.ERROR);
		}
	}

	// 读取蓝牙密码键盘
	private void readBluePassword(Task task) {
		// Reads a plain password through the PIN pad. The reply goes under "password" with retcode
		// 4000, and failures use 4001.
		BluetoothPasswordOperation operation = PasswordOperationFactory
				.createOpration(context, PasswordOperationFactory.VI218);
		this.setCancel(false);
		boolean isok = false;
		String macAdress = task.getMacAddress();
		if (macAdress == null) {
			isok = operation.openBlue();
		} else {
			isok = operation.openBlue(macAdress);
		}
		if (isok) {
			try {
				int pwdLenght = task.getPwdLength();
				String password = null;
				String strSendData = "0A3002011406";
				// A length of zero or less keeps the default command. Only a positive length is
				// written into the command string, as one hex byte.
				if (pwdLenght > 0) {
					// The length goes into the command as two hex digits, so a length of 6 builds
					// "0A3002011406", the same string as the default.
					strSendData = "0A30020114" + Util.int2Hex(pwdLenght, 2);
				}
				password = operation.getpwd(strSendData);

				if (password.startsWith("fail:")) {
					Bundle bdl = new Bundle();
					int errorCode = getErrorCodeFromErrorStr(password);
					bdl.putInt("errorCode", errorCode);
					bdl.putString("MSG", getErrorMessage(errorCode));
					bdl.putString("retcode", "4001");
					deliverResult(task, bdl, Result.ERROR);
				} else {
					Bundle bdl = new Bundle();
					bdl.putString("password", password);
					bdl.putString("retcode", "4000");
					deliverResult(task, bdl, Result.SUCCEED);
				}
			} catch (Exception e) {
				Bundle bdl = new Bundle();
				bdl.putInt("errorCode", 5);
				bdl.putString("retcode", "4001");
				bdl.putString("MSG", "获取密码失败");
				deliverResult(task, bdl, Result.ERROR);
			}

		} else {
			Bundle bdl = new Bundle();
			bdl.putInt("errorCode", 2);
			bdl.putString("MSG", getErrorMessage(2));
			bdl.putString("retcode", "4001");
			deliverResult(task, bdl, Result.ERROR);
		}

		this.setCancel(false);
	}

	private void getMacValue(Task task) {
		WelberaBankOperation operation = getOperation();
		this.setCancel(false);
		boolean isOk = operation.openBlue();
		if (isOk) {
			try {
				// The key from the task is reduced by DataParseUtil.hashMacXOR before it is sent,
				// and the device returns the MAC under "macvalue" with retcode 40000.
				String key = task.getPublicKey();
				String xorKey = DataParseUtil.hashMacXOR(key);
				
				String response = operation.getMacValue(xorKey);
				if (response.startsWith("fail:")) {
					Bundle bdl = new Bundle();
					int errorCode = getErrorCodeFromErrorStr(response);
					bdl.putInt("errorCode", errorCode);
					bdl.putString("retcode", "40001");
					bdl.putString("MSG", "计算mac失败");
					deliverResult(task, bdl, Result.ERROR);
				} else {
					Bundle bdl = new Bundle();
					bdl.putString("macvalue", response);
					bdl.putString("retcode", "40000");
					deliverResult(task, bdl, Result.SUCCEED);
				}

			} catch (Exception e) {
				Bundle bdl = new Bundle();
				bdl.putInt("errorCode", 5);
				bdl.putString("retcode", "40001");
				bdl.putString("MSG", "计算mac失败");
				deliverResult(task, bdl, Result.ERROR);
			}
		} else {
			Bundle bdl = new Bundle();
			bdl.putInt("errorCode", 2);
			bdl.putString("retcode", "40001");
			bdl.putString("MSG", "与设备连接失败");
			deliverResult(task, bdl, Result.ERROR);
		}
		this.setCancel(false);
	}

	private void writeMackey(Task task) {
		WelberaBankOperation operation = getOperation();
		this.setCancel(false);
		boolean isOk = operation.openBlue();
		if (isOk) {
			try {
				String key = task.getPublicKey();
				String checkValue = task.getChekValue();
				// Key and check value are sent as one concatenated string. Java string
				// concatenation turns a null check value into the text "null". update3DESMainKey,
				// by contrast, replaces null with an empty string first.
				String response = operation.writeMacKey(key + checkValue);
				if (response.startsWith("fail:")) {
					Bundle bdl = new Bundle();
					int errorCode = getErrorCodeFromErrorStr(response);
					bdl.putInt("errorCode", errorCode);
					bdl.putString("retcode", "39001");
					bdl.putString("MSG", "写入MAC密钥失败");
					deliverResult(task, bdl, Result.ERROR);
				} else {
					Bundle bdl = new Bundle();
					bdl.putString("retcode", "39000");
					bdl.putString("MSG", "写入成功！");
					deliverResult(task, bdl, Result.SUCCEED);
				}

			} catch (Exception e) {
				Bundle bdl = new Bundle();
				bdl.putInt("errorCode", 5);
				bdl.putString("retcode", "39001");
				bdl.putString("MSG", "写入MAC密钥失败");
				deliverResult(task, bdl, Result.ERROR);
			}
		} else {
			Bundle bdl = new Bundle();
			bdl.putInt("errorCode", 2);
			bdl.putString("retcode", "39001");
			bdl.putString("MSG", "与设备连接失败");
			deliverResult(task, bdl, Result.ERROR);
		}
		this.setCancel(false);
	}
	
	private void updateMainkeySM4(Task task) {
		WelberaBankOperation operation = getOperation();
		this.setCancel(false);
		boolean isOk = operation.openBlue();
		if (isOk) {
			try {
				String key = task.getPublicKey();
				String checkValue = task.getChekValue();
				// Updates the SM4 main key from key plus check value. The device's reply is
				// returned under "workkey" with retcode 38000.
				String response = operation.updateMainkeySM4(key + checkValue);
				if (response.startsWith("fail:")) {
					Bundle bdl = new Bundle();
					int errorCode = getErrorCodeFromErrorStr(response);
					bdl.putInt("errorCode", errorCode);
					bdl.putString("retcode", "38001");
					bdl.putString("MSG", "更新SM4主密钥失败");
					deliverResult(task, bdl, Result.ERROR);
				} else {
					Bundle bdl = new Bundle();
					bdl.putString("workkey", response);
					bdl.putString("retcode", "38000");
					deliverResult(task, bdl, Result.SUCCEED);
				}

			} catch (Exception e) {
				Bundle bdl = new Bundle();
				bdl.putInt("errorCode", 5);
				bdl.putString("retcode", "38001");
				bdl.putString("MSG", "写入SM4主密钥失败");
				deliverResult(task, bdl, Result.ERROR);
			}
		} else {
			Bundle bdl = new Bundle();
			bdl.putInt("errorCode", 2);
			bdl.putString("retcode", "38001");
			bdl.putString("MSG", "与设备连接失败");
			deliverResult(task, bdl, Result.ERROR);
		}
		this.setCancel(false);
	}
	
	private void readFingerprintDeviceName(Task task) {
		// Reads the fingerprint module's device name and returns it under "fingerprintDeviceName"
		// with retcode 37000.
		WelberaBankOperation operation = getOperation();
		this.setCancel(false);
		boolean isOk = operation.openBlue();
		if (isOk) {
			try {
				String response = operation.readFingerprintDeviceName();
				if (response.startsWith("fail:")) {
					Bundle bdl = new Bundle();
					int errorCode = getErrorCodeFromErrorStr(response);
					bdl.putInt("errorCode", errorCode);
					bdl.putString("retcode", "37001");
					bdl.putString("MSG", getErrorMessage(errorCode));
					deliverResult(task, bdl, Result.ERROR);
				} else {
					Bundle bdl = new Bundle();
					bdl.putString("fingerprintDeviceName", response);
					bdl.putString("retcode", "37000");
					deliverResult(task, bdl, Result.SUCCEED);
				}

			} catch (Exception e) {
				Bundle bdl = new Bundle();
				bdl.putInt("errorCode", 5);
				bdl.putString("retcode", "37001");
				bdl.putString("MSG", "获取失败");
				deliverResult(task, bdl, Result.ERROR);
			}
		} else {
			Bundle bdl = new Bundle();
			bdl.putInt("errorCode", 2);
			bdl.putString("retcode", "37001");
			bdl.putString("MSG", "与设备连接失败");
			deliverResult(task, bdl, Result.ERROR);
		}
		this.setCancel(false);
	}
	
	private void updateWorkkeySM4(Task task) {
		WelberaBankOperation operation = getOperation();
		this.setCancel(false);
		boolean isOk = operation.openBlue();
		if (isOk) {
			try {
				String key = task.getPublicKey();
				String checkValue = task.getChekValue();
				// Writes an SM4 work key with its check value appended. It shares retcodes 32000
				// and 32001 with writeWorkkeySM4, which sends the key alone.
				String response = operation.writeWorkkeySM4(key + checkValue);
				if (response.startsWith("fail:")) {
					Bundle bdl = new Bundle();
					int errorCode = getErrorCodeFromErrorStr(response);
					bdl.putInt("errorCode", errorCode);
					bdl.putString("retcode", "32001");
					bdl.putString("MSG", "写入SM4工作密钥失败");
					deliverResult(task, bdl, Result.ERROR);
				} else {
					Bundle bdl = new Bundle();
					bdl.putString("workkey", response);
					bdl.putString("retcode", "32000");
					deliverResult(task, bdl, Result.SUCCEED);
				}

			} catch (Exception e) {
				Bundle bdl = new Bundle();
				bdl.putInt("errorCode", 5);
				bdl.putString("retcode", "32001");
				bdl.putString("MSG", "写入SM4工作密钥失败");
				deliverResult(task, bdl, Result.ERROR);
			}
		} else {
			Bundle bdl = new Bundle();
			bdl.putInt("errorCode", 2);
			bdl.putString("retcode", "32001");
			bdl.putString("MSG", "与设备连接失败");
			deliverResult(task, bdl, Result.ERROR);
		}
		this.setCancel(false);
	}

	/** 写入SM4磁道加密工作密钥（附校验值） */
	private void updateWorkkeySM4EncTrack(Task task) {
		// Same as updateWorkkeySM4 but through the track-encryption variant of the device call.
		// Retcodes are the same.
		WelberaBankOperation bankOperation = getOperation();
		setCancel(false);
		boolean blueState = bankOperation.openBlue();
		if (blueState) {
			try {
				String key = task.getPublicKey();
				String checkValue = task.getChekValue();
				String password = bankOperation.writeWorkkeySM4Enctrack(key
						+ checkValue);
				if (password.startsWith("fail:")) {
					Bundle data = new Bundle();

					int errorCode = getErrorCodeFromErrorStr(password);
					data.putInt("errorCode", errorCode);
					data.putString("retcode", "32001");
					data.putString("MSG", "写入SM4工作密钥失败");
					deliverResult(task, data, Result.ERROR);
				} else {
					Bundle data = new Bundle();
					data.putString("workkey", password);
					data.putString("retcode", "32000");
					deliverResult(task, data, Result.SUCCEED);
				}
			} catch (Exception e) {
				Bundle data = new Bundle();
				data.putInt("errorCode", 5);
				data.putString("retcode", "32001");
				data.putString("MSG", "写入SM4工作密钥失败");
				deliverResult(task, data, Result.ERROR);
			}

		} else {
			Bundle data = new Bundle();
			data.putInt("errorCode", 2);
			data.putString("retcode", "32001");
			data.putString("MSG", "与设备连接失败");
			deliverResult(task, data, Result.ERROR);
		}
		setCancel(false);
	}

	/** 获取sm2公钥 */
	private void getPublickeySM2(Task task) {
		// Reads the device's SM2 public key and returns it under "publickey" with retcode 31000.
		WelberaBankOperation bankOperation = getOperation();
		setCancel(false);
		boolean blueState = bankOperation.openBlue();
		if (blueState) {
			try {
				String publickey = bankOperation.getPublickeySM2("");
				if (publickey.startsWith("fail:")) {
					Bundle data = new Bundle();

					int errorCode = getErrorCodeFromErrorStr(publickey);
					data.putInt("errorCode", errorCode);
					data.putString("retcode", "31001");
					data.putString("MSG", "获取sm2公钥失败");
					deliverResult(task, data, Result.ERROR);
				} else {
					Bundle data = new Bundle();
					data.putString("publickey", publickey);
					data.putString("retcode", "31000");
					deliverResult(task, data, Result.SUCCEED);
				}
			} catch (Exception e) {
				Bundle data = new Bundle();
				data.putInt("errorCode", 5);
				data.putString("retcode", "31001");
				data.putString("MSG", "获取sm2公钥失败");
				deliverResult(task, data, Result.ERROR);
			}

		} else {
			Bundle data = new Bundle();
			data.putInt("errorCode", 2);
			data.putString("retcode", "31001");
			data.putString("MSG", "与设备连接失败");
			deliverResult(task, data, Result.ERROR);
		}
		setCancel(false);
	}

	/** 使用sm4加密密码 */
	private void getPwdSM4(Task task) {
		// Reads a password encrypted with SM4. The null second argument leaves any extra input to
		// the operation, which also receives the task.
		WelberaBankOperation bankOperation = getOperation();
		setCancel(false);
		boolean blueState = bankOperation.openBlue();
		if (blueState) {
			try {
				String password = bankOperation.getPwdSM4(task, null);
				if (password.startsWith("fail:")) {
					Bundle data = new Bundle();

					int errorCode = getErrorCodeFromErrorStr(password);
					data.putInt("errorCode", errorCode);
					data.putString("retcode", "33001");
					data.putString("MSG", getErrorMessage(errorCode));
					deliverResult(task, data, Result.ERROR);
				} else {
					Bundle data = new Bundle();
					data.putString("password", password);
					data.putString("retcode", "33000");
					deliverResult(task, data, Result.SUCCEED);
				}
			} catch (Exception e) {
				Bundle data = new Bundle();
				data.putInt("errorCode", 5);
				data.putString("retcode", "33001");
				data.putString("MSG", "获取SM4密码失败");
				deliverResult(task, data, Result.ERROR);
			}

		} else {
			Bundle data = new Bundle();
			data.putInt("errorCode", 2);
			data.putString("retcode", "33001");
			data.putString("MSG", "与设备连接失败");
			deliverResult(task, data, Result.ERROR);
		}
		setCancel(false);
	}

	/** 写入SM4工作密钥 */
	private void writeWorkkeySM4(Task task) {
		// Writes an SM4 work key without a check value. The device's reply goes under "workkey".
		WelberaBankOperation bankOperation = getOperation();
		setCancel(false);
		boolean blueState = bankOperation.openBlue();
		if (blueState) {
			try {
				String key = task.getPublicKey();
				String password = bankOperation.writeWorkkeySM4(key);
				if (password.startsWith("fail:")) {
					Bundle data = new Bundle();

					int errorCode = getErrorCodeFromErrorStr(password);
					data.putInt("errorCode", errorCode);
					data.putString("retcode", "32001");
					data.putString("MSG", "写入SM4工作密钥失败");
					deliverResult(task, data, Result.ERROR);
				} else {
					Bundle data = new Bundle();
					data.putString("workkey", password);
					data.putString("retcode", "32000");
					deliverResult(task, data, Result.SUCCEED);
				}
			} catch (Exception e) {
				Bundle data = new Bundle();
				data.putInt("errorCode", 5);
				data.putString("retcode", "32001");
				data.putString("MSG", "写入SM4工作密钥失败");
				deliverResult(task, data, Result.ERROR);
			}

		} else {
			Bundle data = new Bundle();
			data.putInt("errorCode", 2);
			data.putString("retcode", "32001");
			data.putString("MSG", "与设备连接失败");
			deliverResult(task, data, Result.ERROR);
		}
		setCancel(false);
	}

	/** 获取sm4密码 */
	private void getBluePwdSM4(Task task) {
		// PIN-pad variant of the SM4 password read. The card number is the only input passed.
		BluetoothPasswordOperation bluePasswordOperation = PasswordOperationFactory
				.createOpration(context, PasswordOperationFactory.VI218);
		setCancel(false);
		boolean blueState = bluePasswordOperation.openBlue();
		if (blueState) {
			try {
				String password = bluePasswordOperation.getPwdSM4(task
						.getCardNo());
				if (password.startsWith("fail:")) {
					Bundle data = new Bundle();

					int errorCode = getErrorCodeFromErrorStr(password);
					data.putInt("errorCode", errorCode);
					data.putString("retcode", "33001");
					data.putString("MSG", getErrorMessage(errorCode));
					deliverResult(task, data, Result.ERROR);
				} else {
					Bundle data = new Bundle();
					data.putString("password", password);
					data.putString("retcode", "33000");
					deliverResult(task, data, Result.SUCCEED);
				}
			} catch (Exception e) {
				Bundle data = new Bundle();
				data.putInt("errorCode", 5);
				data.putString("retcode", "33001");
				data.putString("MSG", "获取SM4密码失败");
				deliverResult(task, data, Result.ERROR);
			}

		} else {
			Bundle data = new Bundle();
			data.putInt("errorCode", 2);
			data.putString("retcode", "33001");
			data.putString("MSG", "与设备连接失败");
			deliverResult(task, data, Result.ERROR);
		}
		setCancel(false);
	}

	/** 写入SM4主密钥 */
	private void writeMainkeySM4(Task task) {
		WelberaBankOperation bankOperation = getOperation();
		setCancel(false);
		boolean blueState = bankOperation.openBlue();
		if (blueState) {
			try {
				String key = task.getPublicKey();
				String password = bankOperation.writeMainkeySM4(key);
				if (password.startsWith("fail:")) {
					Bundle data = new Bundle();

					int errorCode = getErrorCodeFromErrorStr(password);
					data.putInt("errorCode", errorCode);
					data.putString("retcode", "35001");
					data.putString("MSG", "写入SM4主密钥失败");
					deliverResult(task, data, Result.ERROR);
				} else {
					Bundle data = new Bundle();
					data.putString("workkey", password);
					data.putString("retcode", "35000");
					deliverResult(task, data, Result.SUCCEED);
				}
			} catch (Exception e) {
				Bundle data = new Bundle();
				data.putInt("errorCode", 5);
				data.putString("retcode", "35001");
				data.putString("MSG", "写入SM4主密钥失败");
				deliverResult(task, data, Result.ERROR);
			}

		} else {
			Bundle data = new Bundle();
			data.putInt("errorCode", 2);
			data.putString("retcode", "35001");
			data.putString("MSG", "与设备连接失败");
			deliverResult(task, data, Result.ERROR);
		}
		setCancel(false);
	}

	/** 写入SM4工作密钥，蓝牙方式 */
	private void writeBlueWorkkeySM4(Task task) {
		BluetoothPasswordOperation bluePasswordOperation = PasswordOperationFactory
				.createOpration(context, PasswordOperationFactory.VI218);
		setCancel(false);
		boolean blueState = bluePasswordOperation.openBlue();
		if (blueState) {
			try {
				String key = task.getPublicKey();
				String password = bluePasswordOperation.writeWorkkeySM4(key);
				if (password.startsWith("fail:")) {
					Bundle data = new Bundle();

					int errorCode = getErrorCodeFromErrorStr(password);
					data.putInt("errorCode", errorCode);
					data.putString("retcode", "32001");
					data.putString("MSG", "写入SM4工作密钥失败");
					deliverResult(task, data, Result.ERROR);
				} else {
					Bundle data = new Bundle();
					data.putString("workkey", password);
					data.putString("retcode", "32000");
					deliverResult(task, data, Result.SUCCEED);
				}
			} catch (Exception e) {
				Bundle data = new Bundle();
				data.putInt("errorCode", 5);
				data.putString("retcode", "32001");
				data.putString("MSG", "写入SM4工作密钥失败");
				deliverResult(task, data, Result.ERROR);
			}

		} else {
			Bundle data = new Bundle();
			data.putInt("errorCode", 2);
			data.putString("retcode", "32001");
			data.putString("MSG", "与设备连接失败");
			deliverResult(task, data, Result.ERROR);
		}
		setCancel(false);
	}

	/** 写入SM4工作密钥（附校验值），蓝牙方式 */
	private void updateBlueWorkkeySM4(Task task) {
		// PIN-pad variant of updateWorkkeySM4: key and check value are concatenated and sent in
		// one call.
		BluetoothPasswordOperation bluePasswordOperation = PasswordOperationFactory
				.createOpration(context, PasswordOperationFactory.VI218);
		setCancel(false);
		boolean blueState = bluePasswordOperation.openBlue();
		if (blueState) {
			try {
				String key = task.getPublicKey();
				String checkValue = task.getChekValue();
				String password = bluePasswordOperation.writeWorkkeySM4(key
						+ checkValue);
				if (password.startsWith("fail:")) {
					Bundle data = new Bundle();

					int errorCode = getErrorCodeFromErrorStr(password);
					data.putInt("errorCode", errorCode);
					data.putString("retcode", "32001");
					data.putString("MSG", "写入SM4工作密钥失败");
					deliverResult(task, data, Result.ERROR);
				} else {
					Bundle data = new Bundle();
					data.putString("workkey", password);
					data.putString("retcode", "32000");
					deliverResult(task, data, Result.SUCCEED);
				}
			} catch (Exception e) {
				Bundle data = new Bundle();
				data.putInt("errorCode", 5);
				data.putString("retcode", "32001");
				data.putString("MSG", "写入SM4工作密钥失败");
				deliverResult(task, data, Result.ERROR);
			}

		} else {
			Bundle data = new Bundle();
			data.putInt("errorCode", 2);
			data.putString("retcode", "32001");
			data.putString("MSG", "与设备连接失败");
			deliverResult(task, data, Result.ERROR);
		}
		setCancel(false);
	}

	/** 写入SM4主密钥，蓝牙方式 */
	private void writeBlueMainkeySM4(Task task) {
		// Writes an SM4 main key through the PIN pad. The success reply goes under "workkey" with
		// retcode 35000, as in writeMainkeySM4.
		BluetoothPasswordOperation bluePasswordOperation = PasswordOperationFactory
				.createOpration(context, PasswordOperationFactory.VI218);
		setCancel(false);
		boolean blueState = bluePasswordOperation.openBlue();
		if (blueState) {
			try {
				String key = task.getPublicKey();
				String password = bluePasswordOperation.writeMainkeySM4(key);
				if (password.startsWith("fail:")) {
					Bundle data = new Bundle();

					int errorCode = getErrorCodeFromErrorStr(password);
					data.putInt("errorCode", errorCode);
					data.putString("retcode", "35001");
					data.putString("MSG", "写入SM4主密钥失败");
					deliverResult(task, data, Result.ERROR);
				} else {
					Bundle data = new Bundle();
					data.putString("workkey", password);
					data.putString("retcode", "35000");
					deliverResult(task, data, Result.SUCCEED);
				}
			} catch (Exception e) {
				Bundle data = new Bundle();
				data.putInt("errorCode", 5);
				data.putString("retcode", "35001");
				data.putString("MSG", "写入SM4主密钥失败");
				deliverResult(task, data, Result.ERROR);
			}

		} else {
			Bundle data = new Bundle();
			data.putInt("errorCode", 2);
			data.putString("retcode", "35001");
			data.putString("MSG", "与设备连接失败");
			deliverResult(task, data, Result.ERROR);
		}
		setCancel(false);
	}

	/** 获取固件版本 */
	private void getVersionNumber(Task task) {
		// Reads the firmware version and returns it under "versionNumber" with retcode 30000.
		// Error messages come from the code lookup here, including for code 5.
		WelberaBankOperation bankOperation = getOperation();
		setCancel(false);
		boolean blueState = bankOperation.openBlue();
		if (blueState) {
			try {
				String VersionNumber = bankOperation.getVersionNumber("");
				if (VersionNumber.startsWith("fail:")) {
					Bundle data = new Bundle();

					int errorCode = getErrorCodeFromErrorStr(VersionNumber);
					data.putInt("errorCode", errorCode);
					data.putString("retcode", "30001");
					data.putString("MSG", getErrorMessage(errorCode));
					deliverResult(task, data, Result.ERROR);
				} else {
					Bundle data = new Bundle();
					data.putString("versionNumber", VersionNumber);
					data.putString("retcode", "30000");
					deliverResult(task, data, Result.SUCCEED);
				}
			} catch (Exception e) {
				Bundle data = new Bundle();
				data.putInt("errorCode", 5);
				data.putString("retcode", "30001");
				data.putString("MSG", getErrorMessage(5));
				deliverResult(task, data, Result.ERROR);
			}

		} else {
			Bundle data = new Bundle();
			data.putInt("errorCode", 2);
			data.putString("retcode", "30001");
			data.putString("MSG", getErrorMessage(2));
			deliverResult(task, data, Result.ERROR);
		}
		setCancel(false);

	}

	/** 更新背夹程序 */
	private void updateDeviceProgram(Task task) {
		WelberaBankOperation bankOperation = getOperation();
		// The update file must pass UpdateProgramFileFilterForII. A null type fails with retcode
		// 34001 before any connection is made.
		FileFilter fileFilter = new UpdateProgramFileFilterForII();
		String fileType = fileFilter.getFileType(task.getFilePath());
		if (fileType == null) {
			Bundle data = new Bundle();
			data.putString("retcode", "34001");
			data.putString("MSG", "背夹程序文件格式错误");
			deliverResult(task, data, Result.ERROR);
			return;
		} else {
			// The recognised file type is stored on the task because the operation reads it from
			// there.
			task.setFileType(fileType);
		}
		setCancel(false);
		boolean blueState = bankOperation.openBlue();

		if (blueState) {
			try {
				String result = bankOperation.updateDeviceProgram(task);
				if (result.startsWith("fail:")) {
					Bundle data = new Bundle();
					int errorCode = getErrorCodeFromErrorStr(result);
					data.putString("retcode", "34001");
					data.putInt("errorCode", errorCode);
					data.putString("MSG", "更新背夹程序失败");
					deliverResult(task, data, Result.ERROR);
				} else {
					Bundle data = new Bundle();
					data.putString("retcode", "34000");
					deliverResult(task, data, Result.SUCCEED);
				}
			} catch (Exception e) {
				Bundle data = new Bundle();
				data.putInt("errorCode", 5);
				data.putString("retcode", "34001");
				data.putString("MSG", "更新背夹程序失败");
				deliverResult(task, data, Result.ERROR);
			}
		} else {// 连接失败
			Bundle data = new Bundle();
			data.putInt("errorCode", 2);
			data.putString("retcode", "34001");
			data.putString("MSG", "与设备连接失败");
			deliverResult(task, data, Result.ERROR);
		}
		setCancel(false);
	}

	/** 更新背夹程序（IV型文件格式） */
	private void updateDeviceProgramForIV(Task task) {
		// Same flow as updateDeviceProgram, using the IV file filter and the device's IV update
		// call.
		WelberaBankOperation bankOperation = getOperation();
		FileFilter fileFilter = new UpdateProgramFileFilterForIV();
		String fileType = fileFilter.getFileType(task.getFilePath());
		if (fileType == null) {
			Bundle data = new Bundle();
			data.putString("retcode", "34001");
			data.putString("MSG", "背夹程序文件格式错误");
			deliverResult(task, data, Result.ERROR);
			return;
		} else {
			task.setFileType(fileType);
		}
		setCancel(false);
		boolean blueState = bankOperation.openBlue();

		if (blueState) {
			try {
				String result = bankOperation.updateDeviceProgramForIV(task);
				if (result.startsWith("fail:")) {
					Bundle data = new Bundle();
					int errorCode = getErrorCodeFromErrorStr(result);
					data.putString("retcode", "34001");
					data.putInt("errorCode", errorCode);
					data.putString("MSG", "更新背夹程序失败");
					deliverResult(task, data, Result.ERROR);
				} else {
					Bundle data = new Bundle();
					data.putString("retcode", "34000");
					deliverResult(task, data, Result.SUCCEED);
				}
			} catch (Exception e) {
				Bundle data = new Bundle();
				data.putInt("errorCode", 5);
				data.putString("retcode", "34001");
				data.putString("MSG", "更新背夹程序失败");
				deliverResult(task, data, Result.ERROR);
			}
		} else {// 连接失败
			Bundle data = new Bundle();
			data.putInt("errorCode", 2);
			data.putString("retcode", "34001");
			data.putString("MSG", "与设备连接失败");
			deliverResult(task, data, Result.ERROR);
		}
		setCancel(false);
	}

	private void readBankCardInfoForA30(Task task) {

		// Reads card data and parses it with parseBankCardInfo. The error bundles here carry no
		// "MSG", so deliverResult fills one in from the error code.
		WelberaBankOperation platformIf = getOperation();
		setCancel(false);
		boolean isOpen = platformIf.openBlue();
		if (isOpen) {

			try {
				// 银行操作读取银行返回
				String bankMessage = platformIf.readBankCardInfoForA30("");
				if (bankMessage.startsWith("fail:")) {
					Bundle bundle = new Bundle();
					int errorCode = getErrorCodeFromErrorStr(bankMessage);
					bundle.putInt("errorCode", errorCode);
					// Retcodes 1000 and 1001 are shared with the other bank card reads.
					bundle.putString("retcode", "1001");
					deliverResult(task, bundle, Result.ERROR);
				} else {
					BankCardInfoBean bankCardData = new BankCardInfoBean();
					parseBankCardInfo(bankMessage, bankCardData);

					Bundle bundle = new Bundle();
					bundle.putParcelable("data", bankCardData);
					bundle.putString("retcode", "1000");
					deliverResult(task, bundle, Result.SUCCEED);
				}

			} catch (Exception e) {
				e.printStackTrace();
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 5);
				bundle.putString("retcode", "1001");
				deliverResult(task, bundle, Result.ERROR);
			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", 2);
			bundle.putString("retcode", "1001");
			deliverResult(task, bundle, Result.ERROR);
		}

		setCancel(false);

	}

	private void readBankCardBaseInfo(Task task) {
		WelberaBankOperation platformIf = getOperation();
		setCancel(false);
		boolean isOpen = false;
		// A MAC address on the task picks the device. It also makes the IC serial number get a
		// leading "0" after parsing.
		String device = task.getMacAddress();
		if(device == null){
			isOpen = platformIf.openBlue();
		}else{
			isOpen = platformIf.openBlue(device);
			
		}
		if (isOpen) {

			try {
				Integer customTimeoutPeriod = task.getTimeoutPeriod();
				Log.d("customTimeoutPeriod", customTimeoutPeriod + "");
				String bankMessage = "";
				// Without a timeout, a fixed command is sent. With one, the last byte is the
				// timeout cast to a byte, so 300 becomes 44 and a value above 127 reads as
				// negative before hex conversion.
				if (customTimeoutPeriod == null) {
					bankMessage = platformIf
							.getActNo(
									"0A3001" + "01" + "0A", task);
				} else {
					// the last byte of the command carries the timeout
					int time = customTimeoutPeriod;
					bankMessage = platformIf.getActNo(
							"0A3001" + "01" + Util.bytesToHexString(new byte[]{(byte) time}), task);
				}

				if (bankMessage.startsWith("fail:")) {
					Bundle bundle = new Bundle();
					int errorCode = getErrorCodeFromErrorStr(bankMessage);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("MSG", getErrorMessage(errorCode));
					bundle.putString("retcode", "1001");
					deliverResult(task, bundle, Result.ERROR);
				} else {
					BankCardInfoBean bankCardData = new BankCardInfoBean();
					parseBankCardInfo(bankMessage, bankCardData);
					if(device != null){
						bankCardData.ICSerialNumber = "0"+bankCardData.ICSerialNumber;
					}

					Bundle bundle = new Bundle();
					bundle.putParcelable("data", bankCardData);
					bundle.putString("retcode", "1000");
					deliverResult(task, bundle, Result.SUCCEED);
				}

			} catch (Exception e) {
				e.printStackTrace();
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 5);
				bundle.putString("MSG", "读取IC卡失败");
				bundle.putString("retcode", "1001");
				deliverResult(task, bundle, Result.ERROR);
			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", 2);
			bundle.putString("MSG", getErrorMessage(2));
			bundle.putString("retcode", "1001");
			deliverResult(task, bundle, Result.ERROR);
		}

		setCancel(false);

	}

	private void debitPur(Task task) {

		WelberaBankOperation platformIf = getOperation();
		setCancel(false);
		boolean isOpen = false;
		String device = task.getMacAddress();
		if(device == null){
			isOpen = platformIf.openBlue();
		}else{
			isOpen = platformIf.openBlue(device);
		}
		if (isOpen) {

			try {
				// Sends the task's command to the card as it is and returns the reply under
				// "message". After a successful exchange, closeElec is called before the result is
				// delivered.
				String bankMessage = task.getCommand();
				String arqc = platformIf.msgExechange(bankMessage);
				Bundle bundle = new Bundle();
				if (arqc.startsWith("fail:")) {
					int errorCode = getErrorCodeFromErrorStr(arqc);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("MSG", getErrorMessage(errorCode));
					bundle.putString("retcode", States.GET_ARQC_FAIL);
					deliverResult(task, bundle, Result.ERROR);
				}else{

					// closeElec runs only on success. A failed exchange leaves that call out.
					platformIf.closeElec();

					bundle.putString("message", arqc);
					bundle.putString("retcode", States.GET_ARQC_SUCCESS);
					deliverResult(task, bundle, Result.SUCCEED);
				}

			} catch (Exception e) {
				e.printStackTrace();
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 5);
				bundle.putString("MSG",
						getErrorMessage(5));
				bundle.putString("retcode", States.GET_ARQC_FAIL);
				deliverResult(task, bundle, Result.ERROR);

			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", 2);
			bundle.putString("MSG", getErrorMessage(2));
			bundle.putString("retcode", States.GET_ARQC_FAIL);
			deliverResult(task, bundle, Result.ERROR);
		}

		setCancel(false);

	}

	private void iniPur(Task task) {
		WelberaBankOperation platformIf = getOperation();
		setCancel(false);
		boolean isOpen = false;
		String device = task.getMacAddress();
		if(device == null){
			isOpen = platformIf.openBlue();
		}else{
			isOpen = platformIf.openBlue(device);
		}

		if (isOpen) {

			try {
				String bankMessage = task.getCommand();

				// The purchase initialisation reply is cut at fixed positions into six fields of
				// 8, 4, 6, 2, 2 and 8 characters, 30 in all. A shorter reply makes substring
				// throw, and the catch reports error 5.
				String arqc = platformIf.msgExechange(bankMessage);
				Bundle bundle = new Bundle();
				if (arqc.startsWith("fail:")) {
					int errorCode = getErrorCodeFromErrorStr(arqc);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("MSG", getErrorMessage(errorCode));
					bundle.putString("retcode", States.GET_ARQC_FAIL);
					deliverResult(task, bundle, Result.ERROR);
				}else{


					// The fields are taken from the start of the reply string. Any characters
					// beyond the 30th are ignored.
					bundle.putString("elebalance", arqc.substring(0, 8));
					bundle.putString("serial", arqc.substring(8, 12));
					bundle.putString("overdraw", arqc.substring(12, 18));
					bundle.putString("keyversion", arqc.substring(18, 20));
					bundle.putString("keyflag", arqc.substring(20, 22));
					bundle.putString("bakrandom", arqc.substring(22, 30));
					bundle.putString("retcode", States.GET_ARQC_SUCCESS);
					deliverResult(task, bundle, Result.SUCCEED);


				}

			} catch (Exception e) {
				e.printStackTrace();
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 5);
				bundle.putString("MSG",
						getErrorMessage(5));
				bundle.putString("retcode", States.GET_ARQC_FAIL);
				deliverResult(task, bundle, Result.ERROR);

			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", 2);
			bundle.putString("MSG", getErrorMessage(2));
			bundle.putString("retcode", States.GET_ARQC_FAIL);
			deliverResult(task, bundle, Result.ERROR);
		}


		setCancel(false);

	}

	/**
	 * Sends a load command and returns the reply under "message". As with debitPur, closeElec
	 * follows a successful exchange.
	 */
	private void creaditLoad(Task task) {
		WelberaBankOperation platformIf = getOperation();
		setCancel(false);
		boolean isOpen = false;
		String device = task.getMacAddress();
		if(device == null){
			isOpen = platformIf.openBlue();
		}else{
			isOpen = platformIf.openBlue(device);
		}

		if (isOpen) {

			try {
				String bankMessage = task.getCommand();

				String arqc = platformIf.msgExechange(bankMessage);
				Bundle bundle = new Bundle();
				if (arqc.startsWith("fail:")) {
					int errorCode = getErrorCodeFromErrorStr(arqc);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("MSG", getErrorMessage(errorCode));
					bundle.putString("retcode", States.GET_ARQC_FAIL);
					deliverResult(task, bundle, Result.ERROR);
				}else {

					platformIf.closeElec();

					bundle.putString("message", arqc);
					bundle.putString("retcode", States.GET_ARQC_SUCCESS);
					deliverResult(task, bundle, Result.SUCCEED);
				}

			} catch (Exception e) {
				e.printStackTrace();
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 5);
				bundle.putString("MSG",
						getErrorMessage(5));
				bundle.putString("retcode", States.GET_ARQC_FAIL);
				deliverResult(task, bundle, Result.ERROR);

			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", 2);
			bundle.putString("MSG", getErrorMessage(2));
			bundle.putString("retcode", States.GET_ARQC_FAIL);
			deliverResult(task, bundle, Result.ERROR);
		}


		setCancel(false);

	}

	private void iniLoad(Task task) {
		WelberaBankOperation platformIf = getOperation();
		setCancel(false);
		boolean isOpen = false;
		String device = task.getMacAddress();
		if(device == null){
			isOpen = platformIf.openBlue();
		}else{
			isOpen = platformIf.openBlue(device);
		}

		if (isOpen) {

			try {
				String bankMessage = task.getCommand();

				// Load initialisation returns the reply under "message". Unlike creaditLoad and
				// debitPur, it does not call closeElec afterward.
				String arqc = platformIf.msgExechange(bankMessage);
				Bundle bundle = new Bundle();
				if (arqc.startsWith("fail:")) {
					int errorCode = getErrorCodeFromErrorStr(arqc);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("MSG", getErrorMessage(errorCode));
					bundle.putString("retcode", States.GET_ARQC_FAIL);
					deliverResult(task, bundle, Result.ERROR);
				}else{
					bundle.putString("message", arqc);
					bundle.putString("retcode", States.GET_ARQC_SUCCESS);
					deliverResult(task, bundle, Result.SUCCEED);
				}

			} catch (Exception e) {
				e.printStackTrace();
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 5);
				bundle.putString("MSG",
						getErrorMessage(5));
				bundle.putString("retcode", States.GET_ARQC_FAIL);
				deliverResult(task, bundle, Result.ERROR);

			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", 2);
			bundle.putString("MSG", getErrorMessage(2));
			bundle.putString("retcode", States.GET_ARQC_FAIL);
			deliverResult(task, bundle, Result.ERROR);
		}


		setCancel(false);

	}

	private void update0016(Task task) {
		WelberaBankOperation platformIf = getOperation();
		setCancel(false);
		boolean isOpen = false;
		String device = task.getMacAddress();
		if(device == null){
			isOpen = platformIf.openBlue();
		}else{
			isOpen = platformIf.openBlue(device);
		}

		if (isOpen) {

			try {
				String bankMessage = task.getCommand();

				String arqc = platformIf.msgExechange(bankMessage);
				Bundle bundle = new Bundle();
				if (arqc.startsWith("fail:")) {
					int errorCode = getErrorCodeFromErrorStr(arqc);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("MSG", getErrorMessage(errorCode));
					bundle.putString("retcode", States.GET_ARQC_FAIL);
					deliverResult(task, bundle, Result.ERROR);
				}else{

					// After a successful update of this file, closeElec is called, as in the load
					// and purchase steps.
					platformIf.closeElec();

					bundle.putString("message", arqc);
					bundle.putString("retcode", States.GET_ARQC_SUCCESS);
					deliverResult(task, bundle, Result.SUCCEED);
				}

			} catch (Exception e) {
				e.printStackTrace();
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 5);
				bundle.putString("MSG",
						getErrorMessage(5));
				bundle.putString("retcode", States.GET_ARQC_FAIL);
				deliverResult(task, bundle, Result.ERROR);

			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", 2);
			bundle.putString("MSG", getErrorMessage(2));
			bundle.putString("retcode", States.GET_ARQC_FAIL);
			deliverResult(task, bundle, Result.ERROR);
		}


		setCancel(false);

	}

	private void read0016(Task task) {
		WelberaBankOperation platformIf = getOperation();
		setCancel(false);
		boolean isOpen = false;
		String device = task.getMacAddress();
		if(device == null){
			isOpen = platformIf.openBlue();
		}else{
			isOpen = platformIf.openBlue(device);
		}

		if (isOpen) {

			try {
				// Reads the file and slices it at fixed positions: 2, 2, 40, 64 and 2 characters,
				// 110 in all. A shorter reply throws, and the catch reports error 5.
				String temp = platformIf.open0016();
				Bundle bundle = new Bundle();
				if (temp.startsWith("fail:")) {
					int errorCode = getErrorCodeFromErrorStr(temp);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("MSG", getErrorMessage(errorCode));
					bundle.putString("retcode", States.GET_ARQC_FAIL);
					deliverResult(task, bundle, Result.ERROR);
					return;
				}
				bundle.putString("userflag", temp.substring(0, 2));
				bundle.putString("sysflag", temp.substring(2, 4));
				bundle.putString("username", temp.substring(4, 44));
				bundle.putString("usernum", temp.substring(44, 108));
				bundle.putString("usertype", temp.substring(108, 110));
				// A random number is fetched after the file. If that fails, the error bundle still
				// carries the file fields already added.
				String arqc = platformIf.getRandom();
				if (arqc.startsWith("fail:")) {
					int errorCode = getErrorCodeFromErrorStr(arqc);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("MSG", getErrorMessage(errorCode));
					bundle.putString("retcode", States.GET_ARQC_FAIL);
					deliverResult(task, bundle, Result.ERROR);
					return;
				}
				bundle.putString("random", arqc);
				bundle.putString("retcode", States.GET_ARQC_SUCCESS);
				deliverResult(task, bundle, Result.SUCCEED);

			} catch (Exception e) {
				e.printStackTrace();
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 5);
				bundle.putString("MSG",
						getErrorMessage(5));
				bundle.putString("retcode", States.GET_ARQC_FAIL);
				deliverResult(task, bundle, Result.ERROR);

			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", 2);
			bundle.putString("MSG", getErrorMessage(2));
			bundle.putString("retcode", States.GET_ARQC_FAIL);
			deliverResult(task, bundle, Result.ERROR);
		}

		setCancel(false);
	}

	/**
	 * Sends the update command and returns the reply under "message". No closeElec call follows
	 * here.
	 */
	private void update0015(Task task) {
		WelberaBankOperation platformIf = getOperation();
		setCancel(false);
		boolean isOpen = false;
		String device = task.getMacAddress();
		if(device == null){
			isOpen = platformIf.openBlue();
		}else{
			isOpen = platformIf.openBlue(device);
		}

		if (isOpen) {

			try {
				String bankMessage = task.getCommand();

				String arqc = platformIf.msgExechange(bankMessage);
				Bundle bundle = new Bundle();
				if (arqc.startsWith("fail:")) {
					int errorCode = getErrorCodeFromErrorStr(arqc);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("MSG", getErrorMessage(errorCode));
					bundle.putString("retcode", States.GET_ARQC_FAIL);
					deliverResult(task, bundle, Result.ERROR);
				}else {

					bundle.putString("message", arqc);
					bundle.putString("retcode", States.GET_ARQC_SUCCESS);
					deliverResult(task, bundle, Result.SUCCEED);
				}


			} catch (Exception e) {
				e.printStackTrace();
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 5);
				bundle.putString("MSG",
						getErrorMessage(5));
				bundle.putString("retcode", States.GET_ARQC_FAIL);
				deliverResult(task, bundle, Result.ERROR);

			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", 2);
			bundle.putString("MSG", getErrorMessage(2));
			bundle.putString("retcode", States.GET_ARQC_FAIL);
			deliverResult(task, bundle, Result.ERROR);
		}

		setCancel(false);
	}

	private void read0015(Task task) {
		WelberaBankOperation platformIf = getOperation();
		setCancel(false);
		boolean isOpen = false;
		String device = task.getMacAddress();
		if(device == null){
			isOpen = platformIf.openBlue();
		}else{
			isOpen = platformIf.openBlue(device);
		}

		if (isOpen) {

			try {
				// The file is sliced into eleven fixed-width fields totalling 86 characters. For
				// example, cardnum is characters 24 to 40.
				String temp = platformIf.open0015();
				Bundle bundle = new Bundle();
				if (temp.startsWith("fail:")) {
					int errorCode = getErrorCodeFromErrorStr(temp);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("MSG", getErrorMessage(errorCode));
					bundle.putString("retcode", States.GET_ARQC_FAIL);
					deliverResult(task, bundle, Result.ERROR);
					return;
				}
				bundle.putString("cardflag", temp.substring(0, 16));
				bundle.putString("cardtype", temp.substring(16, 18));
				bundle.putString("cardversion", temp.substring(18, 20));
				bundle.putString("cardnetnum", temp.substring(20, 24));
				bundle.putString("cardnum", temp.substring(24, 40));
				bundle.putString("cardstart", temp.substring(40, 48));
				bundle.putString("cardend", temp.substring(48, 56));
				bundle.putString("carnum", temp.substring(56, 80));
				bundle.putString("usertype", temp.substring(80, 82));
				bundle.putString("carcolor", temp.substring(82, 84));
				bundle.putString("cartype", temp.substring(84, 86));

				// As in read0016, a failed random-number read reports an error with the parsed
				// file fields still in the bundle.
				String arqc = platformIf.getRandom();
				if (arqc.startsWith("fail:")) {
					int errorCode = getErrorCodeFromErrorStr(arqc);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("MSG", getErrorMessage(errorCode));
					bundle.putString("retcode", States.GET_ARQC_FAIL);
					deliverResult(task, bundle, Result.ERROR);

					return;
				}
				bundle.putString("random", arqc);
				bundle.putString("retcode", States.GET_ARQC_SUCCESS);
				deliverResult(task, bundle, Result.SUCCEED);

			} catch (Exception e) {
				e.printStackTrace();
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 5);
				bundle.putString("MSG",
						getErrorMessage(5));
				bundle.putString("retcode", States.GET_ARQC_FAIL);
				deliverResult(task, bundle, Result.ERROR);

			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", 2);
			bundle.putString("MSG", getErrorMessage(2));
			bundle.putString("retcode", States.GET_ARQC_FAIL);
			deliverResult(task, bundle, Result.ERROR);
		}

		setCancel(false);

	}

	private void writeSM2PublicKey(Task task) {

		WelberaBankOperation platformIf = getOperation();
		setCancel(false);

		//判断蓝牙状态
		boolean isOpen = platformIf.openBlue();

		if(isOpen){
			//写公钥
			try{
				String key = task.getPublicKey();
				// Writes the SM2 public key from the task. Success carries only retcode 28000.
				String returnBack = platformIf.writeSM2PublicKey(key);
				if(returnBack.startsWith("fail:")){
					Bundle bundle = new Bundle();
					bundle.putString("retcode", "28001");
					int errorCode = getErrorCodeFromErrorStr(returnBack);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("MSG", getErrorMessage(errorCode));

					deliverResult(task, bundle, Result.ERROR);
				}else{
					Bundle bundle = new Bundle();
					bundle.putString("retcode", "28000");
					deliverResult(task, bundle, Result.SUCCEED);
				}



			} catch(Exception e){
				Bundle bundle = new Bundle();
				bundle.putString("retcode", "28001");
				bundle.putInt("errorCode", 5);
				bundle.putString("MSG", getErrorMessage(5));
				deliverResult(task, bundle, Result.ERROR);
			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putString("retcode", "28001");
			bundle.putInt("errorCode", 2);
			bundle.putString("MSG", getErrorMessage(2));
			deliverResult(task, bundle, Result.ERROR);
		}



		setCancel(false);

	}

	private void writeBlueSM2PublicKey(final Task data) {
		// PIN-pad variant of writeSM2PublicKey, with the same retcodes and error handling.
		BluetoothPasswordOperation  opeartion = PasswordOperationFactory.createOpration(context, PasswordOperationFactory.VI218);
		setCancel(false);
		boolean bool = opeartion.openBlue();
		if (bool) {
			try {
				String keyStr = data.getPublicKey();
				String result= opeartion.writeSM2PublicKey(keyStr);
				if(result.startsWith("fail:")){
					Bundle bundle = new Bundle();
					bundle.putString("retcode", "28001");
					
					int errorCode=getErrorCodeFromErrorStr(result);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("MSG", getErrorMessage(errorCode));
					deliverResult(data, bundle, Result.ERROR);
				}else{
					Bundle bundle = new Bundle();
					bundle.putString("retcode", "28000");
					deliverResult(data, bundle, Result.SUCCEED);
				}

			} catch (Exception e) {
				Bundle bundle = new Bundle();
				bundle.putString("retcode", "28001");
				bundle.putInt("errorCode", 5);
				bundle.putString("MSG", getErrorMessage(5));
				deliverResult(data, bundle, Result.ERROR);
			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putString("retcode", "28001");
			bundle.putInt("errorCode", 2);
			bundle.putString("MSG", getErrorMessage(2));
			deliverResult(data, bundle, Result.ERROR);

		}
		setCancel(false);

	}
	
	private void readSM2Pwd(final Task data) {
		WelberaBankOperation opeartion = getOperation();
		setCancel(false);
		boolean bool = opeartion.openBlue();
		if (bool) {
			try {
				// Reads an SM2-encrypted password. The whole task goes to the operation, and the
				// reply goes under "password" with retcode 29000.
				String password = opeartion.getSM2Pwd(data);
				if (password.startsWith("fail:")) {
					Bundle bundle = new Bundle();
					int errorCode = getErrorCodeFromErrorStr(password);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("retcode", "29001");
					bundle.putString("MSG", getErrorMessage(errorCode));
					deliverResult(data, bundle, Result.ERROR);
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("password", password);
					bundle.putString("retcode", "29000");
					deliverResult(data, bundle, Result.SUCCEED);
				}
			} catch (Exception e) {
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 5);
				bundle.putString("retcode", "29001");
				bundle.putString("MSG", "获取密码失败");
				deliverResult(data, bundle, Result.ERROR);
			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", 2);
			bundle.putString("retcode", "29001");
			bundle.putString("MSG", "与设备连接失败");
			deliverResult(data, bundle, Result.ERROR);
		}
		setCancel(false);
	}
	
	
	/**
	 * PIN-pad variant of readSM2Pwd. Only the card number is passed to the device.
	 */
	private void readBlueSM2Pwd(final Task data){
		BluetoothPasswordOperation opeartion = PasswordOperationFactory.createOpration(context, PasswordOperationFactory.VI218);
		setCancel(false);
		boolean bool = opeartion.openBlue();
		if (bool) {
			try {
				String password = opeartion.getSM2Pwd(data.getCardNo());
				if (password.startsWith("fail:")) {
					Bundle bundle = new Bundle();
					int errorCode = getErrorCodeFromErrorStr(password);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("retcode", "29001");
					bundle.putString("MSG", getErrorMessage(errorCode));
					deliverResult(data, bundle, Result.ERROR);
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("password", password);
					bundle.putString("retcode", "29000");
					deliverResult(data, bundle, Result.SUCCEED);
				}
			} catch (Exception e) {
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 5);
				bundle.putString("retcode", "29001");
				bundle.putString("MSG", "获取密码失败");
				deliverResult(data, bundle, Result.ERROR);
			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", 2);
			bundle.putString("retcode", "29001");
			bundle.putString("MSG", "与设备连接失败");
			deliverResult(data, bundle, Result.ERROR);
		}
		setCancel(false);
	}

	private void getArqc(final Task data) {
		WelberaBankOperation oper = getOperation();
		setCancel(false);
		String mac = data.getMacAddress();
		boolean bool = false;
		if(mac==null){
			bool=oper.openBlue();
		}else{
			bool=oper.openBlue(mac);
		}
		if (bool) {// 蓝牙连接成功
			try {
				// The first argument is an empty string and the second is null. Whatever they
				// select on the device side is decided by WelberaBankOperation.
				String result = oper.getActNo("", null);
				// result为fail:错误码这种形式，需要对其进行转换
				if (result.startsWith("fail:")) {
					// The reply is parsed as bank card data. Success uses States.GET_ARQC_SUCCESS
					// as its retcode.
					Bundle bundle = new Bundle();
					int errorCode = getErrorCodeFromErrorStr(result);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("MSG", getErrorMessage(errorCode));
					bundle.putString("retcode", States.GET_ARQC_FAIL);
					deliverResult(data, bundle, Result.ERROR);
				} else {

					BankCardInfoBean cardInfo = new BankCardInfoBean();
					parseBankCardInfo(result, cardInfo);

					// When a MAC address picked the device, the IC serial number gets a leading
					// "0", as in the other card reads.
					if(mac!=null){
						cardInfo.ICSerialNumber="0"+cardInfo.ICSerialNumber;
					}
					
					Bundle bundle = new Bundle();
					bundle.putParcelable("data", cardInfo);
					bundle.putString("retcode", States.GET_ARQC_SUCCESS);
					deliverResult(data, bundle, Result.SUCCEED);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 5);
				bundle.putString("MSG", "获取ARQC失败");
				bundle.putString("retcode", States.GET_ARQC_FAIL);
				deliverResult(data, bundle, Result.ERROR);
			}
		} else {// 蓝牙连接失败
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", 2);
			bundle.putString("MSG", getErrorMessage(2));
			bundle.putString("retcode", States.GET_ARQC_FAIL);
			deliverResult(data, bundle, Result.ERROR);
		}
		setCancel(false);
	}
	
	private void getCheckValue(final Task data) {
		WelberaBankOperation oper = getOperation();
		setCancel(false);
		String mac = data.getMacAddress();
		boolean bool = false;
		if(mac==null){
			bool=oper.openBlue();
		}else{
			bool=oper.openBlue(mac);
		}
		if (bool) {// 蓝牙连接成功
			try {

				// Reads the check value and returns it under "checkValue". The retcodes come from
				// States rather than literals.
				String result = oper.getCheckValue();
				// result为fail:错误码这种形式，需要对其进行转换
				if (result.startsWith("fail:")) {
					Bundle bundle = new Bundle();
					int errorCode = getErrorCodeFromErrorStr(result);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("retcode", States.GET_CHECKVALUE_FAIL);
					bundle.putString("MSG", "获取校验值失败");
					deliverResult(data, bundle, Result.ERROR);
				} else {

					Bundle b = new Bundle();
					b.putString("checkValue", result);
					b.putString("retcode", States.GET_CHECKVALUE_SUCCESS);

					deliverResult(data, b, Result.SUCCEED);

				}
			} catch (Exception e) {
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 5);
				bundle.putString("retcode", States.GET_CHECKVALUE_FAIL);
				bundle.putString("MSG", "获取校验值失败");
				deliverResult(data, bundle, Result.ERROR);
			}
		} else {// 蓝牙连接失败
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", 2);
			bundle.putString("retcode", States.GET_CHECKVALUE_FAIL);
			bundle.putString("MSG", "与设备连接失败");
			deliverResult(data, bundle, Result.ERROR);
		}
		setCancel(false);
	}

	private void writeARPC(final Task data) {// 执行脚本 arpc

		WelberaBankOperation oper = getOperation();
		setCancel(false);
		String mac = data.getMacAddress();
		boolean bool = false;
		if(mac==null){
			bool=oper.openBlue();
		}else{
			bool=oper.openBlue(mac);
		}

		if (bool) {// 蓝牙连接成功
			try {
				String arpcValue = data.getArpcValue();
				// Sends the ARPC script value from the task. The device's result is returned under
				// "ScriptResult" with retcode 25000.
				String result = oper.writeARPC(arpcValue);
				if (result.startsWith("fail:")) {// 写入arpc失败
					Bundle b = new Bundle();
					b.putString("retcode", "25001");
					int errorCode=getErrorCodeFromErrorStr(result);
					b.putInt("errorCode", errorCode);
					b.putString("MSG", "执行ARPC脚本失败");
					deliverResult(data, b, Result.ERROR);	
				}else {
					Bundle b = new Bundle();
					b.putString("retcode", "25000");
					b.putString("ScriptResult", result);
					deliverResult(data, b, Result.SUCCEED);
				}
				
			} catch (Exception e) {//异常
				Bundle bundle = new Bundle();
				bundle.putString("retcode", "25001");
				bundle.putInt("errorCode", 5);
				bundle.putString("MSG", "执行ARPC脚本失败");
				deliverResult(data, bundle, Result.ERROR);
			}
		} else {// 蓝牙连接失败
			Bundle bundle = new Bundle();
			bundle.putString("retcode", "25001");
			bundle.putInt("errorCode", 2);
			bundle.putString("MSG", "与设备连接失败");
			deliverResult(data, bundle, Result.ERROR);
		}
		setCancel(false);
	}

	private void updataMainKey(final Task data) {
		WelberaBankOperation opeartion = getOperation();
		// Lengths are checked before connecting: the main key must be 32 characters and the check
		// value 16. Either wrong length fails with code 8 and retcode 12001, while device-side
		// failures use 24001.
		if (data.getMainKey().length() != 32) {
			Bundle bundle = new Bundle();
			bundle.putString("retcode", "12001");
			bundle.putInt("errorCode", 8);
			bundle.putString("MSG", "主密钥长度不对");
			deliverResult(data, bundle, Result.ERROR);
			return;
		} else if (data.getChekValue().length() != 16) {
			// A null main key or check value throws NullPointerException in these checks.
			// performanceTask's catch then reports error 5.
			Bundle bundle = new Bundle();
			bundle.putString("retcode", "12001");
			bundle.putInt("errorCode", 8);
			bundle.putString("MSG", "校验值长度不对");
			deliverResult(data, bundle, Result.ERROR);
			return;
		}

		setCancel(false);
		String mac = data.getMacAddress();
		boolean bool = false;
		if(mac==null){
			bool=opeartion.openBlue();
		}else{
			bool=opeartion.openBlue(mac);
		}
		if (bool) {
			try {
				// The key and check value are passed separately to updateMainKey, not
				// concatenated.
				String result = opeartion.updateMainKey(data.getMainKey(), data.getChekValue());
				if (result.startsWith("fail:")) {//失败
					Bundle bundle = new Bundle();
					bundle.putString("retcode", "24001");
					int errorCode=getErrorCodeFromErrorStr(result);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("MSG", "更新主密钥失败");
					deliverResult(data, bundle, Result.ERROR);
				}else {
					Bundle bundle = new Bundle();
					bundle.putString("retcode", "24000");
					deliverResult(data, bundle, Result.SUCCEED);
				}
				
				
			} catch (Exception e) {
				Bundle bundle = new Bundle();
				bundle.putString("retcode", "24001");
				bundle.putInt("errorCode", 5);
				bundle.putString("MSG", "更新主密钥失败");
				deliverResult(data, bundle, Result.ERROR);
			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putString("retcode", "24001");
			bundle.putInt("errorCode", 2);
			bundle.putString("MSG", "与设备连接失败");
			deliverResult(data, bundle, Result.ERROR);

		}
		setCancel(false);
	}
	/**
	 * 转调蓝牙写电子现金的接口
	 * @param data
	 */
	private void ICcardWrite(final Task data){
		// Writes electronic cash data from the task's IC data and returns the device reply under
		// "data" with retcode 23000.
		WelberaBankOperation oper = getOperation();
		setCancel(false);
		boolean bool = oper.openBlue();
		if (bool) {// 蓝牙连接成功
			try {
				String result = oper.ICcardWrite(data.getICData());
				if (result.startsWith("fail:")) {// 写入IC卡失败
					Bundle b = new Bundle();
					b.putString("retcode", "23001");
					int errorCode=getErrorCodeFromErrorStr(result);
					b.putInt("errorCode", errorCode);
					deliverResult(data, b, Result.ERROR);	
				}else {
					Bundle b = new Bundle();
					b.putString("data", result);
					b.putString("retcode", "23000");
					deliverResult(data, b, Result.SUCCEED);
				}
				
			} catch (Exception e) {//异常 
				Bundle bundle = new Bundle();
				bundle.putString("retcode", "23001");
				bundle.putInt("errorCode", 5);
				deliverResult(data, bundle, Result.ERROR);
			}
		} else {// 蓝牙连接失败
			Bundle bundle = new Bundle();
			bundle.putString("retcode", "23001");
			bundle.putInt("errorCode", 2);
			deliverResult(data, bundle, Result.ERROR);
		}
		setCancel(false);
	}

	private void writeICcard(final Task task) {
		
		WelberaBankOperation oper = getOperation();
		setCancel(false);
		boolean bool = oper.openBlue();
		if (bool) {// 蓝牙连接成功
			try {
				// Writes a list of IC data items in one call. The device's reply goes under
				// "writeiccard" with retcode 22000.
				List<String> list = task.getIcDatas();
				String writeiccard = oper.writeICcard(list);
				if (writeiccard.startsWith("fail:")) {// 写入IC卡失败
					Bundle b = new Bundle();
					b.putString("retcode", "22001");
					int errorCode=getErrorCodeFromErrorStr(writeiccard);
					b.putInt("errorCode", errorCode);
					deliverResult(task, b, Result.ERROR);	
				}else {
					Bundle b = new Bundle();
					b.putString("writeiccard", writeiccard);
					b.putString("retcode", "22000");
					deliverResult(task, b, Result.SUCCEED);
				}
				
			} catch (Exception e) {// 异常
				Bundle bundle = new Bundle();
				bundle.putString("retcode", "22001");
				bundle.putInt("errorCode", 5);
				deliverResult(task, bundle, Result.ERROR);
			}
		} else {// 蓝牙连接失败
			Bundle bundle = new Bundle();
			bundle.putString("retcode", "22001");
			bundle.putInt("errorCode", 2);
			deliverResult(task, bundle, Result.ERROR);
		}
		setCancel(false);
	}
	
	private void readRSAPwd(final Task data) {
		WelberaBankOperation opeartion = getOperation();
		setCancel(false);
		boolean bool = opeartion.openBlue();
		if (bool) {
			try {
				String password = opeartion.getRSAPwd(data);
				if(password.startsWith("fail:")){
					Bundle bundle = new Bundle();
					int errorCode = getErrorCodeFromErrorStr(password);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("retcode", "21001");
					bundle.putString("MSG", getErrorMessage(errorCode));
					deliverResult(data, bundle, Result.ERROR);
				}else {
					Bundle bundle = new Bundle();
					// putRSAPwd splits the reply into password and length before delivery.
					putRSAPwd(bundle, password);
					bundle.putString("retcode", "21000");
					deliverResult(data, bundle, Result.SUCCEED);
				}
			} catch (Exception e) {
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 5);
				bundle.putString("retcode", "21001");
				bundle.putString("MSG", "获取密码失败");
				deliverResult(data, bundle, Result.ERROR);
			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", 2);
			bundle.putString("retcode", "21001");
			bundle.putString("MSG", getErrorMessage(2));
			deliverResult(data, bundle, Result.ERROR);
		}
		setCancel(false);
	}
	
	/** 首位为"6"时其后为密码，否则只返回长度 */
	private static void putRSAPwd(Bundle bundle, String password) {
		// A reply starting with "6" carries a password: "6123456" gives password "123456" and
		// length "6". Any other reply gives an empty password with the whole reply as length. An
		// empty reply makes substring throw, and the caller's catch reports error 5.
		if(password.substring(0,1).equals("6")){
			bundle.putString("password", password.substring(1));
			bundle.putString("length", "6");
		}else {
			bundle.putString("password", "");
			bundle.putString("length",password);
		}
	}

	private void readBlueRSAPwd(final Task data){
		// 读取蓝牙rsa密码
		BluetoothPasswordOperation opeartion = PasswordOperationFactory.createOpration(context, PasswordOperationFactory.VI218);
		setCancel(false);
		boolean bool = opeartion.openBlue();
		if (bool) {
			try {
				// PIN-pad variant of readRSAPwd, with the card number as the only input. The reply
				// is split the same way.
				String password = opeartion.getRSAPwd(data.getCardNo());
				if(password.startsWith("fail:")){
					Bundle bundle = new Bundle();
					int errorCode = getErrorCodeFromErrorStr(password);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("retcode", "21001");
					bundle.putString("MSG", getErrorMessage(errorCode));
					deliverResult(data, bundle, Result.ERROR);
				}else {
					Bundle bundle = new Bundle();
					putRSAPwd(bundle, password);
				
					bundle.putString("retcode", "21000");
					deliverResult(data, bundle, Result.SUCCEED);
				}
			} catch (Exception e) {
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 5);
				bundle.putString("retcode", "21001");
				bundle.putString("MSG", "获取密码失败");
				deliverResult(data, bundle, Result.ERROR);
			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", 2);
			bundle.putString("retcode", "21001");
			bundle.putString("MSG", getErrorMessage(2));
			deliverResult(data, bundle, Result.ERROR);
		}
		setCancel(false);
	}

	private void writeRSAPublicKey(final Task data) {
		WelberaBankOperation opeartion = getOperation();
		setCancel(false);
		boolean bool = opeartion.openBlue();
		if (bool) {
			try {
				String keyStr = data.getPublicKey();
				// The public key is written together with a fixed first argument. Success carries
				// only retcode 20000.
				String result=opeartion.writeRSAPublicKey("20160406", keyStr);
				if(result.startsWith("fail:")){
					Bundle bundle = new Bundle();
					bundle.putString("retcode", "20001");
					int errorCode=getErrorCodeFromErrorStr(result);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("MSG", "写入RSA公钥失败");
					deliverResult(data, bundle, Result.ERROR);
				}else{
					Bundle bundle = new Bundle();
					bundle.putString("retcode", "20000");
					deliverResult(data, bundle, Result.SUCCEED);
				}
				
			} catch (Exception e) {
				Bundle bundle = new Bundle();
				bundle.putString("retcode", "20001");
				bundle.putInt("errorCode", 5);
				bundle.putString("MSG", "写入RSA公钥失败");
				deliverResult(data, bundle, Result.ERROR);
			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putString("retcode", "20001");
			bundle.putInt("errorCode", 2);
			bundle.putString("MSG", "与设备连接失败");
			deliverResult(data, bundle, Result.ERROR);

		}
		setCancel(false);

	}
	
	/**
	 * 写入RSA公钥
	 * @param task
	 */
	private void writeBlueRSAPublicKey(Task task) {
		// PIN-pad variant of writeRSAPublicKey, with the same fixed first argument and the same
		// retcodes.
		BluetoothPasswordOperation oper = PasswordOperationFactory.createOpration(context, PasswordOperationFactory.VI218);
		setCancel(false);
		boolean con = oper.openBlue();
		if(con){
			String result = "";
			try {
				String RSAPublicKey = task.getPublicKey();
				result = oper.writeRSAPublicKey("20160406", RSAPublicKey);
				if (result.startsWith("fail:")) {
					Bundle bund = new Bundle();
					bund.putString("retcode", "20001");
					int code = getErrorCodeFromErrorStr(result);
					bund.putInt("errorCode", code);
					bund.putString("MSG", "写入RSA公钥失败");
					deliverResult(task, bund, Result.ERROR);
				} else {
					Bundle bund = new Bundle();
					bund.putString("retcode", "20000");
					deliverResult(task, bund, Result.SUCCEED);
				}
			} catch (Exception e) {
				Bundle bund = new Bundle();
				bund.putString("retcode", "20001");
				bund.putInt("errorCode", 5);
				bund.putString("MSG", "写入RSA公钥失败");
				deliverResult(task, bund, Result.ERROR);
			}
		}else {
			Bundle bund = new Bundle();
			bund.putString("retcode", "20001");
			bund.putInt("errorCode", 2);
			bund.putString("MSG", "与设备连接失败");
			deliverResult(task, bund, Result.ERROR);
		}
		setCancel(false);
	}
	
	/**
	 * 采集姓名输入
	 * @param task
	 */
	private void getNameInput(Task task){
			WelberaBankOperation oper = getOperation();
			setCancel(false);
			boolean con = oper.openBlue();
			// Any existing test.bmp in the app's files directory is deleted before the device
			// call, whether or not the connection then succeeds.
			String path = context.getApplicationContext().getFilesDir().getAbsolutePath() + "/test.bmp";
			File file = new File(path);
			if (file.exists()) {
				file.delete();
			}
			if(con){
				try {
					String writeName = oper.getWriteName("");
					if (writeName.startsWith("fail:")) {
						Bundle bundle = new Bundle();
						int errorCode = getErrorCodeFromErrorStr(writeName);
						bundle.putInt("errorCode", errorCode);
						bundle.putString("retcode", "19001");
						deliverResult(task, bundle, Result.ERROR);
					} else {
						Bundle bundle = new Bundle();
						bundle.putString("retcode", "19000");
						deliverResult(task, bundle, Result.SUCCEED);
					}
				} catch (Exception e) {
					Bundle bundle = new Bundle();
					bundle.putInt("errorCode", 5);
					bundle.putString("retcode", "19001");
					deliverResult(task, bundle, Result.ERROR);
				}
			}else {
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 2);
				bundle.putString("retcode", "19001");
				deliverResult(task, bundle, Result.ERROR);
			}
			setCancel(false);
	}
	
	/**
	 * 写入设备信息 商户号 终端号
	 * @param task
	 */
	private void writeDeviceInfo(Task task) {

		WelberaBankOperation oper = getOperation();
		setCancel(false);
		boolean con = oper.openBlue();
		if(con){
			
			String result = "";
			try {
				
				// Null numbers become empty strings, and the others are trimmed. The request is
				// refused with code 16 only when both end up empty, so a single empty number is
				// still sent.
				String MerchantNumber = task.getMerchantNumber() == null ? "" : task.getMerchantNumber().trim();
				String TerminalNumber = task.getTerminalNumber() == null ? "" : task.getTerminalNumber().trim();
				if (MerchantNumber == null && TerminalNumber == null || "".equals(MerchantNumber) && "".equals(TerminalNumber)) {
					// 商户号与终端号都为空
					Bundle bundle = new Bundle();
					bundle.putInt("errorCode", 16);
					bundle.putString("retcode", "17001");
					deliverResult(task, bundle, Result.ERROR);
				} else {
					result = oper.setDeviceInfo(MerchantNumber, TerminalNumber);
					if (result.startsWith("fail:")) {
						Bundle bund = new Bundle();
						int code = getErrorCodeFromErrorStr(result);
						bund.putInt("errorCode", code);
						bund.putString("retcode", "17001");
						deliverResult(task, bund, Result.ERROR);
					} else {
						Bundle bund = new Bundle();
						bund.putString("retcode", "17000");
						deliverResult(task, bund, Result.SUCCEED);
					}
				}
			} catch (Exception e) {
				Bundle bund = new Bundle();
				bund.putInt("errorCode", 5);
				bund.putString("retcode", "17001");
				deliverResult(task, bund, Result.ERROR);
			}
			
		}else {
			Bundle bund = new Bundle();
			bund.putInt("errorCode", 2);
			bund.putString("retcode", "17001");
			deliverResult(task, bund, Result.ERROR);
		}
		setCancel(false);
	
	}
	
	/**
	 * 获取加密主密钥
	 * @param task
	 */
	private void getEncryptMainKey(Task task){
			// Reads the encrypted main key and returns it under the key "getEncryptMainKey" with
			// retcode 18000.
			WelberaBankOperation oper = getOperation();
			setCancel(false);
			boolean con = oper.openBlue();
			if(con){
				try {
					// 加密主密钥
					String encryptMainKey = oper.getEncryptMainKey("");
					if (encryptMainKey.startsWith("fail:")) {
						Bundle bundle = new Bundle();
						int errorCode = getErrorCodeFromErrorStr(encryptMainKey);
						bundle.putInt("errorCode", errorCode);
						bundle.putString("retcode", "18001");
						deliverResult(task, bundle, Result.ERROR);
					} else {
						Bundle bundle = new Bundle();
						bundle.putString("getEncryptMainKey",encryptMainKey );
						bundle.putString("retcode", "18000");
						deliverResult(task, bundle, Result.SUCCEED);
					}
				} catch (Exception e) {
					Bundle bundle = new Bundle();
					bundle.putInt("errorCode", 5);
					bundle.putString("retcode", "18001");
					deliverResult(task, bundle, Result.ERROR);
				}
			}else {
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 2);
				bundle.putString("retcode", "18001");
				deliverResult(task, bundle, Result.ERROR);
			}
			setCancel(false);
	}
	
	/**
	 * 获取指纹模板
	 * @param task
	 */
	private void createFingerprintModle(Task task) {
			// Builds a fingerprint template. Both the plain and Base64 template operates arrive
			// here with the same task, and the operation reads from the task which one was asked
			// for.
			WelberaBankOperation oper = getOperation();
			setCancel(false);
			boolean con = oper.openBlue();
			if(con){
				try {
					String fingerprinterModle = oper.createFingerprintModle(task);
					if (fingerprinterModle.startsWith("fail:")) {
						Bundle bundle = new Bundle();
						int errorCode = getErrorCodeFromErrorStr(fingerprinterModle);
						bundle.putInt("errorCode", errorCode);
						bundle.putString("retcode", "16001");
						deliverResult(task, bundle, Result.ERROR);
					} else {
						Bundle bundle = new Bundle();
						bundle.putString("fingerprinterModle",fingerprinterModle );
						bundle.putString("retcode", "16000");
						deliverResult(task, bundle, Result.SUCCEED);
					}
				} catch (Exception e) {
					Bundle bundle = new Bundle();
					bundle.putInt("errorCode", 5);
					bundle.putString("retcode", "16001");
					deliverResult(task, bundle, Result.ERROR);
				}
			}else {
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 2);
				bundle.putString("retcode", "16001");
				deliverResult(task, bundle, Result.ERROR);
			}
			setCancel(false);
	}
	
	/**
	 * 获取设备序列号
	 * @param task
	 */
	private void getDeviceSerialNumber(Task task) {

		// Reads the device serial number and returns it under "deviceSerialNumber" with retcode
		// 15000.
		WelberaBankOperation oper = getOperation();
		setCancel(false);
		boolean con = oper.openBlue();
		if(con){
			try {
				String deviceSerialNumber = oper.getDeviceSerialNumber("");
				if (deviceSerialNumber.startsWith("fail:")) {
					Bundle bundle = new Bundle();
					int errorCode = getErrorCodeFromErrorStr(deviceSerialNumber);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("retcode", "15001");
					bundle.putString("MSG", getErrorMessage(errorCode));
					deliverResult(task, bundle, Result.ERROR);
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("deviceSerialNumber",deviceSerialNumber );
					bundle.putString("retcode", "15000");
					deliverResult(task, bundle, Result.SUCCEED);
				}
			} catch (Exception e) {
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 5);
				bundle.putString("retcode", "15001");
				bundle.putString("MSG", "获取失败");
				deliverResult(task, bundle, Result.ERROR);
			}
		}else {
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", 2);
			bundle.putString("retcode", "15001");
			bundle.putString("MSG", "与设备连接失败");
			deliverResult(task, bundle, Result.ERROR);
		}
		setCancel(false);
	}
	
	/**
	 * 写入3DES主密钥
	 * @param task
	 */
	private void writeBlue3DESMainKey(Task task) {
		
		BluetoothPasswordOperation oper = PasswordOperationFactory.createOpration(context, PasswordOperationFactory.VI218);
		// The PIN-pad main key write accepts exactly 32 bytes. Other lengths fail with code 8
		// before connecting, and null params throw into performanceTask's catch.
		if(task.getParams().length != 32){
			Bundle bund = new Bundle();
			bund.putString("retcode", "12001");
			bund.putInt("errorCode", 8);
			deliverResult(task, bund, Result.ERROR);
			return;
		}
		
		setCancel(false);
		boolean con = oper.openBlue();
		if(con){
			String result = "";
			try {
				byte[] mainkey = task.getParams();
				result = oper.writeMainKey(mainkey);
				if (result.startsWith("fail:")) {
					Bundle bund = new Bundle();
					bund.putString("retcode", "12001");
					int code = getErrorCodeFromErrorStr(result);
					bund.putInt("errorCode", code);
					bund.putString("MSG", "写入失败");
					deliverResult(task, bund, Result.ERROR);
				} else {
					Bundle bund = new Bundle();
					bund.putString("retcode", "12000");
					deliverResult(task, bund, Result.SUCCEED);
				}
			} catch (Exception e) {
				Bundle bund = new Bundle();
				bund.putString("retcode", "12001");
				bund.putInt("errorCode", 5);
				bund.putString("MSG", "写入失败");
				deliverResult(task, bund, Result.ERROR);
			}
		}else {
			Bundle bund = new Bundle();
			bund.putString("retcode", "12001");
			bund.putInt("errorCode", 2);
			bund.putString("MSG", "与设备连接失败");
			deliverResult(task, bund, Result.ERROR);
		}
		setCancel(false);
	}
	
	/**
	 * 写主密钥 256 128
	 * @param task
	 */
	private void writeMainKey(Task task) {
		WelberaBankOperation oper = getOperation();
		
		// This main key write accepts params of 16 or 32 bytes. Any other length fails with code 8
		// and retcode 12001 before connecting.
		if(task.getParams().length != 32 && task.getParams().length != 16){
			Bundle bund = new Bundle();
			bund.putString("retcode", "12001");
			bund.putInt("errorCode", 8);
			deliverResult(task, bund, Result.ERROR);
			return;
		}
		
		setCancel(false);
		boolean con = oper.openBlue();
		if(con){
			
			String result = "";
			try {
				byte[] mainkey = task.getParams();
				result = oper.writeMainKey(mainkey);
				if (result.startsWith("fail:")) {
					Bundle bund = new Bundle();
					bund.putString("retcode", "12001");
					int code = getErrorCodeFromErrorStr(result);
					bund.putInt("errorCode", code);
					bund.putString("MSG", "写入失败");
					deliverResult(task, bund, Result.ERROR);
				} else {
					Bundle bund = new Bundle();
					bund.putString("retcode", "12000");
					deliverResult(task, bund, Result.SUCCEED);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Bundle bund = new Bundle();
				bund.putString("retcode", "12001");
				bund.putInt("errorCode", 5);
				bund.putString("MSG", "写入失败");
				deliverResult(task, bund, Result.ERROR);
			}
		}else {
			Bundle bund = new Bundle();
			bund.putString("retcode", "12001");
			bund.putInt("errorCode", 2);
			bund.putString("MSG", "与设备连接失败");
			deliverResult(task, bund, Result.ERROR);
		}
		setCancel(false);
	}
	
	/**
	 * 更新3DES主密钥
	 * @param task
	 */
	private void update3DESMainKey(Task task) {

		WelberaBankOperation oper = getOperation();
		setCancel(false);
		boolean con = oper.openBlue();
		if(con){
			String result = "";
			try {
				String pinkey = task.getPublicKey();
				String checkValue = task.getChekValue();
				// A null check value is replaced with an empty string, so only the key is sent.
				// The reply goes under "workkey" with retcode 45000.
				if (checkValue == null) {
					checkValue = "";
				}
				result = oper.update3DESMainKey(pinkey + checkValue);
				
				if (result.startsWith("fail:")) {
					Bundle bund = new Bundle();
					int code = getErrorCodeFromErrorStr(result);
					bund.putInt("errorCode", code);
					bund.putString("retcode", "45001");
					bund.putString("MSG", "更新3DES主密钥失败");
					deliverResult(task, bund, Result.ERROR);
				} else {
					Bundle bund = new Bundle();
					bund.putString("workkey", result);
					bund.putString("retcode", "45000");
					deliverResult(task, bund, Result.SUCCEED);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Bundle bund = new Bundle();
				bund.putInt("errorCode", 5);
				bund.putString("retcode", "45001");
				bund.putString("MSG", "写入3DES主密钥失败");
				deliverResult(task, bund, Result.ERROR);
			}
		}else {
			Bundle bund = new Bundle();
			bund.putInt("errorCode", 2);
			bund.putString("retcode", "45001");
			bund.putString("MSG", "与设备连接失败");
			deliverResult(task, bund, Result.ERROR);
		}
		setCancel(false);
	}
	
	/**
	 * 设备信息
	 * @param task
	 */
	private void getDeviceInFo(Task task) {

		WelberaBankOperation oper = getOperation();
		setCancel(false);
		boolean con = false;
		String macAddress = task.getMacAddress();
		if(macAddress == null){
			con = oper.openBlue();
		}else {
			con = oper.openBlue(macAddress);
		}
		if(con){
			try {
				Object deviceInFo = oper.getDeviceInFo("");
				// Any String reply is taken as an error. Any other reply is cast to Bundle and
				// copied, with retcode 14000 added.
				if (deviceInFo instanceof String) {
					Bundle bundle = new Bundle();
					int errorCode = getErrorCodeFromErrorStr((String)deviceInFo);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("retcode", "14001");
					bundle.putString("MSG", "获取设备号失败");
					deliverResult(task, bundle, Result.ERROR);
				} else {
					Bundle bundle = new Bundle();
					bundle.putAll((Bundle)deviceInFo);
					bundle.putString("retcode", "14000");
					deliverResult(task, bundle, Result.SUCCEED);
				}
			} catch (Exception e) {
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 5);
				bundle.putString("retcode", "14001");
				bundle.putString("MSG", "获取设备号失败");
				deliverResult(task, bundle, Result.ERROR);
			}
		}else {
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", 2);
			bundle.putString("retcode", "14001");
			bundle.putString("MSG", "与设备连接失败");
			deliverResult(task, bundle, Result.ERROR);
		}
		setCancel(false);
	}
	
	/**
	 * 蓝牙连接设备
	 * @param task
	 */
	private void connectDevice(Task task) {
		// Only opens the link and reports the outcome, with retcode 0000 or 0001. It is the one
		// handler here that does not touch the cancel flag.
		WelberaBankOperation oper = getOperation();
		boolean con = false;
		String macAddress = task.getMacAddress();
		if(macAddress == null){
			con = oper.openBlue();
		}else {
			con = oper.openBlue(macAddress);
		}
		if(con){
			Bundle result = new Bundle();
			result.putString("retcode", "0000");
			result.putString("message", "外设连接成功");
			deliverResult(task, result, Result.SUCCEED);
		}else {
			Bundle result = new Bundle();
			result.putString("retcode", "0001");
			result.putString("message", "连接外设失败");
			result.putString("MSG", "连接外设失败");
			deliverResult(task, result, Result.ERROR);
		}
	}
	
	/**
	 * Looks up the message text for a code with no default, through SConst.
	 */
	public static String getErrorMessage(final int errorCode) {
		return getErrorMessage(errorCode, null);
	}
	
	/**
	 * SConst decides what text a code maps to and when defaultMsg is used.
	 */
	public static String getErrorMessage(final int errorCode, final String defaultMsg) {
		return SConst.getErrorMessage(errorCode, defaultMsg);
	}
	
	/**
	 * 读取身份证信息
	 * @param task
	 */
	private void readID(Task task) {
		
		WelberaBankOperation oper = getOperation();
		setCancel(false);
		boolean con = false;
		String macAddress = task.getMacAddress();
		if(macAddress == null){
			con = oper.openBlue();
		}else {
			con = oper.openBlue(macAddress);
		}
		if(con){
			try {
				Integer customTimeoutPeriod = task.getTimeoutPeriod();
				Log.d("customTimeoutPeriod", customTimeoutPeriod + "");
				Object idInfo = oper.getIDInfo(task);
				// Three bean types count as an identity card reply: resident, foreign and the
				// third type. Each is a Parcelable delivered under "data".
				if (idInfo instanceof IdentityInfoBean
						|| idInfo instanceof ForeignerIdentityBean
						|| idInfo instanceof HMTIdentityBean) {
					Parcelable data = (Parcelable) idInfo;
					Bundle bundle = new Bundle();
					bundle.putParcelable("data", data);
					bundle.putString("retcode", "2000");
					deliverResult(task, bundle, Result.SUCCEED);
				} else {
					Bundle bundle = new Bundle();
					// Anything else is cast to String and the text after "fail:" parsed as an
					// integer, so "fail:7" gives 7. A non-numeric code or a non-String reply
					// throws, and the catch reports error 5.
					int errorCode = Integer.valueOf(((String)idInfo).substring("fail:".length()));
					bundle.putInt("errorCode", errorCode);
					bundle.putString("retcode", "2001");
					bundle.putString("MSG", getErrorMessage(errorCode));
					deliverResult(task, bundle, Result.ERROR);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 5);
				bundle.putString("retcode", "2001");
				bundle.putString("MSG", "读取身份证信息失败");
				deliverResult(task, bundle, Result.ERROR);
			}
		}else {
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", 2);
			bundle.putString("retcode", "2001");
			bundle.putString("MSG", getErrorMessage(2));
			deliverResult(task, bundle, Result.ERROR);
		}
		setCancel(false);
	}
	
	/**
	 * 读取二代证和指纹特征串
	 * @param task
	 */
	private void readIDAndFinger(Task task) {
		WelberaBankOperation oper = getOperation();
		setCancel(false);
		boolean con = false;
		String macAddress = task.getMacAddress();
		if(macAddress == null){
			con = oper.openBlue();
		}else {
			con = oper.openBlue(macAddress);
		}
		
		if(con){
			try {
				Integer customTimeoutPeriod = task.getTimeoutPeriod();
				Log.d("customTimeoutPeriod", customTimeoutPeriod + "");
				// Reads the ID card together with fingerprint data. Replies are classified the
				// same way as in readID.
				Object idInfo = oper.getIDInfoAndFingerIfo(task);
				if (idInfo instanceof IdentityInfoBean
						|| idInfo instanceof ForeignerIdentityBean
						|| idInfo instanceof HMTIdentityBean) {
					Parcelable data = (Parcelable) idInfo;
					Bundle bundle = new Bundle();
					bundle.putParcelable("data", data);
					bundle.putString("retcode", "2000");
					deliverResult(task, bundle, Result.SUCCEED);
				} else {
					Bundle bundle = new Bundle();
					int errorCode = Integer.valueOf(((String)idInfo).substring("fail:".length()));
					bundle.putInt("errorCode", errorCode);
					bundle.putString("retcode", "2001");
					bundle.putString("MSG", getErrorMessage(errorCode));
					deliverResult(task, bundle, Result.ERROR);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 5);
				bundle.putString("retcode", "2001");
				bundle.putString("MSG", "读取身份证信息失败");
				deliverResult(task, bundle, Result.ERROR);
			}
		}else {
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", 2);
			bundle.putString("retcode", "2001");
			bundle.putString("MSG", getErrorMessage(2));
			deliverResult(task, bundle, Result.ERROR);
		}
		setCancel(false);
	}

	private void readMsr(Task task) {
		WelberaBankOperation operation = getOperation();

		setCancel(false);
		// open bluetooth
		boolean isOpen = false;
		String macAdress = task.getMacAddress();
		if (macAdress == null) {
			isOpen = operation.openBlue();
		} else {
			isOpen = operation.openBlue(macAdress);
		}
		if (isOpen) {
			// Read card infomation
			try {
				// Reads a magnetic stripe card with a fixed command and no task. The reply is
				// parsed as bank card data, with retcodes 3000 and 3001.
				String cardInfo = operation.getActNo("0A3001010A", null);
				
				if (cardInfo.startsWith("fail:")) {
					Bundle bundle = new Bundle();
					int errorCode = getErrorCodeFromErrorStr(cardInfo);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("MSG",
							getErrorMessage(errorCode));
					bundle.putString("retcode", "3001");

					deliverResult(task, bundle, Result.ERROR);
				} else {
					BankCardInfoBean bean = new BankCardInfoBean();
					parseBankCardInfo(cardInfo, bean);

					Bundle bundle = new Bundle();
					bundle.putParcelable("data", bean);
					bundle.putString("retcode", "3000");

					deliverResult(task, bundle, Result.SUCCEED);
				}
			} catch (Exception e) {

				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 5);
				bundle.putString("MSG", "读取磁条卡失败");
				bundle.putString("retcode", "3001");

				deliverResult(task, bundle, Result.ERROR);
			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", 2);
			bundle.putString("MSG", getErrorMessage(2));
			bundle.putString("retcode", "3001");

			deliverResult(task, bundle, Result.ERROR);
		}

		setCancel(false);
	}

	private void print(Task task) {
		// A Printer is created for each call. Only this handler uses it rather than the bank
		// operation object.
		Printer printer = new Printer();
		try {
			boolean isOpen = printer.openBlue();
			if (isOpen) {
				byte[] data = task.getParams();
				// Null or empty print data fails with retcode 9001 without sending anything. The
				// printer is still stopped afterward.
				if (data == null || data.length == 0) {
					Bundle bundle = new Bundle();
					bundle.putString("retcode","9001");
					bundle.putString("message","打印数据为空！");
					bundle.putString("MSG", "打印数据为空！");

					deliverResult(task, bundle, Result.ERROR);

				} else {
					// The bytes are turned into text with the platform's default charset before
					// printing. The printer returns "1" for success, and any other reply is a
					// print failure.
					String result = printer.bluePrint(new String(data, 0,data.length));
					if (task != null) {
						if (TextUtils.equals("1", result)) {// print success
							Bundle bundle = new Bundle();
							bundle.putString("retcode","9000");
							bundle.putString("message","打印成功！");

							deliverResult(task, bundle, Result.SUCCEED);

						} else {
							Bundle bundle = new Bundle();
							bundle.putString("retcode","9001");
							bundle.putString("message", "打印失败！");
							bundle.putString("MSG", "打印失败！");

							deliverResult(task, bundle, Result.ERROR);
						}
					}
				}

				// The printer is stopped after either outcome of a connected print. The exception
				// path skips this call.
				printer.stopdevice();
			} else {

				Bundle bundle = new Bundle();
				bundle.putString("retcode","0001");
				bundle.putString("message", "连接外设失败！");
				bundle.putString("MSG", "连接外设失败！");

				deliverResult(task, bundle, Result.ERROR);
			}
		} catch (Exception e) {

			// An exception's message is added to both "message" and "MSG", so the caller sees the
			// cause text.
			Bundle bundle = new Bundle();
			bundle.putString("retcode", "9001");
			bundle.putString("message", "打印失败：" + e.getMessage() + "！");
			bundle.putString("MSG", "打印失败：" + e.getMessage() + "！");

			deliverResult(task, bundle, Result.ERROR);
		}
	}

	private void readPWDForAHNX(Task task) {
		WelberaBankOperation operation = getOperation();

		setCancel(false);
		// open bluetooth
		boolean isOpen = false;
		String macAdress = task.getMacAddress();
		if (macAdress == null) {
			isOpen = operation.openBlue();
		} else {
			isOpen = operation.openBlue(macAdress);
		}
		if (isOpen) {
			// Read password
			try {
				String result = operation.readPWDForAHNX();

				if (result.startsWith("fail:")) {
					Bundle bundle = new Bundle();
					int errorCode = getErrorCodeFromErrorStr(result);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("MSG", getErrorMessage(errorCode));
					bundle.putString("retcode", "4001");

					deliverResult(task, bundle, Result.ERROR);
				} else {
					Bundle bundle = new Bundle();

					// first character holds the password length, the rest is the password
					String length = result.substring(0, 1);
					// The first character is the length and the rest is the PIN, so "6123456"
					// gives length "6" and password "123456". An empty reply makes substring
					// throw, and the catch reports error 5.
					String pin = result.substring(1);
					bundle.putString(
							"password", pin);
					bundle.putString(
							"length", length);
					bundle.putString("retcode", "4000");

					deliverResult(task, bundle, Result.SUCCEED);
				}

			} catch (Exception e) {
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 5);
				bundle.putString("retcode", "4001");
				bundle.putString("MSG", "获取密码失败");

				deliverResult(task, bundle, Result.ERROR);
			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", 2);
			bundle.putString("MSG", getErrorMessage(2));
			bundle.putString("retcode", "4001");

			deliverResult(task, bundle, Result.ERROR);
		}

		setCancel(false);
	}

	private void readPWD(Task task) {
		WelberaBankOperation operation = getOperation();

		setCancel(false);
		// open bluetooth
		boolean isOpen = false;
		String macAdress = task.getMacAddress();
		if (macAdress == null) {
			isOpen = operation.openBlue();
		} else {
			isOpen = operation.openBlue(macAdress);
		}
		if (isOpen) {
			// Read password
			try {
				// The whole task goes to getpwd. The reply is returned under "password" with
				// retcode 4000.
				String pwd = operation.getpwd(task,null);

				if (pwd.startsWith("fail:")) {
					Bundle bundle = new Bundle();
					int errorCode = getErrorCodeFromErrorStr(pwd);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("MSG",
							getErrorMessage(errorCode));
					bundle.putString("retcode", "4001");

					deliverResult(task, bundle, Result.ERROR);
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("password", pwd);
					bundle.putString("retcode", "4000");

					deliverResult(task, bundle, Result.SUCCEED);
				}

			} catch (Exception e) {
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 5);
				bundle.putString("retcode", "4001");
				bundle.putString("MSG", "获取密码失败");

				deliverResult(task, bundle, Result.ERROR);
			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", 2);
			bundle.putString("MSG", getErrorMessage(2));
			bundle.putString("retcode", "4001");

			deliverResult(task, bundle, Result.ERROR);
		}

		setCancel(false);
	}

	private void readPwdTrackEncrept(Task task) {
		WelberaBankOperation operation = getOperation();

		setCancel(false);
		// open bluetooth
		boolean isOpen = false;
		String macAdress = task.getMacAddress();
		if (macAdress == null) {
			isOpen = operation.openBlue();
		} else {
			isOpen = operation.openBlue(macAdress);
		}
		if (isOpen) {
			// Read password
			try {
				Integer customTimeoutPeriod = task.getTimeoutPeriod();
				Log.d("customTimeoutPeriod", "" + customTimeoutPeriod);
				// Reads a password with track encryption. Retcodes 13000 and 13001 are shared with
				// the PIN-pad variant readBlue3DES.
				String pwd = operation.getTrackEncreptPwd(task);

				if (pwd.startsWith("fail:")) {
					Bundle bundle = new Bundle();
					int errorCode = getErrorCodeFromErrorStr(pwd);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("retcode", "13001");
					bundle.putString("MSG",
							getErrorMessage(errorCode));

					deliverResult(task, bundle, Result.ERROR);
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("password", pwd);
					bundle.putString("retcode", "13000");

					deliverResult(task, bundle, Result.SUCCEED);
				}

			} catch (Exception e) {
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 5);
				bundle.putString("MSG", "获取密码失败");
				bundle.putString("retcode", "13001");

				deliverResult(task, bundle, Result.ERROR);
			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", 2);
			bundle.putString("MSG", getErrorMessage(2));
			bundle.putString("retcode", "13001");

			deliverResult(task, bundle, Result.ERROR);
		}

		setCancel(false);
	}
	
	
	private void readBlue3DES(Task task) {
		// PIN-pad variant of the track-encrypted password read. No task data reaches the device
		// call, and the timeout is only logged.
		BluetoothPasswordOperation operation = PasswordOperationFactory
				.createOpration(context, PasswordOperationFactory.VI218);

		setCancel(false);
		// open bluetooth
		boolean isOpen = false;
		String macAdress = task.getMacAddress();
		if (macAdress == null) {
			isOpen = operation.openBlue();
		} else {
			isOpen = operation.openBlue(macAdress);
		}
		if (isOpen) {
			// Read password
			try {
				Integer customTimeoutPeriod = task.getTimeoutPeriod();
				Log.d("customTimeoutPeriod", "" + customTimeoutPeriod);
				String pwd = operation.getTrackEncreptPwd("");

				if (pwd.startsWith("fail:")) {
					Bundle bundle = new Bundle();
					int errorCode = getErrorCodeFromErrorStr(pwd);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("retcode", "13001");
					bundle.putString("MSG",
							getErrorMessage(errorCode));

					deliverResult(task, bundle, Result.ERROR);
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("password", pwd);
					bundle.putString("retcode",
							"13000");

					deliverResult(task, bundle, Result.SUCCEED);
				}

			} catch (Exception e) {
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 5);
				bundle.putString("MSG", "获取密码失败");
				bundle.putString("retcode",
						"13001");

				deliverResult(task, bundle, Result.ERROR);
			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", 2);
			bundle.putString("MSG",
					getErrorMessage(2));
			bundle.putString("retcode",
					"13001");

			deliverResult(task, bundle, Result.ERROR);
		}

		setCancel(false);
	}

	private void readPwdEncrept(Task task) {
		WelberaBankOperation operation = getOperation();

		setCancel(false);
		// open bluetooth
		boolean isOpen = operation.openBlue();
		if (isOpen) {
			// Read password
			try {
				// Reads an encrypted password. The error bundles here set no "MSG", so
				// deliverResult adds the lookup text for the code.
				String pwd = operation.getEncreptPwd("");
				LogUtil.e("readPwdEncrept", (pwd == null ? 0 : pwd.length()) + "==");

				if (pwd.startsWith("fail:")) {
					Bundle bundle = new Bundle();
					int errorCode = getErrorCodeFromErrorStr(pwd);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("retcode", "10001");

					deliverResult(task, bundle, Result.ERROR);
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("password", pwd);
					bundle.putString("retcode", "10000");

					deliverResult(task, bundle, Result.SUCCEED);
				}

			} catch (Exception e) {
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 5);
				bundle.putString("retcode", "10001");

				deliverResult(task, bundle, Result.ERROR);
			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", 2);
			bundle.putString("retcode", "10001");

			deliverResult(task, bundle, Result.ERROR);
		}

		setCancel(false);
	}

	private void readFingerprintFeature(Task task) {
		WelberaBankOperation operation = getOperation();

		setCancel(false);
		// open bluetooth
		boolean isOpen = false;
		String macAdress = task.getMacAddress();
		if (macAdress == null) {
			isOpen = operation.openBlue();
		} else {
			isOpen = operation.openBlue(macAdress);
		}
		if (isOpen) {
			// Read fingerprint feature
			try {
				String fp = operation.getFingerprintFeature("");
				// With a MAC address, the feature is cut to its first 512 characters. This happens
				// before the "fail:" check, which still sees the short prefix.
				if (macAdress != null) {
					if (fp.length() > 512) {
						fp = fp.substring(0, 512);
					}
				}
				if (fp.startsWith("fail:")) {
					Bundle bundle = new Bundle();
					bundle.putString("retcode", "6001");
					int errorCode = getErrorCodeFromErrorStr(fp);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("MSG",
							getErrorMessage(errorCode));

					deliverResult(task, bundle, Result.ERROR);
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("retcode", "6000");
					bundle.putString("fingerprintfeature", fp);

					deliverResult(task, bundle, Result.SUCCEED);
				}
			} catch (Exception e) {
				Bundle bundle = new Bundle();
				bundle.putString("retcode", "6001");
				bundle.putInt("errorCode", 5);
				bundle.putString("MSG", "获取指纹特征码失败");

				deliverResult(task, bundle, Result.ERROR);
			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putString("retcode", "6001");
			bundle.putInt("errorCode", 2);
			bundle.putString("MSG", getErrorMessage(2));

			deliverResult(task, bundle, Result.ERROR);
		}

		setCancel(false);
	}

	private void readFingerprintFeatureEncodeByBase64(Task task) {
		WelberaBankOperation operation = getOperation();

		setCancel(false);
		// open bluetooth
		boolean isOpen = false;
		String macAdress = task.getMacAddress();
		if (macAdress == null) {
			isOpen = operation.openBlue();
		} else {
			isOpen = operation.openBlue(macAdress);
		}
		if (isOpen) {
			// Read fingerprint feature
			try {
				Integer customTimeoutPeriod = task.getTimeoutPeriod();
				Log.d("customTimeoutPeriod", "" + customTimeoutPeriod);

				String fp = "";
				// A timeout is passed as two hex digits, so 10 becomes "0A". Without a timeout, an
				// empty string is sent.
				if (customTimeoutPeriod != null) {
					// timeout is passed as a 2-character hex string
					fp = operation
							.getFingerprintFeatureEncodeByBase64(Util.int2Hex(
									customTimeoutPeriod, 2));
				} else {
					fp = operation.getFingerprintFeatureEncodeByBase64("");
				}

				if (macAdress != null) {
					if (fp.length() > 512) {
						fp = fp.substring(0, 512);
					}
				}
				if (fp.startsWith("fail:")) {
					Bundle bundle = new Bundle();
					bundle.putString("retcode", "6001");
					int errorCode = getErrorCodeFromErrorStr(fp);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("MSG",
							getErrorMessage(errorCode));

					deliverResult(task, bundle, Result.ERROR);
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("retcode", "6000");
					bundle.putString("fingerprintfeature", fp);

					deliverResult(task, bundle, Result.SUCCEED);
				}
			} catch (Exception e) {
				Bundle bundle = new Bundle();
				bundle.putString("retcode", "6001");
				bundle.putInt("errorCode", 5);
				bundle.putString("MSG", "获取指纹特征码失败");

				deliverResult(task, bundle, Result.ERROR);
			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putString("retcode", "6001");
			bundle.putInt("errorCode", 2);
			bundle.putString("MSG", getErrorMessage(2));

			deliverResult(task, bundle, Result.ERROR);
		}

		setCancel(false);
	}

	private void readFingerprintFeatureForMPS(Task task) {
		WelberaBankOperation operation = getOperation();

		setCancel(false);
		// open bluetooth
		boolean isOpen = false;
		String macAdress = task.getMacAddress();
		if (macAdress == null) {
			isOpen = operation.openBlue();
		} else {
			isOpen = operation.openBlue(macAdress);
		}
		if (isOpen) {
			// Read fingerprint feature
			try {
				// Same flow as readFingerprintFeature, using the device's MPS feature call.
				String fp = operation.getFingerprintFeatureForMPS("");
				if (macAdress != null) {
					if (fp.length() > 512) {
						fp = fp.substring(0, 512);
					}
				}
				if (fp.startsWith("fail:")) {
					Bundle bundle = new Bundle();
					bundle.putString("retcode", "6001");
					int errorCode = getErrorCodeFromErrorStr(fp);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("MSG",
							getErrorMessage(errorCode));

					deliverResult(task, bundle, Result.ERROR);
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("retcode", "6000");
					bundle.putString("fingerprintfeature", fp);

					deliverResult(task, bundle, Result.SUCCEED);
				}
			} catch (Exception e) {
				Bundle bundle = new Bundle();
				bundle.putString("retcode", "6001");
				bundle.putInt("errorCode", 5);
				bundle.putString("MSG", "获取指纹特征码失败");

				deliverResult(task, bundle, Result.ERROR);
			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putString("retcode", "6001");
			bundle.putInt("errorCode", 2);
			bundle.putString("MSG", getErrorMessage(2));

			deliverResult(task, bundle, Result.ERROR);
		}

		setCancel(false);
	}

	private void readFingerprintFeatureForJxnxFl(Task task) {
		WelberaBankOperation operation = getOperation();

		setCancel(false);
		// open bluetooth
		boolean isOpen = false;
		String macAdress = task.getMacAddress();
		if (macAdress == null) {
			isOpen = operation.openBlue();
		} else {
			isOpen = operation.openBlue(macAdress);
		}
		if (isOpen) {
			// Read fingerprint feature
			try {
				String fp = operation
						.getFingerprintFeatureEncodeByBase64("");

				if (macAdress != null) {
					if (fp.length() > 512) {
						fp = fp.substring(0, 512);
					}
				}
				if (fp.startsWith("fail:")) {
					Bundle bundle = new Bundle();
					bundle.putString("retcode", "6001");
					int errorCode = getErrorCodeFromErrorStr(fp);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("MSG",
							getErrorMessage(errorCode));

					deliverResult(task, bundle, Result.ERROR);
				} else {
					// A successful feature read is followed by a second call for the module's
					// name. The result holds both under "fingerprintfeature" and "fingerType", and
					// a failure in the second call fails the whole task.
					String fpDType = operation.readFingerprintDeviceName();
					if(fpDType.startsWith("fail:")){
						Bundle bundle = new Bundle();
						bundle.putString("retcode", "6001");
						int errorCode = getErrorCodeFromErrorStr(fpDType);
						bundle.putInt("errorCode", errorCode);
						bundle.putString("MSG",
								getErrorMessage(errorCode));

						deliverResult(task, bundle, Result.ERROR);
						
					}else{
					Bundle bundle = new Bundle();
					bundle.putString("retcode", "6000");
					bundle.putString("fingerprintfeature", fp);
					bundle.putString("fingerType", fpDType);

					deliverResult(task, bundle, Result.SUCCEED);
					}
				}
			} catch (Exception e) {
				Bundle bundle = new Bundle();
				bundle.putString("retcode", "6001");
				bundle.putInt("errorCode", 5);
				bundle.putString("MSG", "获取指纹特征码失败");

				deliverResult(task, bundle, Result.ERROR);
			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putString("retcode", "6001");
			bundle.putInt("errorCode", 2);
			bundle.putString("MSG", getErrorMessage(2));

			deliverResult(task, bundle, Result.ERROR);
		}

		setCancel(false);
	}


	private class SendCancelThread implements Runnable {
		public SendCancelThread() {
		}

		/**
		 * Cancelling runs on its own thread, so cancelComm returns at once while the device
		 * command is stopped in the background.
		 */
		@Override
		public void run() {
			// Gets an operation object from the factory, asks it to cancel the running command,
			// and then stops the device.
			WelberaBankOperation operation = WelberaBankOperationFactory.createOpration(context, WelberaBankOperationFactory.VI218);
			operation.cancerCommd();
			operation.stopdevice();
		}
	}

	private void readFingerprintFeatureForJxnxFlNew(Task task) {
		WelberaBankOperation operation = getOperation();
		setCancel(false);
		String macAdress = task.getMacAddress();
		boolean isOpen = false;
		if(macAdress == null){
			isOpen = operation.openBlue();
		} else {
			isOpen = operation.openBlue(macAdress);
		}

		if(isOpen){
			try {
				// The reply is hex. After conversion, bytes 7 and 8 give the feature length (low
				// byte first), the feature starts at byte 9, and then come a 2-byte type-name
				// length (high byte first) and the type name in GBK.
				String fingerData = operation.readfingerInfo();
				if(fingerData.startsWith("fail:")){//处理读指纹出错
					Bundle bundle = new Bundle();
					bundle.putString("retcode", "6001");
					int errorCode = getErrorCodeFromErrorStr(fingerData);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("MSG", getErrorMessage(errorCode));
					deliverResult(task, bundle, Result.ERROR);

				}else{
					byte[] finger = Util.hexStringToBytes(fingerData);
					int len1 = finger[7] & 0xFF;
					int len2 = finger[8] & 0xFF;

					// The low byte comes first: bytes 7 = 0x00 and 8 = 0x02 give 0 + 2 * 256 = 512
					// feature bytes.
					int len = len1 + len2 * 256;
					byte[] fingerbyte = new byte[len];
					// Copies the feature bytes. A reply shorter than 9 plus that length throws,
					// and the catch reports error 5.
					System.arraycopy(finger, 9, fingerbyte, 0, fingerbyte.length);

					byte[] reslen = new byte[2];
					//截取type类型的前2位数据作为长度字节

					System.arraycopy(finger, 9 + len, reslen, 0, 2);
					//将2位长度字节转为字符串后转为10进制，十六进制的长度转为10让进制长度
					int Tlen = Integer.parseInt(Util.bytesToHexString(reslen), 16);

					// The type-name length is read by turning two bytes into hex text and parsing
					// it, so 0x00 0x04 gives "0004" and 4.
					byte[] byteType = new byte[Tlen];
					System.arraycopy(finger, 9 + len + 2, byteType, 0, Tlen);
					String fingerType = new String(byteType, "gbk");

					String fingerStr = "";

					// One type label uses HexToString's nibble encoding. Two other labels use
					// Base64. Any other type name leaves the feature empty but still reports
					// success with that type.
					if (fingerType.equals("维尔")) {
						fingerStr = HexToString(fingerbyte, len);
					}
					else if (fingerType.equals("方力") || fingerType.equals("方立")) {
						LogUtil.e("llsmdm", Util.byte2HexStr(fingerbyte));
						// Base64 without line breaks, right-padded with '0' to 512 characters. For
						// example, 300 bytes give 400 Base64 characters plus 112 zeros, and 384
						// bytes give exactly 512 with no padding.
						fingerStr = Base64.encodeToString(fingerbyte, Base64.NO_WRAP);

						for (int i = fingerStr.length(); i < 512; i++) {
							fingerStr += "0";
						}
					}
					LogUtil.e("asdd", fingerStr);
					Bundle bundle = new Bundle();
					bundle.putString("retcode", "6000");
					bundle.putString("fingerprintfeature", fingerStr);
					bundle.putString("fingerType", fingerType);
					deliverResult(task, bundle, Result.SUCCEED);
				}

			} catch (Exception e) {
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
	}

	/**
	 * 校验ARPC
	 *
	 * @param task
	 */

	private void validateARPC(Task task) {
		WelberaBankOperation operation = getOperation();
		setCancel(false);
		boolean isOpen = operation.openBlue();
		if (isOpen) {
			try {
				// Sends the task's params for ARPC checking and returns the device's reply under
				// "message" with retcode 8000.
				String ret = operation.validateARPC(task.getParams());
				Log.d("WelberaPeripheral","--------validateARPC------->"+ret);
				if (ret.startsWith("fail:")) {
					Bundle bundle = new Bundle();
					bundle.putString("retcode", "8001");
					int errorCode = getErrorCodeFromErrorStr(ret);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("MSG", "校验失败");
					deliverResult(task, bundle, Result.ERROR);
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("retcode", "8000");
					bundle.putString("message", ret);
					deliverResult(task, bundle, Result.SUCCEED);
				}

			} catch (Exception e) {
				Bundle bundle = new Bundle();
				bundle.putString("retcode", "8001");
				bundle.putInt("errorCode", 5);
				bundle.putString("MSG", "校验失败");
				deliverResult(task, bundle, Result.ERROR);
			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putString("retcode", "8001");
			bundle.putInt("errorCode", 2);
			bundle.putString("MSG", "与设备连接失败");
			deliverResult(task, bundle, Result.ERROR);
		}
		setCancel(false);
	}

	/**
	 * 更新工作密钥，参数长度须为16或32字节
	 *
	 * @param task
	 */
	private void updataWorkKey(Task task) {
		WelberaBankOperation operation = getOperation();

		// Params must be exactly 16 or 32 bytes. Any other length fails with code 8 and retcode
		// 11001 before connecting.
		if (task.getParams().length != 32 && task.getParams().length != 16) {
			Bundle bundle = new Bundle();
			bundle.putString("retcode", "11001");
			bundle.putInt("errorCode", 8);
			deliverResult(task, bundle, Result.ERROR);
			return;
		}
		String macAdress = task.getMacAddress();
		boolean isOpen = false;
		if(macAdress == null){
			isOpen = operation.openBlue();
		} else {
			isOpen = operation.openBlue(macAdress);
		}
		if (isOpen) {
			try {
				byte[] bytes = task.getParams();
				String result = operation.updateWorkKey(bytes);
				if (result.startsWith("fail:")) {
					Bundle bundle = new Bundle();
					bundle.putString("retcode", "11001");
					int errorCode = getErrorCodeFromErrorStr(result);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("MSG", "更新工作密钥失败");
					deliverResult(task, bundle, Result.ERROR);
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("retcode", "11000");
					deliverResult(task, bundle, Result.SUCCEED);
				}
			} catch (Exception e) {
				Bundle bundle = new Bundle();
				bundle.putString("retcode", "11001");
				bundle.putInt("errorCode", 5);
				bundle.putString("MSG", "更新工作密钥失败");
				deliverResult(task, bundle, Result.ERROR);
			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putString("retcode", "11001");
			bundle.putInt("errorCode", 2);
			bundle.putString("MSG", getErrorMessage(2));
			deliverResult(task, bundle, Result.ERROR);
		}
		setCancel(false);
	}

	/**
	 * 带校验值更新工作密钥，密钥长度须为16、32或48，校验值长度不超过32
	 *
	 * @param task
	 */
	private void updataWorkKeyWithChekValue(Task task) {

		WelberaBankOperation operation = getOperation();

		// The key must be 16, 32 or 48 characters. A null key throws, and performanceTask reports
		// error 5.
		if (task.getPublicKey().length() != 32 && task.getPublicKey().length() != 16
				&& task.getPublicKey().length() != 48) {
			Bundle bundle = new Bundle();
			bundle.putString("retcode", "11001");
			bundle.putInt("errorCode", 8);
			deliverResult(task, bundle, Result.ERROR);
			return;
		}
		// A check value longer than 32 characters fails with retcode 12001, unlike the key length
		// check, which uses 11001.
		if (task.getChekValue() != null && task.getChekValue().length() > 32) {
			Bundle bundle = new Bundle();
			bundle.putString("retcode", "12001");
			bundle.putInt("errorCode", 8);
			bundle.putString("MSG", "校验值长度不对");
			deliverResult(task, bundle, Result.ERROR);
			return;
		}
		setCancel(false);
		boolean isOpen = operation.openBlue();
		if (isOpen) {
			try {
				String key = task.getPublicKey();
				String checkValue = task.getChekValue();
				String lenth = "";
				lenth = Util.int2Hex(key.length(), 2);
				// Each value is sent as a two-hex-digit character count followed by the hex of its
				// bytes. For example, a 16-character key goes out as "10" and then 32 hex digits.
				key = lenth + Util.byte2HexStr(key.getBytes());
				// A missing check value is sent as a count of "00" with no bytes after it.
				if (checkValue == null) {
					checkValue = "00";
				} else {
					lenth = Util.int2Hex(checkValue.length(), 2);
					checkValue = lenth + Util.byte2HexStr(checkValue.getBytes());
				}
				String publickey = operation.updateWorkKeyWithChekValue(key + checkValue);

				if (publickey.startsWith("fail:")) {
					Bundle bundle = new Bundle();
					int errorCode = getErrorCodeFromErrorStr(publickey);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("retcode", "11001");
					bundle.putString("MSG", "更新工作密钥失败");
					deliverResult(task, bundle, Result.ERROR);
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("workkey", publickey);
					bundle.putString("retcode", "11000");
					deliverResult(task, bundle, Result.SUCCEED);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 5);
				bundle.putString("retcode", "11001");
				bundle.putString("MSG", "更新工作密钥失败");
				deliverResult(task, bundle, Result.ERROR);
			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", 2);
			bundle.putString("retcode", "11001");
			bundle.putString("MSG", "与设备连接失败");
			deliverResult(task, bundle, Result.ERROR);
		}
		setCancel(false);
	}

	/**
	 * 蓝牙设备更新3DES工作密钥
	 *
	 * @param task
	 */
	private void updataBlue3DESWorkKey(Task task) {
		BluetoothPasswordOperation operation = PasswordOperationFactory.createOpration(context, PasswordOperationFactory.VI218);

		// The PIN-pad work key update accepts exactly 32 bytes of params. Any other length fails
		// with code 8 before connecting.
		if (task.getParams().length != 32) {
			Bundle bundle = new Bundle();
			bundle.putString("retcode", "11001");
			bundle.putInt("errorCode", 8);
			deliverResult(task, bundle, Result.ERROR);
			return;
		}
		String macAdress = task.getMacAddress();
		boolean isOpen = false;
		if(macAdress == null){
			isOpen = operation.openBlue();
		} else {
			isOpen = operation.openBlue(macAdress);
		}
		if (isOpen) {
			try {
				byte[] bytes = task.getParams();
				String result = operation.updateWorkKey(bytes);
				if (result.startsWith("fail:")) {
					Bundle bundle = new Bundle();
					bundle.putString("retcode", "11001");
					int errorCode = getErrorCodeFromErrorStr(result);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("MSG", "更新工作密钥失败");
					deliverResult(task, bundle, Result.ERROR);
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("retcode", "11000");
					deliverResult(task, bundle, Result.SUCCEED);
				}
			} catch (Exception e) {
				Bundle bundle = new Bundle();
				bundle.putString("retcode", "11001");
				bundle.putInt("errorCode", 5);
				bundle.putString("MSG", "更新工作密钥失败");
				deliverResult(task, bundle, Result.ERROR);
			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putString("retcode", "11001");
			bundle.putInt("errorCode", 2);
			bundle.putString("MSG", getErrorMessage(2));
			deliverResult(task, bundle, Result.ERROR);
		}
		setCancel(false);
	}

	/**
	 * 获取3DES加密的PIN块
	 *
	 * @param task
	 */
	private void readEncrypt3Des(Task task) {

		WelberaBankOperation operation = getOperation();
		setCancel(false);
		boolean isOpen = operation.openBlue();
		if (isOpen) {
			try {
				Integer timeoutPeriod = task.getTimeoutPeriod();
				Log.d("customTimeoutPeriod", timeoutPeriod + "");
				// Reads a 3DES PIN block. A reply starting with "16" and at least 18 characters
				// long carries the block after those two characters; otherwise the reply is
				// reported as a length.
				String pinBlock = operation.getEncryptString3Des(task);
				if (pinBlock.startsWith("fail:")) {
					Bundle bundle = new Bundle();
					int errorCode = getErrorCodeFromErrorStr(pinBlock);
					bundle.putInt("errorCode", errorCode);
					bundle.putString("MSG", getErrorMessage(errorCode));
					deliverResult(task, bundle, Result.ERROR);
				} else {
					Bundle bundle = new Bundle();

					if (pinBlock.length() >= 18 && pinBlock.substring(0, 2).equals("16")) {
						// A reply longer than 18 characters holds two 16-character blocks, at
						// characters 2 to 18 and 20 to 36, shown with two labels. A reply between
						// 19 and 35 characters makes substring throw, and the catch reports error
						// 5.
						if (pinBlock.length() > 18) {
							bundle.putString("password", "不异或密码——" + pinBlock.substring(2, 18) +
									"\n             异或密码——" + pinBlock.substring(20, 36));
						} else {
							bundle.putString("password", pinBlock.substring(2, pinBlock.length()));
						}
					} else {
						// A reply that does not carry a block gives an empty password, with the
						// whole reply under "length".
						bundle.putString("password", "");
						bundle.putString("length", pinBlock);
					}
					bundle.putString("retcode", "47000");
					deliverResult(task, bundle, Result.SUCCEED);
				}

			} catch (Exception e) {
				Bundle bundle = new Bundle();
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
	 * 解析卡信息，各字段以“|”分隔，“0000”表示该字段为空
	 */
	private static boolean parseBankCardInfo(String data, BankCardInfoBean info) {

		if (!TextUtils.isEmpty(data)) {
			String[] details = data.split("\\u007C");

			// Eight fields add a UID as field 6, and seven fields have none. Any other count fills
			// nothing, yet the method still returns true.
			if (8 == details.length) {
				// A non-numeric card type throws NumberFormatException, and each caller's catch
				// reports error 5.
				info.cardType = Integer.parseInt(details[7]);
				// 注意：此处是根据交易处理的，若是其它功能，因返回个数不一样故遍历不成功
				if (!"0000".equals(details[0])) {// 卡号信息
					info.cardNo = details[0];
				}
				if (!"0000".equals(details[1])) {// 卡芯片信息
					info.ICChipData = details[1];
				}
				if (!"0000".equals(details[2])) {// 1磁道
					info.oneMagneticTrack = details[2];
				}
				if (!"0000".equals(details[3])) {// 2磁道
					info.twoMagneticTrack = details[3];
				}
				if (!"0000".equals(details[4])) {// 3磁道
					info.threeMagneticTrack = details[4];
				}
				if (!"0000".equals(details[5])) {// IC序列号数
					info.ICSerialNumber = details[5];
				}
				if (!"0000".equals(details[6])) {// UID
					info.UID = details[6];
				}
			} else if (7 == details.length) {
				info.cardType = Integer.parseInt(details[6]);
				if (!"0000".equals(details[0])) {// 卡号信息
					info.cardNo = details[0];
				}
				if (!"0000".equals(details[1])) {// 卡芯片信息
					info.ICChipData = details[1];
				}
				if (!"0000".equals(details[2])) {// 1磁道
					info.oneMagneticTrack = details[2];
				}
				if (!"0000".equals(details[3])) {// 2磁道
					info.twoMagneticTrack = details[3];
				}
				if (!"0000".equals(details[4])) {// 3磁道
					info.threeMagneticTrack = details[4];
				}
				if (!"0000".equals(details[5])) {// IC序列号数
					info.ICSerialNumber = details[5];
				}
			}
			return true;
		} else {
			return false;
		}
	}

	protected void deliverResult(final Task task, final Bundle bundle, final Result result) {

		// The task's own handler wins. The shared handler is used only when the task has none.
		// With neither, nothing is posted.
		Handler dispatchHandler;
		if (task.getDispatchHandler() != null) {
			dispatchHandler = task.getDispatchHandler();
		} else {
			dispatchHandler = handler;
		}

		if (dispatchHandler != null && task != null) {

			if (task.operate != null){
				LogUtil.i(TAG, "-----------------------完成执行" + task.operate.toString()
								 + "-----------------------");
			}else {
				LogUtil.i(TAG, "-----------------------完成执行-----------------------");
			}

			//追加操作标志字段
			bundle.putSerializable(KEY_OPERATE, task.operate);


			LogUtil.i(TAG, bundle);
			// The bundle is finished and delivered on the handler's thread. For the main-looper
			// handler, the task's callbacks therefore run on the UI thread.
			dispatchHandler.post(new Runnable() {
				@Override
				public void run() {
					switch (result) {
					case SUCCEED:
						task.deliverResponse(bundle);
						break;
					case ERROR:
						// An error without "MSG" or "message" gets the text for its "errorCode".
						// getInt returns 0 when the key is absent, so a bundle without a code is
						// given code 0's text.
						if (bundle.getString("MSG") == null && bundle.getString("message") == null) {
							bundle.putString("MSG", getErrorMessage(bundle.getInt("errorCode")));
						}
						task.deliverError(bundle);
						break;
					default:
						break;
					}
				}
			});
		}
	}

	public void cancelTaskDispatcher() {
		if (mTaskDispatcher != null) {
			// After cancelling, an EMPTY task is queued through addTask. EMPTY is not a
			// card-machine operate, so it goes to taskQueue, and addTask drops it if that slot is
			// already taken.
			mTaskDispatcher.cancle();
			Task task = new Task(Task.Operate.EMPTY, null, null);
			addTask(task);
		}
	}

	@Override
	public void completelyStopDevice() {
		// Cancels the dispatcher, stops the device through a new operation object, and then calls
		// cancle() once more directly.
		cancelTaskDispatcher();
		WelberaBankOperation operation = getOperation();
		operation.stopdevice();
		mTaskDispatcher.cancle();

	}

	/**
	 * 取消线程内指令<br/>
	 */
	@Override
	public boolean cancelComm() {
		if (isConnected()) {
			// Cancellation is attempted only when isConnected reports a live link. The method
			// returns true in both branches, so the result does not show whether a cancel was
			// sent.
			Thread thread = new Thread(new SendCancelThread());
			thread.start();
		} else {
			Log.i(TAG, "cancelComm(): 未连接设备");
		}
		return true;
	}

	public void stopConnect() {
		// Stops the device through the shared Vi218 instance, without touching the dispatchers.
		Vi218 vi218 = Vi218.getInstance(context);
		vi218.stopdevice();
	}

	/**
	 * 检查读卡器的连接状态<br>
	 *
	 * @return 连接是否成功
	 */
	@Deprecated
	@Override
	public boolean checkConnect() {
		// Deprecated check through the operation's isConnect. isConnected below uses the other
		// method on the same operation type.
		return getOperation().isConnect();
	}

	/**
	 * 检查设备是否已连接
	 */
	public boolean isConnected() {
		// A new operation object is fetched for each call, and its isConnected answer is returned.
		return getOperation().isConnected();
	}

	/**
	 * 设置取消标记<br/>
	 */
	public void setCancel(boolean isCancel) {
		// The flag lives on the Vi218 instance, shared by every caller that gets the same instance
		// for this context.
		Vi218 vi218 = Vi218.getInstance(context);
		vi218.setCancer(isCancel);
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
                    context, PasswordOperationFactory.VI218);
    	// PIN-pad variant of readEncrypt3Des. It parses the reply the same way but tests the "16"
    	// prefix without first checking the length, so a reply shorter than 2 characters throws
    	// and is reported as error 5.
    	setCancel(false);
    	boolean isOpen = pinpadOperation.openBlue();
    	if (isOpen) {
    		try {
            	//得到自定义得到密码的超时时间
                Integer timeoutPeriod = task.getTimeoutPeriod();            		
                Log.d("customTimeoutPeriod", timeoutPeriod + "");
                String pinBlock = pinpadOperation.getEncryptString3Des(task.getCardNo());//pinBlock 为获取到的pin
                if (pinBlock.startsWith("fail:")) {
                	Bundle bundle = new Bundle();
                    final int errorCode = getErrorCodeFromErrorStr(pinBlock);
                    bundle.putInt("errorCode", errorCode);
                    bundle.putString("MSG", getErrorMessage(errorCode));
                    bundle.putString("retcode", "47000");
                    deliverResult(task, bundle, Result.ERROR);
                } else {
                	Bundle bundle = new Bundle();
                	// As in readEncrypt3Des, more than 18 characters means two 16-character
                	// blocks, and anything not starting with "16" is reported as a length.
                	if(pinBlock.substring(0, 2).equals("16")){
                		if(pinBlock.length()>18){
                			bundle.putString("password","不异或密码——"+pinBlock.substring(2,18)+"\n             异或密码——"+pinBlock.substring(20,36));
                		}else{
                			bundle.putString("password",pinBlock.substring(2,pinBlock.length()));
                		}
                	}else{
                		bundle.putString("password","");
                		bundle.putString("length",pinBlock);
                	}
                    
                    deliverResult(task, bundle, Result.SUCCEED);
                }
            } catch (Exception e) {
            	Bundle bundle = new Bundle();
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
                // Starts the basic signature capture. A reply without the "fail:" prefix counts as
                // success and carries only retcode 19000.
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
        // Reads transaction details, parses them into a BankCardDetailBean, and delivers it under
        // "data" with retcode 42000. This handler does not touch the cancel flag.
        WelberaBankOperation operation = getOperation();
        
        String macAddrass = task.getMacAddress();
        boolean isOpen = false;
    	if (macAddrass == null) {
    		isOpen = operation.openBlue();
    	} else {
    		isOpen = operation.openBlue(macAddrass);
    	}
    	
        if (isOpen) {
            BankCardDetailBean bean = new BankCardDetailBean();
            try {
                // Inside the try, so an exception from getTrDetail also gives the 42001 result.
                final String result = operation.getTrDetail();
                if (result.startsWith("fail:")) {
                    Bundle bundle = new Bundle();
                    final int errorCode = getErrorCodeFromErrorStr(result);
                    bundle.putInt("errorCode", errorCode);
                    bundle.putString("message", getErrorMessage(errorCode));
                    bundle.putString("MSG", getErrorMessage(errorCode));
                    bundle.putString("retcode", "42001");
                    deliverResult(task, bundle, Result.ERROR);
                } else {
                    // A reply whose header byte is not 0x0A returns false here and leaves the bean
                    // empty. The task is still reported as a success.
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
            // The header byte is the hex pair at characters 6 to 8, so a reply with "0A" there is
            // read as transaction details. A reply shorter than 8 characters throws, and the
            // caller reports 42001.
            int head = Util.hexStringToBytes(str.substring(6, 8))[0] & 0xFF;
            if (head == 0xA) {
                // 解析金额串

                String pstrTempData = new String(Util.hexStringToBytes(str.substring(14)), "GBK");
                // The data after character 14 is hex text decoded as GBK. Record splitting starts
                // only when the decoded text is longer than 6 characters, and its first 4
                // characters are dropped.
                if (pstrTempData.length() > 6) {
                    String pstrRet = pstrTempData.substring(4);
                    // Each record starts with "P012", so splitting on it and re-prefixing "P012"
                    // below rebuilds one complete record per array slot. The first marker is
                    // dropped before the split, so no empty slot comes before the first record.
                    String[] arr1 = pstrRet.replaceFirst("^P012", "").split("P012");
                    if (arr1.length > 0) {
                        String[] cardArr = new String[arr1.length];
                        for (int i = 0; i < arr1.length; i++) {
                            pstrTempData = "P012" + arr1[i];

                        // Each rebuilt record is parsed into letter keys. P to W become the
                        // labelled parts of one display line per record.
                        Map map = Util.parseIcUserInfo2(pstrTempData.getBytes("GBK"), "GBK");
                        // The counter in X is turned to hex text and then read as an integer, so
                        // it prints as a decimal number.
                        cardArr[i] = "授权金额:" + map.get("P") + ",其它金额:"
                                + map.get("Q") + ",交易货币代码:" + map.get("R")
                                + ",交易日期:" + map.get("S") + ",交易类型:" + map.get("T")
                                + ",交易时间:" + map.get("U") + "\n" + ",终端国家代码:"
                                + map.get("V")
                                + ",商户名称:" + map.get("W") + ",应用交易计数器:"
                                + Util.hexStr2Int(Util
                                .str2HexStr((String) map.get("X"))) + "\n\n";
                    }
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
    	
        // Reads the wallet balance. The reply has the form "currency|balance", so "RMB|100" gives
        // currency "RMB" and balance "100".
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
						String[] messages = balanceInfo.split("\\u007C");
						Bundle bundle = new Bundle();
						bundle.putString("currency", messages[0]);
						// Only a reply with exactly two parts fills "balance". A reply with no '|'
						// gives an empty balance, with the whole reply as the currency.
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
                // Reads the balance limit and returns the reply as it is under "balanceTop" with
                // retcode 44000.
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
                    // Boolean.parseBoolean is true only for "true", ignoring case. Any other reply
                    // text gives false and is still delivered as a success.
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
        // The buffer has one extra byte, so the returned String ends with a NUL character. b must
        // hold at least len bytes.
        byte[] tmp = new byte[len * 2 + 1];
        // Only the first len bytes of b are read, so a longer array is fine.
        for (int i = 0; i < len; i++) {
            tmp[2 * i] = (byte) (((b[i] >> 4) & 0x0f) + 0x30);
            tmp[2 * i + 1] = (byte) ((b[i] & 0x0f) + 0x30);
        }
        return new String(tmp);
    }
    /**
     * 即刻得到操作类实例
     * 
     * @return 操作类实例
     */
    private WelberaBankOperation getOperation() {
        // A new factory call on each use. Whether the instances share a connection is decided
        // inside WelberaBankOperationFactory.
        return WelberaBankOperationFactory.createOpration(context, WelberaBankOperationFactory.VI218);
    }
    
    /**
     * Returns null after it has already delivered an error result, so callers must stop when they
     * get null.
     */
    private WelberaBankOperation getOperationWithAutoConnectAndCallbackError(Task task) {
    	// Most handlers added later use this helper or the throwing one below, so their connection
    	// failure result has no retcode and only the fixed message.
    	WelberaBankOperation operation = WelberaBankOperationFactory.createOpration(context, WelberaBankOperationFactory.VI218);
    	boolean isOpen = operation.openBlue();
    	if (!isOpen) {
    		Bundle bundle = new Bundle();
            bundle.putInt("errorCode", 2);
            bundle.putString("MSG", "与设备连接失败");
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
	private WelberaBankOperation getOperationWithAutoConnect(Task task) throws FailureException {
    	// The FailureException carries code 2, which parseCommonResult later reports through its
    	// error object.
    	WelberaBankOperation operation = WelberaBankOperationFactory.createOpration(context, WelberaBankOperationFactory.VI218);
    	boolean isOpen = operation.openBlue();
    	if (!isOpen) {
    		throw new FailureException(2);
    	}
        return operation;
    }
    
    /**
     * Returns null when SConst cannot read a code from the string. parseCommonResult reports that
     * case as code 5.
     */
    public static Integer getErrorCodeFromErrorStr(String errorStr) {
        return SConst.getErrorCodeFromErrorStr(errorStr);
    }

    /**
     * 回调操作失败, errorCode=5.
     * 
     * @param task
     */
	private void callbackOperationFail(Task task) {
        Bundle bundle = new Bundle();
        bundle.putInt("errorCode", 5);
        deliverResult(task, bundle, Result.ERROR);
    }
    
	private void parseCommonResultForCardMachine(Task task, Object obj) {
    	Bundle bundle = new Bundle();
    	// Card-machine results never set "errorCode". A FailureException's message carries the
    	// code in the text, so message "x" with code 3 becomes "x(code:3)".
    	if(obj instanceof Bundle){   	
			bundle.putAll((Bundle)obj);
			deliverResult(task, bundle, Result.SUCCEED);
    	}else if(obj instanceof FailureException){
    		FailureException e = (FailureException)obj;
    		if (e.getErrorCode() == null) {
    			bundle.putString("MSG", e.getMessage());
    		} else {
    			bundle.putString("MSG", e.getMessage() + "(code:" + e.getErrorCode() + ")");
    		}
			deliverResult(task, bundle, Result.ERROR);
    	}else{
    		Log.e(TAG, "解析返回信息时出现不希望出现的类型#2:" + (obj == null ? null : obj.getClass().getSimpleName()));
    		// An unexpected result type gets a message with a serial number from
    		// ExceptionSerialNumUtil, so the log line and the delivered text can be matched.
    		bundle.putString("MSG", "接口执行失败#2(code:" + ExceptionSerialNumUtil.get(9011) + ")");
    		deliverResult(task, bundle, Result.ERROR);
    	}
    }
    
    /**
     * 通用处理返回信息对象
     * @param task
     * @param obj
     */
    private void parseCommonResult(Task task, Object obj) {
    	// Classifies a handler's result by type. A Bundle is copied as a success, Success is an
    	// empty success, and String, Integer, APDUErrorCode and Exception become error results.
    	// The message goes under KEY_ERROR_MSG rather than "MSG", so deliverResult does not add a
    	// second one.
    	Bundle bundle = new Bundle();
    	if(obj instanceof Bundle){    		
			bundle.putAll((Bundle)obj);
			deliverResult(task, bundle, Result.SUCCEED);
    	} else if (obj instanceof Success) {
    		deliverResult(task, bundle, Result.SUCCEED);
    	} else if (obj instanceof String) {
    		Integer errorCode = getErrorCodeFromErrorStr((String) obj);
    		// A String with no readable code, such as a reply without the "fail:" form, is logged
    		// and reported as error 5.
    		if (errorCode == null) {
    			Log.e(TAG, "解析返回信息时出现异常参数: \"" + obj + "\"");
    			bundle.putInt("errorCode", 5);
    			bundle.putString(KEY_ERROR_MSG, getErrorMessage(5));
    			deliverResult(task, bundle, Result.ERROR);
    		} else {
    			bundle.putInt("errorCode", errorCode);
    			bundle.putString(KEY_ERROR_MSG, getErrorMessage(errorCode));
    			deliverResult(task, bundle, Result.ERROR);
    		}
    	} else if (obj instanceof Integer) {
    		int errorCode = (Integer)obj;
			bundle.putInt("errorCode", errorCode);
			bundle.putString(KEY_ERROR_MSG, getErrorMessage(errorCode));
			deliverResult(task, bundle, Result.ERROR);
    	}else if (obj instanceof FailureException) {
			FailureException e = (FailureException)obj;
			// The FailureException test comes before the general Exception test. A
			// FailureException that is also an Exception therefore has its error object unwrapped
			// and classified again, instead of becoming code 5.
			parseCommonResult(task, e.getErrorObj());
		}else if(obj instanceof APDUErrorCode){
			// APDU errors are reported as code 32, with the card's status code and its message
			// under separate keys.
			bundle.putInt("errorCode", 32);
			String errorCodeStr = ((APDUErrorCode)obj).errorCode;
			bundle.putString(KEY_APDU_ERROR_CODE, errorCodeStr);
			bundle.putString(KEY_APDU_ERROR_MSG, APDU.apduErrorCode2Msg(errorCodeStr));
			deliverResult(task, bundle, Result.ERROR);
		}else if (obj instanceof Exception) {
			Exception e = (Exception)obj;
			e.printStackTrace();
			bundle.putInt("errorCode", 5);
			bundle.putString(KEY_ERROR_MSG, getErrorMessage(5));
			deliverResult(task, bundle, Result.ERROR);
		}else{
    		// null and any other type are logged by class name and reported as error 5.
    		Log.e(TAG, "解析返回信息时出现不希望出现的类型:" + (obj == null ? null : obj.getClass().getSimpleName()));
    		bundle.putInt("errorCode", 5);
			bundle.putString(KEY_ERROR_MSG, getErrorMessage(5));
			deliverResult(task, bundle, Result.ERROR);
    	}
    }
    
    /**
	 * 返回设备地址
	 * 
	 * @return 设备地址
	 */
    public String getDeviceAddr(){
    	// A new operation object is fetched, and its device address is returned.
    	WelberaBankOperation operation = getOperation();
		return operation.getDeviceAddr();
    }
    
    public static <T> T getInterfaceParam(Task task, Class<T> interfaceParamClass) throws FailureException {
		InterfaceParam interfaceParam = task.getInterfaceParam();
		// isInstance is false for null, so a missing parameter fails with code 29 just like one of
		// the wrong class.
		if (!interfaceParamClass.isInstance(interfaceParam)) {
			throw new FailureException(29);
		}
		return interfaceParamClass.cast(interfaceParam);
    }
}
