package com.welbera.standin;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Stand-in for the "VMP02-B" voucher printer: it keeps the GBK text it was sent.
 */
public class PrinterDevice extends StandInDevice {
    private final ByteArrayOutputStream paper = new ByteArrayOutputStream();

    @Override
    protected synchronized int consume(byte[] buf, int len, OutputStream toHost) {
        paper.write(buf, 0, len);
        return len;
    }

    public synchronized String printed() {
        return new String(paper.toByteArray(), Charset.forName("GBK"));
    }
}
