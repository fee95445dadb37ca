/*
 * Holds an ETC request, made of an Action plus whichever fields that action needs.
 */
package com.welbera.interfaces.param;

public class ETCParam implements InterfaceParam {

    public enum Action{
        READ_BASE_INFO,
        CREDIT_FOR_LOAD_INIT,
        CREDIT_FOR_LOAD,
        CREDIT_FOR_LOAD_AFTER
    }
    public Action action;
    public String terminalNumber;
    public int payAMT;
    public String rechargeTime;
    public String mac2;

    public ETCParam(Action action) {
        this.action = action;
    }
    /**
     * Sets terminal number and amount, while rechargeTime and mac2 stay null.
     */
    public ETCParam(Action action,String terminalNumber,int payAMT) {
        this.action = action;
        this.terminalNumber=terminalNumber;
        this.payAMT=payAMT;
    }
    /**
     * Sets recharge time and mac2, leaving terminalNumber null and payAMT 0; Java picks this
     * overload over the terminal-number one when the third argument is a String rather than an
     * int.
     */
    public ETCParam(Action action,String rechargeTime,String mac2) {
        this.action = action;
        this.rechargeTime=rechargeTime;
        this.mac2=mac2;
    }

}
