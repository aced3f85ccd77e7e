package camera.callback;

public interface FrameCallback {

    /**
     * Receives the code of the open step that failed; onCameraOpened takes no arguments.
     */
    void onError(int errorCode);

    void onCameraOpened();

}
