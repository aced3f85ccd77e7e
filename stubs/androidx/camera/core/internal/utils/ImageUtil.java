// Stand-in for CameraX (androidx.camera, served on Google's repository only, not here): internal.utils.ImageUtil. Turns a YUV_420_888
// image into NV21 (rows and pixel strides as the planes give them) and compresses it, or the crop rect of it,
// to JPEG. CameraX does that with android.graphics.YuvImage, whose encoder is native code Robolectric does not run:
// here the NV21 samples are turned to ARGB (BT.601, full range) and compressed by Bitmap.
package androidx.camera.core.internal.utils;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;

import androidx.camera.core.ImageProxy;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public final class ImageUtil {
    private ImageUtil() {
    }

    public static final class CodecFailedException extends Exception {
        CodecFailedException(String message) {
            super(message);
        }
    }

    public static byte[] yuvImageToJpegByteArray(ImageProxy image, Rect cropRect, int jpegQuality)
            throws CodecFailedException {
        if (image.getFormat() != ImageFormat.YUV_420_888) {
            throw new IllegalArgumentException("Incorrect image format of the input image proxy: " + image.getFormat());
        }
        byte[] nv21 = yuv420888ToNv21(image);
        int width = image.getWidth();
        int height = image.getHeight();
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int y = nv21[row * width + col] & 0xff;
                int vu = width * height + 2 * ((row / 2) * ((width + 1) / 2) + col / 2);
                int v = (nv21[vu] & 0xff) - 128;
                int u = (nv21[vu + 1] & 0xff) - 128;
                argb[row * width + col] = 0xff000000 | clamp(y + 1.402f * v) << 16
                        | clamp(y - 0.344f * u - 0.714f * v) << 8 | clamp(y + 1.772f * u);
            }
        }
        Rect rect = cropRect != null ? cropRect : new Rect(0, 0, width, height);
        Bitmap frame = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        Bitmap cropped = Bitmap.createBitmap(frame, rect.left, rect.top, rect.width(), rect.height());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!cropped.compress(Bitmap.CompressFormat.JPEG, jpegQuality, out)) {
            throw new CodecFailedException("Bitmap failed to encode jpeg.");
        }
        return out.toByteArray();
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    private static byte[] yuv420888ToNv21(ImageProxy image) {
        int width = image.getWidth();
        int height = image.getHeight();
        byte[] nv21 = new byte[width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2)];
        ImageProxy.PlaneProxy[] planes = image.getPlanes();
        int pos = 0;
        ByteBuffer y = planes[0].getBuffer();
        int yRowStride = planes[0].getRowStride();
        int yPixelStride = planes[0].getPixelStride();
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                nv21[pos++] = y.get(row * yRowStride + col * yPixelStride);
            }
        }
        ByteBuffer u = planes[1].getBuffer();
        ByteBuffer v = planes[2].getBuffer();
        int uvRowStride = planes[1].getRowStride();
        int uvPixelStride = planes[1].getPixelStride();
        for (int row = 0; row < (height + 1) / 2; row++) {
            for (int col = 0; col < (width + 1) / 2; col++) {
                int index = row * uvRowStride + col * uvPixelStride;
                nv21[pos++] = v.get(index);
                nv21[pos++] = u.get(index);
            }
        }
        return nv21;
    }
}
