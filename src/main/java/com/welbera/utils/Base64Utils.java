/*
 * Wraps android.util.Base64: encode and decode use NO_WRAP, so encoded text is one line, while
 * encodeWrap and decodeWrap use DEFAULT, whose encoder inserts line breaks.
 */
package com.welbera.utils;

import android.util.Base64;

/**
 * Simple utility class for Base 64 operations.
 */
public class Base64Utils {

    public static String encode(byte[] input) {
        return Base64.encodeToString(input, Base64.NO_WRAP);
    }

    public static String encodeWrap(byte[] input) {
        return Base64.encodeToString(input, Base64.DEFAULT);
    }

    public static byte[] decode(String base64Data) {
        return Base64.decode(base64Data, Base64.NO_WRAP);
    }

    public static byte[] decodeWrap(String base64Data) {
        return Base64.decode(base64Data, Base64.DEFAULT);
    }
}
