/*
 * Names the integer status codes of another response family as interface constants, from OK at
 * zero through several read, verify and protocol errors.
 */
package com.welbera.component.transmission.constant;

public interface Ack7E25 {
	public static final int OK = 0x00;
	public static final int TIMEOUT = 0x01;
	public static final int CANCEL = 0x02;
	public static final int ERR_READID = 0x03;
	public static final int ERR_READMAG = 0x04;
	public static final int ERR_USERINFO_READIC = 0x05;
	public static final int ERR_USERINFO_READPICC = 0x06;
	public static final int ERR_ARQC_READIC = 0x07;
	public static final int ERR_ARQC_READPICC = 0x08;
	public static final int ERR_ARQC_VERIFYIC = 0x09;
	public static final int ERR_ARQC_VERIFYPICC = 0x0a;
	public static final int ERR_SCRIPT_EXEIC = 0x0b;
	public static final int ERR_SCRIPT_EXEPIIC = 0x0c;
	public static final int ERR_DETAIL_READIC = 0x0d;
	public static final int ERR_DETAIL_READPIIC = 0x0e;
	public static final int ERR_GETCARD_IC = 0x0f;
	public static final int ERR_GETCARD_PIIC = 0x10;
	public static final int LEN_ERROR = 0x11;
	public static final int CMD_ERROR = 0x12;
	public static final int LRC_ERROR = 0x13;
	public static final int INITCERT_ERROR = 0x14;
	/**
	 * 0x15 is skipped between INITCERT_ERROR and this value.
	 */
	public static final int UPDATEBTFILE_FAIL = 0x16;
	/**
	 * These last two read as 254 and 255 here. A status byte taken from a Java byte array is -2 or
	 * -1 unless it is masked with 0xFF before comparing.
	 */
	public static final int ERR_FAIL = 0xfe;
	public static final int ERR_UNDEFINE = 0xff;
}
