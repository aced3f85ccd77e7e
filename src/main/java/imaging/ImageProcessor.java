package imaging;

import android.media.Image;

import java.nio.ByteBuffer;

/**
 * Reads a YUV_420_888 camera image into an NV21 byte array (the Y plane, then V and U interleaved),
 * honouring each plane's row and pixel stride; with mirroring it also keeps the frame flipped left
 * to right. The arrays are reused while the image size stays the same.
 */
public class ImageProcessor {

    private final boolean mirror;
    private byte[] data;
    private byte[] mirroredData;
    private int imageWidth;
    private int imageHeight;

    public ImageProcessor(boolean mirror) {
        this.mirror = mirror;
    }

    public void read(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int size = width * height * 3 / 2;
        if (data == null || data.length != size) {
            data = new byte[size];
        }
        Image.Plane[] planes = image.getPlanes();
        copyPlane(planes[0], width, height, data, 0, 1);
        // NV21 keeps V first, then U, each taking every other byte after the Y plane.
        copyPlane(planes[2], width / 2, height / 2, data, width * height, 2);
        copyPlane(planes[1], width / 2, height / 2, data, width * height + 1, 2);
        imageWidth = width;
        imageHeight = height;
        if (mirror) {
            if (mirroredData == null || mirroredData.length != size) {
                mirroredData = new byte[size];
            }
            mirrorNv21(data, mirroredData, width, height);
        }
    }

    private static void copyPlane(Image.Plane plane, int width, int height, byte[] out, int offset, int outStep) {
        ByteBuffer buffer = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        int base = buffer.position();
        int pos = offset;
        for (int row = 0; row < height; row++) {
            int rowStart = base + row * rowStride;
            for (int col = 0; col < width; col++) {
                out[pos] = buffer.get(rowStart + col * pixelStride);
                pos += outStep;
            }
        }
    }

    private static void mirrorNv21(byte[] src, byte[] dst, int width, int height) {
        for (int row = 0; row < height; row++) {
            int start = row * width;
            for (int col = 0; col < width; col++) {
                dst[start + col] = src[start + width - 1 - col];
            }
        }
        int uvStart = width * height;
        for (int row = 0; row < height / 2; row++) {
            int start = uvStart + row * width;
            // V and U stay paired: pair i goes to pair (width/2 - 1 - i).
            for (int pair = 0; pair < width / 2; pair++) {
                int from = start + (width / 2 - 1 - pair) * 2;
                dst[start + pair * 2] = src[from];
                dst[start + pair * 2 + 1] = src[from + 1];
            }
        }
    }

    public byte[] getData() {
        return data;
    }

    public byte[] getMirroredData() {
        return mirroredData;
    }

    public int getFrameWidth() {
        return imageWidth;
    }

    public int getFrameHeight() {
        return imageHeight;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }
}
