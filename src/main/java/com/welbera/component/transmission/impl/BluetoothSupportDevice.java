/*
 * Table of Bluetooth devices that can be recognised, keyed by name prefix, with each entry fixing
 * a device type, a generation, an instruction class and an encryption class. getSupportDevice maps
 * an advertised device name to one of these shared static entries. Each entry also holds a mutable
 * update-program config. This is shared state: a config set through one lookup is seen by every
 * later lookup of the same entry until cleanConfigOfUpdateDeviceProgram resets all of them.
 * supportDevicesToString dumps the configs that are set.
 */
package com.welbera.component.transmission.impl;

import com.welbera.component.transmission.define.ConfigOfUpdateDeviceProgram;
import com.welbera.component.transmission.define.Device;
import com.welbera.component.transmission.define.EncryptAndDecrypt;
import com.welbera.component.transmission.define.Instruction;
import com.welbera.component.transmission.impl.encryptanddecrypt.EncryptAndDecryptForUnencrypted;
import com.welbera.component.transmission.impl.encryptanddecrypt.EncryptAndDecryptForVi228;
import com.welbera.component.transmission.impl.instruction.Instruction0A30;
import com.welbera.component.transmission.impl.instruction.Instruction7E25;
import com.welbera.component.transmission.impl.instruction.Instruction7E25CJ1000D;
import com.welbera.component.transmission.impl.instruction.Instruction7E25Vi528;

/**
 * 受支持蓝牙设备
 * 
 */
public class BluetoothSupportDevice implements Device {

    /** 未连接 */
    public static final int DEVICE_TYPE_NOT_CONNECTED = -1;
    /** VI218 */
    public static final int DEVICE_TYPE_VI218 = 1;
    /** VI528 */
    public static final int DEVICE_TYPE_VI528 = 2;
    /** BC04 */
    public static final int DEVICE_TYPE_BC04 = 3;
    /** CJ1000D */
    public static final int DEVICE_TYPE_CJ1000D = 4;
    /** VI228 */
    public static final int DEVICE_TYPE_VI228 = 5;
    /** ST */
    public static final int DEVICE_TYPE_ST = 6;
    /** 第一代设备 */
    public static final int DEVICE_GENERATION_FIRST = 1;
    /** 第二代设备 */
    public static final int DEVICE_GENERATION_SECOND = 2;
    /** 第三代设备 */
    public static final int DEVICE_GENERATION_THIRD = 3;

    /**
     * getSupportDevice returns the first entry whose prefix starts the name. None of the current
     * prefixes is a prefix of another, but a new short prefix placed earlier would shadow later
     * entries. Three prefixes map to DEVICE_TYPE_VI528, and BC04 shares the CJ1000D instruction
     * class.
     */
    private static final BluetoothSupportDevice[] SUPPORT_DEVICES = {
            new BluetoothSupportDevice(DEVICE_TYPE_VI218, "Vi218", Instruction0A30.class, DEVICE_GENERATION_FIRST,
                    EncryptAndDecryptForUnencrypted.class),
            new BluetoothSupportDevice(DEVICE_TYPE_VI528, "Vi528", Instruction7E25Vi528.class, DEVICE_GENERATION_SECOND,
                    EncryptAndDecryptForUnencrypted.class),
            new BluetoothSupportDevice(DEVICE_TYPE_VI528, "BT_NONPIN", Instruction7E25Vi528.class,
                    DEVICE_GENERATION_SECOND, EncryptAndDecryptForUnencrypted.class),
            new BluetoothSupportDevice(DEVICE_TYPE_VI528, "Dual-SPP", Instruction7E25Vi528.class,
                    DEVICE_GENERATION_SECOND, EncryptAndDecryptForUnencrypted.class),
            new BluetoothSupportDevice(DEVICE_TYPE_BC04, "BC04", Instruction7E25CJ1000D.class,
                    DEVICE_GENERATION_SECOND, EncryptAndDecryptForUnencrypted.class),
            new BluetoothSupportDevice(DEVICE_TYPE_CJ1000D, "CJ1000D", Instruction7E25CJ1000D.class,
                    DEVICE_GENERATION_SECOND, EncryptAndDecryptForUnencrypted.class),
            new BluetoothSupportDevice(DEVICE_TYPE_VI228, "Vi228", Instruction7E25.class, DEVICE_GENERATION_THIRD,
                    EncryptAndDecryptForVi228.class),
            new BluetoothSupportDevice(DEVICE_TYPE_ST, "ST", Instruction7E25.class, DEVICE_GENERATION_THIRD,
                    EncryptAndDecryptForVi228.class)
    };

    /**
     * Holds one of the DEVICE_TYPE_ constants; several entries can share a value, so the type
     * alone does not identify an entry.
     */
    private int deviceTpye;
    private String deviceNamePrefix;
    /**
     * Kept as Class objects; this class never creates instances of them.
     */
    private Class<? extends Instruction> instructionClass;
    private int deviceGeneration;
    private Class<? extends EncryptAndDecrypt> encryptAndDecryptClass;

    /**
     * The only field set after construction. Because the entries are shared singletons, setting it
     * changes what every holder of this entry sees.
     */
    private ConfigOfUpdateDeviceProgram configOfUpdateDeviceProgram;

    /**
     * 
     * @param deviceTpye
     *            {@link BluetoothSupportDevice#DEVICE_TYPE_VI218}
     * @param deviceNamePrefix
     * @param instructionClass
     *            {@link com.welbera.component.transmission.define.Instruction}
     * @param deviceGeneration
     *            {@link BluetoothSupportDevice#DEVICE_GENERATION_SECOND}
     * @param encryptAndDecryptClass
     *            {@link EncryptAndDecryptForUnencrypted}
     */
    private BluetoothSupportDevice(int deviceTpye, String deviceNamePrefix,
            Class<? extends Instruction> instructionClass, int deviceGeneration,
            Class<? extends EncryptAndDecrypt> encryptAndDecryptClass) {
        // The constructor is private, so the entries in SUPPORT_DEVICES are the only instances.
        this.deviceTpye = deviceTpye;
        this.deviceNamePrefix = deviceNamePrefix;
        this.instructionClass = instructionClass;
        this.deviceGeneration = deviceGeneration;
        this.encryptAndDecryptClass = encryptAndDecryptClass;
    }

    @Override
    public Class<? extends EncryptAndDecrypt> getEncryptAndDecryptClass() {
        return encryptAndDecryptClass;
    }

    @Override
    public String getDeviceNamePrefix() {
        return deviceNamePrefix;
    }

    /**
     * Matching is a case-sensitive startsWith, and a null name or no match yields null. For
     * example, "CJ1000D-A1" returns the CJ1000D entry, with type 4, generation 2 and
     * Instruction7E25CJ1000D, while "cj1000d-A1" returns null.
     */
    public static Device getSupportDevice(String name) {
        if (name == null) {
            return null;
        }
        for (int i = 0; i < SUPPORT_DEVICES.length; i++) {
            BluetoothSupportDevice bluetoothSupportDevice = SUPPORT_DEVICES[i];
            if (name.startsWith(bluetoothSupportDevice.deviceNamePrefix)) {
                return bluetoothSupportDevice;
            }
        }
        return null;
    }

    @Override
    public int getDeviceTpye() {
        return deviceTpye;
    }

    @Override
    public int getDeviceGeneration() {
        return deviceGeneration;
    }

    @Override
    public Class<? extends Instruction> getInstructionClass() {
        return instructionClass;
    }

    /**
     * In the table, only the Vi228 and ST entries are generation 3, and they are also the entries
     * that use EncryptAndDecryptForVi228.
     */
    public boolean isThirdGenerationDevice() {
        if (getDeviceGeneration() == DEVICE_GENERATION_THIRD) {
            // 第三代设备
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void setConfigOfUpdateDeviceProgram(ConfigOfUpdateDeviceProgram configOfUpdateDeviceProgram) {
        this.configOfUpdateDeviceProgram = configOfUpdateDeviceProgram;
    }

    @Override
    public ConfigOfUpdateDeviceProgram getConfigOfUpdateDeviceProgram() {
        return configOfUpdateDeviceProgram;
    }

    /**
     * Returns an empty string when no config is set, so the dump lists only configured entries,
     * with a trailing newline after each one.
     */
    String instanceToString() {
        if (configOfUpdateDeviceProgram == null) {
            return "";
        } else {
            return "BluetoothSupportDevice [deviceNamePrefix=" + deviceNamePrefix
                    + ", configOfUpdateDeviceProgram=" + configOfUpdateDeviceProgram + "]\n";
        }
    }

    /**
     * Each entry still appends a newline even when its text is empty, so with no configs set the
     * output is the header, eight blank lines and the end marker.
     */
    static String supportDevicesToString() {
        StringBuilder builder = new StringBuilder();
        builder.append("updateDeviceProgramConfigInfo:\n");
        for (BluetoothSupportDevice bluetoothSupportDevice : SUPPORT_DEVICES) {
            builder.append(bluetoothSupportDevice.instanceToString());
            builder.append('\n');
        }
        builder.append("updateDeviceProgramConfigInfo end");
        return builder.toString();
    }

    /**
     * Resets the shared config on every table entry at once.
     */
    public static void cleanConfigOfUpdateDeviceProgram() {
        for (BluetoothSupportDevice bluetoothSupportDevice : SUPPORT_DEVICES) {
            bluetoothSupportDevice.setConfigOfUpdateDeviceProgram(null);
        }
    }
}
