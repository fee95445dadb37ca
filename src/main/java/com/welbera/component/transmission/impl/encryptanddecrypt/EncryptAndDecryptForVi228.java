package com.welbera.component.transmission.impl.encryptanddecrypt;

import com.welbera.component.transmission.define.EncryptAndDecrypt;
import com.welbera.component.transmission.util.ByteUtil;
import com.welbera.component.transmission.util.DESUtil;

/**Vi228/ST 传输加密: 双倍长密钥3DES(ECB), 数据尾部补0x00到8字节的整数倍
 */
public class EncryptAndDecryptForVi228 implements EncryptAndDecrypt {

    /** 传输密钥(双倍长) */
    public static final byte[] TRANSPORT_KEY = ByteUtil.parseBytes("3F7A2C5D9B1E64A8C0F3572E19D8B64A");

    @Override
    public byte[] encrypt(byte[] data) throws Exception {
        int fill = (8 - data.length % 8) % 8;
        return DESUtil.encrypt3DESDoubleLongKey(TRANSPORT_KEY, ByteUtil.fillTail(data, (byte) 0x00, fill));
    }

    @Override
    public byte[] decrypt(byte[] data) throws Exception {
        return DESUtil.decrypt3DESDoubleLongKey(TRANSPORT_KEY, data);
    }
}
