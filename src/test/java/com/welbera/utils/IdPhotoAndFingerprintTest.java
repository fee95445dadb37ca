/*
 * Robolectric tests of DecodeWltUtil turning a photo block into a bitmap for each
 * Task.IDPhotoParseFunction and refusing a short block, of FingerprintUtil.matchForTCSY comparing
 * two feature strings, and of IDCardUtil drawing the front and back card images from an
 * IdentityInfoBean.
 */
package com.welbera.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.melvitix.jsunion.common.peripheral.IdentityInfoBean;
import com.melvitix.jsunion.common.peripheral.Task;
import com.welbera.utils.fingerprint.FingerprintUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IdPhotoAndFingerprintTest {

	/** 四代解码各得一张 102x126 的照片; 不足1024字节的照片数据得到错误信息 */
	@Test
	public void decodeEachGenerationAndRejectShortWlt() throws Exception {
		// 1024 bytes is the smallest size the error message at the end accepts, so this block sits
		// right at the limit; only the bitmap size is asserted, never its pixels.
		byte[] wlt = new byte[1024];
		for (Task.IDPhotoParseFunction generation : Task.IDPhotoParseFunction.values()) {
			Bitmap photo = DecodeWltUtil.decode(RuntimeEnvironment.getApplication(), wlt, false, generation);
			// The generation's name is the assertion message, so a failure shows which decoder
			// gave null.
			assertNotNull(generation.toString(), photo);
			assertEquals(102, photo.getWidth());
			assertEquals(126, photo.getHeight());
		}
		// getErrMsg takes no argument and is read after the call, so it reports the message left
		// by this last decode.
		assertNull(DecodeWltUtil.decode(RuntimeEnvironment.getApplication(), new byte[100], false,
				Task.IDPhotoParseFunction.SECOND_GENERATION));
		assertEquals("源数据不足1024字节", DecodeWltUtil.getErrMsg());
	}

	/** 指纹比对: 同一特征相符, 另一特征不符 */
	@Test
	public void fingerprintMatch() {
		// The second feature is the first reversed; each 16-character block maps position i to 15
		// - i, so the two differ at every one of the 64 positions.
		String feature = "0123456789:;<=>?0123456789:;<=>?0123456789:;<=>?0123456789:;<=>?";
		String other = "?>=<;:9876543210?>=<;:9876543210?>=<;:9876543210?>=<;:9876543210";
		assertTrue(FingerprintUtil.matchForTCSY(feature, feature));
		assertFalse(FingerprintUtil.matchForTCSY(feature, other));
	}

	/** 身份证正反面图片 */
	@Test
	public void idCardImages() {
		// Every text field and the sex code are filled so both drawing calls have content; the
		// photo comes from a 1024-byte decode as in the first test.
		IdentityInfoBean bean = new IdentityInfoBean();
		bean.fullName = "张三";
		bean.nation = "汉";
		bean.birthday = "19900102";
		bean.idAddr = "北京市东城区";
		bean.idNo = "110101199001021234";
		bean.idOrg = "东城分局";
		bean.strValidity = "2020.01.01-2040.01.01";
		bean.sex = 1;
		bean.icon = DecodeWltUtil.decode(RuntimeEnvironment.getApplication(), new byte[1024], false,
				Task.IDPhotoParseFunction.SECOND_GENERATION);
		Bitmap background = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		// The asserted 485 width and 306 height differ from the 300x200 background, so these sizes
		// come from IDCardUtil, not from the background.
		assertEquals(485, IDCardUtil.getIDCardImgBefore(bean, background).getWidth());
		assertEquals(306, IDCardUtil.getIDCardImgAfter(bean, background).getHeight());
	}
}
