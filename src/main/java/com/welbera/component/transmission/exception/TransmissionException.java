/*
 * Checked exception for transmission failures that carries an Integer serial number exposed
 * through ExceptionSerialNum and logged before the stack trace.
 */
package com.welbera.component.transmission.exception;

import android.util.Log;

import com.welbera.component.transmission.define.ExceptionSerialNum;

/**
 * 传输异常
 * 
 */
public class TransmissionException extends Exception implements ExceptionSerialNum {

    private static final long serialVersionUID = 6142000227732898554L;

    /**
     * Boxed, so it may be null if the thrower passes null; the log line then prints "null".
     */
    private Integer exceptionSerialNum;

    public TransmissionException(String message, Integer serialNumber) {
        super(message);
        this.exceptionSerialNum = serialNumber;
    }

    @Override
    public Integer getExceptionSerialNum() {
        return exceptionSerialNum;
    }

    /**
     * Only the no-argument overload is overridden: it writes the serial number to the Android log
     * at error level, then prints the usual trace, while the PrintStream and PrintWriter overloads
     * skip the log line.
     */
    @Override
    public void printStackTrace() {
        Log.e("TransmissionException", "exceptionSerialNum = " + exceptionSerialNum);
        super.printStackTrace();
    }
}
