package com.welbera.standin;

import com.drarito.IdReader.OnGetDataListener;
import com.drarito.IdReader.controller.NfcController;
import com.drarito.IdReader.utils.ReadCardUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Stand-in for the native NFC ID-card reader library ("holy-monster"). It contacts no server: it
 * opens the contactless field through the controller it is handed, selects the card's file (whose
 * answer is the status word alone), reads the record block by block with transceive, closes the
 * field and hands the record (header, text, photo) to the listener; -3 when the card can't be
 * reached.
 */
@Implements(ReadCardUtils.class)
public class ShadowReadCardUtils {
    static final int RECORD_LENGTH = 9 + 256 + 1024;

    @Implementation
    protected static void __staticInitializer__() {
        // no native library to load
    }

    @Implementation
    protected static void startReading(String host, int port, String device, NfcController nfc,
                                       OnGetDataListener listener) {
        if (!nfc.open()) {
            listener.onGetData(-3, null);
            return;
        }
        byte[] select = {0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x60, 0x02};
        byte[] read = {(byte) 0x80, (byte) 0xB0, 0x00, 0x00, 0x20};
        boolean selected = Arrays.equals(nfc.transceive(select), new byte[] {(byte) 0x90, 0x00});
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        while (selected && record.size() < RECORD_LENGTH) {
            byte[] r = nfc.transceive(read);
            if (r == null || r.length <= 2 || r[r.length - 2] != (byte) 0x90 || r[r.length - 1] != 0x00) {
                nfc.close();
                listener.onGetData(-3, null);
                return;
            }
            record.write(r, 0, r.length - 2);
        }
        nfc.close();
        listener.onGetData(selected ? 0 : -3, selected ? record.toByteArray() : null);
    }
}
