/*
 * Adapts the 7E 25 instruction set to a VI528 device. Version requests use command byte E5 with an
 * empty parameter, and their replies are read from a different list entry. The encryption query is
 * built as in the simulated device, and every other basic instruction is built or parsed by
 * Instruction7E25.
 */
package com.welbera.component.transmission.impl.instruction;

import android.util.Log;

import com.welbera.component.transmission.define.Instruction;
import com.welbera.component.transmission.exception.TransmissionException;
import com.welbera.component.transmission.util.ByteUtil;
import com.welbera.component.transmission.util.DataParseUtil;
import com.welbera.component.transmission.util.ExceptionSerialNumUtil;
import com.welbera.component.transmission.util.IntUtil;
import com.welbera.component.transmission.util.VersionUtil;

/**VI528 指令集
 */
public class Instruction7E25Vi528 extends Instruction7E25 {

    private static final String TAG = Instruction7E25Vi528.class.getSimpleName();

    /**
     * @param way 方式标示
     * @param parameter 参数
     */
    public Instruction7E25Vi528(String way, String parameter) {
        super(way, parameter);
    }

    /**
     * @param sendData 已经打包好的数据包
     */
    public Instruction7E25Vi528(byte[] sendData) {
        super(sendData);
    }

    /**
     * @param basicInstruction 基本指令
     * @param params 指令的参数
     */
    public Instruction7E25Vi528(Instruction.BasicInstruction basicInstruction, Object ... params) throws TransmissionException {
        super(basicInstruction, params);
    }

    @Override
    protected void setBasicInstruction(Instruction.BasicInstruction basicInstruction, Object... params) throws TransmissionException {
        // Set before the switch, so the E5 and A0 cases keep it for parsing without calling the
        // superclass.
        this.basicInstruction = basicInstruction;

        switch (basicInstruction) {
            case GET_DEVICE_APP_VERSION:
                //获取版本信息：7E 25 E5 0001 LRC
                setInstruction("7E25E5", "");
                break;
            case IS_ENCRYPT:
                //获取是否加密指令：0x7E | 0x25 | 0xA0 | 长度 | 0x00 0x05 | LRC
                setEnable(false);
                setInstruction("7E25A0", IntUtil.toHexString(5, 2));
                break;
            default:
                //其他指令
                super.setBasicInstruction(basicInstruction, params);
                break;
        }
    }

    @Override
    public Object parseBasicInstructionResult(Object result) throws TransmissionException {
        if (!ByteUtil.isByteArray(result)) {
            //非ACK时
            if (result instanceof String) {
                String resultStr = (String)result;
                //去掉失败前缀
                if (resultStr.startsWith("fail:")) {
                    resultStr = resultStr.substring("fail:".length());
                }
                // "fail:busy" is thrown as "busy" with 3301; results that are neither strings nor
                // byte arrays are logged and reported with 3302.
                throw new TransmissionException(resultStr, ExceptionSerialNumUtil.get(3301));
            } else {
                Log.e(TAG, result.toString());
                throw new TransmissionException("获取失败", ExceptionSerialNumUtil.get(3302));
            }
        } else {
            byte[] resultPacket = (byte[])result;
            switch (basicInstruction) {
                case GET_DEVICE_APP_VERSION:
                    if (isErrorPacket(resultPacket)) {
                        throw new TransmissionException("版本信息获取失败", ExceptionSerialNumUtil.get(3303));
                    } else {
                        // Takes the third length-prefixed entry, keeps the text after the first
                        // underscore and drops one leading non-digit. For example ABC_V1.2 becomes
                        // V1.2, then 1.2. Text with no underscore, or fewer than three entries,
                        // throws an unchecked exception that is not wrapped.
                        String version = new String(DataParseUtil.parseLenDataList(unPack(resultPacket), 1).get(2));
                        version = version.split("_")[1];
                        if(version.charAt(0) < '0' || version.charAt(0) > '9') {
                            version = version.substring(1);
                        }
                        return VersionUtil.parse(version);
                    }
                // IS_ENCRYPT and every other instruction are passed unchanged to the parent's
                // parser.
                default:
                    //其他指令
                    return super.parseBasicInstructionResult(result);
            }
        }
    }
}
