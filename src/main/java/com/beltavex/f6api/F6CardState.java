package com.beltavex.f6api;

/**
 * Card positions reported by the dispenser's card state query ("10").
 */
public enum F6CardState {
	/**
	 * Declaration order fixes ordinal(); add new states at the end.
	 */
	UnknownState,
	UnknownPos,
	NotPresent,
	CardAtFrontPos,
	CardAtReadPos,
	CardAtICCPos,
	CardAtRFCardPos,
	CardAtMotorPos,
	CardJam
}
