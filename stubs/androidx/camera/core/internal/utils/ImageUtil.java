// Stand-in for CameraX (androidx.camera, served on Google's repository only, not here): internal.utils.ImageUtil. Turns a YUV_420_888
// image into NV21 (rows and pixel strides as the planes give them) and compresses it, or the crop rect of it,
// to JPEG with android.graphics.YuvImage.
package androidx.camera.core.internal.utils;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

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
        YuvImage yuvImage = new YuvImage(nv21, ImageFormat.NV21, image.getWidth(), image.getHeight(), null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Rect rect = cropRect != null ? cropRect : new Rect(0, 0, image.getWidth(), image.getHeight());
        if (!yuvImage.compressToJpeg(rect, jpegQuality, out)) {
            throw new CodecFailedException("YuvImage failed to encode jpeg.");
        }
        return out.toByteArray();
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
