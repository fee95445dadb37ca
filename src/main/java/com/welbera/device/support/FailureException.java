/*
 * Checked exception that carries either an int error code, 5 unless a constructor sets it, or an
 * arbitrary error object; getErrorObj falls back to the code when no object was given.
 */
package com.welbera.device.support;

public class FailureException extends Exception {

	private static final long serialVersionUID = -2716287652893074953L;
	private int errorCode = 5;
	private Object errorObj;

	public FailureException(String s){
		super(s);
	}
	
	public FailureException(int errorCode){
		super("");
		this.errorCode = errorCode;
	}
	
	public FailureException(String s,int errorCode){
		super(s);
		this.errorCode = errorCode;
	}

	public FailureException(Object errorObj) {
		super("");
		this.errorObj = errorObj;
	}
	
	public Integer getErrorCode() {
		return errorCode;
	}

	public Object getErrorObj() {
		if(errorObj == null) {
			// Stores the boxed code in errorObj, so later calls return that same Integer.
			errorObj = errorCode;
		}
		return errorObj;
	}
}
