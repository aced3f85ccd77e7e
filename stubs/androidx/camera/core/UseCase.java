// Stand-in for CameraX (androidx.camera, served on Google's repository only, not here): UseCase, the base of Preview, ImageAnalysis
// and ImageCapture; ProcessCameraProvider binds it to a camera and unbinds it.
package androidx.camera.core;

public abstract class UseCase {
    private Camera camera;

    public interface EventCallback {
        void onAttach(CameraInfo cameraInfo);

        void onDetach();
    }

    /** The camera it is bound to, or null. */
    public Camera getCamera() {
        return camera;
    }

    public void bindToCamera(Camera camera) {
        this.camera = camera;
    }

    public void unbindFromCamera() {
        camera = null;
    }
}
