package com.welbera.interfaces.defined;

/**
 * The negative tag;<br/>
 * Use Negative.getInstance in programming!
 */
public class Negative {

	/**
	 * The single shared instance; the private constructor stops others being made, so an identity
	 * check works.
	 */
	private static final Negative NEGATIVE = new Negative();
	
	private Negative(){}

	public static Negative getInstance(){
		return NEGATIVE;
	}
}
