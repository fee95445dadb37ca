/*
 * Exception type for the dispenser API, carrying a negative numeric code, a readable message from
 * code2str and a return-code string from code2ret. A shared static instance exists for each code
 * constant, and the driver throws these, so the same objects are thrown again and again. Callers
 * should tell errors apart by the code field.
 */
package com.beltavex.f6api;

public class F6Error extends Exception {
	private static final long serialVersionUID = 7619165660900226660L;

	/**
	 * Codes are negative and have gaps, such as -15 to -19; a code without a constant gets the
	 * default message and return code.
	 */
	public static final int E_NOT_CONNECTED = -3;   // 未建立连接
	public static final int E_CONNECT_FAIL = -4;    // 连接失败
	public static final int E_TIMEOUT = -5;         // 通信超时
	public static final int E_DEV_NOT_READY = -6;
	public static final int E_COMMUNICATION = -7;
	public static final int E_INTERNAL = -8;
	public static final int E_POWER_ABNORMAL = -9;
	public static final int E_SENSOR_ABNORMAL = -10;
	public static final int E_CARD_JAM = -11;
	public static final int E_SHUTTER_ABNORMAL = -12;
	public static final int E_LONG_CARD = -13;
	public static final int E_SHORT_CARD = -14;

    public static final int E_NO_SUPPLY_BIN = -20;
    public static final int E_SUPPLY_BIN_EMPTY = -21;
    public static final int E_RETAIN_BIN_FULL = -22;
	public static final int E_CARD_PRESENT = -23;
	public static final int E_CARD_NOT_PRESENT = -24;

    public static final int E_COMMAND_FAIL = -30;
	
	/**
	 * One shared instance per code constant; F6DeviceObj throws these rather than building new
	 * ones.
	 */
	public static F6Error DevNotReady = new F6Error(E_DEV_NOT_READY);
	public static F6Error NotConnected = new F6Error(E_NOT_CONNECTED);
	public static F6Error ConnectFail = new F6Error(E_CONNECT_FAIL);
	public static F6Error Timeout = new F6Error(E_TIMEOUT);
	public static F6Error Communication = new F6Error(E_COMMUNICATION);
	public static F6Error Internal = new F6Error(E_INTERNAL);
	public static F6Error PowerAbnormal = new F6Error(E_POWER_ABNORMAL);
	public static F6Error SensorAbnormal = new F6Error(E_SENSOR_ABNORMAL);
	public static F6Error CardJam = new F6Error(E_CARD_JAM);
	public static F6Error ShutterCannotOpen = new F6Error(E_SHUTTER_ABNORMAL);
	public static F6Error LongCard = new F6Error(E_LONG_CARD);
	public static F6Error ShortCard = new F6Error(E_SHORT_CARD);
	public static F6Error NoSupplyBin = new F6Error(E_NO_SUPPLY_BIN);
	public static F6Error SupplyBinEmpty = new F6Error(E_SUPPLY_BIN_EMPTY);
	public static F6Error RetainBinFull = new F6Error(E_RETAIN_BIN_FULL);
	public static F6Error CardPresent = new F6Error(E_CARD_PRESENT);
	public static F6Error CardNotPresent = new F6Error(E_CARD_NOT_PRESENT);
	public static F6Error CommandFail = new F6Error(E_COMMAND_FAIL);

	public final int code;
	/**
	 * Set once from the code during construction and read through getrecode.
	 */
	private String retcode;
	/**
	 * The message and the return code are both derived from the parameter, not the field, before
	 * code is stored.
	 */
	public F6Error(int code) {
		super(code2str(code));
		code2ret(code);
		this.code = code;
	}
	public String getrecode(){

		return retcode;

	}
	/**
	 * Maps each known code to a fixed return-code string, and any other code to the default one;
	 * since the method is public, a later call overwrites the stored value.
	 */
	public void code2ret(int code){
		switch (code) {
			case -30:
				retcode = "F00024";
				break;
			case -24:
				retcode = "F00023";
				break;
			case -23:
				retcode = "F00022";
				break;
			case -22:
				retcode = "F00021";
				break;
			case -21:
				retcode = "F00020";
				break;
			case -20:
				retcode = "F00019";
				break;
			case -14:

				retcode = "F00018";
				break;
			case -13:
				retcode = "F00017";
				break;
			case -12:
				retcode = "F00016";
				break;
			case -11:

				retcode = "F00015";
				break;
			case -10:
				retcode = "F00014";
				break;
			case -9:

				retcode = "F00013";
				break;
			case -8:
				retcode = "F00011";
				break;
			case -7:
				retcode = "F00012";
				break;
			case -6:
				retcode = "F00007";
				break;
			case -5:
				retcode = "F00010";
				break;
			case -4:
				retcode = "F00009";
				break;
			case -3:

				retcode = "F00008";
				break;
			default:
				retcode = "F10000";
				break;

		}

	}

	
	/**
	 * Static, so it can supply the message to super before the instance exists; any code not
	 * listed gets a generic message.
	 */
	public static String code2str(int code) {
		switch (code) {
			case E_NOT_CONNECTED:
				return "未建立连接";
			case E_CONNECT_FAIL:
				return "连接失败";
			case E_TIMEOUT:
				return "通信超时";
			case E_DEV_NOT_READY:
				return "设备未就绪";
			case E_COMMUNICATION:
				return "通信错误";
			case E_INTERNAL:
				return "内部错误";
			case E_POWER_ABNORMAL:
				return "电源异常";
			case E_SENSOR_ABNORMAL:
				return "传感器异常";
			case E_CARD_JAM:
				return "卡片阻塞";
			case E_SHUTTER_ABNORMAL:
				return "闸门异常";
			case E_LONG_CARD:
				return "机内卡过长";
			case E_SHORT_CARD:
				return "机内卡过短";
			case E_NO_SUPPLY_BIN:
				return "无发卡箱";
			case E_SUPPLY_BIN_EMPTY:
				return "发卡箱空";
			case E_RETAIN_BIN_FULL:
				return "回收箱满";
			case E_CARD_NOT_PRESENT:
				return "机内无卡";
			case E_CARD_PRESENT:
				return "机内有卡";
			case E_COMMAND_FAIL:
				return "命令失败";
			default:
				return "其他错误";
		}
	}
}
