package com.welbera.interfaces.implement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcel;

import com.melvitix.jsunion.common.peripheral.ForeignerIdentityBean;
import com.melvitix.jsunion.common.peripheral.HMTIdentityBean;
import com.melvitix.jsunion.common.peripheral.IdentityInfoBean;
import com.melvitix.jsunion.common.peripheral.Task;
import com.welbera.interfaces.defined.APDUErrorCode;
import com.welbera.interfaces.defined.Success;
import com.welbera.interfaces.defined.WelberaBankOperation;
import com.welbera.interfaces.factory.WelberaBankOperationFactory;
import com.welbera.interfaces.param.FingerPrintParam;
import com.welbera.interfaces.param.TextParam;
import com.welbera.interfaces.transportobject.APDU;
import com.welbera.standin.Bonded;
import com.welbera.standin.EmvChipCard;
import com.welbera.standin.IdCard;
import com.welbera.standin.Vi218Pad;
import com.welbera.utils.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class Vi218Test {
	/**
	 * Main key as 32 hex digits. writeMainKey receives the ASCII bytes of this text, while des3
	 * treats it as a 16-byte key.
	 */
	private static final String MAIN_KEY = "0123456789ABCDEFFEDCBA9876543210";
	private final Application app = RuntimeEnvironment.getApplication();
	private Vi218Pad pad;
	private WelberaBankOperation vi218;
	/**
	 * Shared card whose PAN, track 2 and ATR the bank-card and APDU checks compare against.
	 */
	private final EmvChipCard card = new EmvChipCard("6214830000000012", "LI/SI", "301231");

	/**
	 * Cancelling is switched off before opening, so each test starts with reads allowed even
	 * though pinReads turns cancelling on.
	 */
	@Before
	public void connect() {
		pad = Bonded.device("Vi218S-01", "00:21:80:00:00:01", new Vi218Pad());
		vi218 = WelberaBankOperationFactory.createOpration(app, 1);
		vi218.setCancel(false);
		assertTrue(vi218.openBlue());
	}

	@After
	public void disconnect() {
		vi218.stopdevice();
	}

	private static byte[] des3(String key, byte[] data, boolean cbc) throws Exception {
		// A double-length key of 32 hex digits gets its first 16 digits appended, giving the
		// 24-byte K1 K2 K1 key that DESede needs.
		byte[] k = Util.hexStringToBytes(key + key.substring(0, 16));
		Cipher c = Cipher.getInstance(cbc ? "DESede/CBC/NoPadding" : "DESede/ECB/NoPadding");
		if (cbc) {
			// CBC starts from an eight-byte zero IV, which the MAC check relies on.
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"), new IvParameterSpec(new byte[8]));
		} else {
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"));
		}
		return c.doFinal(data);
	}

	/** 银行卡: IC卡带55域, 刷磁条卡, 无卡时超时 */
	@Test
	public void bankCardReads() {
		pad.insertCard(card);
		// The split pattern is escaped because a bare | is regex alternation. Field 1 holds the IC
		// data, including tag 9F26 with length 08. Field 6 is 0 for this chip read and 1 for the
		// swipe below.
		String[] ic = vi218.getActNo("", null).split("\\|");
		assertEquals(card.pan, ic[0]);
		assertTrue(ic[1].contains("9F2608"));
		assertEquals("01", ic[5]);
		assertEquals("0", ic[6]);
		pad.swipeCard(card);
		String[] msr = vi218.getActNo("0A3001010A", null).split("\\|");
		assertEquals(card.track2(), msr[3]);
		assertEquals("1", msr[6]);
		// With no card swiped, the read ends in fail:1.
		pad.swipeCard(null);
		assertEquals("fail:1", vi218.getActNo("", null));
	}

	/** 密码: 明文, 工作密钥加密的PIN块; 键盘上按取消与程序取消 */
	@Test
	public void pinReads() throws Exception {
		assertEquals("更新成功", vi218.writeMainKey(MAIN_KEY.getBytes()));
		String workKey = "11111111111111112222222222222222";
		// The work key is sent encrypted under the main key with 3DES-ECB, as ASCII hex text.
		String encWorkKey = Util.bytesToHexString(des3(MAIN_KEY, Util.hexStringToBytes(workKey), false));
		assertEquals("更新成功", vi218.updateWorkKey(encWorkKey.getBytes()));
		pad.typePin("123456");
		assertEquals("123456", vi218.getpwd(new Task(), null));
		pad.typePin("654321");
		// Expected PIN block: the two length digits 06, the six PIN digits, then F padding to 16
		// hex digits, encrypted under the work key with ECB.
		assertEquals(Util.bytesToHexString(des3(workKey, Util.hexStringToBytes("06654321FFFFFFFF"), false)),
				vi218.getEncreptPwd(""));
		pad.pressCancel();
		// The cancel key pressed on the pad gives fail:3. Cancelling from the program below gives
		// fail:7 even though a PIN was typed.
		assertEquals("fail:3", vi218.getpwd(new Task(), null));
		vi218.setCancel(true);
		pad.typePin("123456");
		assertEquals("fail:7", vi218.getpwd(new Task(), null));
	}

	/** 密钥: 校验值随工作密钥变化; 没有RSA公钥时取RSA密码失败 */
	@Test
	public void keysAndCheckValue() throws Exception {
		assertEquals("更新成功", vi218.writeMainKey(MAIN_KEY.getBytes()));
		String workKey = "3333333333333333444444444444444";
		workKey += "4";
		String encWorkKey = Util.bytesToHexString(des3(MAIN_KEY, Util.hexStringToBytes(workKey), false));
		vi218.updateWorkKey(encWorkKey.getBytes());
		// The check value is the work key's 3DES-ECB encryption of eight zero bytes, so it follows
		// whichever work key was loaded above.
		assertEquals(Util.bytesToHexString(des3(workKey, new byte[8], false)), vi218.getCheckValue());
		Task task = new Task();
		task.setCardNo("6214830000000012");
		// No RSA public key has been loaded, so the RSA PIN read returns fail:19 even with a card
		// number set.
		assertEquals("fail:19", vi218.getRSAPwd(task));
	}

	/** MAC: 3DES CBC-MAC, MAC密钥由主密钥加密下发 */
	@Test
	public void macValue() throws Exception {
		vi218.writeMainKey(MAIN_KEY.getBytes());
		String macKey = "0102030405060708090A0B0C0D0E0F10";
		// Unlike the work key, the encrypted MAC key goes in as a hex string, and success reads
		// 写入成功 rather than 更新成功.
		assertEquals("写入成功", vi218.writeMacKey(Util.bytesToHexString(des3(MAIN_KEY, Util.hexStringToBytes(macKey), false))));
		byte[] data = Util.hexStringToBytes("1122334455667788AABBCCDDEEFF0011");
		// Over two 8-byte blocks the CBC-MAC is the last cipher block, which is bytes 8 to 15 of
		// the CBC output.
		byte[] expected = Arrays.copyOfRange(des3(macKey, data, true), 8, 16);
		assertEquals(Util.bytesToHexString(expected), vi218.getMacValue(Util.bytesToHexString(data)));
	}

	/** APDU: 上电得ATR, 指令返回去掉状态字的响应, 非9000的状态字为 APDUErrorCode */
	@Test
	public void apduThroughThePadsCardSlot() throws Exception {
		pad.insertCard(card);
		// Power-on returns the card's ATR as a byte array. apduCommond returns other types for
		// other outcomes, hence the casts.
		assertArrayEquals(card.atr(), (byte[]) vi218.apduCommond(APDU.getIncetanceForPowerOn("00"), null));
		// Lc 0E is 14, the character length of the name being selected.
		byte[] fci = (byte[]) vi218.apduCommond(APDU.getIncetanceForSendOCSCommond("00A40400", "0E",
				Util.bytesToHexString("1PAY.SYS.DDF01".getBytes()), "00", "00"), null);
		// The response opens with the 0x6F FCI template tag, and the status word has been
		// stripped.
		assertEquals(0x6F, fci[0]);
		Object missing = vi218.apduCommond(APDU.getIncetanceForSendOCSCommond("00A40400", "05", "A000000999", "00", "00"), null);
		// For an AID the card lacks, the status word is not 9000, so the call returns an
		// APDUErrorCode holding 6A82 instead of bytes.
		assertEquals("6A82", ((APDUErrorCode) missing).errorCode);
	}

	/** 身份证: 居民、外国人、港澳台三种证件 */
	@Test
	public void idCards() {
		pad.layIdCard(IdCard.resident("张三", '1', "01", "19900102", "北京市东城区", "110101199001021234",
				"东城分局", "20200101", "20400101"));
		Task task = new Task();
		// This one task, with its photo option, is reused for all three card kinds.
		task.setIdPhotoParseFunction(Task.IDPhotoParseFunction.SECOND_GENERATION);
		IdentityInfoBean bean = (IdentityInfoBean) vi218.getIDInfo(task);
		assertEquals("张三", bean.fullName);
		assertEquals("110101199001021234", bean.idNo);
		// The nation code 01 laid on the card reads back as its name. The validity joins start and
		// end dates with a dash.
		assertEquals("汉", bean.nation);
		assertEquals(1, bean.sex);
		assertEquals("20200101-20400101", bean.strValidity);
		assertNotNull(bean.icon);
		pad.layIdCard(IdCard.foreigner("SMITH JOHN", '1', "USA110080808080", "USA", "约翰", "20200101", "20300101", "19800808"));
		// getIDInfo returns a different bean class for each card kind, so each call is cast to the
		// kind laid on the pad.
		ForeignerIdentityBean foreigner = (ForeignerIdentityBean) vi218.getIDInfo(task);
		assertEquals("USA110080808080", foreigner.cardId);
		// passed to another component in a Parcel, the bean keeps its fields
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(foreigner, 0);
		// Rewinding to position 0 is needed before reading back what was just written.
		parcel.setDataPosition(0);
		assertEquals("USA110080808080", ((ForeignerIdentityBean) parcel.readParcelable(getClass().getClassLoader())).cardId);
		pad.layIdCard(IdCard.hmt("陈大文", '1', "19850505", "香港", "810000198505050015", "公安部", "20200101", "20250101", "H12345678", "01"));
		assertEquals("H12345678", ((HMTIdentityBean) vi218.getIDInfo(task)).passNo);
	}

	/** 指纹: 特征, 比对同一与另一手指, 模块名称, 图像 */
	@Test
	public void fingerprint() {
		byte[] finger = new byte[256];
		// A varied 256-byte pattern, distinct from the all-zero finger placed later for the
		// non-matching case.
		for (int i = 0; i < finger.length; i++) {
			finger[i] = (byte) (i * 7);
		}
		pad.placeFinger(finger);
		String feature = vi218.getFingerprintFeature("");
		assertEquals(512, feature.length());
		Task task = new Task();
		// The feature just read from this finger becomes the reference for both comparisons.
		task.setInterfaceParam(new FingerPrintParam(feature));
		assertTrue(((Bundle) vi218.compareFingerprint(task)).getBoolean("result"));
		pad.placeFinger(new byte[256]);
		assertFalse(((Bundle) vi218.compareFingerprint(task)).getBoolean("result"));
		assertEquals("天诚盛业", vi218.readFingerprintDeviceName());
		Bitmap image = (Bitmap) ((Bundle) vi218.getFingerprintImageAndFeature(new Task())).getParcelable("bitmap");
		assertEquals(64, image.getWidth());
	}

	/** 签名与显示: 签名图片的大小, 显示的文字与按键 */
	@Test
	public void signatureAndDisplay() {
		pad.sign(Arrays.asList(new int[] {1, 1}, new int[] {2, 2}, new int[] {3, 3}));
		Task task = new Task();
		// The requested 120 by 40 size sets the returned bitmap's dimensions, whatever area the
		// three stroke points span.
		task.setSignatureWidthAndHeight(120, 40);
		Bitmap signature = (Bitmap) vi218.startSignatureNew(task);
		assertEquals(120, signature.getWidth());
		assertEquals(40, signature.getHeight());
		// The key is pressed before showText, which returns it under keyValue.
		pad.pressKey('1');
		task.setInterfaceParam(new TextParam(0xFF000000, 0xFFFFFFFF, "请确认金额"));
		assertEquals("1", ((Bundle) vi218.showText(task)).getString("keyValue"));
		assertEquals("请确认金额", pad.shownText());
	}

	/** 设备管理: 商户号终端号, 序列号, 程序升级, 恢复出厂 */
	@Test
	public void deviceAdministration() throws Exception {
		assertEquals("写入成功", vi218.setDeviceInfo("898100000000009", "XY54321"));
		assertEquals("XY54321", ((Bundle) vi218.getDeviceInFo("")).getString("terminalNumber"));
		vi218.changeDeviceSerialNumber("XY20002");
		assertEquals("XY20002", vi218.getDeviceSerialNumber(""));
		File program = new File(app.getFilesDir(), "app.bin.sgn");
		// 1300 bytes of 0x5A, which the pad must receive whole and in order.
		byte[] bytes = new byte[1300];
		Arrays.fill(bytes, (byte) 0x5A);
		FileOutputStream out = new FileOutputStream(program);
		out.write(bytes);
		out.close();
		Task task = new Task();
		task.setFilePath(program.getPath());
		task.setFileType("01");
		// The update reads the program from the file path set on the task.
		assertEquals("更新成功", vi218.updateDeviceProgram(task));
		assertArrayEquals(bytes, pad.programReceived());
		assertEquals(Success.getInstance(), vi218.factoryReset(task));
		// After the reset, the serial number set above no longer reads back.
		assertEquals("", vi218.getDeviceSerialNumber(""));
	}
}
