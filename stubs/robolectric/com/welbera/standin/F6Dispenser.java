/*
 * consume runs under the object lock: an ENQ (05) sends the held reply, a frame whose BCC and ETX
 * check out gets ACK with its reply computed and held, a bad one gets NAK (15), other bytes are
 * dropped one at a time, and 0 asks for more bytes. A chip APDU (93) needs the card at the IC
 * position and powered by 90.
 */
package com.welbera.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the F6 card dispenser (a bonded "SYDCM..." device, or a TCP listener on 127.0.0.1
 * for the Wi-Fi link). It answers F6 frames (STX, length, command, ETX, BCC: ACK, then the reply
 * after ENQ) from its own state: the cards left in the supply bin, where the card in the machine
 * is, the cards retained. Each card it dispenses is an EmvChipCard with a PAN of its own.
 */
public class F6Dispenser extends StandInDevice {
    public static final String FIRMWARE = "F6-STANDIN-V1.0";
    /** Firmware error codes as the 'N' reply carries them. */
    static final int FW_RETAIN_FULL = 15;
    static final int FW_SUPPLY_EMPTY = 16;
    static final int FW_COMMAND_FAIL = 40;
    private static final int LOW_SUPPLY = 5;

    private int supply;
    private final int retainCapacity;
    private int retained;
    private int issued;
    /** '5' no card, '0' at the front, '2' read position, '3' IC position */
    private char position = '5';
    private boolean chipPowered;
    private EmvChipCard card;
    private byte[] pendingReply;

    public F6Dispenser(int supply, int retainCapacity) {
        this.supply = supply;
        this.retainCapacity = retainCapacity;
    }

    /** Answers the Wi-Fi link on 127.0.0.1:port (0: any free port); returns the port. */
    public int listen(int port) throws IOException {
        final ServerSocket server = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        Socket socket = server.accept();
                        serve(socket.getInputStream(), socket.getOutputStream());
                    }
                } catch (IOException e) {
                    // listener closed
                }
            }
        }, "F6Dispenser-listener");
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    public synchronized EmvChipCard cardInMachine() {
        return card;
    }

    public synchronized int cardsInSupply() {
        return supply;
    }

    public synchronized int cardsRetained() {
        return retained;
    }

    @Override
    protected synchronized int consume(byte[] buf, int len, OutputStream toHost) throws IOException {
        if (buf[0] == 0x05) {
            if (pendingReply != null) {
                toHost.write(pendingReply);
                pendingReply = null;
            }
            return 1;
        }
        if (buf[0] != 0x02) {
            return 1;
        }
        if (len < 3) {
            return 0;
        }
        // Total is the length field plus 5 for STX, two length bytes, ETX and BCC: an 8-byte
        // command gives 13.
        int total = ((buf[1] & 0xFF) << 8) + (buf[2] & 0xFF) + 5;
        if (len < total) {
            return 0;
        }
        if (xor(buf, 0, total - 1) != buf[total - 1] || buf[total - 2] != 0x03) {
            toHost.write(0x15);
            return total;
        }
        byte[] command = new byte[total - 5];
        System.arraycopy(buf, 3, command, 0, command.length);
        pendingReply = reply(command);
        toHost.write(0x06);
        return total;
    }

    private byte[] reply(byte[] c) {
        String code = new String(c, 0, 2);
        boolean cardInside = position != '5';
        if (code.equals("00") || code.equals("01") || code.equals("02") || code.equals("03")) {
            if (cardInside && code.equals("01")) {
                position = '0';
            } else if (cardInside && code.equals("02") && retained < retainCapacity) {
                takeCard();
            } else if (cardInside && code.equals("03")) {
                position = '2';
            }
            chipPowered = false;
            return ok(c, FIRMWARE.getBytes());
        } else if (code.equals("10")) {
            return ok(c, new byte[] {(byte) position});
        } else if (code.equals("1Q")) {
            return ok(c, new byte[] {(byte) (supply == 0 ? '0' : supply < LOW_SUPPLY ? '2' : '1')});
        } else if (code.equals("1P")) {
            return ok(c, new byte[] {(byte) (retained == 0 ? '0' : retained >= retainCapacity ? '2' : '1')});
        } else if (code.equals("22")) {
            if (cardInside) {
                return fail(c, FW_COMMAND_FAIL);
            }
            if (supply == 0) {
                return fail(c, FW_SUPPLY_EMPTY);
            }
            supply--;
            issued++;
            card = new EmvChipCard(luhn("62148300000000" + (10 + issued)), "ZHANG/SAN" + issued, "301231");
            position = '2';
            return ok(c, new byte[0]);
        } else if (code.equals("32") || code.equals("30") || code.equals("31")) {
            if (!cardInside) {
                return fail(c, FW_COMMAND_FAIL);
            }
            position = code.equals("32") ? '0' : code.equals("30") ? '2' : '3';
            // Moving to the IC position keeps chip power only if it was already on; any other
            // position turns it off.
            chipPowered = chipPowered && position == '3';
            return ok(c, new byte[0]);
        } else if (code.equals("35")) {
            if (!cardInside) {
                return fail(c, FW_COMMAND_FAIL);
            }
            if (retained >= retainCapacity) {
                return fail(c, FW_RETAIN_FULL);
            }
            takeCard();
            return ok(c, new byte[0]);
        } else if (code.equals("23") || code.equals("24")) {
            return ok(c, new byte[0]);
        } else if (code.equals("76")) {
            if (position != '2' && position != '3') {
                return fail(c, FW_COMMAND_FAIL);
            }
            byte[] t1 = card.track1().getBytes();
            byte[] t2 = card.track2().getBytes();
            return ok(c, EmvChipCard.concat(new byte[] {'`', (byte) t1.length, '`', (byte) t2.length, 'e', 0},
                    EmvChipCard.concat(t1, t2)));
        } else if (code.equals("90")) {
            if (position != '3') {
                return fail(c, FW_COMMAND_FAIL);
            }
            chipPowered = true;
            card.reset();
            return ok(c, withLength(card.atr()));
        } else if (code.equals("91")) {
            chipPowered = false;
            return ok(c, new byte[0]);
        } else if (code.equals("93")) {
            if (!chipPowered) {
                return fail(c, FW_COMMAND_FAIL);
            }
            int apduLen = ((c[2] & 0xFF) << 8) + (c[3] & 0xFF);
            byte[] apdu = new byte[apduLen];
            System.arraycopy(c, 4, apdu, 0, apduLen);
            return ok(c, withLength(card.exchange(apdu)));
        }
        return fail(c, FW_COMMAND_FAIL);
    }

    private void takeCard() {
        retained++;
        card = null;
        position = '5';
        chipPowered = false;
    }

    private static byte[] withLength(byte[] data) {
        return EmvChipCard.concat(new byte[] {(byte) (data.length >> 8), (byte) data.length}, data);
    }

    private static byte[] ok(byte[] command, byte[] data) {
        return frame('P', command, data);
    }

    private static byte[] fail(byte[] command, int fwCode) {
        return frame('N', command, new byte[] {(byte) fwCode});
    }

    private static byte[] frame(char status, byte[] command, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int len = 3 + data.length;
        out.write(0x02);
        out.write(len >> 8);
        out.write(len);
        out.write(status);
        out.write(command[0]);
        out.write(command[1]);
        out.write(data, 0, data.length);
        out.write(0x03);
        byte[] f = out.toByteArray();
        out.write(xor(f, 0, f.length));
        return out.toByteArray();
    }

    /** Appends the Luhn check digit. */
    private static String luhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 0) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
        }
        // For 6214830000000011, the first card's digits, the sum with every second digit from the
        // right doubled is 36, so 4 is appended.
        return digits + (10 - sum % 10) % 10;
    }
}
