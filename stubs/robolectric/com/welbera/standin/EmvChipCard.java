/*
 * exchange dispatches each APDU on its instruction byte; GET PROCESSING OPTIONS, GENERATE AC,
 * EXTERNAL AUTHENTICATE and PUT DATA need a prior SELECT of the application. reset clears the
 * selection, the GENERATE AC count and issuer authentication, while ATC, balance and logs persist.
 * The first GENERATE AC keeps its CDOL1 data; PUT DATA then needs an EXTERNAL AUTHENTICATE that
 * matched arpc of the last cryptogram.
 */
package com.welbera.standin;

import static com.welbera.standin.BerTlv.hex;
import static com.welbera.standin.BerTlv.tlv;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for a bank card: magnetic tracks and a chip with one small EMV debit application
 * (PSE, SELECT, GET PROCESSING OPTIONS, READ RECORD, GENERATE AC, EXTERNAL AUTHENTICATE, GET DATA,
 * and PUT DATA of the electronic-cash balance 9F79 by an issuer script, which loads it).
 * Its cryptograms are 3DES MACs under a key of its own, derived from the PAN.
 */
public class EmvChipCard implements ChipCard {
    static final byte[] AID = hex("A000000333010101");
    private static final byte[] PSE = "1PAY.SYS.DDF01".getBytes();
    private static final byte[] CDOL1 = hex("9F02069F03069F1A0295055F2A029A039C019F3704");
    private static final byte[] CDOL2 = hex("8A0295059F3704");

    public final String pan;
    public final String name;
    /** YYMMDD */
    public final String expiry;
    private final byte[] key;
    private int atc;
    private boolean selected;
    private int generateAcCount;
    private byte[] lastAc;
    private boolean issuerAuthenticated;
    /** Electronic cash: balance, its upper limit and the single transaction limit, in cents. */
    public long ecBalance = 10000;
    public long ecBalanceLimit = 100000;
    public long ecSingleLimit = 50000;
    /** The approved transactions: the CDOL1 data of each, then its ATC. */
    public final java.util.List<byte[]> log = new java.util.ArrayList<byte[]>();
    /** The loads of the electronic-cash balance: the CDOL1 data of the transaction, then its ATC. */
    public final java.util.List<byte[]> loadLog = new java.util.ArrayList<byte[]>();
    private byte[] lastCdol1;

    public EmvChipCard(String pan, String name, String expiry) {
        this.pan = pan;
        this.name = name;
        this.expiry = expiry;
        try {
            key = Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(pan.getBytes()), 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String track1() {
        return "B" + pan + "^" + name + "^" + expiry.substring(0, 4) + "2200000000";
    }

    public String track2() {
        return pan + "=" + expiry.substring(0, 4) + "2200000000";
    }

    @Override
    public byte[] atr() {
        return hex("3B6800000073C84000009000");
    }

    @Override
    public void reset() {
        selected = false;
        generateAcCount = 0;
        issuerAuthenticated = false;
    }

    @Override
    public byte[] exchange(byte[] apdu) {
        int cla = apdu[0] & 0xFF;
        int ins = apdu[1] & 0xFF;
        int p1 = apdu[2] & 0xFF;
        int p2 = apdu[3] & 0xFF;
        byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
        if (ins == 0xA4 && p1 == 0x04) {
            return select(data);
        } else if (ins == 0xB2) {
            return readRecord(p1, p2 >> 3);
        } else if (cla == 0x80 && ins == 0xA8 && selected) {
            atc++;
            // AIP 7C00, AFL: SFI 2 records 1 to 2
            return ok(tlv(0x80, hex("7C00"), hex("10010200")));
        } else if (cla == 0x80 && ins == 0xAE && selected) {
            return generateAc(p1, data);
        } else if (ins == 0x82 && selected) {
            return externalAuthenticate(data);
        } else if (cla == 0x04 && ins == 0xDA && selected) {
            return putData((p1 << 8) | p2, data);
        } else if (cla == 0x80 && ins == 0xCA) {
            return getData((p1 << 8) | p2);
        }
        return hex("6D00");
    }

    private byte[] select(byte[] name) {
        if (Arrays.equals(name, PSE)) {
            return ok(tlv(0x6F, tlv(0x84, PSE), tlv(0xA5, tlv(0x88, new byte[] {1}))));
        }
        if (name.length >= 5 && Arrays.equals(name, Arrays.copyOf(AID, name.length))) {
            selected = true;
            return ok(tlv(0x6F, tlv(0x84, AID), tlv(0xA5, tlv(0x50, "PBOC DEBIT".getBytes()), tlv(0x87, new byte[] {1}))));
        }
        return hex("6A82");
    }

    private byte[] readRecord(int record, int sfi) {
        if (sfi == 1 && record == 1) {
            return ok(tlv(0x70, tlv(0x61, tlv(0x4F, AID), tlv(0x50, "PBOC DEBIT".getBytes()), tlv(0x87, new byte[] {1}))));
        }
        if (sfi == 2 && record == 1 && selected) {
            String track2 = pan + "D" + expiry.substring(0, 4) + "2200000000";
            return ok(tlv(0x70, tlv(0x57, hex(track2.length() % 2 == 0 ? track2 : track2 + "F")),
                    tlv(0x5F20, name.getBytes()), tlv(0x9F1F, "000000".getBytes())));
        }
        if (sfi == 2 && record == 2 && selected) {
            // CVM list: enciphered PIN online, always
            return ok(tlv(0x70, tlv(0x5A, hex(pan.length() % 2 == 0 ? pan : pan + "F")),
                    tlv(0x5F24, hex(expiry)), tlv(0x5F34, new byte[] {1}), tlv(0x8C, CDOL1), tlv(0x8D, CDOL2),
                    tlv(0x8E, hex("00000000000000000203"))));
        }
        return hex("6A83");
    }

    private byte[] generateAc(int p1, byte[] cdolData) {
        generateAcCount++;
        int cid;
        if (generateAcCount == 1) {
            cid = p1 & 0xC0;
            lastCdol1 = cdolData;
        } else {
            // second GENERATE AC: approve only what the issuer authenticated and approved ("00")
            boolean approved = issuerAuthenticated && cdolData.length >= 2 && cdolData[0] == '0' && cdolData[1] == '0';
            // The second call's data starts with CDOL2's tag 8A, the ARC: ASCII "00" (30 30) after
            // a matching EXTERNAL AUTHENTICATE, with P1 asking for a TC (0x40), gives CID 40;
            // anything else gives an AAC (00).
            cid = approved && (p1 & 0xC0) == 0x40 ? 0x40 : 0x00;
        }
        byte[] atcBytes = {(byte) (atc >> 8), (byte) atc};
        lastAc = mac(concat(cdolData, atcBytes));
        if (cid == 0x40 && lastCdol1 != null) {
            log.add(concat(lastCdol1, atcBytes));
        }
        return ok(tlv(0x77, tlv(0x9F27, new byte[] {(byte) cid}), tlv(0x9F36, atcBytes), tlv(0x9F26, lastAc),
                tlv(0x9F10, new byte[] {0x07, 0x01, 0x01, (byte) cid, 0x00, 0x00, 0x00, 0x01})));
    }

    private byte[] externalAuthenticate(byte[] data) {
        if (lastAc == null || data.length != 10) {
            return hex("6700");
        }
        issuerAuthenticated = Arrays.equals(Arrays.copyOf(data, 8), arpc(lastAc, Arrays.copyOfRange(data, 8, 10)));
        return issuerAuthenticated ? hex("9000") : hex("6300");
    }

    private byte[] getData(int tag) {
        if (tag == 0x9F36) {
            return ok(tlv(0x9F36, new byte[] {(byte) (atc >> 8), (byte) atc}));
        }
        if (tag == 0x9F17) {
            return ok(tlv(0x9F17, new byte[] {3}));
        }
        if (tag == 0x9F79 || tag == 0x9F77 || tag == 0x9F78) {
            long value = tag == 0x9F79 ? ecBalance : tag == 0x9F77 ? ecBalanceLimit : ecSingleLimit;
            return ok(tlv(tag, hex(String.format("%012d", value))));
        }
        return hex("6A88");
    }

    /** An issuer script sets the electronic-cash balance (6 bytes BCD, then its MAC) after issuer authentication. */
    private byte[] putData(int tag, byte[] data) {
        if (tag != 0x9F79 || !issuerAuthenticated || data.length < 6 || lastCdol1 == null) {
            return hex("6985");
        }
        ecBalance = Long.parseLong(hex(Arrays.copyOf(data, 6)));
        loadLog.add(concat(lastCdol1, new byte[] {(byte) (atc >> 8), (byte) atc}));
        return hex("9000");
    }

    /** The issuer's answer to an ARQC: 3DES(ARQC xor ARC), as the issuer host computes it with the card's key. */
    public byte[] arpc(byte[] arqc, byte[] arc) {
        byte[] block = arqc.clone();
        block[0] ^= arc[0];
        block[1] ^= arc[1];
        return cipher("DESede/ECB/NoPadding", block);
    }

    private byte[] mac(byte[] data) {
        // 0x80 then zeros up to the next multiple of 8, always adding at least one byte: a 21-byte
        // input becomes 24.
        byte[] padded = Arrays.copyOf(data, (data.length / 8 + 1) * 8);
        padded[data.length] = (byte) 0x80;
        byte[] enc = cipher("DESede/CBC/NoPadding", padded);
        return Arrays.copyOfRange(enc, enc.length - 8, enc.length);
    }

    private byte[] cipher(String transformation, byte[] data) {
        try {
            Cipher c = Cipher.getInstance(transformation);
            // The 16-byte key is extended to 24 bytes as K1 K2 K1, the two-key triple-DES form.
            SecretKeySpec k = new SecretKeySpec(concat(key, Arrays.copyOf(key, 8)), "DESede");
            if (transformation.contains("CBC")) {
                c.init(Cipher.ENCRYPT_MODE, k, new IvParameterSpec(new byte[8]));
            } else {
                c.init(Cipher.ENCRYPT_MODE, k);
            }
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] ok(byte[] data) {
        return concat(data, hex("9000"));
    }

    static byte[] concat(byte[] a, byte[] b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(a, 0, a.length);
        out.write(b, 0, b.length);
        return out.toByteArray();
    }
}
