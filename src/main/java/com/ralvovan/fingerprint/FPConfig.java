/*
 * Holds integer codes for fingerprint image types, feature formats, finger positions and NFIQ
 * quality levels, plus static settings read and written through getters and setters. Because the
 * settings are static, a value set anywhere is seen by every later reader in the same process. The
 * setters store any value without checking it against these codes.
 */
package com.ralvovan.fingerprint;

public class FPConfig {
 //指纹图像
 public static final int IMAGE_TYPE_GREY = 0; // 灰度图像
 public static final int IMAGE_TYPE_RED = 1; // 红外图像
 //指纹特征
 public static final int FEATURE_TYPE_BASE64 = 0; // Base64格式
 public static final int FEATURE_TYPE_0x30 = 1; // 0x30
 public static final int FEATURE_TYPE_BIN = 2; // BIN模板
 public static final int FEATURE_TYPE_ISO = 3; // ISO特征
 public static final int FEATURE_TYPE_OLDBASE64 = 4; // 旧Base64格式
 public static final int FEATURE_TYPE_GA = 5; // 公安行业规范格式
 public static final int FEATURE_TYPE_V500_GA = 6; // V500GA

 //手指头类型定义
 public static final int RIGHT_THUMB = 11; // 右手大拇指
 public static final int RIGHT_INDEX = 12; // 右手食指
 public static final int RIGHT_MIDDLE = 13; // 右手中指
 public static final int RIGHT_RING = 14; // 右手无名指
 public static final int RIGHT_LITTLE = 15; // 右手小指
 public static final int LEFT_THUMB = 16; // 左手大拇指
 public static final int LEFT_INDEX = 17; // 左手食指
 public static final int LEFT_MIDDLE = 18; // 左手中指
 public static final int LEFT_RING = 19; // 左手无名指
 public static final int LEFT_LITTLE = 20; // 左手小指
 public static final int RIGHT_UNKNOWN = 97;
 public static final int LEFT_UNKNOWN = 98;
 public static final int UNKNOWN = 99;
 
 // 国际规范特征编码
 public static final int FEATURE_INTERNATIONAL_PROPRIETARY_FORMAT = 7; // 厂商私有特征编码
 public static final int FEATURE_INTERNATIONAL_ISO_19794_2_2005 = 8; // ISO 19794-2:2005
 public static final int FEATURE_INTERNATIONAL_INCITS_378_2004 = 9; // INCITS 378-2004
 public static final int FEATURE_INTERNATIONAL_INCITS_378_2009 = 10; // INCITS 378-2009
 /**
  * These values overlap other groups (11 here is also RIGHT_THUMB), so an int alone does not tell
  * which group it belongs to; the code receiving it decides.
  */
 public static final int FEATURE_INTERNATIONAL_ISO_19794_2_2011 = 11; // ISO 19794-2:2011
 
 // 图像质量等级
 public static final int NFIQ_EXCELLENT = 1; // excellent 优秀
 public static final int NFIQ_VERY_GOOD = 2; // very good 非常好
 public static final int NFIQ_GOOD = 3;  // good 好
 public static final int NFIQ_FAIR = 4; // fair 一般
 public static final int NFIQ_POOR = 5; // poor 差
 
 // 国际手指顺序定义，请勿改动
 public static final int Unknown = 0;
 /**
  * This second finger numbering keeps the order of the codes 11 to 20 above, shifted down by 10:
  * LEFT_INDEX is 17 and Left_Index is 7. It uses 0 for unknown, where the first numbering uses 97,
  * 98 and 99.
  */
 public static final int Right_Thumb = 1;
 public static final int Right_Index = 2;
 public static final int Right_Middle = 3;
 public static final int Right_Ring = 4;
 public static final int Right_Little = 5;
 public static final int Left_Thumb = 6;
 public static final int Left_Index = 7;
 public static final int Left_Middle = 8;
 public static final int Left_Ring = 9;
 public static final int Left_Little = 10;
 
 /**
  * Until a setter runs, imageType 0 equals IMAGE_TYPE_GREY, featureType 0 equals
  * FEATURE_TYPE_BASE64, and fingerCode 0 matches Unknown in the second finger numbering but no
  * code in the first; sn and lic start empty.
  */
 private static int scannerType = 0;
 private static int imageType = 0; // 指纹图像类型
 private static int fingerCode = 0; // 手指头类型定义
 private static int featureType = 0; // 指纹特征类型
 private static String sn = ""; // 指纹模块的序列号
 private static String lic = ""; // SDK 授权码
 
 public static int getImageType() {
  return FPConfig.imageType;
 }
 
 public static void setImageType(int _imagetype) {
  imageType = _imagetype;
 }
 
 public static int getFeatureType() {
  return FPConfig.featureType;
 }
 
 public static void setFeatureType(int _featuretype) {
  featureType = _featuretype;
 }
 
 public static int getScannerType() {
  return FPConfig.scannerType;
 }
 
 public static void setScannerType(int _scannertype) {
  scannerType = _scannertype;
 }
 
 public static int getFingerCode() {
  return fingerCode;
 }
 
 public static void setFingerCode(int _fingercode) {
  fingerCode = _fingercode;
 }
 
 public static String getSn() {
  return sn;
 }
 
 public static void setSn(String _sn) {
  sn = _sn;
 }
 
 public static String getLic() {
  return lic;
 }
 
 public static void setLic(String _lic) {
  lic = _lic;
 }
 
}
