/*
 * XORs two hex strings by parsing each as a BigInteger, then left-pads the upper-case result with
 * '0' to the longer input's length. For example, "0F" xor "F0" gives 255, printed "FF". "FF" xor
 * "FF" gives 0, printed "0" and padded to "00". Null or empty input throws RuntimeException, and
 * non-hex characters make BigInteger throw NumberFormatException.
 */
package com.welbera.utils;

import java.math.BigInteger;
import java.util.Locale;

public class HexUtil {
	/**
	 * 按字节位异或<br>
	 * 如不满足2个长度大小，自动补0<br>
	 * 字符仅限于0-F
	 * @param s16Data1 需要异或的字符串
	 * @param s16Data2 需要异或的字符串
	 * @return 异或后的字符串
	 */
	public static String xor(String s16Data1,String s16Data2){
		if(s16Data1==null || s16Data2==null || s16Data1.equals("") || s16Data2.equals("")){
			throw new RuntimeException("传入HEX不能为空");
		}
		//取大长度
		int maxLen = Math.max(s16Data1.length(), s16Data2.length());
		
		BigInteger b1 = new BigInteger(s16Data1,16);
		BigInteger b2 = new BigInteger(s16Data2,16);
		
		String xorResult = b1.xor(b2).toString(16).toUpperCase(Locale.getDefault());
		
		//转成字符串后，可能会有不够大长度的返还数据，此处向前加0补齐
		xorResult = StringUtil.headFilled(xorResult, '0', maxLen);
		
		return xorResult;
	}
}
