/*
 * Supply bin states; getSuppBinState maps reply byte 'A' to NotPresent.
 */
package com.beltavex.f6api;

public enum F6SupplyBinState {
	NotPresent,
	Empty,
	Low,
	High
}
