package com.ivsign.android.IDCReader;

import android.graphics.Bitmap;

import com.welbera.utils.BitmapUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the outside ID-photo decoder (first generation), which works in a folder and writes
 * the photo as zp.bmp there. It decodes no WLT: it writes a 102 x 126 BMP of one solid colour, a
 * placeholder that shows where the holder's photo goes.
 */
public class IDCReaderSDK {
    private static File folder;

    /** @return 0 when the working folder is ready */
    public static int wltInit(String dir) {
        folder = new File(dir);
        return folder.isDirectory() || folder.mkdirs() ? 0 : -1;
    }

    /** @return 1 when zp.bmp is written, -1 when the buffer holds no photo block or no folder is set */
    public static int wltGetBMP(byte[] buf, byte[] license) {
        if (folder == null || buf == null || buf.length < 1294) {
            return -1;
        }
        Bitmap picture = Bitmap.createBitmap(102, 126, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF7A8CA8);
        try {
            FileOutputStream out = new FileOutputStream(new File(folder, "zp.bmp"));
            try {
                out.write(BitmapUtils.bitmap2BMPByteArray(picture));
            } finally {
                out.close();
            }
            return 1;
        } catch (IOException e) {
            return -1;
        }
    }
}
