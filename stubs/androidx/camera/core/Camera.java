// Stand-in for CameraX (androidx.camera, served on Google's repository only, not here): Camera, a camera that use cases are bound to.
package androidx.camera.core;

public interface Camera {
    CameraControl getCameraControl();

    CameraInfo getCameraInfo();
}
