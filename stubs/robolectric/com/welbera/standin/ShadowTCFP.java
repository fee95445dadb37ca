package com.welbera.standin;

import com.ralvovan.fingerprint.TCFP;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native fingerprint algorithm ("native-tcfp"): a match scores two features 0 to
 * 100 by the share of their bytes that agree.
 */
@Implements(TCFP.class)
public class ShadowTCFP {

    @Implementation
    protected static void __staticInitializer__() {
        // no native library to load
    }

    @Implementation
    protected static int TCFP_FeatureMatch(byte[] feature, int featureLen, byte[] template, int templateLen) {
        int n = Math.max(featureLen, templateLen);
        if (n == 0) {
            return 0;
        }
        int same = 0;
        for (int i = 0; i < Math.min(featureLen, templateLen); i++) {
            if (feature[i] == template[i]) {
                same++;
            }
        }
        return same * 100 / n;
    }
}
