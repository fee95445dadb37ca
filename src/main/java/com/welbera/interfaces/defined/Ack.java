package com.welbera.interfaces.defined;

/**
 * 收发命令 错误代码定义
 */

public interface Ack {

    /**
     * 操作成功
     */
    public static final int OK = 0x11;

    /**
     * 操作等待超时
     */
    public static final int TIMEOUT = 0x12;

    /**
     * 操作被取消
     */
    public static final int CANCEL = 0x13;

    /**
     * 解析失败
     */
    public static final int PARSE_ERROR = 0x14;

    /**
     * 未找到命令
     */
    public static final int COMMAND_ERROR = 0x15;

    /**
     * 内存申请失败
     */
    public static final int MALLOC_ERROR = 0x16;

    /**
     * 取消输密码
     */
    public static final int CANCEL_PAD_RET = 0x17;
    /**
     * 插卡失败
     */
    public static final int CARD_ERROR = 0x18;

    /**
     * 分散密钥失败
     */
    public static final int DISPERSEWKEY_ERR = 0x19;

    /**
     * 密码长度异常
     */
    public static final int PINLEN_ERR = 0x20;

    /**
     * RSA公钥失败
     */
    public static final int RSAPUBLICKEY_ERR = 0x21;

    /**
     * 写IC卡失败
     */
    public static final int WRITEIC_ERROR = 0x22;

    /**
     * 双sm2密钥对获取失败
     */
    public static final int GETSM2KEYPAIR_ERROR = 0x23;
    /**
     * sm2公钥设备初始化失败
     */
    public static final int SETSM2PUBLICKEY_ERROR = 0x24;
    /**
     * sm2获取密文密码失败
     */
    public static final int GETSM2PINBLOCK_ERROR = 0x25;

    /**
     * 未设置sm2公钥
     */
    public static final int NOSM2PUBLICKKEY_ERROR = 0x26;

    /**
     * 脚本执行失败
     */
    public static final int EXE_SCRIPT_ERROR = 0x27;


    /**
     * IC卡读取失败
     */
    public static final int IC_READ_ERROR = 0x28;


    /**
     * sm2私钥激活密钥错误
     */
    public static final int SM2PRIVATEKEY_ERROR = 0x29;


    /**
     * sm4获取密文密码失败
     */
    public static final int GETSM4PINBLOCK_ERROR = 0x30;
    /**
     * 散度因子获取失败
     */
    public static final int GETMAINKEY_ERROR = 0x31;

    /**
     * 获取rsa密钥异常
     */
    public static final int GETRSAKEYPAIR_ERROR = 0x32;

    /**
     * sm4主密钥参数缺少,或者异常
     */
    public static final int SM4MAINKEY_ERROR = 0x33;

    /**
     * 验证失败
     */
    public static final int VERIFY_ERROR = 0x35;

    /**
     * 工作密钥未激活
     */
    public static final int NO3DESWORKKEY = 0x40;

    /**
     * MAC密钥错误
     */
    public static final int MACKEY_ERROR = 0x41;

    /**
     * 操作失败
     */
    public static final int ACTIONFAIL = 0x42;

    /**
     * 分隔符
     */
    public static final int SEPARATOR_FALG = 0x43;

    /**
     * 失败标记符
     */
    public static final int NEGATIVE = 0x44;


}
