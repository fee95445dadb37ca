package com.welbera.standin;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Stand-in for a Chinese ID card (resident, foreigner 'I' or Hong Kong/Macao/Taiwan 'J'): the 256
 * bytes of UTF-16LE text in the card's layout, the 1024-byte WLT photo block and a 1024-byte
 * fingerprint block. Over the contactless field (ISO 14443) it answers SELECT and streams its
 * record, 9-byte header first, one block per READ, from the start again after a power-on.
 */
public class IdCard implements ChipCard {
    private static final Charset UTF16LE = Charset.forName("UTF-16LE");

    final byte[] text = new byte[256];
    final byte[] photo = new byte[1024];
    final byte[] finger = new byte[1024];
    private int readPos;

    private IdCard(String seed) {
        Arrays.fill(text, (byte) 0x20);
        for (int i = 1; i < text.length; i += 2) {
            text[i] = 0;
        }
        // Photo and fingerprint bytes are a pattern derived with SHA-256 from the card number, so
        // cards with the same number get the same bytes. A real card holds its holder's image data
        // here.
        fill(photo, "photo" + seed);
        fill(finger, "finger" + seed);
    }

    /** Resident card; sex '1' male, '2' female; nation code "01" (Han)...; dates yyyyMMdd. */
    public static IdCard resident(String name, char sex, String nation, String birth, String address,
                                  String idNo, String org, String begin, String end) {
        IdCard card = new IdCard(idNo);
        card.put(0, 30, name).put(30, 2, String.valueOf(sex)).put(32, 4, nation).put(36, 16, birth)
                .put(52, 70, address).put(122, 36, idNo).put(158, 30, org).put(188, 16, begin).put(204, 16, end);
        return card;
    }

    /** Foreign permanent resident card. */
    public static IdCard foreigner(String englishName, char sex, String cardNo, String country, String chineseName,
                                   String begin, String end, String birth) {
        IdCard card = new IdCard(cardNo);
        card.put(0, 120, englishName).put(120, 2, String.valueOf(sex)).put(122, 30, cardNo).put(152, 6, country)
                .put(158, 30, chineseName).put(188, 16, begin).put(204, 16, end).put(220, 16, birth)
                .put(236, 4, "01").put(240, 8, "1500").put(248, 2, "I");
        return card;
    }

    /** Hong Kong, Macao and Taiwan residence permit. */
    public static IdCard hmt(String name, char sex, String birth, String address, String idNo, String org,
                             String begin, String end, String passNo, String issueCount) {
        IdCard card = new IdCard(idNo);
        card.put(0, 30, name).put(30, 2, String.valueOf(sex)).put(36, 16, birth).put(52, 70, address)
                .put(122, 36, idNo).put(158, 30, org).put(188, 16, begin).put(204, 16, end)
                .put(220, 18, passNo).put(238, 4, issueCount).put(248, 2, "J");
        return card;
    }

    private IdCard put(int offset, int length, String value) {
        byte[] v = value.getBytes(UTF16LE);
        System.arraycopy(v, 0, text, offset, Math.min(length, v.length));
        return this;
    }

    private static void fill(byte[] block, String seed) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes());
            for (int i = 0; i < block.length; i++) {
                block[i] = (byte) (digest[i % digest.length] ^ i);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The record a reader module delivers: header, text, photo. */
    public byte[] record() {
        byte[] header = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x05, 0x08, 0x00, 0x00};
        return EmvChipCard.concat(EmvChipCard.concat(header, text), photo);
    }

    public byte[] photo() {
        return photo.clone();
    }

    public byte[] finger() {
        return finger.clone();
    }

    @Override
    public byte[] atr() {
        return BerTlv.hex("3B8880010000000000718100F8");
    }

    @Override
    public void reset() {
        readPos = 0;
    }

    /** SELECT (00A4) answers 9000; READ (80B0) gives the next Le x 8 bytes of the record. */
    @Override
    public byte[] exchange(byte[] apdu) {
        if ((apdu[1] & 0xFF) == 0xA4) {
            return BerTlv.hex("9000");
        }
        if ((apdu[0] & 0xFF) == 0x80 && (apdu[1] & 0xFF) == 0xB0) {
            byte[] record = record();
            int le = apdu.length > 4 ? (apdu[4] & 0xFF) * 8 : 0;
            byte[] part = Arrays.copyOfRange(record, readPos, Math.min(record.length, readPos + le));
            readPos = readPos + le >= record.length ? 0 : readPos + le;
            return EmvChipCard.concat(part, BerTlv.hex("9000"));
        }
        return BerTlv.hex("6D00");
    }
}
