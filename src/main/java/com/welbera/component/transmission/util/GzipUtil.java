/*
 * Forwards gzip decompression to the shared utils GzipUtil and propagates its IOException.
 */
package com.welbera.component.transmission.util;

import java.io.IOException;

public class GzipUtil {
	
	
	public static byte[] unGzip(byte[] data) throws IOException {
		return com.welbera.utils.GzipUtil.unGzip(data);
	}
}
