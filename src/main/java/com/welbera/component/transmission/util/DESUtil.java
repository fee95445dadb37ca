/*
 * Encrypts and decrypts raw blocks with Triple DES in ECB mode without padding through the JCE
 * Cipher API. The double-length variants first widen a 16-byte key to 24 bytes and then delegate.
 */
package com.welbera.component.transmission.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DESUtil {

	public static byte[] encrypt3DESDoubleLongKey(byte[] encryptKey, byte[] encryptString) throws Exception {
        // Appending the first 8 key bytes to a 16-byte key K1K2 gives K1K2K1, the two-key layout
        // that DESede takes as a 24-byte key.
        return encrypt3DES(ByteUtil.concat(encryptKey, ByteUtil.subBytes(encryptKey, 0,8)), encryptString);
    }
	
	public static byte[] decrypt3DESDoubleLongKey(byte[] decryptKey, byte[] decrypString) throws Exception {
        return decrypt3DES(ByteUtil.concat(decryptKey, ByteUtil.subBytes(decryptKey, 0,8)), decrypString);
    }

    public static byte[] encrypt3DES(byte[] encryptKey, byte[] encryptString)
            throws Exception {
		
        SecretKeySpec key = new SecretKeySpec(encryptKey, "DESede");

        // With NoPadding the input length must be a multiple of the 8-byte block, or doFinal
        // throws; ECB handles each block on its own.
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encryptedData = cipher.doFinal(encryptString);

        return encryptedData;
    }

    public static byte[] decrypt3DES(byte[] decryptKey, byte[] decrypString)
            throws Exception {
		
        SecretKeySpec key = new SecretKeySpec(decryptKey, "DESede");

        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] decryptedData = cipher.doFinal(decrypString);
        return decryptedData;
    }
}
