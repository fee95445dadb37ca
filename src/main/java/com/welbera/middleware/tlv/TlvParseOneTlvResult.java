/*
 * Pairs one parsed TlvUnit with the offset that follows it.
 */
package com.welbera.middleware.tlv;

public class TlvParseOneTlvResult {
	public TlvUnit tlvUnit;
	public int nextOffset;

	public TlvParseOneTlvResult(TlvUnit tlvUnit, int nextOffset) {
		this.tlvUnit = tlvUnit;
		this.nextOffset = nextOffset;
	}
}
