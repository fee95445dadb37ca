package com.pelleza.cardpad.device;

import android.content.Context;

import org.json.JSONObject;

/**
 * 外设接口，定义了和外设交互的接口。
 */
public interface MitPeripheralEquipment {

	/**
	 * 连接设备
	 * @param context 主线程上下文
	 * @param name  设备名称（已配对的蓝牙设备名），传null时使用默认连接
	 * @return  int 0 成功，-1 失败
	 */
	public int connectDevice(Context context, String name);
	
	/**
	 * 断开设备
	 * @return int 0 成功，-1 失败
	 */
	public int disconnectDevice();
	/**
	 * 获取卡片信息
	 * @param callBack 异步callback对象 ，见CilpRetrunListener定义。
	 */
	public void getICCardInfo(CilpRetrunListener callBack);
	
	/**
	 * 获取55域
	 * @param callBack 异步callback对象 ，见CilpRetrunListener定义。
	 */
	public void get55fieldInfo(int cardtype, CilpRetrunListener callBack);
	
	/**
	 * ARPC处理
	 * @param callBack 异步callback对象 ，见CilpRetrunListener定义。
	 */
	public void execARPCScript(int cardtype,String APDU,String trAppData,CilpRetrunListener callBack);
	
	/**
	 * 获取卡片信息
	 * @param callBack 异步callback对象 ，见CilpRetrunListener定义
	 */
	public void getRFCardInfo(CilpRetrunListener callBack);
	
	/**
	 * 获取磁条卡信息
	 * @param callBack 异步callback对象 ，见CilpRetrunListener定义
	 */
	public void getMagCardInfo(CilpRetrunListener callBack);
	
	/**
	 * 获取身份证信息
	 * @param callBack 异步callback对象 ，见CilpRetrunListener定义
	 */
	public void getIDCardInfo(String IDPhotoPath, CilpRetrunListener callBack);
	
	/**
	 * 获取高拍仪返回的图片
	 * @param picture 拍摄完成后拍摄图片存放的路径。 
	 * @param callBack 异步callback对象 ，见CilpRetrunListener定义。
	 */
	public void getHWScreen(String picture, CilpRetrunListener callBack);
	
	
	/**
	 * 安全键盘敏感数据加密输入数据
	 * @param callBack 异步callback对象， 见CilpRetrunListener定义。
	 */
	public void getPasswd(int type, String cardNo,CilpRetrunListener callBack);
	
	/**
	 * 获取指纹识别信息
	 * @param callBack 异步callback对象 ，见CilpRetrunListener定义
	 */
	public void getFingerprint(CilpRetrunListener callBack);
	
	/**
	 * 写入密钥信息
	 * @param type 0：写入主密钥   1：写入工作密钥
	 */
	
	public int fillKey(int type, String key);
	
	/**
	 * 获取设备内部唯一UDID
	 */
	public void getUDID(CilpRetrunListener callBack);
	/**
	 * 异步回调，把操作结果反馈给调用者。
	 */
	public interface CilpRetrunListener {
		
		/**
		 * Receives the assembled result object; the driver calls exactly one of onSuccess or
		 * onFailure per completed task.
		 */
		public void onSuccess(JSONObject retObj);
				
		/**
		 * Receives an object whose "MSG" entry holds a readable error text, or whatever fields
		 * were already filled when parsing failed.
		 */
		public void onFailure(JSONObject retObj);
		
	}
		
}
