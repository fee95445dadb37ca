/*
 * Retain bin fill levels, decoded from one reply byte by getRetainBinState.
 */
package com.beltavex.f6api;

public enum F6RetainBinState {
	Empty,
	NotFull,
	Full,
}
