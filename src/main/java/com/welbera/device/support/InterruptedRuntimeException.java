/*
 * Unchecked exception that adds only a serial version to RuntimeException.
 */
package com.welbera.device.support;

public class InterruptedRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1363211399741409249L;

}
