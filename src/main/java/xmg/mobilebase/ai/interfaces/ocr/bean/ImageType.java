/*
 * Image pixel layouts, each with a fixed integer code from 0 to 3 that getValue returns.
 */
package xmg.mobilebase.ai.interfaces.ocr.bean;

/**
 * 图片类型
 */
public enum ImageType {
    RGBA(0),
    YUV_NV21(1),
    YUV_I420(2),
    GRAY(3);
    private int value;
    ImageType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
