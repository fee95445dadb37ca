/*
 * Declares the Bluetooth, key-loading, PIN, card-reading, fingerprint and serial-number operations
 * a device manager implements; every one but closeBluetooth reports through a DeviceOptCallBacks.
 */
package com.melvitix.base;

import android.content.Context;

/**
 * Stand-in for the host app's device contract, written from WelberaDeviceManagers, which
 * implements it.
 */
public interface DeviceInterface {
    void openBluetooth(Context activity, DeviceOptCallBacks callBack, int requestCode);

    void closeBluetooth(Context activity);

    void setGMMainKey(Context activity, DeviceOptCallBacks callBack, String key, int requestCode);

    void setGMWorkKey(Context activity, DeviceOptCallBacks callBack, String key, String checkValue, int requestCode);

    void set3DESMainKey(Context activity, DeviceOptCallBacks callBack, String key, int requestCode);

    void set3DESWorkKey(Context activity, DeviceOptCallBacks callBack, String key, String checkValue, int requestCode);

    void readGMPassword(Context activity, DeviceOptCallBacks callBack, String cardNo, int requestCode);

    void readPassword(Context activity, DeviceOptCallBacks callBack, int requestCode);

    void read3DESPassword(Context activity, DeviceOptCallBacks callBack, String cardNo, int requestCode);

    void readIDCard(Context activity, DeviceOptCallBacks callBack, int requestCode);

    void readBankCard(Context activity, DeviceOptCallBacks callBack, int requestCode);

    void readFigerFeature(Context activity, DeviceOptCallBacks callBack, int requestCode);

    void readFigerPicture(Context activity, DeviceOptCallBacks callBack, int requestCode);

    void getDeviceSerialNumber(Context activity, DeviceOptCallBacks callBack, int requestCode);
}
