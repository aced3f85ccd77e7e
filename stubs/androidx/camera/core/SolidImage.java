// Stand-in for CameraX (androidx.camera, served on Google's repository only, not here): the images its camera hands to
// ImageAnalysis (YUV_420_888, three planes) and ImageCapture (JPEG). This machine's camera has no sensor, so each image
// is a plain frame of one solid grey (Y, U and V all 128) at the size the use case asked for.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

final class SolidImage implements ImageProxy {
    static final int GREY = 0xFF808080;

    private final int format;
    private final int width;
    private final int height;
    private final PlaneProxy[] planes;
    private final ImageInfo imageInfo;
    private final Runnable onClose;
    private boolean closed;

    private SolidImage(int format, int width, int height, final int rotationDegrees, Runnable onClose,
                       PlaneProxy... planes) {
        this.format = format;
        this.width = width;
        this.height = height;
        this.planes = planes;
        this.onClose = onClose;
        final long timestamp = System.nanoTime();
        imageInfo = new ImageInfo() {
            @Override
            public long getTimestamp() {
                return timestamp;
            }

            @Override
            public int getRotationDegrees() {
                return rotationDegrees;
            }
        };
    }

    /** An analysis frame; onClose runs once, when its user closes it. */
    static SolidImage yuv(int width, int height, int rotationDegrees, Runnable onClose) {
        int chromaWidth = (width + 1) / 2;
        int chromaSize = chromaWidth * ((height + 1) / 2);
        return new SolidImage(ImageFormat.YUV_420_888, width, height, rotationDegrees, onClose,
                plane(grey(width * height), width, 1), plane(grey(chromaSize), chromaWidth, 1),
                plane(grey(chromaSize), chromaWidth, 1));
    }

    /** A captured picture: one plane holding the JPEG. */
    static SolidImage jpeg(int width, int height, int rotationDegrees) {
        return new SolidImage(ImageFormat.JPEG, width, height, rotationDegrees, null,
                plane(jpegBytes(width, height), 0, 0));
    }

    static byte[] jpegBytes(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(GREY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        bitmap.recycle();
        return out.toByteArray();
    }

    private static byte[] grey(int size) {
        byte[] samples = new byte[size];
        Arrays.fill(samples, (byte) 128);
        return samples;
    }

    private static PlaneProxy plane(byte[] bytes, final int rowStride, final int pixelStride) {
        final ByteBuffer buffer = ByteBuffer.wrap(bytes);
        return new PlaneProxy() {
            @Override
            public int getRowStride() {
                return rowStride;
            }

            @Override
            public int getPixelStride() {
                return pixelStride;
            }

            @Override
            public ByteBuffer getBuffer() {
                return buffer;
            }
        };
    }

    @Override
    public void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        if (onClose != null) {
            onClose.run();
        }
    }

    @Override
    public Rect getCropRect() {
        return new Rect(0, 0, width, height);
    }

    @Override
    public int getFormat() {
        return format;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public PlaneProxy[] getPlanes() {
        return planes;
    }

    @Override
    public ImageInfo getImageInfo() {
        return imageInfo;
    }
}
