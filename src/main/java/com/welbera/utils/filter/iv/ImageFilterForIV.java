/*
 * Treats .bmp, .png, .jpg and .jpeg files as IV-type images, giving all four the same type code 06
 * and the same alert texts.
 */
package com.welbera.utils.filter.iv;

import com.welbera.utils.filter.FileFilter;

public class ImageFilterForIV extends FileFilter {

	public ImageFilterForIV() {
		fileFilterArray = new String[][] {
				{ ".bmp", "06", "显示二维码", "您确定导入图片吗?(IV型背夹)" },
				{ ".png", "06", "显示二维码", "您确定导入图片吗?(IV型背夹)" },
				{ ".jpg", "06", "显示二维码", "您确定导入图片吗?(IV型背夹)" },
				{ ".jpeg", "06", "显示二维码", "您确定导入图片吗?(IV型背夹)" }
		};
	}

}
