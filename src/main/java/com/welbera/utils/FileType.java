package com.welbera.utils;

/**
 * 文件类型
 */
public class FileType {

    /**
     * APP 文件类型
     */
    public static final String APP_PROGRAM_UPDATE_FILE = "01";

    /**
     * CA 证书分发文件类型
     */
    public static final String CERTIFICATE_DOWNLOAD_FILE = "02";

    /**
     * 字库 文件类型
     */
    public static final String FONT_DOWNLOAD_FILE = "03";

    /**
     * ISP 文件类型
     */
    public static final String ISP_DOWNLOAD_FILE = "04";

    /**
     * CA 证书更新文件类型
     */
    public static final String CERTIFICATE_UPDATE_FILE = "05";
}
