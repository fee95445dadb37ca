package com.welbera.utils;

import android.util.Base64;

/**
 * Simple utility class for Base 64 operations.
 */
public class Base64Utils {

    public static String encode(byte[] input) {
        String imageBase64Data = Base64.encodeToString(input, Base64.NO_WRAP);
        return imageBase64Data;
    }

    public static String encodeWrap(byte[] input) {
        String imageBase64Data = Base64.encodeToString(input, Base64.DEFAULT);
        return imageBase64Data;
    }

    public static byte[] decode(String base64Data) {
        byte[] rawData = Base64.decode(base64Data, Base64.NO_WRAP);
        return rawData;
    }

    public static byte[] decodeWrap(String base64Data) {
        byte[] rawData = Base64.decode(base64Data, Base64.DEFAULT);
        return rawData;
    }
}
