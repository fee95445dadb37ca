/*
 * Carries one Info value that selects which kind of bank-card data a request asks for.
 */
package com.welbera.interfaces.param;

public class BankCardParam implements InterfaceParam{
    public enum Info {
        BASE,
        ELECTRONIC_WALLET,
        BASE_WITHMORETYPE
    }

    public Info info;

    public BankCardParam(Info info) {
        this.info = info;
    }
}
