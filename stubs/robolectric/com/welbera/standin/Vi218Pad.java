/*
 * Emulates a Bluetooth PIN pad for tests: consume() cuts 02-framed requests out of the host's byte
 * stream, checks the 03 end byte and the XOR check byte, and hands the body to answer(), whose
 * switch passes command codes it does not know on to answerNew(). The test's methods set what lies
 * in front of the pad and the commands read it; a missing input becomes a PadError that consume()
 * turns into an error frame or into no answer at all. consume() and the test's methods are
 * synchronized, so the device thread and the test share this state under the object's lock.
 */
package com.welbera.standin;

import static com.welbera.standin.BerTlv.hex;
import static com.welbera.standin.BerTlv.tlv;
import static com.welbera.standin.EmvChipCard.concat;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the Vi218 PIN pad (a bonded "Vi218S..." device): answers every 0A30 command that
 * Vi218 and BlueToothPassword send (frame 02 LEN(2) 0A 30 CMD SUB data 03 LRC; reply 0A30 with the
 * data, or 0B30 with an error number) from its own state: the bank card inserted or swiped, the
 * ID card laid on it, the PIN typed, the finger on the sensor, the signature written, the key
 * pressed, the keys loaded (check values follow them), its device data and log.
 * Nothing typed, laid or inserted: the command times out at once (error 04), or, once told to
 * hold, waits without answering; a contact power-on with no card answers error 82; cancel pressed
 * on the pad: error 01. Keys: 3DES, SM4 and SM2 with the pad's own key material.
 */
public class Vi218Pad extends StandInDevice {
    public static final String VERSION = "StandardApp_V2.00";
    private static final Charset GBK = Charset.forName("GBK");
    private static final byte[] DEVICE_KEY = hex("5A3C96E10F7B28D4C3A19E6B52F0873D");
    private static final int ERR_CANCEL = 0x01;
    private static final int ERR_FAIL = 0x03;
    private static final int ERR_TIMEOUT = 0x04;
    private static final int ERR_NO_CARD = 0x82;
    private static final int ERR_PIN_LENGTH = 0x20;
    private static final int ERR_NO_PUBLIC_KEY = 0x21;

    static {
        Security.addProvider(new BouncyCastleProvider());
    }

    // what is in front of the pad
    private EmvChipCard bankCard;
    private boolean chipInserted;
    private ChipCard contactCard;
    private IdCard idCard;
    private String pin;
    private byte[] finger;
    private List<int[]> signature;
    private Character key;
    private boolean cancelPressed;
    private boolean holdWhenMissing;
    private ChipCard poweredCard;

    // what it holds
    private byte[] mainKey = new byte[16];
    private byte[] workKey = new byte[16];
    private byte[] macKey = new byte[16];
    private byte[] des3MainKey = new byte[16];
    private byte[] trackKey = new byte[16];
    private byte[] sm4MainKey = new byte[16];
    private byte[] sm4WorkKey = new byte[16];
    private byte[] sm4TrackKey = new byte[16];
    private String rsaFlag;
    private java.security.PublicKey rsaKey;
    private byte[] hostSm2Key;
    private final byte[] padSm2Key;
    private String bankName = "";
    private String serialNumber = "XY10001";
    private String merchantNumber = "898100000000001";
    private String terminalNumber = "XY12345";
    private String bluetoothName = "Vi218S";
    private String fingerModule = "天诚盛业";
    private final ByteArrayOutputStream program = new ByteArrayOutputStream();
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private byte[] bluetoothSettings;
    private String lastText;
    private final List<String> log = new ArrayList<String>();

    public Vi218Pad() {
        X9ECParameters curve = GMNamedCurves.getByName("sm2p256v1");
        BigInteger d = new BigInteger(1, hex("3945208F7B2144B13F36E38AC6D39F95889393692860B51A42FB81EF4DF7C5B8"));
        padSm2Key = curve.getG().multiply(d).normalize().getEncoded(false);
    }

    // ------------------------------------------------------------ what the test does in front of it

    public synchronized void insertCard(EmvChipCard card) {
        bankCard = card;
        chipInserted = true;
        contactCard = card;
    }

    public synchronized void swipeCard(EmvChipCard card) {
        bankCard = card;
        chipInserted = false;
    }

    /** A chip card of another kind (transit, ETC) in the contact slot. */
    public synchronized void insertChip(ChipCard card) {
        contactCard = card;
    }

    public synchronized void layIdCard(IdCard card) {
        idCard = card;
    }

    public synchronized void typePin(String digits) {
        pin = digits;
    }

    public synchronized void placeFinger(byte[] feature) {
        finger = feature;
    }

    public synchronized void sign(List<int[]> points) {
        signature = points;
    }

    /** The finger module's vendor name, as the pad reports it. */
    public synchronized void setFingerModule(String vendor) {
        fingerModule = vendor;
    }

        public synchronized void pressKey(char k) {
        key = k;
    }

    /** From now on a command waits (does not answer) while its input is missing. */
    public synchronized void holdWhenMissing() {
        holdWhenMissing = true;
    }

    public synchronized void pressCancel() {
        cancelPressed = true;
    }

    public synchronized String shownText() {
        return lastText;
    }

    public synchronized byte[] programReceived() {
        return program.toByteArray();
    }

    public synchronized List<String> received() {
        return new ArrayList<String>(log);
    }

    /** The issuer's answer to the ARQC of the inserted card (the issuer holds the card's key). */
    public synchronized byte[] arpc(byte[] arqc, byte[] arc) {
        return bankCard.arpc(arqc, arc);
    }

    // ------------------------------------------------------------ framing

    @Override
    protected synchronized int consume(byte[] buf, int len, OutputStream toHost) throws IOException {
        if (buf[0] != 0x02) {
            return 1;
        }
        if (len < 6) {
            return 0;
        }
        String lenHex = hex(Arrays.copyOfRange(buf, 1, 3));
        int bodyLen = (buf[5] & 0xFF) < 0x30 && lenHex.matches("\\d{4}") ? Integer.parseInt(lenHex)
                : ((buf[1] & 0xFF) << 8) | (buf[2] & 0xFF);
        int total = bodyLen + 5;
        if (len < total) {
            return 0;
        }
        byte[] body = Arrays.copyOfRange(buf, 3, 3 + bodyLen);
        log.add(hex(body));
        if (buf[total - 2] != 0x03 || xor(buf, 1, total - 1) != buf[total - 1]) {
            toHost.write(frame(body, true, new byte[] {0x13}));
            return total;
        }
        byte[] reply;
        try {
            reply = answer(body);
        } catch (PadError e) {
            reply = e.code < 0 ? null : frame(body, true, new byte[] {(byte) e.code});
        } catch (Exception e) {
            reply = frame(body, true, new byte[] {ERR_FAIL});
        }
        if (reply != null) {
            toHost.write(reply);
        }
        return total;
    }

    private static byte[] frame(byte[] request, boolean error, byte[] data) {
        byte[] body = concat(new byte[] {(byte) (error ? 0x0B : 0x0A), 0x30, request[2], request[3]}, data);
        String bcd = String.format("%04d", body.length);
        byte[] len = (request[2] & 0xFF) < 0x30 && body.length <= 9999 ? hex(bcd)
                : new byte[] {(byte) (body.length >> 8), (byte) body.length};
        byte[] f = concat(concat(new byte[] {0x02}, len), concat(body, new byte[] {0x03}));
        return concat(f, new byte[] {xor(f, 1, f.length)});
    }

    private static final class PadError extends Exception {
        final int code;

        PadError(int code) {
            this.code = code;
        }
    }

    private void waitFor(Object input) throws PadError {
        if (cancelPressed) {
            cancelPressed = false;
            throw new PadError(ERR_CANCEL);
        }
        if (input == null) {
            throw new PadError(holdWhenMissing ? -1 : ERR_TIMEOUT);
        }
    }

    // ------------------------------------------------------------ commands

    private byte[] answer(byte[] body) throws Exception {
        String command = hex(Arrays.copyOfRange(body, 2, 4));
        byte[] p = Arrays.copyOfRange(body, 4, body.length);
        byte[] ok = {0x11};
        switch (command) {
        case "0601":
            return frame(body, false, lv(VERSION.getBytes()));
        case "0602":
            return frame(body, false, lv(mainKey));
        case "0801":
            bankName = new String(p, 0, p.length - 1, GBK);
            return frame(body, false, ok);
        case "5555":
            return frame(body, false, ok);
        // ---- cards
        case "0101":
            return frame(body, false, readCard());
        case "0201":
            return frame(body, false, lv(pinDigits(p[1])));
        case "1201":
        case "1301":
            return frame(body, false, lv(des3(workKey, pinBlock(), true)));
        case "1202":
            return frame(body, false, des3(workKey, pinBlock(), true));
        case "2401":
            return frame(body, false, concat(new byte[] {8}, des3(workKey, pinBlock(), true)));
        case "1901":
            return frame(body, false, rsaPin());
        // ---- keys
        case "1401":
            mainKey = hex(new String(Arrays.copyOfRange(p, 1, p.length)));
            return frame(body, false, ok);
        case "1101":
            workKey = des3(mainKey, hex(new String(Arrays.copyOfRange(p, 1, p.length))), false);
            return frame(body, false, ok);
        case "1102":
            return frame(body, false, updateMainKey(p));
        case "1103":
            return frame(body, false, Arrays.copyOf(checkValue(workKey), 8));
        case "1601":
            return frame(body, false, lv(des3(DEVICE_KEY, mainKey, true)));
        case "1801":
            int flagLen = p[0];
            rsaFlag = new String(p, 1, flagLen);
            rsaKey = rsaPublicKey(Arrays.copyOfRange(p, 3 + flagLen, p.length));
            return frame(body, false, ok);
        case "2101":
            waitFor(rsaFlag);
            return frame(body, false, lv(rsaFlag.getBytes()));
        case "B100":
            // an 8-byte head, then the key's X|Y
            return frame(body, false, lv(concat(new byte[8], Arrays.copyOfRange(padSm2Key, 1, 65))));
        case "B101":
            hostSm2Key = Arrays.copyOfRange(p, 1, p.length);
            return frame(body, false, ok);
        case "B102":
            return frame(body, false, lv(sm2Pin()));
        case "B103":
            // key + check value, or (SCCBA) main index, work index, 02, key, check value
            byte[] workKeyField = lvValue(p, 0);
            int keyAt = workKeyField.length == 27 ? 3 : 0;
            sm4WorkKey = sm4(sm4MainKey, Arrays.copyOfRange(workKeyField, keyAt, keyAt + 16), false);
            return frame(body, false, ok);
        case "B104":
            return frame(body, false, lv(sm4(sm4WorkKey, concat(pinBlock(), new byte[8]), true)));
        case "B106":
            if ((p[0] & 0xFF) != p.length - 1) {
                throw new PadError(ERR_FAIL);
            }
            sm4MainKey = Arrays.copyOfRange(p, 1, 17);
            return frame(body, false, ok);
        // ---- contact and contactless chips
        case "A000":
            return frame(body, false, new byte[] {powerOn()});
        case "A001":
            poweredCard = null;
            return frame(body, false, ok);
        case "A002":
            return frame(body, false, chipExchange(Arrays.copyOfRange(p, 3, p.length)));
        case "B146":
            return frame(body, false, apdu(p));
        default:
            return answerNew(body, command, p);
        }
    }

    private byte[] answerNew(byte[] body, String command, byte[] p) throws Exception {
        byte[] ok = {0x11};
        switch (command) {
        // ---- ID card
        case "0301":
            waitFor(idCard);
            return frame(body, false, concat(idCard.text, idCard.photo));
        case "0302":
            waitFor(idCard);
            return frame(body, false, concat(concat(idCard.text, idCard.photo), idCard.finger));
        // ---- fingerprint
        case "0401":
            waitFor(finger);
            byte[] vendor = fingerModule.getBytes(GBK);
            return frame(body, false, concat(concat(new byte[] {(byte) finger.length, (byte) (finger.length >> 8)}, finger),
                    concat(u16(vendor.length), vendor)));
        case "0403":
            waitFor(finger);
            return frame(body, false, finger);
        case "0402":
            waitFor(finger);
            return frame(body, false, fingerImage());
        case "0404":
            return frame(body, false, fingerModule.getBytes(GBK));
        case "0405":
            waitFor(finger);
            // Answers 1 only for a feature equal byte for byte to the one placed, whereas
            // fingerprint algorithms score how alike two features are.
            return frame(body, false, new byte[] {(byte) (Arrays.equals(finger, lv2Value(p, 1)) ? 1 : 0)});
        case "0406":
            return frame(body, false, (fingerModule + " TCFP-200").getBytes(GBK));
        // ---- signature and display
        case "0501":
            waitFor(signature);
            return frame(body, false, signatureImage(u16(p, 1), u16(p, 3)));
        case "0502":
            waitFor(signature);
            return frame(body, false, signaturePoints());
        case "0503":
            waitFor(signature);
            return frame(body, false, signatureImage(160, 60));
        case "0504":
            lastText = new String(Arrays.copyOfRange(p, 10, 10 + (p[9] & 0xFF)), GBK);
            return frame(body, false, pressedKey());
        case "0505":
            // the image in pieces (index, count, LV(2) piece); the key after the last one
            if (u16(p, 1) == 1) {
                image.reset();
            }
            image.write(lv2Value(p, 5));
            if (u16(p, 1) < u16(p, 3)) {
                return frame(body, false, ok);
            }
            lastText = "image:" + image.size();
            return frame(body, false, pressedKey());
        // ---- device
        case "0603":
            return frame(body, false, serialNumber.getBytes(GBK));
        case "0604":
            serialNumber = lvText(p, 0);
            return frame(body, false, ok);
        case "0605":
            return frame(body, false, concat(lv(merchantNumber.getBytes(GBK)), lv(terminalNumber.getBytes(GBK))));
        case "0606":
            merchantNumber = lvText(p, 0);
            terminalNumber = lvText(p, 1 + (p[0] & 0xFF));
            return frame(body, false, ok);
        case "0607":
            bluetoothName = lvText(p, 0);
            return frame(body, false, ok);
        case "0608":
            return frame(body, false, ("Vi218|" + VERSION + "|" + serialNumber + "|" + bluetoothName).getBytes(GBK));
        case "0609":
            mainKey = new byte[16];
            workKey = new byte[16];
            macKey = new byte[16];
            serialNumber = "";
            bankName = "";
            return frame(body, false, ok);
        case "060A":
            StringBuilder sb = new StringBuilder();
            for (String line : log) {
                sb.append(line).append('\n');
            }
            return frame(body, false, sb.toString().getBytes(GBK));
        case "060B":
            if (u16(p, 1) == 1) {
                program.reset();
            }
            program.write(lv2Value(p, 5));
            return frame(body, false, ok);
        case "060C":
            bluetoothSettings = lv2Value(p, 0);
            return frame(body, false, ok);
        // ---- IC card
        case "0701":
            return frame(body, false, icInfo(new String(lvValue(p, 2), GBK)).getBytes(GBK));
        case "070E":
            return frame(body, false, arqc());
        case "0702":
            return frame(body, false, afterOnline(issuerBytes(lv2Value(p, 0)), false));
        case "070F":
            return frame(body, false, afterOnline(issuerBytes(lv2Value(p, 0)), true));
        case "0703":
            waitFor(chipInserted ? bankCard : null);
            // ARPC and ARC, or the whole 91 TLV (then the trade type)
            byte[] arpc = issuerBytes(lv2Value(p, 0));
            arpc = arpc.length >= 12 && arpc[0] == (byte) 0x91 ? Arrays.copyOfRange(arpc, 2, 12) : Arrays.copyOf(arpc, 10);
            if (!Arrays.equals(hex("9000"), bankCard.exchange(concat(hex("008200000A"), arpc)))) {
                throw new PadError(ERR_FAIL);
            }
            return frame(body, false, ok);
        case "0704":
            waitFor(contactCard);
            for (int pos = 1, i = 0; i < p[0]; i++) {
                byte[] item = lv2Value(p, pos);
                pos += 2 + item.length;
                byte[] r = contactCard.exchange(item);
                if (r[r.length - 2] != (byte) 0x90) {
                    throw new PadError(ERR_FAIL);
                }
            }
            return frame(body, false, ok);
        case "0705":
        case "0706":
            waitFor(chipInserted ? bankCard : null);
            return frame(body, false, transactionLog(command.equals("0705") ? bankCard.log : bankCard.loadLog).getBytes(GBK));
        case "0707":
        case "0708":
            waitFor(chipInserted ? bankCard : null);
            long value = command.equals("0707") ? bankCard.ecBalance : bankCard.ecBalanceLimit;
            return frame(body, false, ("156|" + String.format("%012d", value)).getBytes(GBK));
        case "0709":
            waitFor(bankCard);
            return frame(body, false, (chipInserted ? "IC" : "MSR").getBytes(GBK));
        case "070A":
            // whether the card in the slot holds the transit application
            waitFor(contactCard);
            contactCard.reset();
            byte[] select = contactCard.exchange(concat(hex("00A4040008"), TransitCard.OCS_AID));
            return frame(body, false, new byte[] {(byte) (Arrays.equals(select, hex("9000")) ? 1 : 0)});
        case "070B":
            waitFor(chipInserted ? bankCard : null);
            return frame(body, false, ok);
        case "070C":
            waitFor(bankCard);
            return frame(body, false, bankCard.pan.getBytes(GBK));
        case "070D":
            waitFor(bankCard);
            byte[] k = p[1] == 1 ? trackKey : sm4TrackKey;
            boolean sm4 = p[1] != 1;
            return frame(body, false, concat(lv(bankCard.pan.getBytes()), concat(
                    lv(encryptTrack(k, sm4, bankCard.track2())), lv(encryptTrack(k, sm4, "")))));
        // ---- keys and MAC
        case "0906":
            return frame(body, false, workKeyWithCheckValue(lvValue(p, 0)));
        case "0901":
        case "0905":
        case "0907":
        case "090B":
        case "090C":
            // key + check value, or (SCCBA's SM4 main key) index, 02, key, check value
            byte[] keyField = lvValue(p, 0);
            int at = command.equals("090B") && keyField.length == 26 ? 2 : 0;
            return frame(body, false, loadKey(command, Arrays.copyOfRange(keyField, at, at + 16)));
        case "0902":
            return frame(body, false, mac(macKey, lv2Value(p, 0), 3));
        case "0903":
            return frame(body, false, mac(macKey, lv2Value(p, 0), 1));
        case "0904":
            return frame(body, false, mac(macKey, lv2Value(p, 0), 19));
        case "0908":
            waitFor(hostSm2Key);
            return frame(body, false, sm2(hostSm2Key, sm4MainKey));
        case "0909":
            return frame(body, false, Arrays.copyOf(sm4(sm4MainKey, new byte[16], true), 8));
        case "090A":
            return frame(body, false, ok);
        case "090D":
            return frame(body, false, des3(workKey, pad8(lv2Value(p, 0)), true));
        default:
            throw new PadError(0x15);
        }
    }

    // ------------------------------------------------------------ cards

    private byte[] readCard() throws PadError {
        waitFor(bankCard);
        if (!chipInserted) {
            byte[] t1 = bankCard.track1().getBytes();
            byte[] t2 = bankCard.track2().getBytes();
            return concat(concat(lv(t1), lv(t2)), new byte[] {0});
        }
        byte[] f55 = arqc();
        byte[] t2 = bankCard.track2().replace('=', 'D').getBytes();
        return concat(concat(new byte[] {0, 1}, lv(t2)), concat(new byte[] {(byte) (f55.length >> 8), (byte) f55.length}, f55));
    }

    private final Map<Integer, byte[]> icData = new HashMap<Integer, byte[]>();

    /** Selects the card's payment application, reads its records and asks for an ARQC: the 55 field. */
    private byte[] arqc() throws PadError {
        waitFor(chipInserted ? bankCard : null);
        bankCard.reset();
        icData.clear();
        icData.put(0x9F02, hex("000000000000"));
        icData.put(0x9F03, hex("000000000000"));
        icData.put(0x9F1A, hex("0156"));
        icData.put(0x95, hex("0000000000"));
        icData.put(0x5F2A, hex("0156"));
        icData.put(0x9A, hex(new java.text.SimpleDateFormat("yyMMdd").format(new java.util.Date())));
        icData.put(0x9C, hex("00"));
        byte[] un = new byte[4];
        new SecureRandom().nextBytes(un);
        icData.put(0x9F37, un);
        card("00A40400" + String.format("%02X", EmvChipCard.AID.length) + hex(EmvChipCard.AID));
        // Unlike an EMV terminal, which fills GET PROCESSING OPTIONS from the card's PDOL and then
        // reads the records its AFL names, this sends an empty PDOL and always reads records 1 and
        // 2 of SFI 2.
        card("80A80000028300");
        card("00B2011400");
        card("00B2021400");
        byte[] r = card("80AE8000" + cdol(icData.get(0x8C)));
        BerTlv.parse(Arrays.copyOf(r, r.length - 2), icData);
        ByteArrayOutputStream f55 = new ByteArrayOutputStream();
        for (int tag : new int[] {0x9F26, 0x9F27, 0x9F10, 0x9F37, 0x9F36, 0x95, 0x9A, 0x9C, 0x9F02, 0x5F2A,
                0x9F1A, 0x9F03, 0x5F34, 0x57}) {
            if (icData.containsKey(tag)) {
                byte[] t = tlv(tag, icData.get(tag));
                f55.write(t, 0, t.length);
            }
        }
        return f55.toByteArray();
    }

    private byte[] card(String apdu) throws PadError {
        byte[] r = bankCard.exchange(hex(apdu));
        if (r[r.length - 2] != (byte) 0x90) {
            throw new PadError(0x28);
        }
        BerTlv.parse(Arrays.copyOf(r, r.length - 2), icData);
        return r;
    }

    private String cdol(byte[] dol) {
        byte[] data = BerTlv.dolData(dol, icData);
        return String.format("%02X", data.length) + hex(data) + "00";
    }

    /** The issuer's answer (91, 8A, scripts 71/72): external authentication, then the second GENERATE AC. */
    private byte[] afterOnline(byte[] issuerData, boolean withLengths) throws PadError {
        waitFor(chipInserted ? bankCard : null);
        Map<Integer, byte[]> issuer = new HashMap<Integer, byte[]>();
        BerTlv.parse(issuerData, issuer);
        boolean authenticated = issuer.containsKey(0x91) && Arrays.equals(hex("9000"),
                bankCard.exchange(concat(hex("008200000A"), issuer.get(0x91))));
        icData.put(0x8A, issuer.containsKey(0x8A) ? issuer.get(0x8A) : Arrays.copyOfRange(issuer.get(0x91), 8, 10));
        byte[] r = bankCard.exchange(hex("80AE4000" + cdol(icData.get(0x8D))));
        BerTlv.parse(Arrays.copyOf(r, r.length - 2), icData);
        if (issuer.containsKey(0x86)) {
            // the script's command (one in this stand-in) after the second GENERATE AC
            bankCard.exchange(issuer.get(0x86));
        }
        boolean approved = authenticated && (icData.get(0x9F27)[0] & 0xC0) == 0x40;
        byte[] scriptResult = tlv(0xDF31, new byte[] {(byte) (approved ? 0x21 : 0x11), 0, 0, 0, 0});
        byte[] terminal = concat(tlv(0x9F27, icData.get(0x9F27)), tlv(0x9F26, icData.get(0x9F26)));
        if (!withLengths) {
            return concat(scriptResult, terminal);
        }
        return concat(concat(u16(scriptResult.length), scriptResult), concat(u16(terminal.length), terminal));
    }

    /** Letter tags: A PAN, B name, E/F/G electronic cash balance, limit and single limit, I expiry, J PAN sequence, K track 2. */
    private String icInfo(String letters) throws PadError {
        byte[] f55 = arqc();
        Map<Character, String> values = new HashMap<Character, String>();
        values.put('A', bankCard.pan);
        values.put('B', bankCard.name);
        values.put('E', String.format("%012d", bankCard.ecBalance));
        values.put('F', String.format("%012d", bankCard.ecBalanceLimit));
        values.put('G', String.format("%012d", bankCard.ecSingleLimit));
        values.put('I', bankCard.expiry);
        values.put('J', "01");
        values.put('K', bankCard.track2().replace('=', 'D'));
        StringBuilder sb = new StringBuilder();
        for (char c : letters.toCharArray()) {
            if (values.containsKey(c)) {
                sb.append(c).append(String.format("%03d", values.get(c).length())).append(values.get(c));
            }
        }
        return sb.append(',').append(hex(f55)).toString();
    }

    /**
     * Count (4 digits), then each entry (CDOL1 data: 9F02 9F03 9F1A 95 5F2A 9A 9C 9F37, then the ATC) as
     * P amount Q other R currency S date T type U time V country W merchant X ATC.
     */
    private String transactionLog(List<byte[]> entries) {
        StringBuilder sb = new StringBuilder(String.format("%04d", entries.size()));
        for (byte[] entry : entries) {
            String e = hex(entry);
            String atc = new String(new byte[] {(byte) (entry[entry.length - 2] & 0x7F), (byte) (entry[entry.length - 1] & 0x7F)}, GBK);
            sb.append("P012").append(e, 0, 12).append("Q012").append(e, 12, 24).append("R003").append(e, 39, 42)
                    .append("S006").append(e, 42, 48).append("T002").append(e, 48, 50).append("U006000000")
                    .append("V003156").append("W006STANDN").append("X002").append(atc);
        }
        return sb.toString();
    }

    private byte powerOn() throws PadError {
        poweredCard = contactCard != null ? contactCard : idCard;
        if (poweredCard == null) {
            throw new PadError(ERR_NO_CARD);
        }
        waitFor(poweredCard);
        poweredCard.reset();
        return (byte) (poweredCard == idCard ? 1 : 0);
    }

    /** 00 | response length(2) | response with its status word */
    private byte[] chipExchange(byte[] apdu) throws PadError {
        waitFor(poweredCard);
        byte[] r = poweredCard.exchange(apdu);
        return concat(new byte[] {0, (byte) (r.length >> 8), (byte) r.length}, r);
    }

    /**
     * The B146 frame APDU.generateCommand builds: tt len slot action aidLen aid [CLA INS P1 P2 Lc Le data]
     * text1 text2 (LV each) buzzer sleep voice; or the older one of oldGenerateCommand, without the
     * length and the fields after the data: tt slot action [aidLen aid CLA INS P1 P2 Lc Le data].
     */
    private byte[] apdu(byte[] p) throws PadError {
        int len = p[1] & 0xFF;
        int text1 = p.length > len + 2 ? p[len + 2] & 0xFF : p.length;
        boolean newForm = p.length > len + 3 + text1 && p.length == len + 7 + text1 + (p[len + 3 + text1] & 0xFF);
        if (!newForm) {
            p = concat(new byte[] {p[0], 0}, concat(Arrays.copyOfRange(p, 1, p.length), new byte[1]));
        }
        int action = p[3];
        int pos = 5 + (p[4] & 0xFF);
        if (action == 0x00) {
            if (contactCard == null) {
                throw new PadError(ERR_NO_CARD);
            }
            waitFor(contactCard);
            poweredCard = contactCard;
            contactCard.reset();
            return contactCard.atr();
        }
        if (action == 0x02) {
            poweredCard = null;
            return new byte[0];
        }
        waitFor(poweredCard);
        byte[] header = Arrays.copyOfRange(p, pos, pos + 4);
        int lc = p[pos + 4] & 0xFF;
        int le = p[pos + 5] & 0xFF;
        byte[] data = Arrays.copyOfRange(p, pos + 6, pos + 6 + lc);
        byte[] apdu = lc > 0 ? concat(concat(header, new byte[] {(byte) lc}), concat(data, new byte[] {(byte) le}))
                : concat(header, new byte[] {(byte) le});
        return poweredCard.exchange(apdu);
    }

    // ------------------------------------------------------------ PIN, fingerprint, signature

    private byte[] pinDigits(int length) throws PadError {
        waitFor(pin);
        if (length >= 4 && pin.length() != length) {
            throw new PadError(ERR_PIN_LENGTH);
        }
        byte[] digits = new byte[pin.length()];
        for (int i = 0; i < digits.length; i++) {
            digits[i] = (byte) (pin.charAt(i) - '0');
        }
        pin = null;
        return digits;
    }

    /** ISO 9564 format 0 block without PAN: length, digits, F padding */
    private byte[] pinBlock() throws PadError {
        waitFor(pin);
        String block = String.format("%02d", pin.length()) + pin + "FFFFFFFFFFFFFF";
        pin = null;
        return hex(block.substring(0, 16));
    }

    private byte[] rsaPin() throws Exception {
        if (rsaKey == null) {
            throw new PadError(ERR_NO_PUBLIC_KEY);
        }
        Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, rsaKey);
        return cipher.doFinal(pinBlock());
    }

    private byte[] sm2Pin() throws Exception {
        if (hostSm2Key == null) {
            throw new PadError(ERR_NO_PUBLIC_KEY);
        }
        return sm2(hostSm2Key, pinBlock());
    }

    private byte[] fingerImage() {
        int w = 64;
        int h = 64;
        int[] rgb = new int[w * h];
        for (int i = 0; i < rgb.length; i++) {
            // The 64 by 64 grey image repeats the placed feature bytes as pixel values, so it is
            // built from the feature rather than captured by a sensor.
            int v = finger[i % finger.length] & 0xFF;
            rgb[i] = (v << 16) | (v << 8) | v;
        }
        return bmp(w, h, rgb);
    }

    private byte[] signatureImage(int w, int h) {
        int[] rgb = new int[w * h];
        Arrays.fill(rgb, 0xFFFFFF);
        for (int[] point : signature) {
            if (point[0] < w && point[1] < h) {
                rgb[point[1] * w + point[0]] = 0;
            }
        }
        return bmp(w, h, rgb);
    }

    private byte[] signaturePoints() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(signature.size() >> 8);
        out.write(signature.size());
        for (int[] point : signature) {
            byte[] b = concat(u16(point[0]), u16(point[1]));
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }

    private byte[] pressedKey() throws PadError {
        waitFor(key);
        byte[] k = {(byte) key.charValue()};
        key = null;
        return k;
    }

    /** 24-bit BMP, rows bottom-up */
    static byte[] bmp(int w, int h, int[] rgb) {
        int row = (w * 3 + 3) / 4 * 4;
        byte[] b = new byte[54 + row * h];
        b[0] = 'B';
        b[1] = 'M';
        putLe(b, 2, b.length);
        putLe(b, 10, 54);
        putLe(b, 14, 40);
        putLe(b, 18, w);
        putLe(b, 22, h);
        b[26] = 1;
        b[28] = 24;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = rgb[(h - 1 - y) * w + x];
                int pos = 54 + y * row + 3 * x;
                b[pos] = (byte) c;
                b[pos + 1] = (byte) (c >> 8);
                b[pos + 2] = (byte) (c >> 16);
            }
        }
        return b;
    }

    private static void putLe(byte[] b, int pos, int v) {
        for (int i = 0; i < 4; i++) {
            b[pos + i] = (byte) (v >> (8 * i));
        }
    }

    // ------------------------------------------------------------ keys

    private byte[] updateMainKey(byte[] p) throws Exception {
        byte[] newKey = des3(mainKey, Arrays.copyOf(p, 16), false);
        if (!Arrays.equals(Arrays.copyOf(checkValue(newKey), 4), Arrays.copyOfRange(p, 16, 20))) {
            return new byte[] {0x05};
        }
        mainKey = newKey;
        return new byte[] {0x11};
    }

    private byte[] loadKey(String command, byte[] key) throws Exception {
        if (command.equals("0901")) {
            macKey = des3(mainKey, key, false);
        } else if (command.equals("0905")) {
            des3MainKey = key;
        } else if (command.equals("0907")) {
            trackKey = des3(mainKey, key, false);
        } else if (command.equals("090B")) {
            sm4MainKey = key;
        } else {
            sm4TrackKey = sm4(sm4MainKey, key, false);
        }
        return new byte[] {0x11};
    }

    /** Length(1) and hex text of the key enciphered under the main key, then of its check value (may be empty). */
    private byte[] workKeyWithCheckValue(byte[] fields) {
        int n = fields[0] & 0xFF;
        byte[] key = des3(mainKey, hex(new String(fields, 1, n)), false);
        String check = new String(fields, 2 + n, fields[1 + n] & 0xFF);
        if (!hex(checkValue(key)).startsWith(check.toUpperCase())) {
            return new byte[] {0x05};
        }
        workKey = key;
        return new byte[] {0x11};
    }

    /** Check value: the key enciphers 8 zero bytes */
    public synchronized byte[] checkValue(byte[] key) {
        return des3(key, new byte[8], true);
    }

    public synchronized byte[] workKeyCheckValue() {
        return Arrays.copyOf(checkValue(workKey), 4);
    }

    private static byte[] des3(byte[] key, byte[] data, boolean encrypt) {
        return crypt("DESede/ECB/NoPadding", new SecretKeySpec(concat(key, Arrays.copyOf(key, 8)), "DESede"), data, encrypt);
    }

    private static byte[] sm4(byte[] key, byte[] data, boolean encrypt) {
        return crypt("SM4/ECB/NoPadding", new SecretKeySpec(key, "SM4"), data, encrypt);
    }

    private static byte[] crypt(String transformation, SecretKeySpec key, byte[] data, boolean encrypt) {
        try {
            Cipher c = Cipher.getInstance(transformation);
            c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key);
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] encryptTrack(byte[] key, boolean sm4, String track) {
        byte[] data = Arrays.copyOf(track.getBytes(), (track.length() / 16 + 1) * 16);
        return sm4 ? sm4(key, data, true) : des3(key, data, true);
    }

    /** 1: single DES CBC-MAC (key's left half); 3: 3DES CBC-MAC; 19: ANSI X9.19 */
    private static byte[] mac(byte[] key, byte[] data, int kind) {
        byte[] padded = pad8(data);
        try {
            if (kind == 3) {
                Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
                c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(concat(key, Arrays.copyOf(key, 8)), "DESede"), new IvParameterSpec(new byte[8]));
                byte[] r = c.doFinal(padded);
                return Arrays.copyOfRange(r, r.length - 8, r.length);
            }
            Cipher c = Cipher.getInstance("DES/CBC/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key, 8), "DES"), new IvParameterSpec(new byte[8]));
            byte[] r = c.doFinal(padded);
            byte[] last = Arrays.copyOfRange(r, r.length - 8, r.length);
            if (kind == 19) {
                // the last block deciphered with the key's right half, enciphered with its left half
                last = crypt("DES/ECB/NoPadding", new SecretKeySpec(Arrays.copyOfRange(key, 8, 16), "DES"), last, false);
                last = crypt("DES/ECB/NoPadding", new SecretKeySpec(Arrays.copyOf(key, 8), "DES"), last, true);
            }
            return last;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] pad8(byte[] data) {
        return Arrays.copyOf(data, (data.length + 7) / 8 * 8);
    }

    private static java.security.PublicKey rsaPublicKey(byte[] modulus) throws Exception {
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(1, modulus), BigInteger.valueOf(65537)));
    }

    private static byte[] sm2(byte[] publicKey, byte[] data) throws Exception {
        X9ECParameters curve = GMNamedCurves.getByName("sm2p256v1");
        ECDomainParameters domain = new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN(), curve.getH());
        byte[] point = publicKey.length == 64 ? concat(new byte[] {4}, publicKey) : publicKey;
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(curve.getCurve().decodePoint(point), domain), new SecureRandom()));
        return engine.processBlock(data, 0, data.length);
    }

    // ------------------------------------------------------------ fields

    private static byte[] lv(byte[] value) {
        return concat(new byte[] {(byte) value.length}, value);
    }

    /** Issuer data as its callers send it: the bytes, or the ASCII text of their hex. */
    private static byte[] issuerBytes(byte[] data) {
        return new String(data, GBK).matches("([0-9A-Fa-f]{2})+") ? hex(new String(data, GBK)) : data;
    }

        private static byte[] lvValue(byte[] p, int pos) {
        return Arrays.copyOfRange(p, pos + 1, pos + 1 + (p[pos] & 0xFF));
    }

    private static String lvText(byte[] p, int pos) {
        return new String(lvValue(p, pos), GBK);
    }

    private static byte[] lv2Value(byte[] p, int pos) {
        return Arrays.copyOfRange(p, pos + 2, pos + 2 + u16(p, pos));
    }

    private static int u16(byte[] p, int pos) {
        return ((p[pos] & 0xFF) << 8) | (p[pos + 1] & 0xFF);
    }

    private static byte[] u16(int v) {
        return new byte[] {(byte) (v >> 8), (byte) v};
    }
}
