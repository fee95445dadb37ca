/*
 * Unchecked exception that packs the device's app version and the minimum required version into an
 * Android Bundle under the keys deviceAppVersion and minVersion, for callers to read through
 * getBundle.
 */
package com.welbera.component.transmission.exception;

import android.os.Bundle;

/**
 * 必须更新设备程序异常
 * 
 */
public class MustUpdateDeviceProgramException extends RuntimeException {

    private static final long serialVersionUID = 4320667922152497899L;

    private Bundle bundle = new Bundle();

    public MustUpdateDeviceProgramException(String deviceAppVersion, String minVersion) {
        bundle.putString("deviceAppVersion", deviceAppVersion);
        bundle.putString("minVersion", minVersion);

    }

    /**
     * Returns the held Bundle itself, so entries a caller adds are seen by later readers.
     */
    public Bundle getBundle() {
        return bundle;
    }

}
