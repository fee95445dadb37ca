package com.welbera.component.transmission.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.welbera.component.transmission.exception.InstructionException;
import com.welbera.component.transmission.exception.MustUpdateDeviceProgramException;
import com.welbera.component.transmission.exception.TransmissionException;
import com.welbera.component.transmission.impl.encryptanddecrypt.EncryptAndDecryptForUnencrypted;
import com.welbera.component.transmission.impl.encryptanddecrypt.EncryptAndDecryptForVi228;
import com.welbera.component.transmission.impl.instruction.Instruction7E25;
import com.welbera.component.transmission.impl.instruction.Instruction7E25SimulationDevice;
import com.welbera.component.transmission.impl.instruction.Instruction7E25Vi528;
import com.welbera.component.transmission.util.ByteUtil;
import com.welbera.component.transmission.util.LrcUtil;
import com.welbera.standin.Pad7E25;
import com.welbera.standin.StandInDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BluetoothControllerTest {
	/**
	 * The Robolectric application, passed both to the shadow permission call and to each
	 * controller.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Every call reuses one address, so a later call re-registers that address with a new pad and
	 * renames the device.
	 */
	private BluetoothController connect(String name, Pad7E25 pad) throws TransmissionException {
		shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT");
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice("00:7E:25:00:00:01");
		((ShadowBluetoothDevice) shadowOf(device)).setName(name);
		// This device is the only bonded one in the shadow adapter.
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		// The pad is registered under the device address before startConnect runs.
		StandInDevice.register(device.getAddress(), pad);
		BluetoothController controller = new BluetoothController(app);
		// If startConnect returns false, the calling test fails here.
		assertTrue(controller.startConnect());
		return controller;
	}

	/** 不加密的 Vi528: 连接(版本满足), 写入后读回 */
	@Test
	public void unencryptedPadConnectsAndAnswers() throws Exception {
		BluetoothController controller = connect("Vi528-01", new Pad7E25(false, "1.2"));
		// The version string "1.2" is expected back as the int array {1, 2}.
		assertArrayEquals(new int[] {1, 2}, controller.getConnectInfo().getDeviceAppVersion());
		// Writes A1B2C3 with command 7E2510, then reads it back with 7E2511.
		controller.sendMessage(new Instruction7E25Vi528("7E2510", "A1B2C3"), 5);
		byte[] reply = controller.sendMessage(new Instruction7E25Vi528("7E2511", ""), 5);
		// Only the first 18 hex characters are compared: the header, then LEN 04, which is the 3
		// data bytes plus 1, then the data. The trailing check byte is left out.
		assertEquals("7E25110000" + "04A1B2C3", ByteUtil.toHexString(reply).substring(0, 18));
		assertTrue(controller.stopConnect());
		assertFalse(controller.isConnect());
		try {
			// After stopConnect, isConnect is false and a send must throw TransmissionException.
			controller.sendMessage(new Instruction7E25Vi528("7E2511", ""), 5);
			fail();
		} catch (TransmissionException expected) {
		}
	}

	/** 加密的 Vi228: 3DES 传输加密往返, 多包应答去掉每包的补位 */
	@Test
	public void encryptedPadRoundTrip() throws Exception {
		BluetoothController controller = connect("Vi228-01", new Pad7E25(true, "2.0.1"));
		// An encrypted pad named Vi228 gets the Vi228 encrypt-and-decrypt strategy.
		assertTrue(controller.getConnectInfo().getEncryptAndDecrypt() instanceof EncryptAndDecryptForVi228);
		assertArrayEquals(new int[] {2, 0, 1}, controller.getConnectInfo().getDeviceAppVersion());
		controller.sendMessage(new Instruction7E25("7E2510", "0102030405060708090A"), 5);
		// The raw reply goes through unPack on a fresh Instruction7E25, so only the data field is
		// compared.
		byte[] reply = new Instruction7E25(new byte[0]).unPack(controller.sendMessage(new Instruction7E25("7E2511", ""), 5));
		assertEquals("0102030405060708090A", ByteUtil.toHexString(reply));
		String data = "";
		// Builds 40 bytes, 00 through 27 hex, which is 80 hex characters.
		for (int i = 0; i < 40; i++) {
			data += String.format("%02X", i);
		}
		controller.sendMessage(new Instruction7E25("7E2510", data), 5);
		// With retransmission support on, the packets of command 7E2512 come back joined and equal
		// to the 40 bytes written.
		byte[] all = controller.sendMessageSupportRetransmission(new Instruction7E25("7E2512", ""), 5, true);
		assertEquals(data, ByteUtil.toHexString(all));
		controller.stopConnect();
	}

	/** 版本门槛: 低于 config.xml 的最低版本时拒绝 */
	@Test
	public void oldFirmwareMustBeUpdated() throws Exception {
		try {
			// Version 0.9 is below the minimum of 1.0, so connect throws before a controller is
			// returned.
			connect("Vi528-02", new Pad7E25(false, "0.9"));
			fail();
		} catch (MustUpdateDeviceProgramException e) {
			// The exception's bundle carries both the device version and the minimum version under
			// these keys.
			assertEquals("0.9", e.getBundle().getString("deviceAppVersion"));
			assertEquals("1.0", e.getBundle().getString("minVersion"));
		}
	}

	/** 多包应答丢一包时请求重传, 得到完整数据 */
	@Test
	public void lostPacketIsRetransmitted() throws Exception {
		Pad7E25 pad = new Pad7E25(false, "1.2");
		BluetoothController controller = connect("Vi528-03", pad);
		StringBuilder data = new StringBuilder();
		for (int i = 0; i < 40; i++) {
			data.append(String.format("%02X", i));
		}
		controller.sendMessage(new Instruction7E25Vi528("7E2510", data.toString()), 5);
		// losePacket(2) is set before the multi-packet read, so one packet of the reply goes
		// missing.
		pad.losePacket(2);
		byte[] all = controller.sendMessageSupportRetransmission(new Instruction7E25Vi528("7E2512", ""), 5, true);
		assertEquals(data.toString(), ByteUtil.toHexString(all));
		controller.stopConnect();
	}

	/** 取消正在等待应答的任务; 设备的错误ACK成为异常信息 */
	@Test
	public void cancelAndErrorAck() throws Exception {
		final BluetoothController controller = connect("Vi528-04", new Pad7E25(false, "1.2"));
		// A second thread calls cancelTask after 300 ms, while sendMessage with timeout 10 is
		// still waiting for 7E2513.
		new Thread() {
			public void run() {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}
				controller.cancelTask();
			}
		}.start();
		try {
			controller.sendMessage(new Instruction7E25Vi528("7E2513", ""), 10);
			fail();
		} catch (TransmissionException e) {
			// The cancelled wait ends as TransmissionException with this message.
			assertEquals("取消操作", e.getMessage());
		}
		// startTask is called after the cancel and before sending again.
		controller.startTask();
		try {
			controller.sendMessage(new Instruction7E25Vi528("7E2577", ""), 5);
			fail();
		} catch (TransmissionException e) {
			// The pad answers command 7E2577 with an error ACK, whose code appears as 0x12 in the
			// exception message.
			assertEquals("指令错误!(code:0x12)", e.getMessage());
		}
		controller.stopConnect();
	}

	/** 帧规则: LEN = 数据域 + 1, LRC 为之前所有字节的异或; 只收到包头时从包头起等待后续数据 */
	@Test
	public void frameLengthAndLrc() throws Exception {
		// Worked frame: header 7E2549, LEN 0002 for one data byte plus 1, data 05, and LRC 15. The
		// LRC comes from 7E^25=5B, ^49=12, ^00=12, ^02=10, ^05=15.
		assertEquals("7E2549000205" + "15", ByteUtil.toHexString(new Instruction7E25("7E2549", "05").pack()));
		try {
			// These five bytes are too short to read the length and data, so the call throws
			// LACK_OF_LENGTH with start index 0.
			new Instruction7E25(new byte[0]).getPacketIndex(ByteUtil.parseBytes("7E25110000"), 0);
			fail();
		} catch (InstructionException e) {
			assertEquals(InstructionException.Type.LACK_OF_LENGTH, e.getType());
			assertEquals(0, e.getStartSubscriptIndex());
		}
		// the simulated device's packets keep their header and data through encryption and decryption
		Instruction7E25SimulationDevice simulation = new Instruction7E25SimulationDevice("7E2510", "0102");
		String packet = ByteUtil.toHexString(simulation.pack());
		// With the unencrypted strategy, packEncrypt yields the same bytes as pack.
		assertEquals(packet, ByteUtil.toHexString(simulation.packEncrypt(new EncryptAndDecryptForUnencrypted())));
		// LEN 0003 covers the 2 data bytes plus 1. The LRC over all preceding bytes is then
		// appended.
		String reply = "7E2510000003" + "0102";
		reply += ByteUtil.toHexString(new byte[] {LrcUtil.calcLRC(ByteUtil.parseBytes(reply))});
		// Decrypting with the unencrypted strategy returns the full packet unchanged.
		assertEquals(reply, ByteUtil.toHexString(simulation.decriptPacket(ByteUtil.parseBytes(reply), new EncryptAndDecryptForUnencrypted())));
	}
}
