package camera.callback;

/**
 * Told when the camera has finished closing.
 */
public interface CameraStopListener {
    void onStop();
}
