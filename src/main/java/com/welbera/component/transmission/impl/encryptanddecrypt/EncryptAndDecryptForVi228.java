/*
 * Encrypts and decrypts transport payloads with DESUtil's double-length-key 3DES under the fixed
 * TRANSPORT_KEY, adding the padding before encryption and stripping it after decryption.
 */
package com.welbera.component.transmission.impl.encryptanddecrypt;

import com.welbera.component.transmission.define.EncryptAndDecrypt;
import com.welbera.component.transmission.util.ByteUtil;
import com.welbera.component.transmission.util.DESUtil;

import java.util.Arrays;

/**Vi228/ST 传输加密: 双倍长密钥3DES(ECB), 数据尾部总是补0x80, 再补0x00到8字节的整数倍; 解密时去掉补位
 */
public class EncryptAndDecryptForVi228 implements EncryptAndDecrypt {

    /** 传输密钥(双倍长) */
    public static final byte[] TRANSPORT_KEY = ByteUtil.parseBytes("3F7A2C5D9B1E64A8C0F3572E19D8B64A");

    @Override
    public byte[] encrypt(byte[] data) throws Exception {
        // fill plus the 0x80 byte brings the length to the next multiple of 8: 5 bytes gives fill
        // 2 and 8 bytes in all; 8 bytes gives fill 7 and 16.
        int fill = 7 - data.length % 8;
        return DESUtil.encrypt3DESDoubleLongKey(TRANSPORT_KEY,
                ByteUtil.fillTail(ByteUtil.fillTail(data, (byte) 0x80, 1), (byte) 0x00, fill));
    }

    @Override
    public byte[] decrypt(byte[] data) throws Exception {
        byte[] plain = DESUtil.decrypt3DESDoubleLongKey(TRANSPORT_KEY, data);
        int end = plain.length;
        // Trailing zeros are removed back to the 0x80 marker, then end - 1 drops the marker; an
        // all-zero block gives an empty array.
        while (end > 0 && plain[end - 1] == 0x00) {
            end--;
        }
        return Arrays.copyOf(plain, Math.max(end - 1, 0));
    }
}
