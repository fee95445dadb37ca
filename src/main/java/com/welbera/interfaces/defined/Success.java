package com.welbera.interfaces.defined;

/**
 * The success tag.<br/>
 * Use Success.getInstance in programming!
 */
public class Success {
	
	/**
	 * The single shared instance, so callers can compare results against it by identity.
	 */
	private static final Success SUCCESS = new Success();
	
	private Success(){}
	
	public static Success getInstance(){
		return SUCCESS;
	}

	/**
	 * Fixed text, so logging or string concatenation shows the literal word success.
	 */
	public String toString() {
		return "success";
	}
}
