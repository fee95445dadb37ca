/*
 * Declares a byte-array cipher pair whose encrypt and decrypt methods each return transformed
 * data.
 */
package com.welbera.component.transmission.define;

import com.welbera.component.transmission.exception.TransmissionException;

public interface EncryptAndDecrypt {
	byte[] encrypt(byte[] data)
			throws TransmissionException, Exception;

	byte[] decrypt(byte[] data) throws Exception;

}
