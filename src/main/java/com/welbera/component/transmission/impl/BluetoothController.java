/*
 * Manages one RFCOMM Bluetooth link, opened either as a client to a bonded device (startConnect)
 * or as a server (waitConnect), and exchanges instruction packets over its streams. On connect it
 * first queries the device's encryption and app version through sendMessage, then compares that
 * version with minimums read from an asset XML. A sendMessage call clears stale input, writes the
 * encrypted packet and polls the input stream, splitting frames via the instruction; a
 * TimeOutThread sets a shared flag that the receive loop polls. connectSync guards the connected
 * flag, the streams and connectInfo, and stopConnect tears them all down. The retransmission path
 * gathers multi-packet replies into AllData and re-requests missing packets round by round.
 */
package com.welbera.component.transmission.impl;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.welbera.component.transmission.define.ConfigOfUpdateDeviceProgram;
import com.welbera.component.transmission.define.ConnectController;
import com.welbera.component.transmission.define.ConnectInfo;
import com.welbera.component.transmission.define.Device;
import com.welbera.component.transmission.define.Instruction;
import com.welbera.component.transmission.exception.InstructionException;
import com.welbera.component.transmission.exception.MustUpdateDeviceProgramException;
import com.welbera.component.transmission.exception.TransmissionException;
import com.welbera.component.transmission.impl.encryptanddecrypt.EncryptAndDecryptFactory;
import com.welbera.component.transmission.impl.encryptanddecrypt.EncryptAndDecryptForUnencrypted;
import com.welbera.component.transmission.impl.instruction.InstructionFactory;
import com.welbera.component.transmission.util.ByteUtil;
import com.welbera.component.transmission.util.DeviceDependency;
import com.welbera.component.transmission.util.ExceptionSerialNumUtil;
import com.welbera.component.transmission.util.IntUtil;
import com.welbera.component.transmission.util.LogUtil;
import com.welbera.component.transmission.util.PackageDataListener;
import com.welbera.component.transmission.util.PathUtil;
import com.welbera.component.transmission.util.SendMessageConfig;
import com.welbera.component.transmission.util.StateUtil;
import com.welbera.component.transmission.util.StatisticsTimer;
import com.welbera.component.transmission.util.VersionUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 蓝牙连接控制器
 *
 */

public class BluetoothController implements ConnectController {
	
	/**
	 * 超时阈值 只支持秒为要位
	 */
	private static final int TIMEOUT_VALUE = 20;
	
	private static final String TAG = BluetoothController.class.getSimpleName();
	/**
	 * Written only through setConnect, which also mirrors it into StateUtil; every send, receive
	 * and cleaning step checks it inside connectSync.
	 */
	private boolean isConnect = false;
	/**
	 * Lock shared by connect, stop, send, receive and input cleaning so the streams are not closed
	 * or replaced mid read or write. startConnect holds it while sending its own queries, which
	 * re-enter it on the same thread.
	 */
	private Object connectSync = new Object();

	/**
	 * Set by startConnect or waitConnect; closed and nulled by stopConnect.
	 */
	private BluetoothSocket mBluetoothSocket;
	/**
	 * Non-null only while registered: regist creates it once and stopConnect unregisters and
	 * clears it.
	 */
	private BlueToothReceiver blueToothReceiver;
	/**
	 * 读数据通道
	 */
	private InputStream mInputStream;
	/**
	 * 写数据通道
	 */
	private OutputStream mOutputStream;
	/**
	 * 收发是否正在被取消
	 */
	private boolean isCancel;
	/**
	 * Inside startConnect this constant is shadowed by the parameter of the same name.
	 */
	private static final boolean isAutoJudgeAndUpdate = true;
	/**
	 * Holds the device, socket, streams, encryption scheme and device version of the current link,
	 * and is null when disconnected. Instructions get it through setConnectInfo before packing.
	 */
	private ConnectInfo connectInfo;
	/**
	 * 用于监听广播和读取配置文件
	 */
	private Context context;
	public String errMsg = "";
	/**
	 * 是否超时了
	 */
	private boolean isTimeout = false;
	/**
	 * At most one timer runs at a time, because startDownTimer stops any previous one before
	 * creating the next.
	 */
	private TimeOutThread mTimeOutThread;
	/**
	 * 是否能得知连接断开（需要context注册广播）
	 */
	private boolean isCanKnowConnectionStop;
	/**
	 * True only while sendMessage or sendMessageSupportRetransmission runs; their finally blocks
	 * reset it.
	 */
	private boolean isRunning = false;
	
	/**
	 * With a null context no disconnect receiver is registered, and
	 * readConfigOfUpdateDeviceProgram throws when it runs.
	 */
	public BluetoothController(Context context){
		this.context = context;
		if (context == null){
			isCanKnowConnectionStop = false;
		}else{
			isCanKnowConnectionStop = true;
		}
	}

	/**
	 * Counts whole seconds in 1000 ms sleeps and sets the controller's isTimeout once timeout + 3
	 * seconds pass; receiveMessageExec polls that flag. Example: a timeout of 5 trips after about
	 * 8 seconds. stopRun plus interrupt ends it without setting the flag.
	 */
	class TimeOutThread extends Thread {
		int timeout;
		boolean isStop = false;

		/**
		 * Leaves timeout at 0, so this thread would trip after about 3 seconds.
		 */
		public TimeOutThread() {
			super();
		}

		public TimeOutThread(Integer timeout) {
			super();
			// A null timeout, as from getDeviceAppVersion, falls back to 20 seconds, so the flag
			// trips after about 23.
			if (timeout == null) {
				this.timeout = getDefaultTimeout();
			} else {
				this.timeout = timeout;
			}
		}

		public void stopRun() {
			this.isStop = true;
		}

		@Override
		public void run() {
			int elapsedSeconds = 0;
			try {
				while (true) {
					// isStop is read only before each sleep, not after it, so stopDownTimer must
					// also interrupt the sleep; otherwise a stopped timer could still wake up and
					// set isTimeout.
					if (isStop) {
						return;
					}
					Thread.sleep(1000);
					elapsedSeconds++;
					// Trips at timeout + 3 elapsed seconds, never at exactly timeout.
					if (elapsedSeconds >= (timeout + 3)) {
						isTimeout = true;
						return;
					}
				}
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * 返回默认超时时间，单位秒
	 * 
	 * @return 默认超时时间，单位秒
	 */
	@Override
	public int getDefaultTimeout() {
		return TIMEOUT_VALUE;
	}

	@Override
	public void startTask() {
		// Clears the flag set by cancelTask; until this runs, sends that do not ignore cancel, and
		// every receive, throw at once.
		isCancel = false;
	}
	
	@Override
	public boolean startConnect() throws TransmissionException {
		// Connects with the firmware version check enabled.
		return startConnect(true);
	}

	@Override
	public boolean startConnect(boolean isAutoJudgeAndUpdate)
			throws TransmissionException {
		// Held for the whole connect, including the encryption and version queries, so other
		// threads can neither send nor stop until setup ends.
		synchronized (connectSync) {
			try {
				// An existing link is reused; the version check reruns only if no earlier check
				// has cleared it since the last disconnect.
				if (isConnect()) {
					if (isAutoJudgeAndUpdate && !notNeedUpdateDeviceProgram) {
						autoJudgeAndUpdate(getDevice(), connectInfo.getDeviceAppVersion());
					}
					return true;
				}
				LogUtil.i(TAG, "开始连接");
				
				// The receiver lets an ACL disconnect of this device tear the link down; without a
				// context the loss is noticed only when a read or write fails.
				if (context != null) {
					regist(context);
				}

				BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				Set<BluetoothDevice> mBluetoothDevices = mBluetoothAdapter.getBondedDevices();
				// Only already bonded devices are considered; no discovery is done.
				if (mBluetoothDevices.size() <= 0) {
					throw new TransmissionException("未匹配任何蓝牙设备", null);
				}
				Device device = null;
				BluetoothDevice remoteDevice = null;
				// Stops at the first bonded device whose name BluetoothSupportDevice maps to a
				// Device, so when several match the iteration order of the bonded set decides.
				for (Iterator<BluetoothDevice> iter = mBluetoothDevices
						.iterator(); iter.hasNext();) {
					// 取第一个支持的设备
					remoteDevice = iter.next();
					if (remoteDevice == null) {
						continue;
					}
					// 获取设备类型
					device = BluetoothSupportDevice.getSupportDevice(remoteDevice.getName());
					if (device != null) {
						break;
					}
				}
				
				if (device == null) {
					throw new TransmissionException("未在匹配列表中找到背夹设备", null);
				}

				// enable() only requests the adapter to turn on and returns before it is on, so
				// the connect attempts below can still fail while it starts.
				if (!mBluetoothAdapter.isEnabled()) {
					mBluetoothAdapter.enable();
				}

				// Three socket choices decided by DeviceDependency: the hidden
				// createInsecureRfcommSocket reached by reflection on fixed RFCOMM channel 6, a
				// secure socket found by SDP lookup of CUSTOM_UUID, or an insecure one found the
				// same way.
				if (DeviceDependency.shouldUseFixChannel()) {
					LogUtil.i(TAG, Build.VERSION.RELEASE + "=="+ Build.MANUFACTURER);
					Method m = remoteDevice.getClass().getMethod("createInsecureRfcommSocket", new Class[] { int.class });
					mBluetoothSocket = (BluetoothSocket) m.invoke(remoteDevice, 6);
				}else if (DeviceDependency.shouldUseSecure()) {
					LogUtil.i(TAG, Build.VERSION.RELEASE + "=="+ Build.MANUFACTURER + "==="+ Build.MODEL);
					mBluetoothSocket = remoteDevice.createRfcommSocketToServiceRecord(CUSTOM_UUID);
				} else {
					LogUtil.i(TAG, Build.VERSION.RELEASE + "=="+ Build.MANUFACTURER + "===" + Build.MODEL);
					mBluetoothSocket = remoteDevice.createInsecureRfcommSocketToServiceRecord(CUSTOM_UUID);
				}

				// Two attempts in all with a 300 ms pause after each failure. reTry reaches 2 only
				// when both fail, because a success breaks before the increment.
				int reTry = 0;
				for (; reTry < 2; reTry++) {
					try {
						mBluetoothSocket.connect();
						break;
					} catch (Exception e) {
						LogUtil.e(" BTSoc.connect()---->Exception", e.toString() + "");
						Thread.sleep(300);
					}
				}

				// The caller gets false, not an exception, when both attempts fail.
				if (reTry >= 2) {
					// the socket and the receiver go with the failed attempt
					stopConnect();
					return false;
				}

				mInputStream = mBluetoothSocket.getInputStream();
				mOutputStream = mBluetoothSocket.getOutputStream();
				
				// Any type other than VI218 is recorded in StateUtil as VI528.
				if (device.getDeviceTpye() == BluetoothSupportDevice.DEVICE_TYPE_VI218) {
					StateUtil.currentConenctDeviceIsVi218();
				} else {
					StateUtil.currentConenctDeviceIsVi528();
				}
				// Must be marked connected before the queries below, since
				// sendMessageNotWaitReceiveExec refuses to send otherwise.
				setConnect(true);
				
				// connectInfo must also exist before the queries, because getNewInstruction and
				// the packing step hand it to each instruction.
				connectInfo = new BluetoothConnectInfo(device,
						remoteDevice, mBluetoothSocket, mInputStream,
						mOutputStream);

				// Starts unencrypted, so the IS_ENCRYPT query is sent in plain form; the device's
				// own scheme replaces it only when that query answers true.
				connectInfo.setEncryptAndDecrypt(EncryptAndDecryptFactory.getNewInstruction(
								EncryptAndDecryptForUnencrypted.class));

				// 自动判断设备是否支持加密,如支持则设置加密方式
				if (isDeviceEncrypt(device)) {
					connectInfo.setEncryptAndDecrypt(EncryptAndDecryptFactory.getNewInstruction(
									device.getEncryptAndDecryptClass()));
				}

				// Sent with the scheme chosen above. It yields null when the device's instruction
				// set has no version command, and the version check is then skipped.
				connectInfo.setDeviceAppVersion(getDeviceAppVersion(device));
				final int[] deviceVersion = connectInfo.getDeviceAppVersion();
				// test
				LogUtil.i("namePrefix", device.getDeviceNamePrefix());
				LogUtil.i("instruction", device.getInstructionClass().getSimpleName());
				LogUtil.i("version", deviceVersion == null ? "null" : VersionUtil.toString(deviceVersion));

				// This is the parameter, not the static constant; the reconnect in the send path
				// passes false and skips the check.
				if (isAutoJudgeAndUpdate) {
					autoJudgeAndUpdate(device, deviceVersion);
				}
				LogUtil.i("connect", "..........连接成功..............");
				return true;
			} catch (TransmissionException e) {
				LogUtil.i(TAG, "发生TransmissionException 停止连接");
				stopConnect();
				throw e;
			} catch (MustUpdateDeviceProgramException e) {
				LogUtil.e(TAG, "设备必须升级");
				throw e;
			} catch (Exception e) {
				LogUtil.i(TAG, "发生Exception 停止连接");
				e.printStackTrace();
				stopConnect();
				throw new TransmissionException("建立连接时发生异常", null);
			} 
		}
	}

	@Override
	public Object sendMessage(Instruction instruction,
			Integer timeout, SendMessageConfig sendMessageConfig)
			throws TransmissionException {
		try {
			// The timer is restarted for this call and stopped again in finally, whether the
			// exchange returns or throws.
			isRunning = true;
			// A default config is built because receiveMessageExec reads its flags with no null
			// check.
			if (sendMessageConfig == null) {
				sendMessageConfig = new SendMessageConfig();
			}
	
			stopDownTimer();
			startDownTimer(timeout);
			
			return sendMessageExec(instruction, sendMessageConfig);
		} finally {
			isRunning = false;
			stopDownTimer();
		}
	}

	@Override
	public byte[] sendMessage(Instruction instruction,
			Integer timeout) throws TransmissionException {
		// The cast relies on the default config taking the single-packet path, which returns the
		// decrypted byte[].
		return (byte[]) sendMessage(instruction, timeout, null);
	}

	/**
	 * 发送并接收一次数据包
	 * @param instruction 指令实例
	 * @return 返回解密后的指令返回数据
	 * @throws TransmissionException
	 */
	private Object sendMessageExec(Instruction instruction, 
			SendMessageConfig sendMessageConfig) throws TransmissionException {
		// Stale bytes from earlier exchanges are dropped first, so the reply parsed below belongs
		// to this instruction.
		cleanInputStream();
		sendMessageNotWaitReceiveExec(instruction, false);
		return receiveMessageExec(instruction, sendMessageConfig);
	}

	/**
	 * 发送不等待接收数据, 不超时, 可用于不关心返回结果的发送
	 * @param instruction 指令实例
	 * @param isIgnoreCancel 是否忽略取消标志继续往下执行，该参数为false时，若取消标志为真则直接停止执行
	 * @throws TransmissionException
	 */
	private void sendMessageNotWaitReceiveExec(
			Instruction instruction, boolean isIgnoreCancel)
			throws TransmissionException {
		// One reconnect is allowed. The first IOException closes the link and reconnects without
		// the version check, then the loop writes the same bytes again; a second IOException gives
		// up.
		int reSendCount = 0;
		byte[] sendDownPacket;
		
		synchronized(connectSync) {
			if (!isConnect()) {
				throw new TransmissionException("与外设连接中断,请重试!",
						ExceptionSerialNumUtil.get(3010));
			}

			// The packet is packed and encrypted once, before the loop, so a write after
			// reconnecting reuses these bytes.
			instruction.setConnectInfo(connectInfo);
			// 加密封包
			sendDownPacket = instruction
					.packEncrypt(connectInfo.getEncryptAndDecrypt());
		}

		while (true) {
			try {
				// isIgnoreCancel lets a caller push a packet out even after cancelTask.
				if (isCancel && !isIgnoreCancel) {
					LogUtil.i(TAG, "取消操作1");
					throw new TransmissionException("取消操作", null);
				}

				// Checked again under the lock because stopConnect may have run between packing
				// and writing.
				synchronized(connectSync) {
					if (!isConnect()) {
						throw new TransmissionException("与外设连接中断,请重试!",
								ExceptionSerialNumUtil.get(3001));
					}
					mOutputStream.write(sendDownPacket);
					mOutputStream.flush();
				}
				return;
			} catch (IOException e) {
				android.util.Log.i(TAG, "发送时发生IOException 停止连接");
				
				// Everything is closed first so that startConnect opens a fresh socket instead of
				// returning early on the stale connected flag.
				stopConnect();
				// 可以重新发送
				if (++reSendCount == 1) {
					LogUtil.i(TAG, "连接已断开, 尝试重连");
					// 重连
					if (!(startConnect(false))) {
						throw new TransmissionException("与外设连接中断,请重试!",
								ExceptionSerialNumUtil.get(3002));
					}
				} else {
					throw new TransmissionException("与外设连接中断,请重试!",
							ExceptionSerialNumUtil.get(3003));
				}
			}
		}
	}
	
	@Override
	public void sendMessageNotWaitReceive(Instruction instruction,
			boolean isIgnoreCancel) throws TransmissionException {
		sendMessageNotWaitReceiveExec(instruction, isIgnoreCancel);
	}

	@Override
	public boolean stopConnect() {
		LogUtil.i(TAG, "连接断开");
		synchronized(connectSync) {
			// Marked disconnected first, so a receive loop waiting for the lock fails on its
			// connected check instead of reading a closed stream.
			setConnect(false);

			if (mInputStream != null) {
				try {
					mInputStream.close();
				} catch (Exception e) {
				}
				mInputStream = null;
			}
			if (mOutputStream != null) {
				try {
					mOutputStream.close();
				} catch (Exception e) {
				}
				mOutputStream = null;
			}
			if (mBluetoothSocket != null) {
				try {
					mBluetoothSocket.close();
				} catch (Exception e) {
				}
				mBluetoothSocket = null;
			}
			if (blueToothReceiver != null) {
				try {
					if (context != null) {
						// The same context that regist used to register the receiver.
						context.unregisterReceiver(blueToothReceiver);
					}
				} catch (Exception e) {
				}
				blueToothReceiver = null;
			}

			if (connectInfo != null){
				connectInfo.clear();
				connectInfo = null;
			}
			
			notNeedUpdateDeviceProgram = false;
		}
		return true;
	}

	/**
	 * 清理缓存中原有数据
	 * @return 清理的数据长度
	 */
	private int cleanInputStream() {
		int oldData = 0;
		synchronized(connectSync) {
			if (!isConnect()) {
				return 0;
			}
			
			try {
				oldData = mInputStream.available();
				if (oldData == 0) {
					return 0;
				}
				int residualOldData = oldData;
				byte[] buffer = new byte[1024];
				while (residualOldData != 0) {
					if(residualOldData >= buffer.length) {
						mInputStream.read(buffer, 0, buffer.length);
						residualOldData = residualOldData - (buffer.length);
					} else {
						mInputStream.read(buffer, 0, residualOldData);
						residualOldData = 0;
					}
				}
				return oldData;
			} catch (IOException e) {
				Log.e("vi218", "----------清理缓存时出现异常-----------");
				e.printStackTrace();
			}
			return oldData;
		}
	}

	/**
	 * interrupt wakes the one-second sleep, so a stopped timer cannot set isTimeout during the
	 * next exchange.
	 */
	private void stopDownTimer() {
		if (mTimeOutThread != null) {
			mTimeOutThread.stopRun();
			mTimeOutThread.interrupt();
			mTimeOutThread = null;
		}
	}
	
	@Override
	public ConnectInfo getConnectInfo() {
		return connectInfo;
	}

	@Override
	public void cancelTask() {
		LogUtil.i(TAG, "cancelTask");
		// Only sets a flag. The send loop and the receive loop (every 2 ms pass) check it, and it
		// stays set until startTask.
		isCancel = true;
	}

	/**
	 * 是否已连接
	 * 
	 * @return
	 */
	@Override
	public boolean isConnect() {
		// Read without the lock; callers in this class check it inside connectSync.
		return this.isConnect;
	}

	/**
	 * 设置连接状态，并同步到StateUtil
	 */
	private void setConnect(boolean isConnect) {
		// StateUtil receives every change so that other components see the same state.
		synchronized(connectSync) {
			this.isConnect = isConnect;
			StateUtil.setConnectState(isConnect);
			LogUtil.i(TAG, "isConnect = " + isConnect);
		}
	}
	
	/**
	 * isTimeout is cleared before the new thread starts, so a flag tripped by an earlier timer
	 * does not fail this exchange.
	 */
	private void startDownTimer(Integer timeout) {
		stopDownTimer();
		isTimeout = false;
		mTimeOutThread = new TimeOutThread(timeout);
		mTimeOutThread.start();
	}
	
	@Override
	public Device getDevice() {
		// Null when disconnected, and also after waitConnect, which stores no Device.
		if (connectInfo != null) {
			return connectInfo.getDevice();
		}
		return null;
	}

	/**
	 * 不建立实际连接，假设已连接名称为name的设备，并按versionStr设置设备应用程序版本号
	 * 
	 * @param name 设备名称
	 * @param versionStr 设备应用程序版本号
	 * @throws TransmissionException
	 */
	private void assumeConnect(String name, String versionStr) throws TransmissionException {
		LogUtil.i("assumeConnect", "假设连接了设备");
		Device device = BluetoothSupportDevice.getSupportDevice(name);
		if (device == null) {
			throw new TransmissionException("假设连接时, 设备前缀名不支持", null);
		}
		
		// 设置当前连接的设备类型
		if (device.getDeviceTpye() == BluetoothSupportDevice.DEVICE_TYPE_VI218) {
			StateUtil.currentConenctDeviceIsVi218();
		} else {
			StateUtil.currentConenctDeviceIsVi528();
		}
		
		setConnect(true);
		connectInfo = new BluetoothConnectInfo(device,
				null, null, null,
				null);
		connectInfo.setEncryptAndDecrypt(EncryptAndDecryptFactory.getNewInstruction(
						EncryptAndDecryptForUnencrypted.class));
		// 版本号
		connectInfo.setDeviceAppVersion(VersionUtil.parse(versionStr));
		final int[] deviceVersion = connectInfo.getDeviceAppVersion();
		
		// test
		LogUtil.i("namePrefix", device.getDeviceNamePrefix());
		LogUtil.i("instruction", device.getInstructionClass().getSimpleName());
		LogUtil.i("version", deviceVersion == null ? "null" : VersionUtil.toString(deviceVersion));
		autoJudgeAndUpdate(device, deviceVersion);
	}

	/**
	 * 是否已读取最低版本要求
	 */
	private boolean isAlreadReadConfigOfUpdateDeviceProgram = false;
	
	/**
	 * 读取xml配置中的最低版本要求
	 * @throws TransmissionException
	 */
	public synchronized void readConfigOfUpdateDeviceProgram() throws TransmissionException {
		// A successful read or a missing file sets the flag; a failed read leaves it false, so the
		// next call tries again.
		if (isAlreadReadConfigOfUpdateDeviceProgram) {
			return;
		}
		
		try {
			if (context == null) {
				throw new TransmissionException("context为null, 打开配置文件config.xml失败", null);
			}
			// 配置保存在各控制器共用的设备表中, 重新读取前先清空
			BluetoothSupportDevice.cleanConfigOfUpdateDeviceProgram();
			AssetManager assetManager = context.getAssets();
			// A FileNotFoundException from open is how an absent config is detected.
			InputStream is = assetManager.open("updateDeviceProgram/config.xml");
			// Folder listing, used later to check that programName names an existing asset.
			List<String> filePathList = Arrays.asList(assetManager.list("updateDeviceProgram"));
			
			XmlPullParser parser = Xml.newPullParser();
	        parser.setInput(is, "UTF-8"); // 为Pull解析器设置要解析的XML数据
	        
	        int eventType = parser.getEventType();
	        ConfigOfUpdateDeviceProgram configOfUpdateDeviceProgram = null;
	        // 1-based count of <device> elements, used only in error messages.
	        int deviceIdx = 0;
	        while (eventType != XmlPullParser.END_DOCUMENT) {
	        	switch (eventType) {
	        		case XmlPullParser.START_DOCUMENT:
	        			break;
	        		case XmlPullParser.START_TAG:
	        			String name = parser.getName();
	        			// Each <device> start begins a fresh config, and one without namePrefix is
	        			// rejected at once.
	        			if ("device".equals(name)) {
	        				deviceIdx++;
	        				configOfUpdateDeviceProgram = new ConfigOfUpdateBluetoothDeviceProgram();
	        				int i = 0;
	        				for(; i < parser.getAttributeCount(); i++) {
	        					if ("namePrefix".equals(parser.getAttributeName(i))) {
	        						break;
	        					}
	        				}
	        				if (i < parser.getAttributeCount()) {
	        					configOfUpdateDeviceProgram.setNamePrefix(parser.getAttributeValue(i));
	        				} else {
	        					throw new TransmissionException("配置错误, 第" + deviceIdx + "个<device>中未找到namePrefix属性", null);
	        				}
	        			}
	        			// Child tags count only inside a <device>, and unknown ones are ignored;
	        			// nextText reads an element's text and moves the parser to its end tag.
	        			if (configOfUpdateDeviceProgram != null) {
	        				if ("minVersion".equals(name)) {
	        					try {
	        						configOfUpdateDeviceProgram.setMinVersion(VersionUtil.parse(parser.nextText()));
	        					} catch(NumberFormatException e) {
	        						e.printStackTrace();
	        						throw new TransmissionException(
	        								"配置错误, 第" + deviceIdx + "个<device>的minVersion错误", 
	        								null);
	        					}
	        				} else if ("programName".equals(name)) {
	        					configOfUpdateDeviceProgram.setProgramName(parser.nextText());
	        				} else if ("programVersion".equals(name)) {
	        					try {
	        						configOfUpdateDeviceProgram.setProgramVersion(VersionUtil.parse(parser.nextText()));
	        					} catch(NumberFormatException e) {
	        						e.printStackTrace();
	        						throw new TransmissionException("配置错误, 第" 
	        										+ deviceIdx + "个<device>的programVersion错误", 
	        								null);
	        					}
	        				}
	        			}
	        			break;
	        		case XmlPullParser.END_TAG:
	        			if ("device".equals(parser.getName())) {
	        				// Checked at </device>, in this order: known prefix, not already set
	        				// by an earlier <device> (the store was cleared above), minVersion
	        				// set, programName non-empty and in the folder, programVersion set.
	        				Device device = BluetoothSupportDevice.getSupportDevice(configOfUpdateDeviceProgram.getNamePrefix());
	        				if (device == null) {
	        					throw new TransmissionException(
	        							"配置错误, 第" + deviceIdx + "个<device>中的namePrefix不是支持的值", 
	        							null);
	        				} else if (device.getConfigOfUpdateDeviceProgram() != null) {
	        					throw new TransmissionException(
	        							"配置错误, 第" + deviceIdx + "个<device>的namePrefix重复定义", 
	        							null);
	        				} else if (configOfUpdateDeviceProgram.getMinVersion() == null) {
	        					throw new TransmissionException(
	        							"配置错误, 第" + deviceIdx + "个<device>的minVersion未定义", 
	        							null);
	        				} else if (configOfUpdateDeviceProgram.getProgramName() == null 
	        						|| configOfUpdateDeviceProgram.getProgramName().equals("")) {
	        					throw new TransmissionException(
	        							"配置错误, 第" + deviceIdx + "个<device>的programName未定义或为空", 
	        							null);
	        				} else if (!filePathList.contains(configOfUpdateDeviceProgram.getProgramName())) {
	        					throw new TransmissionException(
	        							"配置错误, 第" + deviceIdx 
	        							+ "个<device>的programName所指定的文件不在目录中", 
	        							null);
	        				} else if (configOfUpdateDeviceProgram.getProgramVersion() == null) {
	        					throw new TransmissionException(
	        							"配置错误, 第" + deviceIdx + "个<device>的programVersion未定义", 
	        							null);
	        				} else {
	        					device.setConfigOfUpdateDeviceProgram(configOfUpdateDeviceProgram);
	        					// Reset so that tags after this device are ignored until the next
	        					// <device>.
	        					configOfUpdateDeviceProgram = null;
	        				}
	        			}
	        			break;
	        	}
	        	eventType = parser.next();
	        }
	        LogUtil.i(TAG, BluetoothSupportDevice.supportDevicesToString());
	        isAlreadReadConfigOfUpdateDeviceProgram = true;
		} catch (FileNotFoundException e) {
			// A missing config counts as a finished read, so every Device keeps a null config and
			// autoJudgeAndUpdate skips the check.
			isAlreadReadConfigOfUpdateDeviceProgram = true;
			LogUtil.i(TAG, "config.xml不存在, 说明设备程序无最低版本要求");
			return;
		} catch (IOException e) {
			e.printStackTrace();
			throw new TransmissionException("配置错误, config.xml打开失败", null);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			throw new TransmissionException("配置错误, config.xml中出现语法错误", null);
		} finally {
			// Any failure clears partial configs, so a half-read file never takes part in version
			// checks.
			if(!isAlreadReadConfigOfUpdateDeviceProgram) {
				BluetoothSupportDevice.cleanConfigOfUpdateDeviceProgram();
			}
		}
	}

	/**
	 * 是否不再需要检查设备程序是否需要升级，断开连接时重置
	 */
	private Boolean notNeedUpdateDeviceProgram = false;
	/**
	 * 对设备应用程序版本号的自动判断，若低于配置的最低版本则抛出MustUpdateDeviceProgramException
	 * 
	 * @param deviceVersion
	 *            设备应用程序版本号
	 * @throws TransmissionException
	 */
	private void autoJudgeAndUpdate(Device device, final int[] deviceVersion)
			throws TransmissionException {
		// Throws on an invalid config or a null context; startConnect turns that into a
		// disconnect.
		readConfigOfUpdateDeviceProgram();
		final ConfigOfUpdateDeviceProgram configOfUpdateDeviceProgram = device.getConfigOfUpdateDeviceProgram();
		// With no config for this device or no reported version, the check is skipped and counts
		// as done until the next disconnect.
		if (configOfUpdateDeviceProgram == null || deviceVersion == null) {
			LogUtil.i(TAG, (configOfUpdateDeviceProgram == null ? "configOfUpdateDeviceProgram = null, " : "") +
					(deviceVersion == null ? "deviceVersion = null, " : "") +
					"不检查设备应用是否需要升级");
			notNeedUpdateDeviceProgram = true;
			return;
		}
		
		LogUtil.i("minVersion", VersionUtil.toString(configOfUpdateDeviceProgram.getMinVersion()));
		final int[] minVersion = configOfUpdateDeviceProgram.getMinVersion();
		// A failing check leaves notNeedUpdateDeviceProgram false, so a reused connection checks
		// again.
		if (VersionUtil.needUpdate(deviceVersion, minVersion)) {
			throw new MustUpdateDeviceProgramException(VersionUtil.toString(deviceVersion), 
					VersionUtil.toString(minVersion));
		} else {
			notNeedUpdateDeviceProgram = true;
			LogUtil.i(TAG, "设备应用不需要升级");
		}
	}
	
	@Override
	public boolean isRunning() {
		return isRunning;
	}

	@Override
	public byte[] sendMessageSupportRetransmission(Instruction instruction,
			Integer timeout, boolean hasWaitFollowUpDataTimeout)
			throws Exception {
		// Timer and isRunning work as in sendMessage, but one timer covers every retransmission
		// round.
		try {
			isRunning = true;
			stopDownTimer();
			startDownTimer(timeout);
			
			return sendMessageSupportRetransmissionExec(instruction, hasWaitFollowUpDataTimeout);
		} finally {
			isRunning = false;
			stopDownTimer();
		}
	}
	
	/**
	 * 发送数据时可以进行数据包重传
	 * @param instruction
	 * @param hasWaitFollowUpDataTimeout 是否启用等待后续数据包超时
	 * @return
	 * @throws Exception
	 */
	@SuppressLint("SdCardPath")
	private byte[] sendMessageSupportRetransmissionExec(
			final Instruction instruction, final boolean hasWaitFollowUpDataTimeout) throws Exception {
		// Times each round to log speed and loss; these figures do not affect the result.
		final StatisticsTimer statisticsTime = new StatisticsTimer("sendMessageSupportRetransmissionExec", true);
		
		// Round number. Round 1 sends the instruction itself; later rounds send
		// DATA_RETRANSMISSION naming the packets still missing.
		int sendCount = 1;
		
		Object result = null;
		// Shared by all rounds, so packets from every round collect in one store.
		final AllData allData = new AllData();
		do {
			final int retransmissionCountFinal = sendCount;
			// A new listener each round resets its first-packet flag, byte count and packet count.
			// It returns allData when the round is complete and null to keep receiving.
			PackageDataListener listener = new PackageDataListener() {
				boolean isFirstPackage = true;
				private int totalByteCount = 0;
				private int packageSum = 0;
				
				@Override
				public Object callback(byte[] msgPackage, int packageCount) throws TransmissionException {
					if (isFirstPackage) {
						isFirstPackage = false;
						statisticsTime.startTimer("本轮数据接收时间");
					}
					// An error packet ends the whole transfer with an exception.
					if (instruction.isErrorPacket(msgPackage)) {
						LogUtil.e(TAG, "表示错误的ACK");
						throw new TransmissionException(instruction.parseError(msgPackage),
								ExceptionSerialNumUtil.get(3030));
					}
					
					// Indexes are 1-based; packet n is kept in slot n - 1.
					final int packageIndex = instruction.getCurrentPackageIndex(msgPackage);
					LogUtil.i("packageIndex", packageIndex + "");
					
					// The total comes from the first packet that reports one; setSize ignores
					// 0xffff, leaving the total unknown.
					if (allData.isSizeUnknown()) {
						allData.setSize(instruction.getTotalPackageCount(msgPackage));
					}
					
					if (!allData.isSizeUnknown() && packageIndex > allData.size()) {
						Log.e("packageIndex > allData.size()错误", "packageIndex = " + packageIndex + ",allData.size() = " + allData.size());
						throw new TransmissionException("连接失败, 数据包序号错误",
								ExceptionSerialNumUtil.get(3031));
					}
					
					// A packet already held is neither stored nor counted again, so packageSum
					// counts distinct new packets this round.
					try {
						// 可以重复接收某个包
						if (allData.get(packageIndex - 1) == null) {
							// test 计算包总长度
							totalByteCount += msgPackage.length;
							++packageSum;
							
							allData.set(packageIndex - 1, instruction.unPackForRetransmission(msgPackage));
						}
					} catch (IOException e) {
						e.printStackTrace();
						throw new TransmissionException("数据接收失败",
								ExceptionSerialNumUtil.get(3032));
					}
					int size = allData.size();
					
					final Integer lostPacketCountFinal = allData.getLostPacketCount();
					// The round ends when the last packet arrives under a known total, or when
					// this round's new packets equal the count last requested. Example: total 10,
					// and packet 10 ends round 1 even with 4 lost; a round-2 request for 2 ends
					// after 2 new ones.
					if ((allData.isSizeUnknown() || packageIndex != size) && 
							(lostPacketCountFinal == null || lostPacketCountFinal != packageSum)) {
						return null;
					} 
					
					// test 计算接收时间
					Long time = statisticsTime.stopTimer("本轮数据接收时间");
					LogUtil.i("otherTest", "第" + retransmissionCountFinal + "轮数据接收完毕");
					if (time != null) {
						LogUtil.i("otherTest", "有效速度" + (totalByteCount / 1024.0) / (time / 1000.0) + "KiB/s");
					}
					// test 计算丢包率
					if (size == 0) {
						size = 1;
					}
					// Expected count is the whole total in round 1 and the requested count in
					// later rounds.
					int needReceivePackageCount = lostPacketCountFinal == null ? size : lostPacketCountFinal;
					LogUtil.i("otherTest", "丢包率 " + (((double)(needReceivePackageCount - packageSum) / (double)needReceivePackageCount) * 100.0) + "%");
					LogUtil.i("otherTest", "丢包数 " + (needReceivePackageCount - packageSum) + ", needReceivePackageCount " + needReceivePackageCount);
					
					// Returning non-null makes receiveMessageExec return it, and the outer loop
					// starts another round.
					return allData;
				}

				@Override
				public Object errorCallback(int errorCode) {
					// A 1 s gap ends the round with whatever arrived, so the next round requests
					// the gaps; other codes return null, which makes receiveMessageExec throw.
					if (errorCode == ERROR_WAIT_FOLLOW_UP_DATA_TIMEOUT) {
						Log.e(TAG, "等待后续数据包超时");
						// test 计算丢包率
						Log.i("otherTest", "第" + retransmissionCountFinal + "轮数据接收完毕");
						Long time = statisticsTime.stopTimer("本轮数据接收时间");
						if (time != null) {
							Log.i("otherTest", "总有效速度" + (totalByteCount / 1024.0) / (time / 1000.0) + "KiB/s");
						}
						// The prefix marks the figures as approximate while the total is still
						// unknown.
						String prefix = allData.isSizeUnknown() ? "约为 " : "";
						int size = allData.size();
						if (size == 0) {
							size = 1;
						}
						
						final Integer lostPacketCountFinal = allData.getLostPacketCount();
						int needReceivePackageCount = lostPacketCountFinal == null ? size : lostPacketCountFinal;
						Log.i("otherTest", "丢包率 " + prefix + (((double)(needReceivePackageCount - packageSum) / (double)needReceivePackageCount) * 100.0) + "%");
						Log.i("otherTest", "丢包数 " + prefix + (needReceivePackageCount - packageSum) + ", needReceivePackageCount " + prefix + needReceivePackageCount);
						return allData;
					}
					return null;
				}
				
			};
			
			SendMessageConfig config = new SendMessageConfig(listener);
			Instruction instructionForSend = null;
			// Only round 1 uses the caller's follow-up timeout flag; later rounds keep
			// SendMessageConfig's default.
			if (sendCount == 1) {
				instructionForSend = instruction;
				config.hasWaitFollowUpDataTimeout = hasWaitFollowUpDataTimeout; 
			} else {
				// This call also updates lostPacketCount, which the new listener uses as the
				// round's target.
				String lostPacketStr = allData.getLostPacketStr();
				instructionForSend = instruction.getNewInstruction(
						Instruction.BasicInstruction.DATA_RETRANSMISSION, lostPacketStr);
				// 丢包数为0表示已接收到所有数据包，发送一次重传指令后结束
				if (allData.getLostPacketCount() == 0) {
					sendMessageNotWaitReceive(instructionForSend, false);
					break;
				}
			}
			
			// Malformed frames are skipped instead of ending the round.
			config.isContinueWhileParseError = true;
			// Each round does its own input cleaning, send and receive.
			result = sendMessageExec(instructionForSend, config);
			++sendCount;
		} while(result != null && result.getClass() == AllData.class);

		// The break keeps the previous round's AllData result; any other exit from the loop means
		// a round returned something else.
		if (result == null || result.getClass() != AllData.class) {
			throw new TransmissionException("获取失败", 
					ExceptionSerialNumUtil.get(3035));
		}
		
		 // Joins the packets in index order from their temp files.
		 return allData.getBytes();
	}
	
	/**
	 * Index-addressed packet store. The bytes live in files named by index under welbera/temp in
	 * the app files path, while the array only marks received slots (null means missing). size is
	 * the logical count and the array may be larger.
	 */
	private class AllData {
		int size = 0;
		byte[][] allData = new byte[0][];
		boolean isSizeUnknown = true;
		/**
		 * Missing count from the last getLostPacketStr call, capped at 120; null before any
		 * retransmission request.
		 */
		private Integer lostPacketCount = null;
		private File tempDir;
		private byte[] emptyBytes = new byte[0];
		
		public AllData() {
			// get reads only slots that set marked in this instance, and set overwrites its file
			// first, so files left in the directory are not read.
			tempDir = new File(PathUtil.getApplicationFilesPath(context) + "/welbera/temp");
			if (tempDir.exists()) {
				tempDir.delete();
			}
			tempDir.mkdirs();
		}
		
		/**
		 * 将各包数据按顺序写入临时文件，再读出为完整的字节数组
		 */
		public byte[] getBytes() throws IOException, TransmissionException {
			// Writes slots 0 to size - 1 into one file, then reads it back whole; the int cast
			// limits the result to lengths an int can hold.
			FileOutputStream fos = null;
			File allDataFile = new File(tempDir, "allData");
			try {
				fos = new FileOutputStream(allDataFile);
				for (int i = 0; i < size(); i++) {
					byte[] subBytes = get(i);
					fos.write(subBytes);
				}
			} finally {
				if (fos != null) {
					fos.flush();
					fos.close();
				}
			}
			
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(allDataFile);
				int fileLen = (int) allDataFile.length();
				LogUtil.i(TAG, "fileLen = " + fileLen);
				byte[] allBytes = new byte[fileLen];
				int readLen = 0;
				// read may return fewer bytes than asked, so it loops until the array is full.
				while (readLen < allBytes.length) {
					readLen += fis.read(allBytes, readLen, allBytes.length - readLen);  
				}
				return allBytes;
			} finally {
				if (fis != null) {
					fis.close();
				}
			}
		}
		
		/**
		 * 获取没接收到的包序号字符串，包序号由4位16进制表示
		 * @return
		 */
		public String getLostPacketStr() {
			// Lists the 1-based numbers of empty slots, 4 hex digits each and at most 120, and
			// records that count. Under an unknown total it also appends size + 1 without counting
			// it. Example: size 5 with slots 1 and 3 empty lists 2 and 4, count 2.
			StringBuilder sb = new StringBuilder();
			final int size = size();
			// 查询字符串中表示的丢包数目
			int lostPacketCountTemp = 0;
			for (int i = 0; i < size; i++) {
				if (allData[i] != null) {
					continue;
				}
				++lostPacketCountTemp;
				sb.append(IntUtil.toHexString(i + 1, 4));
				// 重传时只能小于等于120
				if (lostPacketCountTemp >= 120) {
					break;
				}
			}
			lostPacketCount = lostPacketCountTemp;
			if (isSizeUnknown) {
				sb.append(IntUtil.toHexString(size + 1, 4));
			}
			return sb.toString();
		}
		
		public Integer getLostPacketCount() {
			return lostPacketCount;
		}
		
		/**
		 * A total is accepted only once; a second known total throws, and 0xffff leaves the total
		 * unknown so later packets can still grow it.
		 */
		public void setSize(int size) throws TransmissionException {
			if (!isSizeUnknown) {
				throw new TransmissionException("获取失败", ExceptionSerialNumUtil.get(3041));
			} else if (size != 0xffff) {
				Log.e(TAG, "修改allData总长度, size = " + size + "old size = " + this.size);
				changeAllDataSize(size);
				isSizeUnknown = false;
			}
		}
		
		private void changeAllDataSize(int size) throws TransmissionException {
			// Never shrinks: a size of zero or less, or below the slots already seen, throws.
			if (size <= 0 || size < this.size) {
				Log.e(TAG, "修改allData时传入异常长度, size = " + size + "old size = " + this.size);
				throw new TransmissionException("获取失败", ExceptionSerialNumUtil.get(3042));
			}
			if (size <= allData.length) {
				this.size = size;
				return;
			} else {
				// 创建新数组
				byte[][] newAllData = new byte[size + 100][];
				for (int i = 0; i < this.size; i++) {
					newAllData[i] = allData[i];
				}
				allData = newAllData;
				this.size = size;
			}
		}
				
		/**
		 * 记录第index个包的数据，数据写入临时文件
		 * @param index
		 * @param unPackData
		 * @throws TransmissionException 
		 * @throws IOException 
		 */
		public void set(int index, byte[] unPackData) throws TransmissionException, IOException {
			// An index past the end grows the store under an unknown total and throws under a
			// known one.
			if (index >= size) {
				if (!isSizeUnknown) {
					throw new TransmissionException("获取失败", ExceptionSerialNumUtil.get(3043));
				} else {
					changeAllDataSize(index + 1);
				}
			} 
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(new File(tempDir, String.valueOf(index)));
				fos.write(unPackData);
				fos.flush();
			} finally {
				if (fos != null) {
					fos.close();
				}
			}
			// The slot holds a shared empty marker; the real bytes exist only in the file.
			allData[index] = emptyBytes;
		}

		/**
		 * 根据索引号获取数据
		 * @param index
		 * @return 当索引已知并且当索引小于等于总数时如果数据的某个包为null说明没接收到，返回null
		 * @throws TransmissionException 
		 * @throws IOException 
		 */
		public byte[] get(int index) throws TransmissionException, IOException {
			// Out-of-range reads give null while the total is unknown, which the listener treats
			// as not yet received.
			if (index >= size) {
				if (!isSizeUnknown) {
					throw new TransmissionException("数据溢出异常", ExceptionSerialNumUtil.get(3051));
				} else {
					return null;
				}
			}
			if (allData[index] == null) {
				return null;
			}
			File fileByte = new File(tempDir, String.valueOf(index));
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(fileByte);
				int fileLen = (int) fileByte.length();
				byte[] buffer = new byte[fileLen];
				int readLen = 0;
				while (readLen < fileLen) {
					readLen += fis.read(buffer, readLen, buffer.length - readLen);  
				}
				return buffer;
			} finally {
				if (fis != null) {
					fis.close();
				}
			}
		}
		
		public int size() {
			return size;
		}
		
		public boolean isSizeUnknown() {
			return isSizeUnknown;
		}
	}

	/**
	 * Server side: listens once under CUSTOM_UUID with a secure service record, blocks in accept
	 * until one client connects, and installs its socket as the current link, unencrypted and with
	 * no version check. Any failure tears down and returns false.
	 */
	@Override
	public boolean waitConnect() {
		try {
			// 获取蓝牙适配器  
	        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();  
	        // 先从服务端socket获取可以监听的对象  
	        // 并在此传入SDP记录的名称，和UUID  
	        
			BluetoothServerSocket mServerSocket = mBluetoothAdapter  
					.listenUsingRfcommWithServiceRecord("Server",
							CUSTOM_UUID);
			LogUtil.i(TAG, "蓝牙监听开始");
			// An existing link is torn down before the new socket replaces it.
			if (mBluetoothSocket != null) {
				stopConnect();
			}
			try {
				mBluetoothSocket = mServerSocket.accept();
			} finally {
				// one client a listen; the service is free for the next listen
				mServerSocket.close();
			}
	        
	        mInputStream = mBluetoothSocket.getInputStream();
			mOutputStream = mBluetoothSocket.getOutputStream();
			// The client's device is unknown here; the link is unencrypted.
			connectInfo = new BluetoothConnectInfo(null, mBluetoothSocket.getRemoteDevice(),
					mBluetoothSocket, mInputStream, mOutputStream);
			connectInfo.setEncryptAndDecrypt(EncryptAndDecryptFactory.getNewInstruction(
					EncryptAndDecryptForUnencrypted.class));
			// No receiver is registered here, so an ACL disconnect shows up only as a read or
			// write failure.
			setConnect(true);
			LogUtil.i(TAG, "蓝牙连接开始");
			return true;
		} catch (IOException e) {
			LogUtil.e(TAG, "建立蓝牙接收连接出错");
			e.printStackTrace();
			stopConnect();
		} catch(Exception e) {
			LogUtil.e(TAG, "其他异常");
			e.printStackTrace();
			stopConnect();
		}
		return false;
	}

	/**
	 * 接收一个数据包，考虑分包
	 * @param instruction 指令实例
	 * @return 返回解密后的指令返回数据（byte[])
	 * @throws TransmissionException
	 */
	@SuppressWarnings("null")
	private Object receiveMessageExec(
			Instruction instruction, SendMessageConfig sendMessageConfig) throws TransmissionException {
		// 多个数据包的接收监听
		final PackageDataListener listener = sendMessageConfig == null ? 
				null : sendMessageConfig.getListener();
		// With a listener, each decrypted frame goes to it and the loop runs until it returns
		// non-null; without one, the first frame is returned. Each pass sleeps 2 ms, checks
		// timeout, cancel and the follow-up gap, then reads what is available under the lock.
		final boolean isMultiplePacket = listener != null;
		
		// Every caller in this class passes a non-null config.
		final boolean hasWaitFollowUpDataTimeout = sendMessageConfig.hasWaitFollowUpDataTimeout;
		final boolean isContinueWhileParseError = sendMessageConfig.isContinueWhileParseError;
		final boolean isThrowExceptionForErrorACKPacket = sendMessageConfig.isThrowExceptionForErrorACKPacket;
		
		Long lastPackageReceiveTime = null;
		int available = 0;
		// Up to 10 KiB are read per pass.
		final byte[] buffer = new byte[10 * 1024];
		byte[] unCompleteNeedLaterData = null;
		// 循环次数，每20次检查一次等待后续数据是否超时
		int receiveMsgCycleCount = 0;
		// 当前接收到的包数
		int packageCount = 0;
		try {
			while (true) {
				try {
					// Interrupting the calling thread aborts the receive.
					Thread.sleep(2);
				} catch (InterruptedException e) {
					throw new TransmissionException("任务被中止",
							ExceptionSerialNumUtil.get(3007));
				}

				// 统计循环次数
				++receiveMsgCycleCount;
				// Set by this call's TimeOutThread.
				if (isTimeout) {
					throw new TransmissionException("获取信息超时,请重试!",
							ExceptionSerialNumUtil.get(3004));
				}
				// 手动取消操作
				if (isCancel) {
					LogUtil.i(TAG, "取消操作2");
					throw new TransmissionException("取消操作", null);
				} 
				// Only after a first packet in listener mode, and only every 20th pass (about 40
				// ms of sleeps), is the gap checked. A gap over 1 s ends the wait through the
				// listener, or with an exception.
				if (hasWaitFollowUpDataTimeout && lastPackageReceiveTime != null
						&& receiveMsgCycleCount % 20 == 0) {
					final long waitTimeout = 1000L; 
					if (System.currentTimeMillis() - lastPackageReceiveTime > waitTimeout) {
						Object errReturnObj = null;
						if (listener != null) {
							errReturnObj = listener.errorCallback(PackageDataListener.ERROR_WAIT_FOLLOW_UP_DATA_TIMEOUT);
						}
						
						 if (errReturnObj == null) {
							 throw new TransmissionException("接收数据超时,请重试!",
										ExceptionSerialNumUtil.get(3006));
						 } else return errReturnObj;
					}
				}
				
				int len = 0;
				synchronized(connectSync) {
					if (!isConnect()) {
						throw new TransmissionException("连接中断,请重试!",
								ExceptionSerialNumUtil.get(3009));
					}
					
					available = mInputStream.available();
					if (available == 0) {
						// continue inside synchronized releases the lock, so other threads can
						// send or stop between polls.
						continue;
					}
					len = mInputStream.read(buffer);
					// End of stream means the peer closed, so the link is torn down.
					if (len == -1) {
						Log.i(TAG, "inputStream.read == -1 停止连接");
						stopConnect();
						throw new TransmissionException("连接中断,请重试!",
								ExceptionSerialNumUtil.get(3008));
					} else if (isMultiplePacket) {
						// 保持更新数据接收时间
						lastPackageReceiveTime = System.currentTimeMillis();
					}
				}
				
				byte[] temp = ByteUtil.arrayCopy(buffer, len);
				// A partial frame kept from the previous read is put in front, so a frame split
				// across reads is parsed whole.
				if (unCompleteNeedLaterData != null) {
					temp = ByteUtil.concat(unCompleteNeedLaterData, temp);
					unCompleteNeedLaterData = null;
				}

				for (int i = 0; i < temp.length;) {
					int[] subscriptIndexArray;
					try {
						// getPacketIndex gives the head and tail offsets of the next frame from i,
						// and the tail becomes the next search start.
						subscriptIndexArray = instruction.getPacketIndex(temp, i); 
					} catch (InstructionException e) {
						switch(e.getType()) {
							case NOT_FOUND:
							// The bytes from the offset the instruction reports onward are kept
							// for the next read.
							case LACK_OF_LENGTH:
								// 可能后面有能用的数据
								unCompleteNeedLaterData = ByteUtil.arrayCopy(temp,
										e.getStartSubscriptIndex(), temp.length
												- e.getStartSubscriptIndex());
								i = temp.length;
								continue;
							case PARSE_ERROR:
								// Resumes scanning at the offset the instruction reports, skipping
								// the bad frame.
								if (isContinueWhileParseError) {
									i = e.getStartSubscriptIndex();
									continue;
								}
								LogUtil.e("frame",
										ByteUtil.toHexString(temp));
								throw new TransmissionException("获取失败",
										e.getExceptionSerialNum());
							default:
								LogUtil.e(TAG, "未处理的InstructionException Type");
								throw new TransmissionException("获取失败",
										e.getExceptionSerialNum());
						}
					}
					final int headIndex = subscriptIndexArray[0];
					final int tailIndex = subscriptIndexArray[1];
					i = tailIndex;
					String errorMsg;
					byte[] packet = ByteUtil.arrayCopy(temp, headIndex, tailIndex - headIndex);
					
					// 包数增加，本次分完包则会为1，或接收数据分出多个包时与该包次的对应
					++packageCount;
					
					// An error ACK throws with the parsed message and the ACK code in hex, unless
					// the config turns this off, as isDeviceEncrypt does.
					if (isThrowExceptionForErrorACKPacket 
							&& instruction.isErrorPacket(packet)) {
						// test
						byte[] resultPacketUnPack = instruction.decriptPacket(packet,
								connectInfo.getEncryptAndDecrypt());
						LogUtil.i("背夹返回的数据:",
								ByteUtil.toHexString(resultPacketUnPack)
										+ " END");
						LogUtil.e(TAG, "表示错误的ACK");
						errorMsg = instruction.parseError(resultPacketUnPack);
						throw new TransmissionException(
								errorMsg + "(code:0x"
										+ IntUtil.toHexString(instruction
												.getACK(resultPacketUnPack),
												2) + ")", null);
					}
					
					// Single-packet mode returns the first complete frame; later frames from the
					// same read are not examined.
					if (!isMultiplePacket) {
						byte[] resultPacketUnPack = instruction.decriptPacket(packet,
								connectInfo.getEncryptAndDecrypt());
						LogUtil.logI2KOnce("背夹返回的数据:", ByteUtil.toHexString(packet) + " END");
						return resultPacketUnPack;
					} else {
						packet = instruction.decriptPacket(packet, connectInfo.getEncryptAndDecrypt());
						LogUtil.i("packet", "第" + packageCount + "包数据: " + ByteUtil.toHexString(packet));
						// 如果内在调用返回对象，则说明需要接收完毕，直接返回调用
						Object msgOfPackage = listener.callback(packet, packageCount);
						if (msgOfPackage != null) {
							return msgOfPackage;
						}
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new TransmissionException("数据传输出错",
					ExceptionSerialNumUtil.get(3021));
		}
	}

	/**
	 * 接收一个数据包，考虑分包
	 * @param instruction 指令实例
	 * @return 返回解密后的指令返回数据（byte[])
	 * @throws TransmissionException
	 */
	@Override
	public byte[] receiveMessage(Instruction instruction) throws TransmissionException {
		// Receives without sending and starts no timer, so only cancel, a disconnect or an
		// already-set isTimeout ends the wait.
		SendMessageConfig sendMessageConfig = new SendMessageConfig();
		return (byte[])receiveMessageExec(instruction, sendMessageConfig);
	}

	/**
	 * 监听设备
	 * 
	 */
	private class BlueToothReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			BluetoothDevice remoteDevice = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Only ACL disconnects are acted on, and only when the address matches the connected
			// device; the other registered actions are ignored.
			if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				if (connectInfo != null) {
					BluetoothDevice bluetoothDevice = (BluetoothDevice)((BluetoothConnectInfo)connectInfo).getBluetoothDevice();
					if (TextUtils.equals(bluetoothDevice.getAddress(), remoteDevice.getAddress())) {
						LogUtil.e( "ACTION_ACL_DISCONNECTED", "ACTION_ACL_DISCONNECTED");
						stopConnect();
					}
				}
			}
		}
	}

	/**
	 * One receiver per connection; it stays registered until stopConnect unregisters it.
	 */
	private void regist(Context context) {
		if (blueToothReceiver == null) {
			blueToothReceiver = new BlueToothReceiver();
			IntentFilter filter = new IntentFilter();

			filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
			filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);

			filter.addAction(BluetoothDevice.ACTION_FOUND);
			filter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
			filter.addAction("android.bluetooth.BluetoothAdapter.STATE_OFF");
			filter.addAction("android.bluetooth.BluetoothAdapter.STATE_ON");

			context.registerReceiver(blueToothReceiver, filter);
		}
	}
	
	/**
	 * 用于提取信息的UUID
	 */
	private static final UUID CUSTOM_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * 获取设备应用程序版本号
	 * @return 版本号数组，指令不可用时返回null
	 */
	private int[] getDeviceAppVersion(Device device) throws Exception {
		// Built from the Device's own instruction class; isEnable false means the device has no
		// such command.
		Instruction instruction = getNewInstruction(device, Instruction.BasicInstruction.GET_DEVICE_APP_VERSION);

		if (!instruction.isEnable()) {
			return null;
		}
		
		// The null timeout means the 20-second default, and the null config gets sendMessage's
		// default.
		final Object result = sendMessage(instruction, null, null);
		final int[] versionIntArray = (int[]) instruction
				.parseBasicInstructionResult(result);
		return versionIntArray;
	}

	/**
	 * 获取一个新的包当前设备类支持的指令
	 * @param device
	 * @param basicInstruction
	 * @return
	 * @throws TransmissionException
	 */
	private Instruction getNewInstruction(Device device, Instruction.BasicInstruction basicInstruction) throws TransmissionException {
		// Binds the instruction to the current connectInfo, which must already be set.
		Instruction instruction = InstructionFactory.getNewInstruction(
				device.getInstructionClass(), basicInstruction);
		instruction.setConnectInfo(connectInfo);
		return instruction;
	}
	
	/**
	 * 本方法, 只在连接设备的时候使用一次，用于判断设备是否加密
	 * 
	 * @param device
	 * @return 背夹是否处于加密状态
	 * @throws Exception
	 */
	private boolean isDeviceEncrypt(Device device) throws Exception {
		// Sent in plain form, because connectInfo still uses the unencrypted scheme at this point.
		Instruction instruction = getNewInstruction(device, Instruction.BasicInstruction.IS_ENCRYPT);
		
		if (!instruction.isEnable()) {
			return false;
		}

		SendMessageConfig config = new SendMessageConfig();
		// An error ACK is returned as a normal reply instead of thrown, so that
		// parseBasicInstructionResult decides.
		config.isThrowExceptionForErrorACKPacket = false;
		// A 5-second timeout, so the timer trips after about 8 seconds.
		final Object result = sendMessage(instruction,
				5, config);
		final boolean isDeviceEncrypt = (Boolean) instruction
				.parseBasicInstructionResult(result);
		return isDeviceEncrypt;
	}
}
