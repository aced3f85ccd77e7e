package camera2;

import camera.frame.Frame;

/**
 * Camera pipeline callbacks; open and close results and error codes are passed as plain ints.
 */
public interface CameraEventListener {
    void onPreviewSizeUpdated(int width, int height, int rotation);

    void onFocusStateChanged(int focusState);

    void onPreviewFpsUpdated(int fps);

    void onFrameData(Frame frame);

    void onCloseFinish(int errorCode, int errorSubCode, long waitCamera, long waitAlgorithm, long total);

    void onOpenFinish(int errorCode, int reportErrorCode, int reportErrorSubCode);

    void onCameraError(int cameraType, int errorCode, int errorSubCode);

    void onStartClose();

    void onStartOpen();
}
