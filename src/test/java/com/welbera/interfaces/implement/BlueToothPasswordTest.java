package com.welbera.interfaces.implement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.welbera.password.BluetoothPasswordOperation;
import com.welbera.password.PasswordOperationFactory;
import com.welbera.standin.Bonded;
import com.welbera.standin.EmvChipCard;
import com.welbera.standin.Vi218Pad;
import com.welbera.utils.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BlueToothPasswordTest {

	/** 密码键盘直接使用: 版本号决定新协议, 读卡与读密码; 名称未知的已配对设备被跳过; 断开后的卡片指令得到失败码 */
	@Test
	public void passwordOperationReadsCardAndPin() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice("00:21:80:00:00:FF")));
		Vi218Pad pad = Bonded.device("Vi218S-02", "00:21:80:00:00:02", new Vi218Pad());
		BluetoothPasswordOperation operation = PasswordOperationFactory.createOpration(RuntimeEnvironment.getApplication(), 1);
		((BlueToothPassword) operation).setCancer(false);
		assertTrue(operation.openBlue());
		// The version read from the pad during openBlue is what selects the newer protocol.
		assertEquals(Vi218Pad.VERSION, ((BlueToothPassword) operation).getVersion_vi218());
		EmvChipCard card = new EmvChipCard("6214830000000020", "WANG/WU", "281130");
		pad.swipeCard(card);
		assertTrue(operation.getBlueActNo("0A3001010A", null).startsWith(card.pan + "|0000|"));
		pad.typePin("2468");
		assertEquals("2468", operation.getpwd("0A3002011404"));
		operation.stopdevice();
		// Once stopdevice has closed the link, card commands come back as fail:5.
		assertEquals("fail:5", ((BlueToothPassword) operation).open0015());
		assertEquals("fail:5", ((BlueToothPassword) operation).getRandom());
	}

	/** 新协议下 LEN: 指令号小于0x30为BCD, 否则为二进制; LRC 为 LEN 至 ETX 的异或 */
	@Test
	public void lengthIsBcdBelowCommand30AndBinaryAbove() {
		BlueToothPassword pad = BlueToothPassword.getInstance(RuntimeEnvironment.getApplication());
		pad.setVersion_vi218(Vi218Pad.VERSION);
		byte[] body = new byte[18];
		body[0] = 0x0A;
		body[1] = 0x30;
		body[2] = 0x02;
		// Hex characters 2 to 5 are the two LEN bytes after the first frame byte. With body[2] =
		// 0x02, below 0x30, the 18 body bytes are written as BCD 0018.
		assertEquals("0018", Util.bytesToHexString(pad.packSendBuf(body)).substring(2, 6));
		body[2] = (byte) 0xB1;
		byte[] frame = pad.packSendBuf(body);
		// With 0xB1 the same 18 bytes are written in binary, as 0x0012.
		assertEquals("0012", Util.bytesToHexString(frame).substring(2, 6));
		byte lrc = 0;
		// XOR of every byte from index 1, the LEN, through the byte before the last one, which
		// holds the LRC.
		for (int i = 1; i < frame.length - 1; i++) {
			lrc ^= frame[i];
		}
		assertEquals(lrc, frame[frame.length - 1]);
	}
}
