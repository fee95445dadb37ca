package com.welbera.middleware.emvl2lib;

/**
 * EMV交易流程的启动参数
 */
public class EmvStartProcessParam {
	/** 授权金额(分) */
	public long mTransAmt;
	/** 其它金额(分) */
	public long mOtherAmt;
	/** 交易日期 YYMMDD, 3字节BCD */
	public byte[] mTransDate;
	/** 交易时间 HHMMSS, 3字节BCD */
	public byte[] mTransTime;
	/** 交易货币代码, 2字节 */
	public byte[] mTransCurrCode;
	/** 通道类型: 0 接触 */
	public int mChannelType;
	/** 交易类型(9C) */
	public byte mTag9CValue;
	/** 流程类型 */
	public byte mProcType;
	/** 是否支持电子现金 */
	public boolean mIsSupportEC;
}
