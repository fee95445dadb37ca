/*
 * Converts Android Bitmaps to PNG bytes or to an uncompressed 24-bit BMP image, scales them, and
 * saves the BMP form to external storage. saveBmp relies on bitmap2BMPByteArray. That method
 * writes a 54-byte header through putInt and then fills the pixel rows one scan line at a time.
 */
package com.welbera.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片转换工具
 */
public class BitmapUtils {

    public static byte[] bitmap2PngByteArray(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100 is passed, but PNG is lossless and ignores this value.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** 转为24位BMP文件数据 */
    public static byte[] bitmap2BMPByteArray(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Each BMP row is padded up to a multiple of 4 bytes. For width 5: (5*3+3)/4*4 = 18/4*4 =
        // 16 bytes, so one padding byte per row.
        int rowSize = (width * 3 + 3) / 4 * 4;
        int imageSize = rowSize * height;
        // The 54 bytes are a 14-byte file header plus a 40-byte info header, both placed before
        // the pixel data.
        byte[] bmp = new byte[54 + imageSize];
        bmp[0] = 'B';
        bmp[1] = 'M';
        // Writes the total file size, then the pixel offset 54 and the info header size 40, all
        // little-endian.
        putInt(bmp, 2, bmp.length);
        putInt(bmp, 10, 54);
        putInt(bmp, 14, 40);
        putInt(bmp, 18, width);
        putInt(bmp, 22, height);
        // One colour plane at 24 bits per pixel. The untouched header bytes stay zero, which means
        // no compression.
        bmp[26] = 1;
        bmp[28] = 24;
        putInt(bmp, 34, imageSize);
        int[] pixels = new int[width];
        for (int y = 0; y < height; y++) {
            // BMP 的行从下往上存放
            bitmap.getPixels(pixels, 0, width, 0, height - 1 - y, width, 1);
            // Uses y*rowSize, not width*3, so the padding bytes at each row's end stay zero.
            int pos = 54 + y * rowSize;
            for (int x = 0; x < width; x++) {
                // Pixels are ARGB ints with blue in the low byte, so writing from the low end
                // gives the B, G, R order that BMP stores. Alpha is dropped.
                bmp[pos++] = (byte) pixels[x];
                bmp[pos++] = (byte) (pixels[x] >> 8);
                bmp[pos++] = (byte) (pixels[x] >> 16);
            }
        }
        return bmp;
    }

    /**
     * Little-endian over 4 bytes. For example, 54 becomes 36 00 00 00.
     */
    private static void putInt(byte[] buf, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            buf[offset + i] = (byte) (value >> (8 * i));
        }
    }

    /** 缩放到指定宽高 */
    public static Bitmap zoomImage(Bitmap bitmap, int newWidth, int newHeight) {
        Matrix matrix = new Matrix();
        // The float casts keep the scale fractional. For example, 100 px to 50 px wide gives 0.5.
        // The true passed to createBitmap turns on filtering.
        matrix.postScale((float) newWidth / bitmap.getWidth(), (float) newHeight / bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** 以BMP格式保存到存储卡, 返回文件路径 */
    public static String saveBmp(Bitmap bitmap, String name) {
        File file = new File(Environment.getExternalStorageDirectory(), name + ".bmp");
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(bitmap2BMPByteArray(bitmap));
            } finally {
                // close runs in finally even when write throws. The IOException then reaches the
                // catch and the method returns null.
                out.close();
            }
        } catch (IOException e) {
            LogUtil.e("BitmapUtils", e);
            return null;
        }
        return file.getAbsolutePath();
    }
}
