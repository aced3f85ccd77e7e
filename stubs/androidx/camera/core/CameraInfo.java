// Stand-in for CameraX (androidx.camera, served on Google's repository only, not here): CameraInfo.
package androidx.camera.core;

import androidx.lifecycle.LiveData;

public interface CameraInfo {
    boolean hasFlashUnit();

    /** 1 when the torch is on, 0 when off. */
    LiveData<Integer> getTorchState();

    LiveData<ZoomState> getZoomState();

    /** The sensor's rotation in degrees relative to a Surface.ROTATION_* value. */
    int getSensorRotationDegrees(int relativeRotation);
}
