/*
 * Thin synchronous wrapper over one BluetoothPrinter obtained at construction: open the Bluetooth
 * link, print text, then disconnect.
 */
package com.welbera.interfaces.implement;

import com.welbera.printer.BluetoothPrinter;

/**
 * 同步打印: 交给 BluetoothPrinter(已配对的 "VMP02-B"), 打印结果是 sendData 的返回值
 */
public class Printer {
    private final BluetoothPrinter printer = BluetoothPrinter.getBluetoothPrinter(null, null);

    public boolean openBlue() {
        return printer.openBlue();
    }

    /** @return 打印成功时为 "1" */
    public String bluePrint(String text) {
        // Turns sendData's boolean into the string "1" or "0".
        return printer.sendData(text) ? "1" : "0";
    }

    public void stopdevice() {
        printer.disconnect();
    }
}
