/*
 * Wraps a single fingerprint feature string as an interface parameter.
 */
package com.welbera.interfaces.param;

public class FingerPrintParam implements InterfaceParam {
    public String fingerprintFeature;
    public FingerPrintParam(String fingerprintFeature) {
        this.fingerprintFeature = fingerprintFeature;
    }
}
