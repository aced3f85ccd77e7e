// Stand-in for CameraX (androidx.camera, served on Google's repository only, not here): ZoomState.
package androidx.camera.core;

public interface ZoomState {
    float getZoomRatio();

    float getMaxZoomRatio();

    float getMinZoomRatio();
}
