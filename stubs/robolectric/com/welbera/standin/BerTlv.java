/*
 * Builds and reads BER-TLV as plain byte arrays: tlv nests values, parse flattens a response into
 * a tag-to-value map where a repeated tag keeps its last value, and dolData answers a data object
 * list from such a map.
 */
package com.welbera.standin;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Stand-in helper: BER-TLV building and parsing shared by the chip card and the EMV kernel
 * stand-ins.
 */
final class BerTlv {
    private BerTlv() {
    }

    static byte[] tlv(int tag, byte[]... values) {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        for (byte[] v : values) {
            value.write(v, 0, v.length);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // tlv(0x9F27, {0x40}) gives 9F 27 01 40, and a 200-byte value gets the length bytes 81 C8.
        if (tag > 0xFF) {
            out.write(tag >> 8);
        }
        out.write(tag & 0xFF);
        int len = value.size();
        if (len > 0xFF) {
            out.write(0x82);
            out.write(len >> 8);
        } else if (len > 0x7F) {
            out.write(0x81);
        }
        out.write(len & 0xFF);
        byte[] v = value.toByteArray();
        out.write(v, 0, v.length);
        return out.toByteArray();
    }

    /** Reads one tag at data[pos]; returns {tag, position after it}. */
    static int[] readTag(byte[] data, int pos) {
        int tag = data[pos++] & 0xFF;
        if ((tag & 0x1F) == 0x1F) {
            int b;
            do {
                b = data[pos++] & 0xFF;
                tag = (tag << 8) | b;
            } while ((b & 0x80) != 0);
        }
        return new int[] {tag, pos};
    }

    /** Puts every primitive and constructed TLV of data into the map (constructed ones opened too). */
    static void parse(byte[] data, Map<Integer, byte[]> into) {
        int pos = 0;
        while (pos < data.length) {
            if (data[pos] == 0x00 || data[pos] == (byte) 0xFF) {
                pos++;
                continue;
            }
            boolean constructed = (data[pos] & 0x20) != 0;
            int[] t = readTag(data, pos);
            pos = t[1];
            int len = data[pos++] & 0xFF;
            if (len > 0x80) {
                int n = len & 0x7F;
                len = 0;
                for (int i = 0; i < n; i++) {
                    len = (len << 8) | (data[pos++] & 0xFF);
                }
            }
            byte[] value = new byte[len];
            System.arraycopy(data, pos, value, 0, len);
            pos += len;
            into.put(t[0], value);
            if (constructed) {
                parse(value, into);
            }
        }
    }

    /** A data object list as {tag, length} pairs. */
    static List<int[]> parseDol(byte[] dol) {
        List<int[]> items = new ArrayList<int[]>();
        int pos = 0;
        while (pos < dol.length) {
            int[] t = readTag(dol, pos);
            items.add(new int[] {t[0], dol[t[1]] & 0xFF});
            pos = t[1] + 1;
        }
        return items;
    }

    /** Data for a data object list, from the values held (zeros where none is held). */
    static byte[] dolData(byte[] dol, Map<Integer, byte[]> values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int[] item : parseDol(dol)) {
            byte[] value = values.get(item[0]);
            out.write(value == null ? new byte[item[1]] : Arrays.copyOf(value, item[1]), 0, item[1]);
        }
        return out.toByteArray();
    }

    static byte[] hex(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x & 0xFF));
        }
        return sb.toString();
    }
}
