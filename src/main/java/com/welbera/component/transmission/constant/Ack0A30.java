/*
 * Names the integer acknowledgement codes of one response family as constants on an interface, so
 * other classes can refer to them by name instead of by number.
 */
package com.welbera.component.transmission.constant;

public interface Ack0A30 {
	public static final int OK = 0x11;
	public static final int TIMEOUT = 0x12;
	public static final int CANCEL = 0x13;
	public static final int PARSE_ERROR = 0x14;
	public static final int COMMAND_ERROR = 0x15;
	public static final int MALLOC_ERROR = 0x16;
	public static final int CANCEL_PAD_RET = 0x17;
	public static final int CARD_ERROR = 0x18;
	public static final int DISPERSEWKEY_ERR = 0x19;
	/**
	 * Values are hexadecimal, so the step from DISPERSEWKEY_ERR 0x19 (25) to PINLEN_ERR 0x20 (32)
	 * skips six numbers, as does 0x29 to 0x30. Also unused are 0x34 and 0x36 through 0x3F.
	 */
	public static final int PINLEN_ERR = 0x20;
	public static final int RSAPUBLICKEY_ERR = 0x21;
	public static final int WRITEIC_ERROR = 0x22;
	public static final int GETSM2KEYPAIR_ERROR = 0x23;
	public static final int SETSM2PUBLICKEY_ERROR = 0x24;
	public static final int GETSM2PINBLOCK_ERROR = 0x25;
	public static final int NOSM2PUBLICKKEY_ERROR = 0x26;
	public static final int EXE_SCRIPT_ERROR = 0x27;
	public static final int IC_READ_ERROR = 0x28;
	public static final int SM2PRIVATEKEY_ERROR = 0x29;
	public static final int GETSM4PINBLOCK_ERROR = 0x30;
	public static final int GETMAINKEY_ERROR = 0x31;
	public static final int GETRSAKEYPAIR_ERROR = 0x32;
	public static final int SM4MAINKEY_ERROR = 0x33;
	public static final int VERIFY_ERROR = 0x35;
	public static final int NO3DESWORKKEY = 0x40;
	public static final int MACKEY_ERROR = 0x41;
	public static final int ACTIONFAIL = 0x42;
	public static final int SEPARATOR_FALG = 0x43;
	public static final int NEGATIVE = 0x44;
}
