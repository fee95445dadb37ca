/*
 * Builds and parses frames for a device protocol whose frames begin with bytes 7E 25. A request
 * frame is a three-byte command, a two-byte LEN equal to the data byte count plus one, the data,
 * and an LRC byte. Requests come from a hex command and parameter, from a ready byte array, or
 * from a BasicInstruction that setBasicInstruction maps to a command; the chosen BasicInstruction
 * is kept so parseBasicInstructionResult knows how to read the reply. getPacketIndex frames
 * incoming bytes by finding the header, reading LEN at offsets 4–5 and checking the trailing LRC;
 * replies carry an ACK at offset 3, where 0x00 is success and other codes map to messages in
 * parseError7E25.
 */
package com.welbera.component.transmission.impl.instruction;

import com.welbera.component.transmission.define.ConnectInfo;
import com.welbera.component.transmission.define.EncryptAndDecrypt;
import com.welbera.component.transmission.define.Instruction;
import com.welbera.component.transmission.exception.InstructionException;
import com.welbera.component.transmission.exception.TransmissionException;
import com.welbera.component.transmission.util.ByteUtil;
import com.welbera.component.transmission.util.DataParseUtil;
import com.welbera.component.transmission.util.ExceptionSerialNumUtil;
import com.welbera.component.transmission.util.IntUtil;
import com.welbera.component.transmission.util.LogUtil;
import com.welbera.component.transmission.util.LrcUtil;
import com.welbera.component.transmission.util.VersionUtil;

public class Instruction7E25 implements Instruction {
	private static final String TAG = Instruction7E25.class.getSimpleName();

	// 指令报文
	byte[] sendData;
	/**
	 * Set only by setBasicInstruction, and it picks the branch parseBasicInstructionResult takes,
	 * so instances built from a raw frame or from hex strings leave it null.
	 */
	protected Instruction.BasicInstruction basicInstruction;
	private ConnectInfo connectInfo;
	
	public Instruction7E25(String way, String parameter) {
		setInstruction(way, parameter);
	}
	
	public Instruction7E25(byte[] sendData) {
		this.sendData = sendData;
	}

	public Instruction7E25(BasicInstruction basicInstruction, Object... params) throws TransmissionException {
		setBasicInstruction(basicInstruction, params);
	}

	/**
	 * 构建指令
	 * @param way 指令
	 * @param parameter 参数
	 */
	protected void setInstruction(String way, String parameter) {
		// LEN counts the parameter's bytes (two hex digits each) plus one; for way "7E2549" and
		// parameter "0102" its value is 3, and the frame is 7E 25 49, the two LEN bytes, 01 02,
		// then the LRC of all bytes before it.
		String len = ByteUtil.toHexString(IntUtil.int2Bytes(parameter.length() / 2 + 1, 2));
		String sendData = way + len + parameter;
		String lrc = ByteUtil.toHexString(LrcUtil.calcLRC(ByteUtil.parseBytes(sendData)));
		sendData += lrc;
		this.sendData = ByteUtil.parseBytes(sendData);
	}

	/**
	 * 获取指令报文
	 * @hide
	 */
	@Override
	public byte[] pack() {
		return sendData;
	}

	/**
	 * 加密计算LRC
	 * @param encryptAndDecrypt 加密方式
	 * @return 加密后的指令报文
	 * @throws TransmissionException
	 */
	@Override
	public byte[] packEncrypt(EncryptAndDecrypt encryptAndDecrypt) throws TransmissionException {
		// The data field taken below starts after the three command bytes and the two LEN bytes
		// and stops before the LRC.
		byte[] pack = pack();
		LogUtil.i("sendData", ByteUtil.toHexString(pack));
		try {
			// 获取DATA域内容并进行加密
			byte[] encryptBytes = encryptAndDecrypt.encrypt(ByteUtil.subBytes(pack, 5, pack.length - 1));
			// 重新组装并生成新的指令
			setInstruction(ByteUtil.toHexString(ByteUtil.arrayCopy(pack, 0, 3)), ByteUtil.toHexString(encryptBytes));
			return pack();
		} catch (TransmissionException e) {
			throw e;
		}catch (Exception e) {
			e.printStackTrace();
			throw new TransmissionException("加密时出错", ExceptionSerialNumUtil.get(3231));
		}
	}
	
	@Override
	public byte[] decriptPacket(byte[] packet, EncryptAndDecrypt encryptAndDecrypt) throws TransmissionException {
		try {
			// 获取DATA域数据并进行解密
			byte[] subBytes = ByteUtil.subBytes(packet, 6, packet.length - 1);
			// A reply with no data between header and LRC is returned unchanged.
			if (subBytes.length == 0) {
				return packet;
			}
			byte[] decryptBytes = encryptAndDecrypt.decrypt(subBytes);
			// 重新组装并生成新的指令
			byte[] temp = ByteUtil.concat(ByteUtil.subBytes(packet, 0, 4), IntUtil.int2Bytes(decryptBytes.length + 1, 2), decryptBytes);
			byte lrc = LrcUtil.calcLRC(temp);
			return ByteUtil.concat(temp, new byte[] { lrc });
		} catch (Exception e) {
			e.printStackTrace();
			throw new TransmissionException("解密时出错", ExceptionSerialNumUtil.get(3232));
		}
	}

	/**
	 * 生成指令
	 * @param basicInstruction 基本指令枚举
	 * @param params 构建指令参数
	 * @hide
	 */
	protected void setBasicInstruction(Instruction.BasicInstruction basicInstruction, Object... params) throws TransmissionException {
		// Stored before the switch, so parseBasicInstructionResult can see which request this
		// instance sent.
		this.basicInstruction = basicInstruction;
		switch (basicInstruction) {
		case GET_DEVICE_APP_VERSION:
			// 获取设备信息
			setInstruction("7E2549", IntUtil.toHexString(0x05, 2));
			break;
		case DATA_RETRANSMISSION:
			// 重传类DATA域
			String data = (String) params[0];
			if (data == null) {
				data = "";
			}
			String requestType;
			// Request type 00 sends no data; 01 sends the given bytes.
			if (data.equals("")) {
				requestType = "00";
			} else {
				requestType = "01";
			}
			// An odd digit count cannot form whole bytes, so it is rejected before any frame is
			// built.
			if (data.length() % 2 == 1) {
				throw new TransmissionException("重传时数据有误", ExceptionSerialNumUtil.get(3220));
			}
			// Data field is 05, the request type, a byte count from IntUtil.toHexString, then the
			// data itself.
			setInstruction("7E2599", "05" + requestType + IntUtil.toHexString(data.length() / 2 ,2) + data);
			break;
		case IS_ENCRYPT:
			LogUtil.i(TAG, "是否去背夹检查是否加密" + isEnable);
			// An empty parameter gives a LEN value of 1, so the frame holds only the command, LEN
			// and LRC.
			setInstruction("7E25A0", "");
			break;
		default:
			throw new TransmissionException("不支持的基本指令", ExceptionSerialNumUtil.get(3211));
		}
	}

	/**
	 * 解析基本指令结果
	 * @return 返回结果转换成功的实体，若与实体无关，则返回字符串
	 * @hide
	 */
	@Override
	public Object parseBasicInstructionResult(Object result) throws TransmissionException {
		// Non-byte results are failures: a String's text, minus a leading "fail:", becomes code
		// 3221, and anything else becomes 3222.
		if (!ByteUtil.isByteArray(result)) {
			if (result instanceof String) {
				String resultStr = (String) result;
				if (resultStr.startsWith("fail:")) {
					resultStr = resultStr.substring("fail:".length());
				}
				throw new TransmissionException(resultStr, ExceptionSerialNumUtil.get(3221));
			} else {
				throw new TransmissionException("获取失败", ExceptionSerialNumUtil.get(3222));
			}
		}

		/* 进行解析 */
		byte[] resultPacket = (byte[]) result;
		switch (basicInstruction) {
		// IS_ENCRYPT skips the error check because its ACK is the answer itself: 0x00 means
		// encrypted, any other value means not.
		case IS_ENCRYPT:
			break;
		default:
			if (isErrorPacket(resultPacket)) {
				LogUtil.e(TAG, "表示错误的ACK");
				throw new TransmissionException(parseError7E25(resultPacket), ExceptionSerialNumUtil.get(3223));
			}
			break;
		}

		switch (basicInstruction) {
		case GET_DEVICE_APP_VERSION:
			// The first item that DataParseUtil.parseLenDataList reads from the reply's data field
			// is the version text handed to VersionUtil.parse.
			String versionStr = new String(DataParseUtil.parseLenDataList(unPack(resultPacket), 1).get(0));
			LogUtil.i(TAG, versionStr);
			return VersionUtil.parse(versionStr);
		case IS_ENCRYPT:
			if (getACK(resultPacket) == 0x00) {
				LogUtil.i(TAG, "传输加密");
				return true;
			} else {
				LogUtil.i(TAG, "传输不加密");
			}
			return false;
		default:
			throw new TransmissionException("不支持的基本指令解析", ExceptionSerialNumUtil.get(3225));
		}
	}
	
	/**
	 * 获取7E25开头接口的数据开始的位置
	 * @param data 报文字节数组
	 * @return 开始位置，null则表示数组中未找到数据开始位置
	 * @hide
	 */
	@Override
	public Integer getPacketStartIndex(byte[] data, int start) {
		// Stops one byte early so data[i + 1] stays in range; returns the offset of the first 7E
		// 25 pair at or after start, or null if there is none.
		for (int i = start; i + 1 < data.length; i++) {
			if (data[i] == 0x7E && data[i + 1] == 0x25) {
				return i;
			}
		}
		return null;
	}

	/**
	 * 获取数据包的包头长度
	 * @return 头长度
	 * @hide
	 */
	@Override
	public int getHeadLength() {
		// getPacketIndex reports a missing header at frame.length minus this value, which is the
		// last byte of the frame.
		return 1;
	}

	/**
	 * 获取包头和长度域索引
	 * @hide
	 */
	@Override
	public int[] getPacketTotalLenFieldIndex() {
		// 起始及LEN域开始、LEN域结束
		return new int[] { 4, 6 };
	}

	/**
	 * 获取7E25开头接口数据所在的索引范围
	 * @param frame 完整数据帧
	 * @param frameIndex 开始解析的索引
	 * @return index[0]数据包开始的索引, index[1]数据包结束的索引
	 * @throws InstructionException 解析过程中出错
	 * @hide
	 */
	@Override
	public int[] getPacketIndex(byte[] frame, int frameIndex) throws InstructionException {
		// Each failure below throws an InstructionException carrying the index where the next
		// parse attempt should begin.
		Integer packetStartIndex = getPacketStartIndex(frame, frameIndex);
		if (packetStartIndex == null) {
			throw new InstructionException("在给定的一段数据中未找到包数据的头部", InstructionException.Type.NOT_FOUND, frame.length - getHeadLength(), ExceptionSerialNumUtil.get(3201));
		}
		
		// 得到数据包总长度所在的索引范围
		int[] packetTotalLenFieldIndex = getPacketTotalLenFieldIndex();
		// LEN occupies offsets 4 and 5 from the header, so len is 2.
		int srcOffset = packetStartIndex + packetTotalLenFieldIndex[0];
		int len = packetTotalLenFieldIndex[1] - packetTotalLenFieldIndex[0];
		
		// 满足长度才能提取数据包长度
		if (srcOffset + len > frame.length) {
			// The index passed with the exception is the packet start, so the header is kept and
			// parsed again once the length bytes arrive.
			throw new InstructionException("解析数据包总长度时长度不足", InstructionException.Type.LACK_OF_LENGTH, packetStartIndex, ExceptionSerialNumUtil.get(3202));
		}
		
		// 获取包中的数据长度
		int dataLen = ByteUtil.byte2Int(ByteUtil.arrayCopy(frame, srcOffset, len));
		
		// 包总长度 = 数据包长度 + 包头相关长度(包含包头、CMD、LEN、ACK、校验位)
		int packetLen = getPacketLen(dataLen);
		
		// 满足长度才能提取数据包长度
		if (packetStartIndex + packetLen > frame.length) {
			throw new InstructionException("长度不足", InstructionException.Type.LACK_OF_LENGTH, packetStartIndex, ExceptionSerialNumUtil.get(3203));
		}
		
		// 校验数据
		int lrcIndex = packetStartIndex + (packetLen - 1);
		byte lrc = frame[lrcIndex];
		byte calcLRC = LrcUtil.calcLRC(frame, packetStartIndex, packetLen - 1);
		if (lrc != calcLRC) {
			LogUtil.e(TAG, "LRC校验错误, lrc = " + lrc + ", calcLRC = " +calcLRC);
			// The index just past the 7E is reported so the next scan does not find this same
			// header again.
			throw new InstructionException("数据校验错误", InstructionException.Type.PARSE_ERROR, packetStartIndex + 1, ExceptionSerialNumUtil.get(3204));
		}
		
		// return { 包头开始, 包末尾（由于取索引范围是取到小于末尾索引为止，因此此处取值倒数第二个元素时刚好取得包的最后一个元素的下一个元素） }
		return new int[] { packetStartIndex, packetStartIndex + packetLen };
	}

	/**
	 * 判断是否为错误的ACK
	 * @return true 是错误的ACK，false 不是错误的ACK
	 * @hide
	 */
	@Override
	public boolean isErrorPacket(byte[] packet) {
		// Any nonzero ACK counts as an error.
		if (getACK(packet) == 0x00) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 设置连接信息
	 * @hide
	 */
	@Override
	public void setConnectInfo(ConnectInfo connectInfo) {
		this.connectInfo = connectInfo;
	}
	
	/**
	 * Instruction7E25CJ1000D clears this for the version and encryption queries; field
	 * initialisers run before any constructor body, so it is already true when setBasicInstruction
	 * logs it.
	 */
	protected boolean isEnable = true;
	
	@Override
	public boolean isEnable() {
		return isEnable;
	}

	protected void setEnable(boolean isEnable) {
		this.isEnable = isEnable;
	}

	/**
	 * 根据数据包中的数据长度获取包总长度
	 * @param dataLen 数据包数据域长度
	 * @return 完整包长度
	 * @hide
	 */
	@Override
	public int getPacketLen(int dataLen) {
		// 头长度为帧头(1字节)+CMD(2字节)+LEN(2字节)+ACK(1字节)，末尾校验为LRC(1字节)，一共是6字节
		return 6 + dataLen;
	}

	/**
	 * 生成新的指令
	 * @hide
	 */
	@Override
	public Instruction getNewInstruction(BasicInstruction basicInstruction, Object... params) throws TransmissionException {
		// Passes getClass() rather than Instruction7E25.class, so the factory receives the runtime
		// subclass type.
		return InstructionFactory.getNewInstruction(getClass(), basicInstruction, params);
	}
	
	/**
	 * 获得总包数
	 * @param msgPackage 获取总包数的包
	 * @return 总包数
	 * @hide
	 */
	@Override
	public int getTotalPackageCount(byte[] msgPackage) {
		// Bytes 8–9 lie inside the data field, which starts at offset 6; bytes 6–7 hold the
		// current package index.
		return ByteUtil.byte2Int(new byte[] { msgPackage[8], msgPackage[9] });
	}
	
	/**
	 * 获得当前包索引
	 * @param msgPackage 获取当前包索引的包
	 * @return 当前包索引
	 * @hide
	 */
	@Override
	public int getCurrentPackageIndex(byte[] msgPackage) {
		return ByteUtil.byte2Int(new byte[] { msgPackage[6], msgPackage[7] });
	}
	
	/**
	 * 获取用于重传的报文(去除包头、ACK、总包数、当前包索引及末尾校验位)
	 * @param msgPackage 要去掉包头包尾的报文
	 * @return 去除包头、ACK、总包数、当前包索引及末尾校验位后的报文
	 * @hide
	 */
	@Override
	public byte[] unPackForRetransmission(byte[] msgPackage) {
		// Skips the six header bytes and the four paging bytes (index and total), and drops the
		// final LRC.
		return ByteUtil.subBytes(msgPackage, 10, msgPackage.length - 1);
	}
	
	/**
	 * 获取用于结果解析的报文(去除包头、ACK)
	 * @hide
	 */
	@Override
	public byte[] unPack(byte[] msgPackage) {
		// Returns only the data field between the six-byte reply header and the LRC.
		return ByteUtil.subBytes(msgPackage, 6, msgPackage.length - 1);
	}
	
	/**
	 * 解析响应的错误信息
	 * @param resultPacket 响应包
	 * @return 错误信息
	 * @hide
	 */
	@Override
	public String parseError(byte[] resultPacket) {
		return parseError7E25(resultPacket);
	}
	
	/**
	 * 获取ACK位
	 * @param data 包数据
	 * @return ACK位的值
	 */
	@Override
	public int getACK (byte[] data) {
		// The byte is sign-extended, so an ACK of 0xFF comes back as -1; callers here only compare
		// it with 0x00, while parseError7E25 masks it with 0xff.
		return data[3];
	}
	
	/**
	 * 解析错误
	 * @param resultPacket 响应包
	 * @return 错误信息
	 * @hide
	 */
	public static String parseError7E25(byte[] resultPacket) {
		String errorMsg = "未知错误,请重试!";
		try {
			// ACK位表示错误码
			int errorId = resultPacket[3] & 0xff;
			if (errorId == 0x01) {
				errorMsg = "获取信息超时,请重试!";
			} else if (errorId == 0x02) {
				errorMsg = "用户取消";
			} else if(errorId == 0x03) {
				errorMsg = "身份证读取失败,请重试!";
			} else if(errorId == 0x04) {
				errorMsg = "读取磁条卡信息失败,请重试!";
			} else if(errorId == 0x05) {
				errorMsg = "读取接触IC卡用户信息失败,请重试!";
			} else if(errorId == 0x06) {
				errorMsg = "读取非接IC卡用户信息失败,请重试!";
			} else if(errorId == 0x07) {
				errorMsg = "读取接触IC卡ARQC失败,请重试!";
			} else if(errorId == 0x08) {
				errorMsg = "读取非接IC卡ARQC失败,请重试!";
			} else if(errorId == 0x09) {
				errorMsg = "校验接触IC卡ARPC失败,请重试!";
			} else if(errorId == 0x0A) {
				errorMsg = "校验非接IC卡ARPC失败,请重试!";
			} else if(errorId == 0x0B) {
				errorMsg = "接触IC卡执行脚本失败,请重试!";
			} else if(errorId == 0x0C) {
				errorMsg = "非接IC卡执行脚本失败,请重试!";
			} else if(errorId == 0x0D) {
				errorMsg = "读取接触IC卡交易明细失败,请重试!";
			} else if(errorId == 0x0E) {
				errorMsg = "读取非接IC卡交易明细失败,请重试!";
			}  else if(errorId == 0x0F) {
				errorMsg = "读取接触IC卡信息失败,请重试!";
			} else if(errorId == 0x10) {
				errorMsg = "读取非接IC卡信息失败,请重试!";
			} else if(errorId == 0x11) {
				errorMsg = "其他错误1,请重试!";
			} else if(errorId == 0x12) {
				errorMsg = "指令错误!";
			} else if(errorId == 0x13) {
				errorMsg = "验签失败!";
			}else if(errorId == 0x14){
				errorMsg="证书未初始化";
			}else if (errorId==0xFF) {
				errorMsg="未定义接口";
			}else {
				errorMsg = "获取失败";
			}
		} catch (Exception e) {
			e.printStackTrace();
			errorMsg = "读取信息失败:" + e.getMessage() + "!";
		}
		return errorMsg;
	}
	
	
}
