/*
 * Covers Tlv.parse, find and packet over multi-byte tags and long-form lengths. It also checks how
 * parsing stops on truncated input, and Tlv.getAllTag on lists that hold only tags.
 */
package com.welbera.middleware.tlv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.welbera.utils.base.ByteUtil;

import org.junit.Test;

import java.util.Arrays;

public class TlvTest {

	/** 多字节标签, 0x81/0x82 长格式长度, 以及按原顺序重新打包 */
	@Test
	public void multiByteTagsAndLongLengthsRoundTrip() {
		// 0x90 is 144 bytes, past 127, so its length needs the 81 90 form. 0x100 needs two length
		// bytes, written 82 01 00.
		byte[] big = new byte[0x90];
		Arrays.fill(big, (byte) 0x5A);
		byte[] huge = new byte[0x100];
		String data = "9F2608A1B2C3D4E5F60708" + "5F2A020156" + "7081" + "90" + ByteUtil.toHexString(big)
				+ "9F10820100" + ByteUtil.toHexString(huge);
		Tlv tlv = new Tlv();
		tlv.parse(ByteUtil.parseByteArray(data));
		assertEquals("A1B2C3D4E5F60708", ByteUtil.toHexString(tlv.find(0x9F26).getValue()));
		assertEquals("0156", ByteUtil.toHexString(tlv.find(0x5F2A).getValue()));
		assertArrayEquals(big, tlv.find(0x70).getValue());
		assertEquals(0x100, tlv.find(0x9F10).getLen());
		assertNull(tlv.find(0x57));
		// Packing reproduces the input exactly, so units keep their order and their original
		// length forms.
		assertEquals(data, ByteUtil.toHexString(tlv.packet()));
	}

	/** 截断的数据: 止于标签之后、多字节标签或长格式长度之中时安静地停下, 之前的单元保留 */
	@Test
	public void truncatedDataStopsQuietly() {
		Tlv tlv = new Tlv();
		// Each parse on the reused Tlv replaces its content, and every truncation leaves only the
		// complete 5F2A unit.
		for (String data : new String[] {"5F2A020156" + "9F26", "5F2A020156" + "9F", "5F2A020156" + "7082" + "01"}) {
			tlv.parse(ByteUtil.parseByteArray(data));
			assertEquals("5F2A020156", ByteUtil.toHexString(tlv.packet()));
		}
		// The dangling first byte of a two-byte tag is dropped.
		assertEquals(Arrays.asList(0x5A), Tlv.getAllTag(ByteUtil.parseByteArray("5A9F")));
	}

	/** 只有标签的列表 (如 getTLVData 的请求) */
	@Test
	public void tagListKeepsEveryTag() {
		// A trailing 00 is kept as tag 0.
		assertEquals(Arrays.asList(0x5A, 0x5F20, 0x9F1F, 0x57, 0x00),
				Tlv.getAllTag(ByteUtil.parseByteArray("5A5F209F1F5700")));
	}
}
