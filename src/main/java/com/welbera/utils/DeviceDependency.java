/*
 * Both methods return constants, so every caller gets a secure connection without a fixed channel.
 */
package com.welbera.utils;

/**
 * 不同手机对蓝牙Socket的要求: 是否使用固定通道、是否使用安全连接
 */
public class DeviceDependency {

    /** 是否通过反射用固定通道建立非安全连接 */
    public static boolean shouldUseFixChannel() {
        return false;
    }

    /** 是否使用安全连接 (createRfcommSocketToServiceRecord) */
    public static boolean shouldUseSecure() {
        return true;
    }
}
