/*
 * Turns raw identity-card bytes into display values through static helpers that share no state.
 * byteTransform decodes byte-swapped UTF-16 text from a slice of a buffer. getGender and getEthnic
 * map a single byte and a two-digit code to Chinese labels. getPortrait copies a fixed 1024-byte
 * block out of a buffer and hands it to DecodeWltUtil.decode to build a Bitmap.
 */
package com.drarito.IdReader.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;

import com.melvitix.jsunion.common.peripheral.Task;
import com.welbera.utils.DecodeWltUtil;

import java.nio.charset.Charset;

public class IdCardUtils {

	/**
	 * Returns null for a null buffer or when fewer than 2 bytes remain from start; otherwise
	 * decodes up to validLength bytes, read as low byte then high byte per character.
	 */
	@SuppressLint("NewApi")
	public static String byteTransform(byte[] aBytes,int start,int validLength){
		if(aBytes == null) return null;
		// When the slice runs past the end it is shortened to what is left: length 10, start 6 and
		// validLength 8 give 10 < 16, so validLength becomes 4; a start beyond the end leaves a
		// negative remainder and returns null.
		if(aBytes.length < (validLength+start)){
			int validlenght = aBytes.length-start;
			if(validlenght>=2){
				validLength = validlenght;
			}else {
				return null;
			}
		}
		// The loop steps by 2 and writes index i+1, so an odd last byte, half a character, is
		// left out.
		byte[] tempstr = new byte[validLength / 2 * 2];
		int i=0;
		// Each pair is swapped into the temporary buffer, so input 0x41 0x00 is stored as 0x00
		// 0x41.
		for (i=0;i<tempstr.length;i+=2) {
			tempstr[i+1]=aBytes[start+i];
			tempstr[i] = aBytes[start+i+1];
		}
		// Java's UTF-16 decoder reads big-endian when no byte order mark is present, which is why
		// the swap is needed; the stored pair 0x00 0x41 decodes to "A".
		return new String(tempstr,Charset.forName("utf-16"));
	}
	
	//性别(男/女/未知)
	public static String getGender(byte aGender){
		// Any byte other than the three codes below leaves the empty string as the result.
		String gender = "";
		// The three codes are the ASCII digits '0', '1' and '2', so the input is expected as a
		// character digit, not the values 0 to 2.
		byte sexUnknown = 0x30;
		byte sexMale = 0x31;
		byte sexFemale = 0x32;

			if(sexUnknown == aGender){
				gender = "未知";
			}
			if(sexMale == aGender){
				gender = "男";
			}
			if(sexFemale == aGender){
				gender = "女";
			}
		return gender;
	}

	//民族代码
	public static String getEthnic(String ethnicStr){
		// Every comparison runs in turn on the trimmed input, and a match overwrites this default;
		// a code with no match, such as "1" without its leading zero or "58", keeps "未定义", the
		// same label "00" gives. A null argument throws NullPointerException at the first trim.
		String nation = "未定义";
		String NationCode = "00";
			if(ethnicStr.trim().equals(NationCode))nation="未定义";
		NationCode = "01";
			if(ethnicStr.trim().equals(NationCode))nation="汉";
		NationCode = "02";
			if(ethnicStr.trim().equals(NationCode))nation="蒙古";
		NationCode = "03";
			if(ethnicStr.trim().equals(NationCode))nation="回";
		NationCode = "04";
			if(ethnicStr.trim().equals(NationCode))nation="藏";
		NationCode = "05";
			if(ethnicStr.trim().equals(NationCode))nation="维吾尔";
		NationCode = "06";
			if(ethnicStr.trim().equals(NationCode))nation="苗";
		NationCode = "07";
			if(ethnicStr.trim().equals(NationCode))nation="彝";
		NationCode = "08";
			if(ethnicStr.trim().equals(NationCode))nation="壮";
		NationCode = "09";
			if(ethnicStr.trim().equals(NationCode))nation="布依";
		NationCode = "10";
			if(ethnicStr.trim().equals(NationCode))nation="朝鲜";
		NationCode = "11";
			if(ethnicStr.trim().equals(NationCode))nation="满";
		NationCode = "12";
			if(ethnicStr.trim().equals(NationCode))nation="侗";
		NationCode = "13";
			if(ethnicStr.trim().equals(NationCode))nation="瑶";
		NationCode = "14";
			if(ethnicStr.trim().equals(NationCode))nation="白";
		NationCode = "15";
			if(ethnicStr.trim().equals(NationCode))nation="土家";
		NationCode = "16";
			if(ethnicStr.trim().equals(NationCode))nation="哈尼";
		NationCode = "17";
			if(ethnicStr.trim().equals(NationCode))nation="哈萨克";
		NationCode = "18";
			if(ethnicStr.trim().equals(NationCode))nation="傣";
		NationCode = "19";
			if(ethnicStr.trim().equals(NationCode))nation="黎";
		NationCode = "20";
			if(ethnicStr.trim().equals(NationCode))nation="傈僳";
		NationCode = "21";
			if(ethnicStr.trim().equals(NationCode))nation="佤";
		NationCode = "22";
			if(ethnicStr.trim().equals(NationCode))nation="畲";
		NationCode = "23";
			if(ethnicStr.trim().equals(NationCode))nation="高山";
		NationCode = "24";
			if(ethnicStr.trim().equals(NationCode))nation="拉祜";
		NationCode = "25";
			if(ethnicStr.trim().equals(NationCode))nation="水";
		NationCode = "26";
			if(ethnicStr.trim().equals(NationCode))nation="东乡";
		NationCode = "27";
			if(ethnicStr.trim().equals(NationCode))nation="纳西";
		NationCode = "28";
			if(ethnicStr.trim().equals(NationCode))nation="景颇";
		NationCode = "29";
			if(ethnicStr.trim().equals(NationCode))nation="柯尔克孜";
		NationCode = "30";
			if(ethnicStr.trim().equals(NationCode))nation="土";
		NationCode = "31";
			if(ethnicStr.trim().equals(NationCode))nation="达斡尔";
		NationCode = "32";
			if(ethnicStr.trim().equals(NationCode))nation="仫佬";
		NationCode = "33";
			if(ethnicStr.trim().equals(NationCode))nation="羌";
		NationCode = "34";
			if(ethnicStr.trim().equals(NationCode))nation="布朗";
		NationCode = "35";
			if(ethnicStr.trim().equals(NationCode))nation="撒拉";
		NationCode = "36";
			if(ethnicStr.trim().equals(NationCode))nation="毛南";
		NationCode = "37";
			if(ethnicStr.trim().equals(NationCode))nation="仡佬";
		NationCode = "38";
			if(ethnicStr.trim().equals(NationCode))nation="锡伯";
		NationCode = "39";
			if(ethnicStr.trim().equals(NationCode))nation="阿昌";
		NationCode = "40";
			if(ethnicStr.trim().equals(NationCode))nation="普米";
		NationCode = "41";
			if(ethnicStr.trim().equals(NationCode))nation="塔吉克";
		NationCode = "42";
			if(ethnicStr.trim().equals(NationCode))nation="怒";
		NationCode = "43";
			if(ethnicStr.trim().equals(NationCode))nation="乌孜别克";
		NationCode = "44";
			if(ethnicStr.trim().equals(NationCode))nation="俄罗斯";
		NationCode = "45";
			if(ethnicStr.trim().equals(NationCode))nation="鄂温克";
		NationCode = "46";
			if(ethnicStr.trim().equals(NationCode))nation="德昂";
		NationCode = "47";
			if(ethnicStr.trim().equals(NationCode))nation="保安";
		NationCode = "48";
			if(ethnicStr.trim().equals(NationCode))nation="裕固";
		NationCode = "49";
			if(ethnicStr.trim().equals(NationCode))nation="京";
		NationCode = "50";
			if(ethnicStr.trim().equals(NationCode))nation="塔塔尔";
		NationCode = "51";
			if(ethnicStr.trim().equals(NationCode))nation="独龙";
		NationCode = "52";
			if(ethnicStr.trim().equals(NationCode))nation="鄂伦春";
		NationCode = "53";
			if(ethnicStr.trim().equals(NationCode))nation="赫哲";
		NationCode = "54";
			if(ethnicStr.trim().equals(NationCode))nation="门巴";
		NationCode = "55";
			if(ethnicStr.trim().equals(NationCode))nation="珞巴";
		NationCode = "56";
			if(ethnicStr.trim().equals(NationCode))nation="基诺";
		NationCode = "57";
			if(ethnicStr.trim().equals(NationCode))nation="其它";
			
			return nation;
	}

	public static Bitmap getPortrait(Context context, byte[] aByte , int start, Task.IDPhotoParseFunction generation){
		// Exactly 1024 bytes are copied from start, so aByte must hold at least start + 1024 bytes
		// or the loop throws ArrayIndexOutOfBoundsException; the false flag and generation go to
		// the decoder unchanged.
		byte[] bmpByte = new byte[1024];
		for (int i = 0; i < bmpByte.length; i++) {
			bmpByte[i]=aByte[start+i];
		}
		return DecodeWltUtil.decode(context,bmpByte,false, generation);
	}
}
