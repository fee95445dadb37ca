/*
 * Decompresses a complete gzip byte array in memory, reading 1024-byte chunks until read returns
 * -1 and collecting them in a ByteArrayOutputStream. Input that is not gzip data makes the
 * GZIPInputStream constructor throw an IOException before the try block. The finally closes both
 * streams whether or not reading fails.
 */
package com.welbera.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class GzipUtil {

	public static byte[] unGzip(byte[] buffer) throws IOException {
		
		byte[] out;
		ByteArrayInputStream byteArrayInputStream = null;
		GZIPInputStream gzin = null;
		
			byteArrayInputStream = new ByteArrayInputStream(buffer);
			// Construct the GZIPInputStream object
			gzin = new GZIPInputStream(byteArrayInputStream);
			ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
	        try {
	            byte[] bytes = new byte[1024];
	            int length;
	            while ((length = gzin.read(bytes, 0, bytes.length)) != -1){
	                arrayOutputStream.write(bytes, 0, length);
	            }
	            out = arrayOutputStream.toByteArray();
	        }finally {
	            gzin.close();
	            arrayOutputStream.close();
	        }
		
		return out;
	}
}
