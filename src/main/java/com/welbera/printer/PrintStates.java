package com.welbera.printer;

/**
 * 该类用于描述打印状态
 * */
public class PrintStates {
	/**
	 * 打印成功
	 * */
	public static final int PRINT_SUCCESS=1; 
	/**
	 * 打印失败
	 * */
	public static final int PRINT_FAILED=0; 
	/**
	 * 连接蓝牙失败
	 * */
	public static final int CONNECT_FAILED=2;
	
}
