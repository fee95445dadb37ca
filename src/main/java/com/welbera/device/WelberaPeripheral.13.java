package com.welbera.device;

import android.content.Context;

import com.melvitix.jsunion.common.peripheral.IFunction;
import com.welbera.interfaces.defined.WelberaBankOperation;
import com.welbera.interfaces.factory.WelberaBankOperationFactory;

public class WelberaPeripheral implements IFunction {
    private Context context;

    public enum Result {
        SUCCEED,
        ERROR
    }

    // Cancels the pending bank command and then stops the device.
    private class SendCancerThead implements Runnable {
        public SendCancerThead() {
        }

        public void run() {
            WelberaBankOperation oper = WelberaBankOperationFactory.createOpration(context, 1);
            oper.cancerCommd();
            // Cancel is sent before stop so the pending bank command is dropped first; this
            // operation object is a fresh one from the factory, made with the outer context and 1.
            oper.stopdevice();
        }
    }
}
