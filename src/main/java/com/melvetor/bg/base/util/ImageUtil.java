package com.melvetor.bg.base.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * JPEG compression to a size budget, and writing bytes to a file.
 */
public class ImageUtil {

    /**
     * JPEG bytes of bitmap no larger than maxBytes where quality 10 or more allows it (the
     * quality steps down by 10 from 100); null for a null bitmap.
     */
    public static byte[] compressBitmap(Bitmap bitmap, long maxBytes) {
        if (bitmap == null) {
            return null;
        }
        int quality = 100;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        while (out.size() > maxBytes && quality > 10) {
            quality -= 10;
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        return out.toByteArray();
    }

    public static void saveBytes(byte[] bytes, String filePath) throws IOException {
        try (FileOutputStream out = new FileOutputStream(filePath)) {
            out.write(bytes);
            out.flush();
        }
    }
}
