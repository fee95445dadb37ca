package com.welbera.standin;

/**
 * Stand-in for a contact or contactless chip as a reader sees it: an ATR at power on, then APDUs.
 */
public interface ChipCard {
    byte[] atr();

    /** Power on: the card forgets its selection and session state. */
    void reset();

    /** One command APDU; the response with its status word. */
    byte[] exchange(byte[] apdu);
}
