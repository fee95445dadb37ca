/*
 * Encodes and decodes BER-style tag-length-value data. parse walks a byte array through
 * parseOneTlv, which chains getTag and getLen and then copies the value, and fills the shared list
 * of TlvUnit. find and add read and extend that list, and packet sizes it and then writes it back
 * to bytes. Decoding stops at the first malformed or truncated unit and keeps the units decoded
 * before it.
 */
package com.welbera.middleware.tlv;

import java.util.ArrayList;
import java.util.List;

public class Tlv
{
	/**
	 * Units in decode or insertion order. parse replaces the contents, add appends, and find and
	 * packet read the units in this order.
	 */
	private List<TlvUnit> list = new ArrayList<TlvUnit>();
	
	/**
	 * If the five low bits of the first tag byte are all set, the tag continues into later bytes.
	 */
	static final byte TLV_TAG_HAS_SECOND_BYTE_MASK = (byte)0x1f;
	/**
	 * In each later tag byte, a set high bit means another byte follows.
	 */
	static final byte TLV_TAG_HAS_NEXT_BYTE_MASK = (byte)0x80;
	/**
	 * If the first length byte has its high bit set, its low seven bits count the length bytes
	 * that follow.
	 */
	static final byte TLV_LEN_MUTI_BYTE_MASK = (byte)0x80;
 

	/**
	 * Returns the tag as an int together with the offset just past it. For example, 5A gives 0x5A
	 * with start+1, and 9F 02 gives 0x9F02 with start+2, because 0x02 lacks the high bit and ends
	 * the tag. Callers must keep start inside data; the result is null only when a multi-byte tag
	 * is cut off.
	 */
	private static TlvGetTagResult getTag(byte[] data,int start)
	{
		int i=0;
		boolean isTwo=false;
		int tmp = 0;
		
		if((data[start] & TLV_TAG_HAS_SECOND_BYTE_MASK) == TLV_TAG_HAS_SECOND_BYTE_MASK){
			isTwo=true;
		}
		
		if(isTwo){
			// multi-byte tag: subsequent bytes with the high bit set continue the tag, the first without it ends it
			tmp = data[start] & 0xff;
			for(i=start+1;i<data.length;i++ ){
				if((data[i] & TLV_TAG_HAS_NEXT_BYTE_MASK) == TLV_TAG_HAS_NEXT_BYTE_MASK){
					tmp = tmp<<8;
					tmp = tmp | data[i] & 0xff;
				}
				else{
					break;
				}
			}
			// The byte at i is appended whether or not it had the high bit set. If the loop ran
			// off the end, the tag is cut short and there is none.
			if(i >= data.length){
				return null;
			}
			tmp = tmp<<8;
			tmp = tmp | data[i] & 0xff;
		}
		else{
			tmp = data[start] & 0xff;
			i = start;
		}
		
		TlvGetTagResult re = new TlvGetTagResult(tmp,i+1);
		
		
		return re;
	}	
	
	/**
	 * Reads tags back to back from offset 0, so every byte is taken as part of some tag and no
	 * length or value is skipped. For example, 9F 02 5A gives [0x9F02, 0x5A]. Empty input gives an
	 * empty list.
	 */
	public static List<Integer> getAllTag(byte[] value)
	{
		 List<Integer> list = new ArrayList<Integer>();
		 TlvGetTagResult tagResult = new TlvGetTagResult(0,0);
		 
		 while(tagResult.nextOffset<value.length){
			 tagResult = Tlv.getTag(value, tagResult.nextOffset); 
			 if(tagResult == null){
				 break;
			 }
			 list.add(tagResult.tag);	
		 }
		 
		 return list;
	}
	
	/**
	 * Reads a length at start. Short form is one byte below 0x80; long form 0x8N is followed by N
	 * big-endian bytes, e.g. 82 01 00 gives 256 and next offset start+3. The offset skips all N
	 * bytes even though only four are folded in. Null when the data ends before the length does.
	 */
	private TlvGetLenResult getLen(byte[] data,int start)
	{
		
		int i = 0;
		TlvGetLenResult result = null;
		int len = 0x00;

		if(start >= data.length){
			return null;
		}
		if((data[start] & TLV_LEN_MUTI_BYTE_MASK) != 0x00 ){
			// long form: low 7 bits give the count of following length bytes (at most 4 are used)
			i = data[start] & 0x7f;
			// The last length byte sits at start+i, so that index must lie inside data.
			if(start + i >= data.length){
				return null;
			}
			for(int j=0;j<i;j++){
				if(j>=4){
					break;
				}
				len=len<<8;
				len |= data[start + 1 + j]&0xff;
			}	
			result = new TlvGetLenResult(len,start+i+1);
		}
		else{
			// In short form the byte is below 0x80, so it is non-negative and the mask leaves it
			// unchanged.
			len  = data[start];
			result = new TlvGetLenResult(len&0xffff,start+1);		
		}
		
		
		return result;
	}	
	
	
	/**
	 * Splits a tag into its minimal big-endian bytes, so 0x9F02 gives {0x9F, 0x02}. A zero tag
	 * still gives one zero byte.
	 */
	private byte[] tagToBytes(int tag)
	{
		byte len=0;
		if((tag&0xff000000)!=0x00){
			len=4;
		}
		else if((tag&0xff0000)!=0x00){
			len=3;
		}
		else if((tag&0xff00)!=0x00){
			len=2;
		}
		else{
			len=1;
		}
		
		byte[] data = new byte[len];
		
		for(int i=0;i<len;i++){
			data[len-i-1]=(byte)( (tag>>(8*i))&0xff );
		}
		
		return data;	
	}
	
	/**
	 * For example, 200 gives {0x81, 0xC8} and 256 gives {0x82, 0x01, 0x00}. A negative length
	 * gives null, and so does a length of 0x1000000 or more, because it matches no branch.
	 */
	private byte[] lenToBytes(int len)
	{
		byte[] data=null;
		if(len<0){
			return null;
		}
		else if(len<0x80){
			data = new byte[1];
			data[0] = (byte)(len & 0x0000007f);
		}
		else if(len<0x100){
			data = new byte[2];
			data[0] = (byte)0x81;
			data[1] = (byte)(len & 0x000000ff);
		}
		else if(len<0x10000){
			data = new byte[3];
			data[0] = (byte)0x82;
			data[1] = (byte)((len>>8) & 0x000000ff);
			data[2] = (byte)(len & 0x000000ff);
		}
		else if(len<0x1000000){
			data = new byte[4];
			data[0] = (byte)0x83;
			data[1] = (byte)((len>>16) & 0x000000ff);
			data[2] = (byte)((len>>8) & 0x000000ff);
			data[3] = (byte)(len & 0x000000ff);
		}
		
		return data;	
		
	}
	
	/**
	 * Decodes one tag, length and value at start. Returns null when the tag, length or value would
	 * run past the end of data; the value bytes are copied into a new array.
	 */
	public TlvParseOneTlvResult parseOneTlv(byte[] data, int start)
	{
		TlvParseOneTlvResult res=null;
		int index=0;

		TlvGetTagResult tagResult = getTag(data, start);
		if(tagResult == null){
			return null;
		}		
		index = tagResult.nextOffset;
		
		
		TlvGetLenResult lenResult = getLen(data, index);
		if(lenResult == null){
			return null;
		}		
		index = lenResult.nextOffset;	
		
		
		// A four-byte long-form length with its top bit set decodes as negative. Such a length is
		// refused, and so is a value that would run past the data.
		if(lenResult.len<0 || index+lenResult.len>data.length){
			return null;
		}
		byte[] value = new byte[lenResult.len];
		for(int i=0;i<lenResult.len;i++){
			value[i] = data[index+i];
		}
		index+=lenResult.len;

		 
		TlvUnit unit = new TlvUnit(tagResult.tag,lenResult.len,value);
		res = new TlvParseOneTlvResult(unit,index);

		return res;
	}

	/**
	 * Units decoded before a failure are kept and the rest of data is ignored. The method returns
	 * 0 in every case, so it cannot signal a partial parse.
	 */
	public int parse(byte[] data)
	{
		int start;
		start = 0;
		
		list.clear();
		
		while(start<data.length){
			TlvParseOneTlvResult tlv = parseOneTlv(data, start);
			if(tlv == null){
				break;
			}
			list.add(tlv.tlvUnit);
			start = tlv.nextOffset;
		}
		
		return 0;
	}

	/**
	 * Returns the first unit with a matching tag, so among duplicates the earliest wins; returns
	 * null when none matches.
	 */
	public TlvUnit find(int tag)
	{
		for(int i=0;i<list.size();i++){
			if(list.get(i).getTag() == tag){
				return list.get(i);
			}
		}
		
		return null;
	}
	
	/**
	 * Appends without checking for a duplicate tag, so find keeps returning any earlier unit with
	 * the same tag.
	 */
	public int add(TlvUnit tlv)
	{
		list.add(tlv);
		
		return 0;
	}
	
	
	/**
	 * Counts bytes from the highest non-zero byte down; for 0x9F02 the loop stops at index 2 and
	 * gives 2. A zero tag matches no mask and gives 0, so packet writes no tag bytes for it.
	 */
	private int getTagSize(int tag)
	{
		final int[] needed = {0xff000000,0x00ff0000,0x0000ff00,0x000000ff};
		int i,byteSize;
		
		for(i=0;i<needed.length;i++){
			if((needed[i]&tag)!=0x00){
				break;
			}
		}
		byteSize = 4-i;
		
		return byteSize;
	}
	/**
	 * Gives the bytes packetLen writes: 1 below 0x80, otherwise one prefix byte plus the length
	 * bytes. A negative length gives -1.
	 */
	private int getLenSize(int len)
	{
		int byteSize=0;
		
		if(len<0){
			byteSize = -1;
		}
		else if(len<0x80){
			byteSize = 1;
		}
		else if(len<0x100){
			byteSize = 2;
		}
		else if(len<0x10000){
			byteSize = 3;
		}
		else if(len<0x1000000){
			byteSize = 4;
		}
		else{
			byteSize = 4;
		}
		
		return byteSize;
	}
	
	
	private int packetTag(int tag,byte[] buffer,int start)
	{
		int byteSize=0;
		byteSize = getTagSize(tag);
		if(buffer.length<start+byteSize){
			return -1;
		}
		
		for(int i=0;i<byteSize;i++){
			buffer[start+i] = (byte)((tag>>(8*(byteSize-i-1)) )&0xff);
		}
		
		return start + byteSize;
		 
	}
	
	/**
	 * Uses the same encoding as lenToBytes, written in place. Returns the next offset, or -1 for a
	 * negative length or too little room.
	 */
	private int packetLen(int len,byte[] buffer,int start)
	{
		int byteSize=0;
		byteSize=getLenSize(len);
		if(byteSize<0){
			return -1;
		}
		
		if(buffer.length<start+byteSize){
			return -1;
		}
		
		if(len<0x80){
			buffer[start+0] = (byte)(len & 0x0000007f);
			return start+1;
		}
		else if(len<0x100){
			buffer[start+0] = (byte)0x81;
			buffer[start+1] = (byte)(len & 0x000000ff);
			return start+2;
		}
		else if(len<0x10000){
			buffer[start+0] = (byte)0x82;
			buffer[start+1] = (byte)((len>>8) & 0x000000ff);
			buffer[start+2] = (byte)(len & 0x000000ff);
			return start+3;
		}
		else if(len<0x1000000){
			buffer[start+0] = (byte)0x83;
			buffer[start+1] = (byte)((len>>16) & 0x000000ff);
			buffer[start+2] = (byte)((len>>8) & 0x000000ff);
			buffer[start+3] = (byte)(len & 0x000000ff);
			return start+4;
		}
		else{
			buffer[start+0] = (byte)0x84;
			buffer[start+1] = (byte)((len>>24) & 0x000000ff);
			buffer[start+2] = (byte)((len>>16) & 0x000000ff);
			buffer[start+3] = (byte)((len>>8) & 0x000000ff);
			buffer[start+4] = (byte)(len & 0x000000ff);
			return start+5;
		}
		
	}	
	
	/**
	 * value must hold at least len bytes.
	 */
	private int packetValue(byte[]value,int len,byte[] buffer,int start)
	{
		if(buffer.length<start+len){
			return -1;
		}
		for(int i=0;i<len;i++){
			buffer[i+start] = value[i];
		}
		return start+len;
	}
	
	/**
	 * The first pass sums the sizes so the buffer matches the encoding exactly; tag 0x9F02 with 6
	 * value bytes needs 2+1+6 = 9. The second pass writes each unit in order. Any -1 from a write
	 * makes the result null, and an empty list gives an empty array.
	 */
	public byte[] packet()
	{
		int selfSize=0,selfStart=0;
		byte[] buffer = null;
		
		for(int i=0;i<list.size();i++){
			int tag = list.get(i).getTag();
			int len = list.get(i).getLen();

			selfSize += getTagSize(tag);
			selfSize += getLenSize(len);
			
			selfSize += len;
		}
		
		buffer = new byte[selfSize];
		for(int i=0;i<list.size();i++){
			int tag = list.get(i).getTag();
			int len = list.get(i).getLen();
			byte[] value = list.get(i).getValue();
			
			
			selfStart = packetTag(tag,buffer,selfStart);
			if(selfStart<0){
				return null;
			}
			
			selfStart = packetLen(len, buffer, selfStart);
			if(selfStart<0){
				return null;
			}
			
			selfStart = packetValue(value,len,buffer,selfStart);
			if(selfStart<0){
				return null;
			}		
			
		}
		
		return buffer;
	}
	
	
	
}
