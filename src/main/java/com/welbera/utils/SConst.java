/*
 * Maps numeric error codes to Chinese messages and pulls a code out of error text of the form
 * "fail:N". The code is found with find, so the pattern may appear anywhere in the string and only
 * its first match is used.
 */
package com.welbera.utils;

import android.util.SparseArray;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 错误码与错误信息
 */
public class SConst {

    private static final Pattern ERROR_PATTERN = Pattern.compile("fail:(\\d+)");

    private static final SparseArray<String> ERROR_MESSAGES = new SparseArray<String>();

    static {
        // Keys are not contiguous: 4 and 10 to 18, for example, have no entry. Codes 3 and 7 share
        // a message.
        ERROR_MESSAGES.put(1, "请求超时");
        ERROR_MESSAGES.put(2, "与设备连接失败");
        ERROR_MESSAGES.put(3, "用户取消");
        ERROR_MESSAGES.put(5, "获取失败");
        ERROR_MESSAGES.put(6, "密码长度不对");
        ERROR_MESSAGES.put(7, "用户取消");
        ERROR_MESSAGES.put(8, "工作密钥长度不对");
        ERROR_MESSAGES.put(9, "主密钥不存在");
        ERROR_MESSAGES.put(19, "公钥不存在");
        ERROR_MESSAGES.put(21, "没有插入IC卡");
        ERROR_MESSAGES.put(22, "设备不支持接口");
        ERROR_MESSAGES.put(23, "文件解析错误");
        ERROR_MESSAGES.put(24, "数据解析错误");
    }

    /**
     * 扫描 "fail:N" 形式的错误码
     * @return 扫描到且在int范围内的错误码, 否则返回null
     */
    public static Integer getErrorCodeFromErrorStr(String errorStr) {
        if (errorStr == null) {
            return null;
        }
        Matcher matcher = ERROR_PATTERN.matcher(errorStr);
        if (!matcher.find()) {
            return null;
        }
        try {
            // Too many digits for an int, e.g. "fail:99999999999", raise NumberFormatException,
            // and the method returns null.
            return Integer.valueOf(matcher.group(1));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * 根据错误码返回错误信息, 无法识别时返回defaultMessage
     */
    public static String getErrorMessage(int errorCode, String defaultMessage) {
        // Unmapped codes such as 4 return defaultMessage, which may itself be null.
        return ERROR_MESSAGES.get(errorCode, defaultMessage);
    }
}
