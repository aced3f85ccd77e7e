package xmg.mobilebase.almighty.bean;

/**
 * Pixel layouts of YUV frames fed to the native session, as its data type codes
 * (the same numbers as AiDataTypePnn).
 */
public enum AlmightyImageType {
    YUV_NV21(8),
    YUV_I420(9);

    private final int value;

    AlmightyImageType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
