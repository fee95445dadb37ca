/*
 * Sends and receives raw bytes over a TCP socket to a host and port as an IF6Comm transport. It
 * reuses F6CommSPP's close and send helpers, so errors come out as the same F6Error values as the
 * Bluetooth transport. connect must come before sending or receiving; disconnect nulls the socket
 * and streams again.
 */
package com.beltavex.f6api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * TCP(Wi-Fi)通信
 */
public class F6CommWIFI implements IF6Comm {

	/**
	 * Milliseconds allowed for the TCP connect.
	 */
	private static final int CONNECT_TIMEOUT = 5000;

	private final int m_port;
	private final String m_host;
	private Socket m_socket;
	private InputStream m_in;
	private OutputStream m_out;

	public F6CommWIFI(int port, String host) {
		m_port = port;
		m_host = host;
	}

	@Override
	public void connect() throws F6Error {
		try {
			m_socket = new Socket();
			m_socket.connect(new InetSocketAddress(m_host, m_port), CONNECT_TIMEOUT);
			m_in = m_socket.getInputStream();
			m_out = m_socket.getOutputStream();
		} catch (IOException e) {
			throw F6Error.ConnectFail;
		}
	}

	@Override
	public void disconnect() throws F6Error {
		try {
			F6CommSPP.close(m_socket);
		} finally {
			m_socket = null;
			m_in = null;
			m_out = null;
		}
	}

	@Override
	public int sendPackage(byte[] data, int length, int timeoutMilliseconds) throws F6Error {
		return F6CommSPP.send(m_out, data, length);
	}

	@Override
	public int recvPackage(byte[] data, int offset, int length, int timeoutMilliseconds) throws F6Error {
		if (m_in == null) {
			throw F6Error.NotConnected;
		}
		long deadline = System.currentTimeMillis() + timeoutMilliseconds;
		int received = 0;
		try {
			while (received < length) {
				// Remaining time is recomputed on each pass so the whole receive, over several
				// partial reads, stays within timeoutMilliseconds. Example: with 1000 ms and a
				// first read returning after 400 ms, the next read may block about 600 ms.
				int left = (int) (deadline - System.currentTimeMillis());
				// Checked before setSoTimeout because a socket timeout of 0 would let the read
				// block without limit.
				if (left <= 0) {
					throw F6Error.Timeout;
				}
				m_socket.setSoTimeout(left);
				int n = m_in.read(data, offset + received, length - received);
				// -1 means the peer closed the stream; this is reported as Communication, not
				// Timeout.
				if (n < 0) {
					throw F6Error.Communication;
				}
				received += n;
			}
			return received;
		} catch (SocketTimeoutException e) {
			throw F6Error.Timeout;
		} catch (IOException e) {
			throw F6Error.Communication;
		}
	}

	/** Wi-Fi 连接没有蓝牙名称 */
	@Override
	public String getBlueToothname() {
		return null;
	}
}
