package com.welbera.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.os.Looper;

import com.melvitix.base.DeviceOptCallBacks;
import com.melvitix.jsunion.common.peripheral.Task;
import com.nantian.element.peripherals.PeripheralsCallback;
import com.pelleza.cardpad.device.MitPeripheralEquipment;
import com.welbera.bank.interfaces.QZBankInterface;
import com.welbera.interfaces.implement.Vi218;
import com.welbera.peripheral.WelberaDeviceManagers;
import com.welbera.standin.Bonded;
import com.welbera.standin.EmvChipCard;
import com.welbera.standin.IdCard;
import com.welbera.standin.Vi218Pad;
import com.welbera.utils.Util;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/** Each bank face: a bank-card read reaches the host's callback, and a failure its error callback. */
@RunWith(RobolectricTestRunner.class)
public class BankFacesTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The chip card the pad holds at the start of every test; its pan is the card number each
	 * successful read must report.
	 */
	private final EmvChipCard card = new EmvChipCard("6214830000000053", "SUN/BA", "310228");
	private Vi218Pad pad;
	/**
	 * One-element slots that the callbacks fill, on whatever thread the interface delivers on;
	 * waitFor polls both of them.
	 */
	private final Object[] success = new Object[1];
	private final Object[] failure = new Object[1];

	@Before
	public void bondPad() {
		// Registers the pad under this name and address as a bonded device, so the interfaces
		// built in the tests find and connect to it.
		pad = Bonded.device("Vi218S-04", "00:21:80:00:00:04", new Vi218Pad());
		pad.insertCard(card);
		// Clears the Vi218 singleton's cancel flag before each test, because the gdnx and sccba
		// tests cancel reads on that same singleton.
		Vi218.getInstance(app).setCancel(false);
	}

	@After
	public void disconnect() {
		// Stops the shared Vi218 link after each test, so the next test connects afresh.
		Vi218.getInstance().stopdevice();
	}

	/**
	 * Despite its name this does not wait; it only empties both slots, so the next waitFor sees
	 * the next callback and not a leftover.
	 */
	private void await() throws InterruptedException {
		success[0] = null;
		failure[0] = null;
	}

	private Object waitFor(Object[] slot) throws InterruptedException {
		// At most 6000 rounds of idling the main looper and sleeping 5 ms, about 30 s, ending
		// early once either slot is filled. Posted callbacks run only during idle().
		for (int i = 0; i < 6000 && success[0] == null && failure[0] == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		// The assertion fails when the other slot filled instead, and its message shows that other
		// result; e.g. waitFor(success) after a failure reports the failure's JSON.
		assertNotNull(slot == success ? "expected success, failure: " + failure[0] : "expected failure, success: " + success[0], slot[0]);
		return slot[0];
	}

	private CilpInterface.CilpRetrunListener cilpListener() {
		return new CilpInterface.CilpRetrunListener() {
			public void onSuccess(JSONObject data) { success[0] = data; }
			public void onFailure(JSONObject data) { failure[0] = data; }
		};
	}

	@Test
	public void cilp() throws Exception {
		CilpInterface cilp = new CilpInterface(app);
		// The listener is registered before start(), so the read started by start() has somewhere
		// to deliver its result.
		cilp.getICCardInfo(cilpListener());
		cilp.start(CilpInterface.CRAD_SEARCH_IC);
		assertEquals(card.pan, ((JSONObject) waitFor(success)).getString("cardNo_IC"));
		await();
		// With the card swiped away the pad holds no card, so the same search now has to reach
		// onFailure.
		pad.swipeCard(null);
		cilp.start(CilpInterface.CRAD_SEARCH_IC);
		waitFor(failure);
	}

	@Test
	public void qz() throws Exception {
		QZBankInterface qz = new QZBankInterface(app);
		QZBankInterface.QZRetrunListener listener = new QZBankInterface.QZRetrunListener() {
			public void onSuccess(JSONObject data) { success[0] = data; }
			public void onFailure(JSONObject data) { failure[0] = data; }
		};
		qz.getBankCardInfo(listener);
		assertTrue(waitFor(success).toString().contains(card.pan));
		await();
		pad.swipeCard(null);
		qz.getBankCardInfo(listener);
		waitFor(failure);
	}

	@Test
	public void padOutside() throws Exception {
		PadOutsideDeivce device = new PadOutsideDeivce(app);
		Task.ICallback callback = new Task.ICallback() {
			public void onSucceed(String data) { success[0] = data; }
			public void onError(String error) { failure[0] = error; }
		};
		Task task = new Task(Task.Operate.READ_IC_CARD, null, null);
		task.setCallback(callback);
		device.addTask(task);
		// This interface hands its result over as JSON text, which is parsed here to read the card
		// number.
		assertEquals(card.pan, new JSONObject((String) waitFor(success)).getString("cardNo_IC"));
		await();
		pad.swipeCard(null);
		task = new Task(Task.Operate.READ_IC_CARD, null, null);
		task.setCallback(callback);
		device.addTask(task);
		waitFor(failure);
	}

	@Test
	public void deviceManagers() throws Exception {
		WelberaDeviceManagers managers = new WelberaDeviceManagers();
		DeviceOptCallBacks callBacks = new DeviceOptCallBacks() {
			public void onSucceed(Bundle bundle) { success[0] = bundle; }
			public void onError(Bundle bundle) { failure[0] = bundle; }
		};
		// The same card read that the cilp and qz tests make, but the result arrives as a Bundle
		// keyed BANK_CARD_NO, and a failure as one carrying ERROR_MSG.
		managers.readBankCard(app, callBacks, 1);
		assertEquals(card.pan, ((Bundle) waitFor(success)).getString("BANK_CARD_NO"));
		await();
		pad.swipeCard(null);
		managers.readBankCard(app, callBacks, 1);
		assertNotNull(((Bundle) waitFor(failure)).getString("ERROR_MSG"));
	}

	@Test
	public void pelleZa() throws Exception {
		com.pelleza.cardpad.device.PelleZaDeviceDriver driver = new com.pelleza.cardpad.device.PelleZaDeviceDriver(app);
		MitPeripheralEquipment.CilpRetrunListener listener = new MitPeripheralEquipment.CilpRetrunListener() {
			public void onSuccess(JSONObject data) { success[0] = data; }
			public void onFailure(JSONObject data) { failure[0] = data; }
		};
		driver.getICCardInfo(listener);
		assertTrue(waitFor(success).toString().contains(card.pan));
		await();
		// the unsupported screen answers the listener it is given
		driver.getHWScreen("", new MitPeripheralEquipment.CilpRetrunListener() {
			public void onSuccess(JSONObject data) { }
			public void onFailure(JSONObject data) { failure[0] = data; }
		});
		waitFor(failure);
	}

	@Test
	public void gdnx() throws Exception {
		GDNXBankInterface gdnx = new GDNXBankInterface(app);
		PeripheralsCallback callback = new PeripheralsCallback() {
			public void onSuccess(String json) { success[0] = json; }
			public void onError(String json) { failure[0] = json; }
		};
		gdnx.readCard("{\"head\":{\"ver\":\"1.0\",\"timeout\":20000},\"body\":{\"deviceName\":\"NtCardReader\",\"readData\":[\"track2\",\"chip\"]}}", callback);
		// 9F26 is the EMV tag for the application cryptogram, so its presence shows that the chip
		// was read and not just track 2.
		assertTrue(((String) waitFor(success)).contains("9F26"));
		// the 20000 ms of the request reach the pad as 20 seconds
		assertTrue(pad.received().contains("0A30010114"));
		await();
		pad.swipeCard(null);
		gdnx.readCard("{\"head\":{\"ver\":\"1.0\",\"timeout\":20000},\"body\":{\"deviceName\":\"NtCardReader\",\"readData\":[\"track2\"]}}", callback);
		assertTrue(((String) waitFor(failure)).contains("errorCode"));
		// a cancel ends a read that waits at the pad, long before its 30 s
		await();
		// From here the pad holds a read open while no card is present, instead of answering at
		// once.
		pad.holdWhenMissing();
		gdnx.readCard("{\"head\":{\"ver\":\"1.0\",\"timeout\":20000},\"body\":{\"deviceName\":\"NtCardReader\",\"readData\":[\"track2\"]}}", callback);
		// Gives the read 1.5 s to reach the pad before the cancel is sent; the clock starts after
		// this sleep.
		Thread.sleep(1500);
		long start = System.currentTimeMillis();
		final String[] cancelled = new String[1];
		gdnx.cancelRead("{\"head\":{\"ver\":\"1.0\",\"timeout\":20000},\"body\":{}}", new PeripheralsCallback() {
			public void onSuccess(String json) { cancelled[0] = json; }
			public void onError(String json) { cancelled[0] = json; }
		});
		waitFor(failure);
		// The failure must arrive within 10 s of the cancel, far below the 20 s timeout of the
		// request.
		assertTrue(System.currentTimeMillis() - start < 10000);
		// The cancel's own callback is awaited separately, for up to 2000 rounds of 5 ms, since it
		// is not one of the shared slots.
		for (int i = 0; i < 2000 && cancelled[0] == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		assertNotNull(cancelled[0]);
	}

	@Test
	public void gf() throws Exception {
		GFBankInterface gf = new GFBankInterface(app);
		GFBankInterface.ResultCallback callback = new GFBankInterface.ResultCallback() {
			public void onSuccess(JSONObject result) { success[0] = result; }
			public void onFailure(JSONObject result) { failure[0] = result; }
		};
		gf.getICCardInfo(1, "", "33", 20, callback);
		JSONObject read = (JSONObject) waitFor(success);
		assertEquals(card.pan, read.getString("cardNo_IC"));
		// the issuer's approving answer, as script text: the card approves
		String f55 = read.getString("F55");
		// Tag 9F26 followed by length byte 08 takes 6 hex characters; the next 16 hex characters
		// are the 8-byte cryptogram that pad.arpc answers.
		int at = f55.indexOf("9F2608") + 6;
		// The trailing 3030 is the hex of the ASCII text "00", the same bytes passed to pad.arpc.
		String script = "910A" + Util.bytesToHexString(pad.arpc(Util.hexStringToBytes(f55.substring(at, at + 16)), "00".getBytes())) + "3030";
		await();
		gf.writeScript(script.length(), script, 20, callback);
		waitFor(success);
		// After the script is written the card has recorded exactly one entry in its log.
		assertEquals(1, card.log.size());
		await();
		// The same read with 5 as first argument instead of 1 must end in onFailure.
		gf.getICCardInfo(5, "", "33", 20, callback);
		waitFor(failure);
		// APDU (older frame): power on, SELECT gives the card's response, power off
		await();
		gf.apdu("0A30B146140000", 20, callback);
		waitFor(success);
		await();
		gf.apdu("0A30B146" + "14" + "00" + "03" + "00" + "00A40400" + "08" + "00" + "A000000333010101", 20, callback);
		// Sends the same SELECT straight to the card, to get the answer the pad should relay.
		String fci = Util.bytesToHexString(card.exchange(Util.hexStringToBytes("00A4040008A000000333010101")));
		// The relayed result equals the card's answer without its last 4 hex characters, the two
		// status-word bytes.
		assertEquals(fci.substring(0, fci.length() - 4), ((JSONObject) waitFor(success)).getString("result"));
		await();
		gf.apdu("0A30B146140002", 20, callback);
		// The third frame yields an empty result string.
		assertEquals("", ((JSONObject) waitFor(success)).getString("result"));
		// built on a thread without a looper, the interface still delivers its callbacks
		final GFBankInterface[] built = new GFBankInterface[1];
		// This thread has no Looper and ends right after construction; join makes sure that
		// built[0] is set before it is used.
		Thread thread = new Thread(() -> built[0] = new GFBankInterface(app));
		thread.start();
		thread.join();
		await();
		built[0].getICCardInfo(1, "", "33", 20, callback);
		assertEquals(card.pan, ((JSONObject) waitFor(success)).getString("cardNo_IC"));
	}

	@Test
	public void sdnx() throws Exception {
		SDNXInterface sdnx = new SDNXInterface(app);
		SDNXInterface.CallbackContext callback = new SDNXInterface.CallbackContext() {
			public void onSuccess(String result) { success[0] = result; }
			public void onFailure(String result) { failure[0] = result; }
		};
		sdnx.readCard(1, 20, "0", callback);
		assertEquals(card.pan, new JSONObject((String) waitFor(success)).getString("cardNo"));
		await();
		pad.swipeCard(null);
		sdnx.readCard(1, 20, "0", callback);
		waitFor(failure);
	}

	@Test
	public void sccba() throws Exception {
		Sccba sccba = new Sccba();
		// A connect to the pad's bonded address; Sccba answers with string arrays whose first
		// element is "0" on success.
		String[] connect = sccba.SCCBA_Connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:21:80:00:00:04"));
		assertEquals("0", connect[0]);
		pad.swipeCard(card);
		String[] read = sccba.SCCBA_MsfRead("2", "20");
		assertEquals("0", read[0]);
		pad.swipeCard(null);
		// With no card swiped the magnetic read must report a code other than "0".
		assertTrue(!"0".equals(sccba.SCCBA_MsfRead("2", "20")[0]));
		// an ID read gives the holder's fields to the caller, not to the system log
		pad.layIdCard(IdCard.resident("钱七", '1', "01", "19880808", "成都市锦江区", "510104198808080011",
				"锦江分局", "20180808", "20380808"));
		String[] id = sccba.SCCBA_ReadIDFullInfo(new File(app.getCacheDir(), "id.png").getPath(), "20");
		// Element 6 of the answer carries the ID number, which may be padded with spaces, hence
		// trim.
		assertEquals("510104198808080011", id[6].trim());
		// Every line logged during the test is checked for the ID number, so no log call in the
		// read path may print it.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.msg, String.valueOf(item.msg).contains("510104198808080011"));
		}
		// a cancel from another thread ends a read that waits at the pad; each keeps its own answer
		pad.holdWhenMissing();
		final String[][] waiting = new String[1][];
		// The read blocks on this thread, because the pad holds it while no card is present; the
		// main thread cancels it 1.5 s later.
		Thread reader = new Thread(() -> waiting[0] = sccba.SCCBA_MsfRead("2", "20"));
		reader.start();
		Thread.sleep(1500);
		// The cancel itself reports success as a one-element array {"0"}.
		assertArrayEquals(new String[] {"0"}, sccba.SCCBA_cancel());
		// Waits at most 10 s; waiting[0] is null if the read has not returned by then.
		reader.join(10000);
		assertTrue(!"0".equals(waiting[0][0]));
		// SM4 main key, a work key enciphered under it, then a PIN block enciphered under the work key
		byte[] mainKey = Util.hexStringToBytes("0123456789ABCDEFFEDCBA9876543210");
		byte[] workKey = Util.hexStringToBytes("00112233445566778899AABBCCDDEEFF");
		// The last argument is the check value: 16 zero bytes enciphered under the main key.
		assertEquals(0, sccba.SCCBA_UpdateMKey(1, 16, Util.bytesToHexString(mainKey), Util.bytesToHexString(sm4(mainKey, new byte[16], true))));
		// The work key goes enciphered under the main key, followed by its own check value, 16
		// zero bytes enciphered under the work key.
		assertEquals(0, sccba.SCCBA_DownLoadWKey(1, 2, 16, Util.bytesToHexString(sm4(mainKey, workKey, true)),
				Util.bytesToHexString(sm4(workKey, new byte[16], true))));
		pad.typePin("123456");
		String[] pin = sccba.SCCBA_ReadPin(5, 1, 6, "", 1, "20");
		assertEquals("0", pin[0]);
		// The deciphered first 8 bytes must be 06, the PIN length, then the six digits, then F
		// padding.
		assertEquals("06123456FFFFFFFF", Util.bytesToHexString(sm4(workKey, Util.hexStringToBytes(pin[1]), false)).substring(0, 16));
	}

	/**
	 * Runs SM4 in ECB mode one 16-byte block at a time with no padding; a data length that is not
	 * a multiple of 16 makes the last processBlock call throw.
	 */
	private static byte[] sm4(byte[] key, byte[] data, boolean encrypt) {
		SM4Engine engine = new SM4Engine();
		engine.init(encrypt, new KeyParameter(key));
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i += 16) {
			engine.processBlock(data, i, out, i);
		}
		return out;
	}
}
