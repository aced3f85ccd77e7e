/*
 * Callback for format, size and per-camera orientation changes.
 */
package camera.callback;

public interface FormatCallback {
    void onFormatChanged(int format, int width, int height);

    void onOrientationChanged(int cameraId);
}
