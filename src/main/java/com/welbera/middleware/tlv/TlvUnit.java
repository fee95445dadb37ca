/*
 * One tag-length-value element. len is a separate field beside value, so callers keep the two
 * consistent.
 */
package com.welbera.middleware.tlv;

public class TlvUnit {
	private int tag;
	private int len;
	private byte[] value;

	public TlvUnit(int tag, int len, byte[] value) {
		this.tag = tag;
		this.len = len;
		this.value = value;
	}

	public int getTag() {
		return tag;
	}

	public int getLen() {
		return len;
	}

	public byte[] getValue() {
		return value;
	}
}
