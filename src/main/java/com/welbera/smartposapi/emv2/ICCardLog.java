/*
 * Holds one card transaction log record as plain fields with getters and setters, and implements
 * Serializable so whole records can be written and read back through Java serialization. Every
 * value except the integer transaction type is kept as a String, so no parsing, checking or
 * conversion of dates, amounts or codes happens here, and callers own the format. Nothing links
 * transType and transTypeInt; each setter changes only its own field.
 */
package com.welbera.smartposapi.emv2;

import java.io.Serializable;

public class ICCardLog implements Serializable {

    /**
     * Fixed serial version, so data written before a change to the field list is still read back
     * under the same version rather than rejected.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Numeric form of the transaction type. It stays 0 until set, independent of the String
     * transType below.
     */
    private int transTypeInt;
    private String transDate; //消费日期
    private String transTime;//消费时间
    private String transAmount; //交易金额
    private String otherAmount; //其他金额
    private String termCountryCode; //终端国家代码
    private String transCurrencyCode; //交易货币代码
    private String merchantName; //商家名称
    private String transType; //交易类型
    private String transCount; //交易计数器


    /**
     * Returns 0 for a record whose setTransTypeInt was never called.
     */
    public int getTransTypeInt() {
        return transTypeInt;
    }

    public void setTransTypeInt(int transTypeInt) {
        this.transTypeInt = transTypeInt;
    }

    public String getTransDate() {
        return transDate;
    }

    public void setTransDate(String transDate) {
        this.transDate = transDate;
    }

    public String getTransTime() {
        return transTime;
    }

    public void setTransTime(String transTime) {
        this.transTime = transTime;
    }

    public String getTransAmount() {
        return transAmount;
    }

    public void setTransAmount(String transAmount) {
        this.transAmount = transAmount;
    }

    public String getOtherAmount() {
        return otherAmount;
    }

    public void setOtherAmount(String otherAmount) {
        this.otherAmount = otherAmount;
    }

    public String getTermCountryCode() {
        return termCountryCode;
    }

    public void setTermCountryCode(String termCountryCode) {
        this.termCountryCode = termCountryCode;
    }

    public String getTransCurrencyCode() {
        return transCurrencyCode;
    }

    public void setTransCurrencyCode(String transCurrencyCode) {
        this.transCurrencyCode = transCurrencyCode;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public String getTransType() {
        return transType;
    }

    public void setTransType(String transType) {
        this.transType = transType;
    }

    public String getTransCount() {
        return transCount;
    }

    public void setTransCount(String transCount) {
        this.transCount = transCount;
    }
}
