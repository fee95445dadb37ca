package com.melvitix.jsunion.common.peripheral;

/**
 * Selects how an ID card read is driven. AUTO is the default mode.
 */
public enum IdCardReadModule {
    //默认
    AUTO,

    /**
     * 无接触寻卡
     */
    NONCONTACT,

    /**
     * 吸卡
     */
    INHALATION,

    /**
     * 退卡
     */
    RETURN_CARD,

    /**
     * 读卡器上电
     */
    POWER_ON,

    /**
     * 读取卡信息
     */
    GET_INFO,

    /**
     * 设置扫描时间
     */
    SCAN,


    /**
     * 读取余额上送操作
     */
    BALANCE;
}
