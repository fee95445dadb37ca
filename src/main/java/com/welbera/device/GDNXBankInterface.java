/*
 * Adapts JSON string requests from the peripherals layer to a Bluetooth bank-device operation
 * object, and answers each request through a PeripheralsCallback on the thread that built the
 * instance. Nearly every public method passes a ProcessCallback to OutermostOfTask.execute. That
 * method posts the work to a ThreadManager, parses the {"head","body"} request into InputParams,
 * runs the callback, and posts the result back through the Handler. A success is returned as a
 * {"head","body"} string and a failure as an {"errorCode","errorDesc"} string. String replies from
 * the device that start with "fail:" become FailureException through ifErrorThrowErrorMessages,
 * and bank-card replies are split on '|' by parseBankCardInfo. Cancel-style methods use
 * OutermostOfTask.cancel, and the printer, PIN-entry and card-dispenser methods answer with a
 * fixed "not supported" error through notSupport.
 */
package com.welbera.device;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.melvitix.jsunion.common.peripheral.BankCardInfoBean;
import com.melvitix.jsunion.common.peripheral.IdentityInfoBean;
import com.melvitix.jsunion.common.peripheral.Task;
import com.nantian.element.peripherals.PeripheralsCallback;
import com.nantian.element.peripherals.PeripheralsUtils;
import com.welbera.device.support.FailureException;
import com.welbera.device.support.InterruptedRuntimeException;
import com.welbera.device.support.multithreading.secondgeneration.MyRunnable;
import com.welbera.device.support.multithreading.secondgeneration.ThreadManager;
import com.welbera.interfaces.defined.WelberaBankOperation;
import com.welbera.interfaces.factory.WelberaBankOperationFactory;
import com.welbera.interfaces.param.FingerPrintParam;
import com.welbera.utils.Base64Utils;
import com.welbera.utils.BitmapUtils;
import com.welbera.utils.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 外设接口(蓝牙)
 */
public class GDNXBankInterface extends PeripheralsUtils {
    /**
     * The single dispatcher shared by every public command. It owns the worker posting, the
     * exception-to-error mapping and the switch back to the caller's thread, so a new command only
     * needs to supply a ProcessCallback.
     */
    OutermostOfTask outermostOfTask = new OutermostOfTask(); // 该对象集中处理最外层的任务

    /**
     * Created once in the constructor. Every execute and cancel call goes through it, and when
     * execute's post returns false the caller receives SDK error 28 rather than having the command
     * run.
     */
    private ThreadManager mThreadManager;
    private Handler handler; // 用来切换到调用线程
    /**
     * Kept only so that getOperation can pass it to the operation factory on each call.
     */
    private Context mContext;

    // 定义返回结果代码
    public interface ErrorCodeNumber {
        /**
         * 设备名错误时的错误码
         */
        String DEVICE_NAME_ERROR = "10001";

        /**
         * 指纹对比结果为不符合
         */
        String CONTRASTFINGER_FAILURE = "10002";
    }

    /**
     * The body of a single command. It runs on the ThreadManager worker with an already parsed
     * InputParams and returns an OutputParams. The returned object's isSuccess flag decides
     * between onSuccess and onError. A thrown FailureException keeps its own code and message,
     * while JSONException or IOException falls into execute's generic "IDC00001" branch.
     */
    private interface ProcessCallback {
        /**
         * 执行方法
         */
        OutputParams execute(InputParams inputParams) throws JSONException, IOException, FailureException;
    }

    /**
     * 顶级任务
     */
    private class OutermostOfTask {
        /**
         * 执行任务
         */
        public void execute(final String params, final PeripheralsCallback callback,
                            final ProcessCallback processCallback) {
            /**
             * 添加到线程管理者
             */
            boolean isPostSuccess = mThreadManager.post(new MyRunnable() {
                @Override
                public void run() {
                    // isCancel is inherited from MyRunnable. When it is set before the work
                    // starts, the callback receives SDK error 3, the same code used for
                    // InterruptedRuntimeException, and the device is never touched.
                    if (isCancel) {
                        // 已经放弃
                        postError(callback, OutputParams.generateErrorResult(3));
                        return;
                    }
                    try {
                        // Parsing happens inside the try block, so a malformed request, such as
                        // one missing head.ver, head.timeout or body, ends up in the generic catch
                        // below. The next step clears the operation's cancel flag, so a cancel
                        // left over from an earlier command does not abort this one.
                        InputParams inputParams = new InputParams(params);

                        // 下面是执行始真正发送命令的操作
                        getOperation().setCancel(false);
                        OutputParams outputParams = processCallback.execute(inputParams);

                        // isSuccess starts as true in OutputParams and becomes false only through
                        // the setErrorCodeAndDesc and setSDKErrorCodeAndDesc setters. Data placed
                        // with put2Body therefore never turns a result into an error.
                        if (outputParams.isSuccess) {
                            //结果成功了
                            String successResult = outputParams.getSuccessResult();
                            postSuccess(callback, successResult);
                        } else {
                            // A callback that reports failure without a code still produces a
                            // well-formed error string, because the code and description are
                            // filled in here with "IDC00001" and "执行失败".
                            if (outputParams.errorCode == null) {
                                outputParams.setErrorCodeAndDesc("IDC00001", "执行失败");
                            }

                            // Only the code and description reach the caller on failure. Anything
                            // already put into the body is dropped.
                            postError(callback, outputParams.getErrorResult());
                        }
                    } catch (FailureException e) {
                        // Device-reported failures arrive here through ifErrorThrowErrorMessages
                        // or getOperationWithAutoConnect. The code and message carried by the
                        // exception are passed straight into the error JSON.
                        String errorResult = OutputParams.generateErrorResult(e.getErrorCode(), e.getMessage());
                        postError(callback, errorResult);
                    } catch (InterruptedRuntimeException e) {
                        // An interruption while the device is working is reported with the same
                        // SDK code 3 as a task abandoned before it started.
                        postError(callback, OutputParams.generateErrorResult(3));
                    } catch (Exception e) {
                        // This catches JSON parse errors, IOExceptions, NumberFormatException from
                        // card or "fail:" parsing, ClassCastException from unexpected reply types,
                        // and anything else. All of them are reported as "IDC00001", whatever the
                        // command was.
                        e.printStackTrace();
                        // 有其他的原因
                        postError(callback, OutputParams.generateErrorResult("IDC00001", "打开设备失败"));
                    }
                }
            });
            // A false return from post means the work was not accepted by the thread manager. The
            // error is then posted right away and the ProcessCallback never runs.
            if (!isPostSuccess) {
                // 添加不成功
                String errorResult = OutputParams.generateErrorResult(28);
                postError(callback, errorResult);
            }
        }

        /**
         * 执行一个取消的指令
         */
        public void cancel(final String params, final PeripheralsCallback callback) {
            // Cancellation is handed to ThreadManager.cancel instead of post. The runnable parses
            // the request, opens the device link, and sends cancelCommd. A timeout in milliseconds
            // is turned into whole seconds, so 2500 ms becomes 2.
            mThreadManager.cancel(new MyRunnable() {
                @Override
                public void run() {
                    try {
                        InputParams inputParams = new InputParams(params);
                        OutputParams outputParams = new OutputParams(inputParams);
                        WelberaBankOperation operation = getOperationWithAutoConnect();

                        // The Task stays null when there is no timeout, and cancelCommd then
                        // receives null.
                        Task task = null;
                        if (inputParams.timeout != null) {
                            task = new Task();
                            task.setTimeoutPeriod(inputParams.timeout / 1000);
                        }
                        boolean result = operation.cancelCommd(task);
                        // A false reply from the device is reported as SDK error 5 with the
                        // description "取消失败". The success path returns an empty body that carries
                        // only head.ver.
                        if (!result) {
                            outputParams.setSDKErrorCodeAndDesc(5, "取消失败");
                            postError(callback, outputParams.getErrorResult());
                            return;
                        }
                        postSuccess(callback, outputParams.getSuccessResult());
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        postError(callback, OutputParams.generateErrorResult(5, "取消失败"));
                    }
                    return;
                }
            });
        }

        private void execCancelCommandAndCallback(final String params, final PeripheralsCallback callback) {
            // Runs the same cancel sequence as cancel(), but on a newly started plain Thread. The
            // ThreadManager is bypassed entirely, so it neither waits for nor refuses running
            // work. The callbacks still go back through the Handler.
            Thread cancelThread = new Thread() {
                @Override
                public void run() {
                    try {
                        InputParams inputParams = new InputParams(params);
                        OutputParams outputParams = new OutputParams(inputParams);
                        WelberaBankOperation operation = getOperationWithAutoConnect();
                        Task task = null;
                        if (inputParams.timeout != null) {
                            task = new Task();
                            task.setTimeoutPeriod(inputParams.timeout / 1000);
                        }
                        boolean result = operation.cancelCommd(task);
                        if (!result) {
                            outputParams.setSDKErrorCodeAndDesc(5, "取消失败");
                            postError(callback, outputParams.getErrorResult());
                            return;
                        }
                        postSuccess(callback, outputParams.getSuccessResult());
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        postError(callback, OutputParams.generateErrorResult(5, "取消失败"));
                    }
                    return;
                }
            };
            cancelThread.start();
        }

        /**
         * 切换回原线程，失败的回调
         */
        private void postError(final PeripheralsCallback callback, final String errorResult) {
            // A null callback makes the result silently discarded. The work itself has still run.
            if (callback == null) {
                return;
            }
            // The Handler is bound to the looper of the thread that constructed this object.
            // onError is therefore delivered only while that looper is processing messages.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(errorResult);
                }

            });
        }

        /**
         * 切换回原线程，成功的回调
         */
        public void postSuccess(final PeripheralsCallback callback, final String successResult) {
            // Mirrors postError. A null callback drops the result, and otherwise onSuccess is
            // queued on the constructing thread's looper.
            if (callback == null) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(successResult);
                }
            });
        }
    }

    /**
     * The constructing thread decides where every callback is delivered, because the Handler below
     * captures its Looper.
     */
    public GDNXBankInterface(Context context) {
        super(context);
        this.mContext = context;
        // new Handler() with no argument throws on a thread without a Looper, so one is prepared
        // first. Messages posted to a freshly prepared looper are handled only once that thread
        // runs Looper.loop.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        this.handler = new Handler();
        // The manager is built in REFUSE mode. Work that the manager does not accept makes post
        // return false, which execute reports as SDK error 28.
        mThreadManager = new ThreadManager(ThreadManager.MultitaskingHandlerMode.REFUSE);
    }

    /**
     * Every name in body.device gets its own "success" or "error" entry, and the call as a whole
     * is reported through onSuccess even when Bluetooth could not be opened.
     */
    public void openDevice(String params, final PeripheralsCallback callback) {
        outermostOfTask.execute(params, callback, new ProcessCallback() {
            @Override
            public OutputParams execute(InputParams inputParams) throws JSONException, FailureException {
                final OutputParams outputParams = new OutputParams(inputParams);
                // Each element of body.device must be an object with a deviceName string, or a
                // JSONException turns the whole request into "IDC00001".
                JSONArray deviceJSONArray = inputParams.body.getJSONArray("device");
                List<String> deviceNameList = new ArrayList<>();
                for (int i = 0; i < deviceJSONArray.length(); i++) {
                    JSONObject jsObj = deviceJSONArray.getJSONObject(i);
                    String deviceName = jsObj.getString("deviceName");
                    deviceNameList.add(deviceName);
                }
                String result;
                boolean isOpenBlueSuccess;
                WelberaBankOperation operation = getOperation();
                // An existing connection counts as opened without calling openBlue again. The
                // resulting flag is shared by every supported device name.
                if (operation.isConnected()) {
                    isOpenBlueSuccess = true;
                } else {
                    isOpenBlueSuccess = operation.openBlue();
                }
                if (isOpenBlueSuccess) {
                    result = "success";
                } else {
                    result = "error";
                }
                // The four printer and passbook names are always answered "error", whatever the
                // connection state. For example, with the link open,
                // [{"deviceName":"NtCardReader"},{"deviceName":"NtPassBook"}] gives the body
                // {"NtCardReader":"success","NtPassBook":"error"}.
                for (int i = 0; i < deviceNameList.size(); i++) {
                    String deviceName = deviceNameList.get(i);
                    if ("NtDocumentPrinter".equals(deviceName)) {
                        //当前设备不支持单证打印机
                        outputParams.put2Body("NtDocumentPrinter", "error");
                    } else if ("NtReceiptPrinter".equals(deviceName)) {
                        // 当前设备不支持票据打印机
                        outputParams.put2Body("NtReceiptPrinter", "error");
                    } else if ("NtJournalPrinter".equals(deviceName)) {
                        // 当前设备不支持 日志打印机
                        outputParams.put2Body("NtJournalPrinter", "error");
                    } else if ("NtPassBook".equals(deviceName)) {
                        // 当前设备不支持存折打印机
                        outputParams.put2Body("NtPassBook", "error");
                    } else {
                        // A duplicated name writes the same key twice, so the body keeps a single
                        // entry for it.
                        outputParams.put2Body(deviceName, result);
                    }
                }
                return outputParams;
            }
        });
    }

    /**
     * Stops the device once, whatever names are listed, and then reports "success" for each listed
     * name.
     */
    public void closeDevice(String params, final PeripheralsCallback callback) {
        outermostOfTask.execute(params, callback, new ProcessCallback() {
            @Override
            public OutputParams execute(InputParams inputParams) throws JSONException {
                final OutputParams outputParams = new OutputParams(inputParams);
                JSONArray deviceJSONArray = inputParams.body.getJSONArray("device");
                WelberaBankOperation operation = getOperation();
                // stopdevice is called before the loop, so a malformed element later in the array
                // still yields an error even though the device has already been stopped.
                operation.stopdevice();
                // No per-device check is made here. Each name is echoed with "success".
                for (int i = 0; i < deviceJSONArray.length(); i++) {
                    JSONObject jsObj = deviceJSONArray.getJSONObject(i);
                    String deviceName = jsObj.getString("deviceName");
                    outputParams.put2Body(deviceName, "success");
                }
                return outputParams;
            }
        });
    }

    /**
     * 获取设备状态
     */
    public void getCardReaderStatus(final String params, final PeripheralsCallback callback) {
        // The device is contacted only through getVersionNumber. A "fail:" reply aborts the call
        // with its code, and otherwise the status fields below are fixed values.
        outermostOfTask.execute(params, callback, new ProcessCallback() {
            @Override
            public OutputParams execute(InputParams inputParams) throws JSONException, FailureException {
                // deviceName, refreshStatus and reset are required. getString and getBoolean throw
                // JSONException when a key is missing or has the wrong type, which fails the
                // request as "IDC00001".
                String deviceName = inputParams.body.getString("deviceName");
                inputParams.body.getBoolean("refreshStatus");
                inputParams.body.getBoolean("reset");
                Integer resetTimes = null;
                if (inputParams.body.has("resetTimes")) {
                    resetTimes = inputParams.body.getInt("resetTimes");
                }
                String resetAction = null;
                if (inputParams.body.has("resetAction")) {
                    resetAction = inputParams.body.getString("resetAction");
                }
                //这个接口目前无法支持达到要求都,先模拟状态
                WelberaBankOperation operation = getOperationWithAutoConnect();
                // Called through getOperationWithAutoConnect, so a Bluetooth connection failure
                // raises FailureException before any version query is sent.
                String result = operation.getVersionNumber("");
                ifErrorThrowErrorMessages(result);
                OutputParams outputParams = new OutputParams(inputParams);
                outputParams.put2Body("deviceName", deviceName);
                //设备状态,  00:正常,  01:出错,  02:繁忙,  03:拨出,  04:未提供,  05:脱机,  99:未知错误
                //00 正常   03 吞卡   04未提供  05 故障
                outputParams.put2Body("deviceStatus", "00");
                //卡状态    00：友好   01:不友好   02：入口有卡  03：内部卡(吞卡)   04 操作结束
                outputParams.put2Body("mediaStatus", "04");
                //BIN盒状态
                //05 超过可读取数量，请取走
                //06没有
                outputParams.put2Body("binStatus", "06");
                // binCount is always the string "00" together with binStatus "06".
                outputParams.put2Body("binCount", "00");
                return outputParams;
            }
        });
    }

    //读卡方法
    public void readCard(String params, PeripheralsCallback callback) {
        // Reads either a bank card (contact, contactless or magnetic reader names) or an identity
        // card, and returns only the fields listed in body.readData. Any other deviceName is
        // answered with "IDC10001".
        outermostOfTask.execute(params, callback, new ProcessCallback() {
            @Override
            public OutputParams execute(InputParams inputParams) throws JSONException, FailureException {
                // deviceName and readData are required. The flags offlineAuth and procRestrict
                // default to false when absent.
                String deviceName = inputParams.body.getString("deviceName");
                JSONArray jsonArray = inputParams.body.getJSONArray("readData");
                boolean offlineAuth = false;
                if (inputParams.body.has("offlineAuth")) {
                    offlineAuth = inputParams.body.getBoolean("offlineAuth");
                }
                boolean procRestrict = false;
                if (inputParams.body.has("procRestrict")) {
                    procRestrict = inputParams.body.getBoolean("procRestrict");
                }
                // Copies readData into a list so that the contains checks below can test each
                // requested field by name.
                List<String> readData = new ArrayList<String>(jsonArray.length());
                for (int i = 0; i < jsonArray.length(); i++) {
                    String str = jsonArray.getString(i);
                    readData.add(str);
                }
                WelberaBankOperation operation = getOperationWithAutoConnect();
                // The three bank-card reader names share one device command. They differ only in
                // the deviceName echoed back.
                if ("NtCardReader".equals(deviceName)
                        || "NtCLCardReader".equals(deviceName)
                        || "NtMagneticStripeReader".equals(deviceName)) {
                    //读银行卡
                    Task task = new Task();
                    // head.timeout is in milliseconds and is converted to whole seconds for both
                    // the Task and the command suffix. For example, 30000 gives 30.
                    Integer timeoutPeriod = inputParams.timeout;
                    if (timeoutPeriod != null) {
                        task.setTimeoutPeriod(timeoutPeriod / 1000);
                    }
                    String result;
                    // Without a timeout the command string is fixed. With one, the seconds value
                    // is cast to a byte and hex-encoded onto "0A300101", so only its low 8 bits
                    // survive: 300000 ms gives 300 s, which is sent as 44.
                    if (timeoutPeriod == null) {
                        result = operation.getActNo("0A3001010A", task);
                    } else {
                        // 超时时间(毫秒)换算成秒, 转换为一个字节拼接到指令后
                        result = operation.getActNo("0A300101" + Util.bytesToHexString(new byte[]{(byte) (timeoutPeriod / 1000)}), task);
                    }
                    // A "fail:" reply throws here, before parsing. This way an error string is
                    // never split as card data.
                    ifErrorThrowErrorMessages(result);
                    BankCardInfoBean bean = new BankCardInfoBean();
                    // Fills the bean from the '|'-separated reply. Fields the device marked "0000"
                    // are left unset.
                    parseBankCardInfo(result, bean);
                    OutputParams outputParams = new OutputParams(inputParams);
                    outputParams.body.put("deviceName", deviceName);
                    outputParams.body.put("readData", inputParams.body.getJSONArray("readData"));
                    // Each track is returned only when it was requested. A missing track, or one
                    // holding the text "null", is sent as an empty string instead.
                    if (readData.contains("track1")
                            ) {
                        if (bean.oneMagneticTrack == null || bean.oneMagneticTrack.equals("null")) {
                            bean.oneMagneticTrack = "";
                        }
                        outputParams.body.put("track1", bean.oneMagneticTrack);
                    }
                    if (readData.contains("track2")) {
                        if (bean.twoMagneticTrack == null || bean.twoMagneticTrack.equals("null")) {
                            bean.twoMagneticTrack = "";
                        }
                        outputParams.body.put("track2", bean.twoMagneticTrack);
                    }
                    if (readData.contains("track3")) {
                        if (bean.threeMagneticTrack == null || bean.threeMagneticTrack.equals("null")) {
                            bean.threeMagneticTrack = "";
                        }
                        outputParams.body.put("track3", bean.threeMagneticTrack);
                    }
                    if (readData.contains("chip")) {
                        if (bean.ICChipData == null || bean.ICChipData.equals("null")) {
                            bean.ICChipData = "";
                        }
                        outputParams.body.put("chip", bean.ICChipData);
                    }
                    // Bank-card reads return no images. Requested image keys are present but
                    // empty.
                    if (readData.contains("backImage")) {
                        outputParams.body.put("backImage", "");
                    }
                    if (readData.contains("frontImage")) {
                        outputParams.body.put("frontImage", "");
                    }
                    return outputParams;
                } else if ("NtIdentityReader".equals(deviceName)) {
                    Task task = new Task(inputParams.timeout);
                    task.setIdPhotoParseFunction(Task.IDPhotoParseFunction.FIRST_GENERATION);
                    // getIDInfo returns Object. A non-String reply skips the "fail:" check, and a
                    // type other than IdentityInfoBean ends in the generic "IDC00001" error
                    // through ClassCastException.
                    Object result = operation.getIDInfo(task);
                    ifErrorThrowErrorMessages(result);
                    IdentityInfoBean bean = (IdentityInfoBean) result;
                    OutputParams outputParams = new OutputParams(inputParams);
                    outputParams.body.put("deviceName", deviceName);
                    outputParams.body.put("readData", inputParams.body.getJSONArray("readData"));
                    // For identity cards, "track3" carries the card fields joined by '='. sex 1
                    // maps to 男 and any other value to 女, and the icon path comes last.
                    if (readData.contains("track3")) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(bean.fullName)
                                .append("=")
                                .append(bean.sex == 1 ? "男" : "女")
                                .append("=")
                                .append(bean.nation)
                                .append("=")
                                .append(bean.birthday)
                                .append("=")
                                .append(bean.idAddr)
                                .append("=")
                                .append(bean.idNo)
                                .append("=")
                                .append(bean.idOrg)
                                .append("=")
                                .append(bean.beginDate)
                                .append("=")
                                .append(bean.endDate)
                                .append("=")
                                .append(bean.iconPath);
                        String track3 = sb.toString();
                        outputParams.body.put("track3", track3);
                    }
                    if (readData.contains("backImage")) {
                        outputParams.body.put("backImage", "");
                    }
                    if (readData.contains("frontImage")) {
                        // frontImage is the card photo encoded as BMP bytes and then Base64.
                        // backImage is always empty.
                        String frontImage = Base64Utils.encode(BitmapUtils.bitmap2BMPByteArray(bean.icon));
                        outputParams.body.put("frontImage", frontImage);
                    }
                    return outputParams;
                } else {
                    // An unrecognised deviceName returns an error result rather than throwing, so
                    // the code "IDC10001" survives the error path in execute.
                    OutputParams outputParams = new OutputParams(inputParams);
                    outputParams.setErrorCodeAndDesc("IDC10001", "服务名错误");
                    return outputParams;
                }
            }
        });
    }

    /**
     * Sends the device cancel command through the ThreadManager's cancel path instead of queuing a
     * normal task.
     */
    public void cancelRead(final String params, final PeripheralsCallback callback) {
        outermostOfTask.cancel(params, callback);
    }

    /**
     * Requires deviceName and action in the body and sends nothing to the card. Success only needs
     * the Bluetooth link to open.
     */
    public void resetCard(final String params, final PeripheralsCallback callback) {
        outermostOfTask.execute(params, callback, new ProcessCallback() {
            @Override
            public OutputParams execute(InputParams inputParams) throws JSONException, FailureException {
                String deviceName = inputParams.body.getString("deviceName");
                String action = inputParams.body.getString("action");
                //这个接口目前无法支持达到要求都,先模拟状态
                WelberaBankOperation operation = getOperationWithAutoConnect();
                // The link is opened just above. If it fails, the caller receives the
                // FailureException's code; otherwise the reply is an empty success body.
                OutputParams outputParams = new OutputParams(inputParams);
                return outputParams;
            }
        });
    }

    /**
     * ICSDA and ICDDA must be present booleans, but only bankCardICDA is sent. Any non-"fail:"
     * reply is reported as success.
     */
    public void ICDA(final String params, final PeripheralsCallback callback) {
        outermostOfTask.execute(params, callback, new ProcessCallback() {
            @Override
            public OutputParams execute(InputParams inputParams) throws JSONException, FailureException {
                String deviceName = inputParams.body.getString("deviceName");
                boolean ICSDA = inputParams.body.getBoolean("ICSDA");
                boolean ICDDA = inputParams.body.getBoolean("ICDDA");
                WelberaBankOperation operation = getOperationWithAutoConnect();
                // bankCardICDA returns Object, so only a String reply starting with "fail:" is
                // treated as an error.
                Object result = operation.bankCardICDA(new Task(10));
                ifErrorThrowErrorMessages(result);
                OutputParams outputParams = new OutputParams(inputParams);
                // The success body holds the code as a key and the description as its value, for
                // example {"IDC00000":"操作成功"}.
                outputParams.put2Body("IDC00000", "操作成功");
                return outputParams;
            }
        });
    }

    /**
     * Reuses the card-number command with an empty command string and returns only the chip data
     * field (index 1 of the '|' reply) under the key "filed55".
     */
    public void ICPreOnline(final String params, final PeripheralsCallback callback) {
        outermostOfTask.execute(params, callback, new ProcessCallback() {
            @Override
            public OutputParams execute(InputParams inputParams) throws JSONException, FailureException {
                String deviceName = inputParams.body.getString("deviceName");
                inputParams.body.getBoolean("isDefault");
                inputParams.body.getString("tag");
                WelberaBankOperation operation = getOperationWithAutoConnect();
                OutputParams outputParams = new OutputParams(inputParams);
                Task task = new Task();
                // A fresh Task with no timeout set is used, and the empty command means no timeout
                // suffix is sent.
                String result = operation.getActNo("", task);
                ifErrorThrowErrorMessages(result);
                BankCardInfoBean bean = new BankCardInfoBean();
                parseBankCardInfo(result, bean);
                outputParams.put2Body("deviceName", deviceName);
                outputParams.put2Body("filed55", bean.ICChipData);
                return outputParams;
            }
        });
    }

    /**
     * Writes the issuer data from recvFiled55 to the card through writeARPC, and reports the
     * outcome as a body entry.
     */
    public void ICAfterOnline(final String params, final PeripheralsCallback callback) {
        outermostOfTask.execute(params, callback, new ProcessCallback() {
            @Override
            public OutputParams execute(InputParams inputParams) throws JSONException, FailureException {
                String deviceName = inputParams.body.getString("deviceName");
                inputParams.body.getBoolean("transSuccess");
                // recvFiled55 is passed to writeARPC unchanged. transSuccess must be present as a
                // boolean but does not affect the command.
                String recvFiled55 = inputParams.body.getString("recvFiled55");
                WelberaBankOperation operation = getOperationWithAutoConnect();
                OutputParams outputParams = new OutputParams(inputParams);
                String result = operation.writeARPC(recvFiled55);
                ifErrorThrowErrorMessages(result);
                // Both outcomes go to onSuccess. Only the body key differs: "IDC00000" when the
                // reply starts with the fixed prefix, otherwise "IDC00001" with "执行脚本失败".
                if (result.startsWith("DF310521")) {
                    outputParams.put2Body("IDC00000", "操作成功");
                } else {
                    outputParams.put2Body("IDC00001", "执行脚本失败");
                }
                return outputParams;
            }
        });
    }

    /**
     * 获得打印机状态信息
     */
    public void getPrinterStatus(String params, PeripheralsCallback callback) {
        // Like the other unsupported commands, this still goes through the thread manager. It
        // returns "IDC00011" when accepted and SDK error 28 when the post is refused.
        notSupport(params, callback);
    }

    /**
     * 打印数据
     */
    public void printData(String params, PeripheralsCallback callback) {
        notSupport(params, callback);
    }

    /**
     * 打印机复位
     */
    public void resetPrinter(String params, PeripheralsCallback callback) {
        notSupport(params, callback);
    }

    /**
     * Device health is judged only from readFingerprintDeviceName's reply. After the "fail:"
     * check, one fixed reply string means status 99 and any other reply means 00.
     */
    public void getFingerprintStatus(final String params, final PeripheralsCallback callback) {
        outermostOfTask.execute(params, callback, new ProcessCallback() {
            @Override
            public OutputParams execute(InputParams inputParams) throws JSONException, FailureException {
                OutputParams outputParams = new OutputParams(inputParams);
                // refreshStatus and reset are required booleans. resetTimes and resetAction are
                // read only when present.
                boolean refreshStatus = inputParams.body.getBoolean("refreshStatus");
                boolean reset = inputParams.body.getBoolean("reset");
                boolean isResetDevice = refreshStatus || reset;
                Integer resetTimes = null;
                if (inputParams.body.has("resetTimes")) {
                    resetTimes = inputParams.body.getInt("resetTimes");
                }
                String resetAction = null;
                if (inputParams.body.has("resetAction")) {
                    resetAction = inputParams.body.getString("resetAction");
                }
                //目前实现不了
                WelberaBankOperation operation = getOperationWithAutoConnect();
                String type = operation.getConnectedDeviceName();
                // A "fail:" reply throws before the comparison below, so the 99 status is reached
                // only through the specific text reply.
                String result = operation.readFingerprintDeviceName();
                ifErrorThrowErrorMessages(result);
                if (result.equals("未定义错误类型")) {
                    //00：正常  01：出错  02：繁忙  04：未提供  99：未知失败
                    outputParams.put2Body("deviceStatus", "99");
                } else {
                    //00：正常  01：出错  02：繁忙 04：未提供  99：未知失败
                    outputParams.put2Body("deviceStatus", "00");
                }
                return outputParams;
            }
        });
    }

    /**
     * Returns the fingerprint feature string from getFingerprintFeatureForGDNX as fingerData, next
     * to the echoed deviceName.
     */
    public void getFingerCode(final String params, final PeripheralsCallback callback) {
        outermostOfTask.execute(params, callback, new ProcessCallback() {
            @Override
            public OutputParams execute(InputParams inputParams) throws JSONException, FailureException {
                OutputParams outputParams = new OutputParams(inputParams);
                String deviceName = inputParams.body.getString("deviceName");
                WelberaBankOperation operation = getOperationWithAutoConnect();
                // The feature request is sent with an empty argument. A "fail:" reply aborts; any
                // other string is returned as-is.
                String result = operation.getFingerprintFeatureForGDNX("");
                ifErrorThrowErrorMessages(result);
                outputParams.put2Body("deviceName", deviceName);
                outputParams.put2Body("fingerData", result);
                return outputParams;
            }
        });
    }

    /**
     * Captures a fingerprint and returns both a Base64 PNG of the image and the Base64 feature
     * string.
     */
    public void getFingerImage(final String params, final PeripheralsCallback callback) {
        outermostOfTask.execute(params, callback, new ProcessCallback() {
            @Override
            public OutputParams execute(InputParams inputParams) throws JSONException, FailureException, IOException {
                OutputParams outputParams = new OutputParams(inputParams);
                WelberaBankOperation operation = getOperationWithAutoConnect();
                // The reply must be a Bundle holding a Bitmap under "bitmap" and a string under
                // "fingerPrintBase64". Any other non-String reply fails through ClassCastException
                // as "IDC00001".
                Object result = operation.getFingerprintImageAndFeature(new Task(inputParams.timeout));
                ifErrorThrowErrorMessages(result);
                Bundle bundle = (Bundle) result;
                Bitmap bitmap = (Bitmap)bundle.getParcelable("bitmap");
                String fingerFeature = bundle.getString("fingerPrintBase64");
		        // The bitmap is converted to PNG bytes and then to Base64. The conversion declares
		        // IOException, which execute maps to "IDC00001".
		        String base64ImageData = Base64Utils.encode(BitmapUtils.bitmap2PngByteArray(bitmap));
                outputParams.put2Body("imageData", base64ImageData);
                outputParams.put2Body("fingerData", fingerFeature);
                return outputParams;
            }
        });
    }

    /**
     * Compares the stored template in body.fingerData with a live capture. A match goes to
     * onSuccess and a mismatch goes to onError.
     */
    public void contrastFinger(final String params, final PeripheralsCallback callback) {
        outermostOfTask.execute(params, callback, new ProcessCallback() {
            @Override
            public OutputParams execute(InputParams inputParams) throws JSONException, FailureException, IOException {
                OutputParams outputParams = new OutputParams(inputParams);
                String fingerData = inputParams.body.getString("fingerData");
                boolean result;
                WelberaBankOperation operation = getOperationWithAutoConnect();
                Task task = new Task(inputParams.timeout);
                // The template travels to the device inside the Task as a FingerPrintParam.
                task.setInterfaceParam(new FingerPrintParam(fingerData));
                Object compareFingerprint = operation.compareFingerprint(task);
                ifErrorThrowErrorMessages(compareFingerprint);
                Bundle bundle = (Bundle) compareFingerprint;
                // The Bundle's boolean "result" decides the outcome. A missing key reads as false
                // and is therefore reported as a mismatch.
                result = bundle.getBoolean("result");
                if (result) {
                    outputParams.put2Body("contrastResult", result);
                } else {
                    // A mismatch uses the custom code "IDC10002", which matches
                    // ErrorCodeNumber.CONTRASTFINGER_FAILURE with the "IDC" prefix.
                    outputParams.setErrorCodeAndDesc("IDC10002", "指纹对比结果为不相符");
                }
                return outputParams;
            }
        });
    }

    /**
     * Cancels a waiting fingerprint operation through the same device cancel command used for card
     * reads.
     */
    public void cancelFinger(final String params, final PeripheralsCallback callback) {
        outermostOfTask.cancel(params, callback);
    }

    /**
     * After a successful getVersionNumber round trip, the status fields are fixed: deviceStatus
     * 00, algorithms SM4, and placeholder text for encStatus and pinFormats.
     */
    public void getPinPadStatus(final String params, final PeripheralsCallback callback) {
        outermostOfTask.execute(params, callback, new ProcessCallback() {
            @Override
            public OutputParams execute(InputParams inputParams) throws JSONException, FailureException {
                OutputParams outputParams = new OutputParams(inputParams);
                boolean refreshStatus = inputParams.body.getBoolean("refreshStatus");
                boolean reset = inputParams.body.getBoolean("reset");
                boolean isResetDevice = refreshStatus || reset;
                WelberaBankOperation operation = getOperationWithAutoConnect();
                String deviceName = operation.getConnectedDeviceName();
                // The version query is the only device call here. A "fail:" reply is reported with
                // its code instead of the fixed status.
                String result = operation.getVersionNumber("");
                ifErrorThrowErrorMessages(result);
                outputParams.put2Body("deviceStatus", "00");
                outputParams.put2Body("encStatus", "该参数还不可用");
                outputParams.put2Body("algorithms", "SM4");
                outputParams.put2Body("pinFormats", "该参数还不可用");
                return outputParams;
            }
        });
    }

    /**
     * Sends nothing to the device and, once the request parses, returns a success with an empty
     * body.
     */
    public void initPinPad(final String params, final PeripheralsCallback callback) {
        outermostOfTask.execute(params, callback, new ProcessCallback() {
            @Override
            public OutputParams execute(InputParams inputParams) throws JSONException, FailureException {
                OutputParams outputParams = new OutputParams(inputParams);
                return outputParams;
            }
        });
    }



    /**
     * keyName must be present or the request fails as "IDC00001". keyLoaded is always returned as
     * placeholder text.
     */
    public void isKeyLoaded(final String params, final PeripheralsCallback callback) {
        outermostOfTask.execute(params, callback, new ProcessCallback() {
            @Override
            public OutputParams execute(InputParams inputParams) throws JSONException, FailureException {
                OutputParams outputParams = new OutputParams(inputParams);
                String keyName = inputParams.body.getString("keyName");
                outputParams.put2Body("keyLoaded", "该参数还不可用");
                return outputParams;
            }
        });
    }

    /**
     * 本接口不做任何操作
     */
    public void loadKey(final String params, final PeripheralsCallback callback) {
        // All five key fields must be present strings. Nothing is sent to the device, and the
        // reply is a success body holding the "PIN00000" entry.
        outermostOfTask.execute(params, callback, new ProcessCallback() {
            @Override
            public OutputParams execute(InputParams inputParams) throws JSONException, FailureException {
                OutputParams outputParams = new OutputParams(inputParams);
                String keyAlgorithm = inputParams.body.getString("keyAlgorithm");
                String keyName = inputParams.body.getString("keyName");
                String keyValue = inputParams.body.getString("keyValue");
                String encKeyName = inputParams.body.getString("encKeyName");
                String keyUse = inputParams.body.getString("keyUse");
                //本接口是暂时未支持,直接返回成功
                outputParams.put2Body("PIN00000", "操作成功, 该接口还未完全支持");
                return outputParams;
            }
        });
    }

    /**
     * 加密接口不支持
     */
    public void encrypt(final String params, final PeripheralsCallback callback) {
        // Answered with "IDC00011" through the same worker and callback path as real commands.
        notSupport(params, callback);
    }

    /**
     * 输入数据不支持
     */
    public void inputData(String params, PeripheralsCallback callback) {
        notSupport(params, callback);
    }

    //输入密码接口

    /**
     * 输入PIN码接口,目前不支持
     */
    public void inputPin(String params, PeripheralsCallback callback) {
        notSupport(params, callback);
    }

    //重置pin接口

    /**
     * PIN密码键盘释放接口,通过取消指令实现
     */
    public void resetPin(final String params, final PeripheralsCallback callback) {
        // Releases the PIN pad by sending the device cancel command through
        // OutermostOfTask.cancel.
        outermostOfTask.cancel(params, callback);
    }

    /**
     * 获取pinBlock
     */
    public void getPinBlock(String params, final PeripheralsCallback callback) {
        notSupport(params, callback);
    }

    /**
     * Card-dispenser status, like every dispenser method below, is answered with "IDC00011".
     */
    public void getCardDispenserStatus(String params, final PeripheralsCallback callback) {
        notSupport(params, callback);
    }

    //获取发卡机卡箱状态
    public void getCardUnitItem(String params, final PeripheralsCallback callback) {
        notSupport(params, callback);
    }

    //设置发卡机卡箱信息
    public void initCardUnitItem(String params, final PeripheralsCallback callback) {
        notSupport(params, callback);
    }

    //发卡方法
    public void dispenseCard(String params, final PeripheralsCallback gcallback) {
        notSupport(params, gcallback);
    }

    //推卡方法
    public void pushCard(String params, final PeripheralsCallback callback) {
        notSupport(params, callback);
    }

    //等收卡吐卡方法
    public void waitInsertCardAndTakeBack(String params, final PeripheralsCallback callback) {
        notSupport(params, callback);
    }

    public void dispenserRetain(String params, final PeripheralsCallback callback) {
        notSupport(params, callback);
    }

    //移动卡方法
    public void moveCard(String params, final PeripheralsCallback callback) {
        notSupport(params, callback);
    }

    //设置发卡器卡箱状态方法
    public void setCardUnitItem(String params, final PeripheralsCallback callback) {
        notSupport(params, callback);
    }

    /**
     * Parsed form of a request string. The request must contain head.ver, head.timeout (an int, in
     * milliseconds) and a body object, or the constructor throws JSONException.
     */
    private static class InputParams {
        String ver;
        JSONObject body;
        Integer timeout;

        /**
         * The constructor runs on the worker thread inside execute's try block. That is why a
         * malformed request surfaces as the generic "IDC00001" error.
         */
        public InputParams(String params) throws JSONException {
            JSONObject paramsJSON = new JSONObject(params);
            JSONObject head = paramsJSON.getJSONObject("head");
            body = paramsJSON.getJSONObject("body");
            ver = head.getString("ver");
            // getInt throws when head.timeout is absent or not numeric. A numeric string such as
            // "30000" is coerced to an int.
            timeout = head.getInt("timeout");
        }
    }

    /**
     * 专门鉴定器生成结果的辅助类
     */
    private static class OutputParams {
        /**
         * Result builder for one command. ver is copied from the request so that the success JSON
         * can echo it in head.
         */
        String ver;
        JSONObject body;
        int timeout;
        /**
         * Starts as true. Only the three error setters clear it, and nothing sets it back.
         */
        boolean isSuccess = true;

        String errorCode; // 如果出错,错误码
        String errorDesc; // 如果出错,错误描述

        /**
         * The timeout is copied but not written into either result string. The body always starts
         * empty.
         */
        public OutputParams(InputParams inputParams) throws JSONException {
            ver = inputParams.ver;
            timeout = inputParams.timeout;
            body = new JSONObject();
        }

        /**
         * 设置错误码以及错误描述
         */
        public OutputParams setErrorCodeAndDesc(String errorCode, String errorDesc) {
            // Marks the result as failed with a custom code such as "IDC10001", which is used as
            // given, without the SDK padding below.
            this.errorCode = errorCode;
            this.errorDesc = errorDesc;
            this.isSuccess = false;
            return this;
        }

        /**
         * 设置SDK的错误码以及错误描述
         */
        public OutputParams setSDKErrorCodeAndDesc(int sdkErrorCode) {
            // Turns the numeric SDK code into the "IDC" form and takes the description from the
            // shared message lookup, with no custom remark.
            this.errorCode = getErrorCodeBySDKErrorCode(sdkErrorCode);
            this.errorDesc = getErrorMessage(sdkErrorCode, null);
            this.isSuccess = false;
            return this;
        }

        /**
         * 设置SDK的错误码以及错误描述
         */
        public OutputParams setSDKErrorCodeAndDesc(int sdkErrorCode, String errorDesc) {
            // Same as the single-argument form, but the custom description is passed to the lookup
            // as a remark.
            this.errorCode = getErrorCodeBySDKErrorCode(sdkErrorCode);
            this.errorDesc = getErrorMessage(sdkErrorCode, errorDesc);
            this.isSuccess = false;
            return this;
        }

        /**
         * 根据SDK的错误码生成错误码
         */
        private static String getErrorCodeBySDKErrorCode(int sdkErrorCode) {
            // Left-pads the decimal code to five digits and prefixes "IDC". For example, 3 becomes
            // "IDC00003" and 28 becomes "IDC00028".
            String errorCode = String.valueOf(sdkErrorCode);
            switch (errorCode.length()) {
                case 1:
                    errorCode = "0000" + errorCode;
                    break;
                case 2:
                    errorCode = "000" + errorCode;
                    break;
                case 3:
                    errorCode = "00" + errorCode;
                    break;
                case 4:
                    errorCode = "0" + errorCode;
                    break;
                case 5:
                    break;
                // Codes longer than five characters, such as 123456, collapse to the generic
                // "IDC00001".
                default:
                    errorCode = "00001";
                    break;
            }
            return "IDC" + errorCode;
        }

        /**
         * 向body中添加数据
         */
        public void put2Body(String key, Object value) throws JSONException {
            // Replaces any existing value under the same key. A null value removes the key, as
            // JSONObject.put does.
            body.put(key, value);
        }

        /**
         * 获取成功的字符串
         */
        public String getSuccessResult() throws JSONException {
            // Builds {"head":{"ver":...},"body":{...}}. Only ver goes into head.
            JSONObject result = new JSONObject();
            JSONObject head = new JSONObject();
            head.put("ver", this.ver);
            result.put("head", head);
            result.put("body", this.body);
            return result.toString();
        }

        /**
         * 获取出错时的字符串
         */
        public String getErrorResult() {
            // Uses whatever code and description were set. execute fills in "IDC00001" first when
            // the code is still null.
            return generateErrorResult(errorCode, errorDesc);
        }

        /**
         * 根据错误码生成错误信息字符串
         * 该接口适用于SDK的错误码赋值
         *
         * @param sdkErrorCode SDK的错误码
         */
        public static String generateErrorResult(int sdkErrorCode) {
            // SDK-code variant. For example, 28 gives errorCode "IDC00028" with the description
            // from the message lookup.
            return generateErrorResult(getErrorCodeBySDKErrorCode(sdkErrorCode), getErrorMessage(sdkErrorCode, null));
        }

        /**
         * 根据错误码和自定的错误描述生生成错误信息字符串.
         * 该接口适用于SDK的错误码赋值
         *
         * @param sdkErrorCode SDK的错误码
         * @param errorDesc    自定错误信息
         */
        public static String generateErrorResult(int sdkErrorCode, String errorDesc) {
            return generateErrorResult(getErrorCodeBySDKErrorCode(sdkErrorCode), getErrorMessage(sdkErrorCode, errorDesc));
        }

        /**
         * 根据错误码和自定义的错误描述生成错误信息字符串.
         * 该接口适用于自定义错误码赋值
         *
         * @param errorCode 错误码
         * @param errorDesc 自定错误信息
         */
        public static String generateErrorResult(String errorCode, String errorDesc) {
            // Produces the flat error shape {"errorCode":...,"errorDesc":...}, which has no head
            // or body, unlike the success shape.
            try {
                JSONObject errorResult = new JSONObject();
                errorResult.put("errorCode", errorCode);
                errorResult.put("errorDesc", errorDesc);
                return errorResult.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // If JSON building throws, a fixed "IDC00001" string is returned, so callers always
            // receive parseable error text.
            return "{\"errorCode\":\"IDC00001\",\"errorDesc\":\"生成错误结果时出现异常\"}";
        }

        /**
         * 根据SDK的错误码和错误信息的附加信息生成错误信息
         *
         * @param errorCode SDK的错误码
         * @param remark    错误信息的备注
         */
        private static String getErrorMessage(int errorCode, String remark) {
            // Delegates to WelberaPeripheral.getErrorMessage, which receives both the numeric code
            // and the optional remark.
            return WelberaPeripheral.getErrorMessage(errorCode, remark);
        }


        /**
         * 获取成功的字符串map
         */
        private static Map<String, Object> getSuccessMessageWithEmptyBody(String params) {
            // Wraps a success string for an empty-body reply in a map under "result", with
            // "success" true. On a request parse error it stores a fixed "IDC00001" string and
            // sets "success" to false.
            Map<String, Object> map = new HashMap<>();

            try {
                // A throwaway OutputParams built from the request supplies only ver for the head.
                String successResult = new OutputParams(new InputParams(params)).getSuccessResult();
                map.put("result", successResult);
                map.put("success", true);
            } catch (JSONException e) {
                e.printStackTrace();
                map.put("result", "{\"errorCode\":\"IDC00001\",\"errorDesc\":\"生成成功结果时出现异常\"}");
                map.put("success", false);
            }
            return map;
        }
    }

    /**
     * 解析银行卡信息的方法
     */
    private static boolean parseBankCardInfo(String info, OutputParams outputParams) throws JSONException {
        // Expects outputParams.body to already hold a "readData" array, or getJSONArray throws
        // JSONException. Requested field names are recovered from the array's JSON text.
        String readData = outputParams.body.getJSONArray("readData").toString();
        // Strips the brackets, splits on commas and, in the loop, drops the surrounding quotes.
        // For example, ["track1","chip"] yields track1 and chip.
        String[] message = readData.substring(1, readData.length() - 1).split(",");
        if (!TextUtils.isEmpty(info)) {
            // Splits the device reply on the '|' character. String.split drops trailing empty
            // fields, so a reply ending in '|' yields fewer parts than it has separators.
            String[] infos = info.split("\\u007C");
            // Eight-part and seven-part replies share the same positions for chip data (1) and the
            // three tracks (2 to 4). "0000" in a track slot becomes the text "null" in the body.
            if (8 == infos.length) {
                for (int i = 0; i < message.length; i++) {
                    // Removes the first and last character of each element, which are the JSON
                    // quotes around the name.
                    String str = message[i].substring(1, message[i].length() - 1);
                    if ("track1".equals(str)) {
                        if (!"0000".equals(infos[2])) {
                            outputParams.body.put("track1", infos[2]);
                        } else {
                            outputParams.body.put("track1", "null");
                        }
                    } else if ("track2".equals(str)) {
                        if (!"0000".equals(infos[3])) {
                            outputParams.body.put("track2", infos[3]);
                        } else {
                            outputParams.body.put("track2", "null");
                        }
                    } else if ("track3".equals(str)) {
                        if (!"0000".equals(infos[4])) {
                            outputParams.body.put("track3", infos[4]);
                        } else {
                            outputParams.body.put("track3", "null");
                        }
                    } else if ("chip".equals(str) && !"0000".equals(infos[1])) {
                        if (!"0000".equals(infos[1])) {
                            outputParams.body.put("chip", infos[1]);
                        } else {
                            outputParams.body.put("chip", "null");
                        }
                    }
                }
                return true;
            } else if (7 == infos.length) {
                for (int i = 0; i < message.length; i++) {
                    String str = message[i].substring(1, message[i].length() - 1);
                    if ("track1".equals(str)) {
                        if (!"0000".equals(infos[2])) {
                            outputParams.body.put("track1", infos[2]);
                        } else {
                            outputParams.body.put("track1", "null");
                        }
                    } else if ("track2".equals(str)) {
                        if (!"0000".equals(infos[3])) {
                            outputParams.body.put("track2", infos[3]);
                        } else {
                            outputParams.body.put("track2", "null");
                        }
                    } else if ("track3".equals(str)) {
                        if (!"0000".equals(infos[4])) {
                            outputParams.body.put("track3", infos[4]);
                        } else {
                            outputParams.body.put("track3", "null");
                        }
                    } else if ("chip".equals(str) && !"0000".equals(infos[1])) {
                        if (!"0000".equals(infos[1])) {
                            outputParams.body.put("chip", infos[1]);
                        } else {
                            outputParams.body.put("chip", "null");
                        }
                    }
                }
                return true;
            }
            // A non-empty reply with any other part count writes nothing but still returns true.
            return true;
        } else {
            // Returns false for null or empty input, and the body is left unchanged.
            return false;
        }
    }

    /**
     * Fills a BankCardInfoBean from the '|' reply. "0000" marks an absent field, which is left
     * untouched in the bean. It returns false only for null or empty input.
     */
    private static boolean parseBankCardInfo(String info, BankCardInfoBean bean) {
        if (!TextUtils.isEmpty(info)) {
            // The reply layout is card number, chip data, track 1, track 2, track 3, IC serial,
            // and then either UID and card type (8 parts) or card type alone (7 parts).
            String[] infos = info.split("\\u007C");
            if (8 == infos.length) {
                // The card type is the last field and must be an integer. A non-numeric value
                // throws NumberFormatException, which execute reports as "IDC00001".
                bean.cardType = Integer.parseInt(infos[7]);
                if (!("0000".equals(infos[0]))) {
                    bean.cardNo = infos[0];
                }
                if (!("0000".equals(infos[1]))) {
                    bean.ICChipData = infos[1];
                }
                if (!("0000".equals(infos[2]))) {
                    // 如果有值的话
                    bean.oneMagneticTrack = infos[2];
                }
                if (!("0000".equals(infos[3]))) {
                    // 如果有值的话
                    bean.twoMagneticTrack = infos[3];
                }
                if (!("0000".equals(infos[4]))) {
                    // 如果有值的话
                    bean.threeMagneticTrack = infos[4];
                }
                if (!("0000".equals(infos[5]))) {
                    bean.ICSerialNumber = infos[5];
                }
                if (!("0000".equals(infos[6]))) {
                    bean.UID = infos[6];
                }
            } else if (7 == infos.length) {
                // The seven-part reply carries no UID, so bean.UID is left as it was. For example,
                // "A|0000|B|C|0000|D|1" sets the card number to A, track 1 to B, track 2 to C, the
                // IC serial to D and the card type to 1.
                bean.cardType = Integer.parseInt(infos[6]);
                if (!("0000".equals(infos[0]))) {
                    bean.cardNo = infos[0];
                }
                if (!("0000".equals(infos[1]))) {
                    bean.ICChipData = infos[1];
                }
                if (!("0000".equals(infos[2]))) {
                    // 如果有值的话
                    bean.oneMagneticTrack = infos[2];
                }
                if (!("0000".equals(infos[3]))) {
                    // 如果有值的话
                    bean.twoMagneticTrack = infos[3];
                }
                if (!("0000".equals(infos[4]))) {
                    // 如果有值的话
                    bean.threeMagneticTrack = infos[4];
                }
                if (!("0000".equals(infos[5]))) {
                    bean.ICSerialNumber = infos[5];
                }
            }
            // Replies with a part count other than 7 or 8 leave the bean unchanged but still
            // return true.
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获得WelberaBankOperation
     */
    private WelberaBankOperation getOperation() {
        // Every call asks the factory for a VI218 operation; whether the same instance is
        // returned depends on the factory.
        WelberaBankOperation operation = WelberaBankOperationFactory.createOpration(mContext, WelberaBankOperationFactory.VI218);
        return operation;
    }

    /**
     * 获得WelberaBankOperation,并打开蓝牙
     * 如果打开蓝牙失败,则抛出 FailureException
     */
    private WelberaBankOperation getOperationWithAutoConnect() throws FailureException {
        // Every device command in this class goes through here rather than getOperation. The
        // exceptions are openDevice and closeDevice, and the cancel-flag reset in execute.
        WelberaBankOperation operation = getOperation();
        // Clears the cancel flag again right before connecting, so a cancel from an earlier
        // command cannot abort this connection attempt.
        operation.setCancel(false);
        boolean isOpen = operation.openBlue();
        if (isOpen) {
            return operation;
        } else {
            // This message-only FailureException flows into execute's FailureException branch. The
            // caller sees "连接设备失败" with the exception's code.
            throw new FailureException("连接设备失败");
        }
    }

    /**
     * 如果返回的是错误,则抛出错误异常信息,抛出异常之后,不会继续执行了
     */
    private void ifErrorThrowErrorMessages(Object result) throws FailureException {
        // Only String replies are checked. Bundles, beans and other objects pass through
        // unchanged, and their cast happens in the caller.
        if (result instanceof String) {
            String str = (String) result;
            // The error form is "fail:" followed by a decimal SDK code. For example, "fail:12"
            // throws FailureException(12), which execute reports through the exception's code and
            // message.
            if (str.startsWith("fail:")) {
                Bundle bundle = new Bundle();
                // Integer.valueOf throws NumberFormatException when the text after "fail:" is not
                // a number. execute then reports the generic "IDC00001" error.
                int errorCode = Integer.valueOf(str.substring("fail:".length()));
                throw new FailureException(errorCode);
            }
        }
    }

    /**
     * 不支持的指令操作
     */
    private void notSupport(final String params, final PeripheralsCallback callback) {
        // Queued like any other command, so a request that fails to parse yields "IDC00001" and a
        // refused post yields SDK error 28, instead of the not-supported code.
        outermostOfTask.execute(params, callback, new ProcessCallback() {
            @Override
            public OutputParams execute(InputParams inputParams) throws JSONException, FailureException, IOException {
                OutputParams outputParams = new OutputParams(inputParams);
                // setErrorCodeAndDesc clears isSuccess, so execute sends this through onError with
                // the custom code unchanged.
                outputParams.setErrorCodeAndDesc("IDC00011", "该接口目前尚不支持");
                return outputParams;
            }
        });
    }
}
