/*
 * Returns the current process's name, read from /proc/<pid>/cmdline as the text before its first
 * NUL byte and capped at 64 bytes; it gives null when the file is missing, empty or unreadable.
 */
package com.welbera.utils.android;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class PackageUtil {
	/**
	 * <p>
	 * 功能：获取应用的包名
	 * <p>
	 * 方法名：getAppPackageName
	 * <p>
	 * 内容：使用进程ID获取包名；
	 */

	public static String getAppPackageName() {
		int pid = android.os.Process.myPid();
		File inputFile = new File("/proc/" + pid + "/cmdline");

		if (!inputFile.exists()) {
			return null;
		}

		FileInputStream fileInputStream = null;
		try {
			fileInputStream = new FileInputStream(inputFile);
			int BUFFER_MAX_LENGTH = 64;
			byte[] buffer = new byte[BUFFER_MAX_LENGTH];

			int i = fileInputStream.read(buffer);
			if (i <= 0) {
				return null;
			}

			// Arguments in cmdline are NUL-separated, and the zero-filled buffer supplies a NUL
			// after a short read, so i lands on the name's end or on 64.
			for (i = 0; i < buffer.length; i++) {
				if (buffer[i] == 0) {
					break;
				}
			}

			return new String(buffer, 0, i);
		} catch (IOException e) {
			Log.e("getAppPackageName()", "从文件读取信息是发生IO异常");
			e.printStackTrace();
			return null;
		} finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
					Log.e("getAppPackageName()", "关闭fileInputStream时发生IO异常");
					e.printStackTrace();
				}
			}
		}
	}
}
