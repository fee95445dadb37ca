package com.welbera.utils.sendmessage;

/**
 * 接收各种平台报文回馈的监听器
 */
public abstract class PackageDataListener{

    /** 错误码:等待后续包超时,即没有收到下一包数据而导致结束 */
    public static final int ERROR_WAIT_FOLLOW_UP_DATA_TIMEOUT = 1;

    /**
     * 接收完所有数据后的回调
     * @param data 接收到的数据
     * @param length 接收到的长度
     * @return 传递到消息的对象
     * @throws Exception
     */
    public abstract Object callback(byte[] data, int length) throws Exception;

    /**
     * 当接收错误时回调
     * @param errorCode 错误码
     * @return 传递到消息的对象
     */
    public Object errorCallback(int errorCode){return null;};

}
