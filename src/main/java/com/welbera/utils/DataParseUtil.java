/*
 * Static, stateless helpers that take apart message data: framed byte packets, TLV text of field
 * 55, length-prefixed byte lists, one-character-tag strings, a record of four length-prefixed
 * track strings, and cent amounts. hashMacXOR folds hex text into one 128-bit block by XOR. The
 * nested Vi218DataPackageParseUtil works on raw receive buffers with a minimum-size test, a head
 * search, a total-length read and an XOR check byte. Its length read uses the same two decimal
 * bytes at offset 1 that unpackingMessage uses.
 */
package com.welbera.utils;

import android.util.Log;

import com.welbera.utils.base.ByteUtil;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 数据包处理工具类
 */
public class DataParseUtil {

    /**
     * 将已UTILS为单位的金额 转换为以YUAN为单位的金额
     */
    public static String formatFromCentsToYuan(String numStrInUtilsOfCents) {
        // Null and empty return at once; the digit pattern below accepts the empty string, which
        // would otherwise come out as ".00".
        if (numStrInUtilsOfCents == null) return null;
        if (numStrInUtilsOfCents.equals("")) return "";

        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(numStrInUtilsOfCents);
        if (!isNum.matches()){
            throw new RuntimeException("纯数字字符串："+"\""+numStrInUtilsOfCents+"\""+"，中出现非数字字符");
        }
        StringBuilder yuanBuilder = new StringBuilder(numStrInUtilsOfCents);
        // Padding keeps two digits after the point: "5" becomes "005" and then "0.05", and "12"
        // becomes "0012".
        if (yuanBuilder.length() < 3) {
            yuanBuilder.insert(0, "00");
        }

        yuanBuilder.insert(yuanBuilder.length() - 2, ".");

        // Strips leading zeros but keeps one before the point: "00.12" becomes "0.12", while
        // "12345" gives "123.45" untouched.
        while ((yuanBuilder.charAt(0) == '0') && (yuanBuilder.indexOf(".") != 1)) {
            yuanBuilder.deleteCharAt(0);
        }
        return yuanBuilder.toString();
    }


    /**
     * 返回ACK的数字代码
     */
    public static Byte parseACK(byte[] msgPackage) {
        // Byte 3 selects the case and byte 7 is the returned code; any other value at byte 3 gives
        // null, and a 0x0B packet shorter than 8 bytes throws ArrayIndexOutOfBoundsException.
        if (msgPackage[3] == 0x0B) {
            return msgPackage[7];
        }
        return null;
    }

    /**
     * 解析F55, 将55域转为map
     */
    public static Map<String, String> parseF55(String arqcOrArpc) {
        // Any malformed input, such as non-hex characters or a length running past the end, lands
        // in the catch and yields null rather than a partial map.
        try {
            Map<String, String> tlvMap = new HashMap<String, String>();
            int mark = 0;
            String key = null;
            String value = null;
            while (mark < arqcOrArpc.length()) {
                // start marks the tag's first character, so each stored value is the whole TLV
                // (tag, length and value), not the value alone.
                int start = mark;
                String tem = arqcOrArpc.substring(mark, mark + 2);
                int temInteger = Integer.valueOf(tem, 16);
                // 0x1f 0001 1111  末5位为1为二字节标签，末5位不为1为单字节标签
                if ((temInteger & 0x1f) == 0x1f) {
                    key = arqcOrArpc.substring(mark, mark + 4);
                    mark += 4;
                } else {
                    key = arqcOrArpc.substring(mark, mark + 2);
                    mark += 2;
                }
                temInteger = (Integer.valueOf(arqcOrArpc.substring(mark, mark + 2), 16));
                // 0x80 1000 0000 高位为1的时候，后７位为字节长度，高位为0的时候，长度位只占一个字节(00-7f)
                if ((temInteger & 0x80) == 0x80) {
                    mark += 2;
                    int valueLenth = temInteger & 0x7f;
                    temInteger = (Integer.valueOf(arqcOrArpc.substring(mark, mark + 2 * valueLenth), 16));
                    mark += 2 * valueLenth;
                } else {
                    mark += 2;
                }
                // Lengths count bytes, so the cursor moves two hex characters per byte: 9F270180
                // stores key 9F27 with value 9F270180.
                mark += 2 * temInteger;
                value = arqcOrArpc.substring(start, mark);
                // 标签重复时, 将后出现的TLV拼接在已有值之后
                if(!tlvMap.containsKey(key))
                {
                    tlvMap.put(key, value);
                }
                else
                {
                    tlvMap.put(key, tlvMap.get(key)+value);
                }
            }
            return tlvMap;
        } catch (Exception e) {
            Log.e("parseF55","参数错误, 参数内容: "+arqcOrArpc);
            e.printStackTrace();
            return null;
        }
    }


    /**
     * 解包处理,返回数据包的数据内容部分
     */
    public static byte[] unpackingMessage(byte[] msgPackage) {
        // Fewer than 3 bytes cannot hold the two length bytes at offsets 1 and 2.
        if (msgPackage.length < 3) {
            return null;
        }

        byte[] len = new byte[2];
        System.arraycopy(msgPackage, 1, len, 0, len.length);
        // Integer.parseInt reads the text from Util.byte2HexStr in base 10, so the field must hold
        // decimal digits; hex letters throw NumberFormatException, which is not caught here.
        int totalLen = Integer.parseInt(Util.byte2HexStr(len));

        // Content starts at offset 7 and is 4 bytes shorter than the length value: a length of 25
        // copies 21 bytes from index 7, which needs at least 28 bytes.
        int orderContentStart = 7;
        int orderContentLen = totalLen - 4;
        if (orderContentLen < 0 || msgPackage.length < orderContentStart + orderContentLen) {
            return null;
        }

        byte[] orderResult = new byte[orderContentLen];
        System.arraycopy(msgPackage, orderContentStart, orderResult, 0, orderResult.length);
        return orderResult;
    }

    /**
     * 将字节数组按照 长度值(字节类型)+数据 的格式进行解析并放入数组列表
     * @return 返回byteArray数据形式的数据列表(根据包中出现顺序存储)
     */
    public static List<byte[]> parseLenDataList(byte[] data, int lengthOfLen) {
        List<byte[]> dataList = new ArrayList<byte[]>();
        int indexOfData = 0;
        // Each entry is a lengthOfLen-byte length read in base 16, then that many data bytes: with
        // lengthOfLen 1, 02 AA BB 01 CC yields [AA BB] and [CC].
        while(indexOfData<data.length){
            // A truncated prefix or value ends the loop quietly, so the list holds only the
            // complete entries before it.
            if (lengthOfLen < 0 || lengthOfLen > data.length - indexOfData) {
                break;
            }
            byte[] b = new byte[lengthOfLen];
            System.arraycopy(data, indexOfData, b, 0, lengthOfLen);
            int len = Integer.valueOf(Util.byte2HexStr(b), 16);
            indexOfData+= lengthOfLen;//增加长度位移
            if (len < 0 || len > data.length - indexOfData) {
                break;
            }
            byte[] value = new byte[len];
            System.arraycopy(data, indexOfData, value, 0, len);
            dataList.add(value);
            indexOfData += len; //增加数据位移
        }
        return dataList;
    }

    /**
     * Each element of lengthOfLenArray describes one field: a positive value is that field's
     * prefix size, zero or negative means a fixed field of -value bytes with no prefix. With {1,
     * -3}, data 02 AA BB 11 22 33 gives [AA BB] and [11 22 33]; a zero adds an empty entry without
     * consuming data.
     */
    public static List<byte[]> parseLenDataList(byte[] data, int[] lengthOfLenArray) {
        List<byte[]> dataList = new ArrayList<byte[]>();
        int indexOfData = 0, indexOfLengthArray = 0;
        // Stops when either the data or the descriptors run out; bytes after the last descriptor
        // are ignored.
        while(indexOfData<data.length&&indexOfLengthArray<lengthOfLenArray.length) {
            if(indexOfData==data.length){
                return dataList;
            }
            int lengthOfLen = lengthOfLenArray[indexOfLengthArray++];
            int len;
            if(lengthOfLen>0){
                if (lengthOfLen > data.length - indexOfData) {
                    break;
                }
                byte[] b = new byte[lengthOfLen];
                System.arraycopy(data, indexOfData, b, 0, lengthOfLen);
                len = Integer.valueOf(Util.byte2HexStr(b), 16);
                indexOfData+= lengthOfLen;//增加长度位移
            }else{
                len = -lengthOfLen;
            }
            // A value running past the end stops quietly, as in the single-width version.
            if (len < 0 || len > data.length - indexOfData) {
                break;
            }
            byte[] value = new byte[len];
            System.arraycopy(data, indexOfData, value, 0, len);
            dataList.add(value);
            indexOfData += len; //增加数据位移
        }
        return dataList;
    }

    public static List<String> byteArray2String(List<byte[]> valueList) {
        List<String> valueStrList = new ArrayList<>(valueList.size());
        for (int i = 0; i < valueList.size(); i++) {
            // new String(byte[]) decodes with the platform default charset; order and size follow
            // the input list.
            valueStrList.add(new String(valueList.get(i)));
        }
        return valueStrList;
    }

    /**
     * 将Map数据转换为与模板对应字符串
     * @param src 数据源Map:Tag -> Value
     * @param target 模板串:每个字符为一个Tag, 空格表示无数据
     * @param split 分割字符, 每项之后追加; 当无对应数据时仅填充该内容
     * @return 符合模板的字符串数据
     */
    public static String parseMap2String(Map<String , String> src , String target , String split) {
        // Template positions map one-to-one onto output slots: src {a=1, c=3}, target "a bc",
        // split "|" gives "1|||3|", every slot ending with split even when empty.
        StringBuilder desc = new StringBuilder("");
        for(int i = 0 ;i <target.length();i++){
            String key = target.substring(i ,i +1);
            if(key.equals(" ")) {
                desc.append(split);
            }else{
                String value = src.get(key);
                if(value == null){
                    desc.append(split);
                }else{
                    desc.append(value).append(split);
                }
            }
        }
        return desc.toString();
    }

    /**
     * 解析 1位标签 + 3位十进制长度 + 值 格式的参数map数据
     * 如 a003abcb004abcd (a -> abc , b -> abcd)
     */
    public static  Map<String , String> parseMapData(String result) {

        Map<String, String> dataMap = new HashMap<String, String>();
        // The exception is caught and the partly filled map returned, so entries read before a
        // malformed part (non-digit length, value past the end) are kept.
        try {
            int len = 0;
            // The length is three decimal digits, so one value holds at most 999 characters.
            for (int pos = 0; pos < result.length();) {
                //获取tag信息
                String type = result.substring(pos, pos + 1);
                //标签长度
                int lenType = 1;
                //移动指针
                pos += lenType;

                //获取值的长度
                len = Integer.parseInt(result.substring(pos, pos + 3));
                //长度字段本身长度
                int valueLen = 3;
                //移动指针
                pos += valueLen;

                // 获取值
                String value = result.substring(pos, pos + len);

                pos += len;
                // put overwrites, so a repeated tag keeps its last value.
                dataMap.put(type, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataMap;
    }

    public static String[] parseMagneticCard(byte [] data) {
        String trackNo = "";
        String track1 = "";
        String track2 = "";
        String track3 = "";

        // Four fields follow one another, each a one-byte length then that many bytes; every
        // length byte must be present even when its field is empty. Lengths are signed bytes, so
        // 128 or more reads as negative and the array allocation throws.
        int trackNoLen = data[0];
        if (trackNoLen != 0) {
            byte[] trackNoBytes = new byte[trackNoLen];
            System.arraycopy(data, 0 + 1, trackNoBytes, 0, trackNoLen);
            trackNo = new String(trackNoBytes, 0, trackNoBytes.length);
        }
        //track1
        int track1Len = data[trackNoLen + 1];
        if (track1Len != 0) {
            byte[] track1Bytes = new byte[track1Len];
            System.arraycopy(data, 0 + trackNoLen + 1 + 1, track1Bytes, 0, track1Len);

            track1 = new String(track1Bytes, 0, track1Bytes.length);
        }
        //track2
        int track2Len = data[trackNoLen + 1 + track1Len + 1];
        if (track2Len != 0) {
            byte[] track2Bytes = new byte[track2Len];
            System.arraycopy(data, 0 + trackNoLen + 1 + track1Len + 1 + 1, track2Bytes, 0, track2Bytes.length);

            track2 = new String(track2Bytes, 0, track2Bytes.length);
            // Track 2 text that does not begin with the track number is replaced by hex text of
            // its raw bytes; an empty track number matches every track.
            if (!track2.startsWith(trackNo)) {
                track2 = Util.bytesToHexString(track2Bytes);
            }
        }
        //track3
        int track3Len = data[trackNoLen + 1 + track1Len + 1 + track2Len + 1];
        if (track3Len != 0) {
            byte[] track3Bytes = new byte[track3Len];
            System.arraycopy(data, 0 + trackNoLen + 1 + track1Len + 1 + track2Len + 1 + 1, track3Bytes, 0, track3Bytes.length);

            track3 = new String(track3Bytes, 0, track3Bytes.length);
            if (!track2.startsWith(trackNo)) {
                track3 = Util.bytesToHexString(track3Bytes);
            }
        }

        return  new String[]{trackNo, track1, track2, track3};
    }


  //  把每128位字符串做异或运算
    public static String hashMacXOR(String s) {
        // Treats s as hex: pads it on the right with '0' to a multiple of 32 characters (128
        // bits), XORs the blocks together, pads the result on the left back to 32, uppercases it,
        // then replaces each character with its ASCII code in hex, so non-empty input yields 64
        // characters.
        int end ;
        int temp;
        String hashStr="";
        String f53hex =s;
        BigInteger b=null;
        BigInteger b1=null;
        BigInteger b2=null;
        List<String>  f53list = new ArrayList<String>();

        end = f53hex.length()/32;
        temp = f53hex.length()%32;
        if(temp!=0)      //不够32位，后补零
        {
            StringBuilder f53b = new StringBuilder(f53hex);

            for(int l=temp;l<32;l++)
            {
                f53b.append('0');
            }

            f53hex = f53b.toString();
            end+=1;
        }

        // A single block never reaches BigInteger, so its characters are not checked as hex; with
        // two or more blocks a non-hex character throws NumberFormatException.
        if(end>1)
        {
            for(int i=0;i<end;i++)
            {
                String string2 = f53hex.substring(32*i,32*(i+1));
                f53list.add(string2);

            }  //变为128位组

            b1 = new BigInteger(f53list.get(0),16);
            b2= new BigInteger(f53list.get(1),16);
            b=b1.xor(b2);

            // BigInteger.toString(16) is lowercase and drops leading zeros: blocks ending 01 and
            // 03, equal elsewhere, XOR to just "2", which the padding below restores to 32
            // characters.
            hashStr =b.toString(16);   //第一第2组的异或结果

            for(int z=2;z<f53list.size();z++)    //剩下的位组与上次异或结果做异或
            {
                b1 = new BigInteger(hashStr,16);
                b2= new BigInteger(f53list.get(z),16);
                b=b1.xor(b2);

                hashStr =b.toString(16);
            }

        }

        else  //只有个128位的字符串
        {
            hashStr=f53hex;
        }

        temp = hashStr.length()%32;
        if(temp!=0)      //不够32位，前补零
        {
            StringBuilder f53b = new StringBuilder(hashStr);

            for(int l=temp;l<32;l++)
            {
                f53b.insert(0, '0');
            }

            hashStr = f53b.toString();

        }

        hashStr=hashStr.toUpperCase(Locale.US);
        // For hex text the uppercased characters are ASCII, one byte each: "A" becomes 41 and "0"
        // becomes 30.
        byte[] by = hashStr.getBytes();
        int ascII;
        hashStr="";

        for(int k=0;k<by.length;k++)   //转换为ASCII
        {
            ascII=by[k];

            // Adding 256 maps a negative byte to 128-255 before Integer.toHexString.
            if(ascII<0)
            {
                ascII+=256;
            }
            hashStr = hashStr+Integer.toHexString(ascII);
        }

        return hashStr;
    }


    public static class Vi218DataPackageParseUtil {
        public static boolean checkPackageLenIsReachedMinRequirements(byte[] data) {
            // Buffers shorter than nine bytes fail this test.
            if (data.length < 9) {
                return false;
            } else {
                return true;
            }
        }

        public static boolean checkPackageHead(int i, byte[] data) {
            // There is no bounds check, so callers must keep i + 4 inside data, as
            // indexOfPackageHead does; bytes i + 1 and i + 2 are not tested.
            if (data[i + 0] == 0x02 && data[i + 3] == 0x0a && data[i + 4] == 0x30) {
                return true;
            }
            return false;
        }

        public static int indexOfPackageHead(byte[] data) {
            // The bound data.length - 5 means the last five start positions are never tested;
            // returns -1 when no head matches or the buffer has five or fewer bytes.
            for (int i = 0; i < data.length - 5; i++) {
                boolean startIndexTrue = checkPackageHead(i,data);
                if (startIndexTrue) {
                    return i;
                }
            }
            return -1;
        }

        public static byte[] subByteForWrongPackageData(byte[] data) {
            // Returns the five trailing bytes, the start positions the head scan never tests; data
            // shorter than five bytes gives a negative start.
            return ByteUtil.arrayCopy(data, data.length - 5, 5);
        }

        /**
         * 计算包的有效长度
         */
        public static int getPackageLength(byte[] data) {
            // Reads bytes 1 and 2 as decimal digits, as unpackingMessage does, and adds 5, so 25
            // gives 30; non-decimal text returns -1 instead of throwing. The head must be at index
            // 0.
            byte[] temp = ByteUtil.arrayCopy(data, 1, 2);
            try {
                return Integer.parseInt(Util.byte2HexStr(temp)) + 5;
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        public static byte calcLRC(byte[] lrcDataBytes, int offset, int pkgLength) {
            // XOR of pkgLength bytes from offset, e.g. 0x02 and 0x03 give 0x01; null data or zero
            // length gives 0, and offset + pkgLength must stay inside the array.
            byte val = 0;
            if(lrcDataBytes==null || pkgLength==0)
                return val;

            int end = offset + pkgLength;
            for (int i = offset; i < end; i++) {
                val ^= lrcDataBytes[i];
            }
            return val;
        }

        /**
         * 计算LRC码
         *
         * @param lrcDataBytes 计算LCR码的数据包
         */
        public static byte calcLRC(byte[] lrcDataBytes, int pkgLength) {
            return calcLRC(lrcDataBytes, 0, pkgLength);
        }
    }

}
