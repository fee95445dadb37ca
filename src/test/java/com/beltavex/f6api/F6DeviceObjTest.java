package com.beltavex.f6api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.welbera.standin.F6Dispenser;
import com.welbera.standin.StandInDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.OutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class F6DeviceObjTest {
	private static final String MAC = "00:15:83:00:F6:01";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A static shared instance rather than a fresh object for each test.
	 */
	private final F6DeviceObj f6 = F6DeviceObj.instance;

	@Before
	public void bond() {
		// Grants the Bluetooth connect permission on the shadow app before any Bluetooth call.
		shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT");
		// The shadow device is named "SYDCM-F6", which getBluetoothName is later expected to
		// return.
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
		((ShadowBluetoothDevice) shadowOf(device)).setName("SYDCM-F6");
	}

	private F6Dispenser connectBluetooth(int supply, int retainCapacity) throws F6Error {
		F6Dispenser dispenser = new F6Dispenser(supply, retainCapacity);
		// Registration comes before connectBLE so the connection reaches this dispenser.
		StandInDevice.register(MAC, dispenser);
		f6.connectBLE(app, MAC);
		// A first getCardState runs right after connecting, before the test's own commands.
		f6.getCardState();
		return dispenser;
	}

	/** 蓝牙: 复位, 状态, 发卡, 读磁道, 芯片上电和APDU, 退卡, 收卡 */
	@Test
	public void dispenseReadAndRetainOverBluetooth() throws Exception {
		// Ten supply cards are expected to read as High, and an empty retain bin of capacity 5 as
		// Empty.
		F6Dispenser dispenser = connectBluetooth(10, 5);
		assertEquals(F6Dispenser.FIRMWARE, f6.reset(F6ResetAction.ResetNoAction));
		assertEquals("SYDCM-F6", f6.getBluetoothName());
		assertEquals(F6SupplyBinState.High, f6.getSuppBinState());
		assertEquals(F6RetainBinState.Empty, f6.getRetainBinState());
		assertEquals(F6CardState.NotPresent, f6.getCardState());

		f6.dispense();
		// Dispensing draws one card from supply, so 10 becomes 9.
		assertEquals(9, dispenser.cardsInSupply());
		List<F6TrackInfo> tracks = f6.readTracks();
		// The track list is zero-based: index 1 is track 2, which has data, and index 2 is track
		// 3, which has none.
		assertEquals(F6TrackState.DataOk, tracks.get(1).state);
		assertEquals(dispenser.cardInMachine().track2(), tracks.get(1).data);
		assertEquals(F6TrackState.NoData, tracks.get(2).state);

		assertTrue(f6.cpuPowerOn().length > 0);
		// Exchanges one APDU with timeout 30000, then checks that the second-to-last reply byte,
		// the first status byte, is 0x90.
		byte[] fci = f6.cpuChipIo(com.welbera.utils.base.ByteUtil.parseByteArray("00A404000E315041592E5359532E444446303100"), 30000);
		assertEquals(0x90, fci[fci.length - 2] & 0xFF);
		// After chip I/O the card is reported at the IC position.
		assertEquals(F6CardState.CardAtICCPos, f6.getCardState());

		f6.eject();
		// Eject leaves the card at the front position, still present.
		assertEquals(F6CardState.CardAtFrontPos, f6.getCardState());
		// a reset with intake takes the card at the front back in; it is not retained
		f6.reset(F6ResetAction.ResetIntake);
		assertEquals(F6CardState.CardAtReadPos, f6.getCardState());
		assertEquals(0, dispenser.cardsRetained());
		// Retain moves the card to the bin, and one card in a bin of capacity 5 reads NotFull.
		f6.retain();
		assertEquals(1, dispenser.cardsRetained());
		assertEquals(F6RetainBinState.NotFull, f6.getRetainBinState());
		f6.disconnect();
	}

	/** Wi-Fi: 同样的命令走 TCP */
	@Test
	public void dispenseAndReadOverWifi() throws Exception {
		F6Dispenser dispenser = new F6Dispenser(3, 5);
		// Port 0 lets the dispenser bind any free port, which listen returns for the client to
		// use.
		int port = dispenser.listen(0);
		f6.connectWIFI(app, "127.0.0.1", port);
		f6.getCardState();
		// Three supply cards read as Low here, against High for ten in the Bluetooth test.
		assertEquals(F6SupplyBinState.Low, f6.getSuppBinState());
		f6.dispense();
		assertEquals(dispenser.cardInMachine().track1(), f6.readTracks().get(0).data);
		f6.retain();
		// After retain, no card is present.
		assertEquals(F6CardState.NotPresent, f6.getCardState());
		f6.disconnect();
	}

	/** 'N' 应答按固件错误码映射: 发卡箱空, 无卡退卡, 回收箱满, 机内有卡再发卡 */
	@Test
	public void deviceRefusalsBecomeTheirErrors() throws Exception {
		// One supply card and retain capacity 1. Eject before dispense fails with
		// E_CARD_NOT_PRESENT. A second dispense with the card still inside fails with
		// E_CARD_PRESENT. After the card is retained, supply reads Empty and dispense fails with
		// E_SUPPLY_BIN_EMPTY.
		connectBluetooth(1, 1);
		expect(F6Error.E_CARD_NOT_PRESENT, new Command() { public void run() throws F6Error { f6.eject(); } });
		f6.dispense();
		expect(F6Error.E_CARD_PRESENT, new Command() { public void run() throws F6Error { f6.dispense(); } });
		f6.retain();
		assertEquals(F6SupplyBinState.Empty, f6.getSuppBinState());
		expect(F6Error.E_SUPPLY_BIN_EMPTY, new Command() { public void run() throws F6Error { f6.dispense(); } });
		f6.disconnect();
	}

	/** 帧规则: 设备不应答时超时, 校验错的应答为通信错误 */
	@Test
	public void silentDeviceTimesOutAndBadBccIsCommunicationError() throws Exception {
		// This device accepts every byte and never writes back, so the command must end in
		// E_TIMEOUT.
		StandInDevice.register(MAC, new StandInDevice() {
			@Override
			protected int consume(byte[] buf, int len, OutputStream toHost) {
				// Returning len marks all received bytes as consumed.
				return len;
			}
		});
		f6.connectBLE(app, MAC);
		expect(F6Error.E_TIMEOUT, new Command() { public void run() throws F6Error { f6.getCardState(); } });

		// Registering again under the same MAC and reconnecting swaps in a second device.
		StandInDevice.register(MAC, new StandInDevice() {
			@Override
			protected int consume(byte[] buf, int len, OutputStream toHost) throws java.io.IOException {
				// When the first byte is 0x05, it answers with a framed reply whose final check
				// byte is 00, which the test expects to be rejected as E_COMMUNICATION. Any other
				// input gets a single 0x06 byte.
				if (buf[0] == 0x05) {
					toHost.write(new byte[] {0x02, 0x00, 0x04, 'P', '1', '0', '5', 0x03, 0x00});
				} else {
					toHost.write(0x06);
				}
				return len;
			}
		});
		f6.connectBLE(app, MAC);
		expect(F6Error.E_COMMUNICATION, new Command() { public void run() throws F6Error { f6.getCardState(); } });
		f6.disconnect();
	}

	private interface Command {
		void run() throws F6Error;
	}

	/**
	 * Passes only if the command throws F6Error with this code. Returning normally fails the test,
	 * and any unchecked exception propagates.
	 */
	private static void expect(int code, Command command) {
		try {
			command.run();
			fail("expected F6Error " + code);
		} catch (F6Error e) {
			assertEquals(code, e.code);
		}
	}
}
