// Stand-in for CameraX (androidx.camera, served on Google's repository only, not here): UseCase, the base of Preview, ImageAnalysis
// and ImageCapture; ProcessCameraProvider binds it to a camera for a lifecycle owner and unbinds it. It keeps the
// target rotation, resolution and aspect ratio its builder was given, which set the size and rotation of its images.
package androidx.camera.core;

import android.util.Size;
import android.view.Surface;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

public abstract class UseCase {
    private Camera camera;
    private LifecycleOwner lifecycleOwner;
    private int targetRotation = Surface.ROTATION_0;
    private Size targetResolution;
    private int targetAspectRatio = AspectRatio.RATIO_4_3;

    public interface EventCallback {
        void onAttach(CameraInfo cameraInfo);

        void onDetach();
    }

    /** The camera it is bound to, or null. */
    public Camera getCamera() {
        return camera;
    }

    public void bindToCamera(Camera camera, LifecycleOwner lifecycleOwner) {
        this.camera = camera;
        this.lifecycleOwner = lifecycleOwner;
    }

    public void unbindFromCamera() {
        camera = null;
        lifecycleOwner = null;
    }

    /** As the builder sets them; a null resolution leaves the use case's default size. */
    void setTarget(Integer rotation, Size resolution, int aspectRatio) {
        targetRotation = rotation != null ? rotation : Surface.ROTATION_0;
        targetResolution = resolution;
        targetAspectRatio = aspectRatio;
    }

    /** The state of the lifecycle it is bound for (DESTROYED when unbound): CameraX runs the camera from STARTED on. */
    Lifecycle.State ownerState() {
        LifecycleOwner owner = lifecycleOwner;
        return owner == null ? Lifecycle.State.DESTROYED : owner.getLifecycle().getCurrentState();
    }

    /** Clockwise degrees that turn a bound camera's image upright for the target rotation (ImageInfo's rotation). */
    int rotationDegrees() {
        Camera bound = camera;
        return bound == null ? 0 : bound.getCameraInfo().getSensorRotationDegrees(targetRotation);
    }

    /**
     * The size of the camera's images, in the sensor's frame: the target resolution (given upright for the target
     * rotation) turned as the image is; with none, defaultSize (4:3) or its width in 16:9.
     */
    Size imageSize(Size defaultSize) {
        if (targetResolution == null) {
            return targetAspectRatio == AspectRatio.RATIO_16_9
                    ? new Size(defaultSize.getWidth(), defaultSize.getWidth() * 9 / 16) : defaultSize;
        }
        return rotationDegrees() % 180 == 0 ? targetResolution
                : new Size(targetResolution.getHeight(), targetResolution.getWidth());
    }
}
