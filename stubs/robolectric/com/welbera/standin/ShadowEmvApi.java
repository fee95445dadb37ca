/*
 * Shadow state lives in two maps: config keeps every setKernelData value across transactions,
 * while data is cleared by restProcess and refilled at each startProcess from config, the
 * parameter fields, and defaults that apply only where config lacks the tag. Every APDU goes
 * through exchange, which fetches the driver callback from EmvApi's mDriverCallBack field by
 * reflection and turns any status other than 9000 into null. Card responses are parsed into data,
 * so later steps read what earlier responses stored: the AFL for record reads, the CDOLs for
 * GENERATE AC, and whatever getKernelData returns. onlineProcess works only after a startProcess
 * that returned 3, since only that path sets awaitingOnline and leaves the card powered; it clears
 * the flag, so a second call returns -1.
 */
package com.welbera.standin;

import static com.welbera.standin.BerTlv.hex;
import static com.welbera.standin.BerTlv.tlv;

import com.welbera.middleware.emvl2lib.EmvApi;
import com.welbera.middleware.emvl2lib.EmvCallback;
import com.welbera.middleware.emvl2lib.EmvCallbackGetPinResult;
import com.welbera.middleware.emvl2lib.EmvDriverCallback;
import com.welbera.middleware.emvl2lib.EmvRiskManageResult;
import com.welbera.middleware.emvl2lib.EmvStartProcessParam;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native EMV kernel (library "emv") behind EmvApi. startProcess runs a contact
 * transaction through the driver callback EmvApi was given: power on, PSE and application
 * selection, GET PROCESSING OPTIONS, the records of the AFL, the EmvCallback steps (electronic
 * cash choice when the terminal supports it, application choice, PAN confirmation, risk
 * management, online PIN), terminal action analysis against the
 * floor limit (tag 9F1B, 100 unless set with setKernelData) and the first GENERATE AC.
 * Result codes: 0 approved offline, 1 declined, 3 online authorisation needed (the card stays
 * powered until onlineProcess), -1 card or reader error, -2 cancelled by the application.
 */
@Implements(EmvApi.class)
public class ShadowEmvApi {
    private static final int APPROVED = 0;
    private static final int DECLINED = 1;
    private static final int ONLINE = 3;
    private static final int ERROR = -1;
    private static final int CANCELLED = -2;

    @RealObject
    private EmvApi api;
    private final Map<Integer, byte[]> config = new HashMap<Integer, byte[]>();
    private final Map<Integer, byte[]> data = new LinkedHashMap<Integer, byte[]>();
    private boolean awaitingOnline;

    @Implementation
    protected static void __staticInitializer__() {
        // no native library to load
    }

    @Implementation
    protected int setKernelData(int tag, byte[] value) {
        config.put(tag, value);
        return 0;
    }

    @Implementation
    protected void restProcess() {
        awaitingOnline = false;
        data.clear();
    }

    @Implementation
    protected byte[] getKernelData(int[] tags, int tagsLen) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int tag : tags) {
            byte[] value = data.get(tag);
            if (value != null) {
                byte[] t = tlv(tag, value);
                out.write(t, 0, t.length);
            }
        }
        return out.size() > tagsLen ? Arrays.copyOf(out.toByteArray(), tagsLen) : out.toByteArray();
    }

    @Implementation
    protected byte[] getDataFromIcc(int tag) {
        byte[] r = exchange(hex(String.format("80CA%04X00", tag)));
        return r == null ? null : Arrays.copyOf(r, r.length - 2);
    }

    @Implementation
    protected int startProcess(EmvStartProcessParam param) {
        restProcess();
        data.putAll(config);
        data.put(0x9F02, bcd(param.mTransAmt));
        data.put(0x9F03, new byte[6]);
        data.put(0x9A, param.mTransDate);
        data.put(0x9F21, param.mTransTime);
        data.put(0x5F2A, param.mTransCurrCode);
        data.put(0x9C, new byte[] {param.mTag9CValue});
        putDefault(0x9F1A, hex("0156"));
        putDefault(0x9F33, hex("E0F8C8"));
        putDefault(0x9F35, hex("22"));
        putDefault(0x9F1B, bcd(100));
        data.put(0x95, new byte[5]);
        byte[] unpredictable = new byte[4];
        new SecureRandom().nextBytes(unpredictable);
        data.put(0x9F37, unpredictable);

        EmvDriverCallback driver = driver();
        EmvCallback callback = ReflectionHelpers.getField(api, "mCallBack");
        if (driver.ICCardPresent() != 1 || driver.ICCPowerOn() != 0) {
            return ERROR;
        }
        if (param.mIsSupportEC) {
            // the cardholder's choice of electronic cash sets the EC terminal support indicator
            data.put(0x9F7A, new byte[] {(byte) (callback.confirmEC() == 0 ? 1 : 0)});
        }
        int result = transact(callback);
        if (result != ONLINE) {
            driver.ICCPowerDown();
        }
        return result;
    }

    private int transact(EmvCallback callback) {
        List<byte[]> aids = new ArrayList<byte[]>();
        List<String> labels = new ArrayList<String>();
        if (readDirectory(aids, labels) != 0 || aids.isEmpty()) {
            return ERROR;
        }
        int choice = 0;
        if (aids.size() > 1) {
            choice = callback.aidSelect(labels.toArray(new String[0]));
            if (choice < 0 || choice >= aids.size()) {
                return CANCELLED;
            }
        }
        byte[] fci = exchange(command("00A40400", aids.get(choice)));
        if (fci == null || !parse(fci)) {
            return ERROR;
        }
        byte[] pdol = data.get(0x9F38);
        byte[] gpo = exchange(command("80A80000", tlv(0x83, pdol == null ? new byte[0] : BerTlv.dolData(pdol, data))));
        if (gpo == null) {
            return ERROR;
        }
        if (gpo[0] == (byte) 0x80) {
            data.put(0x82, Arrays.copyOfRange(gpo, 2, 4));
            data.put(0x94, Arrays.copyOfRange(gpo, 4, gpo.length - 2));
        } else if (!parse(gpo)) {
            return ERROR;
        }
        byte[] afl = data.get(0x94);
        for (int i = 0; afl != null && i + 3 < afl.length; i += 4) {
            for (int rec = afl[i + 1]; rec <= afl[i + 2]; rec++) {
                byte[] r = exchange(hex(String.format("00B2%02X%02X00", rec, (afl[i] & 0xF8) | 4)));
                if (r == null || !parse(r)) {
                    return ERROR;
                }
            }
        }
        if (data.get(0x5A) == null || data.get(0x8C) == null) {
            return ERROR;
        }
        byte[] pan = hex(data.get(0x5A)).replace("F", "").getBytes();
        if (callback.panConfirm(pan) != 0) {
            return CANCELLED;
        }
        byte[] tvr = data.get(0x95);
        byte[] panSeq = data.get(0x5F34);
        EmvRiskManageResult risk = callback.termRiskManage(pan, panSeq == null ? 0 : panSeq[0]);
        if (risk.isInBlack == 1) {
            tvr[0] |= 0x10;
        }
        if (risk.logAmount + amount(data.get(0x9F02)) > amount(data.get(0x9F1B))) {
            tvr[3] |= (byte) 0x80;
        }
        byte[] cvm = data.get(0x8E);
        if (cvm != null && hex(cvm).substring(16).contains("02")) {
            byte[] tries = getDataFromIcc(0x9F17);
            EmvCallbackGetPinResult pin = callback.getPin(1, tries == null ? 3 : tries[tries.length - 1]);
            if (pin.ret != 0) {
                return CANCELLED;
            }
            data.put(0x99, pin.pin);
            tvr[2] |= 0x04;
        }
        int requested = (tvr[0] & 0x10) != 0 ? 0x00 : (tvr[3] & 0x80) != 0 ? 0x80 : 0x40;
        int cid = generateAc(requested, data.get(0x8C));
        if (cid < 0) {
            return ERROR;
        }
        if (cid == 0x80) {
            awaitingOnline = true;
            return ONLINE;
        }
        return cid == 0x40 ? APPROVED : DECLINED;
    }

    /**
     * The issuer's answer: resTag8A is the authorisation response code, resData its TLVs (91
     * issuer authentication data, 71/72 issuer scripts). Ends with the second GENERATE AC.
     */
    @Implementation
    protected int onlineProcess(byte[] resTag8A, byte[] resData) {
        if (!awaitingOnline) {
            return ERROR;
        }
        awaitingOnline = false;
        Map<Integer, byte[]> issuer = new HashMap<Integer, byte[]>();
        BerTlv.parse(resData == null ? new byte[0] : resData, issuer);
        data.put(0x8A, resTag8A);
        runScripts(resData, 0x71);
        byte[] arpc = issuer.get(0x91);
        if (arpc != null) {
            data.put(0x91, arpc);
            byte[] r = exchange(command("00820000", arpc));
            if (r == null) {
                data.get(0x95)[4] |= 0x40;
            }
        }
        boolean approved = Arrays.equals(resTag8A, "00".getBytes()) && (data.get(0x95)[4] & 0x40) == 0;
        int cid = generateAc(approved ? 0x40 : 0x00, data.get(0x8D));
        runScripts(resData, 0x72);
        driver().ICCPowerDown();
        return cid == 0x40 ? APPROVED : cid < 0 ? ERROR : DECLINED;
    }

    private void runScripts(byte[] resData, int template) {
        for (int pos = 0; resData != null && pos < resData.length;) {
            int[] t = BerTlv.readTag(resData, pos);
            int len = resData[t[1]] & 0xFF;
            if (t[0] == template) {
                byte[] script = Arrays.copyOfRange(resData, t[1] + 1, t[1] + 1 + len);
                for (int p = 0; p < script.length;) {
                    int[] s = BerTlv.readTag(script, p);
                    int slen = script[s[1]] & 0xFF;
                    if (s[0] == 0x86) {
                        exchange(Arrays.copyOfRange(script, s[1] + 1, s[1] + 1 + slen));
                    }
                    p = s[1] + 1 + slen;
                }
            }
            pos = t[1] + 1 + len;
        }
    }

    private int generateAc(int p1, byte[] cdol) {
        byte[] r = exchange(command(String.format("80AE%02X00", p1), BerTlv.dolData(cdol, data)));
        if (r == null) {
            return -1;
        }
        if (r[0] == (byte) 0x80) {
            data.put(0x9F27, Arrays.copyOfRange(r, 2, 3));
            data.put(0x9F36, Arrays.copyOfRange(r, 3, 5));
            data.put(0x9F26, Arrays.copyOfRange(r, 5, 13));
            data.put(0x9F10, Arrays.copyOfRange(r, 13, r.length - 2));
        } else if (!parse(r)) {
            return -1;
        }
        return data.get(0x9F27)[0] & 0xC0;
    }

    private int readDirectory(List<byte[]> aids, List<String> labels) {
        byte[] fci = exchange(command("00A40400", "1PAY.SYS.DDF01".getBytes()));
        Map<Integer, byte[]> pse = new HashMap<Integer, byte[]>();
        if (fci == null) {
            return -1;
        }
        BerTlv.parse(Arrays.copyOf(fci, fci.length - 2), pse);
        int sfi = pse.containsKey(0x88) ? pse.get(0x88)[0] : 1;
        for (int rec = 1;; rec++) {
            byte[] r = exchange(hex(String.format("00B2%02X%02X00", rec, (sfi << 3) | 4)));
            if (r == null) {
                return 0;
            }
            Map<Integer, byte[]> entry = new HashMap<Integer, byte[]>();
            BerTlv.parse(Arrays.copyOf(r, r.length - 2), entry);
            if (entry.containsKey(0x4F)) {
                aids.add(entry.get(0x4F));
                labels.add(entry.containsKey(0x50) ? new String(entry.get(0x50)) : hex(entry.get(0x4F)));
            }
        }
    }

    private boolean parse(byte[] response) {
        try {
            BerTlv.parse(Arrays.copyOf(response, response.length - 2), data);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Sends an APDU to the card; the response with its status word, or null unless it is 9000. */
    private byte[] exchange(byte[] apdu) {
        byte[] recv = new byte[1024];
        int n = driver().ICCApduExchange(apdu, recv);
        if (n < 2 || recv[n - 2] != (byte) 0x90 || recv[n - 1] != 0x00) {
            return null;
        }
        return Arrays.copyOf(recv, n);
    }

    private EmvDriverCallback driver() {
        return ReflectionHelpers.getField(api, "mDriverCallBack");
    }

    private void putDefault(int tag, byte[] value) {
        if (!data.containsKey(tag)) {
            data.put(tag, value);
        }
    }

    private static byte[] command(String header, byte[] body) {
        return EmvChipCard.concat(EmvChipCard.concat(hex(header), new byte[] {(byte) body.length}),
                EmvChipCard.concat(body, new byte[] {0}));
    }

    private static byte[] bcd(long amount) {
        return hex(String.format("%012d", amount));
    }

    private static long amount(byte[] bcd) {
        return Long.parseLong(hex(bcd));
    }
}
