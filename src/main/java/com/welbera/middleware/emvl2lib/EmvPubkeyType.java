/*
 * Tells which concrete EmvPubkey class a key is, RSA or SM2.
 */
package com.welbera.middleware.emvl2lib;

public enum EmvPubkeyType {
	EMV_PK_RSA,
	EMV_PK_SM2
}
