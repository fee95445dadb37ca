/*
 * Robolectric tests of SConst reading the code out of a "fail:N" string, of the frame
 * BlueToothPassword.packSendBuf builds when the pad reports firmware V2.00, and of HexUtil.xor
 * keeping the width of its inputs.
 */
package com.welbera.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.welbera.interfaces.implement.BlueToothPassword;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

	/** "fail:N" 中的错误码, 没有或超出int范围时为null */
	@Test
	public void failCodeParse() {
		assertEquals(Integer.valueOf(3), SConst.getErrorCodeFromErrorStr("fail:3"));
		assertEquals(Integer.valueOf(9004), SConst.getErrorCodeFromErrorStr("fail:9004"));
		assertNull(SConst.getErrorCodeFromErrorStr("fail:"));
		assertNull(SConst.getErrorCodeFromErrorStr("9000"));
		// 99999999999 exceeds Integer.MAX_VALUE (2147483647), so it gives null rather than a
		// wrapped number.
		assertNull(SConst.getErrorCodeFromErrorStr("fail:99999999999"));
	}

	/** 旧版固件的长度域是BCD: 4 字节 -> 00 04, 12 字节 -> 00 12; 十六进制为大写 */
	@Test
	public void vi218FrameBcdLengthAndUpperCaseHex() {
		BlueToothPassword pad = BlueToothPassword.getInstance(RuntimeEnvironment.getApplication());
		// Set before packSendBuf because the frame layout checked below depends on it.
		pad.setVersion_vi218("V2.00");
		// For payload 0A300601 the frame is 02, length 0004, the payload, 03, then 3A, the XOR of
		// every byte after the 02: 00^04^0A^30^06^01^03 = 3A.
		assertEquals("020004" + "0A300601" + "033A",
				Util.bytesToHexString(pad.packSendBuf(Util.hexStringToBytes("0A300601"))));
		byte[] frame = pad.packSendBuf(Util.hexStringToBytes("0A3012011406000000000000"));
		assertEquals("0012", Util.bytesToHexString(new byte[] {frame[1], frame[2]}));
		// A 12-byte payload gives 17: the 12 bytes plus STX, two length bytes, ETX and the check
		// byte.
		assertEquals(17, DataParseUtil.Vi218DataPackageParseUtil.getPackageLength(frame));
	}

	/** 异或结果保持较长输入的位数 */
	@Test
	public void hexXorKeepsLeadingZeros() {
		// 00FF xor 00F0 is 000F; the two leading zero digits stay in the result.
		assertEquals("000F", HexUtil.xor("00FF", "00F0"));
	}
}
