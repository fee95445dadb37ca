/*
 * Suffix table for II-type update files, each mapped to a type code from 01 to 05 and a
 * confirmation title and message; ".bin.sgn" and ".bin" never collide because matching is by
 * ends-with.
 */
package com.welbera.utils.filter.ii;

import com.welbera.utils.filter.FileFilter;

public class UpdateProgramFileFilterForII extends FileFilter {

	public UpdateProgramFileFilterForII() {
		fileFilterArray = new String[][] {
				{ ".bin.sgn", "01", "APP应用程序文件更新", "您确定更新APP应用程序文件吗?(II型背夹)" },
				{ ".crt", "02", "下载证书文件", "您确定下载证书文件吗?(II型背夹)" },
				{ ".dot", "03", "下载字库文件", "您确定下载字库文件吗?(II型背夹)" },
				{ ".bin", "04", "更新ISP引导程序文件", "您确定更新ISP引导程序文件吗?(II型背夹)" },
				{ ".crt.sgn", "05", "更新证书文件", "您确定更新证书文件吗?(II型背夹)" }
		};
	}

}
