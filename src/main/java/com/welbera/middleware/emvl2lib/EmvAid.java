/*
 * Holds the terminal-side parameters for one application identifier in a mutable object. The
 * constructor fixes the identifier, selection indicator and version, and grouped setters fill in
 * the action codes, limits, default DDOL, random-selection values, terminal abilities and
 * online-PIN flag. Any field not yet set stays null for arrays or zero for bytes, and the getters
 * return exactly what was stored. EmvApi accepts this type in addAid and returns it from getAid,
 * readFirstAid and readNextAid.
 */
package com.welbera.middleware.emvl2lib;

public class EmvAid {
    private byte[] aid;
    private byte appSelIndicator;// 应用选择标识
    private byte[] appVer; // 应用版本号
    private byte[] tacDefault; // TAC 缺省
    private byte[] tacOnline; // TAC 联机
    private byte[] tacDenial; // TAC 拒绝
    private byte[] floorLimit; // 终端最低限额
    private byte[] thresholdValue; // 随机选择阈值
    private byte maxTargetPercent; // 随机选择最大目标百分比
    private byte targetPercent; // 随机目标选择百分比
    private byte[] defaultDDOL; // 默认DDOL
    private byte[] ecLimit; // 电子现金交易限额
    private byte[] clLimit; // 闪付交易限额
    private byte[] clOfflineLimit; // 闪付脱机交易限额
    private byte[] cvmLimit; // 闪付终端cvm限额
    private byte[] transcurrcode; // 交易货币代码
    private byte[] termcountrycode; // 终端国家代码
    private byte[] cap; // 终端能力
    private byte[] addcap; // 扩展能力
    private byte type; // 终端类型
    private byte[] termTTQ; // 终端交易属性(TTQ)
    private byte isSupportOnlinePin; // 是否支持联机pin

    
    /**
     * Only these three values are set here; every other array stays null and every other byte
     * stays 0 until the matching setter runs, so an object passed on without the setters carries
     * those null and zero values.
     */
    public EmvAid(byte[] aid, byte appSelIndicator, byte[] appVer){
        this.aid = aid;
        this.appSelIndicator = appSelIndicator;
        this.appVer = appVer;
    }


    /**
     * The three arrays are stored by reference, not copied, so later writes into a caller's array
     * show through the getters.
     */
    public void setTac(byte[] tacDefault, byte[] tacOnline, byte[] tacDenial) {
        this.tacDefault = tacDefault;
        this.tacOnline = tacOnline;
        this.tacDenial = tacDenial;
    }





    /**
     * All five limits are assigned in one call, so passing null for one of them clears any earlier
     * value for that limit.
     */
    public void setLimit(byte[] floorLimit, byte[] ecLimit, byte[] clLimit, byte[] clOfflineLimit, byte[] cvmLimit) {
        this.floorLimit = floorLimit;
        this.ecLimit = ecLimit;
        this.clLimit = clLimit;
        this.clOfflineLimit = clOfflineLimit;
        this.cvmLimit = cvmLimit;
    }




    public void setDDOL(byte[] defaultDDOL) {
        this.defaultDDOL = defaultDDOL;
    }

    /**
     * The two percentages are single signed bytes, so Java reads them as -128 to 127; the
     * threshold stays a byte array in whatever layout the caller supplies.
     */
    public void setRandomTransactionParam(byte[] thresholdValue, byte maxTargetPercent, byte targetPercent) {
        this.thresholdValue = thresholdValue;
        this.maxTargetPercent = maxTargetPercent;
        this.targetPercent = targetPercent;

    }

    /**
     * Of these six values, type is the only single byte; the others are arrays stored as given.
     */
    public void setTermAbilities(byte[] transcurrcode, byte[] termcountrycode, byte[] cap, byte[] addcap, byte type, byte[] termTTQ) {
        this.transcurrcode = transcurrcode;
        this.termcountrycode = termcountrycode;
        this.cap = cap;
        this.addcap = addcap;
        this.type = type;
        this.termTTQ = termTTQ;
    }

    public void setIsSupportOnlinePin(byte isSupportOnlinePin) {
        this.isSupportOnlinePin = isSupportOnlinePin;
    }

	public byte[] getAid() {
		return aid;
	}




	public byte getAppSelIndicator() {
		return appSelIndicator;
	}




	public byte getMaxTargetPercent() {
		return maxTargetPercent;
	}




	public byte getTargetPercent() {
		return targetPercent;
	}




	public byte[] getAppVer() {
		return appVer;
	}




	public byte[] getClLimit() {
		return clLimit;
	}




	public byte[] getDefaultDDOL() {
		return defaultDDOL;
	}




	public byte[] getEcLimit() {
		return ecLimit;
	}




	public byte[] getClOfflineLimit() {
		return clOfflineLimit;
	}




	public byte[] getCvmLimit() {
		return cvmLimit;
	}




	public byte[] getFloorLimit() {
		return floorLimit;
	}




	public byte[] getTacDefault() {
		return tacDefault;
	}




	public byte[] getTacDenial() {
		return tacDenial;
	}




	public byte[] getTacOnline() {
		return tacOnline;
	}




	public byte[] getThresholdValue() {
		return thresholdValue;
	}




	public byte[] getTranscurrcode() {
		return transcurrcode;
	}




	public byte[] getTermcountrycode() {
		return termcountrycode;
	}




	public byte[] getCap() {
		return cap;
	}




	public byte[] getAddcap() {
		return addcap;
	}




	public byte getType() {
		return type;
	}




	/**
	 * Returns the stored TTQ array itself, so changing its contents changes this object.
	 */
	public byte[] gettermTTQ() {
		return termTTQ;
	}




	public byte getIsSupportOnlinePin() {
		return isSupportOnlinePin;
	}

}
