// Stand-in for the ZBar binding (com.yanzhenjie.zbar:zbar, whose decoding is an Android native library that cannot load here):
// Image, the pixels to scan; only "Y800" (8-bit grey, one byte a pixel) is read.
package com.yanzhenjie.zbar;

public class Image {
    private final int width;
    private final int height;
    private final String format;
    private byte[] data;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
        this.format = format;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getFormat() {
        return format;
    }
}
