package com.welbera.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in base for the peripherals the library talks to (PIN pad, card dispenser, printer, 7E25
 * pad). A device is registered under its Bluetooth address; when the library connects a socket to
 * that address, the device reads what the library writes and answers on its own thread.
 */
public abstract class StandInDevice {

    private static final Map<String, StandInDevice> DEVICES = new ConcurrentHashMap<String, StandInDevice>();

    /** Makes the device answer connections to this Bluetooth address. */
    public static void register(String address, StandInDevice device) {
        DEVICES.put(address, device);
    }

    static StandInDevice forAddress(String address) {
        return DEVICES.get(address);
    }

    /** Answers one connection until the host closes it. */
    public void serve(final InputStream fromHost, final OutputStream toHost) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[64 * 1024];
                int len = 0;
                try {
                    int n;
                    while ((n = fromHost.read(buf, len, buf.length - len)) > 0) {
                        len += n;
                        int used;
                        while (len > 0 && (used = consume(buf, len, toHost)) > 0) {
                            System.arraycopy(buf, used, buf, 0, len - used);
                            len -= used;
                        }
                    }
                } catch (IOException e) {
                    // the host went away
                }
            }
        }, getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
    }

    /** XOR of data[from..to), the check byte of the devices' frames. */
    protected static byte xor(byte[] data, int from, int to) {
        byte b = 0;
        for (int i = from; i < to; i++) {
            b ^= data[i];
        }
        return b;
    }

    /**
     * Handles what the host has sent so far (buf[0..len)) and writes any answer to toHost.
     * @return how many bytes were used; 0 while a request is still incomplete
     */
    protected abstract int consume(byte[] buf, int len, OutputStream toHost) throws IOException;
}
