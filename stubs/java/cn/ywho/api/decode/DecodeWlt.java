package cn.ywho.api.decode;

import android.graphics.Bitmap;

import com.welbera.utils.BitmapUtils;

/**
 * Stand-in for the outside ID-photo decoder (second generation). It decodes no WLT: for a photo
 * block of the right size it gives a complete 102 x 126 BMP of one solid colour, a placeholder
 * that shows where the holder's photo goes.
 */
public class DecodeWlt {
    static final int PLACEHOLDER_COLOR = 0xFF7A8CA8;

    /** @return 0 when bmp holds the picture, -1 for a short photo block or buffer */
    public static int wlt2bmp(byte[] wlt, byte[] bmp, int param) {
        Bitmap picture = Bitmap.createBitmap(102, 126, Bitmap.Config.ARGB_8888);
        picture.eraseColor(PLACEHOLDER_COLOR);
        byte[] file = BitmapUtils.bitmap2BMPByteArray(picture);
        if (wlt == null || wlt.length < 1024 || bmp.length < file.length) {
            return -1;
        }
        System.arraycopy(file, 0, bmp, 0, file.length);
        return 0;
    }
}
