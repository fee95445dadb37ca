/*
 * Sends text to a Bluetooth printer over an RFCOMM socket and reports the outcome through an
 * optional Handler using PrintStates codes. One shared instance holds the socket and output
 * stream. startPrint starts a PrintThread that, under the instance lock, connects to the stored
 * MAC address or to a bonded device found by name, writes the text, then closes the link. A
 * non-null mOutStream marks an open link, and disconnect clears both fields so the next job
 * reconnects.
 */
package com.welbera.printer;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

/**
 * 该类用于实现蓝牙打印机功能
 * */
public class BluetoothPrinter {
	
	/**
	 * The first getBluetoothPrinter call creates this instance and it is never replaced, so later
	 * calls keep the first Context and Handler.
	 */
	private static BluetoothPrinter mBluetoothPrinter;
	private static final UUID CUSTOM_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); 
	private BluetoothSocket mBTHSocket=null; 
	private OutputStream mOutStream=null;	
	private BluetoothAdapter mBluetoothAdapter ;
	private Handler mhandler;
	private Context context;
	private String macAdress;
	
	
	private BluetoothPrinter(Context context,Handler handler){
		this.context=context;
		this.mhandler=handler;
	}
	
	private BluetoothPrinter(Context context,String macAdress,Handler handler){
		this.context=context;
		this.macAdress=macAdress;
		this.mhandler=handler;
	}
	
	public static BluetoothPrinter getBluetoothPrinter(Context context,Handler handler){
		if(mBluetoothPrinter==null){
			mBluetoothPrinter=new BluetoothPrinter(context,handler);
			return mBluetoothPrinter;
		}else{
			return mBluetoothPrinter;
		}
		
	}
	public static BluetoothPrinter getBluetoothPrinter(Context context, String macAddress,Handler handler) {
		if(mBluetoothPrinter==null){
			mBluetoothPrinter=new BluetoothPrinter(context,macAddress,handler);
			return mBluetoothPrinter;
		}else{
			// An existing instance only has its MAC address replaced; the handler passed here is
			// ignored.
			mBluetoothPrinter.setMacAddress(macAddress);
			return mBluetoothPrinter;
		}
	}
	
	private void setMacAddress(String macAddress){
		this.macAdress=macAddress;
	}

	@SuppressLint("NewApi") 
	public synchronized boolean openBlue(String exposedMACAddress) { 
		
		
		// A non-null stream means a link is already open, so it is reused even if
		// exposedMACAddress names another device.
		if (mOutStream != null) {
			return true;
		}

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		if (!mBluetoothAdapter.isEnabled()) {
			return false;
		}

		// A malformed address is rejected here, before getRemoteDevice can throw on it.
		if (!BluetoothAdapter.checkBluetoothAddress(exposedMACAddress)) {
			return false;
		}

		BluetoothDevice prtDev = null;

		try { 
			prtDev = mBluetoothAdapter.getRemoteDevice(exposedMACAddress); // may
																			// throw
																			// an
																			// exception
			int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
			// Build.VERSION.SDK is a numeric string; for example "10" parses to 10 and selects the
			// insecure socket, which connects without requiring authentication.
			if (sdkVersion>=10)
				mBTHSocket=prtDev.createInsecureRfcommSocketToServiceRecord(CUSTOM_UUID);
			else
				mBTHSocket = prtDev.createRfcommSocketToServiceRecord(CUSTOM_UUID);

			mBTHSocket.connect(); 
			mOutStream = mBTHSocket.getOutputStream(); 
			if (mOutStream == null) {
				return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// This closes any half-opened socket and clears both fields so a later call starts
			// over.
			disconnect();
		}

		return false;
		
	}
	
	
	@SuppressLint("NewApi") 
	public synchronized boolean openBlue() { 
		
		String PrintBlueName="VMP02-B"; //打印机的蓝牙名称
		if (mOutStream != null) {
			return true;
		}

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice prtDev = null;
		
		// 获取已绑定过的设备
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

        // With no bonded devices at all, no printer can be matched.
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                // The name match is exact and case-sensitive, the first bonded device with that
                // name is used, and a null device name does not match.
                if(PrintBlueName.equals(device.getName())){
                    prtDev = device;
                    break;
                }
            }
        }
        else
		{
			return false;
        }

		// 未找到已配对的打印机
		if (prtDev == null) {
			return false;
		}

		try { 
			if (!mBluetoothAdapter.isEnabled()) {
				mBluetoothAdapter.enable();//打开蓝牙
			}
			int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
			if (sdkVersion>=10)
				mBTHSocket=prtDev.createInsecureRfcommSocketToServiceRecord(CUSTOM_UUID);
			else
				mBTHSocket = prtDev.createRfcommSocketToServiceRecord(CUSTOM_UUID);

			mBTHSocket.connect(); 
			mOutStream = mBTHSocket.getOutputStream(); 
			if (mOutStream == null) {
				return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			disconnect();
		}

		return false;
		
	}
	
	
	public void disconnect() 
	{ 
		try { 
			if (mOutStream != null) 
				mOutStream.close(); 
			if (mBTHSocket != null) 
				mBTHSocket.close(); 
		} catch (IOException e) { 
		} 
		// The fields are cleared even when close throws, because openBlue treats a non-null stream
		// as connected.
		mBTHSocket = null;
		mOutStream = null;
	} 

	
	public void startPrint(String Data){
		// Three newlines are appended, so "A" is sent as "A\n\n\n".
		new PrintThread(Data+"\n\n\n").start();
	}


	
	class PrintThread extends Thread{
		String Data;
		public PrintThread(String Data){
			this.Data=Data;
		}
		public void run(){
			boolean b = false;
			// One job at a time opens, prints and disconnects, so a job started close after
			// another does not write to the link the other one has just closed.
			synchronized (BluetoothPrinter.this) {
				// A MAC set through the three-argument factory takes precedence over the search by
				// name.
				if(macAdress!=null){
					b = openBlue(macAdress);
				}else{
					b = openBlue();
				}
				if (b) {
					sendData(Data);
				} else {
					// Without a handler the failed connection is not reported.
					if(mhandler!=null){
						disconnect();
						Message msg = mhandler.obtainMessage();
						msg.what =PrintStates.CONNECT_FAILED;
						mhandler.sendMessage(msg);
					}
				}
			}
		}
		
	}

	

	/**
	 * This needs an open stream. If it is null, the resulting exception is caught and reported as
	 * PRINT_FAILED.
	 * @return whether the data was written
	 */
	public synchronized boolean sendData(String data) { 
		Log.e("printprint", "开始打印。。。。。");
		boolean b = true;
		try { 
			// GBK encodes Chinese characters as two bytes each and ASCII as one byte.
			byte[] bytes = data.getBytes("gbk");
			mOutStream.write(bytes, 0, bytes.length);	
			// The one-second pause happens while the lock is held, so each queued job waits at
			// least that long.
			Thread.sleep(1000);
			mOutStream.flush();
		} catch (Exception e1) { 
			Log.e("printprint", "失败。。。。。");
			b = false;
			// The broken link is closed with or without a handler, so the next job reconnects.
			disconnect();
			if(mhandler!=null){
				Message msg = mhandler.obtainMessage();
				msg.what =PrintStates.PRINT_FAILED;
				mhandler.sendMessage(msg);
			}
		}   
		// Success is reported and the link closed only when a handler exists; otherwise the stream
		// stays open and the next openBlue returns true at once.
		if(b && mhandler!=null){
			Message msg = mhandler.obtainMessage();
			msg.what =PrintStates.PRINT_SUCCESS;
			disconnect();
			Log.e("printprint", "成功。。。。。");
			mhandler.sendMessage(msg);
		}
		return b;
	} 


}
