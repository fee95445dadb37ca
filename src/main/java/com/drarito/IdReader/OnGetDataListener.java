package com.drarito.IdReader;

/**
 * Receives the result of an ID card read: r == 0 on success with the card record in data,
 * -2 on a network timeout, -3 when the device is not found.
 */
public interface OnGetDataListener {
    /**
     * Check r before reading data; the record is described only for r == 0.
     */
    void onGetData(int r, byte[] data);
}
