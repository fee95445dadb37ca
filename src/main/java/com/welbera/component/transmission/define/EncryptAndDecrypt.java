package com.welbera.component.transmission.define;

import com.welbera.component.transmission.exception.TransmissionException;

public interface EncryptAndDecrypt {
	/**
	 * Converts raw packet bytes to their sent form; decrypt reverses it.
	 */
	public abstract byte[] encrypt(byte[] paramArrayOfByte)
			throws TransmissionException, Exception;

	public abstract byte[] decrypt(byte[] paramArrayOfByte) throws Exception;

}
