/*
 * Pass-through transport encoding: both directions return the given array itself, not a copy.
 */
package com.welbera.component.transmission.impl.encryptanddecrypt;

import com.welbera.component.transmission.define.EncryptAndDecrypt;

/**不加密传输: 原样收发
 */
public class EncryptAndDecryptForUnencrypted implements EncryptAndDecrypt {

    @Override
    public byte[] encrypt(byte[] data) {
        return data;
    }

    @Override
    public byte[] decrypt(byte[] data) {
        return data;
    }
}
