package com.welbera.middleware.emvl2lib;

/**
 * CA公钥: RSA 或 SM2
 */
public interface EmvPubkey {
	/**
	 * Each implementation returns a fixed value: EmvRsaPubkey gives RSA, EmvSm2Pubkey gives SM2.
	 */
	EmvPubkeyType getEmvType();
}
