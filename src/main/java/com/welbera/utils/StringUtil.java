/*
 * Pads a string to a length with a fill character, in front or behind. Neither method truncates: a
 * string already at or over length comes back unchanged. A null str throws NullPointerException.
 * Example: headFilled("1A", '0', 4) gives "001A".
 */
package com.welbera.utils;

/**
 * 字符串填充工具
 */
public class StringUtil {

    /** 在头部用fillChar补足到length位 */
    public static String headFilled(String str, char fillChar, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = str.length(); i < length; i++) {
            sb.append(fillChar);
        }
        return sb.append(str).toString();
    }

    /** 在尾部用fillChar补足到length位 */
    public static String filled(String str, char fillChar, int length) {
        StringBuilder sb = new StringBuilder(str);
        while (sb.length() < length) {
            sb.append(fillChar);
        }
        return sb.toString();
    }
}
