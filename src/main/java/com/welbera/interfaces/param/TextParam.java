/*
 * Holds a line of text with its text and background colours as ints, and a quickShowText flag that
 * is false unless given.
 */
package com.welbera.interfaces.param;

public class TextParam implements InterfaceParam {
    public int textColor;
    public int backgroundColor;
    public String text;
    public boolean quickShowText;

    public TextParam(int textColor, int backgroundColor, String text) {
        this.quickShowText = false;
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
        this.text = text;
    }

    public TextParam(int textColor, int backgroundColor, String text, boolean quickShowText) {
        // The flag is cleared first and then overwritten by the argument, so the stored value
        // always equals quickShowText.
        this.quickShowText = false;
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
        this.text = text;
        this.quickShowText = quickShowText;
    }
}
