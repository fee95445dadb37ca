package com.welbera.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import com.beltavex.f6api.F6CardState;
import com.beltavex.f6api.F6Error;
import com.melvitix.jsunion.common.peripheral.BankCardDetailBean;
import com.melvitix.jsunion.common.peripheral.BankCardInfoBean;
import com.melvitix.jsunion.common.peripheral.IdentityInfoBean;
import com.melvitix.jsunion.common.peripheral.Task;
import com.melvitix.jsunion.common.peripheral.Task.Operate;
import com.welbera.interfaces.implement.Vi218;
import com.welbera.interfaces.param.KeyParam;
import com.welbera.interfaces.param.MapParam;
import com.welbera.interfaces.param.TextParam;
import com.welbera.standin.Bonded;
import com.welbera.standin.EmvChipCard;
import com.welbera.standin.F6Dispenser;
import com.welbera.standin.IdCard;
import com.welbera.standin.PrinterDevice;
import com.welbera.standin.TransitCard;
import com.welbera.interfaces.param.ETCParam;
import com.welbera.interfaces.param.OneCardSolutionParam;
import com.welbera.utils.Util;
import com.welbera.standin.Vi218Pad;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class WelberaPeripheralTest {
	private Vi218Pad pad;
	private F6Dispenser dispenser;
	private PrinterDevice printer;
	private WelberaPeripheral peripheral;
	/**
	 * The chip card that the bank-card and issuer tests insert; its pan is the number each read
	 * must report.
	 */
	private final EmvChipCard card = new EmvChipCard("6214830000000038", "ZHAO/LIU", "291031");

	@Before
	public void bondDevices() {
		// Nulls the static printer instance, so the first print in a test builds a new one against
		// the printer bonded below rather than one from an earlier test.
		ReflectionHelpers.setStaticField(com.welbera.printer.BluetoothPrinter.class, "mBluetoothPrinter", null);
		pad = Bonded.device("Vi218S-03", "00:21:80:00:00:03", new Vi218Pad());
		dispenser = Bonded.device("SYDCM-F6", "00:15:83:00:F6:03", new F6Dispenser(5, 5));
		printer = Bonded.device("VMP02-B", "00:50:50:00:00:03", new PrinterDevice());
		// Built after all three devices are bonded, so it can find each of them.
		peripheral = new WelberaPeripheral(RuntimeEnvironment.getApplication());
	}

	@After
	public void disconnect() {
		// Stops the shared Vi218 link after each test, so the next test connects afresh.
		Vi218.getInstance().stopdevice();
	}

	/** Queues the task and idles the main looper until its result arrives; "ok" tells success from error. */
	private Bundle run(Task task) throws InterruptedException {
		final Bundle[] result = new Bundle[1];
		// Success and error both fill the same slot; the "ok" flag is the only thing that tells
		// them apart in the returned Bundle.
		task.setISucceedCallback(b -> { b.putBoolean("ok", true); result[0] = b; });
		task.setIErrorCallback(b -> { b.putBoolean("ok", false); result[0] = b; });
		peripheral.addTask(task);
		// At most 6000 rounds of 5 ms, about 30 s; callbacks posted to the main looper run only
		// during idle().
		for (int i = 0; i < 6000 && result[0] == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		assertNotNull("no result for " + task.operate, result[0]);
		return result[0];
	}

	private Bundle run(Operate operate) throws InterruptedException {
		return run(new Task(operate, null, null));
	}

	/** 1. 连接、状态、断开 */
	@Test
	public void connectCheckAndStop() throws Exception {
		// The connect must find the Vi218 pad among the bonded devices; the address and name
		// asserted next are the ones it was bonded under.
		assertEquals("0000", run(Operate.CONNECT_DEVICE).getString("retcode"));
		assertTrue(peripheral.checkConnect());
		assertEquals("00:21:80:00:00:03", peripheral.getDeviceAddr());
		assertEquals("Vi218S-03", Vi218.getInstance().getConnectedDeviceName());
		peripheral.stopConnect();
		assertFalse(peripheral.isConnected());
	}

	/** 2. 读银行卡: IC卡, 磁条卡, 无卡 */
	@Test
	public void bankCards() throws Exception {
		pad.insertCard(card);
		Bundle ic = run(Operate.READ_IC_CARD);
		assertEquals("1000", ic.getString("retcode"));
		BankCardInfoBean bean = ic.getParcelable("data");
		assertEquals(card.pan, bean.cardNo);
		assertTrue(bean.ICChipData.contains("9F26"));
		pad.swipeCard(card);
		Bundle msr = run(Operate.READ_MAGNETISM);
		assertTrue(msr.getBoolean("ok"));
		pad.swipeCard(null);
		Bundle none = run(Operate.READ_IC_CARD);
		assertFalse(none.getBoolean("ok"));
		// With no card present the read fails with errorCode 1.
		assertEquals(1, none.getInt("errorCode"));
	}

	/** 3. 读身份证 */
	@Test
	public void identityCard() throws Exception {
		pad.layIdCard(IdCard.resident("李四", '2', "01", "19851212", "上海市黄浦区", "310101198512121228",
				"黄浦分局", "20150101", "20350101"));
		Bundle id = run(Operate.READ_IDENTITY);
		assertEquals("2000", id.getString("retcode"));
		IdentityInfoBean bean = id.getParcelable("data");
		assertEquals("李四", bean.fullName);
		// Sex code '2' laid on the card comes back as 0 in the bean.
		assertEquals(0, bean.sex);
	}

	/** 4. 非接读身份证: 射频场经密码键盘打开, 按记录取出文字与照片 */
	@Test
	public void contactlessIdentityCard() throws Exception {
		pad.layIdCard(IdCard.resident("赵六", '1', "03", "19770707", "银川市兴庆区", "640104197707070011",
				"兴庆分局", "20100707", "20300707"));
		Task task = new Task(Operate.NON_CONTACT_READ_IDCARD, null, null);
		task.setIdPhotoParseFunction(Task.IDPhotoParseFunction.SECOND_GENERATION);
		Bundle id = run(task);
		assertEquals("2000", id.getString("retcode"));
		IdentityInfoBean bean = id.getParcelable("data");
		assertEquals("640104197707070011", bean.idNo.trim());
		// Nation code "03" laid on the card comes back as the name 回, and the two dates as one
		// dotted range joined by a dash.
		assertEquals("回", bean.nation);
		assertEquals("2010.07.07-2030.07.07", bean.strValidity);
		// The photo is decoded only because the SECOND_GENERATION parse function is set on the
		// task.
		assertEquals(102, bean.icon.getWidth());
	}

	/** 7. MAC: 由公钥异或出的数据算MAC */
	@Test
	public void macValue() throws Exception {
		Task task = new Task(Operate.GET_MAC_VALUE, null, null);
		task.setPublicKey("0123456789ABCDEF0123456789ABCDEF");
		Bundle mac = run(task);
		assertEquals("40000", mac.getString("retcode"));
		// The MAC comes back as 16 hex characters, that is 8 bytes.
		assertEquals(16, mac.getString("macvalue").length());

		// ANSI X9.19 under a MAC key sent enciphered under the main key
		String mainKey = "00112233445566778899AABBCCDDEEFF";
		task = new Task(Operate.MAIN_SECRET_KEY, null, null);
		// The main key is passed as the ASCII text of its 32 hex digits, not as 16 raw bytes.
		task.setParams(mainKey.getBytes());
		run(task);
		Cipher des3 = Cipher.getInstance("DESede/ECB/NoPadding");
		// DESede needs 24 key bytes, so the 16-byte key gets its first 8 bytes appended to make a
		// K1 K2 K1 key.
		des3.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Util.hexStringToBytes(mainKey + mainKey.substring(0, 16)), "DESede"));
		task = new Task(Operate.WRITE_DES_MAC_KEY, null, null);
		task.setInterfaceParam(new KeyParam(Util.bytesToHexString(des3.doFinal(
				Util.hexStringToBytes("0123456789ABCDEFFEDCBA9876543210"))), null));
		assertTrue(run(task).getBoolean("ok"));
		task = new Task(Operate.GET_DES_X9_19_MAC_VALUE, null, null);
		// The 24-byte text fills exactly three 8-byte DES blocks, so no padding affects the MAC.
		task.setInterfaceParam(new MapParam("data", Util.bytesToHexString("Now is the time for all ".getBytes())));
		assertEquals("A1C72E74EA3FA9B6", run(task).getString("mac"));
	}

	/** 8. 发卡行脚本: 读卡得到ARQC, 发卡行的ARPC写回卡片; 两笔交易后读交易明细 */
	@Test
	public void issuerAuthentication() throws Exception {
		pad.insertCard(card);
		// Two rounds of read and ARPC write, so that the card holds two transaction records
		// afterwards.
		for (int i = 0; i < 2; i++) {
			BankCardInfoBean bean = run(Operate.READ_IC_CARD).getParcelable("data");
			String f55 = bean.ICChipData;
			// Skipping tag 9F26 and its length byte 08 takes 6 hex characters; the 16 that follow
			// are the 8-byte cryptogram.
			int at = f55.indexOf("9F2608") + 6;
			byte[] arpc = pad.arpc(Util.hexStringToBytes(f55.substring(at, at + 16)), "00".getBytes());
			Task task = new Task(Operate.WRITE_ARPC, null, null);
			// The script ends in 3030, the hex of the ASCII "00" that was given to pad.arpc.
			task.setArpcValue("910A" + Util.bytesToHexString(arpc) + "3030");
			assertEquals("25000", run(task).getString("retcode"));
		}
		Bundle detail = run(Operate.READ_TRADE_DETAIL);
		assertEquals("42000", detail.getString("retcode"));
		String[] records = ((BankCardDetailBean) detail.getParcelable("data")).cardDetailArr;
		assertEquals(2, records.length);
		// passed to another component in a Parcel, the records stay as they were
		Parcel parcel = Parcel.obtain();
		// Writes and reads back the same bean, so the test fails if writeToParcel and the bean's
		// CREATOR disagree on cardDetailArr.
		parcel.writeParcelable(detail.getParcelable("data"), 0);
		parcel.setDataPosition(0);
		assertArrayEquals(records, ((BankCardDetailBean) parcel.readParcelable(getClass().getClassLoader())).cardDetailArr);
		// The records carry the transaction date as yyMMdd, so the expected text is built from
		// today's date.
		String today = new java.text.SimpleDateFormat("yyMMdd").format(new java.util.Date());
		for (String record : records) {
			assertTrue(record, record.contains("交易货币代码:156,交易日期:" + today + ",交易类型:00,"));
		}
	}

	/** 9. ETC文件: 读0015 */
	@Test
	public void readFile0015() throws Exception {
		// A transit card with balance 0; this test only reads its file.
		pad.insertChip(new TransitCard("31000000000000000029", 0));
		Bundle file = run(Operate.READ_0015);
		assertTrue(file.toString(), file.getBoolean("ok"));
		assertEquals(16, file.getString("cardflag").length());
	}

	/** 9-10. 一卡通: 发售, 圈存初始化(MAC1), 圈存(MAC2, TAC); ETC: 卡号与余额 */
	@Test
	public void transitCardSaleAndLoad() throws Exception {
		TransitCard transit = new TransitCard("31000000000000000012", 500);
		pad.insertChip(transit);
		assertTrue(run(Operate.JUDGE_SUBWAY_APP_IS_EXIST).getBoolean("subwayAppExist"));
		Task task = new Task(Operate.ONE_CARD_SOLUTION_INTERACTION_FOR_LZYH, null, null);
		task.setInterfaceParam(new OneCardSolutionParam(OneCardSolutionParam.Action.SELL_INIT));
		// The card number comes back without its leading digit: 31000000000000000012 gives
		// 1000000000000000012.
		assertEquals("1000000000000000012", run(task).getString("cardNo"));
		task = new Task(Operate.ONE_CARD_SOLUTION_INTERACTION_FOR_LZYH, null, null);
		task.setInterfaceParam(new OneCardSolutionParam(OneCardSolutionParam.Action.SELL,
				Util.bytesToHexString(transit.writeMac(new byte[] {1}))));
		assertTrue(run(task).getBoolean("ok"));
		assertTrue(transit.enabled());

		task = new Task(Operate.ONE_CARD_SOLUTION_INTERACTION_FOR_LZYH, null, null);
		// A load of 1000 onto the 500 already on the card; MAC1 comes back as 8 hex characters.
		task.setInterfaceParam(new OneCardSolutionParam(OneCardSolutionParam.Action.CREDIT_FOR_LOAD_INIT, "123456789012", 1000));
		Bundle init = run(task);
		assertEquals(500, init.getInt("balance"));
		assertEquals(8, init.getString("MAC1").length());
		String time = "20261212120000";
		task = new Task(Operate.ONE_CARD_SOLUTION_INTERACTION_FOR_LZYH, null, null);
		task.setInterfaceParam(new OneCardSolutionParam(OneCardSolutionParam.Action.CREDIT_FOR_LOAD, time,
				Util.bytesToHexString(transit.mac2(Util.hexStringToBytes(time)))));
		assertTrue(run(task).getBoolean("ok"));
		assertEquals(1500, transit.balance());

		task = new Task(Operate.ETC_FOR_LZYH, null, null);
		task.setInterfaceParam(new ETCParam(ETCParam.Action.READ_BASE_INFO));
		Bundle etc = run(task);
		assertEquals("31000000000000000012", etc.getString("cardNo"));
		assertEquals(1500, etc.getInt("balance"));

		// purchase of 100: INITIALIZE FOR PURCHASE, then DEBIT FOR PURCHASE with the terminal's MAC1
		task = new Task(Operate.INI_PUR, null, null);
		task.setCommand("805001020B0100000064112233445566" + "0F");
		// 000005DC is 1500 in hex, the balance after the load.
		assertEquals("000005DC", run(task).getString("elebalance"));
		byte[] serialAndTime = Util.hexStringToBytes("00000001" + time);
		task = new Task(Operate.DEBIT_PUR, null, null);
		task.setCommand("805401000F" + Util.bytesToHexString(serialAndTime) + Util.bytesToHexString(transit.mac1(serialAndTime)) + "08");
		assertEquals(16, run(task).getString("message").length());
		assertEquals(1400, transit.balance());
	}

	/** 5. 读密码; 按取消 */
	@Test
	public void pinEntry() throws Exception {
		pad.typePin("135790");
		Bundle pin = run(Operate.READ_PASSWORD);
		assertEquals("4000", pin.getString("retcode"));
		// With no length set on the task, six digits are read.
		assertEquals("135790", pin.getString("password"));
		pad.typePin("1357");
		Task task = new Task(Operate.READ_PASSWORD, null, null);
		// With the length set to 4, the read returns after four digits.
		task.setPwdLength(4);
		assertEquals("1357", run(task).getString("password"));
		pad.typePin("864209");
		pin = run(Operate.READ_PWD_AHNX);
		assertEquals("864209", pin.getString("password"));
		assertEquals("6", pin.getString("length"));
		// RSA: the PIN block enciphered under the host's public key (one whose cipher does not begin 01..05)
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		// The expected PIN block: length 06, the six digits of 246813, then F padding to 8 bytes.
		BigInteger block = new BigInteger(1, Util.hexStringToBytes("06246813FFFFFFFF"));
		RSAPrivateKey privateKey;
		BigInteger cipher;
		do {
			KeyPair pair = generator.generateKeyPair();
			privateKey = (RSAPrivateKey) pair.getPrivate();
			cipher = block.modPow(((RSAPublicKey) pair.getPublic()).getPublicExponent(), privateKey.getModulus());
		} while (cipher.shiftRight(1016).intValue() >= 1 && cipher.shiftRight(1016).intValue() <= 5);
		// toByteArray can add a leading zero sign byte, giving 129 bytes, so only the last 128
		// bytes are sent as the modulus.
		byte[] modulus = privateKey.getModulus().toByteArray();
		task = new Task(Operate.RSA_PUBLIC_KEY, null, null);
		task.setPublicKey(Util.bytesToHexString(Arrays.copyOfRange(modulus, modulus.length - 128, modulus.length)));
		assertTrue(run(task).getBoolean("ok"));
		pad.typePin("246813");
		pin = run(Operate.READ_RSA_PWD);
		assertEquals("6", pin.getString("length"));
		// Deciphering the returned value with the private key must give back the plain PIN block.
		assertEquals(block, new BigInteger(pin.getString("password"), 16).modPow(privateKey.getPrivateExponent(), privateKey.getModulus()));
		pad.pressCancel();
		// A cancel key press ends the PIN read with errorCode 3.
		assertEquals(3, run(Operate.READ_PASSWORD).getInt("errorCode"));
	}

	/** 6. 写主密钥 */
	@Test
	public void mainKey() throws Exception {
		Task task = new Task(Operate.MAIN_SECRET_KEY, null, null);
		task.setParams("00112233445566778899AABBCCDDEEFF".getBytes());
		assertEquals("12000", run(task).getString("retcode"));
		task = new Task(Operate.MAIN_SECRET_KEY, null, null);
		task.setParams("0011".getBytes());
		// A main key of only four characters is refused with errorCode 8.
		assertEquals(8, run(task).getInt("errorCode"));

		// a work key enciphered under the main key, with the clear key's check value
		Cipher main = Cipher.getInstance("DESede/ECB/NoPadding");
		// The 16-byte main key with its first 8 bytes appended, because DESede needs 24 key bytes.
		main.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Util.hexStringToBytes("00112233445566778899AABBCCDDEEFF0011223344556677"), "DESede"));
		byte[] workKey = Util.hexStringToBytes("0123456789ABCDEFFEDCBA9876543210");
		Cipher work = Cipher.getInstance("DESede/ECB/NoPadding");
		work.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Util.hexStringToBytes("0123456789ABCDEFFEDCBA98765432100123456789ABCDEF"), "DESede"));
		// The check value is 8 zero bytes enciphered under the clear work key; only its first 8
		// hex characters go with the update, while GET_CHECKVALUE must return all 16.
		String checkValue = Util.bytesToHexString(work.doFinal(new byte[8]));
		task = new Task(Operate.UPDATE_SECRET_KEY_WITHCHECKVALUE, null, null);
		task.setPublicKeyAndCheckValue(Util.bytesToHexString(main.doFinal(workKey)), checkValue.substring(0, 8));
		assertEquals("11000", run(task).getString("retcode"));
		assertEquals(checkValue, run(Operate.GET_CHECKVALUE).getString("checkValue"));
		task = new Task(Operate.WRITE_MAINKEY_SM4, null, null);
		task.setPublicKey("0123456789ABCDEFFEDCBA9876543210");
		assertEquals("35000", run(task).getString("retcode"));
	}

	/** 11. 指纹特征 */
	@Test
	public void fingerprint() throws Exception {
		byte[] finger = new byte[256];
		// A 256-byte template of 0x35 bytes stands in for the finger's feature.
		Arrays.fill(finger, (byte) 0x35);
		pad.placeFinger(finger);
		Bundle fp = run(Operate.FINGERPRINT);
		assertEquals("6000", fp.getString("retcode"));
		String base64 = java.util.Base64.getEncoder().encodeToString(finger);
		assertEquals(base64, run(Operate.FINGERPRINT_MODLE_BASE64).getString("fingerprinterModle"));
		// the feature frame names the finger module's vendor; 方力 gives the feature in Base64
		pad.setFingerModule("方力");
		fp = run(Operate.FINGERPRINT_JXNX_FL_NEW);
		assertEquals("方力", fp.getString("fingerType"));
		// Only the start of the feature is compared with the Base64 text; the rest of the string
		// is not checked.
		assertEquals(base64, fp.getString("fingerprintfeature").substring(0, base64.length()));
	}

	/** 12. 签名与显示文字取键值 */
	@Test
	public void signatureAndText() throws Exception {
		pad.sign(Arrays.asList(new int[] {5, 5}, new int[] {6, 6}));
		Bundle sign = run(Operate.SIGNATURE);
		assertTrue(sign.getBoolean("ok"));
		pad.pressKey('2');
		Task text = new Task(Operate.SHOW_TEXT_GET_KEY_VALUE, null, null);
		// Two ARGB colours, opaque black and opaque white, and the text to show; the key pressed
		// beforehand is the value returned.
		text.setInterfaceParam(new TextParam(0xFF000000, 0xFFFFFFFF, "确认"));
		Bundle shown = run(text);
		assertEquals(shown.toString(), "2", shown.getString("keyValue"));
		// the text as a 320x240 image, sent in pieces
		pad.pressKey('3');
		text = new Task(Operate.SHOW_IMAGE_TEXT_GET_KEY_VALUE, null, null);
		text.setInterfaceParam(new TextParam(0xFF000000, 0xFFFFFFFF, "确认金额"));
		shown = run(text);
		assertEquals(shown.toString(), "3", shown.getString("keyValue"));
		assertEquals("image:230454", pad.shownText());
	}

	/** 13. 设备序列号 */
	@Test
	public void serialNumber() throws Exception {
		assertEquals("XY10001", run(Operate.DEVICE_SERIALNUMBER).getString("deviceSerialNumber"));
	}

	/** 14. 打印凭条: 连续两张都成功 */
	@Test
	public void printVoucher() throws Exception {
		for (String voucher : new String[] {"VOUCHER 1", "VOUCHER 2"}) {
			Task task = new Task(Operate.PRINT_VOUCHER, null, null);
			task.setParams(voucher.getBytes());
			assertEquals("9000", run(task).getString("retcode"));
		}
		assertEquals("VOUCHER 1VOUCHER 2", printer.printed());
	}

	/** 15. 发卡箱: 连接, 发卡并读芯片, 卡状态, 收卡 */
	@Test
	public void cardDispenser() throws Exception {
		assertTrue(run(Operate.CARD_MACHINE_CONNECT).getBoolean("ok"));
		Bundle read = run(Operate.CARD_MACHINE_READCARD);
		assertTrue(read.getString("MSG"), read.getBoolean("ok"));
		// The card that the dispenser moved to its reader, whose number the read must report.
		EmvChipCard issued = dispenser.cardInMachine();
		assertEquals(issued.pan, read.getString("cardNo"));
		assertTrue(read.getString("f55").contains("9F26"));
		// After the read the card rests at the chip position.
		assertEquals(F6CardState.CardAtICCPos, run(Operate.CARD_MACHINE_GET_CARD_STATE).getSerializable("state"));
		run(Operate.CARD_MACHINE_RETAIN);
		// Retaining the card adds one to the dispenser's count of retained cards.
		assertEquals(1, dispenser.cardsRetained());
		assertTrue(run(Operate.CARD_MACHINE_DISCONNECT).getBoolean("ok"));
	}

	/** 发卡箱: 没有卡时退卡, 任务收到 F6 错误 */
	@Test
	public void ejectWithoutCardReportsTheError() throws Exception {
		assertTrue(run(Operate.CARD_MACHINE_CONNECT).getBoolean("ok"));
		Bundle eject = run(Operate.CARD_MACHINE_EJECT);
		assertFalse(eject.getBoolean("ok"));
		// The task's MSG carries the localized message of the F6 CardNotPresent error unchanged.
		assertEquals(F6Error.CardNotPresent.getLocalizedMessage(), eject.getString("MSG"));
		run(Operate.CARD_MACHINE_DISCONNECT);
	}

	/** 调度: 没有操作的任务不能加入队列 */
	@Test(expected = NullPointerException.class)
	public void taskWithoutOperateIsRefused() {
		// A Task built without an operation makes addTask throw NullPointerException.
		peripheral.addTask(new Task());
	}

	/** 调度: 一个任务在执行、队列的一个位置已占时, 再加的任务被丢弃 */
	@Test
	public void taskAddedWhileTheSlotIsFullIsDropped() throws Exception {
		pad.holdWhenMissing();
		final int[] results = new int[1];
		Operate[] operates = {Operate.READ_PASSWORD, Operate.DEVICE_SERIALNUMBER, Operate.DEVICE_SERIALNUMBER};
		for (Operate operate : operates) {
			// Both callbacks count into one counter, so any result, success or error, adds one.
			peripheral.addTask(new Task(operate, b -> results[0]++, b -> results[0]++));
			// the PIN read waits on the pad while the other two are queued
			Thread.sleep(operate == Operate.READ_PASSWORD ? 1500 : 0);
		}
		// The cancel ends the PIN read that the pad holds open, since no PIN is ever typed.
		peripheral.cancelComm();
		// A fixed 5 s of idling, not ended early, so that any late callback would still be
		// counted.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		// Three tasks were added but only two results arrive; the third got no callback at all.
		assertEquals(2, results[0]);
		// Waits up to 5 s for the cancel to close the link before the test ends.
		for (int i = 0; i < 500 && peripheral.isConnected(); i++) {
			Thread.sleep(10);
		}
	}

	/** 调度: 取消的调度线程退出, 同一队列上新建的调度器执行新任务 */
	@Test
	public void cancelledDispatchersLeaveNewTasksToTheirSuccessors() throws Exception {
		// Cancels both dispatcher singletons that the peripheral's constructor left running.
		TaskDispatcher.getInstance(null, null, null).cancle();
		TaskDispatcherForCardMachine.getInstance(null, peripheral, null).cancle();
		// A new peripheral on the same queues; both the pad task and the dispenser task must still
		// run to completion.
		peripheral = new WelberaPeripheral(RuntimeEnvironment.getApplication());
		assertEquals("XY10001", run(Operate.DEVICE_SERIALNUMBER).getString("deviceSerialNumber"));
		assertTrue(run(Operate.CARD_MACHINE_CONNECT).getBoolean("ok"));
		run(Operate.CARD_MACHINE_DISCONNECT);
	}

	/** 调度: 取消正在等待输入的操作 */
	@Test
	public void cancelWhileThePadWaits() throws Exception {
		pad.holdWhenMissing();
		final Bundle[] result = new Bundle[1];
		// A PIN read that the pad holds open, since no PIN is typed; both callbacks store into the
		// same slot.
		peripheral.addTask(new Task(Operate.READ_PASSWORD, b -> result[0] = b, b -> result[0] = b));
		Thread.sleep(1500);
		peripheral.cancelComm();
		for (int i = 0; i < 2000 && result[0] == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		// A cancelled read reaches the task with errorCode 7.
		assertEquals(7, result[0].getInt("errorCode"));
		// the cancel thread ends by closing the link
		for (int i = 0; i < 500 && peripheral.isConnected(); i++) {
			Thread.sleep(10);
		}
		assertFalse(peripheral.isConnected());
	}
}
