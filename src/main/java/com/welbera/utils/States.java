/*
 * A shared, writable static flag plus string result codes. Each success code ends in 000 and each
 * failure code in 001.
 */
package com.welbera.utils;

/**
 * 全局状态与返回码
 */
public class States {
    /** 密码键盘是否已连接 */
    public static boolean ConnectState = false;

    /** 获取校验值成功/失败 */
    public static final String GET_CHECKVALUE_SUCCESS = "26000";
    public static final String GET_CHECKVALUE_FAIL = "26001";

    /** 获取ARQC成功/失败 */
    public static final String GET_ARQC_SUCCESS = "27000";
    public static final String GET_ARQC_FAIL = "27001";
}
