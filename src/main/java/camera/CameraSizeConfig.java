package camera;

import android.graphics.Point;

import androidx.annotation.NonNull;

/**
 * The sizes of the current scan session: the camera's output size, the preview view's size and the
 * size of the frames the analyzer gets (x = width, y = height).
 */
public class CameraSizeConfig {
    private volatile Point cameraSize = new Point();
    private volatile Point previewSize = new Point();
    private volatile Point frameSize = new Point();

    public void setCameraSize(int width, int height) {
        this.cameraSize = new Point(width, height);
    }

    @NonNull
    public Point getCameraSize() {
        return cameraSize;
    }

    public void setPreviewSize(int width, int height) {
        this.previewSize = new Point(width, height);
    }

    @NonNull
    public Point getPreviewSize() {
        return previewSize;
    }

    public void setFrameSize(int width, int height) {
        this.frameSize = new Point(width, height);
    }

    @NonNull
    @Override
    public String toString() {
        return "CameraSizeConfig{camera=" + cameraSize + ", preview=" + previewSize + ", frame=" + frameSize + "}";
    }
}
