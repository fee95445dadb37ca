package com.welbera.component.transmission.util;

import static org.junit.Assert.assertEquals;

import com.welbera.utils.base.ByteUtil;

import org.junit.Test;

public class LrcUtilTest {
	/** 7E25 帧的 LRC 是它之前所有字节的异或: IS_ENCRYPT 指令 7E25A00001 以 FA 结尾 */
	@Test
	public void lrcOfIsEncryptFrame() {
		byte[] frame = ByteUtil.parseByteArray("7E25A00001FA");
		assertEquals(frame[5], LrcUtil.calcLRC(frame, 5));
		// The LRC byte is the XOR of every byte before it, so the XOR over the whole frame, LRC
		// included, comes to 0.
		assertEquals(0, LrcUtil.calcLRC(frame));
	}
}
