/*
 * Holds a one-card request, made of an Action plus the fields that action needs. Each constructor
 * fills its own group of fields: mac alone; mac with card-type flag, staff flag and cardholder
 * name, ID number and ID type; terminal number with amount; or recharge time with mac2. Any field
 * a constructor does not set keeps null, or 0 for payAMT.
 */
package com.welbera.interfaces.param;

public class OneCardSolutionParam implements InterfaceParam {

    public enum Action{
        SELL_INIT,
        SELL,
        BALANCE,
        MODIFY_CARDHOLDER_INFO_INIT,
        MODIFY_CARDHOLDER_INFO,
        CREDIT_FOR_LOAD_INIT,
        CREDIT_FOR_LOAD,
        CREDIT_FOR_LOAD_AFTER
    }
    public Action action;
    public String mac;
    public String cardTypeFlag;
    public String ourBankStaffFlag;
    public String cardholderName;
    public String cardholderIdNumber;
    public String cardholderIdType;

    public String terminalNumber;
    public int payAMT;
    public String rechargeTime;
    public String mac2;

    public OneCardSolutionParam(Action action) {
        this.action = action;
    }

    public OneCardSolutionParam(Action action, String mac) {
        this.action = action;
        this.mac = mac;
    }

    public OneCardSolutionParam(Action action, String mac, String cardTypeFlag, String ourBankStaffFlag, String cardholderName, String cardholderIdNumber, String cardholderIdType) {
        this.action = action;
        this.mac = mac;
        this.cardTypeFlag = cardTypeFlag;
        this.ourBankStaffFlag = ourBankStaffFlag;
        this.cardholderName = cardholderName;
        this.cardholderIdNumber = cardholderIdNumber;
        this.cardholderIdType = cardholderIdType;
    }

    public OneCardSolutionParam(Action action,String terminalNumber,int payAMT) {
        this.action = action;
        this.terminalNumber=terminalNumber;
        this.payAMT=payAMT;
    }
    /**
     * Java picks this overload over the terminal-number one when the third argument is a String
     * rather than an int, so the two cannot be confused by callers passing a literal amount.
     */
    public OneCardSolutionParam(Action action,String rechargeTime,String mac2) {
        this.action = action;
        this.rechargeTime=rechargeTime;
        this.mac2=mac2;
    }



}
