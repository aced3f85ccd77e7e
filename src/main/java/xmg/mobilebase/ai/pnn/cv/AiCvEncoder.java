/*
 * Converts raw pixel buffers in RGB, BGR, gray, RGBA or BGRA layout to JPEG bytes for native
 * callers through image2Jpeg. Each non-RGBA format is first expanded to 4 bytes per pixel, with
 * alpha set to 255 where the source has none. rgbaToJpeg then checks the length against width *
 * height * 4, copies the bytes into an ARGB_8888 Bitmap and compresses it. Invalid input is logged
 * and yields null.
 */
package xmg.mobilebase.ai.pnn.cv;

import android.graphics.Bitmap;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import log.Logger;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class AiCvEncoder {

    public enum ImageFormat {
        /**
         * The numeric values, not declaration order, are what image2Jpeg compares against its
         * format argument.
         */
        N8URGB(1), N8UBGR(2), NGRAY(3), N8URGBA(4), N8UBGRA(5);

        public final int value;

        ImageFormat(int value) {
            this.value = value;
        }
    }

    @Nullable
    private byte[] bgrToJpeg(@NonNull byte[] bgr, int width, int height, float quality) {
        byte[] rgba = bgrToRgba(bgr);
        if (rgba == null) {
            Logger.error("", "bgr2Jpeg, cannot transform bgr to rgba");
            return null;
        }
        return rgbaToJpeg(rgba, width, height, quality);
    }

    @Nullable
    private byte[] bgrToRgba(@NonNull byte[] bgr) {
        int len = bgr.length;
        // Length must be a nonzero multiple of 3: a 2x2 image is 12 bytes and becomes 16 RGBA
        // bytes. Width and height are checked later, in rgbaToJpeg.
        if (len == 0 || len % 3 != 0) {
            Logger.error("", "");
            return null;
        }
        byte[] rgba = new byte[len / 3 * 4];
        int index = 0;
        for (int i = 0; i < len; i += 3) {
            // Swaps the first and third byte of each pixel, so BGR (10, 20, 30) becomes RGBA (30,
            // 20, 10, 255).
            rgba[index++] = bgr[i + 2];
            rgba[index++] = bgr[i + 1];
            rgba[index++] = bgr[i];
            rgba[index++] = (byte) 255;
        }
        return rgba;
    }

    @Nullable
    private byte[] bgraToJpeg(@NonNull byte[] bgra, int width, int height, float quality) {
        byte[] rgba = bgraToRgba(bgra);
        if (rgba == null) {
            Logger.error("", "bgra2Jpeg, cannot transform bgra to rgba");
            return null;
        }
        return rgbaToJpeg(rgba, width, height, quality);
    }

    @Nullable
    private byte[] bgraToRgba(@NonNull byte[] bgra) {
        int len = bgra.length;
        if (len == 0 || len % 4 != 0) {
            Logger.error("", "bgra2rgba, bgra format is illegal.");
            return null;
        }
        byte[] rgba = new byte[len];
        for (int i = 0; i < len; i += 4) {
            // Same byte swap as the BGR path, but the source alpha is kept.
            rgba[i] = bgra[i + 2];
            rgba[i + 1] = bgra[i + 1];
            rgba[i + 2] = bgra[i];
            rgba[i + 3] = bgra[i + 3];
        }
        return rgba;
    }

    @Nullable
    private byte[] grayToJpeg(@NonNull byte[] gray, int width, int height, float quality) {
        byte[] rgba = grayToRgba(gray);
        if (rgba == null) {
            Logger.error("", "gray2Jpeg, cannot transform gray to rgba");
            return null;
        }
        return rgbaToJpeg(rgba, width, height, quality);
    }

    @Nullable
    private byte[] grayToRgba(@NonNull byte[] gray) {
        int len = gray.length;
        // Any nonempty length is accepted, since each byte is one pixel; 0x80 becomes (0x80, 0x80,
        // 0x80, 255).
        if (len == 0) {
            Logger.error("", "gray2rgba, gray format is illegal.");
            return null;
        }
        byte[] rgba = new byte[len * 4];
        int index = 0;
        for (int i = 0; i < len; i++) {
            rgba[index++] = gray[i];
            rgba[index++] = gray[i];
            rgba[index++] = gray[i];
            rgba[index++] = (byte) 255;
        }
        return rgba;
    }

    @Nullable
    private byte[] rgbToJpeg(@NonNull byte[] rgb, int width, int height, float quality) {
        byte[] rgba = rgbToRgba(rgb);
        if (rgba == null) {
            Logger.error("", "rgb2Jpeg, cannot transform rgb to rgba");
            return null;
        }
        return rgbaToJpeg(rgba, width, height, quality);
    }

    @Nullable
    private byte[] rgbToRgba(@NonNull byte[] rgb) {
        int len = rgb.length;
        if (len == 0 || len % 3 != 0) {
            Logger.error("", "rgb2rgba, rgb format is illegal.");
            return null;
        }
        byte[] rgba = new byte[len / 3 * 4];
        int index = 0;
        for (int i = 0; i < len; i += 3) {
            rgba[index++] = rgb[i];
            rgba[index++] = rgb[i + 1];
            rgba[index++] = rgb[i + 2];
            rgba[index++] = (byte) 255;
        }
        return rgba;
    }

    @Nullable
    private byte[] rgbaToJpeg(@NonNull byte[] rgba, int width, int height, float quality) {
        int len = rgba.length;
        // A 640x480 image must supply exactly 1,228,800 bytes, or null is returned.
        if (len == 0 || len != width * height * 4) {
            Logger.error("", "rgba2Jpeg, rgba format is illegal.");
            return null;
        }
        Logger.debugFormat("", "width: %d, height: %d, rgba length: %d", width, height, len);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // copyPixelsFromBuffer reads ARGB_8888 pixels in RGBA byte order, which is why every path
        // converts to RGBA first.
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(rgba));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The 0..1 quality maps to the 0..100 scale by truncation: 0.75 gives 75 and 0.999 gives
        // 99.
        bitmap.compress(Bitmap.CompressFormat.JPEG, (int)(quality * 100), bos);
        return bos.toByteArray();
    }

    @Keep
    @Nullable
    public byte[] image2Jpeg(@NonNull byte[] byteArray, int format, int width, int height, float quality) {
        // Both bounds are inclusive, so 0 and 1 are accepted.
        if (quality < 0 || quality > 1) {
            Logger.infoFormat("", "image2Jpeg, unsupported quality %f, which should between 0 and 1.", quality);
            return null;
        }
        // Unknown codes fall through to the final branch and return null.
        if (format == ImageFormat.N8URGB.value) {
            return rgbToJpeg(byteArray, width, height, quality);
        } else if (format == ImageFormat.N8UBGR.value) {
            return bgrToJpeg(byteArray, width, height, quality);
        } else if (format == ImageFormat.NGRAY.value) {
            return grayToJpeg(byteArray, width, height, quality);
        } else if (format == ImageFormat.N8URGBA.value) {
            return rgbaToJpeg(byteArray, width, height, quality);
        } else if (format == ImageFormat.N8UBGRA.value) {
            return bgraToJpeg(byteArray, width, height, quality);
        } else {
            Logger.infoFormat("", "image2Jpeg, unsupported image format: %d.", format);
            return null;
        }
    }
}
