package com.welbera.password;

import com.melvitix.jsunion.common.peripheral.Task;

/**
 * 密码键盘接口
 *
 */

public interface BluetoothPasswordOperation {



	/**
	 * 关闭密码键盘
	 *
	 * @return boolean
	 */
	public boolean stopdevice();

	/**
	 * 打开密码键盘
	 *
	 * @return boolean
	 */
	public boolean openBlue();

	/**
	 * 链接密码键盘
	 *
	 * @param bluetoothAddress
	 *            String 蓝牙地址
	 * @return boolean
	 */
	public boolean openBlue(String bluetoothAddress);

	/**
	 * 检测密码键盘状态
	 *
	 * @return String 设备是否正常
	 */
	public String check();

	/**
	 * 切换国密模式或默认模式
	 *
	 * @param cardNo
	 *            String 主账号
	 * @param status
	 *            Task 回调
	 * @return String
	 *
	 */
	public String getBlueActNo(String cardNo, Task status);

	/**
	 * 获取默认国际模式
	 *
	 * @param days
	 * @return String
	 */
	public String getpwd(String days);

	/**
	 * 获取密文密码
	 *
	 * @param days
	 * @return String
	 */
	public String getEncreptPwd(String days);

	/**
	 * 获取密文密码
	 * @param days
	 * @return
	 */
	public String getTrackEncreptPwd(String days);
	/**
	 * 注入工作密钥
	 *
	 * @param bb
	 *            byte[] 工作密钥
	 * @return String
	 *
	 */
	public String updateWorkKey(byte[] bb );

	/**
	 * 撤消操作
	 *
	 * @return boolean
	 */
	public boolean cancerCommd();

	/**
	 * 判断蓝牙密码键盘设备是否连接
	 *
	 * @return boolean
	 */
	public boolean isConnect();

	/**
	 * 写主秘钥
	 *
	 * @param b
	 * @return
	 */
	public String writeMainKey(byte[] b);

	/**
	 * 获取加密主秘钥
	 *
	 * @param cardNo
	 * @return
	 */
	public String getEncryptMainKey(String cardNo);

	/**
	 * 获取RSA密钥密码
	 *
	 * @param cardNo
	 * @return
	 */
	public String getRSAPwd(String cardNo);

	/**
	 * 写入RSA公钥
	 * @param publicKey
	 * @param verKey
	 * @return
	 */
	public String writeRSAPublicKey(String publicKey, String verKey);

	/**
	 * 获取RSA标志位
	 * @return
	 */
	public String getRSAFlag();

	/**
	 * 更新主秘钥
	 * @param src 外层公钥
	 * @param dest 内层公钥
	 *
	 * @return
	 */
	public String updateMainKey(String src,String dest);

	/**
	 * 获取校验值
	 * @return
	 */
	public String getCheckValue();

	/**
	 * 设置sm2公钥
	 * @param publicKey
	 * @return
	 */
	public String writeSM2PublicKey(String publicKey);

	/**
	 * 免密模式
	 * @param source
	 * @return
	 */
	public String getSM2Pwd(String source);

	/**
	 * Undocumented.
	 */
	public String getPublickeySM2(String source);

	/**
	 * 写入sm4主工作密钥
	 * @param source
	 * @return
	 */
	public String writeMainkeySM4(String source);

	public String writeWorkkeySM4(String source);

	public String getPwdSM4(String source);

	public String getMainKey();

	public String getEncryptString3Des(String str);

}
