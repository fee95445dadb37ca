package com.welbera.standin;

import static com.welbera.standin.BerTlv.hex;
import static com.welbera.standin.EmvChipCard.concat;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for a transit e-purse card in the contact slot: the city one-card application
 * (A000000632010105) and the ETC directory (3F00 / 1001) over the same purse. Files 0015 (issuer,
 * card number, enable flag), 0016 (cardholder), 0017 (city); a balance, a PIN, load records.
 * Loads follow the e-purse scheme: INITIALIZE FOR LOAD answers MAC1, CREDIT FOR LOAD checks MAC2
 * and answers TAC; purchases too: INITIALIZE FOR PURCHASE answers the challenge, DEBIT FOR PURCHASE
 * checks MAC1, takes the amount off the balance and answers TAC and MAC2; writes carry a MAC over
 * the last challenge. MACs are 3DES CBC-MACs under a key of its own, which the issuer and terminal
 * side (mac2, mac1, writeMac) shares.
 */
public class TransitCard implements ChipCard {
    static final byte[] OCS_AID = hex("A000000632010105");

    public final String cardNo;
    private final byte[] key;
    private final byte[] file15 = new byte[43];
    private final byte[] file16 = new byte[55];
    private final byte[] file17 = new byte[60];
    private final List<byte[]> records = new ArrayList<byte[]>();
    private long balance;
    private int atc;
    private byte[] challenge = new byte[4];
    private byte[] loadInit;
    private byte[] purchaseInit;
    private boolean pinVerified;

    /** cardNo: 20 digits */
    public TransitCard(String cardNo, long balance) {
        this.cardNo = cardNo;
        this.balance = balance;
        System.arraycopy(hex(cardNo), 0, file15, 10, 10);
        System.arraycopy(hex("20200101"), 0, file15, 20, 4);
        System.arraycopy(hex("0101"), 0, file15, 28, 2);
        System.arraycopy(hex("0755"), 0, file17, 6, 2);
        try {
            key = Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(cardNo.getBytes()), 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized long balance() {
        return balance;
    }

    public synchronized boolean enabled() {
        return file15[9] == 1;
    }

    @Override
    public byte[] atr() {
        return concat(hex("3B6D00004D54"), concat(hex("86930000"), Arrays.copyOf(hex(cardNo), 6)));
    }

    @Override
    public synchronized void reset() {
        pinVerified = false;
        loadInit = null;
        purchaseInit = null;
    }

    @Override
    public synchronized byte[] exchange(byte[] apdu) {
        int cla = apdu[0] & 0xFF;
        int ins = apdu[1] & 0xFF;
        int p1 = apdu[2] & 0xFF;
        int p2 = apdu[3] & 0xFF;
        byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
        int le = apdu.length == 5 ? apdu[4] & 0xFF : apdu.length > 5 + data.length ? apdu[5 + data.length] & 0xFF : 0;
        if (ins == 0xA4) {
            boolean known = p1 == 0x04 ? Arrays.equals(data, OCS_AID)
                    : Arrays.equals(data, hex("3F00")) || Arrays.equals(data, hex("1001"));
            return known ? hex("9000") : hex("6A82");
        }
        if (ins == 0xB0) {
            byte[] file = p1 == 0x95 ? file15 : p1 == 0x96 ? file16 : p1 == 0x97 ? file17 : null;
            if (file == null) {
                return hex("6A82");
            }
            return ok(Arrays.copyOf(file, le == 0 ? file.length : Math.min(le, file.length)));
        }
        if (ins == 0x84) {
            new SecureRandom().nextBytes(challenge);
            return ok(challenge.clone());
        }
        if (cla == 0x04 && ins == 0xD6) {
            return update(p1, p2, data);
        }
        if (ins == 0x20) {
            pinVerified = Arrays.equals(data, "123456".getBytes());
            return pinVerified ? hex("9000") : hex("63C2");
        }
        if (cla == 0x80 && ins == 0x5C) {
            byte[] b = amount(balance);
            return ok(p1 == 0x05 ? concat(concat(b, amount(100000)), new byte[8]) : b);
        }
        if (ins == 0xB2) {
            return ok(records.isEmpty() ? new byte[23] : records.get(records.size() - 1));
        }
        if (cla == 0x80 && ins == 0x50) {
            return p1 == 0x01 ? initializeForPurchase(data) : initializeForLoad(data);
        }
        if (cla == 0x80 && ins == 0x54) {
            return debitForPurchase(data);
        }
        if (cla == 0x80 && ins == 0x52) {
            return creditForLoad(data);
        }
        return hex("6D00");
    }

    private byte[] update(int p1, int offset, byte[] data) {
        byte[] content = Arrays.copyOf(data, data.length - 4);
        if (!Arrays.equals(writeMac(content), Arrays.copyOfRange(data, data.length - 4, data.length))) {
            return hex("6988");
        }
        byte[] file = p1 == 0x95 ? file15 : file16;
        System.arraycopy(content, 0, file, offset, Math.min(content.length, file.length - offset));
        return hex("9000");
    }

    /** 01 | amount(4) | terminal(6) -> balance(4) ATC(2) key version algorithm random(4) MAC1(4) */
    private byte[] initializeForLoad(byte[] data) {
        new SecureRandom().nextBytes(challenge);
        loadInit = data.clone();
        byte[] mac1 = mac(concat(concat(amount(balance), Arrays.copyOfRange(data, 1, 5)), concat(new byte[] {2}, Arrays.copyOfRange(data, 5, 11))));
        return ok(concat(concat(amount(balance), new byte[] {(byte) (atc >> 8), (byte) atc, 1, 0}), concat(challenge.clone(), mac1)));
    }

    /** date time(7) | MAC2(4) -> TAC(4) */
    private byte[] creditForLoad(byte[] data) {
        if (loadInit == null) {
            return hex("6985");
        }
        byte[] time = Arrays.copyOf(data, 7);
        if (!Arrays.equals(mac2(time), Arrays.copyOfRange(data, 7, 11))) {
            return hex("9302");
        }
        long amount = Long.parseLong(hex(Arrays.copyOfRange(loadInit, 1, 5)), 16);
        balance += amount;
        atc++;
        records.add(concat(concat(new byte[] {(byte) (atc >> 8), (byte) atc}, Arrays.copyOfRange(loadInit, 1, 5)),
                concat(new byte[] {0, 0, 0, 2}, concat(Arrays.copyOfRange(loadInit, 5, 11), time))));
        loadInit = null;
        return ok(mac(concat(amount(balance), time)));
    }

    /** key index | amount(4) | terminal(6) -> balance(4) ATC(2) overdraft limit(3) key version algorithm random(4) */
    private byte[] initializeForPurchase(byte[] data) {
        new SecureRandom().nextBytes(challenge);
        purchaseInit = data.clone();
        return ok(concat(concat(amount(balance), new byte[] {(byte) (atc >> 8), (byte) atc, 0, 0, 0, 1, 0}), challenge.clone()));
    }

    /** terminal serial(4) | date time(7) | MAC1(4) -> TAC(4) MAC2(4) */
    private byte[] debitForPurchase(byte[] data) {
        if (purchaseInit == null) {
            return hex("6985");
        }
        if (!Arrays.equals(mac1(Arrays.copyOf(data, 11)), Arrays.copyOfRange(data, 11, 15))) {
            return hex("9302");
        }
        long amount = Long.parseLong(hex(Arrays.copyOfRange(purchaseInit, 1, 5)), 16);
        if (amount > balance) {
            return hex("9401");
        }
        balance -= amount;
        atc++;
        byte[] terminal = Arrays.copyOfRange(purchaseInit, 5, 11);
        records.add(concat(concat(new byte[] {(byte) (atc >> 8), (byte) atc}, Arrays.copyOfRange(purchaseInit, 1, 5)),
                concat(new byte[] {0, 0, 0, 6}, concat(terminal, Arrays.copyOfRange(data, 4, 11)))));
        byte[] tac = mac(concat(concat(Arrays.copyOfRange(purchaseInit, 1, 5), new byte[] {6}), concat(terminal, Arrays.copyOf(data, 11))));
        byte[] mac2 = mac(Arrays.copyOfRange(purchaseInit, 1, 5));
        purchaseInit = null;
        return ok(concat(tac, mac2));
    }

    // ------------------------------------------------------------ the issuer's side

    /** MAC1 of the pending purchase for this terminal serial and date time (4 + 7 bytes). */
    public synchronized byte[] mac1(byte[] serialAndTime) {
        return mac(concat(concat(challenge, Arrays.copyOfRange(purchaseInit, 1, 5)), concat(new byte[] {6}, concat(Arrays.copyOfRange(purchaseInit, 5, 11), serialAndTime))));
    }

    /** MAC2 for the pending load at this date and time (7 bytes BCD). */
    public synchronized byte[] mac2(byte[] time) {
        return mac(concat(concat(challenge, Arrays.copyOfRange(loadInit, 1, 5)), concat(new byte[] {2}, concat(Arrays.copyOfRange(loadInit, 5, 11), time))));
    }

    /** MAC over the last challenge and the data written. */
    public synchronized byte[] writeMac(byte[] content) {
        return mac(concat(challenge, content));
    }

    private byte[] mac(byte[] data) {
        try {
            Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(concat(key, Arrays.copyOf(key, 8)), "DESede"), new IvParameterSpec(new byte[8]));
            byte[] r = c.doFinal(Arrays.copyOf(data, (data.length + 7) / 8 * 8));
            return Arrays.copyOfRange(r, r.length - 8, r.length - 4);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] amount(long cents) {
        return hex(String.format("%08X", cents));
    }

    private static byte[] ok(byte[] data) {
        return concat(data, hex("9000"));
    }
}
