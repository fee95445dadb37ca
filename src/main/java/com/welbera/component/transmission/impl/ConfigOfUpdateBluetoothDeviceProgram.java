/*
 * Mutable holder for one device update rule: a device name prefix, the minimum accepted app
 * version, and the name and version of the update program, with each version held as an int array.
 * The fields are package-private, so classes in this package can read and write them directly as
 * well as through the accessors.
 */
package com.welbera.component.transmission.impl;

import com.welbera.component.transmission.define.ConfigOfUpdateDeviceProgram;
import com.welbera.component.transmission.util.VersionUtil;

/**
 * 蓝牙设备升级程序设置
 * 
 */
public class ConfigOfUpdateBluetoothDeviceProgram implements ConfigOfUpdateDeviceProgram {

    String namePrefix;

    /**
     * Stored and returned by reference, so later changes to the caller's array show through here.
     */
    int[] minVersion;

    String programName;

    int[] programVersion;

    @Override
    public String getNamePrefix() {
        return namePrefix;
    }

    @Override
    public void setNamePrefix(String namePrefix) {
        this.namePrefix = namePrefix;
    }

    @Override
    public int[] getMinVersion() {
        return minVersion;
    }

    @Override
    public void setMinVersion(int[] minVersion) {
        this.minVersion = minVersion;
    }

    @Override
    public String getProgramName() {
        return programName;
    }

    @Override
    public void setProgramName(String programName) {
        this.programName = programName;
    }

    @Override
    public int[] getProgramVersion() {
        return programVersion;
    }

    @Override
    public void setProgramVersion(int[] programVersion) {
        this.programVersion = programVersion;
    }

    /**
     * Produces multi-line indented text with a leading newline, so when embedded in
     * instanceToString it appears indented under the BluetoothSupportDevice line. Both version
     * arrays are formatted by VersionUtil.toString.
     */
    @Override
    public String toString() {
        return "\n    UpdateDeviceProgram [\n        " + "namePrefix=" + namePrefix + ", \n        minVersion="
                + VersionUtil.toString(minVersion) + ", \n        programName=" + programName + ", \n        programVersion="
                + VersionUtil.toString(programVersion) + "\n    ]\n";
    }

}
