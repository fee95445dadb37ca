package com.nantian.element.peripherals;

/**
 * Stand-in for the host app's callback contract: results come back as JSON strings.
 */
public interface PeripheralsCallback {
    void onSuccess(String json);

    void onError(String json);
}
