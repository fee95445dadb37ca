/*
 * Maps a requested encryption class to a new instance of that class, so callers choose the
 * transport encryption by class object and get an EncryptAndDecrypt back.
 */
package com.welbera.component.transmission.impl.encryptanddecrypt;

import com.welbera.component.transmission.define.EncryptAndDecrypt;
import com.welbera.component.transmission.exception.TransmissionException;
import com.welbera.component.transmission.util.ExceptionSerialNumUtil;

/**加解密方式工厂
 */
public class EncryptAndDecryptFactory {

    /**获取新的加解密方式
     * @param encryptAndDecryptClass 加解密方式的类对象
     * @throws TransmissionException 不支持的加解密方式
     */
    public static EncryptAndDecrypt getNewInstruction(Class<? extends EncryptAndDecrypt> encryptAndDecryptClass)
            throws TransmissionException {
        // Compared by class identity: only these two exact classes match, and a subclass or any
        // other implementation reaches the exception with serial 3402.
        if (encryptAndDecryptClass == EncryptAndDecryptForUnencrypted.class) {
            return new EncryptAndDecryptForUnencrypted();
        } else if (encryptAndDecryptClass == EncryptAndDecryptForVi228.class) {
            return new EncryptAndDecryptForVi228();
        }
        throw new TransmissionException("未做支持的加解密方式", ExceptionSerialNumUtil.get(3402));
    }
}
