/*
 * Suffix table for IV-type update files; shared kinds keep the II codes (.crt 02, .crt.sgn 05),
 * and any name ending in ".1" maps to code 03.
 */
package com.welbera.utils.filter.iv;

import com.welbera.utils.filter.FileFilter;

public class UpdateProgramFileFilterForIV extends FileFilter {

	public UpdateProgramFileFilterForIV() {
		fileFilterArray = new String[][] {
				{ ".so", "01", "APP应用程序文件更新", "您确定更新APP应用程序文件吗?(IV型背夹)" },
				{ ".crt", "02", "下载证书文件", "您确定下载证书文件吗?(IV型背夹)" },
				{ ".crt.sgn", "05", "更新证书文件", "您确定更新证书文件吗?(IV型背夹)" },
				{ ".1", "03", "更新api", "您确定更新api吗?(IV型背夹)" },
		};
	}
}
