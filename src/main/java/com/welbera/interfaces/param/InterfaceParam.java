/*
 * Marker interface with no methods, used as the common type of the parameter classes.
 */
package com.welbera.interfaces.param;

public interface InterfaceParam {

}
