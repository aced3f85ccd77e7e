package camera.callback;

public interface FormatCallback {
    /**
     * Width, height and rotation arrive together in one call.
     */
    void onPreviewSizeUpdated(int width, int height, int rotation);

    void onPreviewFpsUpdated(int fps);
}
