package com.welbera.utils.fingerprint;

import com.welbera.interfaces.implement.Vi218;
import com.welbera.utils.Base64Utils;
import com.ralvovan.fingerprint.TCFP;

public class FingerprintUtil {
	/**
	 * 天诚声源指纹比对
	 * @param featureData Base64格式指纹特征数据
	 * @param featureTemplet Base64格式指纹特征模板
	 * @return
	 */
	public static boolean matchBase64ForTCSY(String featureData,String featureTemplet){
		//Base64格式
		return FingerprintUtil.matchForTCSY(featureData.getBytes(), featureTemplet.getBytes());
	}
	
	/**
	 * 天诚声源指纹比对
	 * @param featureData BIN格式指纹特征数据
	 * @param featureTemplet BIN格式指纹特征模板
	 * @return
	 */
	public static boolean matchForTCSY(String featureData,String featureTemplet){
		//转成BIN指纹格式后再转Base64
		byte[] by1=Vi218.string2BinaryDataForFingerprint(featureData);
		// Both inputs go through the same string-to-binary conversion, so data and template must
		// use the same text encoding.
		byte[] by2=Vi218.string2BinaryDataForFingerprint(featureTemplet);
		
		// Base64 text is handed on as its bytes, so the native matcher receives the encoded
		// characters, not the decoded binary.
		return matchBase64ForTCSY(Base64Utils.encode(by1),Base64Utils.encode(by2));
	}
	
	/**
	 * 天诚声源指纹比对
	 * @param featureTemplate 指纹特征数据
	 * @param verifyFeatureTemplate 指纹特征模板
	 * @return 比对分数大于40时为true
	 */
	public static boolean matchForTCSY(byte[] featureTemplate, byte[] verifyFeatureTemplate) {
		// Lengths are taken from the arrays themselves, so a null argument throws
		// NullPointerException before the native call.
		int ret=TCFP.TCFP_FeatureMatch(featureTemplate, featureTemplate.length, verifyFeatureTemplate, verifyFeatureTemplate.length);
		// Only a score strictly above 40 counts as a match; a score of exactly 40 returns false.
		if (ret > 40) {
			return true;
		} else {
			return false;
		}
	}
}
