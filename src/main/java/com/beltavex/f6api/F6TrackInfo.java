/*
 * One magnetic track's read status and its data, filled by readTracksInternal.
 */
package com.beltavex.f6api;

public class F6TrackInfo {
	public F6TrackState state;
	public String      data;
}
