/*
 * Per-track result: '`' maps to DataOk, 'e' to NoData, anything else to Invalid.
 */
package com.beltavex.f6api;

public enum F6TrackState {
	DataOk,
	NoData,
	Invalid,
}
