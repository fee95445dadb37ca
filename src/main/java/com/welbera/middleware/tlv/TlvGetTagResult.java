/*
 * Result of reading a TLV tag: the tag and the next offset.
 */
package com.welbera.middleware.tlv;

public class TlvGetTagResult {
	public int tag;
	public int nextOffset;

	public TlvGetTagResult(int tag, int nextOffset) {
		this.tag = tag;
		this.nextOffset = nextOffset;
	}
}
