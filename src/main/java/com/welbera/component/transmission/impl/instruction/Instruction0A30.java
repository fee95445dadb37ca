/*
 * Builds request frames and parses replies for the VI218 protocol behind the framework's
 * Instruction interface. Each instance serves one basic instruction chosen in the constructor; the
 * framework calls pack to get the bytes to send, getPacketStartIndex and getPacketIndex to cut one
 * whole frame out of received bytes, and parseBasicInstructionResult to turn that frame into a
 * value or an exception. Frame packing and error texts come from the shared BlueToothPassword
 * instance. There is no transport encryption and every reply is a single packet, so the encryption
 * and multi-packet hooks return their input or 1.
 */
package com.welbera.component.transmission.impl.instruction;

import com.welbera.component.transmission.define.ConnectInfo;
import com.welbera.component.transmission.define.EncryptAndDecrypt;
import com.welbera.component.transmission.define.Instruction;
import com.welbera.component.transmission.exception.InstructionException;
import com.welbera.component.transmission.exception.TransmissionException;
import com.welbera.component.transmission.util.ByteUtil;
import com.welbera.component.transmission.util.ExceptionSerialNumUtil;
import com.welbera.component.transmission.util.LrcUtil;
import com.welbera.component.transmission.util.VersionUtil;
import com.welbera.interfaces.implement.BlueToothPassword;
import com.welbera.utils.DataParseUtil;

/**
 * VI218 指令集: 帧为 0x02 | LEN(2) | 0A 30 CMD SUB 数据 | 0x03 | LRC, LRC 为 LEN 至 0x03 的异或。
 * 应答以 0A 30 表示成功, 0B 30 表示失败 (错误码在第7字节)。VI218 不加密, 一包发完一包收完。
 */
public class Instruction0A30 implements Instruction {

	/**
	 * Frame built by packSendBuf; stays null for IS_ENCRYPT, which sends nothing.
	 */
	private byte[] sendData;
	private Instruction.BasicInstruction basicInstruction;
	private ConnectInfo connectInfo;
	/**
	 * Cleared only for IS_ENCRYPT, to tell the framework this device uses no transport encryption.
	 */
	private boolean isEnable = true;

	public Instruction0A30(Instruction.BasicInstruction basicInstruction, Object... params) throws TransmissionException {
		this.basicInstruction = basicInstruction;
		// Any other basic instruction throws 3211, so an unsupported request fails at construction
		// and never reaches the device.
		switch (basicInstruction) {
		case GET_DEVICE_APP_VERSION:
			// 获取版本号: 0A 30 06 01
			sendData = BlueToothPassword.getInstance(null).packSendBuf(ByteUtil.parseBytes("0A300601"));
			break;
		case IS_ENCRYPT:
			// VI218 不加密
			isEnable = false;
			break;
		default:
			throw new TransmissionException("不支持的基本指令", ExceptionSerialNumUtil.get(3211));
		}
	}

	@Override
	public void setConnectInfo(ConnectInfo connectInfo) {
		this.connectInfo = connectInfo;
	}

	@Override
	public byte[] pack() {
		return sendData;
	}

	/** 0A30 没有传输加密, 原样发送 */
	@Override
	public byte[] packEncrypt(EncryptAndDecrypt encryptAndDecrypt) {
		return pack();
	}

	@Override
	public byte[] decriptPacket(byte[] data, EncryptAndDecrypt encryptAndDecrypt) {
		// Replies are not encrypted and are returned as received.
		return data;
	}

	/** 数据域长度加上 STX, LEN(2), ETX, LRC */
	@Override
	public int getPacketLen(int dataLen) {
		// Example: LEN 4 (0A 30 06 01) gives a 9-byte frame 02, LEN, LEN, 0A, 30, 06, 01, 03, LRC.
		return dataLen + 5;
	}

	@Override
	public int getTotalPackageCount(byte[] packageContent) {
		// Replies always fit one packet, so the count and the index are both 1.
		return 1;
	}

	@Override
	public int getCurrentPackageIndex(byte[] packageContent) {
		return 1;
	}

	@Override
	public int[] getPacketIndex(byte[] data, int startIndex) throws InstructionException {
		Integer start = getPacketStartIndex(data, startIndex);
		if (start == null) {
			throw new InstructionException("在给定的一段数据中未找到包数据的头部", InstructionException.Type.NOT_FOUND,
					Math.max(startIndex, data.length - 4), ExceptionSerialNumUtil.get(3201));
		}
		// LEN 为BCD码, 指令号不小于0x30时新版固件为二进制
		int packetLen = DataParseUtil.Vi218DataPackageParseUtil.getPackageLength(ByteUtil.subBytes(data, start));
		// BCD is tried first; a negative result, or a CMD byte at offset 5 of 0x30 or more,
		// switches to reading LEN as a two-byte binary number.
		if (packetLen < 0 || (data[start + 5] & 0xFF) >= 0x30) {
			packetLen = getPacketLen(ByteUtil.byte2Int(ByteUtil.arrayCopy(data, start + 1, 2)));
		}
		// LACK_OF_LENGTH carries the frame start, where a complete frame would begin once more
		// bytes arrive.
		if (start + packetLen > data.length) {
			throw new InstructionException("长度不足", InstructionException.Type.LACK_OF_LENGTH, start,
					ExceptionSerialNumUtil.get(3203));
		}
		// The LRC covers LEN through ETX, that is packetLen - 2 bytes from start + 1, and is
		// compared with the frame's last byte; a mismatch reports offset start + 1.
		if (data[start + packetLen - 1] != LrcUtil.calcLRC(data, start + 1, packetLen - 2)) {
			throw new InstructionException("数据校验错误", InstructionException.Type.PARSE_ERROR, start + 1,
					ExceptionSerialNumUtil.get(3204));
		}
		// The end index is exclusive: start plus the whole frame length.
		return new int[] { start, start + packetLen };
	}

	@Override
	public int[] getPacketTotalLenFieldIndex() {
		// LEN takes the two bytes right after STX.
		return new int[] { 1, 3 };
	}

	@Override
	public byte[] unPackForRetransmission(byte[] msgPackage) {
		// Retransmitted replies are unpacked the same way, since each reply is a single packet.
		return unPack(msgPackage);
	}

	/** 去掉 STX, LEN, 0A30, CMD SUB 与末尾 ETX, LRC */
	@Override
	public byte[] unPack(byte[] msgPackage) {
		return ByteUtil.subBytes(msgPackage, 7, msgPackage.length - 2);
	}

	@Override
	public boolean isEnable() {
		return isEnable;
	}

	@Override
	public Object parseBasicInstructionResult(Object result) throws TransmissionException {
		if (!ByteUtil.isByteArray(result)) {
			String resultStr = String.valueOf(result);
			if (resultStr.startsWith("fail:")) {
				resultStr = resultStr.substring("fail:".length());
			}
			// Non-byte results are failure texts; the "fail:" prefix is removed so the exception
			// message holds only what follows it.
			throw new TransmissionException(resultStr, ExceptionSerialNumUtil.get(3221));
		}
		byte[] resultPacket = (byte[]) result;
		if (isErrorPacket(resultPacket)) {
			throw new TransmissionException(parseError(resultPacket), ExceptionSerialNumUtil.get(3223));
		}
		if (basicInstruction == BasicInstruction.GET_DEVICE_APP_VERSION) {
			// 应答: L + 版本字符串, 如 "StandardApp_V2.00" -> 2.00
			byte[] payload = unPack(resultPacket);
			// payload[0] gives the string length; the bytes after it are decoded with the platform
			// default charset.
			String version = new String(payload, 1, payload[0]);
			return VersionUtil.parse(VersionUtil.versionInfoInterception(version));
		}
		// IS_ENCRYPT instances end here, because only the version query has a result parser.
		throw new TransmissionException("不支持的基本指令解析", ExceptionSerialNumUtil.get(3225));
	}

	@Override
	public String parseError(byte[] packet) {
		return BlueToothPassword.getInstance(null).parseError(packet);
	}

	/** 成功时为0, 失败时为设备返回的错误号 */
	@Override
	public int getACK(byte[] packet) {
		// Byte 7 is the error number in a 0B30 reply; success frames give 0.
		return isErrorPacket(packet) ? packet[7] : 0;
	}

	@Override
	public Instruction getNewInstruction(BasicInstruction basicInstruction, Object... pars) throws TransmissionException {
		return InstructionFactory.getNewInstruction(getClass(), basicInstruction, pars);
	}

	@Override
	public Integer getPacketStartIndex(byte[] data, int startIndex) {
		// The loop stops while i + 5 is still in range, so a match always includes the CMD byte
		// that getPacketIndex reads at start + 5; no match returns null.
		for (int i = startIndex; i + 5 < data.length; i++) {
			if (data[i] == 0x02 && (data[i + 3] == 0x0A || data[i + 3] == 0x0B) && data[i + 4] == 0x30) {
				return i;
			}
		}
		return null;
	}

	@Override
	public int getHeadLength() {
		// The header is the single STX byte.
		return 1;
	}

	@Override
	public boolean isErrorPacket(byte[] packet) {
		// Any value at offset 3 other than 0x0A counts as an error, not only 0x0B.
		return packet[3] != 0x0A;
	}
}
