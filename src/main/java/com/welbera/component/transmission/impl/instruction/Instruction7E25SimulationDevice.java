/*
 * Builds, frames and reads packets for a device speaking the 7E 25 protocol: a three-byte way
 * (0x7E, 0x25 and a command byte), a two-byte length equal to the parameter bytes plus one, the
 * parameter bytes, then one LRC byte. A command comes from hex strings through setInstruction,
 * from bytes that are already packed, or from a BasicInstruction whose switch picks the way and
 * the parameter, and pack hands back the stored sendData. Incoming bytes go through
 * getPacketStartIndex and getPacketIndex, which cut out whole packets with a checked LRC.
 * parseBasicInstructionResult then turns a reply into a value according to the basicInstruction
 * stored when the command was built, so replies must be parsed on the same object that built the
 * command.
 */
package com.welbera.component.transmission.impl.instruction;

import android.util.Log;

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

/**模拟设备指令
 */
public class Instruction7E25SimulationDevice implements Instruction {

    private static final String TAG = Instruction7E25SimulationDevice.class.getSimpleName();

    private ConnectInfo connectInfo;

    /**要发送的数据包*/
    byte[] sendData;

    /**是否可用*/
    private boolean isEnable = true;

    /**基本指令*/
    protected BasicInstruction basicInstruction;

    /**
     * Leaves sendData null, so pack returns null until a command is set.
     */
    public Instruction7E25SimulationDevice() {
        super();
    }

    /**
     * @param way 方式标示
     * @param parameter 参数
     */
    public Instruction7E25SimulationDevice(String way, String parameter) {
        super();
        // Both arguments are hex text; parameter must have an even length so that its byte count
        // matches the length field.
        setInstruction(way, parameter);
    }

    /**
     * @param sendData 已经打包好的数据包
     */
    public Instruction7E25SimulationDevice(byte[] sendData) {
        super();
        // The caller's array is kept as the same reference and returned by pack, so later changes
        // to it show up in the sent packet.
        this.sendData = sendData;
    }

    /**
     * @param basicInstruction 基本指令
     * @param params 指令的参数
     * @throws TransmissionException 传输异常
     */
    public Instruction7E25SimulationDevice(BasicInstruction basicInstruction, Object ... params) throws TransmissionException {
        super();
        setBasicInstruction(basicInstruction, params);
    }

    /**
     * 设置指令
     * @param way 方式标示
     * @param parameter 参数
     */
    protected void setInstruction(String way, String parameter) {
        //长度：参数字节数+1，2字节
        String len = ByteUtil.toHexString(IntUtil.int2Bytes(parameter.length() / 2 + 1, 2));

        //数据包格式： 方式标示 | 长度 | 参数 | LRC
        String sendDataStr = way + len + parameter;

        //计算LRC校验值
        String lrc = ByteUtil.toHexString(LrcUtil.calcLRC(ByteUtil.parseBytes(sendDataStr)));

        //最后拼接上LRC校验和
        sendDataStr = sendDataStr + lrc;
        // Each call replaces sendData. Because the length is parameter.length() / 2 + 1 with
        // integer division, an odd-length parameter gives a wrong length. Example: way 7E2549 with
        // a two-byte parameter 0005 gets length 0003, and the LRC over those seven bytes is
        // appended, making an eight-byte packet.
        sendData = ByteUtil.parseBytes(sendDataStr);
    }

    @Override
    public byte[] pack() {
        // Returns the field itself, so after packEncrypt it returns the encrypted packet.
        return sendData;
    }

    @Override
    public byte[] packEncrypt(EncryptAndDecrypt encryptAndDecrypt) throws TransmissionException {
        // Encryption takes bytes 5 to length-1, which is the parameter without the header, the
        // length field and the LRC. It then repacks with bytes 0 to 2 as the way, so the length
        // and LRC are recomputed for the ciphertext.
        byte[] pack = pack();

        // Because sendData is replaced by the encrypted packet, a second call encrypts the
        // ciphertext again.
        try {
            //得到要被加密的数据
            byte[] encryptBytes = encryptAndDecrypt.encrypt(ByteUtil.subBytes(pack, 5, pack.length - 1));
            //重新设置为要发送的数据
            setInstruction(ByteUtil.toHexString(ByteUtil.arrayCopy(pack, 0, 3)), ByteUtil.toHexString(encryptBytes));
            return pack();

        } catch (TransmissionException e) {
            // TransmissionException from encrypt or repacking passes through unchanged; any other
            // exception is wrapped with code 3631.
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new TransmissionException("加密时出错", ExceptionSerialNumUtil.get(3631));
        }
    }

    @Override
    public byte[] decriptPacket(byte[] packet, EncryptAndDecrypt encryptAndDecrypt)
            throws TransmissionException {
        // Builds and returns a new array and leaves sendData untouched; any exception from decrypt
        // or the byte helpers becomes TransmissionException 3632.
        try {
            // Decryption takes the input from offset 6 to the byte before the LRC. The rebuilt
            // packet is header bytes 0..3, a new 2-byte length, the decrypted bytes and a new LRC.
            byte[] decryptBytes = encryptAndDecrypt.decrypt(ByteUtil.subBytes(packet, 6, packet.length - 1));
            //构建包
            byte[] temp = ByteUtil.concat(ByteUtil.subBytes(packet, 0, 4), IntUtil.int2Bytes(decryptBytes.length + 1, 2), decryptBytes);
            //重新计算lrc校验值
            byte lrc = LrcUtil.calcLRC(temp);
            return ByteUtil.concat(temp, new byte[]{lrc});
        } catch (Exception e) {
            e.printStackTrace();
            throw new TransmissionException("解密时出错", ExceptionSerialNumUtil.get(3632));
        }
    }

    /**
     * 设置基本指令
     * @param basicInstruction 基本指令
     * @param params 基本指令参数
     * @throws TransmissionException 传输异常
     */
    protected void setBasicInstruction(BasicInstruction basicInstruction, Object... params) throws TransmissionException {
        // Stored before the switch, so the field changes even when the default branch throws.
        this.basicInstruction = basicInstruction;

        switch (basicInstruction) {
            case GET_DEVICE_APP_VERSION:
                //获取版本：0x7E | 0x25 | 0x49 | 长度 | 0x00 0x05 | LRC
                setEnable(false);
                // The two-byte parameter gives length field 3 and an eight-byte packet; the enable
                // flag is cleared before the packet is built.
                setInstruction("7E2549", IntUtil.toHexString(5, 2));
                break;
            case DATA_RETRANSMISSION:
                //数据重传：0x7E | 0x25 | 0x99 | 长度 | 0x05 | 标志 | 数据长度 | 数据 | LRC
                String data = (String)params[0];
                // params must hold at least one element, and params[0] must be a String or null;
                // null is treated as empty data.
                if(data == null) {
                    data = "";
                }
                //设置有数据；默认无数据
                String requestType = "00";
                // The flag byte is 01 only when there is data to resend, otherwise 00.
                if(!(data.equals(""))) {
                    requestType = "01";
                }
                // Each byte is two hex characters, so odd-length data is rejected before any
                // packet is built. Example: data ABCD gives parameter 05 01 0002 ABCD, six bytes,
                // so the length field is 7.
                if ((data.length() % 2) == 1) {
                    throw new TransmissionException("重传时数据有误", ExceptionSerialNumUtil.get(3620));
                }
                //设置命令
                setInstruction("7E2599", "05" + requestType + IntUtil.toHexString(data.length() / 2, 2) + data);
                break;
            case IS_ENCRYPT:
                //获取是否加密指令：0x7E | 0x25 | 0xA0 | 长度 | 0x00 0x05 | LRC
                setEnable(false);
                setInstruction("7E25A0", IntUtil.toHexString(5, 2));
                break;

            // Any instruction other than the three above ends here with code 3611.
            default:
                //指令异常
                throw new TransmissionException("不支持的基本指令", ExceptionSerialNumUtil.get(3611));
        }
    }

    @Override
    public Object parseBasicInstructionResult(Object result) throws TransmissionException {

        LogUtil.i(TAG, this.basicInstruction + "");

        // A result that is not a byte array is always a failure. A String such as "fail:timeout"
        // loses its prefix and is thrown as "timeout" with 3621; any other object is logged and
        // reported with 3622.
        if (!ByteUtil.isByteArray(result)) {
            //非ACK时
            if (result instanceof String) {
                String resultStr = (String)result;
                //去掉失败前缀
                if (resultStr.startsWith("fail:")) {
                    resultStr = resultStr.substring("fail:".length());
                }
                throw new TransmissionException(resultStr, ExceptionSerialNumUtil.get(3621));
            } else {
                Log.e(TAG, result.toString());
                throw new TransmissionException("获取失败", ExceptionSerialNumUtil.get(3622));
            }
        } else {
            byte[] resultPacket = (byte[])result;
            // IS_ENCRYPT is checked before isErrorPacket, so a reply whose ACK is 255 yields false
            // instead of an exception.
            switch (basicInstruction) {
                //获取是否加密这条指令需要先特殊处理，因为不论结果怎样，都视为正常
                case IS_ENCRYPT:
                    //对于返回的异常结果
                    if(getACK(resultPacket) == 255) {
                        return false;
                    }
                    break;
                default:
                    break;
            }
            // Every other reply goes through the overridable isErrorPacket and parseError hooks
            // before it is read.
            if (isErrorPacket(resultPacket)) {
                LogUtil.e(TAG, "表示错误的ACK");
                throw new TransmissionException(parseError(resultPacket), ExceptionSerialNumUtil.get(3623));
            }
            //根据基本指令分别解析
            switch (basicInstruction) {
                case GET_DEVICE_APP_VERSION:
                    // unPack strips the framing; the first entry of the length-prefixed list is
                    // decoded with the platform default charset and handed to VersionUtil.
                    String versionStr = new String(DataParseUtil.parseLenDataList(unPack(resultPacket), 1).get(0));
                    return VersionUtil.parse(versionStr);
                case IS_ENCRYPT:
                    return true;
                // DATA_RETRANSMISSION replies reach this branch and throw 3625.
                default: throw new TransmissionException("不支持的基本指令解析", ExceptionSerialNumUtil.get(3625));
            }
        }
    }

    @Override
    public Integer getPacketStartIndex(byte[] data, int start) {
        //查找包头 7E 25
        for (int i = start; i + 1 < data.length; i++) {
            if (data[i] == 0x7E && data[i + 1] == 0x25) {
                return i;
            }
        }
        // Null means no 7E 25 pair starts at or after start; a 0x7E in the last byte is never
        // matched because the loop needs a following byte.
        return null;
    }

    @Override
    public int getHeadLength() {
        //一个头部，即7e
        return 1;
    }

    /**
     * @return 包总长度域在包中的起止下标
     */
    @Override
    public int[] getPacketTotalLenFieldIndex() {
        // Offsets from the packet start, end exclusive: the length sits in bytes 3 and 4, right
        // after the three-byte way.
        return new int[] {3, 5};
    }

    @Override
    public int[] getPacketIndex(byte[] frame, int frameIndex) throws InstructionException {
        //获取包头
        Integer packetStartIndex = getPacketStartIndex(frame, frameIndex);

        // The reported index is frame.length - 1, the final byte, the only place where a header
        // split across frames could begin.
        if (packetStartIndex == null) {
            throw new InstructionException("在给定的一段数据中未找到包数据的头部",
                    InstructionException.Type.NOT_FOUND, (frame.length - getHeadLength()), ExceptionSerialNumUtil.get(3601));
        }

        //解析数据总长度
        int dataLen;
        try {
            int[] packetTotalLenFieldIndex = this.getPacketTotalLenFieldIndex();

            //包数据总长度读取
            int packetLenIndex = packetStartIndex + packetTotalLenFieldIndex[0];
            int packetLenLen = packetTotalLenFieldIndex[1] - packetTotalLenFieldIndex[0];

            //长度不足，返回，等待后续数据
            if (packetLenIndex + packetLenLen > frame.length) {
                // Too few bytes to read the length: reports the header position with
                // LACK_OF_LENGTH.
                throw new InstructionException("解析数据包总长度时长度不足",
                        InstructionException.Type.LACK_OF_LENGTH, packetStartIndex,
                        ExceptionSerialNumUtil.get(3605));
            }
            //解析包数据总长度
            dataLen = ByteUtil.byte2Int(ByteUtil.arrayCopy(frame, packetLenIndex, packetLenLen));
        } catch (NumberFormatException e) {
            //解析包数据总长度发生错误
            LogUtil.e(TAG,"包数据中的总长度解析错误");
            // PARSE_ERROR points one byte past the 0x7E, so a later scan can look for the next
            // header.
            throw new InstructionException("包数据中的总长度解析错误",
                    InstructionException.Type.PARSE_ERROR, (packetStartIndex + 1),
                    ExceptionSerialNumUtil.get(3602));
        }

        //获取包数据长度
        int packetLen = this.getPacketLen(dataLen);

        //判断是否是一个完整的包
        if ((packetStartIndex + packetLen) > frame.length) {
            // The full packet is packetLen = 5 + dataLen bytes from the header; anything shorter
            // gives LACK_OF_LENGTH at the header position.
            throw new InstructionException("长度不足",
                    InstructionException.Type.LACK_OF_LENGTH, packetStartIndex,
                    ExceptionSerialNumUtil.get(3603));
        }
        //lrc中的校验值
        int lrcIdex = packetStartIndex + (packetLen - 1);
        // The LRC is the packet's last byte, and it is compared with the LRC worked out over
        // everything from the 0x7E up to that byte.
        byte lrc = frame[lrcIdex];
        //包内容校验
        byte calcLRC = LrcUtil.calcLRC(frame, packetStartIndex, packetLen - 1);

        //数据有误
        if(lrc != calcLRC) {
            LogUtil.e(TAG, "lrc = " + lrc + ", calcLRC = " + calcLRC);
            throw new InstructionException("数据校验错误",
                    InstructionException.Type.PARSE_ERROR, (packetStartIndex + 1),
                    ExceptionSerialNumUtil.get(3604));
        }
        // Returns start and end, end exclusive. Example: two junk bytes then 7E 25 49 00 03 00 05
        // LRC gives start 2, dataLen 3, packetLen 8, result {2, 10}.
        return new int[] { packetStartIndex, (packetStartIndex + packetLen) };
    }

    @Override
    public boolean isErrorPacket(byte[] packet) {
        return false;
    }

    @Override
    public int getACK(byte[] packet) {
        return -1;
    }

    @Override
    public String parseError(byte[] resultPacket) {
        return null;
    }

    @Override
    public void setConnectInfo(ConnectInfo connectInfo) {
        this.connectInfo = connectInfo;
    }

    @Override
    public boolean isEnable() {
        // Stays true unless setBasicInstruction built a version or encryption query, which clear
        // it.
        return isEnable;
    }

    /**
     * @param isEnable the isEnable to set
     */
    protected void setEnable(boolean isEnable) {
        this.isEnable = isEnable;
    }

    @Override
    public int getPacketLen(int dataLen) {
        // 3 way bytes plus 2 length bytes plus dataLen, which already counts the parameter and the
        // LRC; dataLen 3 gives 8.
        return 5 + dataLen;
    }


    @Override
    public Instruction getNewInstruction(BasicInstruction basicInstruction, Object... parameters)
            throws TransmissionException {
        // Passes the runtime class, so the factory picks the branch for the concrete type of this
        // object.
        return InstructionFactory.getNewInstruction(this.getClass(), basicInstruction, parameters);
    }

    @Override
    public int getTotalPackageCount(byte[] msgPackage) {
        // Reads bytes 8 and 9, so the message must be at least ten bytes long.
        return ByteUtil.byte2Int(new byte[]{msgPackage[8], msgPackage[9]});
    }

    @Override
    public int getCurrentPackageIndex(byte[] msgPackage) {
        // Reads bytes 6 and 7, just before the total count.
        return ByteUtil.byte2Int(new byte[]{msgPackage[6], msgPackage[7]});
    }

    /**
     * 对于重传有数据时，只保留有效的信息，即解包
     */
    @Override
    public byte[] unPackForRetransmission(byte[] msgPackage) {
        // Keeps the bytes from offset 10, after the index and count fields, with the same end
        // bound as unPack.
        return ByteUtil.subBytes(msgPackage, 10, msgPackage.length - 1);
    }

    @Override
    public byte[] unPack(byte[] msgPackage) {
        return ByteUtil.subBytes(msgPackage, 6, msgPackage.length - 1);
    }
}
