/*
 * Pairs a key string with a check value, both stored exactly as given.
 */
package com.welbera.interfaces.param;

public class KeyParam implements InterfaceParam {

    public String key;
    public String CheckValue;

    public KeyParam(String key, String checkValue) {
        this.key = key;
        CheckValue = checkValue;
    }
}
