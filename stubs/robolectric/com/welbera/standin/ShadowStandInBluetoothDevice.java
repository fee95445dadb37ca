package com.welbera.standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.util.UUID;

/**
 * Stand-in for the Bluetooth stack's socket creation: every RFCOMM socket, secure, insecure or on
 * a fixed channel, is a socket of its own, whose remote device is this one, that leads to the
 * stand-in device at this address.
 */
@Implements(BluetoothDevice.class)
public class ShadowStandInBluetoothDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice device;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        // The UUID is ignored here; Android finds its RFCOMM channel by SDP when the socket
        // connects.
        return newSocket();
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
        return newSocket();
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocket(int port) {
        return newSocket();
    }

    private BluetoothSocket newSocket() {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowStandInBluetoothSocket shadow = Shadow.extract(socket);
        shadow.setAddress(device.getAddress());
        ReflectionHelpers.setField(socket, "mDevice", device);
        return socket;
    }
}
