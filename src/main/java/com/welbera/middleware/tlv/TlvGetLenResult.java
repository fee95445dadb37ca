/*
 * Result of reading a TLV length: the length and the offset after it.
 */
package com.welbera.middleware.tlv;

public class TlvGetLenResult {
	public int len;
	public int nextOffset;

	public TlvGetLenResult(int len, int nextOffset) {
		this.len = len;
		this.nextOffset = nextOffset;
	}
}
