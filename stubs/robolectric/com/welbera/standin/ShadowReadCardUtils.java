package com.welbera.standin;

import com.drarito.IdReader.OnGetDataListener;
import com.drarito.IdReader.controller.NfcController;
import com.drarito.IdReader.utils.ReadCardUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the native NFC ID-card reader library ("holy-monster"). It contacts no server: it
 * opens the contactless field through the controller it is handed, reads the card's record block
 * by block with transceive, closes the field and hands the record (header, text, photo) to the
 * listener; -3 when the card can't be reached.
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
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        while (record.size() < RECORD_LENGTH) {
            byte[] r = nfc.transceive(new byte[0]);
            if (r == null || r.length <= 2 || r[r.length - 2] != (byte) 0x90 || r[r.length - 1] != 0x00) {
                nfc.close();
                listener.onGetData(-3, null);
                return;
            }
            record.write(r, 0, r.length - 2);
        }
        nfc.close();
        listener.onGetData(0, record.toByteArray());
    }
}
