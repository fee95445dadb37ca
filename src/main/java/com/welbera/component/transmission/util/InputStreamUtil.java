/*
 * Declares a class with no fields or methods.
 */
package com.welbera.component.transmission.util;

public class InputStreamUtil {
}
