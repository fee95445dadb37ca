/*
 * Wraps an error code string in a public, mutable field.
 */
package com.welbera.interfaces.defined;

public class APDUErrorCode {

	public String errorCode;

	public APDUErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
	
}
