/*
 * Maps file names to metadata by suffix, where each row of fileFilterArray holds a suffix, a type
 * code, an alert title and an alert message. Subclasses fill the table in their constructors.
 * Lookups scan the rows in order and use the first whose suffix ends the name.
 */
package com.welbera.utils.filter;

import android.util.Log;

public class FileFilter {
	private static int FILE_SUFFIX_INDEX = 0;
	private static final int FILE_TYPE_INDEX = 1;
	private static final int ALTER_TITLE_INDEX = 2;
	private static final int ALTER_MESSAGE_INDEX = 3;

	/**
	 * Empty by default, so every lookup returns null and isTargetFile returns false until a
	 * subclass replaces the table.
	 */
	protected String fileFilterArray[][] = new String[][] {};

	private String TAG = getClass().getSimpleName();

	private String getInfoBySuffix(String filePathOrFileName, int title_index) {
		for (int index = 0; index < fileFilterArray.length; index++) {
			String[] deviceProgramFilter = fileFilterArray[index];
			if (filePathOrFileName.endsWith(deviceProgramFilter[FILE_SUFFIX_INDEX])) {
				return deviceProgramFilter[title_index];
			}
		}

		// Reached only when no row matches; callers get null and must handle it.
		Log.e("error", TAG + ".getInfoBySuffix中fileFilterArray " + "不包含给定的后缀名, index = " + title_index);
		return null;
	}

	public String getAlterTitle(String filePath) {
		return getInfoBySuffix(filePath, ALTER_TITLE_INDEX);
	}

	public String getAlterMessage(String filePath) {
		return getInfoBySuffix(filePath, ALTER_MESSAGE_INDEX);
	}

	public String getFileType(String filePath) {
		return getInfoBySuffix(filePath, FILE_TYPE_INDEX);
	}

	public boolean isTargetFile(String fileName) {
		for (int index = 0; index < fileFilterArray.length; index++) {
			String[] deviceProgramFilter = fileFilterArray[index];
			if (fileName.endsWith(deviceProgramFilter[FILE_SUFFIX_INDEX])) {
				return true;
			}
		}
		return false;
	}
}
