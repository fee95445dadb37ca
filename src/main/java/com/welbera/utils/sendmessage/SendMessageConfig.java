package com.welbera.utils.sendmessage;

/**
 * 发送并接收报文实体配置类
 */
public class SendMessageConfig {

    /** 是否启用时间统计, 即发送并接收包一共用时多少 */
    public boolean enableStatisticsTime = false;

    /** 接收到数据后发现包不完整的话, 是否返回错误报文 */
    public boolean enableAutoReturnErrorACKPackage = true;

    /** 是否等待后续包超时 */
    public boolean hasWaitFollowUpDataTimeout = true;

    /** 接收报文成功监听器 */
    private PackageDataListener listener;

    /**
     * 构造器
     */
    public SendMessageConfig() {
    }

    /**
     * 构造器
     * @param listener 接收报文成功监听器
     */
    public SendMessageConfig(PackageDataListener listener) {
        // The listener may be null here; the no-argument constructor leaves it null too.
        this.listener = listener;
    }

    /**
     * 设置接收报文成功监听器
     * @param listener 接收报文成功监听器
     */
    public void setListener(PackageDataListener listener) {
        this.listener = listener;
    }
    /**
     * 获得接收报文成功监听器
     */
    public PackageDataListener getListener() {
        return listener;
    }
}
