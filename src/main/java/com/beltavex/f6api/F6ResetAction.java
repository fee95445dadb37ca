/*
 * The card handling chosen for a reset; reset turns each value into a command digit.
 */
package com.beltavex.f6api;

public enum F6ResetAction {
	ResetNoAction,
	ResetEject,
	ResetRetain,
	ResetIntake,
}
