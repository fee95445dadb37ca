/*
 * Holds the state of one Bluetooth connection: the matched Device descriptor, the platform
 * BluetoothDevice, its socket and streams, plus the app version array and cipher, which are set
 * after construction. The constructor only stores the references it is given. clear nulls every
 * field except encryptAndDecrypt, so afterwards getDevice, getDeviceAppVersion and
 * getBluetoothDevice return null and getDeviceName returns null through its own check.
 */
package com.welbera.component.transmission.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.welbera.component.transmission.define.ConnectInfo;
import com.welbera.component.transmission.define.Device;
import com.welbera.component.transmission.define.EncryptAndDecrypt;
import com.welbera.component.transmission.exception.TransmissionException;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 记录连接蓝牙设备的信息
 * 
 */
public class BluetoothConnectInfo implements ConnectInfo {

    private BluetoothDevice bluetoothDevice;
    private Device device;
    private BluetoothSocket bluetoothSocket;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Null until setDeviceAppVersion is called, and again after clear; the array is kept by
     * reference, not copied.
     */
    private int[] deviceAppVersions;

    /**
     * Not reset by clear; it stays until setEncryptAndDecrypt replaces it.
     */
    private EncryptAndDecrypt encryptAndDecrypt;

    public BluetoothConnectInfo(Device device, BluetoothDevice bluetoothDevice, BluetoothSocket bluetoothSocket,
            InputStream inputStream, OutputStream outputStream) throws TransmissionException {
        this.device = device;
        this.bluetoothDevice = bluetoothDevice;
        this.bluetoothSocket = bluetoothSocket;
        this.inputStream = inputStream;
        this.outputStream = outputStream;
    }

    @Override
    public void setDeviceAppVersion(int[] deviceAppVersions) {
        this.deviceAppVersions = deviceAppVersions;
    }

    @Override
    public int[] getDeviceAppVersion() {
        return deviceAppVersions;
    }

    @Override
    public String getDeviceName() {
        // Guards against a missing BluetoothDevice, for example after clear, by returning null
        // instead of calling getName.
        return (bluetoothDevice == null ? null : bluetoothDevice.getName());
    }

    /**
     * Declared as Object, so callers must cast the result to BluetoothDevice.
     */
    public Object getBluetoothDevice() {
        return bluetoothDevice;
    }

    @Override
    public void clear() {
        bluetoothDevice = null;
        device = null;
        bluetoothSocket = null;
        inputStream = null;
        outputStream = null;
        deviceAppVersions = null;
    }

    @Override
    public Device getDevice() {
        return device;
    }

    @Override
    public void setEncryptAndDecrypt(EncryptAndDecrypt encryptAndDecrypt) {
        this.encryptAndDecrypt = encryptAndDecrypt;
    }

    @Override
    public EncryptAndDecrypt getEncryptAndDecrypt() {
        return encryptAndDecrypt;
    }
}
