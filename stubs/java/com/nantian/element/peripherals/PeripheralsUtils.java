package com.nantian.element.peripherals;

import android.content.Context;

/**
 * Stand-in for the host app's peripheral contract (written from GDNXBankInterface, its only
 * subclass here): the host creates the subclass with its Context.
 */
public class PeripheralsUtils {
    protected final Context context;

    public PeripheralsUtils(Context context) {
        this.context = context;
    }
}
