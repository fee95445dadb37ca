/*
 * Declares an empty class with no fields or methods.
 */
package com.welbera.component.transmission.constant;

public class Success {

}
