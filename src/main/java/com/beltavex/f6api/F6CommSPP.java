/*
 * Opens an RFCOMM link to the Bluetooth device whose MAC is given at construction, then sends and
 * receives raw bytes over the socket's streams as an IF6Comm transport. connect must succeed
 * before sendPackage or recvPackage, which otherwise throw NotConnected; disconnect clears the
 * streams again. The static close and send helpers are also used by F6CommWIFI, so both transports
 * report I/O failures as the same F6Error values.
 */
package com.beltavex.f6api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * 蓝牙串口(SPP)通信
 */
public class F6CommSPP implements IF6Comm {

	/**
	 * Service record UUID passed to createRfcommSocketToServiceRecord when connecting.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final Context m_context;
	private final String m_btMac;
	private BluetoothDevice m_device;
	private BluetoothSocket m_socket;
	private InputStream m_in;
	private OutputStream m_out;

	public F6CommSPP(Context context, String btMac) {
		m_context = context;
		m_btMac = btMac;
	}

	@Override
	@SuppressLint("MissingPermission")
	public void connect() throws F6Error {
		// Any exception on the way, such as a malformed MAC or a refused socket connect, is
		// reported as ConnectFail; fields assigned before the failing step keep their values.
		try {
			m_device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(m_btMac);
			m_socket = m_device.createRfcommSocketToServiceRecord(SPP_UUID);
			m_socket.connect();
			m_in = m_socket.getInputStream();
			m_out = m_socket.getOutputStream();
		} catch (Exception e) {
			throw F6Error.ConnectFail;
		}
	}

	@Override
	public void disconnect() throws F6Error {
		try {
			close(m_socket);
		} finally {
			// Cleared in finally so that even when close throws Communication, later sends and
			// receives see null streams and throw NotConnected.
			m_socket = null;
			m_in = null;
			m_out = null;
		}
	}

	@Override
	public int sendPackage(byte[] data, int length, int timeoutMilliseconds) throws F6Error {
		// timeoutMilliseconds is not used here; the call returns once the stream has taken all
		// length bytes.
		return send(m_out, data, length);
	}

	static void close(Closeable link) throws F6Error {
		try {
			// A null link is skipped, so disconnect before connect, or twice in a row, closes
			// nothing.
			if (link != null) {
				link.close();
			}
		} catch (IOException e) {
			throw F6Error.Communication;
		}
	}

	static int send(OutputStream out, byte[] data, int length) throws F6Error {
		if (out == null) {
			throw F6Error.NotConnected;
		}
		try {
			out.write(data, 0, length);
			out.flush();
			// Returns length itself, since OutputStream.write either takes every byte or throws.
			return length;
		} catch (IOException e) {
			throw F6Error.Communication;
		}
	}

	/**
	 * 蓝牙输入流没有读超时, 以 available() 轮询直到收满 length 字节或超时
	 */
	@Override
	public int recvPackage(byte[] data, int offset, int length, int timeoutMilliseconds) throws F6Error {
		if (m_in == null) {
			throw F6Error.NotConnected;
		}
		// The deadline only limits the waits with no data; each read asks for no more than
		// available() reports, so read does not block. Example: 10 bytes wanted and 4 available
		// reads 4, then 6 more must arrive before the deadline.
		long deadline = System.currentTimeMillis() + timeoutMilliseconds;
		int received = 0;
		try {
			while (received < length) {
				if (m_in.available() > 0) {
					received += m_in.read(data, offset + received, Math.min(length - received, m_in.available()));
				} else if (System.currentTimeMillis() >= deadline) {
					throw F6Error.Timeout;
				} else {
					Thread.sleep(5);
				}
			}
			return received;
		} catch (IOException e) {
			throw F6Error.Communication;
		} catch (InterruptedException e) {
			throw F6Error.Communication;
		}
	}

	@Override
	@SuppressLint("MissingPermission")
	public String getBlueToothname() {
		// m_device is not cleared by disconnect, so the name is still returned afterwards; it is
		// null only before the first connect.
		return m_device == null ? null : m_device.getName();
	}
}
