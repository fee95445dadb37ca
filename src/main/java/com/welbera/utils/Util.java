/*
 * Collects byte, hex, integer and file helpers, most of which forward to ByteUtil, IntUtil or
 * DataParseUtil. The rest handle contactless replies, file copying and a work directory. Null
 * handling differs: bytesToHexString and getFinalData return null for a null array, while the
 * other forwarders hand null straight to their delegate.
 */
package com.welbera.utils;

import android.content.Context;
import android.os.Environment;

import com.welbera.utils.base.ByteUtil;
import com.welbera.utils.base.IntUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * 字节、十六进制与文件的常用工具。十六进制均为大写、无分隔符。
 */
public class Util {

    /** 字节数组转十六进制字符串 */
    public static String bytesToHexString(byte[] src) {
        return src == null ? null : ByteUtil.toHexString(src);
    }

    /** 字节数组转十六进制字符串 */
    public static String byte2HexStr(byte[] b) {
        return bytesToHexString(b);
    }

    /** 十六进制字符串转字节数组 */
    public static byte[] hexStringToBytes(String hexString) {
        return ByteUtil.parseByteArray(hexString);
    }

    /** 十六进制字符串转字节数组, 奇数长度时左补0 (如 "4" -> {0x04}, 用于BCD长度) */
    public static byte[] hexString2Bytes(String src) {
        return ByteUtil.parseByteArray(src.length() % 2 == 1 ? "0" + src : src);
    }

    /** 整数转定长十六进制字符串, 左补0, length为字符个数 */
    public static String int2Hex(int value, int length) {
        return IntUtil.toHexString(value, length);
    }

    public static int hexStr2Int(String hexStr) {
        // Parses as a signed int, so text above 7FFFFFFF, such as "FFFFFFFF", throws
        // NumberFormatException.
        return Integer.parseInt(hexStr, 16);
    }

    /** 字符串转为其字节的十六进制字符串 */
    public static String str2HexStr(String str) {
        // The bytes come from the platform's default charset, so the hex output depends on the
        // device setting.
        return bytesToHexString(str.getBytes());
    }

    public static byte[] concat(byte[] b1, byte[] b2) {
        return ByteUtil.concat(b1, b2);
    }

    /** 两字节无符号大端整数 */
    public static int byte2int2(byte[] b) {
        return ByteUtil.byte2Int(b);
    }

    public static byte getNumHigh(int num) {
        // Keeps bits 8 to 15 only. For example, 0x1234 gives 0x12 here and 0x34 from getNumLow.
        return (byte) ((num >> 8) & 0xFF);
    }

    public static byte getNumLow(int num) {
        return (byte) (num & 0xFF);
    }

    /** 解析 1位标签 + 3位十进制长度 + 值 格式的数据 */
    public static Map<String, String> parseIcUserInfo2(byte[] data, String charsetName) throws UnsupportedEncodingException {
        return DataParseUtil.parseMapData(new String(data, charsetName));
    }

    /** 非接读卡的应答: 不以状态字9000结尾时补足9000再返回 */
    public static byte[] getFinalData(byte[] data) {
        if (data == null) {
            return null;
        }
        int n = data.length;
        // Both bytes must be checked, so a reply shorter than two bytes always gets 90 00
        // appended.
        if (n >= 2 && data[n - 2] == (byte) 0x90 && data[n - 1] == 0x00) {
            return data;
        }
        // Example: {01 02} becomes {01 02 90 00}, while {01 90 00} is returned as is.
        return ByteUtil.concat(data, new byte[] {(byte) 0x90, 0x00});
    }

    public static void copyFile(File source, File target) throws IOException {
        InputStream in = new FileInputStream(source);
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buf = new byte[4096];
            int n;
            // read returns -1 at end of stream, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /** 准备身份证照片解码的工作目录 存储卡/wltlib */
    public static boolean copyPhotodecodefile(Context context) {
        File dir = new File(Environment.getExternalStorageDirectory(), "wltlib");
        // Returns true if the directory already exists or was just created.
        return dir.isDirectory() || dir.mkdirs();
    }
}
