package media.callback;

/**
 * Receives each camera frame's YUV bytes (null when they could not be copied).
 */
public interface YuvCallback {
    void onYuvData(byte[] yuvBytes, int width, int height, int stride, int format);
}
