/*
 * Integer status codes for transactions, grouped by value range. 11 is success and 13 is a
 * cancelled transaction. The 1000s are hardware or driver errors, 2001 is a flow error, the 3000s
 * are transaction errors, the 4000s are input errors, and the 9000s are detailed error codes. As
 * public static final int constants they are inlined into the code that uses them, so changing a
 * value means recompiling those callers.
 */
package com.welbera.utils;

/*
 * 状态码表
 */
public class EtcStates {
	/*
	 * 操作成功
	 */
	public static final int SUCCESS = 11;
	/*
	 * 交易取消
	 */
	public static final int FAIL_CANCEL = 13;

	/*
	 * 交易失败
	 */
	// 硬件或驱动错误
	public static final int UNKNOW_ERROR = 1000;
	public static final int FAIL_ELE_NFC = 1001;
	public static final int FAIL_ELE_IC = 1002;
	public static final int FAIL_ELE_ON = 1003;
	public static final int FAIL_NFC_NUM = 1004;
	public static final int FAIL_TIMEOUT_OPEN = 1005;
	// 流程错误
	public static final int FAIL_ELE_OFF = 2001;
	// 交易错误
	public static final int FAIL_UNFIND_CARD = 3001;
	public static final int FAIL_INTERACTIVE = 3002;
	// 输入错误
	public static final int FAIL_NOT_DEAFULT_CARD = 4001;
	/**
	 * TIMEOUT sits in the input-error range, apart from FAIL_TIMEOUT_OPEN in the hardware range.
	 */
	public static final int TIMEOUT = 4002;
	// 错误码
	public static final int MSG_LEN_ERROR = 9001; // 数据长度有误
	public static final int KEY_LOCK = 9002; // 密钥锁死
	public static final int SAFE_MSG_ERROR = 9003; // 安全报文错误
	public static final int NO_FILE = 9004; // 文件不存在
	public static final int NOT_MAC = 9005; // 无MAC
	public static final int PARAM_ERROR = 9006; // 参数错误
	public static final int LONG_LOCK = 9007; // 应用锁定
	public static final int BALANCE_NO_USE = 9008; // 余额不足
	public static final int UNSUPPORT_KEY = 9009; // 不支持该密钥
	public static final int NO_USE_MAC = 9010; // 不可以使用MAC
	public static final int FAIL_LIITE_TIMES = 9011; // P1参数错误
	public static final int UNSUPPORT_FILE = 9012; // 不支持该文件
	public static final int NOT_RANDOM = 9013; // 无随机数
	public static final int NO_FIND_KEY = 9014;// 未找到该密钥
	public static final int NOT_SAFE = 9015; // 无安全通道
	public static final int RAM_FAIL = 9016; // 内存不足
	public static final int ERROR_P = 9017; // 重置PIN错误参数
}
