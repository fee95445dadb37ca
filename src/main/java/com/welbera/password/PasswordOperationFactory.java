/*
 * Maps a product flag to a keypad operation object. Only VI218 yields one, the BlueToothPassword
 * instance; any other flag gives null.
 */
package com.welbera.password;

import android.content.Context;

import com.welbera.interfaces.implement.BlueToothPassword;

public class PasswordOperationFactory {
	
	public static final int VI218=0x01;

	/**
	 * <p>Description: 返回相应产品号的密码键盘操作类 </p>
	 * @return BluetoothPasswordOperation
	 */
	public static BluetoothPasswordOperation createOpration(Context context,int flag)
	{
		BluetoothPasswordOperation bluetoothPasswordOperation=null;
		
		switch (flag) {
		case VI218:
			bluetoothPasswordOperation = BlueToothPassword.getInstance(context);

			break;
			
		default:
			break;
		}
		return bluetoothPasswordOperation;
	}
}
