/*
 * Turns the photo block read from an ID card into an Android Bitmap through one of four decoders,
 * chosen in decode by the caller's Task.IDPhotoParseFunction value. The second, third and fourth
 * paths decode into a 38862-byte in-memory image and can also write those bytes to getImagePath.
 * The first path runs a native library that works with files under the wltlib directory, and it
 * reads its result back from getImagePath. The other three paths store their library result in the
 * static errCode, which getErrMsg turns into text. So errCode only reflects the most recent decode
 * anywhere in the process, and getErrMsg should be read right after a failed call.
 */
package com.welbera.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import cn.ywho.api.decode.DecodeWlt;

import com.melvitix.jsunion.common.peripheral.Task;
import com.ivsign.android.IDCReader.IDCReaderSDK;
import com.welbera.utils.android.PackageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import sdses.id2piclib.wltToBmpInterface;

/**
 * 解码协同.wlt文件
 */
public class DecodeWltUtil {

	/**
	 * 解码
	 * 
	 * @param context 上下文
	 * @param wlt 要解码的wlt文件
	 * @param isSaveIDCardPhotoInSDCard 是否保存解码后的图片到存储卡中(路径为：/wltlib/zp.bmp)
	 * @param idPhotoParseFunction 身份证图片解析(即解码)所使用的函数：第一代至第四代
	 * @return 解码后的bitmap
	 */
	public static Bitmap decode(Context context, byte[] wlt, boolean isSaveIDCardPhotoInSDCard, Task.IDPhotoParseFunction idPhotoParseFunction) {
		
		// A null or short array fails before any decoder runs, and both cases set -28682, which
		// getErrMsg reports as fewer than 1024 source bytes. The length check also guarantees that
		// the 1024 bytes firstGeneration copies are present.
		if (wlt == null) {
			errCode = -28682;
			return null;
		}
		if (wlt.length < 1024) {
			errCode = -28682;
			return null;
		}
		// A null idPhotoParseFunction makes this switch throw NullPointerException. An enum value
		// not listed here returns null without touching errCode.
		switch (idPhotoParseFunction) {
		case FIRST_GENERATION:
			return firstGeneration(context, wlt, isSaveIDCardPhotoInSDCard);
		case SECOND_GENERATION:
			return secondGeneration(wlt, isSaveIDCardPhotoInSDCard);
		case THIRD_GENERATION:
			return thirdGeneration(wlt, isSaveIDCardPhotoInSDCard);
        case FOURTH_GENERATION:
            return fourthGeneration(wlt, isSaveIDCardPhotoInSDCard);
		default:
			return null;
		}
	}

	/**
     * 第4代
	 * @param wlt
	 * @param isSaveIDCardPhotoInSDCard
	 * @return
	 */
    private static Bitmap fourthGeneration(byte[] wlt, boolean isSaveIDCardPhotoInSDCard) {
        // 38862是bmp图片的长度
        byte[] bmp = new byte[38862];
        // Without a package name the decoder is never called, so null comes back with errCode
        // still holding its previous value.
        String packageName = PackageUtil.getAppPackageName();
        if(packageName==null){
            return null;
        }
        // The helper fills bmp with a 54-byte header and padded pixel rows. Here 1 means success,
        // unlike the second generation, where success is 0.
        errCode = getPicByBuffForFourthGeneration(packageName,wlt,bmp);
        if (errCode != 1) {
            return null;
        }

        // decodeByteArray parses bmp as a complete image file, so it depends on the header the
        // helper wrote at the start of bmp.
        Bitmap bitmap = BitmapFactory.decodeByteArray(bmp, 0, bmp.length);
        if (isSaveIDCardPhotoInSDCard) {
            String imagePath = getImagePath();
            try {
                File tmpFile = new File(imagePath);
                // An old file is removed first. A failed delete is only logged, and opening the
                // stream below truncates the file anyway.
                if (tmpFile.exists()) {
                    if (!tmpFile.delete()) {
                        Log.e("warning", imagePath + "delete fail");
                    }
                }
                // mkdirs creates the wltlib directory when nothing has created it before this
                // save.
                if (!tmpFile.getParentFile().exists())
                    tmpFile.getParentFile().mkdirs();
                // The stream is closed even if write throws; a failed save is only logged and the
                // bitmap is still returned.
                try (FileOutputStream fos = new FileOutputStream(imagePath)) {
                    fos.write(bmp);
                    fos.flush();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
	 * 第三代
	 * 
	 * @param wlt
	 * @param isSaveIDCardPhotoInSDCard
	 * @return
	 */
    private static Bitmap thirdGeneration(byte[] wlt, boolean isSaveIDCardPhotoInSDCard) {
        // 38862是bmp图片的长度
        byte[] bmp = new byte[38862];
        String packageName = PackageUtil.getAppPackageName();
        if(packageName==null){
            return null;
        }
        // Same flow as the fourth generation, but the helper decodes through the sdses
        // wltToBmpInterface instead of the com.welbera one.
        errCode = getPicByBuffForThirdGeneration(packageName,wlt,bmp);
        if (errCode != 1) {
            return null;
        }

        Bitmap bitmap = BitmapFactory.decodeByteArray(bmp, 0, bmp.length);
        // The save writes the raw header-plus-pixel bytes rather than re-encoding the bitmap. A
        // failed save is only printed, and the decoded bitmap is still returned.
        if (isSaveIDCardPhotoInSDCard) {
            String imagePath = getImagePath();
            try {
                File tmpFile = new File(imagePath);
                if (tmpFile.exists()) {
                    if (!tmpFile.delete()) {
                        Log.e("warning", imagePath + "delete fail");
                    }
                }
                if (!tmpFile.getParentFile().exists())
                    tmpFile.getParentFile().mkdirs();
                try (FileOutputStream fos = new FileOutputStream(imagePath)) {
                    fos.write(bmp);
                    fos.flush();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    // 第二代
    private static Bitmap secondGeneration(byte[] wlt, boolean isSaveIDCardPhotoInSDCard) {
        // 38862是bmp图片的长度
        byte[] bmp = new byte[38862];
        // The value 708 is passed to the library unchanged. This path needs no package name and
        // treats 0 as success.
        errCode = DecodeWlt.wlt2bmp(wlt, bmp, 708);
        if (errCode != 0) {
            return null;
        }

        Bitmap bitmap = BitmapFactory.decodeByteArray(bmp, 0, bmp.length);
        if (isSaveIDCardPhotoInSDCard) {
            String imagePath = getImagePath();
            try {
                File tmpFile = new File(imagePath);
                if (tmpFile.exists()) {
                    if (!tmpFile.delete()) {
                        Log.e("warning", imagePath + "delete fail");
                    }
                }
                if (!tmpFile.getParentFile().exists())
                    tmpFile.getParentFile().mkdirs();
                try (FileOutputStream fos = new FileOutputStream(imagePath)) {
                    fos.write(bmp);
                    fos.flush();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

	//第一代
	private static Bitmap firstGeneration(Context context, byte[] wlt, boolean isSaveIDCardPhotoInSDCard) {
		// If the decode support files cannot be copied, null is returned and errCode keeps its old
		// value, because this path never sets it.
		boolean blret = Util.copyPhotodecodefile(context);
		if(blret==false){
			return null;
		}
		// The old image is deleted first so that decodeFile below cannot return a previous card's
		// photo when this decode produces no file.
		String destPath = getImagePath();
		File file = new File(destPath);
		if (file.exists()) {
			if (!file.delete()) {
				Log.e("warning", destPath + "delete fail");
			}
		}
		int initRet = 0;
		int decodeRet = 0;
		// wltInit gets the same wltlib directory that getImagePath uses. Only a return of 0
		// continues to the decode.
		initRet = IDCReaderSDK.wltInit(Environment.getExternalStorageDirectory() + "/wltlib");
		if (initRet == 0) {
            // 授权数据（占位）
            byte[] byLicData = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00 };

			// 前14+256字节留空，其后放入1024字节的wlt数据
			byte[] wlt1 = new byte[1384];
			// The wlt bytes start at offset 270 (14 + 256) and end at 1294, so the last 90 bytes
			// of the 1384-byte buffer stay zero. Only the first 1024 bytes of wlt are used, even
			// when it is longer.
			for (int i=0;i<1024;i++){
				wlt1[i+14+256] = wlt[i];
			}

			// wltGetBMP returns 1 on success. initRet is reused so that 0 marks both a good init
			// and a good decode, and -1 marks a failed decode.
			decodeRet = IDCReaderSDK.wltGetBMP(wlt1, byLicData);
			if (1 == decodeRet) {
				initRet = 0;
			} else {
				initRet = -1;
			}
		}
		
		if (initRet == 0) {// 通过
			Log.e("Vi218", "-------解码成功--------------");
			// The bitmap is read from the file at getImagePath, not from memory, so it is null
			// when that file is missing or cannot be decoded.
			Bitmap bitmap = BitmapFactory.decodeFile(getImagePath());
			return bitmap;
		} else {
			// The logged value is the raw wltInit result when init failed, or -1 when the decode
			// itself failed.
			Log.e("Vi218", "-------解码失败--------------" + initRet);
			return null;
		}
	}

	/**
	 * 获取二代证件解码图片在SDCard中的位置
	 * 
	 * @return 路径信息即：/wltlib/zp.bmp
	 */
	public static String getImagePath() {
		return Environment.getExternalStorageDirectory() + "/wltlib" + "/zp.bmp";
	}

	/**
	 * Shared by the decode paths and overwritten by each library call; getErrMsg reads it.
	 */
	private static int errCode = 0;

	// 获取错误信息
	public static String getErrMsg() {
		String errMsg = "";
		// Codes not listed here, including 0 or 1 left by a successful decode, fall to the default
		// and are shown as the raw number.
		switch (errCode) {
		case -28681:
			errMsg = "参数含空指针";
			break;
		case -28680:
			errMsg = "分配的内存不足";
			break;
		case -28682:
			errMsg = "源数据不足1024字节";
			break;
		case -28683:
			errMsg = "目标内存不足于解码生成的内存";
			break;
		case -28687:
			errMsg = "错误的相片数据";
			break;
		case -28684:
			errMsg = "解码失败";
			break;
		default:
			errMsg = "errCode = " + errCode;
			break;
		}
		return errMsg;
	}

	/**
	 * 判断手机是否存在SDCard存储卡
	 * 
	 * @return SDCard的操作路径
	 */
	public static String getSDPath() {
		File sdDir = null;
		// When external storage is not mounted, the system root directory is returned instead, so
		// the result is never null.
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);// 判断sd卡是否存在
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();// 获取跟目录
		} else {
			sdDir = Environment.getRootDirectory();
		}
		return sdDir.getAbsolutePath();
	}

	/**
	 * 第四代调用sdk的解码函数
	 * @param strPackName
	 * @param ywData
	 * @param bf
	 * @return
	 */
	public static int getPicByBuffForFourthGeneration(String strPackName, byte[] ywData, byte[] bf) {

		// The header is 108 hex characters, so hLen below is 54 bytes. 54 plus 126 rows of 308
		// bytes gives the 38862-byte size that bf must have.
		String strBmpHead="424DCE970000000000003600000028000000660000007E00000001001800000000000000000000000000000000000000000000000000";
		byte[] tempBuff = new byte[38862];
		byte[] tempBuff2 = new byte[38862];
		byte[] bmpBuff2 = new byte[54];

		bmpBuff2 = Util.hexStringToBytes(strBmpHead);

		int nRet = com.welbera.wltToBmpInterface.wltToBmp(strPackName, ywData,tempBuff);

		// A result other than 1 triggers exactly one retry into the same tempBuff. The header and
		// rows below are copied whatever nRet is, so callers must check the returned value.
		if(nRet!=1) {
			nRet = com.welbera.wltToBmpInterface.wltToBmp(strPackName, ywData,tempBuff);
		}
		//写入bmp文件头
		int hLen=strBmpHead.length()/2;
		System.arraycopy(bmpBuff2,0,bf,0,hLen);

		//sdk的拿出的解析缓存是RGB，需要转BGR
		for(int j=0;j<102*127;j++){
			tempBuff2[j*3+0] = tempBuff[j*3+2];
			tempBuff2[j*3+1] = tempBuff[j*3+1];
			tempBuff2[j*3+2] = tempBuff[j*3+0];
		}
		//根据图像要求字节对齐现转换
		for(int i=0;i<126;i++){
			// Each of the 126 rows copies 306 pixel bytes and then adds two zero bytes, making
			// 308-byte rows. Row i starts at 54 + 308 * i in bf, so row 1 starts at 362.
			System.arraycopy(tempBuff2,i*102*3,bf,hLen+i*(102*3+2),102*3);
			bf[hLen+i*(102*3+2)+102*3+0]=0;
			bf[hLen+i*(102*3+2)+102*3+1]=0;
		}
		LogUtil.i("ComShell", "picUnpack nRet is:" + nRet);
		return nRet;
	}

    /**
     * 第三代调用sdk的解码函数
     * @param strPackName
     * @param ywData
     * @param bf
     * @return
     */
    public static int getPicByBuffForThirdGeneration(String strPackName, byte[] ywData, byte[] bf) {

        String strBmpHead="424DCE970000000000003600000028000000660000007E00000001001800000000000000000000000000000000000000000000000000";
        byte[] tempBuff = new byte[38862];
        byte[] tempBuff2 = new byte[38862];
        byte[] bmpBuff2 = new byte[54];

        bmpBuff2 = Util.hexStringToBytes(strBmpHead);

        // Identical to the fourth-generation helper except for the wltToBmpInterface class that
        // performs the decode.
        int nRet = wltToBmpInterface.wltToBmp(strPackName, ywData,tempBuff);

        if(nRet!=1) {
            nRet = wltToBmpInterface.wltToBmp(strPackName, ywData,tempBuff);
        }
        //写入bmp文件头
        int hLen=strBmpHead.length()/2;
        System.arraycopy(bmpBuff2,0,bf,0,hLen);

        //sdk的拿出的解析缓存是RGB，需要转BGR
        for(int j=0;j<102*127;j++){
            tempBuff2[j*3+0] = tempBuff[j*3+2];
            tempBuff2[j*3+1] = tempBuff[j*3+1];
            tempBuff2[j*3+2] = tempBuff[j*3+0];
        }
        //根据图像要求字节对齐现转换
        for(int i=0;i<126;i++){
            System.arraycopy(tempBuff2,i*102*3,bf,hLen+i*(102*3+2),102*3);
            bf[hLen+i*(102*3+2)+102*3+0]=0;
            bf[hLen+i*(102*3+2)+102*3+1]=0;
        }
        LogUtil.i("ComShell", "picUnpack nRet is:" + nRet);
        return nRet;
    }

}
