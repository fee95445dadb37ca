/*
 * Thin layer over android.util.Log. It prefixes every tag with the shared sdkClient string and
 * turns any message into text with String.valueOf, so a null message prints as "null". logWithInfo
 * builds the tag from a stack frame. The 2K methods split long text into separate log calls.
 */
package com.welbera.utils;

import android.util.Log;

/**
 * 日志工具
 */
public class LogUtil {
    /** 接入方标识, 由各银行接口设置, 加在日志标签前 */
    public static String sdkClient = "";

    private static final int MAX_LEN = 2000;

    public static void i(String tag, Object msg) { // 信息
        Log.i(sdkClient + tag, String.valueOf(msg));
    }

    public static void e(String tag, Object msg) { // 错误信息
        Log.e(sdkClient + tag, String.valueOf(msg));
    }

    /** 带调用位置(类名.方法名:行号)的日志, level 为 "e" 时按错误输出, 否则按信息输出 */
    public static void logWithInfo(String msg, String level, StackTraceElement[] stackTrace) {
        String tag = "LogUtil";
        if (stackTrace != null && stackTrace.length > 2) {
            StackTraceElement caller = stackTrace[2];
            tag = caller.getClassName().substring(caller.getClassName().lastIndexOf('.') + 1)
                    + "." + caller.getMethodName() + ":" + caller.getLineNumber();
        }
        if ("e".equals(level)) {
            e(tag, msg);
        } else {
            i(tag, msg);
        }
    }

    /** 长日志按每段2000字符分段输出 */
    public static void logE2KOnce(String tag, String message) {
        // An empty message logs nothing. A 4500-character message logs as 2000, 2000 and 500.
        for (int i = 0; i < message.length(); i += MAX_LEN) {
            e(tag, message.substring(i, Math.min(message.length(), i + MAX_LEN)));
        }
    }

    /** 长日志按每段2000字符分段输出 */
    public static void logI2KOnce(String tag, String message) {
        // Same chunking as logE2KOnce, at info level.
        for (int i = 0; i < message.length(); i += MAX_LEN) {
            i(tag, message.substring(i, Math.min(message.length(), i + MAX_LEN)));
        }
    }
}
