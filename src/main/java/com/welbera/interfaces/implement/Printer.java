package com.welbera.interfaces.implement;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.welbera.printer.BluetoothPrinter;
import com.welbera.printer.PrintStates;

/**
 * 同步打印: 交给 BluetoothPrinter(已配对的 "VMP02-B"), 打印结果从它报告的状态得知
 */
public class Printer {
    private int state = PrintStates.PRINT_FAILED;

    /** 直接记下 BluetoothPrinter 报告的状态, 不进消息队列 */
    private final Handler stateHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
            state = msg.what;
            return true;
        }
    };

    private final BluetoothPrinter printer = BluetoothPrinter.getBluetoothPrinter(null, stateHandler);

    public boolean openBlue() {
        return printer.openBlue();
    }

    /** @return 打印成功时为 "1" */
    public String bluePrint(String text) {
        state = PrintStates.PRINT_FAILED;
        printer.sendData(text);
        return state == PrintStates.PRINT_SUCCESS ? "1" : "0";
    }

    public void stopdevice() {
        printer.disconnect();
    }
}
