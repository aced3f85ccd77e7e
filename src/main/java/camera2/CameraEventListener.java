/*
 * Declares the callbacks a camera client receives: camera, record and session events as an event
 * with code and sub-code, plus state, camera id, frames, stats values and start and stop notices.
 */
package camera2;

import camera.frame.Frame;

public interface CameraEventListener {
    void onCameraEvent(int event, int code, int subCode);

    void onCameraState(int state);

    void onCameraId(int cameraId);

    void onFrameData(Frame frame);

    void onStatsReport(int type, int value, long first, long second, long third);

    void onRecordEvent(int event, int code, int subCode);

    void onSessionEvent(int event, int code, int subCode);

    void onStart();

    void onStop();
}
