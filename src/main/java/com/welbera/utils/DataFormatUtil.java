/*
 * Static helpers that turn values into fixed-format text: a length check, a timeout rendered
 * through Util.int2Hex, strings preceded by their character or byte count, and a card number
 * normalized to 19 digits. The methods share no state; the Task overload only extracts a timeout
 * and passes it to the Integer overload.
 */
package com.welbera.utils;

import com.melvitix.jsunion.common.peripheral.Task;

public class DataFormatUtil {
    /**
     * 检查传入的对象字符长度是否符合要求
     * @param str 待检查的字符串对象
     * @param len 字符长度
     * @return true: 满足要求
     */
    public static boolean checkLength(String str,int len) {
        // Null counts as a failed check, so callers need no separate null test.
        if( str == null ){
            return false;
        }
        if( str.length()!=len ) {
            return false;
        }
        return true;
    }

    /**
     * 根据超时对象, 输出超时参数对象字符
     * @param task 超时对象
     * @param defaultVal 默认时间
     * @return 字符形式的超时时间
     */
    public static String getTimeoutHex(Task task, int defaultVal) {
        Integer timeout = null;
        // A null task and a task whose timeout is null both fall back to defaultVal.
        if (task != null) {
            timeout = task.getTimeoutPeriod();
        }
        return getTimeoutHex(timeout, defaultVal);
    }

    public static String getTimeoutHex(Integer timeout, int defaultVal) {
        if (timeout == null) {
            timeout = defaultVal;
        }
        return Util.int2Hex(timeout, 2);
    }
    /**
     * 根据输入的字符串数组, 返回该字段字符长度与其数值(Hex)拼接的串
     * 如["abcd"],返回的字符串为:0004abcd
     * @param len   返回数字的格式长度
     * @param hex   输入的字符串数组
     * @return  返回对应于输入的字符串数组拼接生成的 lenTxt , dataTxt 型字符
     */
    public static String inputHexReturnHexLenAndHex(int len, String... hex) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < hex.length; i++) {
            String str = hex[i];
            // The prefix counts characters and has width 2 * len, so len is the prefix size in
            // bytes; each string follows its own prefix, in argument order.
            buf.append(Util.int2Hex(str.length(), 2 * len));
            buf.append(str);
        }
        return buf.toString();
    }

    /**
     * 根据给定的对象参数(字符串), 输出其所占字节长度与数值的串(Hex字符形式)
     * @param len 字节长度
     * @param hex 字符串参数
     * @return  字节长度(非字符长度)与数值拼接的串
     */
    public static String inputHexReturnByteLenAndHex(int len, String... hex) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < hex.length; i++) {
            String str = hex[i];
            // Halving the character count gives the byte count of hex text: "abcd" gets a prefix
            // holding 2, not 4, and an odd length is rounded down.
            buf.append(Util.int2Hex(str.length()/2, 2 * len));
            buf.append(str);
        }
        return buf.toString();
    }

    public static String formatCardNo(String oldCardNo){
        StringBuilder cardNoBuff = new StringBuilder(oldCardNo);

        int len = cardNoBuff.length();
        char c;
        // 将非十进制数字字符改为0
        for (int i = 0; i < len; i++) {
            c = cardNoBuff.charAt(i);
            if (c < '0' || c > '9') {
                cardNoBuff.setCharAt(i, '0');
            }
        }

        // 若长度不足左侧补0
        if (len < 19) {
            // Each insert goes at index 0, so "12a45", already turned into "12045" (length 5),
            // gains 14 leading zeros to reach 19.
            for (int i = 0, n = 19 - len; i < n; i++) {
                cardNoBuff.insert(0, '0');
            }
        } else if (len > 19) {
            // 若长度大于19位,取后19个字符
            return cardNoBuff.substring(cardNoBuff.length() - 19, cardNoBuff.length());
        }

        return cardNoBuff.toString();
    }
}
