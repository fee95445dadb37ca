/*
 * Holds written bytes in one growing array between head and tail: a read blocks until bytes arrive
 * or close is called, then returns -1 once the queue is drained, and a write after close throws.
 */
package com.welbera.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in plumbing: one direction of a stand-in device's link. Unlike the pipes of Robolectric's
 * ShadowBluetoothSocket, it doesn't care which thread reads or writes, so the library's dispatcher
 * threads and the EMV thread may take turns on one socket.
 */
final class ByteQueue {
    private byte[] data = new byte[256];
    private int head;
    private int tail;
    private boolean closed;

    final InputStream in = new InputStream() {
        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            synchronized (ByteQueue.this) {
                while (head == tail && !closed) {
                    try {
                        ByteQueue.this.wait();
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                if (head == tail) {
                    return -1;
                }
                int n = Math.min(len, tail - head);
                System.arraycopy(data, head, b, off, n);
                head += n;
                return n;
            }
        }

        @Override
        public int available() {
            synchronized (ByteQueue.this) {
                return tail - head;
            }
        }
    };

    final OutputStream out = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            synchronized (ByteQueue.this) {
                if (closed) {
                    throw new IOException("link closed");
                }
                if (tail + len > data.length) {
                    byte[] grown = new byte[Math.max(data.length * 2, tail - head + len)];
                    System.arraycopy(data, head, grown, 0, tail - head);
                    tail -= head;
                    head = 0;
                    data = grown;
                }
                System.arraycopy(b, off, data, tail, len);
                tail += len;
                ByteQueue.this.notifyAll();
            }
        }
    };

    synchronized void close() {
        closed = true;
        notifyAll();
    }
}
