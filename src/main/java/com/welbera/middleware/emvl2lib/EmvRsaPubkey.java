/*
 * RSA form of EmvPubkey. It keeps the modulus and exponent arrays as passed in, returns those same
 * arrays, and reports EMV_PK_RSA.
 */
package com.welbera.middleware.emvl2lib;

public class EmvRsaPubkey implements EmvPubkey {
	private final byte[] modulus;
	private final byte[] exp;

	public EmvRsaPubkey(byte[] modulus, byte[] exp) {
		this.modulus = modulus;
		this.exp = exp;
	}

	@Override
	public EmvPubkeyType getEmvType() {
		return EmvPubkeyType.EMV_PK_RSA;
	}

	public byte[] getPubkeyModulus() {
		return modulus;
	}

	public byte[] getPubkeyExp() {
		return exp;
	}
}
