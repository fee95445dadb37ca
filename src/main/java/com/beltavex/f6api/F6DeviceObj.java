/*
 * Drives a card dispenser with a magnetic-track reader and a contact chip over a swappable IF6Comm
 * link, and exposes it as one shared instance. Each card command is a short ASCII code passed to
 * commandEx. commandEx sends an STX-framed packet, waits for ACK, sends ENQ, then reads and checks
 * the framed reply. The cached card position in m_state lets the move helpers skip motions already
 * done, and after any failed motion other than a timeout the position is read again from the
 * device. Every method that talks to the device is synchronized on the instance, so exchanges
 * never interleave.
 */
package com.beltavex.f6api;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 发卡器类
 *
 */
public class F6DeviceObj {
	
	/**
	 * STX opens and ETX closes each command frame, ACK is the device's one-byte receipt, and ENQ
	 * asks the device for its reply.
	 */
	static final byte STX = 0x02;
	static final byte ETX = 0x03;
	static final byte ENQ = 0x05;
	static final byte ACK = 0x06;

	/**
	 * The only instance, built eagerly, since the constructor is private.
	 */
	public static F6DeviceObj instance = new F6DeviceObj();
	
	/**
	 * Active transport, null before any connect and after disconnect; while it is null,
	 * sendCommand throws NotConnected.
	 */
	IF6Comm m_comm = null;
	/**
	 * Set after a successful power-on and cleared by power-off, eject and retain, so cpuChipIo
	 * knows when to power the chip first.
	 */
	boolean m_iccPoweredOn = false;
	/**
	 * Set by dispense; readTracks then ejects the card to the front and pulls it back before
	 * reading, and clears the flag.
	 */
	boolean m_dispFlag = false;
	/**
	 * Last known card position; the move helpers and the error paths refresh it from the device
	 * when it may be stale.
	 */
	F6CardState m_state = F6CardState.UnknownState;
	
	private F6DeviceObj() {
	}
	
	/**
	 * 以蓝牙方式和设备建立连接
	 * @param context 上下文
	 * @param devname 通信设备地址
	 * @throws F6Error
	 */
	public synchronized void connectBLE(Context context, String devname) throws F6Error {
		if (m_comm != null) {
			m_comm.disconnect();
		}
		m_comm = new F6CommSPP(context, devname);
		m_comm.connect();
	}

    public synchronized void connectWIFI(Context context, String devname, int portNum) throws F6Error {
        if (m_comm != null) {
            m_comm.disconnect();
        }
        m_comm = new F6CommWIFI(portNum, devname);
        m_comm.connect();
    }

    /**
	 * 与设备断开连接
	 * @throws F6Error
	 */
	public synchronized void disconnect() throws F6Error {
		if (m_comm != null) {
			m_comm.disconnect();
			m_comm = null;
		}
	}
	
	/**
	 * 设备复位
	 * @param action 复位后对卡片的动作
	 * @return 返回设备当前软固件版本
	 * @throws F6Error
	 */
	public synchronized String reset(F6ResetAction action) throws F6Error {

		// Command '0' plus one action digit ('0' none, '1' eject, '2' retain, '3' intake), picked
		// by the switch below.
		byte[] cdt = {0x30, 0x30};//{'0', '0'};
		String fwver = "";
		
		switch (action) {
		case ResetNoAction: {
			cdt = new byte[]{0x30, 0x30};//{'0', '0'};
			break;
		}
		case ResetEject: {
			cdt = new byte[]{0x30, 0x31};//{'0', '1'};
			break;
		}
		case ResetRetain: {
			cdt = new byte[]{0x30, 0x32};//{'0', '2'};
			break;
		}
		case ResetIntake: {
			cdt = new byte[]{0x30, 0x33};//{'0', '3'};
			break;
		}
		}
		
		// No minimum reply length, so an empty reply gives an empty string; the reply bytes are
		// decoded with the platform default charset.
		byte[] rdt = commandEx(cdt, 0, 20000);
		if (rdt != null) {
			fwver = new String(rdt);
		}
		return fwver;
	}
	
	/**
	 * 获取当前卡片状态
	 * @return 返回卡片状态
	 * @throws F6Error
	 */
	public synchronized F6CardState getCardState() throws F6Error {
		m_state = getCardStateInternal();
		return m_state;
	}

	/**
	 * 获取发卡箱的状态
	 * @return 返回卡箱状态
	 * @throws F6Error
	 */
	public synchronized F6SupplyBinState getSuppBinState() throws F6Error {
		byte[] cdt = {0x31, 0x51};//{'1','Q'};
		// Exactly one reply byte is needed: '0' empty, '1' high, '2' low, 'A' no bin; any other
		// byte raises Internal.
		byte[] rdt = commandEx(cdt, 1, 5000);
		if (rdt[0] == 0x30) 
			return F6SupplyBinState.Empty;
		else if (rdt[0] == 0x31)
			return F6SupplyBinState.High;
		else if (rdt[0] == 0x32)
			return F6SupplyBinState.Low;
		else if (rdt[0] == 0x41)
			return F6SupplyBinState.NotPresent;
		else
			throw F6Error.Internal;
	}

	/**
	 * 获取回收箱状态
	 * @return 返回回收箱状态
	 * @throws F6Error
	 */
	public synchronized F6RetainBinState getRetainBinState() throws F6Error {
		byte[] cdt = {0x31, 0x50};//{'1','P'};
		byte[] rdt = commandEx(cdt, 1, 5000);
		if (rdt[0] == 0x30) 
			return F6RetainBinState.Empty;
		else if (rdt[0] == 0x31)
			return F6RetainBinState.NotFull;
		else if (rdt[0] == 0x32)
			return F6RetainBinState.Full;
		else
			throw F6Error.Internal;
	}

	/**
	 * 使能设备入口
	 * @throws F6Error
	 */
	public synchronized void enableIns() throws F6Error {
		byte[] cdt = {0x32,0x34};//{'2','4'};
		commandEx(cdt, 0, 5000);
	}

	/**
	 * 禁止设备入口
	 * @throws F6Error
	 */
	public synchronized void disableIns() throws F6Error {
		byte[] cdt = {0x32,0x33};//{'2','3'};
		commandEx(cdt, 0, 5000);
	}
	
	/**
	 * 发放卡片
	 * @throws F6Error
	 */
	public synchronized void dispense() throws F6Error {
		try {
			byte[] cdt = {0x32,0x32};//{'2','2'};
			// On success the card sits at the read position and is marked as freshly dispensed.
			commandEx(cdt, 0, 30000);
			m_state = F6CardState.CardAtReadPos;
			m_dispFlag = true;
		} catch (F6Error pe) {
			// On a timeout no status query is sent, and m_state keeps its old value.
			if (pe.code != F6Error.E_TIMEOUT)
				m_state = getCardStateInternal();
			// fwerror returns CommandFail only for unlisted firmware codes, so only such a failure
			// with a card still inside becomes CardPresent; every other error is rethrown
			// unchanged.
			if (pe.code == F6Error.E_COMMAND_FAIL && m_state != F6CardState.NotPresent)
				throw F6Error.CardPresent;
			throw pe;
		}
	}
	
	/**
	 * 退卡
	 * @throws F6Error
	 */
	public synchronized void eject() throws F6Error {
		try {
			byte[] cdt = {0x33,0x32};//{'3','2'};
			commandEx(cdt, 0, 20000);
			// The card now waits at the front, so its chip counts as unpowered and the dispense
			// flag is cleared.
			m_state = F6CardState.CardAtFrontPos;
			m_dispFlag = false;
			m_iccPoweredOn = false;
		} catch (F6Error pe) {
			if (pe.code != F6Error.E_TIMEOUT)
				m_state = getCardStateInternal();
			// An unlisted firmware failure with no card in the device is reported as
			// CardNotPresent.
			if (pe.code == F6Error.E_COMMAND_FAIL && m_state == F6CardState.NotPresent)
				throw F6Error.CardNotPresent;
			throw pe;
		}
	}
	
	/**
	 * 收卡
	 * @throws F6Error
	 */
	public synchronized void retain() throws F6Error {
		try {
			byte[] cdt = {0x33,0x35};//{'3','5'};
			commandEx(cdt, 0, 20000);
			m_state = F6CardState.NotPresent;
			m_dispFlag = false;
			m_iccPoweredOn = false;
		} catch (F6Error pe) {
			if (pe.code != F6Error.E_TIMEOUT)
				m_state = getCardStateInternal();
			if (pe.code == F6Error.E_COMMAND_FAIL && m_state == F6CardState.NotPresent)
				throw F6Error.CardNotPresent;
			throw pe;
		}
	}
	
	/**
	 * 将卡移动到磁条读卡位置
	 * @throws F6Error
	 */
	public synchronized void moveToReadPos() throws F6Error {
		moveToReadPosInternal();
	}
	
	/**
	 * 将卡移动到IC卡读卡位置
	 * @throws F6Error
	 */
	public synchronized void moveToICCPos() throws F6Error {
		moveToICCPosInternal();
	}

	/**
	 * 读取卡上磁道信息
	 * @throws F6Error
	 */
	public synchronized List<F6TrackInfo> readTracks() throws F6Error {
		moveToReadPosInternal();
		try {
			// A freshly dispensed card is first ejected to the front ('3','2') and then pulled
			// back to the read position ('3','0') before the tracks are read.
			if (m_dispFlag) {
				byte[] cdt2 = {0x33,0x32};//{'3','2'};
				commandEx(cdt2, 0, 20000);
				m_state = F6CardState.CardAtFrontPos;
			
				byte[] cdt3 = {0x33,0x30};//{'3','0'};
				commandEx(cdt3, 0, 20000);
				m_state = F6CardState.CardAtReadPos;
			
				m_dispFlag = false;
			}
			return readTracksInternal();
		} catch (F6Error pe) {
			if (pe.code != F6Error.E_TIMEOUT)
				m_state = getCardStateInternal();
			throw pe;
		}
	}

	/**
	 * 卡片上电并获得ATR
	 * @return ATR字节流
	 * @throws F6Error
	 */
	public synchronized byte[] cpuPowerOn() throws F6Error {
		return cpuPowerOnInternal();
	}
	
	/**
	 * 卡片下电
	 * @throws F6Error
	 */
	public synchronized void cpuPowerOff() throws F6Error {
		byte[] cdt = {0x39,0x31};//{'9','1'};
		commandEx(cdt, 0, 5000);
		m_iccPoweredOn = false;
	}
	
	/**
	 * 与卡片进行APDU通道
	 * @param inData 输入数据
	 * @param timeoutMilliseconds 超时时间(毫秒)
	 * @return 返回的数据
	 * @throws F6Error
	 */
	public synchronized byte[] cpuChipIo(byte[] inData, int timeoutMilliseconds) throws F6Error {
		// The chip is powered on demand, and this also moves the card to the chip position.
		if (!m_iccPoweredOn) {
			cpuPowerOnInternal();
		}
		try {
			// Frame data is '9','3', the APDU length as two big-endian bytes, then the APDU; for
			// example, a 5-byte APDU gives 9 bytes with length bytes 00 05.
			byte[] cdt = new byte[inData.length + 4];
			cdt[0] = 0x39;//'9';
			cdt[1] = 0x33;//'3';
			cdt[2] = (byte)((inData.length >> 8) & 0xFF);
			cdt[3] = (byte)(inData.length & 0xFF);
			System.arraycopy(inData, 0, cdt, 4, inData.length);
			
			// The reply must have at least 4 bytes; its first two are dropped and the rest is
			// returned.
			byte[] rdt = commandEx(cdt, 4, timeoutMilliseconds);
			byte[] outData = new byte[rdt.length - 2];
			System.arraycopy(rdt, 2, outData, 0, rdt.length -2);
			return outData;
		} catch (F6Error pe) {
			throw pe;
		}
	}


	private void moveToReadPosInternal() throws F6Error {
		// A front or no-card position may have changed since it was cached, so the device is asked
		// again; if no card is found, CardNotPresent is thrown.
		if (m_state == F6CardState.CardAtFrontPos || m_state == F6CardState.NotPresent) {
			m_state = getCardStateInternal();
			if (m_state == F6CardState.NotPresent)
				throw F6Error.CardNotPresent;
		}
		// The chip position also counts as readable, so no motion is sent from there.
		if (m_state == F6CardState.CardAtReadPos || m_state == F6CardState.CardAtICCPos)
			return;
        try {

            byte[] cdt = {0x33,0x30};//{'3','0'};
            commandEx(cdt, 0, 20000);
            m_state = F6CardState.CardAtReadPos;
        } catch (F6Error pe) {
            if (pe.code != F6Error.E_TIMEOUT)
                m_state = getCardStateInternal();
            if (pe.code == F6Error.E_COMMAND_FAIL && m_state == F6CardState.NotPresent)
                throw F6Error.CardNotPresent;
            throw pe;
        }
    }

	private void moveToICCPosInternal() throws F6Error {
		
		if (m_state == F6CardState.CardAtFrontPos || m_state == F6CardState.NotPresent) {
			m_state = getCardStateInternal();
			if (m_state == F6CardState.NotPresent)
				throw F6Error.CardNotPresent;
		}

		if (m_state == F6CardState.CardAtICCPos)
			return;
		// From the front it takes two steps, '3','0' to the read position and then '3','1'; from
		// any other state, UnknownState included, only '3','1' is sent.
		if (m_state == F6CardState.CardAtFrontPos) {
			try {
				byte[] cdt = {0x33,0x30};//{'3','0'};
				commandEx(cdt, 0, 20000);
				m_state = F6CardState.CardAtReadPos;
			} catch (F6Error pe) {
				if (pe.code != F6Error.E_TIMEOUT)
					m_state = getCardStateInternal();
				throw pe;
			}
		}

        try {
            byte[] cdt2 = {0x33,0x31};//{'3', '1'};
            commandEx(cdt2, 0, 20000);
            m_state = F6CardState.CardAtICCPos;
        } catch (F6Error pe) {
            if (pe.code != F6Error.E_TIMEOUT)
                m_state = getCardStateInternal();
            if (pe.code == F6Error.E_COMMAND_FAIL && m_state == F6CardState.NotPresent)
                throw F6Error.CardNotPresent;
            throw pe;
        }
    }

	private List<F6TrackInfo> readTracksInternal() throws F6Error {
        // Reply layout: three (status, length) byte pairs in bytes 0..5, then the three tracks'
        // data back to back from byte 6, so at least 6 bytes are required.
        byte[] cdt = {0x37,0x36};//{'7', '6'};
		byte[] rdt = commandEx(cdt, 6, 10000);
		
		int statPos = 0;
		int lengthPos = 1;
		int dataPos = 6;
		List<F6TrackInfo> tracks = new ArrayList<F6TrackInfo>(3);
		for (int i = 0; i < 3; i++) {
			F6TrackInfo trackInfo = new F6TrackInfo();
			switch (rdt[statPos]) {
			case '`': // 0x60:
				trackInfo.state = F6TrackState.DataOk;
				break;
			case 'e':
				trackInfo.state = F6TrackState.NoData;
				break;
			default:
				trackInfo.state = F6TrackState.Invalid;
				break;
			}
			
			// Lengths are signed bytes, so values above 127 read as negative; those, like lengths
			// running past the reply, raise Communication.
			if (rdt[lengthPos] < 0 || dataPos + rdt[lengthPos] > rdt.length) {
				throw F6Error.Communication;
			}
			trackInfo.data = new String(rdt, dataPos, rdt[lengthPos]);
			// Example: lengths 5, 0 and 3 give track 1 from bytes 6..10, an empty track 2, and
			// track 3 from bytes 11..13.
			dataPos += rdt[lengthPos];
			statPos += 2;
			lengthPos += 2;
			
			tracks.add(trackInfo);
		}
		return tracks;
	}

	private byte[] cpuPowerOnInternal() throws F6Error {
		moveToICCPosInternal();
		try {
			byte[] cdt = {0x39,0x30};//{'9','0'};
			// Command '9','0' needs a reply of at least 4 bytes; the first two are dropped and the
			// rest is returned as the ATR.
			byte[] rdt = commandEx(cdt, 4, 7000);
			byte[] outData = new byte[rdt.length - 2];
			System.arraycopy(rdt, 2, outData, 0, rdt.length -2);
			m_iccPoweredOn = true;
			return outData;
		} catch (F6Error pe) {
			throw pe;
		}
	}

	private F6CardState getCardStateInternal() throws F6Error {
		byte[] cdt = {0x31,0x30};//{'1','0'};
		byte[] rdt = commandEx(cdt, 1, 5000);
		// '0' and '1' both mean the front position, '2' read, '3' chip, 'A' jam and '5' no card;
		// any other byte, such as '4', gives UnknownPos.
		switch (rdt[0]) {
			case 0x30: //'0'
			case 0x31: //'1'
			return F6CardState.CardAtFrontPos;
			case 0x32: //'2'
			return F6CardState.CardAtReadPos;
			case 0x33: //'3'
			return F6CardState.CardAtICCPos;
			case 0x41: //'A'
			return F6CardState.CardJam;
			case 0x35: //'5'
			return F6CardState.NotPresent;
		}
		return F6CardState.UnknownPos;
	}
	
	/**
	 * The handshake steps each get a fixed 3 s limit, and only the reply wait uses the caller's
	 * timeout, which also covers the card motion.
	 */
	private byte[] commandEx(byte[] cdt, int minRdtLen, int timeout) throws F6Error {
		try {
			sendCommand(cdt, 3000);
			waitForACK(3000);
			sendENQ(3000);
			byte[] rdt = recvResponse(minRdtLen, timeout);
			return rdt;
		} catch (F6Error pe) {
			throw pe;
		}
	}
	
	/**
	 * The frame is STX, the data length as two big-endian bytes, the data, ETX, then a BCC over
	 * all bytes before it; for example, '1','0' gives 02 00 02 31 30 03 02.
	 */
	private void sendCommand(byte[] cdt, int timeout) throws F6Error {
		if (m_comm == null) {
			throw F6Error.NotConnected;
		}
		int datalen = 0;
		byte[] data = new byte[cdt.length + 5];
		data[datalen++] = STX;
		data[datalen++] = (byte)((cdt.length >> 8) & 0xff);
		data[datalen++] = (byte)(cdt.length & 0xFF);
		System.arraycopy(cdt, 0, data, 3, cdt.length);
		datalen += cdt.length;
		data[datalen++] = ETX;
		data[datalen] = calcBCC(data, 0, datalen);		
		datalen++;
		m_comm.sendPackage(data, data.length, timeout);
	}
	
	private void waitForACK(int timeout) throws F6Error {
		byte[] buffer = new byte[1];
		m_comm.recvPackage(buffer, 0, 1, timeout);
		if (buffer[0] != ACK) {
			throw F6Error.Communication;
		}
	}
	
	private void sendENQ(int timeout) throws F6Error {
		byte[] data = new byte[1];
		data[0] = ENQ;
		m_comm.sendPackage(data, data.length, timeout);
	}
	
	private byte[] recvResponse(int minRdtLen, int timeout) throws F6Error {
		byte[] buffer = new byte[1024];
		// The first read asks for 3 bytes, and bytes 1 and 2 give the big-endian length; the whole
		// frame is that length plus 5.
		int bytesRead = m_comm.recvPackage(buffer, 0, 3, timeout);
		int totalLen = ((buffer[1] & 0xFF) << 8) + (buffer[2] & 0xFF) + 5;
		if (totalLen > buffer.length) {
			buffer = Arrays.copyOf(buffer, totalLen);
		}
		// The rest is read starting after whatever the first call returned, with a fixed 3 s
		// timeout.
		if (bytesRead < totalLen) {
			m_comm.recvPackage(buffer, bytesRead, totalLen - bytesRead, 3000);
		}
		
		byte bcc = calcBCC(buffer, 0, totalLen - 1);
		if (buffer[totalLen - 1] != bcc) {
			throw F6Error.Communication;
		}
		
		// Byte 3 set to 'N' marks a failed command, and its firmware error code is in byte 6.
		if (buffer[3] == 'N') { // is error
			throw fwerror(buffer[6]);
		}
		
		// Data runs from byte 6 up to ETX, which is the total minus 3 header bytes, 3 leading body
		// bytes, ETX and BCC; for example, length field 5 gives a total of 10 and 2 data bytes.
		int realRdtLen = totalLen - 8;
		if (realRdtLen < minRdtLen) {
			throw F6Error.Communication;
		}
		
		byte[] rdata = new byte[realRdtLen];
		System.arraycopy(buffer, 6, rdata, 0, realRdtLen);
		return rdata;
	}

	private byte calcBCC(byte[] data, int start, int count) {
		int b = 0;
		for (int i = start; i < start + count; i++) {
			b ^= data[i] & 0xFF;
		}
		return (byte) (b & 0xFF);
	}
	
	/**
	 * Only codes not listed here become CommandFail, which is the case the card-motion methods
	 * check for.
	 */
	private F6Error fwerror(byte fwCode) {
		switch (fwCode) {
		case 0:
		case 1:
		case 2:
			return F6Error.Internal;
		case 5:
		case 6:
		case 7:
			return F6Error.PowerAbnormal;
		case 8:
			return F6Error.SensorAbnormal;
		case 10:
			return F6Error.CardJam;
		case 11: 
			return F6Error.ShutterCannotOpen;
		case 12:
			return F6Error.LongCard;
		case 13:
			return F6Error.ShortCard;
		case 15: 
			return F6Error.RetainBinFull;
		case 16:
			return F6Error.SupplyBinEmpty;
		case 19:
			return F6Error.NoSupplyBin;
		case 56:
			return F6Error.DevNotReady;
		default:
			return F6Error.CommandFail;
		}
	}

	public String getBluetoothName() throws F6Error {
		if (m_comm == null) {
			throw F6Error.NotConnected;
		}
		return m_comm.getBlueToothname();
	}


}
