/*
 * Source media kinds, each carrying an integer code in value.
 */
package xmg.mobilebase.ai.interfaces.ocr.bean;

/**
 * src类型
 */
public enum MediaType {
    /**
     * 未知
     */
    Unkown(0),
    /**
     * 视频
     */
    Video(1),

    /**
     * 图片
     */
    Photo(2);

    /**
     * Maps 1 to Video and 2 to Photo; any other code, including 0 or -1, gives Unkown, so
     * valueOf(m.value) returns m for each of the three constants.
     */
    public static MediaType valueOf(int status) {
        switch (status) {
            case STATUS_VIDEO: {
                return MediaType.Video;
            }
            case STATUS_PHOTO: {
                return MediaType.Photo;
            }
            default: {
                return MediaType.Unkown;
            }
        }
    }

    public final int value;

    MediaType(int value) {
        this.value = value;
    }

    private final static int STATUS_VIDEO = 1;
    private final static int STATUS_PHOTO = 2;
}
