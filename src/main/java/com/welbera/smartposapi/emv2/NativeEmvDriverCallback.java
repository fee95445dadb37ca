/*
 * Connects the EMV level-2 library's driver callback interface to the device's contact chip reader
 * through the shared F6DeviceObj.instance. The contact-card methods power the card on and off and
 * exchange APDUs. Each returns 0, or a response length, on success, and -1 when the device throws
 * F6Error. The contactless methods only log; all report -1 except PiccPresent, which reports 0.
 */
package com.welbera.smartposapi.emv2;

import android.util.Log;

import com.beltavex.f6api.F6DeviceObj;
import com.beltavex.f6api.F6Error;
import com.welbera.middleware.emvl2lib.EmvDriverCallback;

public class NativeEmvDriverCallback implements EmvDriverCallback {
    private static final String TAG = NativeEmvDriverCallback.class.getSimpleName();

    @Override
    public int ICCardPresent() {
        Log.i(TAG, "ICCardPresent");
        // Reports a card as present without asking the reader.
        return 1;
    }

    // 上电
    @Override
    public int ICCPowerOn() {

        Log.i(TAG, "ICCPowerOn");
        // The presence result is discarded, so power-on is attempted whatever it returns.
        ICCardPresent();
        try {

            F6DeviceObj.instance.cpuPowerOn();
            Log.e(TAG, "成功");
            return 0;
        } catch (F6Error error) {

            Log.e(TAG, error.getLocalizedMessage());
            return -1;
        }
    }

    // 掉电
    @Override
    public int ICCPowerDown() {
        Log.i(TAG, "ICCPowerDown");
        try {
            F6DeviceObj.instance.cpuPowerOff();
            Log.e(TAG, "成功");
            return 0;
        } catch (F6Error error) {
            Log.e(TAG, error.getLocalizedMessage());
            return -1;
        }

    }

    // 交流
    @Override
    public int ICCApduExchange(byte apduSend[], byte apduReceive[]) {
        Log.i(TAG, "ICCApduExchange");

        try {
            // The second argument is passed as-is to the device call, and this method waits on
            // that call for the card's reply.
            byte[] rdata = F6DeviceObj.instance.cpuChipIo(apduSend, 30000);
            // apduReceive must be at least as long as the reply, or arraycopy throws
            // IndexOutOfBoundsException, which this catch block does not handle.
            System.arraycopy(rdata, 0, apduReceive, 0, rdata.length);

            Log.e(TAG, "成功");

            // The byte count copied, for example 2 for a reply of only two bytes.
            return rdata.length;

        } catch (F6Error error) {
            Log.e(TAG, error.getLocalizedMessage());
            return -1;
        }
    }

    @Override
    public int RFApduExchange(byte[] input, byte[] output) {

        Log.i(TAG, "RFApduExchange");
        // Contactless exchange is not carried out here; -1 is returned for every call.
        return -1;
    }

    @Override
    public int RFPowerDown() {
        Log.i(TAG, "RFPowerDown");
        return -1;
    }

    @Override
    public int RFPowerUp() {
        Log.i(TAG, "RFPowerUp");
        return -1;
    }

    @Override
    public int PiccPresent() {

        Log.i(TAG, "PiccPresent");

        return 0;


    }

    @Override
    public int PiccActivate() {

        Log.i(TAG, "PiccActivate");
        return -1;
    }

    @Override
    public int PiccDeselect() {
        Log.i(TAG, "PiccDeselect");
        return -1;
    }
}
