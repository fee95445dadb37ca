/*
 * SM2 form of EmvPubkey. It holds the point's X and Y coordinates and a parameter flag, all stored
 * as passed in. getXY builds a new array with ByteUtil.concat(x, y) on each call.
 */
package com.welbera.middleware.emvl2lib;

import com.welbera.utils.base.ByteUtil;

public class EmvSm2Pubkey implements EmvPubkey {
	private final byte[] x;
	private final byte[] y;
	private final byte[] eccParamFlag;

	public EmvSm2Pubkey(byte[] x, byte[] y, byte[] eccParamFlag) {
		this.x = x;
		this.y = y;
		this.eccParamFlag = eccParamFlag;
	}

	@Override
	public EmvPubkeyType getEmvType() {
		return EmvPubkeyType.EMV_PK_SM2;
	}

	public byte[] getX() {
		return x;
	}

	public byte[] getY() {
		return y;
	}

	public byte[] getXY() {
		return ByteUtil.concat(x, y);
	}

	public byte[] getEccParamFlag() {
		return eccParamFlag;
	}
}
