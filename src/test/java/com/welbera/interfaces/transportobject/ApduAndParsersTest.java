/*
 * Checks the frame APDU.generateCommand builds for card commands sent through the pad, and the
 * status-word message lookup. It also checks F55 parsing: DataParseUtil keeps whole TLV units,
 * while Vi218.parseF55Vale keeps only the values.
 */
package com.welbera.interfaces.transportobject;

import static org.junit.Assert.assertEquals;

import com.welbera.interfaces.implement.Vi218;
import com.welbera.utils.DataParseUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ApduAndParsersTest {

	/** 一卡通指令帧: 超时, 长度, 卡座, 动作, AID, 指令头, Lc, Le, 文字, 蜂鸣, 语音 */
	@Test
	public void ocsCommandFrame() throws Exception {
		APDU apdu = APDU.getIncetanceForSendOCSCommond("00B09500", null, null, "1E", "00");
		// After the 0A30B146 prefix come timeout 0A, length 09, slot 00, action 03, AID length 00,
		// the header, Lc 00, Le 1E, then zeros for text, beep and voice.
		assertEquals("0A30B146" + "0A" + "09" + "00" + "03" + "00" + "00B09500" + "00" + "1E" + "00" + "00" + "00" + "00" + "00",
				apdu.generateCommand());
		assertEquals("执行失败, 还剩3次可试机会", APDU.apduErrorCode2Msg("63C6"));
		// an AID of 5 bytes: its length field and the frame length both count bytes
		apdu = new APDU("00", APDU.ACTION_SEND_COMMAND_FOR_SSC, null, null, null, null, null, "A000000333", "00B09500", null, null, "1E");
		// The 5-byte AID raises the length from 0x09 to 0x0E, and its own length byte reads 05.
		assertEquals("0A30B146" + "0A" + "0E" + "00" + "01" + "05" + "A000000333" + "00B09500" + "00" + "1E" + "00" + "00" + "00" + "00" + "00",
				apdu.generateCommand());
	}

	/** 55域: 两字节标签与长格式长度; 取值去掉标签与长度 */
	@Test
	public void f55TagsToValues() {
		// 9F10 uses a long-form length: 81 says one length byte follows, that byte is 02, so the
		// value is 0A0B.
		String f55 = "9F2608A1B2C3D4E5F60708" + "5F340101" + "9F1081" + "02" + "0A0B";
		Map<String, String> tlv = DataParseUtil.parseF55(f55);
		assertEquals("5F340101", tlv.get("5F34"));
		Map<String, String> values = Vi218.parseF55Vale(f55);
		assertEquals("A1B2C3D4E5F60708", values.get("9F26"));
		assertEquals("0A0B", values.get("9F10"));
		assertEquals("12.05", DataParseUtil.formatFromCentsToYuan("1205"));
	}
}
