/*
 * Passes two boolean device checks from the shared utils DeviceDependency through unchanged.
 */
package com.welbera.component.transmission.util;

public class DeviceDependency {
	
    public static boolean shouldUseSecure() {
    	return com.welbera.utils.DeviceDependency.shouldUseSecure();
    }
	

    public static boolean shouldUseFixChannel() {
    	return com.welbera.utils.DeviceDependency.shouldUseFixChannel();
    }
}
