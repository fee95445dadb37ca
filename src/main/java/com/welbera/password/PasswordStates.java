/*
 * Holds int status codes that tell failure, success and connection failure apart.
 */
package com.welbera.password;

public class PasswordStates {

	/**
	 * 失败返回
	 */
	public static final int PRINT_FAILED=0x00;
	/**
	 * 成功返回
	 */
	public static final int PRINT_SUCCESS=0x01;
	/**
	 * Pos连接失败返回
	 */
	public static final int CONNECT_FAILED=0x02;

}
