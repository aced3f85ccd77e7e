package com.melvetor.bg.flutterplugin.native_view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;

import androidx.camera.core.ImageProxy;
import androidx.camera.core.internal.utils.ImageUtil;

import com.melvetor.bg.mbasic.logger.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Bitmap helpers of the camera views and the gallery saver: decode and scale, rotate and mirror,
 * draw a watermark layer over a photo, and save as JPEG. Each returns null when its input cannot
 * be decoded.
 */
public class ImageProcessor {
    private static final String TAG = "ImageProcessor";

    /**
     * A JPEG image (ImageCapture) is decoded as it is; a YUV image (ImageAnalysis) is compressed
     * to JPEG first.
     */
    public static Bitmap imageProxyToBitmap(ImageProxy image) {
        try {
            byte[] bytes;
            if (image.getFormat() == ImageFormat.JPEG) {
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                buffer.rewind();
                bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
            } else {
                bytes = ImageUtil.yuvImageToJpegByteArray(image, null, 100);
            }
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            Log.e(TAG, "imageProxyToBitmap", e);
            return null;
        }
    }

    /**
     * Scales to width x height, then turns by rotationDegrees when that is given and not 0.
     */
    public static Bitmap scaleBitmap(Bitmap source, int width, int height, boolean mirror, Integer rotationDegrees) {
        if (source == null) {
            return null;
        }
        Bitmap scaled = source.getWidth() == width && source.getHeight() == height
                ? source : Bitmap.createScaledBitmap(source, width, height, true);
        int degrees = rotationDegrees == null ? 0 : rotationDegrees;
        if (degrees == 0 && !mirror) {
            return scaled;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        if (mirror) {
            matrix.postScale(-1, 1);
        }
        return Bitmap.createBitmap(scaled, 0, 0, scaled.getWidth(), scaled.getHeight(), matrix, true);
    }

    /**
     * scaleType 0 stretches to width x height; 1 keeps the aspect ratio and crops what overflows;
     * any other keeps the aspect ratio and fits inside, centred on a transparent canvas.
     */
    public static Bitmap resize(Bitmap source, int width, int height, int scaleType) {
        if (source == null) {
            return null;
        }
        if (scaleType == 0) {
            return Bitmap.createScaledBitmap(source, width, height, true);
        }
        float scaleX = (float) width / source.getWidth();
        float scaleY = (float) height / source.getHeight();
        float scale = scaleType == 1 ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postTranslate((width - source.getWidth() * scale) / 2f, (height - source.getHeight() * scale) / 2f);
        canvas.drawBitmap(source, matrix, null);
        return result;
    }

    /**
     * Turns by rotationDegrees and scales to width x height (given for the turned picture).
     */
    public static Bitmap transform(Bitmap source, int width, int height, boolean sizeSwapped, int rotationDegrees) {
        return transformBitmap(source, width, height, sizeSwapped, rotationDegrees, false, false);
    }

    /**
     * Turns by rotationDegrees, mirrors a front-camera picture, then scales to width x height
     * (given for the turned picture). With keepOriginalSize it is never enlarged.
     */
    public static Bitmap transformBitmap(Bitmap source, int width, int height, boolean sizeSwapped, int rotationDegrees,
                                         boolean mirror, boolean keepOriginalSize) {
        if (source == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotationDegrees);
        if (mirror) {
            matrix.postScale(-1, 1);
        }
        Bitmap turned = rotationDegrees == 0 && !mirror
                ? source : Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        if (width <= 0 || height <= 0 || (turned.getWidth() == width && turned.getHeight() == height)) {
            return turned;
        }
        if (keepOriginalSize && width >= turned.getWidth() && height >= turned.getHeight()) {
            return turned;
        }
        return Bitmap.createScaledBitmap(turned, width, height, true);
    }

    public static Bitmap scaleAndRotate(Bitmap source, int width, int height, boolean sizeSwapped, int rotationDegrees,
                                        boolean mirror, boolean keepOriginalSize) {
        return transformBitmap(source, width, height, sizeSwapped, rotationDegrees, mirror, keepOriginalSize);
    }

    /**
     * A new bitmap of the background with the layer drawn over it from the top left; a null layer
     * gives the background.
     */
    public static Bitmap combine(Bitmap background, Bitmap layer) {
        if (background == null || layer == null) {
            return background;
        }
        Bitmap result = background.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(layer, 0, 0, null);
        return result;
    }

    public static Bitmap overlay(Bitmap background, Bitmap layer) {
        return combine(background, layer);
    }

    public static Bitmap mergeBitmaps(Bitmap background, Bitmap layer) {
        return combine(background, layer);
    }

    /**
     * Decodes the file and scales it to width x height.
     */
    public static Bitmap loadBitmap(String path, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static Bitmap loadScaledBitmap(String path, int width, int height) {
        return loadBitmap(path, width, height);
    }

    /**
     * Decodes the image file and scales it to width x height; null when the path is null or does
     * not decode.
     */
    public static Bitmap decodeScaled(String path, int width, int height) {
        if (path == null) {
            return null;
        }
        return loadBitmap(path, width, height);
    }

    /**
     * Writes the bitmap as JPEG; quality null means 100. A failure to write is only logged, as the
     * callers go on to reply with the path.
     */
    public static void saveJpeg(Bitmap bitmap, String path, Integer quality) {
        try (OutputStream out = new FileOutputStream(path)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality == null ? 100 : quality, out)) {
                Log.e("ImageProcessor", "compress failed: " + path);
            }
        } catch (IOException e) {
            Log.e("ImageProcessor", "save " + path, e);
        }
    }

    /**
     * As saveJpeg, but a failed write or compress throws instead of being only logged.
     */
    public static void saveToFile(Bitmap bitmap, String path, Integer quality) throws IOException {
        try (OutputStream out = new FileOutputStream(path)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality == null ? 100 : quality, out)) {
                throw new IOException("compress failed: " + path);
            }
        }
    }

    public static void saveBitmap(Bitmap bitmap, String path, Integer quality) {
        saveJpeg(bitmap, path, quality);
    }

    public static void save(Bitmap bitmap, String path, Integer quality) {
        saveJpeg(bitmap, path, quality);
    }
}
