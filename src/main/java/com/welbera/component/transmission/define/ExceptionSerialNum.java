/*
 * Declares one getter returning an exception serial number as a boxed Integer.
 */
package com.welbera.component.transmission.define;

/**
 * 异常序号
 * 
 */
public interface ExceptionSerialNum {
	Integer getExceptionSerialNum();
}
