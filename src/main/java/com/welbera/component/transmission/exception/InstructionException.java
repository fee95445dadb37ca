/*
 * Checked exception for instruction handling that carries a failure category, a start index and a
 * serial number. The serial number is stored as an int and returned boxed through the
 * ExceptionSerialNum interface, so getExceptionSerialNum never returns null here.
 */
package com.welbera.component.transmission.exception;

import com.welbera.component.transmission.define.ExceptionSerialNum;

/**
 * 指令异常
 *
 */
public class InstructionException extends Exception implements ExceptionSerialNum {

    private static final long serialVersionUID = -1683759359748261558L;

    /**
     * Each Javadoc comment sits before the constant that follows it, so the comment on the line of
     * NOT_FOUND documents PARSE_ERROR, and the next one documents LACK_OF_LENGTH.
     */
    public enum Type {
        NOT_FOUND, /** 解析错误 */
        PARSE_ERROR, /** 长度不足 */
        LACK_OF_LENGTH
    }

    private Type type;
    /**
     * Index supplied by the thrower; this class only stores and returns it.
     */
    private int startSubscriptIndex;
    private int exceptionSerialNum;

    public InstructionException(String message, Type type, int startSubscriptIndex, int exceptionSerialNum) {
        super(message);
        this.type = type;
        this.startSubscriptIndex = startSubscriptIndex;
        this.exceptionSerialNum = exceptionSerialNum;
    }

    public Type getType() {
        return type;
    }

    public int getStartSubscriptIndex() {
        return startSubscriptIndex;
    }

    @Override
    public Integer getExceptionSerialNum() {
        return exceptionSerialNum;
    }

}
