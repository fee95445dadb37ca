package com.welbera.standin;

import com.welbera.component.transmission.impl.encryptanddecrypt.EncryptAndDecryptForVi228;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for a 7E25-family pad ("Vi528...", "Vi228..."). Frames: request 7E 25 CMD LEN(2) BODY
 * LRC, reply 7E 25 CMD ACK LEN(2) BODY LRC, LEN = body + 1. An encrypting pad (Vi228) says so to
 * IS_ENCRYPT (A0, ACK 00) and then encrypts every body with 3DES under the transport key it shares
 * with EncryptAndDecryptForVi228, padded with 0x80 and then 0x00 to a multiple of 8. Its commands: 49 / E5 version, 10 store the body in its memory,
 * 11 read the memory back, 12 send the memory in packets of 16 bytes (IDX(2) TOTAL(2) data),
 * 13 wait for a key that is never pressed (no answer), 99 retransmit the packets asked for;
 * anything else gets ACK 12 (command error).
 */
public class Pad7E25 extends StandInDevice {
    static final int PACKET_DATA = 16;

    private final boolean encrypting;
    private final String version;
    private byte[] memory = new byte[0];
    private final Set<Integer> toLose = new HashSet<Integer>();

    public Pad7E25(boolean encrypting, String version) {
        this.encrypting = encrypting;
        this.version = version;
    }

    /** The next packet with this index (1-based) of a multi-packet reply is lost on the way. */
    public synchronized void losePacket(int index) {
        toLose.add(index);
    }

    @Override
    protected synchronized int consume(byte[] buf, int len, OutputStream toHost) throws IOException {
        if (buf[0] != 0x7E) {
            return 1;
        }
        if (len < 6) {
            return 0;
        }
        int total = 5 + ((buf[3] & 0xFF) << 8) + (buf[4] & 0xFF);
        if (len < total) {
            return 0;
        }
        int cmd = buf[2] & 0xFF;
        byte[] body = Arrays.copyOfRange(buf, 5, total - 1);
        if (xor(buf, 0, total - 1) != buf[total - 1]) {
            toHost.write(frame(cmd, 0x13, new byte[0], false));
            return total;
        }
        if (cmd == 0xA0) {
            toHost.write(frame(cmd, encrypting ? 0x00 : 0x01, new byte[0], false));
            return total;
        }
        if (encrypting && body.length > 0) {
            body = crypt(Cipher.DECRYPT_MODE, body);
            int end = body.length;
            while (end > 0 && body[end - 1] == 0x00) {
                end--;
            }
            body = Arrays.copyOf(body, Math.max(end - 1, 0));
        }
        switch (cmd) {
        case 0x49:
            toHost.write(reply(cmd, field(version.getBytes())));
            break;
        case 0xE5:
            toHost.write(reply(cmd, EmvChipCard.concat(EmvChipCard.concat(field("Vi528".getBytes()),
                    field("SN0001".getBytes())), field(("APP_V" + version).getBytes()))));
            break;
        case 0x10:
            memory = body;
            toHost.write(reply(cmd, new byte[0]));
            break;
        case 0x11:
            toHost.write(reply(cmd, memory));
            break;
        case 0x12:
            int count = Math.max(1, (memory.length + PACKET_DATA - 1) / PACKET_DATA);
            for (int i = 1; i <= count; i++) {
                sendPacket(toHost, cmd, i, count);
            }
            break;
        case 0x13:
            break;
        case 0x99:
            // 05 | 01 | byte count | indexes (2 bytes each); 05 00 00 ends the transfer
            int n = (memory.length + PACKET_DATA - 1) / PACKET_DATA;
            for (int i = 3; body.length > 2 && body[1] == 0x01 && i + 1 < 3 + (body[2] & 0xFF); i += 2) {
                int index = ((body[i] & 0xFF) << 8) + (body[i + 1] & 0xFF);
                if (index <= n) {
                    sendPacket(toHost, 0x12, index, n);
                }
            }
            break;
        default:
            toHost.write(frame(cmd, 0x12, new byte[0], false));
        }
        return total;
    }

    private void sendPacket(OutputStream toHost, int cmd, int index, int count) throws IOException {
        if (toLose.remove(index)) {
            return;
        }
        byte[] head = {(byte) (index >> 8), (byte) index, (byte) (count >> 8), (byte) count};
        int from = Math.min(memory.length, (index - 1) * PACKET_DATA);
        byte[] data = Arrays.copyOfRange(memory, from, Math.min(memory.length, from + PACKET_DATA));
        toHost.write(reply(cmd, EmvChipCard.concat(head, data)));
    }

    private byte[] reply(int cmd, byte[] body) {
        return frame(cmd, 0x00, body, encrypting);
    }

    private byte[] frame(int cmd, int ack, byte[] body, boolean encrypt) {
        if (encrypt && body.length > 0) {
            byte[] padded = Arrays.copyOf(body, (body.length + 8) / 8 * 8);
            padded[body.length] = (byte) 0x80;
            body = crypt(Cipher.ENCRYPT_MODE, padded);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x7E);
        out.write(0x25);
        out.write(cmd);
        out.write(ack);
        out.write((body.length + 1) >> 8);
        out.write(body.length + 1);
        out.write(body, 0, body.length);
        byte[] f = out.toByteArray();
        out.write(xor(f, 0, f.length));
        return out.toByteArray();
    }

    private static byte[] field(byte[] value) {
        return EmvChipCard.concat(new byte[] {(byte) value.length}, value);
    }

    private static byte[] crypt(int mode, byte[] data) {
        try {
            byte[] k = EncryptAndDecryptForVi228.TRANSPORT_KEY;
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(EmvChipCard.concat(k, Arrays.copyOf(k, 8)), "DESede"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
