/*
 * Joins two byte queues to the StandInDevice registered for the remote address.
 */
package com.welbera.standin;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for an RFCOMM link: connect() reaches the stand-in device registered for the remote
 * address, which then answers on this socket's streams.
 */
@Implements(BluetoothSocket.class)
public class ShadowStandInBluetoothSocket extends ShadowBluetoothSocket {
    private final ByteQueue toDevice = new ByteQueue();
    private final ByteQueue toHost = new ByteQueue();
    private String address;
    private boolean connected;

    void setAddress(String address) {
        this.address = address;
    }

    @Implementation
    @Override
    protected void connect() throws IOException {
        // Android throws IOException on a closed socket; this stub's connect() has no such check.
        StandInDevice device = StandInDevice.forAddress(address);
        if (device == null) {
            throw new IOException("no device answers at " + address);
        }
        if (!connected) {
            connected = true;
            device.serve(toDevice.in, toHost.out);
        }
    }

    @Implementation
    @Override
    protected InputStream getInputStream() {
        return toHost.in;
    }

    @Implementation
    @Override
    protected OutputStream getOutputStream() {
        return toDevice.out;
    }

    @Implementation
    @Override
    protected boolean isConnected() {
        return connected;
    }

    @Implementation
    @Override
    protected void close() {
        connected = false;
        toDevice.close();
        toHost.close();
    }
}
