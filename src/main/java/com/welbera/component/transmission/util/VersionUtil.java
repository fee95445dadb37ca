/*
 * Extracts, parses, formats and compares dotted numeric versions. versionInfoInterception pulls
 * the first run of digits and dots out of a label, parse and toString convert between that text
 * and an int array, and needUpdate checks whether a device version is below a minimum.
 */
package com.welbera.component.transmission.util;

public class VersionUtil {
	public static String versionInfoInterception(String version) {
		int start = -1;
		int end = version.length(); 
		// Finds the first digit or dot; for "V1.2.3-beta", start becomes 1, and a string with
		// neither returns null.
		for (int i = 0; i < version.length(); i++) {
			if((version.charAt(i) >= '0' && version.charAt(i) <= '9') || version.charAt(i) == '.') {
				start = i;
				break;
			}
		}
		if(start == -1) {
			return null;
		}
		
		// Stops at the first character that is neither a digit nor a dot, so "V1.2.3-beta" yields
		// "1.2.3"; if no such character follows, end stays at the string length.
		for (int i = start + 1; i < version.length(); i++) {
			if((version.charAt(i) >= '0' && version.charAt(i) <= '9') || version.charAt(i) == '.') {
				continue;
			}
			end = i;
			break;
		}
		return version.substring(start, end);
	}

	public static int[] parse(String versionStr) throws NumberFormatException {
		// The -1 limit keeps trailing empty pieces, so "1.2." makes parseInt throw
		// NumberFormatException instead of dropping the empty part.
		String[] strArray = versionStr.split("\\.", -1);
		int[] intArray = new int[strArray.length];
		for (int i = 0; i < strArray.length; i++) {
			intArray[i] = Integer.parseInt(strArray[i]);
		}
		return intArray;
	}

	public static String toString(int[] versionIntArray) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < versionIntArray.length; i++) {
			int j = versionIntArray[i];
			builder.append(j);
			if(i != versionIntArray.length - 1) {
				builder.append('.');
			}
		}
		return builder.toString();
	}

	public static boolean needUpdate(int[] deviceVersion, int[] minVersion) {
		int minLen = Math.min(deviceVersion.length,
				minVersion.length);
		// The first differing part decides: device 1.2.9 against minimum 1.3 returns true at index
		// 1.
		for (int i = 0; i < minLen; i++) {
			if (minVersion[i] > deviceVersion[i]) {
				return true;
			}
			if (minVersion[i] < deviceVersion[i]) {
				return false;
			}
		}
		if (minVersion.length > deviceVersion.length) {
			for (int i = minLen; i < minVersion.length; i++) {
				if (minVersion[i] > 0) {
					return true;
				}
			}
			return false;
		}
		return false;
	}
}
