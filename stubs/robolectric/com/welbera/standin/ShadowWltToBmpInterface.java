package com.welbera.standin;

import com.welbera.wltToBmpInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native ID-photo decoder of the fourth generation
 * ("welbera.vi218iv.wlttobmpinterface.2.10.0"); it gives the same placeholder pixels as the
 * third generation's decoder.
 */
@Implements(wltToBmpInterface.class)
public class ShadowWltToBmpInterface {

    @Implementation
    protected static void __staticInitializer__() {
        // no native library to load
    }

    @Implementation
    protected static int wltToBmp(String key, byte[] encodeData, byte[] photoBytes) {
        return sdses.id2piclib.wltToBmpInterface.wltToBmp(key, encodeData, photoBytes);
    }
}
