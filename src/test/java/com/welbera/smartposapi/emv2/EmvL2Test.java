package com.welbera.smartposapi.emv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.beltavex.f6api.F6DeviceObj;
import com.welbera.middleware.emvl2lib.EmvCallbackGetPinResult;
import com.welbera.middleware.emvl2lib.EmvRiskManageResult;
import com.welbera.middleware.emvl2lib.EmvStartProcessParam;
import com.welbera.middleware.tlv.Tlv;
import com.welbera.standin.EmvChipCard;
import com.welbera.standin.F6Dispenser;
import com.welbera.standin.StandInDevice;
import com.welbera.utils.base.ByteUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class EmvL2Test {
	private static final String MAC = "00:15:83:00:F6:02";
	private final Application app = RuntimeEnvironment.getApplication();
	private EmvChipCard card;
	private EmvL2 emv;
	/**
	 * Set from the callback when a PAN confirm is left unanswered. It is atomic because the test
	 * thread reads it.
	 */
	private final AtomicBoolean panLeftUnanswered = new AtomicBoolean();

	@Before
	public void dispenseCard() throws Exception {
		F6Dispenser dispenser = new F6Dispenser(5, 5);
		StandInDevice.register(MAC, dispenser);
		F6DeviceObj.instance.connectBLE(app, MAC);
		F6DeviceObj.instance.getCardState();
		F6DeviceObj.instance.dispense();
		card = dispenser.cardInMachine();
		emv = EmvL2.getInstance(app, app.getPackageName());
	}

	/**
	 * Builds start parameters with the given amount and a fixed date, time and currency code.
	 */
	private static EmvStartProcessParam param(long amount) {
		EmvStartProcessParam p = new EmvStartProcessParam();
		p.mTransAmt = amount;
		p.mTransDate = ByteUtil.parseByteArray("261212");
		p.mTransTime = ByteUtil.parseByteArray("120000");
		p.mTransCurrCode = ByteUtil.parseByteArray("0156");
		return p;
	}

	/** Starts an async process whose cardholder confirms the PAN or not, and answers ec to electronic cash. */
	private AtomicInteger startAsync(EmvStartProcessParam param, final boolean confirmPan, final int ec) {
		// MIN_VALUE marks that no result has arrived; await polls until any other value appears.
		final AtomicInteger result = new AtomicInteger(Integer.MIN_VALUE);
		emv.startProcess(param, new AsyncEmvCallback() {
			public void processResult(int resultCode) { result.set(resultCode); }
			public void panConfirm(byte[] pan, EmvL2.PanConfirmHandler h) {
				if (confirmPan) {
					h.onPanConfirm(0);
				} else {
					// Leaving the handler unanswered keeps this process waiting, which the test of
					// a new process ending a waiting one depends on.
					panLeftUnanswered.set(true);
				}
			}
			public void getPin(int type, int retryTimes, EmvL2.GetPinHandler h) { h.onGetPin(0, new byte[8]); }
			public void issuerReference(byte[] pan, EmvL2.IssuerReferenceHandler h) { h.onIssuerReference(0); }
			public void accountTypeSelect(EmvL2.AccountTypeSelectHandler h) { h.onAccountType(1); }
			public void certConfirm(byte[] t, byte[] n, EmvL2.CertConfirmHandler h) { h.onCertConfirm(1); }
			public void aidSelect(String[] aids, EmvL2.AidSelectHandler h) { h.onAidSelect(0); }
			public void lcdMsg(byte[] t, byte[] m, boolean yn, int to, EmvL2.LcdMsgHandler h) { h.onLcdMsg(1); }
			public void termRiskManager(byte[] pan, int sn, EmvL2.TermRiskManageHandler h) { h.onTermRiskManager(0, 0); }
			public void confirmEC(EmvL2.ConfirmEcHandler h) {
				h.onConfirmEc(ec);
				// a second tap on the same answer
				h.onConfirmEc(ec);
			}
		});
		return result;
	}

	private static int await(AtomicInteger result) throws InterruptedException {
		// Up to 2000 passes of 10 ms, about 20 seconds. A run that never ends returns MIN_VALUE
		// and fails the caller's assert.
		for (int i = 0; i < 2000 && result.get() == Integer.MIN_VALUE; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return result.get();
	}

	private int runAsync(long amount) throws InterruptedException {
		// Confirms the PAN and answers 0 to electronic cash.
		return await(startAsync(param(amount), true, 0));
	}

	private String tag(String tagHex) {
		Tlv tlv = new Tlv();
		// The request is a tag-only list and the reply is TLV, so the value is found by the tag's
		// number, e.g. 9F36 parsed as hex 0x9F36. find gives null for a tag the kernel did not
		// return, which throws here.
		tlv.parse(emv.getTLVData(ByteUtil.parseByteArray(tagHex)));
		return ByteUtil.toHexString(tlv.find(Integer.parseInt(tagHex, 16)).getValue());
	}

	/** 异步: 小额在最低限额内脱机批准, 之后从内核取回卡片的数据 */
	@Test
	public void asyncProcessApprovesOfflineAndKeepsCardData() throws Exception {
		assertEquals(0, runAsync(2));
		// Removing F drops the padding after the PAN.
		assertEquals(card.pan, tag("5A").replace("F", ""));
		// Track 2 equivalent data: the PAN, the D separator, then the start of the card's expiry.
		assertTrue(tag("57").startsWith(card.pan + "D3012"));
		assertEquals("40", tag("9F27"));
		// The amount 2 written as twelve BCD digits.
		assertEquals("000000000002", tag("9F02"));
		String atc = tag("9F36");
		// getTag's reply has three bytes before the value, which substring(6) skips.
		assertEquals(atc, ByteUtil.toHexString(emv.getTag(ByteUtil.parseByteArray("9F36"), 0)).substring(6));
	}

	/** 异步联机: 超过最低限额要求联机, 发卡行应答 (ARPC) 交给内核后批准; 没有ARPC则拒绝 */
	@Test
	public void onlineAnswerReachesTheCardThroughTwiceAuthorization() throws Exception {
		// Result 3 means the kernel asks to go online for this amount.
		assertEquals(3, runAsync(50000));
		byte[] arqc = ByteUtil.parseByteArray(tag("9F26"));
		String arpc = ByteUtil.toHexString(card.arpc(arqc, "00".getBytes())) + "3030";
		TwiceAuthorResult r = emv.twiceAuthorization("00", "910A" + arpc);
		assertEquals("00", r.getStatus());
		assertEquals("40", tag("9F27"));

		F6DeviceObj.instance.cpuPowerOff();
		assertEquals(3, runAsync(50000));
		// This time only the response code goes in, and status FF with 9F27 00 marks the decline.
		assertEquals("FF", emv.twiceAuthorization("00", "").getStatus());
		assertEquals("00", tag("9F27"));
	}

	/** 异步: 持卡人不用电子现金时内核得到这个选择; 同一回答点两次不出错 */
	@Test
	public void declinedElectronicCashReachesTheKernel() throws Exception {
		EmvStartProcessParam p = param(2);
		// With EC support on, confirmEC is asked. The answer 1 declines electronic cash, and 9F7A
		// then reads 00.
		p.mIsSupportEC = true;
		assertEquals(0, await(startAsync(p, true, 1)));
		assertEquals("00", tag("9F7A"));
	}

	/** 异步: 上一笔还在等持卡人时开始的新交易, 结束上一笔并得到自己的结果 */
	@Test
	public void newAsyncProcessEndsTheWaitingOneAndGetsItsOwnResult() throws Exception {
		AtomicInteger first = startAsync(param(2), false, 0);
		// Waits until the first process has reached the PAN question before starting the second.
		for (int i = 0; i < 2000 && !panLeftUnanswered.get(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(0, runAsync(2));
		// The ended first process reports -2, while the second gets its own 0.
		assertEquals(-2, first.get());
	}

	/** 同步: 回调在内核线程上阻塞回答, 联机结果经 onOnlineProc 交给内核 */
	@Test
	public void syncProcessAsksForTheOnlineResult() {
		final AtomicInteger result = new AtomicInteger(Integer.MIN_VALUE);
		// The synchronous callback returns its answers directly. result is read right after
		// startProcess with no polling, so the test relies on processResult having run before
		// startProcess returns.
		emv.startProcess(param(50000), new SyncEmvCallback() {
			public void processResult(int resultCode) { result.set(resultCode); }
			public EmvOnlineResult onOnlineProc() {
				// The ARPC is built from the cryptogram read out of the kernel while the process
				// is still running.
				byte[] arpc = card.arpc(ByteUtil.parseByteArray(tag("9F26")), "00".getBytes());
				EmvOnlineResult online = new EmvOnlineResult();
				online.setResultCode(0);
				online.setField55(ByteUtil.parseByteArray("910A" + ByteUtil.toHexString(arpc) + "3030"));
				return online;
			}
			public EmvCallbackGetPinResult getPin(int type, int retryTimes) { return new EmvCallbackGetPinResult(0, new byte[8]); }
			public int issuerReference(byte[] pan) { return 0; }
			public int accountTypeSelect() { return 1; }
			public int certConfirm(byte[] t, byte[] n) { return 1; }
			public int aidSelect(String[] aids) { return 0; }
			public int lcdMsg(byte[] t, byte[] m, boolean yn, int to) { return 1; }
			public EmvRiskManageResult termRiskManager(byte[] pan, int sn) { return new EmvRiskManageResult(0, 0); }
			public int panCofirm(byte[] pan) { return 0; }
			public int confirmEC() { return 0; }
		});
		assertEquals(0, result.get());
	}
}
