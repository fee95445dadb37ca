/*
 * Makes a StandInDevice look bonded to the Robolectric Bluetooth adapter under a given name and
 * MAC, and registers it with StandInDevice under that MAC.
 */
package com.welbera.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.LinkedHashSet;
import java.util.Set;

/** Test helper: the host's part, bonding a stand-in device under a name. */
public final class Bonded {
    private Bonded() {
    }

    /**
     * Returns the device passed in, keeping its subclass type, so a test can create, bond and keep
     * it in one expression.
     */
    public static <T extends StandInDevice> T device(String name, String mac, T device) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice bluetoothDevice = adapter.getRemoteDevice(mac);
        ((ShadowBluetoothDevice) shadowOf(bluetoothDevice)).setName(name);
        // Starts from the adapter's current bonded set, so devices bonded earlier stay listed and
        // the new one comes after them.
        Set<BluetoothDevice> bonded = new LinkedHashSet<BluetoothDevice>(adapter.getBondedDevices());
        bonded.add(bluetoothDevice);
        shadowOf(adapter).setBondedDevices(bonded);
        StandInDevice.register(mac, device);
        return device;
    }
}
