package callback;

/**
 * Told once the camera has been closed.
 */
public interface CameraCloseListener {
    void onCameraClosed();
}
